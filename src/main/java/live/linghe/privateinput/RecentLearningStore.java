/*
 * Stores recency-weighted input learning, its publishing policy and received event receipts as
 * three JSON files in one directory, each written through an AtomicFile. Every instance operation
 * runs inside locked(), which holds a JVM-wide monitor plus an OS file lock, and then calls
 * epoch() so that work stops if the personal-reset generation has changed since construction. The
 * persisted policy supplies the window used to decode, merge and encode the main archive. When no
 * policy file exists, a default Policy(90) is used instead. Reading upgrades legacy capacity
 * profiles to the expanded profile and rewrites the archive, and each Snapshot pairs the recency
 * model with an optional synchronized personal lexicon.
 */
package live.linghe.privateinput;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.AtomicFile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class RecentLearningStore {
    /**
     * Upper bound of 2,097,152 bytes (2 × 1024 × 1024). It caps reading the archive, parsing it in
     * decode, and the size of the canonical output that encode produces.
     */
    static final int MAX_BYTES = 2_097_152;
    private static final Object BOOT_LOCK = new Object();
    /**
     * Random per process load. usage() falls back to it when boot_count cannot be read, so a
     * fallback boot session differs from one process start to the next.
     */
    private static final String PROCESS_BOOT = UUID.randomUUID().toString();
    /**
     * Volatile so the double-checked read in usage() sees a fully published value without taking
     * BOOT_LOCK on every call.
     */
    private static volatile String CACHED_BOOT;
    private final File directory;
    private final AtomicFile file, policyFile, receiptFile;
    /**
     * Reset generation captured once at construction. epoch() compares the directory's current
     * generation against it before any work or write.
     */
    private final String privacyEpoch;

    /**
     * Decoded contents of the policy file: a validated binding scope, the accepted window, the
     * clock anchor used to compute days, and whether publishing is on.
     */
    static final class PolicyState {
        final RecentLearningScope scope; final String binding; final RecentLearning.Policy policy;
        final RecentLearning.Clock clock; final boolean publishEnabled;
        PolicyState(String binding, RecentLearning.Policy policy, RecentLearning.Clock clock, boolean publish) throws Exception {
            // name() is called only for its validation. The stored binding is taken from the
            // scope, not from the raw argument, so both fields always agree.
            RecentLearning.name(binding); this.scope = new RecentLearningScope(binding); this.binding = this.scope.binding;
            this.policy = policy; this.clock = clock; this.publishEnabled = publish;
        }
        String encode() throws Exception {
            // Canonical serialization means equal states produce identical bytes. The clock's
            // lastUptime and trusted flag are persisted so they survive restarts.
            return LosslessJson.canonical(new JSONObject().put("version", 1).put("binding", binding)
                    .put("referenceDay", policy.referenceDay).put("windowDays", policy.windowDays)
                    .put("publishEnabled", publishEnabled).put("clock", new JSONObject()
                            .put("anchorUnixSeconds", clock.anchorUnixSeconds).put("anchorUptime", clock.anchorUptime)
                            .put("lastUptime", clock.lastUptime).put("bootSession", clock.bootSession)
                            .put("trusted", clock.trusted)));
        }
        static PolicyState decode(String text) throws Exception {
            JSONObject root = LosslessJson.object(text, 4096); JSONObject support = root.getJSONObject("clock");
            // The instanceof checks reject booleans that arrive in another JSON type. The version
            // must be exactly 1, and intValueExact throws if the value does not fit an int.
            RecentLearning.require(LosslessJson.unsigned(root.get("version")).intValueExact() == 1
                    && support.get("trusted") instanceof Boolean && root.get("publishEnabled") instanceof Boolean, "Invalid recent policy");
            RecentLearning.Clock clock = new RecentLearning.Clock(support.getDouble("anchorUnixSeconds"),
                    support.getDouble("anchorUptime"), PersonalLexicon.string(support, "bootSession"));
            clock.lastUptime = support.getDouble("lastUptime"); clock.trusted = support.getBoolean("trusted");
            // A lastUptime earlier than the anchor, or one that is NaN or infinite, makes the
            // whole file unreadable. The error is thrown rather than the clock being repaired.
            RecentLearning.require(Double.isFinite(clock.lastUptime) && clock.lastUptime >= clock.anchorUptime, "Invalid persisted clock");
            return new PolicyState(PersonalLexicon.string(root, "binding"), new RecentLearning.Policy(
                    LosslessJson.unsigned(root.get("referenceDay")).intValueExact(), LosslessJson.unsigned(root.get("windowDays")).intValueExact()),
                    clock, root.getBoolean("publishEnabled"));
        }
    }
    static final class Snapshot { final RecentLearning model; final PersonalLexicon.Snapshot personal;
        Snapshot(RecentLearning m, PersonalLexicon.Snapshot p) { model = m; personal = p; } }
    static final class Usage { final double wallSeconds; final double uptime; final String bootSession;
        Usage(double wallSeconds, double uptime, String bootSession) { this.wallSeconds = wallSeconds; this.uptime = uptime; this.bootSession = bootSession; } }
    /**
     * One confirmed candidate choice, captured with the policy binding and the day that were
     * current when the user made it. recordChoices re-checks that binding later.
     */
    static final class Selection { final String reading, text, replica, binding; final BigInteger generation; final Integer day;
        Selection(String reading, String text, String replica, BigInteger generation, PolicyState policy, Usage usage) throws Exception {
            // Entry.fresh is called only to validate the reading and text; its result is
            // discarded.
            RecentLearning.Entry.fresh(reading, text); RecentLearning.name(replica); this.reading = reading; this.text = text;
            this.replica = replica; this.generation = generation; binding = policy == null ? "" : policy.binding;
            Integer selectionDay = null;
            // A day is derived only while publishing is on, the clock is trusted, and current
            // uptime is not before the anchor. It is computed on a new Clock holding just the
            // anchor and boot session, so the policy's own clock object is not touched.
            if (policy != null && policy.publishEnabled && policy.clock.trusted && usage.uptime >= policy.clock.anchorUptime)
                selectionDay = new RecentLearning.Clock(policy.clock.anchorUnixSeconds, policy.clock.anchorUptime, policy.clock.bootSession)
                        .day(usage.wallSeconds, usage.uptime, usage.bootSession);
            // A day the policy window rejects is stored as null, the same as having no day at all.
            day = policy == null || selectionDay == null || !policy.policy.accepts(selectionDay) ? null : selectionDay;
        }
    }

    RecentLearningStore(File directory) {
        this.directory = directory;
        file = new AtomicFile(new File(directory, "recent-learning-v2.json"));
        policyFile = new AtomicFile(new File(directory, "recent-learning-policy-v2.json"));
        receiptFile = new AtomicFile(new File(directory, "recent-learning-receipts-v1.json"));
        privacyEpoch = PersonalReset.fileGeneration(directory);
    }
    /**
     * The class monitor serializes threads in this process, and the FileLock serializes separate
     * processes. The directory is created on demand, and a symlinked lock file is refused.
     * Everything that reads or writes these files must run inside this method.
     */
    private <T> T locked(AppFiles.Work<T> work) throws Exception {
        synchronized (RecentLearningStore.class) {
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Recent directory unavailable");
            File lock = new File(directory, "recent-learning.lock");
            if (Files.isSymbolicLink(lock.toPath())) throw new IOException("Invalid recent lock");
            try (RandomAccessFile raf = new RandomAccessFile(lock, "rw"); FileLock held = raf.getChannel().lock()) {
                return work.run();
            }
        }
    }
    /**
     * Checks the reset generation again right before every write, so a reset that happens during a
     * long operation still blocks the write.
     */
    private void write(AtomicFile target, String text, int maximum) throws Exception {
        epoch(); AppFiles.write(target, text, maximum);
    }

    /**
     * Under the lock, deletes each personal file together with its .bak and .new siblings; files
     * that are already missing are ignored. It does not call epoch(), so it still works after a
     * reset.
     */
    static void clearForDeparture(File directory) throws Exception {
        new RecentLearningStore(directory).locked(() -> {
            for (String name : RecentLearningScope.PERSONAL_FILES)
                for (String suffix : new String[]{"", ".bak", ".new"})
                    Files.deleteIfExists(new File(directory, name + suffix).toPath());
            return null;
        });
    }
    private void epoch() throws Exception {
        if (!privacyEpoch.equals(PersonalReset.fileGeneration(directory)))
            throw new IOException("个人资料已重置");
    }
    private PolicyState readPolicy() throws Exception {
        String source = AppFiles.readOptional(policyFile, 4096);
        return source == null ? null : PolicyState.decode(source);
    }
    /**
     * When a policy already exists, the old scope must approve the new scope and reference day
     * before the new state overwrites the file; otherwise validateReplacement throws and nothing
     * is written.
     */
    void acceptAuthenticatedPolicy(PolicyState state) throws Exception {
        locked(() -> {
            epoch(); PolicyState old = readPolicy();
            if (old != null) old.scope.validateReplacement(state.scope, old.policy.referenceDay, state.policy.referenceDay);
            write(policyFile, state.encode(), 4096); return null;
        });
    }
    /**
     * Keeps the binding and window but marks the clock untrusted and turns publishing off, so
     * Selection and rankingPolicy stop producing days. It does nothing when no policy file exists.
     */
    void suspendPolicy() throws Exception {
        locked(() -> {
            epoch(); PolicyState old = readPolicy();
            if (old != null) {
                old.clock.trusted = false;
                write(policyFile, new PolicyState(old.binding, old.policy, old.clock, false).encode(), 4096);
            }
            return null;
        });
    }

    /**
     * The boot session is resolved once per process and cached. Wall time and elapsedRealtime are
     * converted to fractional seconds, so for example 1500 ms becomes 1.5.
     */
    static Usage usage(Context context) {
        String boot = CACHED_BOOT;
        if (boot == null) synchronized (BOOT_LOCK) {
            boot = CACHED_BOOT;
            if (boot == null) {
                String resolved;
                try {
                    resolved = Settings.Global.getString(context.getContentResolver(), "boot_count");
                } catch (Exception unavailable) {
                    resolved = null;
                }
                if (resolved == null) resolved = "unavailable-" + PROCESS_BOOT;
                CACHED_BOOT = resolved;
                boot = resolved;
            }
        }
        return new Usage(System.currentTimeMillis() / 1000.0, SystemClock.elapsedRealtime() / 1000.0, boot);
    }
    /**
     * Projects the recency archive into the bucket-less LearningModel format: version 1 for a
     * legacy profile, otherwise version 2 with capacity_profile added. The final merge into a
     * throwaway LearningModel parses the output, so a projection that does not parse throws
     * instead of being returned.
     */
    static String legacyProjection(Snapshot source) throws Exception {
        LearningCapacityProfiles.Profile profile = source.model.capacityProfile();
        JSONArray words = new JSONArray();
        for (RecentLearning.Entry entry : source.model.entries())
            words.put(new LearningModel.Entry(entry.reading, entry.text, entry.generation, entry.deleted, entry.counts,
                    entry.pinned, new LearningModel.Version(entry.pinVersion.sequence, entry.pinVersion.replica)).json());
        JSONObject root = new JSONObject().put("version", LearningCapacityMetadata.legacy(profile) ? 1 : 2)
                .put("schemaID", "private_pinyin").put("entries", words);
        if (!LearningCapacityMetadata.legacy(profile)) root.put("capacity_profile", LearningCapacityMetadata.encode(profile));
        if (source.personal != null) root.put("personalLexicon", source.personal.synchronizationObject());
        String output = LosslessJson.canonical(root);
        new LearningModel(profile).merge(output); return output;
    }
    /**
     * Rebuilds a recent entry from a word, carrying the pin version's device over as the replica
     * and attaching the given day buckets.
     */
    private static RecentLearning.Entry fromWord(LearningModel.Entry entry, Map<Integer, Map<String, Long>> buckets) throws Exception {
        return new RecentLearning.Entry(entry.reading, entry.text, entry.generation, entry.deleted, entry.counts, entry.pinned,
                new RecentLearning.Version(entry.pinVersion.sequence, entry.pinVersion.device), buckets);
    }
    /**
     * Parses a recency archive, checking the schema ID, algorithm version 1, the row limit of the
     * capacity profile, at most 90 buckets per entry, unique days, and unique replica keys after
     * canonicalization. Decoded entries are then merged into a new model through the policy rather
     * than loaded directly.
     */
    static Snapshot decode(String source, RecentLearning.Policy policy) throws Exception {
        JSONObject root = LosslessJson.object(source, MAX_BYTES);
        LearningCapacityProfiles.Profile profile = LearningCapacityMetadata.archive(root, 2, 3);
        RecentLearning.require(PersonalLexicon.string(root, "schemaID").equals("private_pinyin_recency")
                && LosslessJson.unsigned(root.get("algorithmVersion")).intValueExact() == 1, "Incompatible recent schema");
        JSONArray entries = root.getJSONArray("entries");
        RecentLearning.require(entries.length() <= profile.recentTermRows, "Recent capacity exceeded");
        List<RecentLearning.Entry> decoded = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject object = entries.getJSONObject(i); LearningModel.Entry entry = LearningModel.Entry.decode(object.getJSONObject("word"));
            JSONArray bucketArray = object.getJSONArray("buckets");
            RecentLearning.require(bucketArray.length() <= 90, "Recent bucket capacity exceeded");
            Map<Integer, Map<String, Long>> buckets = new TreeMap<>();
            for (int index = 0; index < bucketArray.length(); index++) {
                JSONObject record = bucketArray.getJSONObject(index); int day = LosslessJson.unsigned(record.get("day")).intValueExact();
                RecentLearning.require(!buckets.containsKey(day), "Duplicate recent day");
                JSONObject countObject = record.getJSONObject("counts"); Map<String, Long> counts = new LinkedHashMap<>();
                for (Iterator<String> keys = countObject.keys(); keys.hasNext();) {
                    String key = keys.next();
                    // Keys are canonicalized before the duplicate check, so two spellings that map
                    // to the same replica are rejected as duplicates.
                    String replica = LearningModel.canonical(key);
                    RecentLearning.require(!counts.containsKey(replica), "Duplicate recent replica");
                    counts.put(replica, LosslessJson.unsigned(countObject.get(key)).longValueExact());
                }
                buckets.put(day, counts);
            }
            decoded.add(fromWord(entry, buckets));
        }
        RecentLearning model = new RecentLearning(profile); model.merge(decoded, policy);
        PersonalLexicon.Snapshot personal = root.has("personalLexicon") && !root.isNull("personalLexicon")
                ? PersonalLexicon.decodeSynchronized(root.getJSONObject("personalLexicon")) : null;
        return new Snapshot(model, personal);
    }
    /**
     * Sorting by id and emitting canonical JSON give one byte form for each model state. The
     * version is 2 for a legacy profile and 3 otherwise, and the result is rejected if it exceeds
     * MAX_BYTES.
     */
    static String encode(Snapshot source, RecentLearning.Policy policy) throws Exception {
        JSONArray words = new JSONArray();
        List<RecentLearning.Entry> entries = new ArrayList<>(source.model.entries());
        entries.sort(Comparator.comparing(RecentLearning.Entry::id));
        for (RecentLearning.Entry value : entries) {
            // Each entry is normalized against the policy before it is written, so the archive
            // reflects the current window.
            RecentLearning.Entry entry = value.normalized(policy);
            LearningModel.Entry word = new LearningModel.Entry(entry.reading, entry.text, entry.generation, entry.deleted,
                    entry.counts, entry.pinned, new LearningModel.Version(entry.pinVersion.sequence, entry.pinVersion.replica));
            JSONArray buckets = new JSONArray();
            for (Map.Entry<Integer, Map<String, Long>> bucket : entry.buckets.entrySet()) {
                JSONObject counts = new JSONObject();
                for (Map.Entry<String, Long> count : bucket.getValue().entrySet()) counts.put(count.getKey(), count.getValue());
                buckets.put(new JSONObject().put("day", bucket.getKey()).put("counts", counts));
            }
            words.put(new JSONObject().put("word", word.json()).put("buckets", buckets));
        }
        JSONObject root = new JSONObject().put("version", LearningCapacityMetadata.legacy(source.model.capacityProfile()) ? 2 : 3)
                .put("schemaID", "private_pinyin_recency").put("algorithmVersion", 1).put("entries", words);
        if (!LearningCapacityMetadata.legacy(source.model.capacityProfile()))
            root.put("capacity_profile", LearningCapacityMetadata.encode(source.model.capacityProfile()));
        if (source.personal != null) root.put("personalLexicon", source.personal.synchronizationObject());
        String output = LosslessJson.canonical(root);
        RecentLearning.require(PersonalLexicon.bytes(output) <= MAX_BYTES, "Recent archive oversized");
        return output;
    }
    /**
     * A missing file yields an empty model with the expanded profile. A legacy profile is upgraded
     * and written back immediately, which is why this read must only run under the lock.
     */
    private Snapshot read(RecentLearning.Policy policy) throws Exception {
        String source = AppFiles.readOptional(file, MAX_BYTES);
        Snapshot base = source == null ? new Snapshot(new RecentLearning(LearningCapacityProfiles.EXPANDED_10000), null)
                : decode(source, policy);
        if (LearningCapacityMetadata.legacy(base.model.capacityProfile())) {
            base.model.upgradeCapacity(LearningCapacityProfiles.EXPANDED_10000);
            write(file, encode(base, policy), MAX_BYTES);
        }
        return base;
    }
    Snapshot snapshot() throws Exception {
        return locked(() -> { epoch(); PolicyState policy = readPolicy();
            return read(policy == null ? new RecentLearning.Policy(90) : policy.policy); });
    }

    /**
     * Records a delivered event once per binding. The digest must decode to 32 bytes, and expiry
     * must lie in the future by at most 604,800 seconds; for example, with now = 1000, an
     * expiresAt of 605800 passes and 605801 fails.
     */
    void acceptReceipt(String binding, String eventId, String digest, long expiresAt, long nowUnixSeconds) throws Exception {
        locked(() -> { epoch(); PolicyState policy = readPolicy();
            RecentLearning.require(policy != null && policy.publishEnabled && policy.binding.equals(binding), "Recent receipt binding unavailable");
            RecentLearningWire.uuid(eventId);
            RecentLearning.require(Base64.getDecoder().decode(digest).length == 32
                    && expiresAt > nowUnixSeconds && expiresAt - nowUnixSeconds <= 604_800L, "Invalid recent receipt");
            String source = AppFiles.readOptional(receiptFile, 524_288);
            JSONObject root = source == null ? new JSONObject() : LosslessJson.object(source, 524_288);
            if (source != null) RecentLearning.require(LosslessJson.unsigned(root.get("version")).intValueExact() == 1, "Invalid recent receipts");
            // A receipts file saved under a different binding is discarded entirely, starting a
            // fresh event set.
            JSONObject events = source == null || !binding.equals(root.getString("binding")) ? new JSONObject() : root.getJSONObject("events");
            RecentLearning.require(events.length() <= 4096, "Recent receipt capacity exceeded");
            List<String> expired = new ArrayList<>();
            for (Iterator<String> keys = events.keys(); keys.hasNext();) {
                String key = keys.next(); RecentLearningWire.uuid(key); JSONObject receipt = events.getJSONObject(key);
                RecentLearning.require(Base64.getDecoder().decode(receipt.getString("hash")).length == 32, "Invalid receipt digest");
                // Receipts whose expiry is at or before now are collected first and removed after
                // the loop, so the key iterator is not modified while it is in use.
                if (LosslessJson.unsigned(receipt.get("expiresAt")).compareTo(BigInteger.valueOf(nowUnixSeconds)) <= 0) expired.add(key);
            }
            for (String key : expired) events.remove(key);
            // Repeating an event with the same digest is a no-op with no write. The same event ID
            // with a different digest throws.
            if (events.has(eventId)) {
                RecentLearning.require(events.getJSONObject(eventId).getString("hash").equals(digest), "Recent event fork");
                return null;
            }
            // Strictly less than the limit, so the set holds at most 4096 events after adding one.
            RecentLearning.require(events.length() < 4096, "Recent receipt capacity exceeded");
            events.put(eventId, new JSONObject().put("hash", digest).put("expiresAt", expiresAt));
            write(receiptFile, LosslessJson.canonical(new JSONObject().put("version", 1).put("binding", binding).put("events", events)), 524_288);
            return null;
        });
    }

    /**
     * Applies a batch of confirmed choices to a copy of the stored model and persists it. The
     * batch is limited to the expanded row count and is refused while the coordinator reports
     * private recovery pending.
     */
    Snapshot recordChoices(List<Selection> selections) throws Exception {
        return locked(() -> {
            epoch(); RecentLearning.require(selections.size() <= LearningCapacityProfiles.EXPANDED_10000.recentTermRows,
                    "Recent batch oversized");
            if (new LearningCoordinator(directory, new File(directory, "Shared")).requiresPrivateRecovery())
                throw new IOException("输入记忆正在恢复");
            PolicyState policy = readPolicy(); RecentLearning.Policy activePolicy = policy == null ? new RecentLearning.Policy(90) : policy.policy;
            Snapshot old = read(activePolicy); RecentLearning next = old.model.copy();
            List<RecentLearning.SelectionDelta> bound = new ArrayList<>();
            for (Selection selection : selections) {
                // A selection's day is dropped unless publishing is still on and the policy
                // binding equals the one captured in the Selection, so a binding change between
                // capture and recording keeps that usage undated.
                Integer day = policy == null || !policy.publishEnabled || !policy.binding.equals(selection.binding) ? null : selection.day;
                bound.add(new RecentLearning.SelectionDelta(selection.reading, selection.text,
                        selection.replica, day, selection.generation));
            }
            next.recordConfirmedSelections(bound, activePolicy);
            Snapshot snapshot = new Snapshot(next, old.personal); write(file, encode(snapshot, activePolicy), MAX_BYTES); return snapshot;
        });
    }
    /**
     * Validates the legacy text through LearningModel first. Its entries are then merged with no
     * day buckets, and any personal lexicon is combined into the stored one, starting from empty
     * when none exists.
     */
    Snapshot mergeLegacy(String source) throws Exception {
        return locked(() -> {
            epoch(); PolicyState policy = readPolicy(); RecentLearning.Policy activePolicy = policy == null ? new RecentLearning.Policy(90) : policy.policy;
            LearningModel incoming = new LearningModel(LearningCapacityProfiles.EXPANDED_10000); incoming.merge(source);
            Snapshot old = read(activePolicy); RecentLearning model = old.model.copy(); List<RecentLearning.Entry> timeless = new ArrayList<>();
            for (LearningModel.Entry entry : incoming.entries()) timeless.add(fromWord(entry, Collections.emptyMap()));
            model.merge(timeless, activePolicy);
            // The source is parsed again here only to read its optional personalLexicon member.
            JSONObject root = LosslessJson.object(source, MAX_BYTES);
            PersonalLexicon.Snapshot incomingPersonal = root.has("personalLexicon") && !root.isNull("personalLexicon")
                    ? PersonalLexicon.decodeSynchronized(root.getJSONObject("personalLexicon")) : null;
            PersonalLexicon.Snapshot personal = old.personal;
            if (incomingPersonal != null) personal = PersonalLexicon.combine(personal == null ? PersonalLexicon.empty() : personal, incomingPersonal);
            Snapshot snapshot = new Snapshot(model, personal); write(file, encode(snapshot, activePolicy), MAX_BYTES); return snapshot;
        });
    }
    /**
     * Accepts a recency archive only for the active publishing binding. It is decoded and merged
     * under the same policy window as the stored archive, and the two personal lexicons are
     * combined.
     */
    Snapshot mergeAuthenticatedArchive(String source, String binding) throws Exception {
        return locked(() -> { epoch(); PolicyState policy = readPolicy();
            RecentLearning.require(policy != null && policy.publishEnabled && policy.binding.equals(binding), "Recent policy unavailable");
            Snapshot old = read(policy.policy), incoming = decode(source, policy.policy); RecentLearning model = old.model.copy();
            model.merge(incoming.model, policy.policy);
            PersonalLexicon.Snapshot personal = old.personal;
            if (incoming.personal != null) personal = PersonalLexicon.combine(personal == null ? PersonalLexicon.empty() : personal, incoming.personal);
            Snapshot snapshot = new Snapshot(model, personal); write(file, encode(snapshot, policy.policy), MAX_BYTES); return snapshot;
        });
    }
    /**
     * Exports the stored archive in canonical form for the given binding. Export is refused while
     * private recovery is pending or when publishing is off or the binding differs.
     */
    String outbound(String binding) throws Exception {
        return locked(() -> { epoch(); RecentLearning.require(!new LearningCoordinator(directory, new File(directory, "Shared")).requiresPrivateRecovery(),
                "Import pending");
            PolicyState policy = readPolicy(); RecentLearning.require(policy != null && policy.publishEnabled && policy.binding.equals(binding),
                    "Recent policy unavailable"); return encode(read(policy.policy), policy.policy); });
    }
    PolicyState policySnapshot() throws Exception { return locked(() -> { epoch(); return readPolicy(); }); }
    /**
     * Returns the window to use for ranking only when publishing is on and the current day falls
     * inside it; otherwise it returns null. The state is rewritten after day() on each such call,
     * so any clock fields day() updated are persisted.
     */
    RecentLearning.Policy rankingPolicy(Usage usage) throws Exception {
        return locked(() -> { epoch(); PolicyState state = readPolicy();
            if (state == null || !state.publishEnabled) return null;
            Integer day = state.clock.day(usage.wallSeconds, usage.uptime, usage.bootSession);
            write(policyFile, state.encode(), 4096);
            return day == null || !state.policy.accepts(day) ? null : state.policy;
        });
    }
}
