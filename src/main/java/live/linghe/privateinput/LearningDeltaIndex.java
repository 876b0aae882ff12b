/*
 * Decides what a learning publication must send by comparing SHA-256 digests of the current term
 * rows and personal records against a stored checkpoint. prepare hashes both maps and reuses the
 * old checkpoint only when its context string matches. It rejects inputs that dropped a previously
 * known key. It picks a full publication when there is no usable checkpoint, a full one is forced,
 * the clock is behind the last full repair, or 24 hours have passed since it. It returns the
 * changed rows together with a new Checkpoint built from the current hashes, for the next
 * comparison.
 */
package live.linghe.privateinput;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

final class LearningDeltaIndex {
    /**
     * A validated, unmodifiable snapshot of row digests. entries is required, while personal may
     * be null when no personal lexicon was hashed.
     */
    static final class Checkpoint {
        final String context;
        final Map<String, String> entries;
        final Map<String, String> personal;
        /**
         * Time of the last full publication, in the same units as prepare's now; deltas copy it
         * forward unchanged.
         */
        final long fullRepairAt;

        Checkpoint(String context, Map<String, String> entries, Map<String, String> personal,
                   long fullRepairAt) throws Exception {
            if (context == null || context.isEmpty() || fullRepairAt < 0) {
                throw new IOException("Invalid delta checkpoint context");
            }
            this.context = context;
            this.entries = checked(entries, LearningCapacityProfiles.EXPANDED_10000.termRows);
            // A null personal map stays null rather than becoming empty, because prepare treats
            // the two differently.
            this.personal = personal == null ? null : checked(personal, 4000);
            this.fullRepairAt = fullRepairAt;
        }
    }

    /**
     * 86,400 seconds; elapsed time at or above this forces a full publication.
     */
    static final long REPAIR_SECONDS = 24L * 60L * 60L;

    static Map<String, String> checked(Map<String, String> source, int capacity)
            throws Exception {
        if (source.size() > capacity) throw new IOException("Delta checkpoint capacity exceeded");
        TreeMap<String, String> result = new TreeMap<>();
        for (Map.Entry<String, String> entry : source.entrySet()) {
            // Every value must be Base64 for a 32-byte digest, the size hash produces. Malformed
            // Base64 makes the decoder throw IllegalArgumentException rather than IOException.
            if (entry.getKey() == null || entry.getKey().isEmpty()
                    || entry.getKey().getBytes(StandardCharsets.UTF_8).length > 2048
                    || Base64.getDecoder().decode(entry.getValue()).length != 32) {
                throw new IOException("Invalid delta checkpoint row");
            }
            result.put(entry.getKey(), entry.getValue());
        }
        // Returned as a sorted, unmodifiable copy, so later changes to source do not reach the
        // checkpoint.
        return Collections.unmodifiableMap(result);
    }

    static String hash(String value) throws Exception {
        // SHA-256 of the UTF-8 bytes, Base64-encoded to 44 characters that decode back to 32
        // bytes.
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8)));
    }

    private static Map<String, String> hashes(Map<String, String> source) throws Exception {
        TreeMap<String, String> result = new TreeMap<>();
        for (Map.Entry<String, String> entry : source.entrySet()) {
            result.put(entry.getKey(), hash(entry.getValue()));
        }
        return result;
    }

    static final class Prepared {
        final Map<String, String> entries;
        final Map<String, String> personal;
        final Checkpoint checkpoint;
        final boolean full;

        Prepared(Map<String, String> entries, Map<String, String> personal, Checkpoint checkpoint,
                 boolean full) {
            this.entries = entries;
            this.personal = personal;
            this.checkpoint = checkpoint;
            this.full = full;
        }

        boolean hasPayload() {
            // A full plan counts as a payload even with no rows. personal is non-null whenever the
            // personal digests differed, including when an empty personal map replaces a
            // checkpoint that had none.
            return full || !entries.isEmpty() || personal != null;
        }
    }

    static Prepared prepare(String context, Map<String, String> entries,
                            Map<String, String> personal, Checkpoint old, long now,
                            boolean forceFull) throws Exception {
        if (now < 0 || entries.size() > LearningCapacityProfiles.EXPANDED_10000.termRows
                || personal != null && personal.size() > 4000) {
            throw new IOException("Delta publication bounds");
        }
        // A checkpoint for another context is ignored, which forces a full publication.
        final Checkpoint comparison = old != null && old.context.equals(context) ? old : null;
        final Map<String, String> entryHashes = hashes(entries);
        final Map<String, String> personalHashes = personal == null ? null : hashes(personal);
        // Keys may only be added. A row that disappeared instead of becoming an explicit tombstone
        // row is refused, and so is dropping the personal map once a checkpoint had one.
        if (comparison != null && (!entryHashes.keySet().containsAll(comparison.entries.keySet())
                || comparison.personal != null && (personalHashes == null
                || !personalHashes.keySet().containsAll(comparison.personal.keySet())))) {
            throw new IOException("Missing explicit learning tombstone");
        }
        // Example: with fullRepairAt 1000, now 1600 gives 600 seconds and a delta, while now 87400
        // gives 86400 seconds and a full publication. A now earlier than fullRepairAt also forces
        // full.
        final boolean full = comparison == null || forceFull
                || now < comparison.fullRepairAt || now - comparison.fullRepairAt >= REPAIR_SECONDS;
        final TreeMap<String, String> changedEntries = new TreeMap<>();
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            // When full is false, comparison is non-null, so comparison.entries is never read
            // through null. A key added since the checkpoint compares against null and is
            // included.
            if (full || !Objects.equals(entryHashes.get(entry.getKey()),
                    comparison.entries.get(entry.getKey()))) {
                changedEntries.put(entry.getKey(), entry.getValue());
            }
        }
        TreeMap<String, String> changedPersonal = null;
        // Personal rows are scanned only when the digest maps differ as a whole. If the checkpoint
        // has no personal map, every current record is sent.
        if (personal != null && (full || !Objects.equals(personalHashes, comparison.personal))) {
            changedPersonal = new TreeMap<>();
            for (Map.Entry<String, String> entry : personal.entrySet()) {
                if (full || comparison.personal == null || !Objects.equals(
                        personalHashes.get(entry.getKey()), comparison.personal.get(entry.getKey()))) {
                    changedPersonal.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // The new checkpoint keeps the old fullRepairAt unless this plan is full, so deltas never
        // postpone the next repair.
        return new Prepared(Collections.unmodifiableMap(changedEntries),
                changedPersonal == null ? null : Collections.unmodifiableMap(changedPersonal),
                new Checkpoint(context, entryHashes, personalHashes,
                        full ? now : comparison.fullRepairAt), full);
    }
}
