/*
 * Runs one device's part in a shared cloud learning group, with every server request posted
 * through a pluggable Transport. Each request first passes local consent and membership checks,
 * then goes out in an Ed25519-signed envelope. configure turns cloud learning on or off on the
 * server and in the "sync-consent" preferences, then hands off to synchronize. synchronize
 * recovers or reconciles the persisted CloudLearningState, exchanges projected local learning in
 * bounded rounds, stages paged cloud snapshots, syncs personal lexicon records against an
 * acknowledgement ledger file, and publishes the rank. The group, epoch, revision and privacy
 * generation captured at construction must still match at every check, and preference flags carry
 * enable, revoke and rank state between calls.
 */
package live.linghe.privateinput;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

final class CloudLearningSync {
    private final Context context;
    private final JSONObject sync;
    private final Transport transport;
    private final CloudLearningStore store;
    private final CloudLearningPolicy policy;
    private final SharedPreferences prefs;
    private final JSONObject membership;
    private final JSONObject identity;
    private final String group;
    private final String endpoint;
    /**
     * Captured once here; allowed compares them against the membership it re-reads from sync, so a
     * replaced membership object makes every later call fail.
     */
    private final BigInteger epoch;
    private final BigInteger revision;
    /**
     * Reset generation at construction time; allowed rejects all further calls once
     * PersonalReset.generation reports a different value.
     */
    private final String privacy;
    private final String producer;
    private final String installation;
    /**
     * Hash binding group, producer, endpoint and privacy generation. Stored cloud state, the
     * cadence scope and the personal ledger scope all key off it, so a change to any of the four
     * starts them fresh.
     */
    private final String owner;

    /**
     * call posts every request to "/v1/learning/rpc" and expects the parsed reply object back.
     */
    interface Transport {
        JSONObject post(String path, JSONObject body) throws Exception;
    }

    /**
     * Throws if membership, identity, group, epoch, revision or endpoint is missing. The
     * LearningCoordinator built here is used only to read the replica id.
     */
    CloudLearningSync(Context context, JSONObject sync, Transport transport) throws Exception {
        this.context = context;
        this.sync = sync;
        this.transport = transport;
        store = new CloudLearningStore(context);
        policy = CloudLearningPolicy.get(context);
        prefs = context.getSharedPreferences("sync-consent", Context.MODE_PRIVATE);
        membership = sync.getJSONObject("membership");
        identity = sync.getJSONObject("identity");
        group = SyncCrypto.id(membership.getString("group"));
        endpoint = sync.getString("endpoint");
        epoch = SyncCrypto.unsigned(membership, "epoch");
        revision = SyncCrypto.unsigned(membership, "revision");
        privacy = PersonalReset.generation(context);
        producer = PersonalLexicon.uuid(new LearningCoordinator(context.getFilesDir(),
                new File(context.getFilesDir(), "Shared")).replica());
        installation = store.installation();
        owner = LearningDeltaIndex.hash(group + "/" + producer + "/" + endpoint + "/" + privacy);
    }

    /**
     * Permission bit 1 must be set for this device: permissions 2 fails and 3 passes.
     * requireLearning is false for status and consent calls, so they still work before local
     * consent exists or while a revoke is pending.
     */
    private void allowed(boolean requireLearning) throws Exception {
        SyncCrypto.require(privacy.equals(PersonalReset.generation(context))
                && (SyncCrypto.find(membership, identity.getString("device")).getInt("permissions")
                & 1) != 0);
        SyncCrypto.require(group.equals(SyncCrypto.id(sync.getJSONObject("membership").getString("group")))
                && epoch.equals(SyncCrypto.unsigned(sync.getJSONObject("membership"), "epoch"))
                && revision.equals(SyncCrypto.unsigned(sync.getJSONObject("membership"), "revision")));
        if (requireLearning) {
            SyncCrypto.require(prefs.getBoolean("learning", false)
                    && prefs.getBoolean("cloud-learning-enabled", false)
                    && !prefs.getBoolean("cloud-learning-revoke-pending", false));
        }
    }

