/*
 * Keeps this device's membership in an encrypted sync group and moves learning and clipboard data
 * through the group's server. One JSON state object, loaded from SyncStore and saved after nearly
 * every change, holds the identity, membership, group key, outbox, inbox, replay ledger and
 * in-progress markers (registering, grant, joining, wipePending), so an interrupted step resumes
 * on a later call. Consent lives in separate preferences whose "generation" counter rises on every
 * consent write. Work captured under one generation is rechecked under CONSENT_LOCK around each
 * network step through permitted and checkPass. synchronize drives a pass: finish staged
 * registration or grants, poll a join, refresh membership, apply pending payloads, poll, decrypt
 * and acknowledge events, flush the outbox, then publish learning data.
 */
package live.linghe.privateinput;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instance state is plain fields with no locking of its own; only consent-sensitive sections take
 * CONSENT_LOCK, so concurrent callers share the one lock but not the rest of the object.
 */
final class SyncClient {
    /**
     * Static, so every SyncClient in the process serializes consent writes against the permission
     * checks that read the same preferences.
     */
    static final Object CONSENT_LOCK = new Object();

    private final Context context;
    private final SharedPreferences prefs;
    private final RequestTransport transport;
    private final SyncStore store;
    /**
     * The whole persisted sync state; applyPending, resetForDeparture and the learning publication
     * callbacks replace this reference with a new object rather than editing it in place.
     */
    private JSONObject state;
    /**
     * Filled only when join polling gets a 403 or 404, as "serverCode:status"; with no readable
     * server code a 404 gives ":404".
     */
    private String pairingWait = "";

    /**
     * When a transport is supplied, request hands every call to it and skips the HTTPS connection,
     * size limits and transfer metrics entirely.
     */
    interface RequestTransport {
        JSONObject request(String baseURL, String method, String path, JSONObject body) throws Exception;
    }

    /**
     * The message is picked by status: 429 and 404/410 get fixed user-facing texts, and any other
     * status is appended to a generic one.
     */
    static final class HTTPFailure extends IOException {
        final int status;
        /**
         * Holds the server's "error" field only when it matched the short lowercase pattern
         * checked in request, otherwise the empty string.
         */
        final String serverCode;

        HTTPFailure(int status, String serverCode) {
            super(status == 429
                    ? "接入尝试过多，请稍后再试"
                    : (status == 404 || status == 410)
                    ? "接入码已过期或仍在等待原设备授权" : "同步服务器返回 " + status);
            this.status = status;
            this.serverCode = serverCode;
        }
    }

    /**
     * Loads state after PersonalReset.deadline has run, then checks two ways the device may have
     * departed. A set wipePending flag means an earlier resetForDeparture stopped part way, so the
     * reset is repeated with the stored reason. A recorded privacyEpoch that differs from the
     * current one (unless the current one is "initial") also forces a reset.
     */
    SyncClient(Context context, SyncStore store, RequestTransport transport) throws Exception {
        this.context = context.getApplicationContext();
        this.transport = transport;
        this.store = store != null ? store : new SyncStore(this.context);
        prefs = this.context.getSharedPreferences("sync-consent", Context.MODE_PRIVATE);
        PersonalReset.deadline(this.context);
        state = this.store.load();
        // resetForDeparture persists wipePending before clearing the store; seeing it here means
        // that clear may not have finished.
        if (state.optBoolean("wipePending")) {
            resetForDeparture(this.context.getSharedPreferences("privacy-reset", Context.MODE_PRIVATE)
                    .getString("reason", "removed"));
        }
        // A joined device stores the privacy epoch it joined under; a later personal reset changes
        // the epoch, and the stale membership is then discarded with the reason "inactive" unless
        // one was recorded.
        String privacyEpoch = PersonalReset.generation(this.context);
        if (state.has("membership") && state.has("privacyEpoch")
                && !privacyEpoch.equals("initial")
                && !privacyEpoch.equals(state.optString("privacyEpoch"))) {
            resetForDeparture(this.context.getSharedPreferences("privacy-reset", Context.MODE_PRIVATE)
                    .getString("reason", "inactive"));
        }
    }

    String pairingWaitReason() { return pairingWait; }


    /**
     * A null store makes the main constructor build a SyncStore on the application context; a null
     * transport selects the built-in HTTPS path.
     */
    SyncClient(Context context) throws Exception { this(context, null); }


    SyncClient(Context context, SyncStore store) throws Exception {
        this(context, store, null);
    }

    /**
     * Whole seconds since the Unix epoch; every expiresAt, waitingUntil and ticket time in the
     * state is compared in these units.
     */
    private long now() { return System.currentTimeMillis() / 1000; }

    private void save() throws Exception { store.save(state); }

    /**
     * Creates the device identity lazily and saves it at once, so later calls, and later runs,
     * reuse the same keys.
     */
    private JSONObject identity() throws Exception {
        if (!state.has("identity")) {
            state.put("identity", SyncCrypto.identity());
            save();
        }
        return state.getJSONObject("identity");
    }

    static String endpoint(String value) throws Exception {
        URI uri = new URI(value.trim());
        boolean canonical = "https".equals(uri.getScheme()) && uri.getHost() != null
                && uri.getRawUserInfo() == null
                && uri.getQuery() == null && uri.getFragment() == null
                && (uri.getPort() == -1 || uri.getPort() == 443);
        SyncCrypto.require(canonical);
        String path = uri.getPath();
        SyncCrypto.require(path == null || path.isEmpty() || path.equals("/"));
        return new URI("https", null, uri.getHost(), uri.getPort(), null, null, null).toString();
    }

    /**
     * Posts a JSON body with redirects disabled, 15 s connect and 20 s read timeouts, and no
     * caching. Any status other than 200 becomes an HTTPFailure, and a successful body is capped
     * at 4194304 bytes (4 MiB) both by declared length and while reading. A transfer sample is
     * recorded exactly once, as success after decoding or as failure in the finally block.
     */
    private JSONObject request(String baseURL, String method, String path,
                               JSONObject body) throws Exception {
        return request(baseURL, method, path, body, new ArchiveUploadCompression.Body(body.toString().getBytes(SyncCrypto.UTF8), false));
    }

