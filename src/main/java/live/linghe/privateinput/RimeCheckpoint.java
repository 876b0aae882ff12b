/*
 * Keeps a learning model together with two maps that reconcile it against Rime's text export:
 * observed holds the last count seen per word id, and applied holds the model generation the
 * engine has acknowledged per id. observeExport turns growth in export counts into per-device
 * counts, engineImport writes the model back as tab-separated rows, and pendingResets lists
 * entries whose generation is ahead of what the engine acknowledged. upgradeCapacity,
 * observeExport and completeImportAtCurrentCapacity work on a copy and adopt its fields only after
 * all checks pass, so a thrown exception leaves this checkpoint as it was. encode writes the model
 * state and both maps as one JSON object, which decode reads back under the same limits.
 */
package live.linghe.privateinput;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class RimeCheckpoint {
    /**
     * Upper bound of 8 * 1024 * 1024 = 8,388,608 bytes for the encoded checkpoint, enforced both
     * when encoding and when decoding.
     */
    static final int MAX_STATE_BYTES = 8 * 1024 * 1024;

    LearningModel model = new LearningModel();
    /**
     * Acknowledged generation per word id. Null means no baseline has been established, and every
     * lookup then treats the acknowledged generation as zero; only a non-null map is written under
     * the appliedGenerations key.
     */
    private LinkedHashMap<String, BigInteger> applied;
    /**
     * Last export count seen per word id; entries whose count is zero are pruned after each
     * observeExport.
     */
    private LinkedHashMap<String, Long> observed = new LinkedHashMap<>();

    /**
     * The model is duplicated through its own copy method and both maps are rebuilt, so puts and
     * removals on the copy's maps do not reach this instance's maps; a null applied stays null.
     */
    RimeCheckpoint copy() {
        RimeCheckpoint checkpoint = new RimeCheckpoint();
        checkpoint.model = model.copy();
        checkpoint.observed = new LinkedHashMap<>(observed);
        checkpoint.applied = applied == null ? null : new LinkedHashMap<>(applied);
        return checkpoint;
    }

    /**
     * The checked profile is compared by identity, and an unchanged profile returns at once. The
     * upgrade runs on a copy and is encoded there, so a capacity or size error from encode leaves
     * this checkpoint's model untouched; only the model is adopted, while observed and applied
     * stay as they were.
     */
    void upgradeCapacity(LearningCapacityProfiles.Profile profile) throws Exception {
        LearningCapacityProfiles.Profile checked = LearningCapacityMetadata.checked(profile);
        if (model.capacityProfile() == checked) return;
        RimeCheckpoint copy = copy();
        copy.model.upgradeCapacity(checked);
        copy.encode();
        model = copy.model;
    }

    static final class Word {
        final String reading;
        final String text;
        final long count;

        Word(String reading, String text, long count) {
            this.reading = reading;
            this.text = text;
            this.count = count;
        }

        /**
         * Reading and text are joined with the U+001F separator and canonicalized, giving the key
         * used by observed, applied and the model; validateID expects exactly this shape.
         */
        String id() {
            return LearningModel.canonical(reading + '\u001f' + text);
        }
    }

    private static void require(boolean ok, String message) throws IOException {
        if (!ok) throw new IOException(message);
    }

    /**
     * Parses under the legacy 5000 profile's limits.
     */
    static List<Word> parseExport(String text) throws Exception {
        return parseExport(text, LearningCapacityProfiles.LEGACY_5000);
    }

    static List<Word> parseExport(
            String text, LearningCapacityProfiles.Profile requestedProfile
    ) throws Exception {
        LearningCapacityProfiles.Profile profile =
                LearningCapacityMetadata.checked(requestedProfile);
        // The whole export is size-checked before any line is split.
        require(
                PersonalLexicon.bytes(text) <= profile.nativeTsvBytes,
                "Rime export too large"
        );
        // Its return value is discarded; an exception from it aborts the parse before any row is
        // read.
        LosslessJson.unicode(text);
        List<Word> rows = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        int positive = 0;
        // The -1 limit keeps trailing empty strings, which the blank-line check then skips along
        // with comment lines beginning with '#'.
        for (String line : text.split("\n", -1)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] fields = line.split("\t", -1);
            // Each row must be text, reading and an unsigned decimal count. The 20-digit cap keeps
            // the BigInteger small before its bound check, and the 1,000,000,000 bound then
            // guarantees longValueExact cannot throw.
            require(
                    fields.length == 3
                            && fields[2].matches("[0-9]+")
                            && fields[2].length() <= 20,
                    "Invalid Rime export"
            );
            BigInteger count = new BigInteger(fields[2]);
            require(
                    count.compareTo(BigInteger.valueOf(1000000000L)) <= 0,
                    "Rime frequency out of bounds"
            );
            // Readings are lowercased with Locale.ROOT and trimmed before the id is built, so a
            // reading of "Ni Hao " and one of "ni hao" with the same text yield the same id and
            // trip the duplicate check.
            String reading = fields[1].toLowerCase(Locale.ROOT).trim();
            String word = LearningModel.canonical(fields[0]);
            // Builds a fresh entry only to run its validation, which throws for a reading or text
            // that fails it.
            LearningModel.Entry.fresh(reading, word).validate();
            Word row = new Word(reading, word, count.longValueExact());
            require(seen.add(row.id()), "Duplicate Rime export");
            rows.add(row);
            // Only rows with a positive count use up the profile's nativePositiveRows quota;
            // zero-count rows are limited only by the byte-size check.
            if (row.count > 0L) {
                positive++;
                require(
                        positive <= profile.nativePositiveRows,
                        "Rime export capacity exceeded"
                );
            }
        }
        return rows;
    }

    /**
     * 把 Rime 导出中相对上次观测的新增次数记到本设备名下；尚未被引擎确认的
     * 新一代词条跳过。
     */
    void observeExport(String text, String deviceID) throws Exception {
        // Parsed with the model's current profile, so the limits follow any earlier capacity
        // upgrade.
        List<Word> rows = parseExport(text, model.capacityProfile());
        RimeCheckpoint copy = copy();
        for (Word row : rows) {
            LearningModel.Entry current = copy.model.get(row.id());
            BigInteger acknowledged = applied == null
                    ? BigInteger.ZERO
                    : applied.getOrDefault(row.id(), BigInteger.ZERO);
            // Skipped rows also leave their observed count unchanged.
            if (current != null && current.generation.compareTo(acknowledged) > 0) continue;
            long previous = observed.getOrDefault(row.id(), 0L);
            // A count that fell is taken as no growth rather than a negative delta: previous 5 and
            // export 8 give delta 3, while previous 8 and export 4 give 0 and the stored count
            // drops to 4.
            long delta = row.count >= previous ? row.count - previous : 0L;
            if (delta > 0L) {
                // The device's existing count is read under the canonical device id and the delta
                // is added with a cap of 1,000,000,000; a device count of 10 plus delta 3 sets 13.
                long currentDevice = current == null
                        ? 0L
                        : current.counts.getOrDefault(LearningModel.canonical(deviceID), 0L);
                copy.model.setDeviceCount(
                        row.reading,
                        row.text,
                        deviceID,
                        Math.min(1000000000L, currentDevice + delta)
                );
            }
            copy.observed.put(row.id(), row.count);
        }
        // Zero counts are dropped because a missing key already reads back as 0 above.
        copy.observed.values().removeIf(value -> value == 0L);
        // Only model and observed are swapped in, and only after every row succeeded; applied is
        // not changed here.
        model = copy.model;
        observed = copy.observed;
    }

    void mergeRemote(String snapshot) throws Exception {
        model.merge(snapshot);
    }

    void setPinned(String reading, String text, boolean pinned, String deviceID)
            throws Exception {
        model.setPinned(reading, text, pinned, deviceID);
    }

    void resetFrequency(String reading, String text) throws Exception {
        model.resetFrequency(reading, text);
    }

    void forget(String reading, String text, BigInteger generation) throws Exception {
        model.forget(reading, text, generation);
    }

    /**
     * Lists live entries whose generation is ahead of the acknowledged one, which is zero when
     * applied is null or lacks the id; generation 2 against an acknowledged 1 is pending, 1
     * against 1 is not.
     */
    List<LearningModel.Entry> pendingResets() {
        List<LearningModel.Entry> rows = new ArrayList<>();
        for (LearningModel.Entry entry : model.entries()) {
            if (entry.deleted) continue;
            BigInteger acknowledged = applied == null
                    ? BigInteger.ZERO
                    : applied.getOrDefault(entry.id(), BigInteger.ZERO);
            if (entry.generation.compareTo(acknowledged) > 0) rows.add(entry);
        }
        return rows;
    }

    /**
     * The export is parsed before either field is assigned, so a parse failure leaves both
     * unchanged. Only positive counts become the observed baseline, and every model entry, deleted
     * ones included, has its current generation recorded as acknowledged, so pendingResets then
     * returns none of them.
     */
    void establishBaselineAfterImport(String engineExport) throws Exception {
        LinkedHashMap<String, Long> baseline = new LinkedHashMap<>();
        for (Word row : parseExport(engineExport, model.capacityProfile())) {
            if (row.count > 0L) baseline.put(row.id(), row.count);
        }
        LinkedHashMap<String, BigInteger> generations = new LinkedHashMap<>();
        for (LearningModel.Entry entry : model.entries()) {
            generations.put(entry.id(), entry.generation);
        }
        observed = baseline;
        applied = generations;
    }

    /**
     * 在副本上提升到 10000 容量并以导出内容建立基线，再合并导出中超出现有频率的
     * 次数；只有整个结果能完整编码时才返回，失败时原状态不变。
     */
    RimeCheckpoint completeImportAtCurrentCapacity(String text, String deviceID)
            throws Exception {
        RimeCheckpoint transactional = copy();
        transactional.upgradeCapacity(LearningCapacityProfiles.EXPANDED_10000);
        transactional.establishBaselineAfterImport(text);
        for (Word row : parseExport(text, LearningCapacityProfiles.EXPANDED_10000)) {
            // The baseline frequency comes from this checkpoint's model, not the upgraded copy,
            // and entries that are deleted or already at least as frequent are skipped. With an
            // original frequency of 3, an export count of 7 and a device count of 2 on the copy,
            // the device count becomes 2 + 7 - 3 = 6.
            LearningModel.Entry current = model.get(row.id());
            long baseline = current == null ? 0L : current.frequency();
            if (row.count <= baseline
                    || (current != null && current.deleted)) {
                continue;
            }
            LearningModel.Entry next = transactional.model.get(row.id());
            long device = next == null
                    ? 0L
                    : next.counts.getOrDefault(LearningModel.canonical(deviceID), 0L);
            transactional.model.setDeviceCount(
                    row.reading,
                    row.text,
                    deviceID,
                    Math.min(
                            1000000000L,
                            device + row.count - baseline
                    )
            );
        }
        // Encoding the copy is the final check; only the returned copy carries the changes, and
        // the caller adopts it.
        transactional.encode();
        return transactional;
    }

    /**
     * Produces the text fed back to the engine: a '#' header line, which parseExport skips, then
     * one text, reading, count row per entry, sorted by id so the same model always gives the same
     * output. Deleted entries are written with count -1, live entries with frequency 0 are left
     * out, and the result must fit the profile's nativeTsvBytes.
     */
    String engineImport() throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append(
                "# Private Input semantic learning snapshot; no host document "
                        + "or engine user ID\n"
        );
        List<LearningModel.Entry> rows = new ArrayList<>(model.entries());
        rows.sort(Comparator.comparing(LearningModel.Entry::id));
        for (LearningModel.Entry entry : rows) {
            entry.validate();
            if (!entry.deleted && entry.frequency() == 0L) continue;
            sb.append(entry.text)
                    .append('\t')
                    .append(entry.reading)
                    .append('\t')
                    .append(entry.deleted ? -1L : entry.frequency())
                    .append('\n');
        }
        require(
                PersonalLexicon.bytes(sb.toString())
                        <= model.capacityProfile().nativeTsvBytes,
                "Rime import too large"
        );
        return sb.toString();
    }

    String encode() throws Exception {
        // model.export() runs first and its result is discarded, so any error it raises stops
        // encoding before the key limits are checked.
        model.export();
        require(
                observed.size() <= model.capacityProfile().observedCountKeys
                        && (applied == null
                        || applied.size()
                        <= model.capacityProfile().appliedGenerationKeys),
                "Checkpoint capacity exceeded"
        );
        JSONObject observedJson = new JSONObject();
        for (Map.Entry<String, Long> e : observed.entrySet()) {
            observedJson.put(e.getKey(), e.getValue());
        }
        JSONObject root = new JSONObject()
                .put("model", model.stateObject())
                .put("observedCounts", observedJson);
        // applied is written only when non-null, so decode restores null for a checkpoint that
        // never had a baseline.
        if (applied != null) {
            JSONObject appliedJson = new JSONObject();
            for (Map.Entry<String, BigInteger> e : applied.entrySet()) {
                appliedJson.put(e.getKey(), e.getValue());
            }
            root.put("appliedGenerations", appliedJson);
        }
        String text = LosslessJson.canonical(root);
        require(PersonalLexicon.bytes(text) <= MAX_STATE_BYTES, "Checkpoint too large");
        return text;
    }

    /**
     * Limits for the observed and applied maps are taken from the profile of the model decoded
     * first.
     */
    static RimeCheckpoint decode(String text) throws Exception {
        JSONObject root = LosslessJson.object(text, MAX_STATE_BYTES);
        RimeCheckpoint decoded = new RimeCheckpoint();
        decoded.model = LearningModel.fromState(root.getJSONObject("model"));
        JSONObject observed = root.getJSONObject("observedCounts");
        require(
                observed.length() <= decoded.model.capacityProfile().observedCountKeys,
                "Checkpoint capacity exceeded"
        );
        Iterator<String> observedKeys = observed.keys();
        while (observedKeys.hasNext()) {
            String key = observedKeys.next();
            validateID(key);
            BigInteger count = LosslessJson.unsigned(observed.get(key));
            require(
                    count.compareTo(BigInteger.valueOf(1000000000L)) <= 0,
                    "Checkpoint count out of bounds"
            );
            // Keys are canonicalized after validation, and two raw keys that canonicalize to the
            // same id are rejected as duplicates instead of one overwriting the other.
            String normalized = LearningModel.canonical(key);
            require(!decoded.observed.containsKey(normalized), "Duplicate checkpoint key");
            decoded.observed.put(normalized, count.longValueExact());
        }
        // A missing or JSON-null appliedGenerations leaves applied null.
        if (root.has("appliedGenerations") && !root.isNull("appliedGenerations")) {
            JSONObject appliedJson = root.getJSONObject("appliedGenerations");
            require(
                    appliedJson.length()
                            <= decoded.model.capacityProfile().appliedGenerationKeys,
                    "Checkpoint capacity exceeded"
            );
            decoded.applied = new LinkedHashMap<>();
            Iterator<String> appliedKeys = appliedJson.keys();
            while (appliedKeys.hasNext()) {
                String key = appliedKeys.next();
                validateID(key);
                String normalized = LearningModel.canonical(key);
                require(
                        !decoded.applied.containsKey(normalized),
                        "Duplicate checkpoint key"
                );
                decoded.applied.put(
                        normalized,
                        LosslessJson.unsigned(appliedJson.get(key))
                );
            }
        }
        // Re-encoding checks the assembled checkpoint against the same limits encode uses; the
        // text is discarded.
        decoded.encode();
        return decoded;
    }

    /**
     * A valid key has exactly one U+001F separator at an index above zero, so the reading part is
     * never empty, and both parts must pass Entry validation.
     */
    private static void validateID(String id) throws Exception {
        int separator = id.indexOf('\u001f');
        require(
                separator > 0 && id.lastIndexOf('\u001f') == separator,
                "Invalid checkpoint key"
        );
        LearningModel.Entry.fresh(
                id.substring(0, separator),
                id.substring(separator + 1)
        ).validate();
    }
}