    /**
     * Operations used in this class: 1 status, 2 group policy, 3 installation consent, 5 snapshot
     * page, 6 exchange, 7 recovery, 8 personal upload and 9 personal pull. The body must stay
     * within 524288 bytes (512 KiB).
     */
    private JSONObject call(int operation, JSONObject payload, boolean requireLearning) throws Exception {
        allowed(requireLearning);
        byte[] body = CloudLearningCanonical.encode(payload).getBytes(StandardCharsets.UTF_8);
        if (operation < 1 || operation > 9 || body.length > 524288) {
            throw new IOException("cloud request bound");
        }
        String nonce = SyncCrypto.id();
        long issuedAt = System.currentTimeMillis() / 1000L;
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(signed);
        // The signed bytes are the NUL-terminated domain string, a version byte, the group, device
        // and nonce UUIDs, the issue time in seconds, the operation byte and the SHA-256 of the
        // exact body bytes. The body is sent base64 alongside, so the signature covers it too.
        output.write("PrivateInput/cloud-learning-request/v1\0".getBytes(StandardCharsets.UTF_8));
        output.writeByte(1);
        output.write(RecentLearningWire.uuid(group));
        output.write(RecentLearningWire.uuid(identity.getString("device")));
        output.write(RecentLearningWire.uuid(nonce));
        RecentLearningWire.number(output, BigInteger.valueOf(issuedAt));
        output.writeByte(operation);
        output.write(MessageDigest.getInstance("SHA-256").digest(body));
        JSONObject request = new JSONObject()
                .put("version", 1)
                .put("group", group)
                .put("sender", identity.getString("device"))
                .put("nonce", nonce)
                .put("issuedAt", issuedAt)
                .put("operation", operation)
                .put("body", SyncCrypto.b64(body))
                .put("signature", SyncCrypto.b64(SyncCrypto.sign(signed.toByteArray(),
                        SyncCrypto.privateKey("Ed25519",
                                identity.getString("signing")))));
        JSONObject response = transport.post("/v1/learning/rpc", request);
        // Rechecked after the round trip, so a result is not used if consent, reset generation or
        // membership changed while the request was in flight.
        allowed(requireLearning);
        // The reply must echo version 1 and the same operation number before its result is handed
        // back.
        SyncCrypto.require(SyncCrypto.unsigned(response, "version").equals(BigInteger.ONE)
                && response.getInt("operation") == operation);
        return response.getJSONObject("result");
    }

    /**
     * Uses operation 1 without the learning requirement, so it serves both enabling and revoking.
     */
    private JSONObject status() throws Exception {
        JSONObject value = call(1, new JSONObject(), false);
        if (!"shared-lexeme-decay-v2".equals(value.getString("algorithm_version"))) {
            throw new IOException("cloud algorithm unsupported");
        }
        // The three results are discarded; only the checks SyncCrypto.unsigned applies to these fields
        // matter here.
        SyncCrypto.unsigned(value, "generation");
        SyncCrypto.unsigned(value, "policy_version");
        SyncCrypto.unsigned(value, "model_version");
        if (!(value.get("enabled") instanceof Boolean)) throw new IOException("cloud status shape");
        return value;
    }

