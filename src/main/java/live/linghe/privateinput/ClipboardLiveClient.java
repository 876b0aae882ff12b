/*
 * Moves live clipboard text between this device and the server in batched passes. queue seals text
 * into the store's outbox; synchronize publishes at most one unexpired outbox entry per pass,
 * fetches up to 16 events after the stored cursor, and authenticates every returned item before
 * changing any state. Under SyncClient.CONSENT_LOCK it then checks that the credential and cursor
 * are unchanged, records per-event receipts, fills the inbox, moves the published entry to the
 * compatibility list and advances the cursor. The AutoClipboardBridge pass is opened before the
 * request and completed with the new notifications once state is stored. Transport is injectable;
 * the default posts HTTPS JSON to the batch path.
 */
package live.linghe.privateinput;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class ClipboardLiveClient {
    interface Transport {
        JSONObject post(String endpoint, JSONObject body) throws Exception;
    }

    private final Context context;
    private final ClipboardLiveStore store;
    private final Transport transport;

    ClipboardLiveClient(Context context) {
        this(context, new ClipboardLiveStore(context), ClipboardLiveClient::post);
    }

    ClipboardLiveClient(Context context, ClipboardLiveStore store, Transport transport) {
        this.context = context.getApplicationContext();
        this.store = store;
        this.transport = transport;
    }

    /**
     * Cursors arrive as unsigned integers; rejecting anything wider than 63 bits keeps them
     * non-negative in a long, so the later ordering checks compare correctly.
     */
    private static long cursor(JSONObject object, String key) throws Exception {
        BigInteger value = SyncCrypto.unsigned(object, key);
        SyncCrypto.require(value.bitLength() <= 63);
        return value.longValueExact();
    }

    /**
     * Redirects are not followed, and the body is the canonical JSON encoding sent with a fixed
     * length. Any status other than 200 becomes an HTTPFailure carrying the status, which
     * synchronize inspects for 404.
     */
    static JSONObject post(String endpoint, JSONObject body) throws Exception {
        HttpsURLConnection http = (HttpsURLConnection) new URL(SyncClient.endpoint(endpoint)
                + "/clipboard-live/v1/batch").openConnection();
        http.setInstanceFollowRedirects(false);
        http.setConnectTimeout(4000);
        http.setReadTimeout(5000);
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        byte[] payload = SyncCrypto.bytes(LosslessJson.canonical(body));
        http.setFixedLengthStreamingMode(payload.length);
        try {
            try (OutputStream output = http.getOutputStream()) { output.write(payload); }
            int status = http.getResponseCode();
            if (status != 200) throw new SyncClient.HTTPFailure(status, "clipboard_live");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream input = http.getInputStream()) {
                byte[] buffer = new byte[16 * 1024];
                for (int n; (n = input.read(buffer)) != -1; ) {
                    // The reply is read in 16 KiB chunks and fails as soon as it would pass 1 MiB,
                    // and it is then parsed under the same limit.
                    SyncCrypto.require(bytes.size() + n <= 1024 * 1024); bytes.write(buffer, 0, n);
                }
            }
            return LosslessJson.object(SyncCrypto.utf8(bytes.toByteArray()), 1024 * 1024);
        } finally {
            http.disconnect();
        }
    }

    /**
     * Returns false, leaving the outbox untouched, when the credential is missing or unauthorized,
     * bound to another scope, or the store is marked unavailable. Expired entries are retired
     * first so they do not count toward the limit; the outbox holds at most 16 messages and adding
     * to a full one throws.
     */
    boolean queue(String text, String scope) throws Exception {
        return (Boolean) store.change(state -> {
            JSONObject credential = state.optJSONObject("credential");
            if (!store.authorized(credential) || !credential.getString("scope").equals(scope)
                    || !state.optBoolean("available")) return false;
            ClipboardLiveStore.retireExpired(state, System.currentTimeMillis() / 1000);
            JSONArray outbox = state.getJSONArray("outbox");
            SyncCrypto.require(outbox.length() < 16);
            JSONObject wire = ClipboardLiveWire.seal(text, credential,
                    System.currentTimeMillis() / 1000);
            // The plaintext is kept beside the sealed wire so it can be copied into the
            // compatibility list once the server accepts the event.
            outbox.put(new JSONObject().put("wire", wire).put("text", text));
            return true;
        });
    }

    /**
     * Receipts are keyed by normalized sender and event ids, so one event reaches the inbox once
     * even if it arrives under several kinds.
     */
    static String receiptKey(JSONObject wire) throws Exception {
        return SyncCrypto.id(wire.getString("sender")) + "/"
                + SyncCrypto.id(wire.getString("event"));
    }

    /**
     * Kind legacy hashes the SyncCrypto event header and other kinds the ClipboardLiveWire header,
     * each followed by the ciphertext; the base64 digest lets a repeated delivery be compared with
     * the first.
     */
    static String digest(String kind, JSONObject wire) throws Exception {
        byte[] unsigned = kind.equals("legacy")
                ? SyncCrypto.eventHeader(wire) : ClipboardLiveWire.eventHeader(wire);
        return SyncCrypto.b64(SyncCrypto.sha(SyncCrypto.concat(unsigned, SyncCrypto.data(wire, "ciphertext"))));
    }

    void synchronize() throws Exception {
        store.change(state -> {
            ClipboardLiveStore.retireExpired(state, System.currentTimeMillis() / 1000);
            return null;
        });
        JSONObject state = store.snapshot();
        JSONObject credential = state.optJSONObject("credential");
        if (!store.authorized(credential)) return;
        JSONArray outbox = state.getJSONArray("outbox");
        long after = cursor(state, "cursor");
        JSONObject firstLive = null;
        long now = System.currentTimeMillis() / 1000;
        // Only the first outbox entry whose wire has not expired is published; later ones wait for
        // following passes.
        for (int index = 0; index < outbox.length(); index++) {
            JSONObject candidate = outbox.getJSONObject(index);
            if (candidate.getJSONObject("wire").getLong("expiresAt") > now) {
                firstLive = candidate; break;
            }
        }
        JSONObject item = firstLive;
        // Asks for at most 16 events after the stored cursor, with publish set to null when
        // nothing is ready.
        JSONObject payload = new JSONObject().put("after", after).put("limit", 16)
                .put("publish", item == null ? JSONObject.NULL : item.getJSONObject("wire"));
        AutoClipboardBridge bridge = AutoClipboardBridge.get(context);
        AutoClipboardState.Pass pass = bridge.beginPass(credential.getString("scope"), item != null);
        JSONObject response;
        try {
            response = transport.post(credential.getString("endpoint"),
                    ClipboardLiveWire.request(credential, payload, now));
        } catch (SyncClient.HTTPFailure failure) {
            // A 404 marks the store unavailable and unsupported only if the stored credential is
            // still the one this pass used, so a credential provisioned meanwhile is not disabled;
            // the failure is rethrown either way.
            if (failure.status == 404) store.change(disabled -> {
                if (ClipboardLiveStore.sameCredential(credential,
                        disabled.optJSONObject("credential"))) {
                    disabled.put("available", false).put("unsupported", true);
                }
                return null;
            });
            throw failure;
        }
        SyncCrypto.require(response.getInt("version") == 1);
        long head = cursor(response, "head"), next = cursor(response, "next");
        // The reply must satisfy after <= next <= head; with after=10, next=14 and head=20 the
        // pass is valid but leaves the client behind head.
        SyncCrypto.require(next >= after && head >= next);
        JSONArray passItems = response.getJSONArray("items");
        SyncCrypto.require(passItems.length() <= 16);
        // accepted must be null when nothing was published, and otherwise the id of the published
        // event.
        SyncCrypto.require(item == null ? response.isNull("accepted") : !response.isNull("accepted")
                && SyncCrypto.id(response.getString("accepted"))
                        .equals(SyncCrypto.id(item.getJSONObject("wire").getString("event"))));
        ArrayList<JSONObject> authenticated = new ArrayList<>();
        long previous = after;
        for (int index = 0; index < passItems.length(); index++) {
            JSONObject entry = passItems.getJSONObject(index);
            long entryCursor = cursor(entry, "cursor");
            // Item cursors must rise strictly and stay within after and next: with after=10 and
            // next=14, cursors 11, 13, 14 pass while 10 or 15 fail. Each wire is parsed under a
            // 256 KiB limit and opened with the credential, and any failure throws before the
            // store is touched, so the whole batch is rejected.
            SyncCrypto.require(entryCursor > previous && entryCursor <= next);
            String kind = entry.getString("kind");
            JSONObject wire = LosslessJson.object(SyncCrypto.utf8(SyncCrypto.data(entry, "wire")), 256 * 1024);
            String text = ClipboardLiveWire.open(kind, wire, credential,
                    System.currentTimeMillis() / 1000);
            authenticated.add(new JSONObject().put("kind", kind).put("wire", wire)
                    .put("text", text).put("digest", digest(kind, wire)));
            previous = entryCursor;
        }

        ArrayList<AutoClipboardBridge.Incoming> notifications = new ArrayList<>();
        long startCursor = after;
        boolean[] baseline = {false};
        // Network and decryption happen outside the lock; inside, the pass aborts if the
        // credential was replaced or lost authorization or another pass already moved the cursor
        // from its starting value.
        synchronized (SyncClient.CONSENT_LOCK) {
            SyncCrypto.require(store.authorized(credential));
            store.change(current -> {
                SyncCrypto.require(store.authorized(current.optJSONObject("credential"))
                        && ClipboardLiveStore.sameCredential(credential, current.optJSONObject("credential"))
                        && cursor(current, "cursor") == startCursor);
                // A store never initialized takes a baseline: items go into the inbox but raise no
                // notifications, and the cursor jumps to head instead of next, skipping any
                // backlog beyond this batch.
                baseline[0] = !current.getBoolean("initialized");
                JSONObject receipts = current.getJSONObject("receipts");
                JSONArray inbox = current.getJSONArray("inbox");
                ArrayList<String> expired = new ArrayList<>();
                Iterator<String> scanned = receipts.keys();
                while (scanned.hasNext()) {
                    String key = scanned.next();
                    // Receipts expiring at or before now are dropped first, freeing room under the
                    // limit of 1024.
                    if (receipts.getJSONObject(key).optLong("expiresAt") <= now) expired.add(key);
                }
                for (String key : expired) receipts.remove(key);
                for (JSONObject received : authenticated) {
                    JSONObject wire = received.getJSONObject("wire");
                    String key = receiptKey(wire), kind = received.getString("kind"), digest = received.getString("digest");
                    JSONObject receipt = receipts.optJSONObject(key);
                    boolean first = receipt == null;
                    if (receipt == null) {
                        SyncCrypto.require(receipts.length() < 1024);
                        receipt = new JSONObject().put("expiresAt", wire.getLong("expiresAt") + 600);
                        receipts.put(key, receipt);
                    }
                    // A second delivery of the same event and kind must carry the same digest,
                    // while a different kind is recorded beside it; the receipt expiry stays 600
                    // seconds past the latest wire expiry seen.
                    if (receipt.has(kind)) SyncCrypto.require(digest.equals(receipt.getString(kind)));
                    receipt.put(kind, digest);
                    receipt.put("expiresAt", Math.max(receipt.getLong("expiresAt"),
                            wire.getLong("expiresAt") + 600));
                    // Only the first sighting of a sender and event enters the inbox, which then
                    // keeps its newest 24 entries, and notifies; the last Incoming argument marks
                    // events whose sender is the certificate's parent device.
                    if (first) {
                        inbox.put(new JSONObject().put("event", wire.getString("event"))
                                .put("sender", wire.getString("sender"))
                                .put("text", received.getString("text"))
                                .put("expiresAt", wire.get("expiresAt")));
                        if (!baseline[0]) notifications.add(new AutoClipboardBridge.Incoming(
                                wire.getString("sender"), wire.getString("event"),
                                received.getString("text"), wire.getLong("expiresAt"),
                                SyncCrypto.id(wire.getString("sender")).equals(SyncCrypto.id(credential
                                        .getJSONObject("delegate").getJSONObject("certificate")
                                        .getString("parent")))));
                    }
                }
                while (inbox.length() > 24) inbox.remove(0);
                // The published entry is found again by event id in the current outbox rather than
                // the snapshot and must still exist; it moves to the compatibility list, which
                // keeps at most 24 entries.
                if (item != null) {
                    JSONArray moving = current.getJSONArray("outbox");
                    int match = -1;
                    for (int index = 0; index < moving.length(); index++) {
                        if (SyncCrypto.id(moving.getJSONObject(index).getJSONObject("wire")
                                .getString("event")).equals(SyncCrypto.id(item.getJSONObject("wire")
                                .getString("event")))) match = index;
                    }
                    SyncCrypto.require(match >= 0); moving.remove(match);
                    JSONArray compatibility = current.getJSONArray("compatibility");
                    while (compatibility.length() >= 24) compatibility.remove(0);
                    compatibility.put(new JSONObject()
                            .put("event", item.getJSONObject("wire").getString("event"))
                            .put("text", item.getString("text"))
                            .put("expiresAt", item.getJSONObject("wire").get("expiresAt")));
                }
                // Every successful pass marks the store initialized, available and supported and
                // records the time in milliseconds.
                current.put("cursor", baseline[0] ? head : next).put("initialized", true)
                        .put("available", true).put("unsupported", false)
                        .put("lastSuccessAt", System.currentTimeMillis());
                return null;
            });
        }
        // The bridge learns whether this pass caught up with head, which a baseline always counts
        // as, along with the consent and privacy generations the credential was issued under.
        bridge.completedPass(pass, notifications, baseline[0] || next == head,
                credential.getLong("consent"), credential.getLong("automatic"),
                credential.getString("privacy"));
    }
}
