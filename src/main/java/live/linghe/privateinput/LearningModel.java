package live.linghe.privateinput;

import java.io.IOException;
import java.math.BigInteger;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class LearningModel {
    static String canonical(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFC);
    }

    static final class Version implements Comparable<Version> {
        final BigInteger sequence;
        final String device;

        Version(BigInteger sequence, String device) throws Exception {
            require(sequence.signum() >= 0 && sequence.compareTo(LosslessJson.UINT64_MAX) <= 0
                    && PersonalLexicon.bytes(device) <= 128, "Invalid logical version");
            LosslessJson.unicode(device);
            this.sequence = sequence;
            this.device = device;
        }

        static Version zero() throws Exception {
            return new Version(BigInteger.ZERO, "");
        }

        JSONObject json() throws Exception {
            return new JSONObject().put("sequence", sequence).put("device", device);
        }

        static Version decode(JSONObject object) throws Exception {
            return new Version(LosslessJson.unsigned(object.get("sequence")), PersonalLexicon.string(object, "device"));
        }

        @Override public int compareTo(Version other) {
            int value = sequence.compareTo(other.sequence);
            return value == 0 ? canonical(device).compareTo(canonical(other.device)) : value;
        }
    }

    static final class Entry {
        final String reading, text;
        final BigInteger generation;
        final boolean deleted, pinned;
        final Map<String, Long> counts;
        final Version pinVersion;

        Entry(String reading, String text, BigInteger generation, boolean deleted,
                Map<String, Long> counts, boolean pinned, Version pinVersion) throws Exception {
            this.reading = reading;
            this.text = text;
            this.generation = generation;
            this.deleted = deleted;
            this.counts = Collections.unmodifiableMap(new LinkedHashMap<>(counts));
            this.pinned = pinned;
            this.pinVersion = pinVersion;
            validate();
        }

        static Entry fresh(String reading, String text) throws Exception {
            return new Entry(reading.toLowerCase(Locale.ROOT), canonical(text),
                    BigInteger.ZERO, false, Collections.emptyMap(), false, Version.zero());
        }

        String id() { return canonical(reading + '\u001f' + text); }
        long frequency() {
            long total = 0;
            for (long count : counts.values()) total = Math.min(MAX_COUNT, total + count);
            return total;
        }

        void validate() throws Exception {
            LosslessJson.unicode(reading);
            LosslessJson.unicode(text);
            require(!reading.isEmpty() && PersonalLexicon.bytes(reading) <= 128
                    && reading.matches("[a-zA-Z ']+") && !text.isEmpty()
                    && PersonalLexicon.bytes(text) <= 1024
                    && !text.matches("(?s).*[\\u001f\\t\\n\\r\\u0000].*"), "Invalid learned entry");
            require(generation.signum() >= 0 && generation.compareTo(LosslessJson.UINT64_MAX) <= 0
                    && counts.size() <= 64, "Invalid learning generation");
            for (Map.Entry<String, Long> entry : counts.entrySet()) {
                LosslessJson.unicode(entry.getKey());
                require(!entry.getKey().isEmpty() && PersonalLexicon.bytes(entry.getKey()) <= 128
                        && entry.getValue() >= 0 && entry.getValue() <= MAX_COUNT, "Invalid learning counter");
            }
        }

        static Entry decode(JSONObject object) throws Exception {
            LinkedHashMap<String, Long> counts = new LinkedHashMap<>();
            JSONObject countObject = object.getJSONObject("counts");
            for (Iterator<String> keys = countObject.keys(); keys.hasNext(); ) {
                String key = keys.next();
                String normalized = canonical(key);
                BigInteger value = LosslessJson.unsigned(countObject.get(key));
                require(value.compareTo(BigInteger.valueOf(MAX_COUNT)) <= 0
                        && !counts.containsKey(normalized), "Invalid duplicate learning counter");
                counts.put(normalized, value.longValueExact());
            }
            require(object.get("deleted") instanceof Boolean && object.get("pinned") instanceof Boolean,
                    "Invalid learning flags");
            return new Entry(PersonalLexicon.string(object, "reading"), PersonalLexicon.string(object, "text"),
                    LosslessJson.unsigned(object.get("generation")), object.getBoolean("deleted"), counts,
                    object.getBoolean("pinned"), Version.decode(object.getJSONObject("pinVersion")));
        }

        JSONObject json() throws Exception {
            JSONObject counts = new JSONObject();
            for (Map.Entry<String, Long> entry : this.counts.entrySet()) counts.put(entry.getKey(), entry.getValue());
            return new JSONObject().put("reading", reading).put("text", text)
                    .put("generation", generation).put("deleted", deleted).put("counts", counts)
                    .put("pinned", pinned).put("pinVersion", pinVersion.json());
        }

        Entry merging(Entry other) throws Exception {
            require(id().equals(other.id()), "Learning key mismatch");
            Entry pinSource = pinVersion.compareTo(other.pinVersion) < 0 ? other : this;
            if (!generation.equals(other.generation)) {
                Entry source = generation.compareTo(other.generation) > 0 ? this : other;
                return new Entry(source.reading, source.text, source.generation, source.deleted,
                        source.counts, pinSource.pinned, pinSource.pinVersion);
            }
            LinkedHashMap<String, Long> merged = new LinkedHashMap<>(counts);
            for (Map.Entry<String, Long> entry : other.counts.entrySet()) {
                merged.put(entry.getKey(), Math.max(merged.getOrDefault(entry.getKey(), 0L), entry.getValue()));
            }
            return new Entry(reading, text, generation, deleted || other.deleted, merged,
                    pinSource.pinned, pinSource.pinVersion);
        }
    }

    static final int MAX_BYTES = 2 * 1024 * 1024;
    static final long MAX_COUNT = 1_000_000_000L;
    private LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();
    boolean learningEnabled = true;
    private PersonalLexicon.Snapshot personal;
    private LearningCapacityProfiles.Profile capacity;

    private static void require(boolean condition, String message) throws IOException {
        if (!condition) throw new IOException(message);
    }

    LearningModel(LearningCapacityProfiles.Profile profile) {
        capacity = LearningCapacityMetadata.checked(profile);
    }

    LearningModel() {
        this(LearningCapacityProfiles.LEGACY_5000);
    }

    LearningCapacityProfiles.Profile capacityProfile() { return capacity; }

    void upgradeCapacity(LearningCapacityProfiles.Profile requested) throws Exception {
        LearningCapacityProfiles.Profile target = LearningCapacityMetadata.checked(requested);
        LearningCapacityMetadata.allowMerge(target, capacity);
        LearningModel projection = copy();
        projection.capacity = target;
        projection.export();
        capacity = target;
    }

    LearningModel copy() {
        LearningModel copy = new LearningModel(capacity);
        copy.entries = new LinkedHashMap<>(entries);
        copy.personal = personal;
        copy.learningEnabled = learningEnabled;
        return copy;
    }

    List<Entry> entries() { return Collections.unmodifiableList(new ArrayList<>(entries.values())); }
    Entry get(String id) { return entries.get(canonical(id)); }

    private Entry get(String reading, String text) throws Exception {
        Entry fresh = Entry.fresh(reading, text);
        return entries.getOrDefault(fresh.id(), fresh);
    }

    private void put(Entry entry) throws Exception {
        require(entries.containsKey(entry.id()) || entries.size() < capacity.termRows,
                "Learning capacity exceeded");
        entries.put(entry.id(), entry);
    }

    void record(String reading, String text, String candidate) throws Exception {
        if (!learningEnabled) return;
        Entry entry = get(reading, text);
        if (entry.deleted) return;
        LinkedHashMap<String, Long> counts = new LinkedHashMap<>(entry.counts);
        String key = canonical(candidate);
        counts.put(key, Math.min(MAX_COUNT, counts.getOrDefault(key, 0L) + 1));
        put(new Entry(entry.reading, entry.text, entry.generation, false, counts, entry.pinned, entry.pinVersion));
    }

    void setDeviceCount(String reading, String text, String candidate, long count) throws Exception {
        if (!learningEnabled) return;
        require(count >= 0 && count <= MAX_COUNT, "Learning counter out of bounds");
        Entry entry = get(reading, text);
        if (entry.deleted) return;
        LinkedHashMap<String, Long> counts = new LinkedHashMap<>(entry.counts);
        String key = canonical(candidate);
        counts.put(key, Math.max(counts.getOrDefault(key, 0L), count));
        put(new Entry(entry.reading, entry.text, entry.generation, false, counts, entry.pinned, entry.pinVersion));
    }

    void remove(String id) throws Exception {
        Entry entry = get(id);
        if (entry != null) put(new Entry(entry.reading, entry.text, entry.generation, true,
                entry.counts, entry.pinned, entry.pinVersion));
    }

    void setPinned(String reading, String text, boolean pinned, String device) throws Exception {
        Entry entry = get(reading, text);
        require(!entry.deleted, "Cannot pin deleted entry");
        BigInteger maximum = BigInteger.ZERO;
        for (Entry value : entries.values()) maximum = maximum.max(value.pinVersion.sequence);
        require(maximum.compareTo(LosslessJson.UINT64_MAX) < 0, "Pin version exhausted");
        put(new Entry(entry.reading, entry.text, entry.generation, false, entry.counts,
                pinned, new Version(maximum.add(BigInteger.ONE), device)));
    }

    void resetFrequency(String reading, String text) throws Exception {
        resetFrequency(reading, text, BigInteger.ZERO);
    }

    void resetFrequency(String reading, String text, BigInteger floor) throws Exception {
        Entry entry = get(reading, text);
        BigInteger maximum = entry.generation.max(floor);
        require(maximum.compareTo(LosslessJson.UINT64_MAX) < 0, "Reset generation exhausted");
        put(new Entry(entry.reading, entry.text, maximum.add(BigInteger.ONE), false,
                Collections.emptyMap(), entry.pinned, entry.pinVersion));
    }

    void forget(String reading, String text, BigInteger floor) throws Exception {
        Entry entry = get(reading, text);
        BigInteger maximum = entry.generation.max(floor == null ? BigInteger.ZERO : floor);
        require(maximum.compareTo(LosslessJson.UINT64_MAX) < 0, "Forget generation exhausted");
        put(new Entry(entry.reading, entry.text, maximum.add(BigInteger.ONE), true,
                Collections.emptyMap(), entry.pinned, entry.pinVersion));
    }

    void claimControl(String reading, String text, String source) throws Exception {
        Entry entry = get(reading, text);
        LinkedHashMap<String, Long> counts = new LinkedHashMap<>(entry.counts);
        counts.put(canonical(source), counts.getOrDefault(canonical(source), 0L));
        Version pinVersion = entry.pinVersion;
        boolean pinned = entry.pinned;
        if (entry.deleted && pinned) {
            BigInteger maximum = BigInteger.ZERO;
            for (Entry value : entries.values()) maximum = maximum.max(value.pinVersion.sequence);
            require(maximum.compareTo(LosslessJson.UINT64_MAX) < 0, "Pin version exhausted");
            pinVersion = new Version(maximum.add(BigInteger.ONE), source);
            pinned = false;
        }
        put(new Entry(entry.reading, entry.text, entry.generation, entry.deleted, counts, pinned, pinVersion));
    }

    boolean selectedAgain(String reading, String text, String candidate, BigInteger generation,
            boolean whenAdvanced) throws Exception {
        if (!learningEnabled) return false;
        Entry entry = get(reading, text);
        if (!entry.deleted && (!whenAdvanced || entry.generation.compareTo(generation) > 0)) return false;
        BigInteger nextGeneration = entry.generation.max(generation);
        require(nextGeneration.compareTo(LosslessJson.UINT64_MAX) < 0, "Restore generation exhausted");
        put(new Entry(entry.reading, entry.text, nextGeneration.add(BigInteger.ONE),
                false, Collections.singletonMap(canonical(candidate), 1L), entry.pinned, entry.pinVersion));
        return true;
    }

    void restore(String id) throws Exception {
        Entry entry = get(id);
        if (entry != null && entry.deleted) {
            require(entry.generation.compareTo(LosslessJson.UINT64_MAX) < 0, "Restore generation exhausted");
            put(new Entry(entry.reading, entry.text, entry.generation.add(BigInteger.ONE), false,
                    Collections.emptyMap(), entry.pinned, entry.pinVersion));
        }
    }

    String export() throws Exception {
        require(entries.size() <= capacity.termRows, "Learning capacity exceeded");
        ArrayList<String> ids = new ArrayList<>(entries.keySet());
        Collections.sort(ids);
        JSONArray values = new JSONArray();
        for (String id : ids) {
            Entry entry = entries.get(id);
            entry.validate();
            values.put(entry.json());
        }
        JSONObject root = new JSONObject()
                .put("version", LearningCapacityMetadata.legacy(capacity) ? 1 : 2)
                .put("schemaID", "private_pinyin")
                .put("entries", values);
        if (!LearningCapacityMetadata.legacy(capacity)) {
            root.put("capacity_profile", LearningCapacityMetadata.encode(capacity));
        }
        if (personal != null) root.put("personalLexicon", personal.synchronizationObject());
        String output = LosslessJson.canonical(root);
        require(PersonalLexicon.bytes(output) <= capacity.learningArchiveBytes,
                "Learning archive too large");
        return output;
    }

    void merge(String archive) throws Exception {
        JSONObject root = LosslessJson.object(archive, capacity.learningArchiveBytes);
        LearningCapacityProfiles.Profile tier = LearningCapacityMetadata.archive(
                root, 1, 2);
        LearningCapacityMetadata.allowMerge(capacity, tier);
        require(PersonalLexicon.string(root, "schemaID").equals("private_pinyin"),
                "Incompatible learning schema");
        JSONArray values = root.getJSONArray("entries");
        require(values.length() <= tier.termRows, "Learning capacity exceeded");
        LearningModel projection = copy();
        HashSet<String> seen = new HashSet<>();
        for (int index = 0; index < values.length(); index++) {
            Entry incoming = Entry.decode(values.getJSONObject(index));
            require(seen.add(incoming.id()), "Duplicate learned entry");
            Entry current = projection.entries.get(incoming.id());
            if (current != null) incoming = current.merging(incoming);
            projection.put(incoming);
        }
        if (root.has("personalLexicon") && !root.isNull("personalLexicon")) {
            PersonalLexicon.Snapshot imported = PersonalLexicon.decodeSynchronized(root.getJSONObject("personalLexicon"));
            projection.personal = PersonalLexicon.combine(projection.personal == null ? PersonalLexicon.empty() : projection.personal, imported);
        }
        projection.export();
        entries = projection.entries;
        personal = projection.personal;
    }

    void mergePersonalLexicon(String archive) throws Exception {
        LearningModel projection = copy();
        PersonalLexicon.Snapshot imported = PersonalLexicon.decodeSynchronized(LosslessJson.object(archive, 512 * 1024));
        projection.personal = PersonalLexicon.combine(projection.personal == null ? PersonalLexicon.empty() : projection.personal, imported);
        projection.export();
        personal = projection.personal;
    }

    String personalSnapshot() throws Exception { return personal == null ? null : personal.synchronizationObject().toString(); }

    JSONObject stateObject() throws Exception {
        JSONObject object = new JSONObject();
        for (Map.Entry<String, Entry> entry : entries.entrySet()) object.put(entry.getKey(), entry.getValue().json());
        JSONObject model = new JSONObject().put("entries", object).put("learningEnabled", learningEnabled);
        if (personal != null) model.put("personalLexicon", personal.synchronizationObject());
        return LearningCapacityMetadata.legacy(capacity) ? model :
                new JSONObject().put("capacity_profile", LearningCapacityMetadata.encode(capacity))
                        .put("profiled_model", model);
    }

    static LearningModel fromState(JSONObject state) throws Exception {
        LearningCapacityProfiles.Profile profile = LearningCapacityProfiles.LEGACY_5000;
        if (state.has("capacity_profile") || state.has("profiled_model")) {
            require(state.length() == 2 && state.has("capacity_profile")
                    && state.has("profiled_model"), "Invalid profiled model state");
            profile = LearningCapacityMetadata.decode(state.getJSONObject("capacity_profile"));
            require(profile == LearningCapacityProfiles.EXPANDED_10000,
                    "Invalid profiled model wrapper");
            state = state.getJSONObject("profiled_model");
        }
        require(state.get("learningEnabled") instanceof Boolean, "Invalid learning consent");
        LearningModel model = new LearningModel(profile);
        model.learningEnabled = state.getBoolean("learningEnabled");
        JSONObject object = state.getJSONObject("entries");
        require(object.length() <= profile.termRows, "Learning capacity exceeded");
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Entry entry = Entry.decode(object.getJSONObject(key));
            require(canonical(key).equals(entry.id()) && !model.entries.containsKey(entry.id()),
                    "Invalid learned dictionary key");
            model.put(entry);
        }
        if (state.has("personalLexicon") && !state.isNull("personalLexicon")) model.personal = PersonalLexicon.decodeSynchronized(state.getJSONObject("personalLexicon"));
        model.export();
        return model;
    }
}