    /**
     * Disabling commits the flags and the revoke-pending marker before any network call. If
     * drainRevoke then fails, the marker stays set and the next synchronize retries the revoke.
     * Enabling needs the local "learning" preference and ends with a forced synchronize.
     */
    void configure(boolean enabled, boolean enableRank) throws Exception {
        if (!enabled) {
            prefs.edit()
                    .putBoolean("cloud-learning-enabled", false)
                    .putBoolean("cloud-learning-rank-authorized", false)
                    .putBoolean("cloud-learning-rank-valid", false)
                    .putBoolean("cloud-learning-revoke-pending", true)
                    .commit();
            PersonalChangeSignal.notifyChanged(context);
            drainRevoke();
            return;
        }
        SyncCrypto.require(prefs.getBoolean("learning", false));
        JSONObject before = status();
        JSONObject after = before;
        if (!before.getBoolean("enabled")) {
            // Turning the group policy on needs permissions exactly 3, both bits, unlike the bit-1
            // check in allowed.
            SyncCrypto.require(SyncCrypto.find(membership, identity.getString("device"))
                    .getInt("permissions") == 3);
            try {
                after = call(2, new JSONObject()
                        .put("expected_version", before.get("policy_version"))
                        .put("enabled", true), false);
            } catch (SyncClient.HTTPFailure failure) {
                // A 409 conflict is accepted only if a fresh status shows the group already
                // enabled, for example by a concurrent request; otherwise the original failure
                // propagates.
                if (failure.status != 409) throw failure;
                after = status();
                if (!after.getBoolean("enabled")) throw failure;
            }
        }
        JSONObject consent = after.optJSONObject("consent");
        // Consent is (re)issued when it is missing, disabled, or bound to another installation;
        // expected_version is 0 when no consent exists yet.
        if (consent == null || !consent.optBoolean("enabled")
                || !installation.equals(PersonalLexicon.uuid(consent.getString("installation_id")))) {
            after = call(3, new JSONObject()
                    .put("expected_version", consent == null ? 0 : consent.get("version"))
                    .put("enabled", true)
                    .put("installation_id", installation), false);
        }
        validateStatus(after);
        // rank-valid always starts false here and is left for later rank publishing.
        prefs.edit()
                .putBoolean("cloud-learning-enabled", true)
                .putBoolean("cloud-learning-rank-authorized", enableRank)
                .putBoolean("cloud-learning-rank-valid", false)
                .putBoolean("cloud-learning-revoke-pending", false)
                .commit();
        synchronize(true);
    }

    private void validateStatus(JSONObject status) throws Exception {
        JSONObject consent = status.optJSONObject("consent");
        if (!status.getBoolean("enabled") || consent == null || !consent.getBoolean("enabled")
                || !installation.equals(PersonalLexicon.uuid(consent.getString("installation_id")))
                || SyncCrypto.unsigned(status, "generation").signum() <= 0
                || SyncCrypto.unsigned(consent, "version").signum() <= 0) {
            throw new IOException("cloud consent inactive");
        }
    }

    /**
     * The pending flag is cleared only after the server call succeeds, so an exception leaves the
     * revoke queued. The server is sent the installation_id from its own consent record, and the
     * call is skipped when the server already shows consent disabled.
     */
    private void drainRevoke() throws Exception {
        if (!prefs.getBoolean("cloud-learning-revoke-pending", false)) return;
        JSONObject status = status();
        JSONObject consent = status.optJSONObject("consent");
        if (consent != null && consent.optBoolean("enabled")) {
            call(3, new JSONObject()
                            .put("expected_version", consent.get("version"))
                            .put("enabled", false)
                            .put("installation_id", consent.getString("installation_id")),
                    false);
        }
        prefs.edit().putBoolean("cloud-learning-revoke-pending", false).commit();
        store.invalidateRank();
    }

    /**
     * Persisted state is discarded and started fresh when it is missing, belongs to another owner
     * hash, or has another generation. A matching owner with a different producer is an error
     * instead. A changed consent version or installation keeps the learned data but clears
     * recovered and ready, which forces recovery in synchronize.
     */
    private CloudLearningState state(JSONObject status) throws Exception {
        BigInteger generation = SyncCrypto.unsigned(status, "generation");
        BigInteger consent = SyncCrypto.unsigned(status.getJSONObject("consent"), "version");
        JSONObject existing = store.read();
        CloudLearningState value;
        if (existing == null || !owner.equals(existing.optString("owner"))
                || !generation.equals(SyncCrypto.unsigned(existing, "generation"))) {
            store.invalidateRank();
            value = CloudLearningState.fresh(owner, producer, installation, generation, consent);
        } else {
            value = new CloudLearningState(existing);
            value.validate(policy);
            if (!producer.equals(existing.getString("producer"))) {
                throw new IOException("cloud state owner");
            }
            if (!consent.equals(SyncCrypto.unsigned(existing, "consent"))
                    || !installation.equals(existing.getString("installation"))) {
                store.invalidateRank();
                value.value.put("consent", consent)
                        .put("installation", installation)
                        .put("recovered", false)
                        .put("ready", false);
            }
        }
        // Only an upgrade writes state here; otherwise the caller persists later changes.
        if (value.capacityProfile() != LearningCapacityProfiles.EXPANDED_10000) {
            value.upgradeCapacity(policy);
            store.write(value.value);
        }
        return value;
    }

