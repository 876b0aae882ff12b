/*
 * Runs one recency exchange of learning data with a group server. It checks cadence, then asks for
 * a plan (operation 1), merges any envelope the plan names, may push a sealed local snapshot
 * (operation 2), and finally pages through other senders' envelopes (operation 3). Each request is
 * signed with the device's Ed25519 key. Each envelope is encrypted under a per-sender key derived
 * from the shared group key and signed by its sender. Progress markers live in the caller's state
 * JSON and are written through Save, and the in-memory change is undone when saving fails.
 * allowed() is rechecked around network calls and merges, so a change of consent, membership,
 * endpoint or reset generation ends the run with an exception.
 */
package live.linghe.privateinput;

import android.content.Context;

import java.io.File;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class RecentLearningSync {
    /**
     * Save persists the whole shared state object; every caller here puts its new value first and
     * restores the old one if run throws.
     */
    interface Save { void run() throws Exception; }
    interface Transport { JSONObject post(String path, JSONObject body) throws Exception; }

    private final Context context;
    private final JSONObject state;
    private final JSONObject membership;
    private final JSONObject identity;
    private final String group;
    private final String sender;
    private final BigInteger epoch;
    private final BigInteger revision;
    private final String binding;
    private final BooleanSupplier consent;
    private final Transport transport;
    private final Save save;
    private final RecentLearningStore store;
    private final RecentLearningExchangeState exchange;

    RecentLearningSync(Context context, JSONObject state, Transport transport,
            BooleanSupplier consent, Save save) throws Exception {
        this.context = context;
        this.state = state;
        this.transport = transport;
        this.consent = consent;
        this.save = save;
        membership = state.getJSONObject("membership");
        identity = state.getJSONObject("identity");
        group = SyncCrypto.id(membership.getString("group"));
        sender = SyncCrypto.id(identity.getString("device"));
        epoch = SyncCrypto.unsigned(membership, "epoch");
        revision = SyncCrypto.unsigned(membership, "revision");
        // Ties store entries and policy to one group, epoch and membership revision, for example
        // "<group>/3/7"; a new epoch or revision gives a different binding.
        binding = group + "/" + epoch + "/" + revision;
        store = new RecentLearningStore(context.getFilesDir());
        // The exchange binding also carries the endpoint and reset generation, so progress saved
        // for another server or before a reset does not match.
        exchange = new RecentLearningExchangeState(binding + "/".concat(
                state.optString("endpoint")) + "/" + PersonalReset.generation(context));
        JSONObject saved = state.optJSONObject("recencyExchangeV1");
        // Saved progress is used only when it is version 1 and its binding equals the current one
        // exactly; otherwise the exchange starts with its defaults.
        if (saved != null && saved.optInt("version") == 1 &&
                exchange.binding.equals(saved.optString("binding"))) {
            try {
                exchange.conditional = saved.optBoolean("conditional");
                Map<String, String> known = new TreeMap<>();
                JSONObject values = saved.optJSONObject("known");
                if (values != null) for (Iterator<String> keys = values.keys(); keys.hasNext();) {
                    String key = keys.next();
                    known.put(key, values.getString(key));
                }
                exchange.restoreKnown(known); exchange.attemptMs = saved.optLong("attemptMs", -1);
                exchange.successMs = saved.optLong("successMs", -1);
                exchange.attemptBoot = saved.optString("attemptBoot");
                exchange.successBoot = saved.optString("successBoot");
                exchange.attemptSucceeded = saved.optBoolean("attemptSucceeded");
            } catch (Exception fresh) {
                exchange.conditional = false; exchange.known.clear();
                exchange.successMs = exchange.attemptMs = -1;
                exchange.successBoot = exchange.attemptBoot = "";
                exchange.attemptSucceeded = false;
            }
        }
        // If either learning file is missing, the remembered snapshot events and the last success
        // are dropped because the data they describe may be gone; attempt markers are kept.
        if (!new File(context.getFilesDir(), "recent-learning-v2.json").isFile() ||
                !new File(context.getFilesDir(), "Shared/learning-v1.json").isFile()) {
            exchange.known.clear();
            exchange.successMs = -1; exchange.successBoot = "";
        }
    }

    /**
     * Writes the exchange record into state, then checks allowed() before saving; if either fails,
     * the previous value is put back (or the key removed) and the exception is rethrown.
     */
    private void persistExchange() throws Exception {
        JSONObject known = new JSONObject();
        for (Map.Entry<String, String> entry : exchange.known.entrySet())
            known.put(entry.getKey(), entry.getValue());
        JSONObject value = new JSONObject().put("version", 1).put("binding", exchange.binding)
                .put("conditional", exchange.conditional).put("known", known)
                .put("attemptMs", exchange.attemptMs).put("successMs", exchange.successMs)
                .put("attemptBoot", exchange.attemptBoot).put("successBoot", exchange.successBoot)
                .put("attemptSucceeded", exchange.attemptSucceeded);
        boolean present = state.has("recencyExchangeV1");
        Object previous = state.opt("recencyExchangeV1");
        state.put("recencyExchangeV1", value);
        try { allowed(); save.run(); }
        catch (Exception ordinary) {
            if (present) state.put("recencyExchangeV1", previous); else state.remove("recencyExchangeV1");
            throw ordinary;
        }
    }

    /**
     * Passes the merge to exchange.merged together with the envelope's sender and event, then
     * saves the exchange record.
     */
    private void mergeAndRemember(JSONObject envelope, long wallSeconds) throws Exception {
        exchange.merged(envelope.getString("sender"), envelope.getString("event"),
                () -> mergeEnvelope(envelope, wallSeconds));
        persistExchange();
    }

    /**
     * Returns the remembered sender-to-event map only when the server advertised conditional
     * snapshots; otherwise it returns an empty object.
     */
    private JSONObject knownSnapshots() throws Exception {
        JSONObject result = new JSONObject();
        if (exchange.conditional) for (Map.Entry<String, String> entry : exchange.known.entrySet())
            result.put(entry.getKey(), entry.getValue());
        return result;
    }

    /**
     * Rereads membership from state instead of using the cached fields, so any change made by
     * other code after construction is caught. The sender must still hold permission bit 1,
     * consent must be given, and endpoint plus reset generation must still match.
     */
    private void allowed() throws Exception {
        SyncCrypto.require(consent.getAsBoolean() && (SyncCrypto.find(membership, sender).getInt("permissions") &
                        1) != 0 &&
                SyncCrypto.id(state.getJSONObject("membership").getString("group")).equals(group) &&
                SyncCrypto.unsigned(state.getJSONObject("membership"), "epoch").equals(epoch) &&
                SyncCrypto.unsigned(state.getJSONObject("membership"), "revision").equals(revision) &&
                exchange.binding.equals(binding + "/".concat(state.optString("endpoint")) +
                        "/" + PersonalReset.generation(context)));
    }

    private JSONObject call(int operation, JSONObject object) throws Exception {
        allowed();
        byte[] body = SyncCrypto.bytes(LosslessJson.canonical(object));
        String nonce = SyncCrypto.id();
        // issuedAt is in whole seconds, the same unit the response's serverTime is compared
        // against.
        long now = System.currentTimeMillis() / 1000L;
        JSONObject request = new JSONObject().put("version", 1).put("group", group)
                .put("sender", sender).put("nonce", nonce).put("issuedAt", now)
                .put("operation", operation).put("body", SyncCrypto.b64(body));
        // The signed bytes come from RecentLearningWire.request, which embeds a SHA-256 of the
        // canonical body, so the signature covers the body without signing it in full.
        request.put("signature", SyncCrypto.b64(SyncCrypto.sign(RecentLearningWire.request(
                group, sender, nonce, BigInteger.valueOf(now), operation, body),
                SyncCrypto.privateKey("Ed25519", identity.getString("signing")))));
        // Usage readings bracket the post so the response can be rejected if the device rebooted
        // or if more than 10 seconds of uptime passed; uptime is in seconds, as synchronize scales
        // it by 1000 to milliseconds.
        RecentLearningStore.Usage before = RecentLearningStore.usage(context);
        JSONObject response = transport.post("/v1/groups/" + group + "/recency", request);
        RecentLearningStore.Usage after = RecentLearningStore.usage(context);
        // Consent or membership may change while the request is in flight, so access is checked
        // again before anything from the response is used.
        allowed();
        // The response must echo this request's group, sender and nonce and the cached epoch and
        // revision, which ties it to this exact call.
        SyncCrypto.require(SyncCrypto.unsigned(response, "version").equals(BigInteger.ONE) &&
                SyncCrypto.id(response.getString("group")).equals(group) &&
                SyncCrypto.id(response.getString("sender")).equals(sender) &&
                SyncCrypto.id(response.getString("nonce")).equals(nonce) &&
                SyncCrypto.unsigned(response, "epoch").equals(epoch) &&
                SyncCrypto.unsigned(response, "membershipRevision").equals(revision) &&
                response.get("ready") instanceof Boolean && before.bootSession.equals(after.bootSession) &&
                after.uptime >= before.uptime && after.uptime - before.uptime <= 10);
        double serverTime = SyncCrypto.unsigned(response, "serverTime").doubleValue();
        int referenceDay = SyncCrypto.unsigned(response, "referenceDay").intValueExact();
        // serverTime must be within 300 seconds of the local clock, and referenceDay must be its
        // day number: serverTime 172,900 gives floor(172,900 / 86,400) = 2.
        SyncCrypto.require(serverTime <= 259_200_000_000.0 &&
                Math.abs(serverTime - now) < 300 &&
                Math.floor(serverTime / 86_400.0) == referenceDay);
        JSONArray missing = response.getJSONArray("missing");
        // At most 64 devices may be listed as missing, and a ready response must list none.
        SyncCrypto.require(missing.length() <= 64 && (!response.getBoolean("ready") || missing.length() == 0));
        Set<String> identifiers = new HashSet<>();
        // Each missing device must be a current member and appear once; a duplicate fails the add
        // and the call.
        for (int i = 0; i < missing.length(); i++) {
            String device = SyncCrypto.id(missing.getString(i));
            SyncCrypto.find(membership, device);
            SyncCrypto.require(identifiers.add(device));
        }
        // The policy is handed to the store only after every check passes, using the server time
        // with the post-call uptime and boot session as its clock.
        store.acceptAuthenticatedPolicy(new RecentLearningStore.PolicyState(binding,
                new RecentLearning.Policy(referenceDay), new RecentLearning.Clock(
                serverTime, after.uptime, after.bootSession), response.getBoolean("ready")));
        return response;
    }

    private JSONObject body() throws Exception {
        return new JSONObject().put("epoch", epoch).put("membershipRevision", revision);
    }

    /**
     * Only version 1 envelopes are accepted; RecentLearningWire.header also requires a positive
     * epoch and a lifetime of at most 604,800 seconds.
     */
    private static byte[] header(JSONObject envelope) throws Exception {
        SyncCrypto.require(SyncCrypto.unsigned(envelope, "version").equals(BigInteger.ONE));
        return RecentLearningWire.header(envelope.getString("group"),
                envelope.getString("sender"), envelope.getString("event"),
                SyncCrypto.unsigned(envelope, "epoch"), SyncCrypto.unsigned(envelope, "issuedAt"),
                SyncCrypto.unsigned(envelope, "expiresAt"));
    }

    /**
     * Derives a per-sender key with HKDF: the 32-byte group key, a salt from group and epoch, and
     * info from the sender id and that sender's signing public key. The sender must hold
     * permission bit 1, and the envelope must name this group and epoch.
     */
    private byte[] key(JSONObject envelope) throws Exception {
        JSONObject member = SyncCrypto.find(membership, envelope.getString("sender"));
        SyncCrypto.require((member.getInt("permissions") & 1) != 0 &&
                SyncCrypto.id(envelope.getString("group")).equals(group) &&
                SyncCrypto.unsigned(envelope, "epoch").equals(epoch));
        byte[] groupKey = SyncCrypto.data(state, "groupKey");
        SyncCrypto.require(groupKey.length == 32);
        return SyncCrypto.hkdf(groupKey, RecentLearningWire.salt(group, epoch),
                RecentLearningWire.info(envelope.getString("sender"),
                        SyncCrypto.data(member, "signingPublic")));
    }

    /**
     * Plaintext is capped at 2,097,152 UTF-8 bytes; each seal gets a fresh event id and expires
     * 604,800 seconds after now, the longest lifetime the header accepts.
     */
    private JSONObject seal(String plaintext, long now) throws Exception {
        byte[] content = SyncCrypto.bytes(plaintext);
        SyncCrypto.require(content.length <= 2_097_152);
        JSONObject envelope = new JSONObject().put("version", 1).put("group", group)
                .put("sender", sender).put("event", SyncCrypto.id()).put("epoch", epoch)
                .put("issuedAt", now).put("expiresAt", now + 604_800L);
        byte[] header = header(envelope);
        byte[] nonce = SyncCrypto.random(12);
        // The sealed bytes are a 12-byte random nonce followed by the cipher output, with the
        // header as associated data; the signature then covers header plus sealed bytes.
        byte[] sealed = SyncCrypto.concat(nonce, SyncCrypto.chacha(true, key(envelope), nonce, header, content));
        return envelope.put("sealed", SyncCrypto.b64(sealed))
                .put("signature", SyncCrypto.b64(SyncCrypto.sign(SyncCrypto.concat(header, sealed),
                        SyncCrypto.privateKey("Ed25519", identity.getString("signing")))));
    }

    private String open(JSONObject envelope, long now) throws Exception {
        byte[] header = header(envelope);
        byte[] sealed = SyncCrypto.data(envelope, "sealed");
        // The bounds are seal's limits plus 28: the 12-byte nonce and 16 more bytes, so 28 up to
        // 2,097,180. issuedAt may be at most 300 seconds ahead of now, and the envelope must not
        // have expired.
        SyncCrypto.require(sealed.length >= 28 && sealed.length <= 2_097_180 &&
                SyncCrypto.unsigned(envelope, "issuedAt").compareTo(BigInteger.valueOf(now + 300)) <= 0 &&
                SyncCrypto.unsigned(envelope, "expiresAt").compareTo(BigInteger.valueOf(now)) > 0);
        byte[] key = key(envelope);
        // The sender's signature is verified before decrypting, so a forged envelope fails here
        // without its content being opened.
        SyncCrypto.verify(SyncCrypto.concat(header, sealed), SyncCrypto.data(envelope, "signature"),
                SyncCrypto.data(SyncCrypto.find(membership, envelope.getString("sender")), "signingPublic"));
        return SyncCrypto.utf8(SyncCrypto.chacha(false, key,
                Arrays.copyOfRange(sealed, 0, 12), header, Arrays.copyOfRange(sealed, 12, sealed.length)));
    }

    private void remember(JSONObject envelope, long now) throws Exception {
        // The receipt is the SHA of header plus sealed bytes, stored with the event id and expiry
        // under the current binding.
        byte[] receipt = SyncCrypto.concat(header(envelope), SyncCrypto.data(envelope, "sealed"));
        store.acceptReceipt(binding, SyncCrypto.id(envelope.getString("event")),
                SyncCrypto.b64(SyncCrypto.sha(receipt)),
                SyncCrypto.unsigned(envelope, "expiresAt").longValueExact(), now);
    }

    /**
     * Opens, checks access, records the receipt, merges into the store, and checks access again.
     * The files under Shared are written only after the second check passes, so a run revoked
     * during the merge does not publish.
     */
    private void mergeEnvelope(JSONObject envelope, long now) throws Exception {
        String archive = open(envelope, now);
        allowed();
        remember(envelope, now);
        RecentLearningStore.Snapshot merged = store.mergeAuthenticatedArchive(archive, binding);
        allowed();
        String compatibility = RecentLearningStore.legacyProjection(merged);
        new LearningSnapshotFile(new File(context.getFilesDir(), "Shared"))
                .publish(compatibility);
        if (merged.personal != null)
            new PersonalLexicon(new File(context.getFilesDir(), "Shared"))
                    .mergeSynchronized(merged.personal.synchronizationObject().toString());
    }

    /**
     * Saves the published digest and time together; if saving fails, both keys are restored to
     * their earlier values or removed.
     */
    private void markPublication(String digest, long now) throws Exception {
        boolean oldDigest = state.has("recencyPublishedDigest"),
                oldTime = state.has("recencyPublishedAt");
        Object digestValue = state.opt("recencyPublishedDigest"),
                timeValue = state.opt("recencyPublishedAt");
        state.put("recencyPublishedDigest", digest).put("recencyPublishedAt", now);
        try { save.run(); }
        catch (Exception ordinary) {
            if (oldDigest) state.put("recencyPublishedDigest", digestValue);
            else state.remove("recencyPublishedDigest");
            if (oldTime) state.put("recencyPublishedAt", timeValue);
            else state.remove("recencyPublishedAt");
            throw ordinary;
        }
    }

    void synchronize() throws Exception { synchronize(false); }

    void synchronize(boolean required) throws Exception {
        RecentLearningStore.Usage early = RecentLearningStore.usage(context);
        // Cadence checks use milliseconds, so seconds of uptime are scaled and rounded here.
        long uptime = Math.round(early.uptime * 1000.0);
        String compatibilityBinding = null;
        // If the compatibility scope cannot be computed, the run goes on with no compatibility
        // cadence gate.
        try { compatibilityBinding = new CloudLearningStore(context).compatibilityScope(state); }
        catch (Exception compatible) { compatibilityBinding = null; }
        RecentCompatibilityCadence compatibility = compatibilityBinding == null ? null :
                new RecentCompatibilityCadence(compatibilityBinding);
        if (compatibility != null) {
            JSONObject saved = state.optJSONObject("recencyCompatibilityV1");
            if (saved != null && saved.optInt("version") == 1 && compatibilityBinding.equals(
                    saved.optString("binding"))) {
                compatibility.successWall = saved.optLong("successWall", -1);
                compatibility.successUptime = saved.optLong("successUptime", -1);
                compatibility.successBoot = saved.optString("successBoot", "");
            }
            // These early returns happen before the try block, so they neither suspend the store
            // policy nor send a change signal.
            if (!compatibility.due(Math.round(early.wallSeconds * 1000.0), uptime,
                    early.bootSession)) return;
        }
        if (!exchange.due(uptime, early.bootSession, required)) return;
        allowed();
        // The attempt is recorded and saved before any network call, so a run that later fails or
        // crashes still counts as attempted.
        exchange.attempted(uptime, early.bootSession);
        persistExchange();
        // From here on, any exception suspends the store policy, and the finally block signals a
        // change on every exit, early returns included.
        try {
        JSONArray roles = new JSONArray().put("app").put("keyboard");
        JSONObject body = body().put("roles", roles);
        String known = exchange.knownEvent(sender);
        if (known != null) body.put("knownEvent", known);
        JSONObject plan;
        try { plan = call(1, body); }
        catch (SyncClient.HTTPFailure conditional) {
            // The request is retried without knownEvent only when one was sent and the server
            // answered 400 or 422; known is cleared so the slot does not use it.
            if (known == null || (conditional.status != 400 && conditional.status != 422)) throw conditional;
            body.remove("knownEvent"); plan = call(1, body); known = null;
        }
        // Only a real JSON boolean true enables conditional snapshots; a string or any other type
        // leaves them off.
        exchange.conditional = plan.opt("conditionalSnapshots") instanceof Boolean &&
                plan.getBoolean("conditionalSnapshots");
        persistExchange();
        // A plan that is not ready ends the run without recording success, so only the attempt
        // stays saved.
        if (!plan.getBoolean("ready")) return;
        LearningCoordinator coordinator = new LearningCoordinator(context.getFilesDir(),
                new File(context.getFilesDir(), "Shared"));
        if (coordinator.requiresPrivateRecovery()) return;
        long serverTime = SyncCrypto.unsigned(plan, "serverTime").longValueExact();
        SyncCrypto.require(plan.has("envelope"));
        // The plan must carry an envelope key, but its value may be JSON null, meaning there is
        // nothing to merge first.
        JSONObject expectedEnvelope = plan.isNull("envelope") ? null : plan.getJSONObject("envelope");
        RecentLearningSlot slot = new RecentLearningSlot(plan.getString("publishedEvent"),
                expectedEnvelope == null ? null : expectedEnvelope.getString("event"), sender,
                expectedEnvelope == null ? null : expectedEnvelope.getString("sender"),
                exchange.conditional ? known : null);
        if (expectedEnvelope != null) {
            mergeAndRemember(expectedEnvelope, serverTime);
        }
        String existingCompatibility = new LearningSnapshotFile(
                new File(context.getFilesDir(), "Shared")).read();
        // An existing shared legacy snapshot is merged into the store before the outbound text is
        // built, so it can be part of what gets pushed.
        if (existingCompatibility != null) store.mergeLegacy(existingCompatibility);
        String local = store.outbound(binding);
        // The digest includes the binding, so identical content gives a new digest after an epoch
        // or revision change.
        String digest = binding + "/" + SyncCrypto.b64(SyncCrypto.sha(SyncCrypto.bytes(local)));
        long previous = state.optLong("recencyPublishedAt", 0);
        if (slot.shouldPush(digest, state.optString("recencyPublishedDigest"), previous, serverTime)) {
            JSONObject envelope = seal(local, serverTime);
            // expectedEvent names the published event this update is meant to replace, as recorded
            // in the slot from the plan.
            JSONObject update = call(2, body().put("expectedEvent", slot.publishedEvent)
                    .put("envelope", envelope));
            // The update must be ready and accepted, and both returned event ids must satisfy the
            // slot for the event just sealed; anything else fails the run.
            SyncCrypto.require(update.getBoolean("ready") &&
                    update.get("accepted") instanceof Boolean && update.getBoolean("accepted") &&
                    slot.accepted(update.getString("event"), envelope.getString("event")) &&
                    slot.accepted(update.getString("publishedEvent"), envelope.getString("event")));
            allowed();
            // The publication mark is saved before this device's own envelope is merged, using the
            // server time from the update.
            markPublication(digest, SyncCrypto.unsigned(update, "serverTime").longValueExact());
            mergeAndRemember(envelope, SyncCrypto.unsigned(update, "serverTime").longValueExact());
        }
        Set<String> seenSenders = new HashSet<>();
        String after = "";
        boolean complete = false;
        // Each page holds one other sender's envelope. next must equal that sender's id and
        // becomes the next cursor, and senders must be unique and rise case-insensitively. A run
        // reaches completion on a page with no envelope, whose next must be empty, within 64
        // pages.
        for (int page = 0; page < 64; ++page) {
            JSONObject pageBody = body().put("after", after);
            if (exchange.conditional) pageBody.put("knownSnapshots", knownSnapshots());
            JSONObject remote = call(3, pageBody);
            if (!remote.getBoolean("ready")) return;
            String next = remote.getString("next");
            if (!remote.has("envelope") || remote.isNull("envelope")) {
                SyncCrypto.require(next.isEmpty()); complete = true; break;
            }
            JSONObject remoteEnvelope = remote.getJSONObject("envelope");
            String source = SyncCrypto.id(remoteEnvelope.getString("sender"));
            SyncCrypto.require(!source.equals(sender) && !next.isEmpty() &&
                    SyncCrypto.id(next).equals(source) && seenSenders.add(source) &&
                    (after.isEmpty() || source.compareToIgnoreCase(after) > 0));
            mergeAndRemember(remoteEnvelope, SyncCrypto.unsigned(remote, "serverTime").longValueExact());
            if (next.isEmpty()) { complete = true; break; }
            after = SyncCrypto.id(next);
        }
        // Fresh usage is read after paging, so the success time reflects when the exchange ended.
        SyncCrypto.require(complete); RecentLearningStore.Usage usage = RecentLearningStore.usage(context);
        exchange.succeeded(Math.round(usage.uptime * 1000.0), usage.bootSession); persistExchange();
        if (compatibility != null) {
            allowed();
            String currentCompatibility = new CloudLearningStore(context).compatibilityScope(state);
            // Compatibility success is recorded only if the scope still equals the one read at the
            // start of the run.
            if (compatibility.binding.equals(currentCompatibility)) {
                compatibility.succeeded(Math.round(usage.wallSeconds * 1000.0),
                        Math.round(usage.uptime * 1000.0), usage.bootSession);
                JSONObject oldCompatibility = state.optJSONObject("recencyCompatibilityV1");
                state.put("recencyCompatibilityV1", new JSONObject().put("version", 1)
                        .put("binding", compatibility.binding)
                        .put("successWall", compatibility.successWall)
                        .put("successUptime", compatibility.successUptime)
                        .put("successBoot", compatibility.successBoot));
                try { save.run(); }
                catch (Exception ordinary) {
                    if (oldCompatibility == null) state.remove("recencyCompatibilityV1");
                    else state.put("recencyCompatibilityV1", oldCompatibility);
                    throw ordinary;
                }
            }
        }
        } catch (Exception failure) {
            // The store's policy is suspended before rethrowing, so a failed run does not keep the
            // policy it accepted during the run.
            store.suspendPolicy();
            throw failure;
        } finally { PersonalChangeSignal.notifyChanged(context); }
    }
}