    /**
     * As above, with the body already encoded: a gzipped one is sent with Content-Encoding gzip.
     * A transport is handed the body as JSON.
     */
    @SuppressWarnings("deprecation")
    private JSONObject request(String baseURL, String method, String path,
                               JSONObject body, ArchiveUploadCompression.Body encoded) throws Exception {
        if (transport != null) return transport.request(baseURL, method, path, body);
        HttpsURLConnection connection = (HttpsURLConnection)
                new URL(baseURL + path).openConnection();
        // With redirects off, a 3xx reply reaches the status check below and fails as an
        // HTTPFailure instead of being followed.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        connection.setUseCaches(false);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        if (encoded.gzip) connection.setRequestProperty("Content-Encoding", "gzip");
        byte[] payload = encoded.bytes;
        connection.setDoOutput(true);
        // The body length is known up front, so it is streamed with a fixed Content-Length instead
        // of being buffered by the connection.
        connection.setFixedLengthStreamingMode(payload.length);
        long transferStart = SystemClock.elapsedRealtime();
        String sample = SyncTransferMetrics.lane(path, body);
        long downloaded = 0;
        boolean measured = false;
        try {
            try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
            int status = connection.getResponseCode();
            // Only 200 counts as success; 201, 204 or any redirect is reported as a failure.
            if (status != HttpsURLConnection.HTTP_OK) {
                String serverCode = "";
                try (InputStream error = connection.getErrorStream()) {
                    if (error != null) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] chunk = new byte[1024];
                        int count;
                        // Reads at most 4096 bytes of the error body; the first chunk that would
                        // cross that total is not written and ends the loop. With full 1024-byte
                        // chunks, four are kept and the fifth stops the read.
                        while ((count = error.read(chunk)) > 0
                                && bytes.size() + count <= 4096) {
                            bytes.write(chunk, 0, count);
                            downloaded += count;
                        }
                        String code = new JSONObject(SyncCrypto.utf8(
                                bytes.toByteArray())).optString("error");
                        // An error field outside 1 to 40 characters of a-z and underscore is
                        // ignored, leaving serverCode empty.
                        if (code.matches("[a-z_]{1,40}")) serverCode = code;
                    }
                } catch (Exception ignored) {
                    // An unreadable error body still reports the HTTP status.
                }
                throw new HTTPFailure(status, serverCode);
            }
            // getContentLengthLong returns -1 when no length is declared, which passes this check;
            // the running total below still enforces the cap.
            if (connection.getContentLengthLong() > 4194304L) {
                throw new IOException("同步响应过大");
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] chunk = new byte[16384];
                int count;
                while ((count = input.read(chunk)) != -1) {
                    // The check uses the buffered size plus the new chunk, so a body of exactly
                    // 4194304 bytes is accepted and one byte more is rejected.
                    if (bytes.size() + count > 4194304) {
                        throw new IOException("同步响应过大");
                    }
                    bytes.write(chunk, 0, count);
                    downloaded += count;
                }
            }
            // The decoder is given the same 4 MiB limit as the download.
            JSONObject decoded = LosslessJson.object(SyncCrypto.utf8(bytes.toByteArray()),
                    4194304);
            SyncTransferMetrics.record(sample, payload.length, downloaded,
                    SystemClock.elapsedRealtime() - transferStart, true);
            measured = true;
            return decoded;
        } finally {
            // measured is set only after the success record, so a throw anywhere above, including
            // from the HTTPFailure path, is recorded once here as a failed transfer.
            if (!measured) SyncTransferMetrics.record(sample, payload.length, downloaded,
                    SystemClock.elapsedRealtime() - transferStart, false);
            connection.disconnect();
        }
    }

    /**
     * Serializes the plaintext canonically (zero bytes when null), has SyncCrypto.request wrap it
     * with the identity, group, numeric action, timeline flag and current time, and posts it to
     * the group's rpc path at the stored endpoint. Callers must already have "endpoint" in the
     * state.
     */
    private JSONObject rpc(String groupID, int action, JSONObject plaintext,
                           boolean timeline) throws Exception {
        byte[] payload = plaintext == null
                ? new byte[0] : SyncCrypto.bytes(LosslessJson.canonical(plaintext));
        return request(state.getString("endpoint"), "POST",
                "/v1/groups/" + SyncCrypto.id(groupID) + "/rpc",
                SyncCrypto.request(identity(), groupID, action, payload, timeline, now()));
    }

    /**
     * Sends an activity-archive request to the group, beside its other RPCs, in an envelope that
     * this device's identity signs: kind 1 asks whether the server takes gzip ("acceptGzip"),
     * kind 2 carries records, gzipped when it does.
     */
    JSONObject activity(int kind, JSONObject domainBody, boolean acceptGzip) throws Exception {
        JSONObject envelope = ActivityArchiveWire.envelope(identity(), group(), kind, domainBody, System.currentTimeMillis());
        return request(state.getString("endpoint"), "POST", "/v1/groups/" + SyncCrypto.id(group()) + "/activity", envelope,
                ArchiveUploadCompression.prepare(envelope.toString().getBytes(SyncCrypto.UTF8), acceptGzip));
    }

    /**
     * Throws when there is no membership, so group-scoped calls fail before any request is made.
     */
    private String group() throws Exception { return state.getJSONObject("membership").getString("group"); }

    /**
     * A device counts as connected only with both a membership and a group key; a join in progress
     * has neither.
     */
    boolean connected() { return state.has("membership") && state.has("groupKey"); }

    boolean joining() { return state.has("joining") && state.has("pair"); }

    boolean joiningExpired() { return joining() && joiningDeadline() <= now(); }

    /**
     * Uses waitingUntil once acceptInvitation set it, otherwise the pair request's own expiry,
     * otherwise 0; with 0, joiningExpired is true as soon as joining holds.
     */
    long joiningDeadline() {
        return state.optLong("waitingUntil", state.optJSONObject("pair") == null
                ? 0 : state.optJSONObject("pair").optLong("expiresAt", 0));
    }

    String departureReason() { return state.optString("departed", ""); }

    String endpoint() { return state.optString("endpoint", ""); }

    int members() throws Exception {
        return connected() ? state.getJSONObject("membership").getJSONArray("members").length() : 0;
    }

    boolean learning() { return prefs.getBoolean("learning", false); }

    boolean clipboard() { return prefs.getBoolean("clipboard", false); }

    /**
     * Every call raises the generation, even when both flags stay the same, so any outbox item,
     * pending payload or pass captured under the old generation stops being permitted. commit
     * writes synchronously before the lock is released.
     */
    void consent(boolean learning, boolean clipboard) {
        synchronized (CONSENT_LOCK) {
            prefs.edit().putLong("generation", prefs.getLong("generation", 0) + 1)
                    .putBoolean("learning", learning)
                    .putBoolean("clipboard", clipboard).commit();
        }
    }

    /**
     * Turns learning and clipboard sharing on once after this device creates or joins a group,
     * unless the user changed consent in between. The marker stores the generation seen when it
     * was set; a different current generation means a user choice, and the marker is dropped
     * without touching consent.
     */
    private void applyNewGroupSharingDefaults() throws Exception {
        synchronized (CONSENT_LOCK) {
            if (!state.optBoolean("newGroupSharingDefaultsPending")) return;
            long expectedGeneration = prefs.getLong("generation", 0);
            // Example: the marker holds 5 and the preferences now hold 6, so the user chose in
            // between and the defaults are skipped. With 5 and 5 the defaults are applied.
            if (state.optLong("newGroupSharingDefaultsGeneration", expectedGeneration)
                    != expectedGeneration) {
                state.remove("newGroupSharingDefaultsPending");
                save();
                return;
            }
            // consent(true, true) raises the generation, say from 5 to 6. If the bridge then
            // fails, the finally block stores 6 as the marker generation, so the retry still
            // matches the current value and applies the defaults again.
            try {
                consent(true, true);
                // A false return leaves the pending marker set, so a later finishRegistration
                // retries the whole step.
                if (!AutoClipboardBridge.get(context).setSyncEnabled(true))
                    throw new IOException("新设备共享设置未保存，请重试");
                state.remove("newGroupSharingDefaultsPending");
                save();
            } finally {
                // Still pending after a failure: remember the generation that
                // is current now, so a later attempt can apply the defaults.
                if (state.optBoolean("newGroupSharingDefaultsPending")) {
                    state.put("newGroupSharingDefaultsGeneration",
                            prefs.getLong("generation", 0));
                    save();
                }
            }
        }
    }

    /**
     * Requires this device's membership entry to carry the domain bit in its permissions, the
     * consent generation to equal the captured one, and the matching preference (learning for
     * domain 1, clipboard for any other) to be on. Any exception, such as a missing membership or
     * identity, yields false.
     */
    private boolean permitted(int domain, long expectedGeneration) {
        try {
            JSONObject member = SyncCrypto.find(
                    state.getJSONObject("membership"), state.getJSONObject("identity").getString("device"));
            return connected()
                    && (member.getInt("permissions") & domain) != 0
                    && prefs.getLong("generation", 0) == expectedGeneration
                    && prefs.getBoolean(domain == 1
                    ? "learning" : "clipboard", false);
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Takes a six-digit code and claims the pairing at the normalized endpoint. An earlier pair
     * request is reused when the same code and endpoint are retried before it expires, so a
     * repeated attempt keeps one session. The pair and code are saved before the network call, so
     * the reuse also survives a failed request.
     */
    void join(String code, String endpoint) throws Exception {
        SyncCrypto.require(!connected() && code.matches("[0-9]{6}"));
        String normalized = endpoint(endpoint);
        JSONObject pair = state.optString("pendingCode").equals(code)
                && state.optString("endpoint").equals(normalized) && state.has("pair")
                && state.getJSONObject("pair").getLong("expiresAt") > now()
                ? state.getJSONObject("pair") : SyncCrypto.pair(identity(), now());
        state.put("endpoint", normalized).put("pendingCode", code).put("pair", pair);
        save();
        acceptInvitation(request(normalized, "POST", "/v1/pairing/claim",
                new JSONObject().put("code", code).put("request", pair)).getJSONObject("invitation"),
                normalized);
    }

    /**
     * Requires invitation version 1, an endpoint that normalizes to the one contacted, and a
     * 32-byte ownerPublic in the anchor. Waiting is limited to the earlier of the pair's expiry
     * and two minutes from now: a pair expiring in 300 s waits 120 s.
     */
    private void acceptInvitation(JSONObject invitation, String expectedEndpoint) throws Exception {
        SyncCrypto.require(invitation.getInt("version") == 1
                && endpoint(invitation.getString("endpoint")).equals(expectedEndpoint)
                && SyncCrypto.data(invitation.getJSONObject("anchor"), "ownerPublic").length == 32);
        state.put("joining", invitation).put("waitingUntil",
                Math.min(state.getJSONObject("pair").getLong("expiresAt"), now() + 120));
        save();
    }

    /**
     * Clears every join marker, including both pending code and QR link, so the next join builds a
     * fresh pair request; it refuses to run once connected.
     */
    void cancelJoining() throws Exception {
        SyncCrypto.require(!connected());
        state.remove("joining");
        state.remove("pair");
        state.remove("waitingUntil");
        state.remove("pendingCode");
        state.remove("pendingQR");
        save();
    }

    void joinQR(String link) throws Exception {
        SyncCrypto.require(!connected() && link.length() <= 10000);
        URI uri = new URI(link);
        SyncCrypto.require("privateinput".equals(uri.getScheme())
                && "pair".equals(uri.getHost())
                && uri.getFragment() == null && uri.getUserInfo() == null);
        String query = uri.getRawQuery();
        SyncCrypto.require(query != null && query.startsWith("data=")
                && !query.contains("&"));
        // substring(5) drops the "data=" prefix before decoding.
        JSONObject qr = SyncCrypto.decodeQRQuery(query.substring(5));
        SyncCrypto.require(qr.getLong("expiresAt") > now()
                && qr.getLong("expiresAt") - now() <= 300
                && SyncCrypto.data(qr, "secret").length == 32);
        String endpoint = endpoint(qr.getJSONObject("invitation").getString("endpoint"));
        // As in join, the same link retried before the pair expires reuses the saved pair request
        // and its session.
        JSONObject pair = state.optString("pendingQR").equals(link) && state.has("pair")
                && state.getJSONObject("pair").getLong("expiresAt") > now()
                ? state.getJSONObject("pair") : SyncCrypto.pair(identity(), now());
        state.put("endpoint", endpoint).put("pair", pair).put("pendingQR", link);
        save();
        JSONObject response = request(endpoint, "POST", "/v1/pairing/claim",
                new JSONObject().put("ticket", qr.getString("ticket"))
                        .put("secret", qr.getString("secret")).put("request", pair));
        // The anchor the server returns must canonically equal the one inside the scanned code,
        // tying the admitted group to that code rather than to whatever the server sends.
        SyncCrypto.require(LosslessJson.canonical(response.getJSONObject("invitation").getJSONObject("anchor"))
                .equals(LosslessJson.canonical(qr.getJSONObject("invitation").getJSONObject("anchor"))));
        acceptInvitation(response.getJSONObject("invitation"), endpoint);
    }

    /**
     * Completes a join once the sponsor has staged a grant. It fetches the challenge template for
     * this pair's session and checks it against the pair and the invitation anchor. It verifies
     * that the proposed membership descends from a membership valid under the anchor, and checks
     * the template signature. It then fetches the real package, requires its header to match the
     * template, and opens the group key bound to the pair digest. Finally it stores the
     * membership, key and anchor, clears the join markers and queues the sharing defaults.
     */
    private void pollJoin() throws Exception {
        JSONObject pair = state.getJSONObject("pair");
        JSONObject anchor = state.getJSONObject("joining").getJSONObject("anchor");
        // Past the deadline the join fails with a user-facing message; joining stays true until
        // cancelJoining clears it.
        if (joiningDeadline() <= now()) {
            throw new IOException("连接已超时，请重新扫码或输入新的接入码");
        }
        SyncCrypto.live(pair, now());
        String group = anchor.getString("group");
        JSONObject stage = rpc(group, 6,
                new JSONObject().put("session", pair.getString("session")), false);
        JSONObject template = stage.getJSONObject("challenge").getJSONObject("template");
        // Mirrors what approveQuickClaims builds: purpose 1, sealedKey and membership signature
        // blanked, context equal to the SHA of the canonical pair, and an expiry no later than the
        // pair's.
        SyncCrypto.require(template.getInt("purpose") == 1
                && SyncCrypto.data(template, "sealedKey").length == 0
                && template.getJSONObject("membership").getString("signature").isEmpty()
                && Arrays.equals(SyncCrypto.data(template, "context"),
                SyncCrypto.sha(SyncCrypto.canonicalPair(pair)))
                && template.getLong("expiresAt") <= pair.getLong("expiresAt"));
        SyncCrypto.live(template, now());
        JSONObject membership = template.getJSONObject("membership");
        // The membership must reproduce the invitation anchor and list this device with exactly
        // its own signing and exchange public keys.
        JSONObject own = SyncCrypto.find(membership, identity().getString("device"));
        SyncCrypto.require(LosslessJson.canonical(SyncCrypto.anchor(membership))
                .equals(LosslessJson.canonical(anchor))
                && own.getString("signingPublic").equals(identity().getString("signingPublic"))
                && own.getString("exchangePublic").equals(identity().getString("exchangePublic")));
        JSONObject proposed = template.getJSONObject("membership");
        // For version 2, the parent is rebuilt from the last history entry. Example: history [h0,
        // h1, h2] gives previous = copy of h2, and if h2 is itself version 2 its history is set to
        // [h0, h1]. previous must verify against the anchor, and proposed.parent must equal the
        // hash of previous.
        if (proposed.getInt("version") == 2) {
            JSONArray history = proposed.getJSONArray("history");
            // Copied through toString, so rewriting its history does not change proposed.
            JSONObject previous = new JSONObject(
                    history.getJSONObject(history.length() - 1).toString());
            if (previous.getInt("version") == 2) {
                JSONArray previousHistory = new JSONArray();
                for (int index = 0; index < history.length() - 1; index++) {
                    previousHistory.put(history.get(index));
                }
                previous.put("history", previousHistory);
            }
            SyncCrypto.verifyMembership(previous, anchor, null);
            SyncCrypto.require(Arrays.equals(
                    SyncCrypto.data(proposed, "parent"), SyncCrypto.sha(
                            SyncCrypto.membership(previous))));
        }
        // The template's wrapped header must be signed by the authorization key that the proposed
        // membership designates.
        SyncCrypto.verify(SyncCrypto.wrappedHeader(template),
                SyncCrypto.data(template, "signature"),
                SyncCrypto.authorizationPublic(proposed));
        // Headers must match, so the package opened below is the one the checked template
        // described.
        JSONObject keyPackage = rpc(group, 4, null, false)
                .getJSONObject("package");
        SyncCrypto.require(Arrays.equals(SyncCrypto.wrappedHeader(template),
                SyncCrypto.wrappedHeader(keyPackage)));
        // The pair digest is passed as context, matching the digest the sponsor wrapped into this
        // device's package.
        byte[] key = SyncCrypto.openKey(
                keyPackage,
                identity(),
                anchor,
                null,
                SyncCrypto.sha(SyncCrypto.canonicalPair(pair)),
                now());
        state.put("membership", keyPackage.getJSONObject("membership"))
                .put("groupKey", SyncCrypto.b64(key))
                .put("anchor", anchor);
        state.remove("joining");
        state.remove("pair");
        state.remove("pendingCode");
        state.remove("pendingQR");
        // Removing departed clears an earlier departure notice, and removing profileRegistered
        // makes the next refreshDeviceStatus register this device's profile in the new group.
        state.remove("departed");
        state.remove("profileRegistered");
        state.put("privacyEpoch", PersonalReset.generation(context));
        // The marker records the current generation, so applyNewGroupSharingDefaults can tell
        // whether the user changes consent before it runs.
        state.put("newGroupSharingDefaultsPending", true)
                .put("newGroupSharingDefaultsGeneration", prefs.getLong("generation", 0));
        save();
        applyNewGroupSharingDefaults();
    }

    /**
     * Fetches the server membership, verifies it against the stored anchor and the current
     * membership, and requires this device still to be listed. If its bytes differ from the
     * current ones, the new key is fetched and opened, queued clipboard text and pending payloads
     * are set aside, and membership and key are replaced together.
     */
    private void refreshMembership() throws Exception {
        JSONObject old = state.getJSONObject("membership");
        JSONObject remote = rpc(group(), 1, null, false).getJSONObject("membership");
        SyncCrypto.verifyMembership(remote, state.getJSONObject("anchor"), old);
        // find is called for its failure: if this device is missing from the remote membership,
        // the refresh stops before anything is stored.
        SyncCrypto.find(remote, identity().getString("device"));
        if (!Arrays.equals(SyncCrypto.membership(old), SyncCrypto.membership(remote))) {
            JSONObject keyPackage = rpc(group(), 4, null, false)
                    .getJSONObject("package");
            SyncCrypto.require(Arrays.equals(
                    SyncCrypto.membership(remote),
                    SyncCrypto.membership(keyPackage.getJSONObject("membership"))));
            // Existing members' packages are wrapped with a 32-byte zero context (see
            // approveQuickClaims and stageMemberChange), so the same zero context is given here.
            byte[] key = SyncCrypto.openKey(
                    keyPackage, identity(), state.getJSONObject("anchor"), old,
                    new byte[32], now());
            // retainUnsent decrypts outbox wires with the group key still in state, so it must run
            // before the key is replaced on the next lines.
            retainUnsent();
            holdPendingForRotation();
            state.put("membership", remote).put("groupKey", SyncCrypto.b64(key));
            // publishedDigest is cleared whenever the group key changes; finishGrant does the
            // same.
            state.remove("publishedDigest");
            save();
            // After a key change the cloud learning store is told to invalidate its rank.
            new CloudLearningStore(context).invalidateRank();
        }
    }

    /**
     * Takes the next per-device sequence number as an unsigned 64-bit value and refuses to pass
     * UINT64_MAX. The increment is saved before sealing, so a crash after this point skips the
     * number instead of reusing it.
     */
    private JSONObject reserve(byte[] plaintext, int domain) throws Exception {
        BigInteger sequence = SyncCrypto.unsigned(state, "sequence").add(BigInteger.ONE);
        SyncCrypto.require(sequence.compareTo(LosslessJson.UINT64_MAX) <= 0);
        state.put("sequence", sequence);
        save();
        return SyncCrypto.seal(plaintext, domain, state, now());
    }

    /**
     * Returns "" unless automatic clipboard is enabled and clipboard sharing is permitted.
     * Otherwise it returns the base64 SHA of the membership bytes followed by
     * "generation:automaticGeneration:privacyEpoch:device", e.g. "4:2:e:d". A change to any of
     * these, or to membership, yields a different scope.
     */
    String automaticClipboardScope() throws Exception {
        long expectedGeneration = prefs.getLong("generation", 0);
        if (!prefs.getBoolean("automatic-clipboard", false)
                || !permitted(2, expectedGeneration)) return "";
        return SyncCrypto.b64(SyncCrypto.sha(SyncCrypto.concat(
                SyncCrypto.membership(state.getJSONObject("membership")),
                SyncCrypto.bytes(expectedGeneration + ":"
                        + prefs.getLong("automatic-clipboard-generation", 0) + ":"
                        + PersonalReset.generation(context) + ":"
                        + state.getJSONObject("identity").getString("device")))));
    }

    /**
     * Same shape as the clipboard scope but prefixed "learning:" and keyed by endpoint instead of
     * device and automatic generation; empty when not connected or learning is not permitted.
     */
    String automaticLearningScope() throws Exception {
        long expectedGeneration = prefs.getLong("generation", 0);
        if (!connected() || !permitted(1, expectedGeneration)) return "";
        return SyncCrypto.b64(SyncCrypto.sha(SyncCrypto.concat(
                SyncCrypto.membership(state.getJSONObject("membership")),
                SyncCrypto.bytes("learning:" + expectedGeneration + ":"
                        + PersonalReset.generation(context) + ":"
                        + state.optString("endpoint")))));
    }

    /**
     * Queues automatic clipboard text without sending it; a later flushOutbox sends it. The
     * caller's scope must still equal the current one under the lock, so a scope computed before a
     * consent or membership change is refused.
     */
    void queueAutomaticText(String text, String scopeID) throws Exception {
        SyncCrypto.require(AutoClipboardState.eligible(text));
        // Refreshing first means a key rotation moves older outbox items out before this one is
        // sealed under the current key.
        refreshMembership();
        synchronized (CONSENT_LOCK) {
            SyncCrypto.require(!scopeID.isEmpty() && scopeID.equals(automaticClipboardScope()));
            JSONArray outbox = state.getJSONArray("outbox");
            SyncCrypto.require(outbox.length() < 32);
            // The automaticGeneration stored with the item lets flushOutbox drop it if automatic
            // clipboard is later switched off or restarted.
            JSONObject wire = reserve(SyncCrypto.bytes(text), 2);
            outbox.put(new JSONObject().put("wire", wire)
                    .put("generation", prefs.getLong("generation", 0))
                    .put("automaticGeneration", prefs.getLong("automatic-clipboard-generation", 0)));
            save();
        }
    }

    /**
     * Requires a connection, clipboard consent, non-empty text of at most 65536 UTF-8 bytes and no
     * NUL character; the outbox holds at most 32 items.
     */
    void sendText(String text) throws Exception {
        SyncCrypto.require(connected() && clipboard() && !text.isEmpty()
                && SyncCrypto.bytes(text).length <= 65536 && text.indexOf('\0') < 0);
        refreshMembership();
        JSONArray outbox = state.getJSONArray("outbox");
        SyncCrypto.require(outbox.length() < 32);
        JSONObject wire = reserve(SyncCrypto.bytes(text), 2);
        outbox.put(new JSONObject().put("wire", wire).put("generation", prefs.getLong("generation", 0)));
        save();
        // Sending is attempted at once, but the item is already saved, so a failed flush leaves it
        // for the next pass.
        flushOutbox();
    }

    /**
     * Sends outbox items oldest first and removes each only after the server confirms its event
     * id. Items whose consent or automatic setting has lapsed, or that have expired, are
     * discarded; learning items go through LearningDeltaPublication.discardLearning, which returns
     * a new state. An item sealed under an earlier epoch stops the flush with an error and stays
     * queued.
     */
    private void flushOutbox() throws Exception {
        JSONArray outbox = state.getJSONArray("outbox");
        while (outbox.length() > 0) {
            JSONObject item = outbox.getJSONObject(0);
            JSONObject wire = item.getJSONObject("wire");
            int domain = wire.getInt("domain");
            long expectedGeneration = item.getLong("generation");
            // && binds tighter than ||: an item is dropped when its domain is no longer permitted,
            // or when it is automatic and automatic clipboard is off or its generation has moved
            // on.
            if (!permitted(domain, expectedGeneration)
                    || item.has("automaticGeneration")
                    && (!prefs.getBoolean("automatic-clipboard", false)
                    || item.getLong("automaticGeneration")
                    != prefs.getLong("automatic-clipboard-generation", 0))) {
                // discardLearning replaces the state object, so the local outbox reference is
                // re-read from it.
                if (domain == 1) {
                    state = LearningDeltaPublication.discardLearning(state, 0, store::save);
                    outbox = state.getJSONArray("outbox");
                } else {
                    outbox.remove(0);
                    save();
                }
                continue;
            }
            // An expiry equal to now already counts as expired.
            if (wire.getLong("expiresAt") <= now()) {
                if (domain == 1) {
                    state = LearningDeltaPublication.discardLearning(state, 0, store::save);
                    outbox = state.getJSONArray("outbox");
                } else {
                    outbox.remove(0);
                    save();
                }
                continue;
            }
            // Normally unreachable after a rotation, because retainUnsent empties the outbox; the
            // error asks the user to resend from the unsent list.
            if (!SyncCrypto.unsigned(wire, "epoch").equals(SyncCrypto.unsigned(state.getJSONObject("membership"), "epoch"))) {
                throw new IOException("设备组已变化，有尚未发送的内容。请在共享文本中重新发送");
            }
            byte[] expectedMembership = SyncCrypto.membership(state.getJSONObject("membership"));
            String expectedPrivacyEpoch = PersonalReset.generation(context);
            // Consent, membership and privacy epoch are rechecked under the lock just before the
            // upload and again just after it, so a change during the request stops the item from
            // being marked sent.
            synchronized (CONSENT_LOCK) {
                checkPass(expectedGeneration, expectedMembership, expectedPrivacyEpoch);
                SyncCrypto.require(permitted(domain, expectedGeneration)
                        && (!item.has("automaticGeneration")
                        || prefs.getBoolean("automatic-clipboard", false)
                        && item.getLong("automaticGeneration")
                        == prefs.getLong("automatic-clipboard-generation", 0)));
            }
            // The server must echo the same event id with accepted set; otherwise the item stays
            // at the head and the flush fails.
            JSONObject response = request(state.getString("endpoint"), "POST",
                    "/v1/groups/" + group() + "/events", wire);
            synchronized (CONSENT_LOCK) {
                checkPass(expectedGeneration, expectedMembership, expectedPrivacyEpoch);
                SyncCrypto.require(permitted(domain, expectedGeneration)
                        && response.optBoolean("accepted")
                        && SyncCrypto.id(response.getString("event"))
                        .equals(SyncCrypto.id(wire.getString("event"))));
                outbox.remove(0);
                save();
            }
        }
    }

    /**
     * Drops decrypted pending payloads whose consent generation or permission no longer holds;
     * each slot is checked independently and the state is saved once if any was dropped.
     */
    private void retireInvalidPendingConsent() throws Exception {
        boolean changed = false;
        for (String key : new String[]{"pendingIncoming", "pendingLearningIncoming",
                "pendingClipboardIncoming"}) {
            if (!state.has(key)) continue;
            JSONObject pending = state.getJSONObject(key);
            JSONObject wire = pending.getJSONObject("wire");
            if (!permitted(wire.getInt("domain"), pending.getLong("generation"))) {
                // Drop decrypted payloads whose consent no longer holds; the
                // receive receipts and ledger are kept.
                state.remove(key);
                changed = true;
            }
        }
        if (changed) save();
    }

    /**
     * Moves any pending received payloads into heldIncoming, keyed by event id, before a
     * membership change replaces the key. An id already held must have identical canonical
     * content, and at most 8 distinct events are held. Holding clears the pending slots, and the
     * automatic phase cursor is reset for the new membership.
     */
    private void holdPendingForRotation() throws Exception {
        JSONObject held = state.optJSONObject("heldIncoming");
        if (held == null) held = new JSONObject();
        for (String key : new String[]{"pendingIncoming", "pendingLearningIncoming",
                "pendingClipboardIncoming"}) {
            if (!state.has(key)) continue;
            JSONObject pending = state.getJSONObject(key);
            String eventID = SyncCrypto.id(pending.getJSONObject("wire").getString("event"));
            if (held.has(eventID)) {
                SyncCrypto.require(LosslessJson.canonical(held.get(eventID))
                        .equals(LosslessJson.canonical(pending)));
            } else {
                SyncCrypto.require(held.length() < 8);
                held.put(eventID, pending);
            }
            state.remove(key);
        }
        if (held.length() > 0) state.put("heldIncoming", held);
        // The alternating phase cursor belongs to the previous membership.
        state.remove("automaticSyncPhaseScope");
        state.remove("automaticSyncNextDomain");
    }

    /** True when every polled event may advance a known sender ledger entry. */
    private boolean priorityWindowSafe(JSONArray events) throws Exception {
        // Each event must belong to the current group and epoch. An event from a sender with no
        // ledger entry, or one ReplayAdvancePolicy refuses for that entry's highest and bitmap,
        // makes the whole window unsafe.
        JSONObject ledger = state.getJSONObject("ledger");
        for (int index = 0; index < events.length(); index++) {
            JSONObject event = events.getJSONObject(index);
            SyncCrypto.require(
                    SyncCrypto.id(event.getString("group")).equals(SyncCrypto.id(group()))
                            && SyncCrypto.unsigned(event, "epoch")
                            .equals(SyncCrypto.unsigned(state.getJSONObject("membership"), "epoch")));
            JSONObject previous = ledger.optJSONObject(SyncCrypto.id(event.getString("group"))
                    + "/" + SyncCrypto.unsigned(event, "epoch") + "/"
                    + SyncCrypto.id(event.getString("sender")));
            if (previous == null) return false;
            BigInteger highest = SyncCrypto.unsigned(previous, "highest");
            long bitmap = Long.parseUnsignedLong(previous.getString("bitmap"), 16);
            if (!ReplayAdvancePolicy.permits(highest, bitmap, SyncCrypto.unsigned(event, "sequence"))) return false;
        }
        return true;
    }

    /**
     * Base64 SHA of the event header followed by the ciphertext; equal digests identify a
     * re-delivery of the exact same ciphertext for an event id.
     */
    private String receiveDigest(JSONObject wire) throws Exception {
        return SyncCrypto.b64(SyncCrypto.sha(SyncCrypto.concat(
                SyncCrypto.eventHeader(wire), SyncCrypto.data(wire, "ciphertext"))));
    }

    /**
     * Requires: still connected, consent generation unchanged, at least one domain enabled, the
     * same privacy epoch and the same membership bytes as when the pass began.
     */
    private void checkPass(long expectedGeneration, byte[] expectedMembership,
                           String expectedPrivacyEpoch) throws Exception {
        SyncCrypto.require(connected()
                && prefs.getLong("generation", 0) == expectedGeneration
                && (learning() || clipboard())
                && expectedPrivacyEpoch.equals(PersonalReset.generation(context))
                && Arrays.equals(expectedMembership,
                SyncCrypto.membership(state.getJSONObject("membership"))));
    }

    /**
     * Returns a copy of the ledger advanced by this event, using a 64-entry replay window per
     * group, epoch and sender. highest is the largest sequence seen; bit n of bitmap marks highest
     * minus n as seen. A sequence already marked, or 64 or more behind highest, throws
     * ReceivedSequence, and the stored ledger is untouched.
     */
    private JSONObject accepting(JSONObject wire) throws Exception {
        JSONObject next = new JSONObject(state.getJSONObject("ledger").toString());
        String key = SyncCrypto.id(wire.getString("group")) + "/"
                + SyncCrypto.unsigned(wire, "epoch") + "/"
                + SyncCrypto.id(wire.getString("sender"));
        // A first event from a sender starts a window holding only its own sequence: highest =
        // sequence, bitmap = 1.
        JSONObject old = next.optJSONObject(key);
        BigInteger highest = SyncCrypto.unsigned(wire, "sequence");
        long bitmap = 1L;
        if (old != null) {
            BigInteger previous = SyncCrypto.unsigned(old, "highest");
            long previousBits = Long.parseUnsignedLong(old.getString("bitmap"), 16);
            // The difference is clamped to [-65, 65] before intValue, so a huge gap cannot
            // overflow the int; both ends still take the correct branch.
            int shift = highest.subtract(previous)
                    .max(BigInteger.valueOf(-65)).min(BigInteger.valueOf(65)).intValue();
            if (shift <= 0) {
                // Example: highest 12, bitmap 0b101 (12 and 10 seen). Sequence 11 gives shift -1
                // and bit 1 is clear, so bitmap becomes 0b111. A second 11 finds bit 1 set and
                // throws; a repeat of 12 gives shift 0 and always finds bit 0 set.
                if (shift <= -64 || (previousBits & (1L << -shift)) != 0) {
                    throw new ReceivedSequence();
                }
                bitmap = previousBits | (1L << -shift);
                highest = previous;
            } else {
                // Newer sequence: the window slides left by the gap and bit 0 marks the new
                // highest. A gap of 64 or more leaves no overlap, so the bitmap restarts at 1.
                // Example: highest 10, bitmap 1, sequence 12 gives 0b101.
                bitmap = shift < 64 ? previousBits << shift | 1 : 1;
            }
        }
        // The bitmap is stored as unsigned hex, so a window with bit 63 set round-trips through
        // parseUnsignedLong.
        next.put(key, new JSONObject().put("highest", highest)
                .put("bitmap", Long.toUnsignedString(bitmap, 16)));
        return next;
    }

    /**
     * Applies each pending slot whose wire domain shares a bit with the mask, so passing 3 applies
     * learning and clipboard slots.
     */
    private void applyPending(int enabledDomains) throws Exception {
        for (String key : new String[]{"pendingIncoming", "pendingLearningIncoming",
                "pendingClipboardIncoming"}) {
            if (!state.has(key)) continue;
            JSONObject candidate = state.getJSONObject(key);
            int candidateDomain = candidate.getJSONObject("wire").getInt("domain");
            if ((candidateDomain & enabledDomains) != 0) applyPending(key);
        }
    }

    /**
     * Applies one pending decrypted payload under the lock. Learning data is merged into the
     * shared snapshot and personal lexicon; clipboard text goes into the inbox. The ledger is
     * advanced, a receive receipt is recorded, and the slot is cleared. State changes are built on
     * a deep copy and saved before the copy becomes the state, so a failure leaves the slot
     * pending for retry. Payloads whose consent lapsed are dropped instead.
     */
    private void applyPending(String key) throws Exception {
        synchronized (CONSENT_LOCK) {
        if (!state.has(key)) return;
        JSONObject pending = state.getJSONObject(key);
        JSONObject wire = pending.getJSONObject("wire");
        int domain = wire.getInt("domain");
        long pendingGeneration = pending.getLong("generation");
        // A payload decrypted under a consent generation that is no longer current is discarded,
        // not applied.
        if (!permitted(domain, pendingGeneration)) {
            // The receipt and ledger remain, but plaintext never outlives the
            // consent generation under which it was decrypted.
            state.remove(key);
            save();
            return;
        }
        // A pending payload from another group or an earlier epoch is rejected rather than applied
        // to the current membership.
        SyncCrypto.require(SyncCrypto.id(wire.getString("group")).equals(SyncCrypto.id(group()))
                && SyncCrypto.unsigned(wire, "epoch").equals(
                SyncCrypto.unsigned(state.getJSONObject("membership"), "epoch")));
        // Work on a copy; the state changes only when the copy is saved.
        JSONObject next = LosslessJson.object(LosslessJson.canonical(state),
                6291456);
        byte[] plaintext = SyncCrypto.data(pending, "payload");
        // Learning effects go to files under the "Shared" directory and a change notification, not
        // into the state copy; personal vocabulary is merged only when the merged model yields
        // one.
        if (domain == 1) {
            String encoded = SyncCrypto.utf8(plaintext);
            LearningModel candidate = new LearningModel(LearningCapacityProfiles.EXPANDED_10000);
            candidate.merge(encoded);
            new LearningSnapshotFile(new File(context.getFilesDir(), "Shared")).publish(encoded);
            String personal = candidate.personalSnapshot();
            if (personal != null) {
                new PersonalLexicon(new File(context.getFilesDir(), "Shared"))
                        .mergeSynchronized(personal);
            }
            PersonalChangeSignal.notifyChanged(context);
        } else {
            String text = SyncCrypto.utf8(plaintext);
            // Decoding and re-encoding must give back the same bytes, and the text must be
            // non-empty and free of NUL characters.
            SyncCrypto.require(!text.isEmpty() && text.indexOf('\0') < 0
                    && Arrays.equals(plaintext, SyncCrypto.bytes(text)));
            JSONArray inbox = next.getJSONArray("inbox");
            boolean exists = false;
            // An event already in the inbox is not added twice; the inbox keeps at most the 24
            // most recent entries, dropping from the front.
            for (int index = 0; index < inbox.length(); index++) {
                exists |= inbox.getJSONObject(index).getString("event").equals(wire.getString("event"));
            }
            if (!exists) {
                inbox.put(new JSONObject().put("event", wire.getString("event"))
                        .put("sender", wire.getString("sender")).put("text", text)
                        .put("expiresAt", wire.get("expiresAt")));
            }
            while (inbox.length() > 24) inbox.remove(0);
        }
        // Consent is checked again after the file work, since those steps can take time.
        if (!permitted(domain, pendingGeneration)) {
            // Consent may have changed while the payload was being applied.
            state.remove(key);
            save();
            return;
        }
        JSONObject ledger;
        try {
            // A duplicate sequence keeps the current ledger but still records the receipt, so a
            // re-delivered event is recognized and acknowledged.
            ledger = accepting(wire);
        } catch (ReceivedSequence duplicate) {
            ledger = state.getJSONObject("ledger");
        }
        next.put("ledger", ledger);
        JSONObject receipts = next.optJSONObject("receiveReceipts");
        if (receipts == null) {
            receipts = new JSONObject();
            next.put("receiveReceipts", receipts);
        }
        receipts.put(SyncCrypto.id(wire.getString("event")), receiveDigest(wire));
        // Receipts are capped at 256 by removing whichever key the iterator yields first until the
        // size fits.
        while (receipts.length() > 256) {
            receipts.remove(receipts.keys().next());
        }
        next.remove(key);
        next.remove("acks");
        store.save(next);
        state = next;
        }
    }

    /**
     * Returns unexpired inbox entries, saving the pruned list when any expired. Entries from the
     * live clipboard store are appended when no stored entry has the same sender and event. A
     * stored entry without a sender blocks every live entry with that event id. Any failure
     * reading the live store leaves just the stored entries.
     */
    JSONArray inbox() throws Exception {
        JSONArray visible = new JSONArray();
        JSONArray inbox = state.getJSONArray("inbox");
        for (int index = 0; index < inbox.length(); index++) {
            if (inbox.getJSONObject(index).getLong("expiresAt") > now()) {
                visible.put(inbox.getJSONObject(index));
            }
        }
        // Expired entries are removed from the persisted inbox, not only hidden.
        if (visible.length() != inbox.length()) {
            state.put("inbox", visible);
            save();
        }
        JSONArray combined = new JSONArray();
        for (int index = 0; index < visible.length(); index++) {
            combined.put(visible.get(index));
        }
        try {
            JSONArray fast = new ClipboardLiveStore(context).inbox();
            Set<String> authorities = new HashSet<>();
            Set<String> compatibility = new HashSet<>();
            for (int index = 0; index < combined.length(); index++) {
                JSONObject stored = combined.getJSONObject(index);
                String event = SyncCrypto.id(stored.getString("event"));
                if (stored.has("sender")) {
                    authorities.add(SyncCrypto.id(stored.getString("sender")) + "/" + event);
                } else compatibility.add(event);
            }
            for (int index = 0; index < fast.length(); index++) {
                JSONObject sample = fast.getJSONObject(index);
                String event = SyncCrypto.id(sample.getString("event"));
                // Set.add returns false for an already-seen sender/event pair, which also drops
                // duplicates inside the live list itself.
                if (!compatibility.contains(event)
                        && authorities.add(SyncCrypto.id(sample.getString("sender")) + "/" + event)) {
                    combined.put(sample);
                }
            }
        } catch (Exception ignored) {
        }
        return combined;
    }

    /** Queues the first unexpired compatibility entry of the live clipboard store as a clipboard event. */
    private void forwardLiveCompatibility(String authoritativeScope) throws Exception {
        // Only forwards when the live store's credential is authorized and bound to exactly the
        // current clipboard scope; an empty scope stops the forward.
        ClipboardLiveStore store = new ClipboardLiveStore(context);
        JSONObject visible = store.snapshot();
        JSONObject credential = visible.optJSONObject("credential");
        if (authoritativeScope.isEmpty() || !store.authorized(credential)
                || !authoritativeScope.equals(credential.getString("scope"))) return;
        JSONArray entries = visible.getJSONArray("compatibility");
        JSONObject sample = null;
        // Only the first unexpired entry is taken on each pass; further entries wait for later
        // passes.
        for (int index = 0; index < entries.length(); index++) {
            if (entries.getJSONObject(index).getLong("expiresAt") > now()) {
                sample = entries.getJSONObject(index);
                break;
            }
        }
        if (sample == null) return;
        String evidence = SyncCrypto.id(sample.getString("event"));
        synchronized (CONSENT_LOCK) {
            // The scope is rechecked under the lock because consent could have changed after the
            // caller computed it.
            SyncCrypto.require(authoritativeScope.equals(automaticClipboardScope()));
            JSONArray observed = state.optJSONArray("clipboardLiveCompatibilityQueued");
            if (observed == null) {
                observed = new JSONArray();
                state.put("clipboardLiveCompatibilityQueued", observed);
            }
            // The journal of queued ids prevents queuing the same live entry twice, for example
            // when the removal below failed on an earlier pass.
            boolean present = false;
            for (int index = 0; index < observed.length(); index++) {
                present |= evidence.equals(observed.getString(index));
            }
            if (!present) {
                JSONArray queue = state.getJSONArray("outbox");
                SyncCrypto.require(queue.length() < 32);
                // Unlike reserve, the new sequence is saved together with the sealed item, once
                // the outbox entry is added.
                BigInteger sequence = SyncCrypto.unsigned(state, "sequence").add(BigInteger.ONE);
                SyncCrypto.require(sequence.compareTo(LosslessJson.UINT64_MAX) <= 0);
                // Seal with the entry's own event id and expiry.
                state.put("sequence", sequence);
                JSONObject wire = SyncCrypto.seal(
                        SyncCrypto.bytes(sample.getString("text")), 2,
                        state, now(), evidence, sample.getLong("expiresAt"));
                state.getJSONArray("outbox").put(new JSONObject().put("wire", wire)
                        .put("generation", prefs.getLong("generation", 0))
                        .put("automaticGeneration",
                                prefs.getLong("automatic-clipboard-generation", 0)));
                observed.put(evidence);
                // Keep the journal of queued event ids bounded.
                while (observed.length() > 256) observed.remove(0);
                save();
            }
            // The entry is removed from the live store even when it was already queued, but only
            // while that store still holds the same authorized credential.
            store.change(current -> {
                SyncCrypto.require(store.authorized(current.optJSONObject("credential"))
                        && ClipboardLiveStore.sameCredential(
                        credential, current.optJSONObject("credential")));
                JSONArray latest = current.getJSONArray("compatibility");
                for (int index = latest.length() - 1; index >= 0; index--) {
                    if (evidence.equals(SyncCrypto.id(latest.getJSONObject(index).getString("event")))) {
                        latest.remove(index);
                    }
                }
                return null;
            });
        }
    }

    /**
     * A full pass, with no domain given priority.
     */
    void synchronize() throws Exception { synchronize(0); }

    /**
     * true gives learning (1) priority, false gives clipboard (2).
     */
    void synchronizeAutomatic(boolean learningPriority) throws Exception {
        synchronize(learningPriority ? 1 : 2);
    }

    /** priority: 0 for a full pass, otherwise the domain (1 learning, 2 clipboard) served first. */
    private void synchronize(int priority) throws Exception {
        // Any group registration left unfinished by createGroup is completed first, and pending
        // sharing defaults are applied.
        finishRegistration();
        if (connected()) {
            // refreshDeviceStatus may find that this device has departed and reset the state, so
            // connected() is checked again.
            refreshDeviceStatus();
            if (!connected()) return;
        }
        // A grant staged on an earlier pass, such as a claim approval or member removal, is
        // resubmitted before anything else.
        finishGrant();
        // While joining, a pass only polls the join. A 403 or 404 means the join is still waiting,
        // so it is recorded for pairingWaitReason instead of failing the pass.
        if (joining()) {
            try {
                pollJoin();
            } catch (HTTPFailure failure) {
                if (failure.status != 403 && failure.status != 404) {
                    throw failure;
                }
                pairingWait = failure.serverCode + ":" + failure.status;
            }
            return;
        }
        if (!connected()) return;
        // Membership is refreshed before inactive members are pruned and before quick claims are
        // approved, so both work from the server's current group.
        refreshMembership();
        pruneInactive();
        approveQuickClaims();
        synchronized (CONSENT_LOCK) {
            retireInvalidPendingConsent();
        }
        // The live clipboard lease is refreshed whether or not any domain is enabled.
        String scope = automaticClipboardScope();
        // Lease refresh and forwarding of live compatibility entries are best-effort; their
        // failures do not stop the pass.
        try {
            ClipboardLiveAuthority.refresh(context, state, scope, this::save,
                    (path, body) -> request(state.getString("endpoint"), "POST", path, body));
            forwardLiveCompatibility(scope);
        } catch (Exception ignored) {
        }
        // Every checkPass below compares against this generation, so a consent change at any point
        // ends the pass.
        long expectedGeneration = prefs.getLong("generation", 0);
        // Bitmask of enabled domains: learning only gives 1, clipboard only 2, both 3; with
        // neither the pass ends here.
        int enabledDomains = (learning() ? 1 : 0)
                | (clipboard() ? 2 : 0);
        if (enabledDomains == 0) return;
        // Pick the domain of this pass; an automatic pass may force its own.
        int phase = SyncPhasePolicy.choose(
                enabledDomains, !scope.isEmpty(), scope,
                state.optString("automaticSyncPhaseScope"),
                state.optInt("automaticSyncNextDomain", 2));
        // An automatic pass forces its priority domain only when there is a clipboard scope and
        // that domain is enabled. With domains 3 and priority 1 the phase becomes 1; with domains
        // 2 and priority 1 the chosen phase stands.
        if (!scope.isEmpty() && (priority == 1
                || priority == 2)
                && (enabledDomains & priority) != 0) {
            phase = priority;
        }
        byte[] expectedMembership = SyncCrypto.membership(state.getJSONObject("membership"));
        String expectedPrivacyEpoch = PersonalReset.generation(context);
        synchronized (CONSENT_LOCK) {
            checkPass(expectedGeneration, expectedMembership, expectedPrivacyEpoch);
            // Advance the alternating cursor before this pass does its work.
            if (enabledDomains == 3 && !scope.isEmpty()
                    && scope.equals(automaticClipboardScope())) {
                // The cursor moves only when both domains are enabled and the scope is still
                // current under the lock, and it is saved before the work, so an interrupted pass
                // still alternates next time.
                state.put("automaticSyncPhaseScope", scope)
                        .put("automaticSyncNextDomain", SyncPhasePolicy.following(phase));
                save();
            }
            // Pending payloads left by an interrupted earlier pass are applied before new events
            // are polled.
            applyPending(phase);
        }
        synchronized (CONSENT_LOCK) {
            checkPass(expectedGeneration, expectedMembership, expectedPrivacyEpoch);
        }
        // A clipboard pass is begun only with an automatic scope, and it is told whether the
        // outbox holds any clipboard item.
        AutoClipboardBridge automaticBridge = AutoClipboardBridge.get(context);
        JSONArray queuedEvents = state.getJSONArray("outbox");
        boolean hasClipboardEmission = false;
        for (int index = 0; index < queuedEvents.length(); index++) {
            hasClipboardEmission |=
                    queuedEvents.getJSONObject(index).getJSONObject("wire").getInt("domain")
                            == 2;
        }
        AutoClipboardState.Pass clipboardPass = scope.isEmpty() ? null
                : automaticBridge.beginPass(scope, hasClipboardEmission);
        long expectedAutomaticGeneration =
                prefs.getLong("automatic-clipboard-generation", 0);
        ArrayList<AutoClipboardBridge.Incoming> incomingClipboard = new ArrayList<>();

        // Poll the chosen domain. If a polled event would not advance its
        // sender's ledger entry, poll all enabled domains instead.
        JSONObject polled = rpc(group(), 2,
                new JSONObject().put("limit", 2).put("domains", phase), false);
        synchronized (CONSENT_LOCK) {
            checkPass(expectedGeneration, expectedMembership, expectedPrivacyEpoch);
        }
        // The server may return at most the requested 2 events.
        JSONArray events = polled.getJSONArray("events");
        SyncCrypto.require(events.length() <= 2);
        boolean opaqueSelection = false;
        int polledDomains = phase;
        // Narrowing to one domain applies only to automatic single-domain passes. Each event must
        // be in that domain, and if any would not advance its sender's ledger, the poll is
        // repeated over all enabled domains and pending payloads for all of them are applied.
        if (!scope.isEmpty() && phase != 3) {
            for (int i = 0; i < events.length(); i++) {
                SyncCrypto.require((events.getJSONObject(i).getInt("domain") & phase) != 0);
            }
            synchronized (CONSENT_LOCK) {
                checkPass(expectedGeneration, expectedMembership, expectedPrivacyEpoch);
                opaqueSelection = !priorityWindowSafe(events);
            }
            if (opaqueSelection) {
                synchronized (CONSENT_LOCK) {
                    checkPass(expectedGeneration, expectedMembership, expectedPrivacyEpoch);
                }
                polled = rpc(group(), 2,
                        new JSONObject().put("limit", 2).put("domains", enabledDomains), false);
                synchronized (CONSENT_LOCK) {
                    checkPass(expectedGeneration, expectedMembership, expectedPrivacyEpoch);
                    applyPending(enabledDomains);
                }
                events = polled.getJSONArray("events");
                SyncCrypto.require(events.length() <= 2);
                polledDomains = enabledDomains;
            }
        }
        // Each event is handled entirely under the lock: decrypt, check for a prior receipt,
        // advance the ledger, store as pending and apply. An event with a receipt must carry the
        // same ciphertext digest and is not applied again, but it is still collected and
        // acknowledged.
        JSONArray accepted = new JSONArray();
        for (int index = 0; index < events.length(); index++) {
            JSONObject wire = events.getJSONObject(index);
            int domain = wire.getInt("domain");
            synchronized (CONSENT_LOCK) {
                checkPass(expectedGeneration, expectedMembership, expectedPrivacyEpoch);
                // Events must lie in the polled domains and be permitted under the captured
                // generation before decryption.
                SyncCrypto.require((domain & polledDomains) != 0 && permitted(domain, expectedGeneration));
                byte[] plaintext = SyncCrypto.open(wire, state.getJSONObject("membership"),
                        SyncCrypto.data(state, "groupKey"), now());
                JSONObject receipts = state.optJSONObject("receiveReceipts");
                String previousReceipt = receipts == null
                        ? "" : receipts.optString(SyncCrypto.id(wire.getString("event")));
                JSONObject next;
                // A receipt that exists but whose digest differs means a different ciphertext
                // under a known event id, and the pass fails.
                if (!previousReceipt.isEmpty()) {
                    SyncCrypto.require(previousReceipt.equals(receiveDigest(wire)));
                    next = state.getJSONObject("ledger");
                } else {
                    try {
                        next = accepting(wire);
                    } catch (ReceivedSequence duplicate) {
                        next = state.getJSONObject("ledger");
                    }
                }
                if (previousReceipt.isEmpty()) {
                    // A learning payload is first merged into a throwaway model; any exception
                    // from that merge stops here, before the payload is stored as pending.
                    if (domain == 1) {
                        new LearningModel(LearningCapacityProfiles.EXPANDED_10000)
                                .merge(SyncCrypto.utf8(plaintext));
                    }
                    String pendingKey = domain == 1
                            ? "pendingLearningIncoming" : "pendingClipboardIncoming";
                    // The decrypted payload is saved as pending before it is applied, so if
                    // applying fails, applyPending retries it on a later pass.
                    state.put(pendingKey, new JSONObject().put("wire", wire)
                            .put("payload", SyncCrypto.b64(plaintext)).put("ledger", next)
                            .put("generation", expectedGeneration));
                    save();
                    applyPending(polledDomains);
                }
                // After applying, a receipt for this event id with this ciphertext's digest must
                // exist; otherwise the event is not acknowledged.
                checkPass(expectedGeneration, expectedMembership, expectedPrivacyEpoch);
                // The event must now carry a receipt matching this ciphertext.
                SyncCrypto.require(permitted(domain, expectedGeneration) && state.getJSONObject("receiveReceipts")
                        .getString(SyncCrypto.id(wire.getString("event")))
                        .equals(receiveDigest(wire)));
                // Clipboard events are passed to the automatic bridge later, each marked with
                // whether its sender is this device.
                if (domain == 2) {
                    incomingClipboard.add(new AutoClipboardBridge.Incoming(
                            wire.getString("sender"), wire.getString("event"),
                            SyncCrypto.utf8(plaintext), wire.getLong("expiresAt"),
                            SyncCrypto.id(wire.getString("sender")).equals(
                                    SyncCrypto.id(state.getJSONObject("identity")
                                            .getString("device")))));
                }
            }
            accepted.put(wire.getString("event"));
        }
        // Event ids accepted in this pass, including re-deliveries, are acknowledged together, and
        // the server must answer accepted.
        if (accepted.length() > 0) {
            synchronized (CONSENT_LOCK) {
                checkPass(expectedGeneration, expectedMembership, expectedPrivacyEpoch);
            }
            SyncCrypto.require(rpc(group(), 3,
                    new JSONObject().put("events", accepted), false).optBoolean("accepted"));
            synchronized (CONSENT_LOCK) {
                checkPass(expectedGeneration, expectedMembership, expectedPrivacyEpoch);
            }
        }
        synchronized (CONSENT_LOCK) {
            checkPass(expectedGeneration, expectedMembership, expectedPrivacyEpoch);
        }
        // While the live clipboard store is available, the bridge's pass is left uncompleted.
        if (clipboardPass != null) {
            // No pass completion while the live clipboard store is available.
            if (new ClipboardLiveStore(context).available()) {
                clipboardPass = null;
            }
        }
        // The pass is completed only when this was a clipboard phase or clipboard events arrived.
        // It counts as drained only when the poll was not widened and the phase policy says the
        // clipboard backlog is empty.
        if (clipboardPass != null && (phase == 2
                || !incomingClipboard.isEmpty())) {
            boolean drained = !opaqueSelection && SyncPhasePolicy.clipboardDrained(
                    phase, events.length());
            automaticBridge.completedPass(clipboardPass, incomingClipboard, drained,
                    expectedGeneration, expectedAutomaticGeneration, expectedPrivacyEpoch);
        }
        // Outgoing items are sent after incoming ones have been applied and acknowledged.
        flushOutbox();
        synchronized (CONSENT_LOCK) {
            checkPass(expectedGeneration, expectedMembership, expectedPrivacyEpoch);
        }
        // Publish the local learning delta unless this pass gave clipboard priority.
        if (priority != 2
                && (phase & 1) != 0 && learning()
                && permitted(1, expectedGeneration)
                && !new LearningCoordinator(context.getFilesDir(),
                new File(context.getFilesDir(), "Shared")).requiresPrivateRecovery()) {
            // The local learning state is rebuilt from the shared snapshot, the checkpoint file
            // (read up to 8 MiB) and the personal lexicon before a delta against the stored
            // checkpoint is prepared. This happens only on learning phases of passes without
            // clipboard priority and with no private recovery required.
            LearningModel converged = new LearningModel(
                    LearningCapacityProfiles.EXPANDED_10000);
            File shared = new File(context.getFilesDir(), "Shared");
            String snapshot = new LearningSnapshotFile(shared).read();
            if (snapshot != null) converged.merge(snapshot);
            File checkpointFile = new File(context.getFilesDir(), "learning-checkpoint-v1.json");
            if (checkpointFile.isFile()) {
                converged.merge(RimeCheckpoint.decode(
                        AppFiles.read(checkpointFile, 8 * 1024 * 1024)).model.export());
            }
            converged.mergePersonalLexicon(new PersonalLexicon(shared).synchronizationSnapshot());
            LearningDeltaPublication.Prepared prepared = LearningDeltaPublication.prepare(
                    converged, group(), SyncCrypto.unsigned(state.getJSONObject("membership"),
                            "epoch"), state.optString("endpoint"), expectedPrivacyEpoch,
                    state.optJSONObject("learningDeltaCheckpointV1"),
                    now(), state.optBoolean(
                            "learningDeltaRepairRequired", false));
            // Enqueueing takes the lock and seals the payload as a learning event inside the
            // publication step. The persist callback saves the new state before installing it, and
            // the outbox is flushed right after.
            if (prepared.payload != null && permitted(1, expectedGeneration)) {
                synchronized (CONSENT_LOCK) {
                    checkPass(expectedGeneration, expectedMembership, expectedPrivacyEpoch);
                    SyncCrypto.require(permitted(1, expectedGeneration));
                    state = LearningDeltaPublication.enqueue(
                            state, prepared, expectedGeneration,
                            (payload, nextState) -> SyncCrypto.seal(
                                    payload, 1, nextState, now()),
                            next -> {
                                store.save(next);
                                state = next;
                            });
                }
                flushOutbox();
            }
        }
        // Recent-learning sync rechecks permission through the captured generation on each call to
        // its callback. Its failures are swallowed.
        if ((phase & 1) != 0 && learning()
                && permitted(1, expectedGeneration)) {
            try {
                final long learningGeneration = expectedGeneration;
                new RecentLearningSync(context, state,
                        (path, body) -> request(state.getString("endpoint"), "POST", path, body),
                        () -> permitted(1, learningGeneration), this::save)
                        .synchronize(priority == 0);
            } catch (Exception ignored) {
                // A failed recent-learning sync does not fail the pass.
            }
        }
        // Cloud learning also runs while a revoke is still pending after it was disabled; its
        // failures do not fail the pass.
        if (prefs.getBoolean("cloud-learning-enabled", false) || prefs.getBoolean("cloud-learning-revoke-pending", false)) {
            try {
                new CloudLearningSync(context, state,
                        (path, body) -> request(state.getString("endpoint"), "POST", path, body))
                        .synchronize(priority == 0);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Disabling writes the preferences first. A revoke is marked pending only when connected, and
     * the method returns when not connected. A connected device goes on to reconfigure the server
     * side, as enabling does.
     */
    void configureCloudLearning(boolean enabled, boolean rankAuthorized) throws Exception {
        if (!enabled) {
            prefs.edit().putBoolean("cloud-learning-enabled", false)
                    .putBoolean("cloud-learning-rank-authorized", false)
                    .putBoolean("cloud-learning-rank-valid", false)
                    .putBoolean("cloud-learning-revoke-pending", connected()).commit();
            PersonalChangeSignal.notifyChanged(context);
            if (!connected()) return;
        }
        // Device status is refreshed between two connection checks, since a departure found by
        // that refresh resets the state.
        SyncCrypto.require(connected());
        refreshDeviceStatus();
        SyncCrypto.require(connected());
        new CloudLearningSync(context, state,
                (path, body) -> request(state.getString("endpoint"), "POST", path, body))
                .configure(enabled, rankAuthorized);
    }

    /**
     * Runs a cloud learning sync on its own, with the same flag a full pass gives it; requires a
     * connection.
     */
    void synchronizeCloudLearning() throws Exception {
        SyncCrypto.require(connected());
        new CloudLearningSync(context, state,
                (path, body) -> request(state.getString("endpoint"), "POST", path, body))
                .synchronize(true);
    }

    void authorizeCloudRanking() throws Exception {
        SyncCrypto.require(connected());
        new CloudLearningSync(context, state,
                (path, body) -> request(state.getString("endpoint"), "POST", path, body))
                .authorizeRank();
    }

    JSONObject cloudLearningStatus() throws Exception { return new CloudLearningStore(context).status(); }

    /**
     * Only withdraws both consents, raising the generation, and saves; the membership and key
     * stay, so connected() remains true.
     */
    void disconnect() throws Exception {
        consent(false, false);
        save();
    }

    /**
     * The last invite response, including code and link, or null when none is open.
     */
    JSONObject ticket() throws Exception { return state.optJSONObject("ticket"); }

    /**
     * Only a member with permissions 3 may invite. A new ticket id and a 32-byte secret are made,
     * and only the secret's hash goes to the server. The requested expiry is 290 seconds, and the
     * reply must expire within the next 300, the same ceiling joinQR enforces. The secret itself
     * travels only in the privateinput link built for the QR code.
     */
    JSONObject invite() throws Exception {
        SyncCrypto.require(connected());
        refreshDeviceStatus();
        SyncCrypto.require(connected());
        refreshMembership();
        JSONObject self = SyncCrypto.find(state.getJSONObject("membership"),
                identity().getString("device"));
        SyncCrypto.require(self.getInt("permissions") == 3);
        JSONObject anchor = state.getJSONObject("anchor");
        JSONObject invitation = new JSONObject().put("version", 1)
                .put("endpoint", state.getString("endpoint")).put("anchor", anchor);
        String ticket = SyncCrypto.id();
        byte[] secret = SyncCrypto.random(32);
        byte[] secretHash = SyncCrypto.sha(secret);
        JSONObject payload = new JSONObject().put("ticket", ticket)
                .put("secretHash", SyncCrypto.b64(secretHash)).put("invitation", invitation)
                .put("expiresAt", now() + 290);
        JSONObject response = rpc(group(), 8, payload, false);
        SyncCrypto.require(response.getString("ticket").equals(ticket)
                && response.getString("code").matches("[0-9]{6}")
                && response.getLong("expiresAt") > now()
                && response.getLong("expiresAt") <= now() + 300);
        // The encoded QR payload is URL-encoded so it fits in the single data= parameter that
        // joinQR requires.
        response.put("link", "privateinput://pair?data=" + URLEncoder.encode(
                SyncCrypto.encodeQR(new JSONObject().put("invitation", invitation)
                        .put("ticket", ticket).put("secret", SyncCrypto.b64(secret))
                        .put("expiresAt", response.get("expiresAt"))), "UTF-8"));
        state.put("ticket", response);
        save();
        return response;
    }

    /**
     * Does nothing without an open ticket; the ticket stays stored unless the server accepts the
     * close.
     */
    void closeTicket() throws Exception {
        if (state.has("ticket")) {
            SyncCrypto.require(rpc(group(), 10,
                    new JSONObject().put("ticket", state.getJSONObject("ticket").getString("ticket")),
                    false).optBoolean("accepted"));
            state.remove("ticket");
            save();
        }
    }

    /**
     * Builds a new membership with this device as its only member and a random 32-byte group key.
     * The registering flag is saved before the server call, so a failed registration is retried by
     * finishRegistration on the next pass.
     */
    void createGroup(String endpoint) throws Exception {
        SyncCrypto.require(!connected() && !joining());
        JSONObject membership = SyncCrypto.newMembership(identity());
        state.remove("departed");
        state.put("privacyEpoch", PersonalReset.generation(context));
        state.put("endpoint", endpoint(endpoint))
                .put("membership", membership)
                .put("anchor", SyncCrypto.anchor(membership))
                .put("groupKey", SyncCrypto.b64(SyncCrypto.random(32)))
                .put("registering", true);
        state.put("newGroupSharingDefaultsPending", true)
                .put("newGroupSharingDefaultsGeneration", prefs.getLong("generation", 0));
        save();
        finishRegistration();
    }

    /**
     * Without a registration in progress, this only applies pending sharing defaults when
     * connected. A 409 from the server counts as success only when the stored membership verifies
     * against the anchor and equals the local one byte for byte.
     */
    private void finishRegistration() throws Exception {
        if (!state.optBoolean("registering")) {
            if (connected()) applyNewGroupSharingDefaults();
            return;
        }
        try {
            SyncCrypto.require(request(state.getString("endpoint"), "POST", "/v1/groups", state.getJSONObject("membership")).optBoolean("accepted"));
        } catch (HTTPFailure failure) {
            if (failure.status != 409) throw failure;
            JSONObject remote = rpc(group(), 1, null, false).getJSONObject("membership");
            SyncCrypto.verifyMembership(remote, state.getJSONObject("anchor"), state.getJSONObject("membership"));
            SyncCrypto.require(Arrays.equals(SyncCrypto.membership(remote),
                    SyncCrypto.membership(state.getJSONObject("membership"))));
        }
        state.remove("registering");
        save();
        applyNewGroupSharingDefaults();
    }

    /**
     * Approves at most one pending pairing claim per call, and only when this device holds
     * permissions 3. The claim's pair request must be signed by the joining member's own key. A
     * successor membership including that member and a new group key are built. The joiner's
     * package is bound to the pair digest and expires within 600 seconds; every other member's
     * package uses a zero context and 30 days. The resulting grant is staged and submitted.
     */
    private void approveQuickClaims() throws Exception {
        JSONObject membership = state.getJSONObject("membership");
        JSONObject self = identity();
        if (SyncCrypto.find(membership, self.getString("device")).getInt("permissions") != 3) return;
        JSONArray claims = rpc(group(), 9, null, false).getJSONArray("claims");
        // The server may list at most 64 claims.
        SyncCrypto.require(claims.length() <= 64);
        if (claims.length() == 0) return;
        JSONObject consumed = state.optJSONObject("consumedPairs");
        if (consumed == null) {
            consumed = new JSONObject();
            state.put("consumedPairs", consumed);
        }
        ArrayList<String> expired = new ArrayList<>();
        // Consumed sessions are kept until the expiry stored with them and pruned here first, so a
        // session already admitted is not approved again.
        for (Iterator<String> keys = consumed.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (consumed.getLong(key) <= now()) expired.add(key);
        }
        for (String key : expired) consumed.remove(key);
        JSONObject claim = null;
        for (int index = 0; index < claims.length(); index++) {
            JSONObject candidate = claims.getJSONObject(index);
            String session = SyncCrypto.id(candidate.getJSONObject("request").getString("session"));
            if (candidate.getLong("expiresAt") > now() && !consumed.has(session)) {
                claim = candidate;
                break;
            }
        }
        if (claim == null) return;
        JSONObject pair = claim.getJSONObject("request");
        JSONObject member = pair.getJSONObject("member");
        // The claim must name this device as sponsor, the sponsor must hold permissions 3, and the
        // claim must still be unexpired.
        SyncCrypto.require(SyncCrypto.id(claim.getString("sponsor"))
                        .equals(SyncCrypto.id(self.getString("device")))
                        && SyncCrypto.find(membership, claim.getString("sponsor")).getInt("permissions") == 3
                        && claim.getLong("expiresAt") > now());
        SyncCrypto.live(pair, now());
        byte[] pairDigest = SyncCrypto.sha(SyncCrypto.canonicalPair(pair));
        SyncCrypto.verify(SyncCrypto.canonicalPair(pair), SyncCrypto.data(pair, "signature"),
                SyncCrypto.data(member, "signingPublic"));
        JSONArray members = new JSONArray(membership.getJSONArray("members").toString()).put(member);
        JSONObject successor = SyncCrypto.successor(membership, members, self);
        byte[] key = SyncCrypto.random(32);
        JSONObject packageBody = SyncCrypto.wrap(successor, member.getString("device"), key,
                pairDigest, self, now(), Math.min(pair.getLong("expiresAt"), now() + 600));
        // The challenge is the joiner's package with sealedKey and membership signature blanked,
        // signed over its wrapped header; pollJoin checks exactly these fields before it fetches
        // the real package.
        JSONObject challenge = new JSONObject(packageBody.toString());
        challenge.put("sealedKey", "");
        challenge.getJSONObject("membership").put("signature", "");
        challenge.put("signature", SyncCrypto.b64(SyncCrypto.sign(SyncCrypto.wrappedHeader(challenge),
                SyncCrypto.authorizationKey(successor, self))));
        JSONArray packages = new JSONArray().put(packageBody);
        JSONArray allMembers = successor.getJSONArray("members");
        for (int i = 0; i < allMembers.length(); i++) {
            String device = allMembers.getJSONObject(i).getString("device");
            if (!device.equals(member.getString("device"))) {
                // Every other member's package uses a 32-byte zero context, which
                // refreshMembership passes when it opens the key.
                packages.put(SyncCrypto.wrap(successor, device, key, new byte[32], self,
                        now(), now() + 30L * 86400));
            }
        }
        // Saved before submission, so a failure leaves the grant for finishGrant on a later pass.
        state.put("grant", new JSONObject().put("phase", 0).put("nextKey", 0)
                .put("membership", successor).put("key", SyncCrypto.b64(key)).put("packages", packages)
                .put("challenge", new JSONObject().put("session", pair.getString("session"))
                        .put("challenge", new JSONObject().put("template", challenge))));
        save();
        finishGrant();
    }

    /**
     * Submits a staged grant: to /admission with the session and challenge when it admits a
     * joiner, otherwise to /change. A 409 means another change was stored first, so the grant is
     * dropped and the server's membership adopted. On success, queued and pending data are set
     * aside before the new membership and key are installed. The admitted session is recorded as
     * consumed until the template's expiry.
     */
    private void finishGrant() throws Exception {
        if (!state.has("grant")) return;
        JSONObject grant = state.getJSONObject("grant");
        JSONObject membership = grant.getJSONObject("membership");
        String groupPath = "/v1/groups/" + membership.getString("group");
        // Only version 2 memberships are submitted; an older staged grant fails the pass with a
        // message asking for a new code.
        if (membership.getInt("version") != 2) {
            // Grants staged with an older membership version cannot be completed.
            throw new IOException("旧版未完成授权需要重新生成接入码");
        }
        boolean initialAdmission = grant.has("challenge");
        JSONObject request = initialAdmission
                ? new JSONObject().put("session", grant.getJSONObject("challenge").get("session"))
                .put("challenge", grant.getJSONObject("challenge").get("challenge"))
                .put("membership", membership).put("packages", grant.getJSONArray("packages"))
                : new JSONObject().put("membership", membership)
                .put("packages", grant.getJSONArray("packages"));
        // Packages are uploaded without their membership bodies, since the request carries the
        // membership once at top level.
        JSONArray packages = request.getJSONArray("packages");
        JSONArray stripped = new JSONArray();
        for (int index = 0; index < packages.length(); index++) {
            JSONObject copy = new JSONObject(packages.getJSONObject(index).toString());
            copy.remove("membership");
            stripped.put(copy);
        }
        request.put("packages", stripped);
        if (initialAdmission) {
            // The challenge template is uploaded without its membership body.
            JSONObject challenge = new JSONObject(request.getJSONObject("challenge").toString());
            challenge.getJSONObject("template").remove("membership");
            request.put("challenge", challenge);
        }
        try {
            SyncCrypto.require(request(state.getString("endpoint"), "POST",
                    groupPath + (initialAdmission ? "/admission" : "/change"),
                    request).optBoolean("accepted"));
        } catch (HTTPFailure failure) {
            if (failure.status != 409) throw failure;
            // A conflicting change was stored first; drop the grant and
            // adopt the server's membership.
            state.remove("grant");
            save();
            refreshMembership();
            return;
        }
        retainUnsent();
        holdPendingForRotation();
        state.put("membership", membership).put("groupKey", grant.getString("key"));
        if (grant.has("challenge")) {
            JSONObject consumed = state.optJSONObject("consumedPairs");
            if (consumed == null) consumed = new JSONObject();
            // The consumed entry stores the template's expiry, which approveQuickClaims uses to
            // prune it later.
            consumed.put(SyncCrypto.id(grant.getJSONObject("challenge").getString("session")),
                    grant.getJSONObject("challenge").getJSONObject("challenge")
                            .getJSONObject("template").get("expiresAt"));
            state.put("consumedPairs", consumed);
        }
        state.remove("grant");
        state.remove("publishedDigest");
        save();
    }

    /**
     * Decrypts each unexpired clipboard item in the outbox with the current key and keeps its text
     * in "unsent", then empties the outbox. Learning items are dropped, and unsent keeps the 24
     * newest. Callers run this before replacing the group key.
     */
    private void retainUnsent() throws Exception {
        JSONArray outbox = state.getJSONArray("outbox");
        JSONArray unsent = state.optJSONArray("unsent");
        if (unsent == null) unsent = new JSONArray();
        for (int index = 0; index < outbox.length(); index++) {
            JSONObject wire = outbox.getJSONObject(index).getJSONObject("wire");
            if (wire.getInt("domain") == 2 && wire.getLong("expiresAt") > now()) {
                byte[] plaintext = SyncCrypto.open(wire, state.getJSONObject("membership"),
                        SyncCrypto.data(state, "groupKey"), now());
                unsent.put(new JSONObject().put("event", wire.getString("event"))
                        .put("text", SyncCrypto.utf8(plaintext)).put("expiresAt", wire.get("expiresAt")));
            }
        }
        while (unsent.length() > 24) unsent.remove(0);
        // The outbox is emptied here, so no item sealed under the old epoch stays queued.
        state.put("unsent", unsent).put("outbox", new JSONArray());
    }

    /**
     * Returns unexpired unsent entries, saving the pruned list when any expired; an absent list
     * gives an empty array.
     */
    JSONArray unsent() throws Exception {
        JSONArray stored = state.optJSONArray("unsent");
        JSONArray visible = new JSONArray();
        if (stored == null) return visible;
        for (int index = 0; index < stored.length(); index++) {
            if (stored.getJSONObject(index).getLong("expiresAt") > now()) {
                visible.put(stored.getJSONObject(index));
            }
        }
        if (visible.length() != stored.length()) {
            state.put("unsent", visible);
            save();
        }
        return visible;
    }

    /**
     * An unknown event id does nothing. The entry is removed only after sendText returns without
     * throwing, so a failed resend leaves it in the list.
     */
    void resend(String event) throws Exception {
        JSONArray unsent = unsent();
        for (int index = 0; index < unsent.length(); index++) {
            if (unsent.getJSONObject(index).getString("event").equals(event)) {
                sendText(unsent.getJSONObject(index).getString("text"));
                unsent.remove(index);
                state.put("unsent", unsent);
                save();
                return;
            }
        }
    }

    /**
     * True only when connected and this device's entry has permissions 3.
     */
    boolean owner() throws Exception {
        return connected() && SyncCrypto.find(state.getJSONObject("membership"),
                identity().getString("device")).getInt("permissions") == 3;
    }

    /**
     * Refreshes from the server first; without a connection the cached list, or an empty array, is
     * returned.
     */
    JSONArray devices() throws Exception {
        refreshDeviceStatus();
        return state.optJSONArray("deviceStatus") == null
                ? new JSONArray() : state.getJSONArray("deviceStatus");
    }

    /**
     * On the first refresh in a group, the device checks it has not departed and then registers
     * its profile as android, recording the privacy epoch. Each call then fetches device status; a
     * departed flag resets the state. This device's idle expiry is stored in preferences: idleDays
     * 30 gives now + 2592000 seconds.
     */
    private void refreshDeviceStatus() throws Exception {
        if (!connected()) return;
        // Joining removes profileRegistered, so registration runs once per membership.
        if (!state.optBoolean("profileRegistered")) {
            JSONObject current = rpc(group(), 12, null, false);
            if (current.optBoolean("departed")) {
                resetForDeparture(current.optString("reason", "removed"));
                return;
            }
            SyncCrypto.require(rpc(group(), 11,
                    new JSONObject().put("kind", "android"), false).optBoolean("accepted"));
            state.put("profileRegistered", true);
            state.put("privacyEpoch", PersonalReset.generation(context));
            save();
        }
        JSONObject response = rpc(group(), 12, null, false);
        if (response.optBoolean("departed")) {
            resetForDeparture(response.optString("reason", "removed"));
            return;
        }
        JSONArray devices = response.getJSONArray("devices");
        state.put("deviceStatus", devices);
        for (int index = 0; index < devices.length(); index++) {
            JSONObject device = devices.getJSONObject(index);
            if (device.optBoolean("isSelf")) {
                prefs.edit().putLong("expires", now() + device.getInt("idleDays") * 86400L).commit();
            }
        }
        save();
    }

    /**
     * Accepts 1 to 90 idle days, then re-reads status so the stored expiry follows the new value.
     */
    void setIdleDays(int days) throws Exception {
        SyncCrypto.require(days >= 1 && days <= 90);
        SyncCrypto.require(rpc(group(), 13,
                new JSONObject().put("idleDays", days), false).optBoolean("accepted"));
        refreshDeviceStatus();
    }

    /**
     * The server is told only when connected; the local reset always runs, with reason "left".
     */
    void leaveGroup() throws Exception {
        if (connected()) {
            SyncCrypto.require(rpc(group(), 14, null, false)
                    .optBoolean("accepted"));
        }
        resetForDeparture("left");
    }

    /**
     * Withdraws consent, then saves wipePending before anything is erased, so the constructor can
     * finish an interrupted reset. The endpoint is read before the store is reset and written back
     * with the departure reason, so the device can rejoin the same server.
     */
    private void resetForDeparture(String reason) throws Exception {
        consent(false, false);
        // wipePending lets the constructor finish an interrupted reset.
        state.put("wipePending", true);
        save();
        PersonalReset.request(context, reason);
        String endpoint = state.optString("endpoint");
        store.resetForDeparture();
        state = store.load();
        state.put("endpoint", endpoint).put("departed", reason);
        save();
    }

    /**
     * Removes members that the last cached device status marks inactive, never this device, by
     * staging a membership change and submitting it at once.
     */
    private void pruneInactive() throws Exception {
        JSONArray statuses = state.optJSONArray("deviceStatus");
        if (statuses == null) return;
        Set<String> inactive = new HashSet<>();
        for (int index = 0; index < statuses.length(); index++) {
            JSONObject status = statuses.getJSONObject(index);
            if (status.optBoolean("inactive") && !status.optBoolean("isSelf")) {
                inactive.add(SyncCrypto.id(status.getString("device")));
            }
        }
        if (inactive.isEmpty() || !owner()) return;
        JSONObject membership = state.getJSONObject("membership");
        JSONArray members = membership.getJSONArray("members");
        JSONArray remaining = new JSONArray();
        for (int index = 0; index < members.length(); index++) {
            JSONObject member = members.getJSONObject(index);
            if (!inactive.contains(SyncCrypto.id(member.getString("device")))) {
                remaining.put(member);
            }
        }
        if (remaining.length() == members.length()) return;
        stageMemberChange(membership, remaining);
        finishGrant();
    }

    /**
     * Builds a successor membership from the remaining members with a new random key wrapped for
     * each of them, and stages it as a grant with no challenge, which finishGrant sends to
     * /change.
     */
    private void stageMemberChange(JSONObject old, JSONArray remaining) throws Exception {
        JSONObject successor = SyncCrypto.successor(old, remaining, identity());
        byte[] key = SyncCrypto.random(32);
        JSONArray packages = new JSONArray();
        for (int index = 0; index < remaining.length(); index++) {
            packages.put(SyncCrypto.wrap(successor, remaining.getJSONObject(index).getString("device"),
                    key, new byte[32], identity(), now(), now() + 30L * 86400));
        }
        state.put("grant", new JSONObject().put("phase", 1)
                .put("membership", successor).put("key", SyncCrypto.b64(key)).put("packages", packages));
        save();
    }

    /**
     * Removes another device, which must appear in fresh device status with kind macos or windows
     * and must still be a member. Any earlier grant is submitted and membership refreshed first,
     * so the successor is built from the server's current group.
     */
    void revoke(String device) throws Exception {
        SyncCrypto.require(connected()
                && !SyncCrypto.id(device).equals(SyncCrypto.id(identity().getString("device"))));
        refreshDeviceStatus();
        SyncCrypto.require(connected());
        JSONArray statuses = state.getJSONArray("deviceStatus");
        boolean pc = false;
        for (int index = 0; index < statuses.length(); index++) {
            JSONObject status = statuses.getJSONObject(index);
            if (SyncCrypto.id(status.getString("device")).equals(SyncCrypto.id(device))) {
                pc = status.optString("kind").equals("macos")
                        || status.optString("kind").equals("windows");
            }
        }
        SyncCrypto.require(pc);
        finishGrant();
        refreshMembership();
        JSONObject old = state.getJSONObject("membership");
        JSONArray members = old.getJSONArray("members");
        JSONArray remaining = new JSONArray();
        boolean found = false;
        for (int index = 0; index < members.length(); index++) {
            JSONObject member = members.getJSONObject(index);
            if (SyncCrypto.id(member.getString("device")).equals(SyncCrypto.id(device))) found = true;
            else remaining.put(member);
        }
        SyncCrypto.require(found);
        JSONObject successor = SyncCrypto.successor(old, remaining, identity());
        byte[] key = SyncCrypto.random(32);
        JSONArray packages = new JSONArray();
        for (int index = 0; index < remaining.length(); index++) {
            packages.put(SyncCrypto.wrap(successor, remaining.getJSONObject(index).getString("device"),
                    key, new byte[32], identity(), now(), now() + 30L * 86400));
        }
        state.put("grant", new JSONObject().put("phase", 1).put("nextKey", 0)
                .put("membership", successor).put("key", SyncCrypto.b64(key)).put("packages", packages));
        save();
        finishGrant();
    }

    /**
     * Thrown only by accepting for a sequence the window has already seen or left behind; callers
     * treat it as a duplicate and keep the current ledger.
     */
    private static final class ReceivedSequence extends IOException {}
}