    /**
     * A pending revoke takes priority and ends the run. Otherwise the cadence budget decides
     * whether to proceed, unless force lets due allow it.
     */
    void synchronize(boolean force) throws Exception {
        if (prefs.getBoolean("cloud-learning-revoke-pending", false)) {
            drainRevoke();
            return;
        }
        if (!prefs.getBoolean("cloud-learning-enabled", false)) return;
        RecentLearningStore.Usage usage = RecentLearningStore.usage(context);
        RecentLearningExchangeState cadence = new RecentLearningExchangeState(
                owner + "/" + epoch);
        String cadenceScope = prefs.getString("cloud-cadence-scope", "");
        // Saved cadence values are restored only for the same owner and epoch. A new scope keeps
        // the defaults (-1, empty boot, false), so the budget restarts.
        if (cadence.binding.equals(cadenceScope)) {
            cadence.attemptMs = prefs.getLong("cloud-cadence-attempt", -1);
            cadence.attemptBoot = prefs.getString("cloud-cadence-boot", "");
            cadence.successMs = prefs.getLong("cloud-cadence-success", -1);
            cadence.successBoot = prefs.getString("cloud-cadence-success-boot", "");
            cadence.attemptSucceeded = prefs.getBoolean(
                    "cloud-cadence-succeeded", false);
        }
        // Uptime seconds become milliseconds, e.g. 12.3456 s gives 12346 ms.
        long elapsed = Math.round(usage.uptime * 1000.0);
        if (!cadence.due(elapsed, usage.bootSession, force)) {
            return;
        }
        // The attempt is saved before any network work, so a failure or crash still counts against
        // the budget.
        cadence.attempted(Math.round(usage.uptime * 1000.0), usage.bootSession);
        saveBudget(cadence);
        try {
            JSONObject status = status();
            try {
                validateStatus(status);
            } catch (Exception failure) {
                // An inactive consent also withdraws the published rank before the failure
                // propagates.
                store.invalidateRank();
                throw failure;
            }
            // status was fetched without the learning requirement, so the full check is applied
            // now.
            allowed(true);
            CloudLearningState cloud = state(status);
            if (!cloud.value.optBoolean("recovered")) {
                JSONObject request = new JSONObject()
                        .put("generation", cloud.value.get("generation"))
                        .put("consent_version", cloud.value.get("consent"))
                        .put("installation_id", installation)
                        .put("producer_id", producer);
                // recover works on a copy that is written only after it returns, so a failure
                // leaves the stored state as it was.
                cloud = cloud.copy();
                cloud.recover(call(7, request, true), policy);
                store.write(cloud.value);
            }
            LearningCoordinator coordinator = new LearningCoordinator(context.getFilesDir(),
                    new File(context.getFilesDir(), "Shared"));
            // Returns with the attempt recorded but not marked succeeded, and the last error left
            // unchanged.
            if (coordinator.requiresPrivateRecovery()) return;
            LearningModel local = new LearningModel(LearningCapacityProfiles.EXPANDED_10000);
            local.merge(coordinator.legacySnapshot());
            JSONObject projected = CloudLearningState.project(local.entries(), producer, policy,
                    cloud.value.getJSONObject("accepted"));
            // Forced runs allow up to 40 exchange rounds and scheduled runs 4; a null request from
            // prepare means nothing is left to send. The state is written after prepare and after
            // receive, so progress made before a failed round is kept.
            int turns = force ? 40 : 4;
            for (int i = 0; i < turns; i++) {
                cloud = cloud.copy();
                JSONObject request = cloud.prepare(projected);
                store.write(cloud.value);
                if (request == null) break;
                JSONObject reply = call(6, request, true);
                cloud = cloud.copy();
                cloud.receive(reply);
                store.write(cloud.value);
            }
            // Stage the cloud snapshot pages onto a copy prepared against the final projection.
            CloudLearningState reconciliation = cloud.copy();
            // The request prepare returns is unused here; only the state change it makes is kept.
            reconciliation.prepare(projected);
            store.write(reconciliation.value);
            // Up to 8 pages of 8 are fetched, each starting at the modelVersion held in the staged
            // state. Pages left after the eighth wait for the next run.
            for (int page = 0; page < 8; page++) {
                JSONObject snapshot = call(5, new JSONObject()
                        .put("generation", reconciliation.value.get("generation"))
                        .put("from_version", reconciliation.value.get("modelVersion"))
                        .put("limit", 8), true);
                reconciliation = reconciliation.copy();
                reconciliation.stage(snapshot, policy);
                store.write(reconciliation.value);
                if (!snapshot.getBoolean("has_more")) break;
            }
            cloud = reconciliation;
            try {
                personal(cloud);
            } catch (SyncClient.HTTPFailure failure) {
                // A 400 or 404 from the personal endpoints is tolerated so shared learning still
                // publishes; other failures abort the run.
                if (failure.status != 400 && failure.status != 404) throw failure;
            }
            allowed(true);
            store.publishRank(cloud, group, epoch, producer);
            RecentLearningStore.Usage completed = RecentLearningStore.usage(context);
            // Success is stamped with a fresh uptime reading taken after all work finished.
            cadence.succeeded(Math.round(completed.uptime * 1000.0),
                    completed.bootSession);
            saveBudget(cadence);
            prefs.edit().remove("cloud-learning-last-error").commit();
        } catch (Exception failure) {
            // 403 and 409 failures withdraw the published rank. Every failure records its class
            // name as the last error and is rethrown; the attempt stays counted.
            if (failure instanceof SyncClient.HTTPFailure
                    && (((SyncClient.HTTPFailure) failure).status == 403
                    || ((SyncClient.HTTPFailure) failure).status == 409)) {
                store.invalidateRank();
            }
            prefs.edit().putString("cloud-learning-last-error",
                    failure.getClass().getSimpleName()).commit();
            throw failure;
        }
    }

