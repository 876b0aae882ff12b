/*
 * Keeps the live clipboard credential current for one account and scope. refresh first retires
 * expired store entries and judges whether the stored credential still fits the scope and has
 * enough time left; if not, the account's previous grant is moved to a pending revocation list. Up
 * to two pending revocations are then signed with the account's Ed25519 key and posted through the
 * supplied Post callback. When a new credential is needed, the consent state read at the start is
 * checked again under SyncClient.CONSENT_LOCK. A delegate and per-device keys are built, the grant
 * is saved to the account through Save, and only then is the store provisioned.
 */
package live.linghe.privateinput;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigInteger;

import org.json.JSONArray;
import org.json.JSONObject;

final class ClipboardLiveAuthority {
    interface Save { void run() throws Exception; }
    interface Post { JSONObject run(String endpoint, JSONObject body) throws Exception; }

    /**
     * The account object is changed in place and persisted only through save. An empty scope means
     * no credential is wanted: the old grant is queued for revocation, the stored credential is
     * cleared, and nothing new is issued.
     */
    static void refresh(Context context, JSONObject account, String scope, Save save, Post post)
            throws Exception {
        final ClipboardLiveStore store = new ClipboardLiveStore(context);
        final SharedPreferences consent = context.getSharedPreferences("sync-consent", Context.MODE_PRIVATE);
        final long now = System.currentTimeMillis() / 1000;
        // The consent and privacy generations are captured before any network work, so the issuing
        // step can refuse to go on if consent changed while revocations were being posted.
        final long expectedGeneration = consent.getLong("generation", 0);
        final long expectedAutomatic = consent.getLong("automatic-clipboard-generation", 0);
        final String expectedPrivacy = PersonalReset.generation(context);
        final JSONObject oldGrant = account.optJSONObject("clipboardLiveGrant");
        store.change(state -> {
            ClipboardLiveStore.retireExpired(state, now);
            return null;
        });
        JSONObject state = store.snapshot();
        JSONObject credential = state.optJSONObject("credential");
        boolean sendingOutbox = state.getJSONArray("outbox").length() > 0;
        // The credential is kept when it is authorized for the same scope and either the outbox
        // still holds messages or the delegate certificate outlives the next 15 minutes; with
        // now=1000 it needs expiresAt above 1900.
        boolean currentUsable = !scope.isEmpty()
                && store.authorized(credential)
                && credential.getString("scope").equals(scope)
                && (sendingOutbox
                        || credential.getJSONObject("delegate").getJSONObject("certificate")
                                .getLong("expiresAt") > now + 15 * 60);
        if (oldGrant != null && !currentUsable) {
            JSONArray pending = account.optJSONArray("clipboardLivePendingRevocations");
            if (pending == null) {
                pending = new JSONArray(); account.put("clipboardLivePendingRevocations", pending);
            }
            // Pending entries are matched by certificate generation, so a grant already queued is
            // not queued twice; the list holds at most 64 entries, and require throws before the
            // grant is removed from the account.
            boolean found = false;
            for (int index = 0; index < pending.length(); index++) {
                found |= pending.getJSONObject(index).getString("generation")
                        .equals(oldGrant.getString("generation"));
            }
            if (!found) {
                SyncCrypto.require(pending.length() < 64); pending.put(oldGrant);
            }
            account.remove("clipboardLiveGrant"); save.run();
        }
        if (scope.isEmpty()) store.clearCredential();

        JSONArray pending = account.optJSONArray("clipboardLivePendingRevocations");
        if (pending != null) {
            // Walks from the newest entry backwards and stops after two entries, whether each was
            // sent, dropped or failed; removing at index leaves lower indices unchanged, so the
            // descending walk stays valid.
            for (int index = pending.length() - 1, hops = 0; index >= 0 && hops++ < 2; index--) {
                JSONObject certificate = pending.getJSONObject(index);
                BigInteger certificateEpoch = SyncCrypto.unsigned(certificate, "epoch");
                BigInteger currentEpoch = SyncCrypto.unsigned(account.getJSONObject("membership"), "epoch");
                // A certificate whose epoch differs from the current membership epoch is discarded
                // without contacting the server.
                if (!certificateEpoch.equals(currentEpoch)) {
                    pending.remove(index); save.run(); continue;
                }
                JSONObject envelope = new JSONObject().put("version", 1)
                        .put("group", certificate.get("group"))
                        .put("parent", certificate.get("parent"))
                        .put("epoch", certificate.get("epoch"))
                        .put("generation", certificate.get("generation"))
                        .put("issuedAt", now).put("nonce", SyncCrypto.id());
                // The signature covers a fixed domain label, a version byte of 1, then group,
                // parent, epoch, generation, issue time and a fresh nonce in that order, with
                // UUIDs as raw bytes and numbers big-endian; any change of order or encoding
                // changes the signed bytes.
                byte[] signedBytes = SyncCrypto.concat(SyncCrypto.bytes("PrivateInput/clipboard-live-revoke/v1\0"),
                        new byte[]{1}, SyncCrypto.uuid(envelope.getString("group")),
                        SyncCrypto.uuid(envelope.getString("parent")),
                        SyncCrypto.be(SyncCrypto.unsigned(envelope, "epoch")),
                        SyncCrypto.uuid(envelope.getString("generation")),
                        SyncCrypto.be(SyncCrypto.unsigned(envelope, "issuedAt")),
                        SyncCrypto.uuid(envelope.getString("nonce")));
                envelope.put("signature", SyncCrypto.b64(SyncCrypto.sign(signedBytes,
                        SyncCrypto.privateKey("Ed25519", account.getJSONObject("identity").getString("signing")))));
                try {
                    JSONObject response = post.run("/clipboard-live/v1/revoke", envelope);
                    // The entry is removed only when the reply confirms version 1, revoked true
                    // and the same generation, compared after id normalization.
                    SyncCrypto.require(response.getInt("version") == 1 && response.getBoolean("revoked")
                            && SyncCrypto.id(response.getString("generation"))
                                    .equals(SyncCrypto.id(certificate.getString("generation"))));
                    pending.remove(index); save.run();
                } catch (Exception ignored) {
                    // A failed revocation stays pending for a later refresh; at most two
                    // pending entries are handled per refresh.
                }
            }
        }
        // Past this point a new credential is issued, so the method returns when no scope is
        // wanted or the current credential is still usable.
        if (scope.isEmpty() || currentUsable) return;
        synchronized (SyncClient.CONSENT_LOCK) {
            // The three generations must still equal the values read at the start; any change in
            // between aborts issuing rather than building a credential from stale consent.
            SyncCrypto.require(consent.getLong("generation", 0) == expectedGeneration
                    && consent.getLong("automatic-clipboard-generation", 0) == expectedAutomatic
                    && PersonalReset.generation(context).equals(expectedPrivacy));
            long generation = consent.getLong("generation", 0);
            long automatic = consent.getLong("automatic-clipboard-generation", 0);
            // Issuing also needs clipboard and automatic clipboard consent, PersonalReset.expired
            // to be false and no pending privacy reset.
            SyncCrypto.require(consent.getBoolean("clipboard", false)
                    && consent.getBoolean("automatic-clipboard", false)
                    && !PersonalReset.expired(context)
                    && !context.getSharedPreferences("privacy-reset", Context.MODE_PRIVATE)
                            .getBoolean("pending", false));
            JSONObject membership = account.getJSONObject("membership");
            JSONObject identity = account.getJSONObject("identity");
            // issued is strictly greater than the last saved issue time: with now=1000 and a last
            // issue time of 1000 it becomes 1001. expires is the earlier of 24 hours later and the
            // consent expiry, which defaults to 24 hours when unset.
            long issued = Math.max(now, account.optLong("clipboardLiveLastIssuedAt", 0) + 1);
            long expires = Math.min(issued + 24 * 3600, consent.getLong("expires", issued + 24 * 3600));
            // A consent expiry at or before issued, or a last issue time more than 300 seconds
            // ahead of now, makes issuing fail.
            SyncCrypto.require(expires > issued && issued <= now + 300);
            JSONObject delegate = ClipboardLiveWire.delegate(
                    membership, identity, issued, expires);
            JSONObject keys = new JSONObject();
            JSONArray members = membership.getJSONArray("members");
            for (int index = 0; index < members.length(); index++) {
                JSONObject member = members.getJSONObject(index);
                // Only members whose permissions have bit 2 set get a key, derived from the group,
                // that device as sender, the current epoch and domain 2, and stored under the
                // normalized device id.
                if ((member.getInt("permissions") & 2) == 0) continue;
                JSONObject keyContext = new JSONObject().put("group", membership.get("group"))
                        .put("sender", member.get("device")).put("epoch", membership.get("epoch"))
                        .put("domain", 2);
                byte[] key = SyncCrypto.eventKey(keyContext, membership, SyncCrypto.data(account, "groupKey"));
                keys.put(SyncCrypto.id(member.getString("device")), SyncCrypto.b64(key));
            }
            // The candidate records the consent and privacy generations it was issued under, which
            // synchronize later hands to the bridge.
            JSONObject candidate = new JSONObject().put("scope", scope)
                    .put("endpoint", account.get("endpoint")).put("membership", membership)
                    .put("keys", keys).put("delegate", delegate)
                    .put("grant", delegate.getJSONObject("certificate").getString("generation"))
                    .put("consent", generation).put("automatic", automatic)
                    .put("privacy", PersonalReset.generation(context));
            SyncCrypto.require(store.authorized(candidate));
            // The grant is saved before the store is provisioned, so if provisioning fails the
            // grant is still recorded and a later refresh can queue it for revocation.
            account.put("clipboardLiveGrant", delegate.get("certificate"))
                    .put("clipboardLiveLastIssuedAt", issued); save.run();
            store.provision(candidate);
        }
    }

    private ClipboardLiveAuthority() { }
}