    /**
     * Only flips rank authorization for state a previous synchronize fully reconciled: the stored
     * generation and consent version must match the server, and ready and shadowVerified must both
     * be set.
     */
    void authorizeRank() throws Exception {
        allowed(true);
        JSONObject status = status();
        validateStatus(status);
        JSONObject existing = store.read();
        if (existing != null) new CloudLearningState(existing).validate(policy);
        if (existing != null && (!SyncCrypto.unsigned(existing, "generation")
                .equals(SyncCrypto.unsigned(status, "generation"))
                || !SyncCrypto.unsigned(existing, "consent")
                .equals(SyncCrypto.unsigned(status.getJSONObject("consent"), "version")))) {
            throw new IOException("cloud rank consent changed");
        }
        if (existing == null || !existing.optBoolean("ready")
                || !existing.optBoolean("shadowVerified")) {
            throw new IOException("cloud shadow not reconciled");
        }
        prefs.edit().putBoolean("cloud-learning-rank-authorized", true).commit();
        store.publishRank(new CloudLearningState(existing), group, epoch, producer);
    }

    /**
     * All cadence fields are stored together with their scope, so synchronize restores them only
     * for the same owner and epoch.
     */
    private void saveBudget(RecentLearningExchangeState cadence) {
        prefs.edit()
                .putString("cloud-cadence-scope", cadence.binding)
                .putLong("cloud-cadence-attempt", cadence.attemptMs)
                .putString("cloud-cadence-boot", cadence.attemptBoot)
                .putLong("cloud-cadence-success", cadence.successMs)
                .putString("cloud-cadence-success-boot", cadence.successBoot)
                .putBoolean("cloud-cadence-succeeded", cadence.attemptSucceeded)
                .commit();
    }

    /**
     * The ledger file keeps a pull cursor and, for each acknowledged record id, a digest of its
     * content; it is scoped by owner, generation and consent. An unreadable ledger or a scope
     * change resets it, which causes a full re-pull and re-upload. The ledger is written only at
     * the end, so a failure before that repeats the work next time.
     */
    private void personal(CloudLearningState shadow) throws Exception {
        File file = new File(context.getFilesDir(), "personal-cloud-v1.json");
        String scope = owner + "/" + shadow.value.get("generation") + "/" + shadow.value.get("consent");
        JSONObject ledger = null;
        try {
            if (file.isFile()) {
                ledger = LosslessJson.object(AppFiles.read(file, 4194304), 4194304);
            }
        } catch (Exception ignored) {
        }
        if (ledger == null || !scope.equals(ledger.optString("scope"))) {
            ledger = new JSONObject().put("version", 1).put("scope", scope)
                    .put("pulled", 0).put("acked", new JSONObject());
        }
        JSONObject acked = ledger.getJSONObject("acked");
        BigInteger pulled = SyncCrypto.unsigned(ledger, "pulled");
        PersonalLexicon lexicon = new PersonalLexicon(new File(context.getFilesDir(), "Shared"));
        boolean changed = false;
        // Each request copies base through toString, so fields added for one call do not
        // accumulate on base.
        JSONObject base = new JSONObject()
                .put("generation", shadow.value.get("generation"))
                .put("consent_version", shadow.value.get("consent"))
                .put("installation_id", installation);
        // Pulls up to 16 pages of 256 records; a reply's next_version becomes the cursor for the
        // following page.
        for (int page = 0; page < 16; page++) {
            JSONObject reply = call(9, new JSONObject(base.toString())
                    .put("after_version", pulled)
                    .put("limit", 256), true);
            JSONArray records = reply.getJSONArray("records");
            JSONObject imported = new JSONObject();
            for (int i = 0; i < records.length(); i++) {
                JSONObject value = records.getJSONObject(i);
                String id = PersonalLexicon.uuid(value.getString("id"));
                // The id is removed before hashing, so the digest covers only content, matching
                // how personalUpload hashes records.
                value.remove("id");
                imported.put(id, value);
                // Pulled records count as acknowledged, so unchanged ones are not uploaded back.
                acked.put(id, personalDigest(value));
            }
            if (imported.length() > 0) {
                lexicon.mergeSynchronized(new JSONObject()
                        .put("version", 1)
                        .put("records", imported)
                        .toString());
                changed = true;
            }
            pulled = SyncCrypto.unsigned(reply, "next_version");
            ledger.put("pulled", pulled);
            if (!reply.getBoolean("has_more")) break;
        }
        JSONObject snapshot = LosslessJson.object(
                lexicon.synchronizationSnapshot(), 4194304)
                .getJSONObject("records");
        JSONArray batch = new JSONArray();
        Iterator<String> keys = snapshot.keys();
        while (keys.hasNext()) {
            String id = keys.next();
            JSONObject value = snapshot.getJSONObject(id);
            // Records whose current digest equals the acknowledged one are skipped.
            if (personalDigest(value).equals(acked.optString(id))) continue;
            // Copied before adding the id, so the snapshot object itself stays unchanged.
            batch.put(new JSONObject(value.toString()).put("id", id));
            // Uploads are sent in batches of 256, with any remainder sent after the loop.
            if (batch.length() == 256) {
                personalUpload(base, batch, acked);
                batch = new JSONArray();
            }
        }
        if (batch.length() > 0) personalUpload(base, batch, acked);
        AppFiles.write(new AtomicFile(file), ledger.toString(), 4194304);
        if (changed) PersonalChangeSignal.notifyChanged(context);
    }

    /**
     * Records are marked acknowledged only after the server returns accepted true; the id is
     * stripped and normalized first so keys and digests match the pull path.
     */
    private void personalUpload(JSONObject base, JSONArray batch, JSONObject acked) throws Exception {
        JSONObject reply = call(8, new JSONObject(base.toString()).put("records", batch), true);
        SyncCrypto.require(reply.getBoolean("accepted"));
        for (int i = 0; i < batch.length(); i++) {
            JSONObject value = new JSONObject(batch.getJSONObject(i).toString());
            acked.put(PersonalLexicon.uuid((String) value.remove("id")), personalDigest(value));
        }
    }

    /**
     * Base64 of a hash over the LosslessJson canonical text; both the pull and the upload path use
     * it, so equal content yields equal acknowledged digests.
     */
    static String personalDigest(JSONObject value) throws Exception {
        return SyncCrypto.b64(SyncCrypto.sha(SyncCrypto.bytes(LosslessJson.canonical(value))));
    }
}
