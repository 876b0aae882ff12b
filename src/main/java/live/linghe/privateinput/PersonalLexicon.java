/*
 * Keeps a personal dictionary of words and phrases, each reached by a letter trigger, in a JSON
 * file under a given directory. Alongside the entries it keeps per-entry synchronization records,
 * each with a logical revision, a creation revision and a deletion flag. Every read-modify-write
 * goes through locked, which holds a class-wide monitor and an exclusive file lock, reads the
 * file, builds a new Snapshot and writes it back through AtomicFile. A Snapshot's visible entry
 * list is always derived from its records, so edits, imports and merges only change records and
 * then rebuild. Files without synchronization data get counter revisions when read, and the
 * synchronization, merge and import paths re-stamp them with this device's replica ID.
 */
package live.linghe.privateinput;

import android.icu.text.BreakIterator;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class PersonalLexicon {
    /**
     * MAX_BYTES bounds the file as read, every encoded snapshot, exports and incoming payloads.
     * MAX_ENTRIES counts visible entries, while MAX_RECORDS also counts deleted records.
     */
    static final int MAX_BYTES = 512 * 1024;
    private static final int MAX_ENTRIES = 1000;
    private static final int MAX_RECORDS = 4000;
    private static final int MAX_TEXT = 2048;
    private static final int MAX_TRIGGER = 192;
    private final File directory;
    /**
     * The generation captured here must still match at every locked call; once PersonalReset
     * reports a different one, this instance refuses all further work.
     */
    private final String epoch;
    private final AtomicFile file;

    PersonalLexicon(File root) {
        directory = root;
        epoch = PersonalReset.fileGeneration(root);
        file = new AtomicFile(new File(root, "personal-lexicon-v1.json"));
    }

    /**
     * Counts no-break and other Unicode space separators as whitespace, in addition to Java
     * whitespace.
     */
    static boolean whitespace(int value) { return Character.isWhitespace(value) || Character.isSpaceChar(value); }

    static boolean hasContent(String value) {
        for (int index = 0; index < value.length(); ) { int codePoint = value.codePointAt(index); if (!whitespace(codePoint)) return true; index += Character.charCount(codePoint); }
        return false;
    }

    /**
     * Lower-cases, maps ü to v, turns apostrophes into spaces, drops leading and trailing
     * whitespace and collapses inner runs to one space. For example, "  Ling'HE " becomes "ling
     * he".
     */
    static String normalize(String value) {
        value = value.toLowerCase(Locale.ROOT).replace("ü", "v").replace('\'', ' ');
        StringBuilder builder = new StringBuilder(); boolean pending = false;
        for (int index = 0; index < value.length(); ) {
            int codePoint = value.codePointAt(index); index += Character.charCount(codePoint);
            if (whitespace(codePoint)) { pending = builder.length() > 0; continue; }
            if (pending) builder.append(' ');
            builder.appendCodePoint(codePoint); pending = false;
        }
        value = builder.toString(); return value;
    }

    /**
     * Accepts only the canonical hyphenated form, in either case, and returns it upper-cased, so
     * differently cased IDs compare equal after this call.
     */
    static String uuid(String value) { java.util.UUID parsed = java.util.UUID.fromString(value); if (!parsed.toString().equalsIgnoreCase(value)) throw new IllegalArgumentException("Invalid UUID"); return parsed.toString().toUpperCase(Locale.ROOT); }

    // Maps letters to phone keypad digits; any other character yields an empty code.
    static String code(String value) {
        // Digits 2 to 9 pass through unchanged, so typed keypad digits and letters encode alike:
        // "ling" and "5464" both give 5464.
        StringBuilder builder = new StringBuilder();
        for (char character : value.toLowerCase(Locale.ROOT).toCharArray()) {
            if (character >= '2' && character <= '9') { builder.append(character); continue; }
            if (character < 'a' || character > 'z') return "";
            char digit = character <= 'c' ? '2' : character <= 'f' ? '3' : character <= 'i' ? '4' : character <= 'l' ? '5' : character <= 'o' ? '6' : character <= 's' ? '7' : character <= 'v' ? '8' : '9';
            builder.append(digit);
        }
        return builder.toString();
    }

    static String string(JSONObject object, String key) throws Exception { Object value = object.get(key); require(value instanceof String, "Invalid string field"); return (String) value; }
    static boolean version(JSONObject object) throws Exception { return LosslessJson.unsigned(object.get("version")).equals(BigInteger.ONE); }
    /**
     * Counts user-perceived characters, so a base letter plus combining marks, or an emoji
     * sequence, counts as one.
     */
    static int graphemes(String value) { BreakIterator iterator = BreakIterator.getCharacterInstance(Locale.ROOT); iterator.setText(value); int count = 0; while (iterator.next() != BreakIterator.DONE) count++; return count; }
    static int bytes(String value) { return value.getBytes(StandardCharsets.UTF_8).length; }
    static void require(boolean condition, String message) throws IOException { if (!condition) throw new IOException(message); }
    static Snapshot empty() throws Exception { return new Snapshot(new LinkedHashMap<>()); }

    private interface Locked<T> { T run() throws Exception; }

    /**
     * The monitor serializes threads in this process and the file lock serializes processes. The
     * generation check runs before mkdirs, so a stale instance fails without recreating the
     * directory.
     */
    private <T> T locked(Locked<T> action) throws Exception {
        synchronized (PersonalLexicon.class) {
            require(epoch.equals(PersonalReset.fileGeneration(directory)), "个人资料已重置");
            require(directory.isDirectory() || directory.mkdirs(), "无法打开个人词库");
            try (java.io.RandomAccessFile raw = new java.io.RandomAccessFile(new File(directory, "personal-lexicon.lock"), "rw");
                 java.nio.channels.FileLock ignored = raw.getChannel().lock()) {
                return action.run();
            }
        }
    }

    Snapshot load() throws Exception {
        return locked(this::read);
    }

    /**
     * AtomicFile can restore from its backup, so a lone backup file still counts as stored data
     * and is not treated as an empty lexicon.
     */
    private Snapshot read() throws Exception {
        if (!file.getBaseFile().exists() && !new File(file.getBaseFile().getPath() + ".bak").exists()) return empty();
        try (InputStream input = file.openRead()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int count;
            // The size is checked before each append, so the buffer never exceeds MAX_BYTES. The
            // read stops when read returns -1.
            while ((count = input.read(buffer)) > 0) { require(output.size() + count <= MAX_BYTES, "个人词库文件过大"); output.write(buffer, 0, count); }
            // REPORT makes invalid UTF-8 throw instead of being replaced with substitute
            // characters.
            String value = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(java.nio.ByteBuffer.wrap(output.toByteArray())).toString();
            return decodeLocal(value);
        }
    }

    /**
     * On any failure the partial temporary file is discarded, leaving the previous file intact.
     */
    private void write(Snapshot snapshot) throws Exception { FileOutputStream output = null; byte[] bytes = snapshot.encode().getBytes(StandardCharsets.UTF_8); try { output = file.startWrite(); output.write(bytes); file.finishWrite(output); } catch (Exception error) { if (output != null) file.failWrite(output); throw error; } }

    /**
     * An immutable dictionary entry whose kind is "word" or "phrase". text is what gets inserted
     * and trigger is the space-separated letters that find it.
     */
    static final class Entry {
        final String id;
        final String kind;
        final String text;
        final String trigger;

        /**
         * The ID is canonicalized to upper case here, and an invalid ID throws
         * IllegalArgumentException.
         */
        Entry(String id, String kind, String text, String trigger) { this.id = uuid(id); this.kind = kind; this.text = text; this.trigger = trigger; }
        /**
         * Only the trigger is normalized. The text is kept exactly as given and is checked later
         * by validate.
         */
        static Entry create(String kind, String text, String trigger) { return new Entry(java.util.UUID.randomUUID().toString(), kind, text, normalize(trigger)); }
        /**
         * Passing null skips the syllable-list check, so stored or received data is held only to
         * the structural rules.
         */
        static Entry decode(JSONObject value) throws Exception { Entry entry = new Entry(string(value, "id"), string(value, "kind"), string(value, "text"), string(value, "trigger")); entry.validate(null); return entry; }
        JSONObject json() throws Exception { return new JSONObject().put("id", id).put("kind", kind).put("text", text).put("trigger", trigger); }
        /**
         * The key identifies duplicate content: it joins kind, trigger and NFC-normalized text
         * with a unit separator, so composed and decomposed forms of the same text collide.
         */
        String key() { return kind + '\u001f' + trigger + '\u001f' + Normalizer.normalize(text, Normalizer.Form.NFC); }
        /**
         * Requires both the same ID and the same content. An edit keeps the ID but changes the
         * key.
         */
        boolean same(Entry other) { return other != null && id.equals(other.id) && key().equals(other.key()); }

        /**
         * Checks text for non-blank content, at most MAX_TEXT UTF-8 bytes, well-formed surrogates,
         * and no control or format characters other than newline and tab. Word triggers must be at
         * most 32 syllables of up to 8 letters each. Phrase triggers must be a single group of 2
         * to 16 letters.
         */
        void validate(Set<String> validSyllables) throws Exception {
            require((kind.equals("word") || kind.equals("phrase")) && hasContent(text) && bytes(text) <= MAX_TEXT, "内容不符合词条格式");
            for (int index = 0; index < text.length(); ) {
                char character = text.charAt(index);
                // A low surrogate on its own, or a high surrogate not followed by a low one, fails
                // here.
                if (Character.isSurrogate(character)) require(Character.isHighSurrogate(character) && index + 1 < text.length() && Character.isLowSurrogate(text.charAt(index + 1)), "内容包含无效字符");
                int codePoint = text.codePointAt(index);
                int type = Character.getType(codePoint);
                require((type != Character.CONTROL && type != Character.FORMAT) || codePoint == '\n' || codePoint == '\t', "内容不能包含控制字符");
                index += Character.charCount(codePoint);
            }
            // The trigger must already be in normalized form, so a stray capital letter or doubled
            // space is rejected rather than silently fixed.
            require(trigger.equals(normalize(trigger)) && !trigger.isEmpty() && bytes(trigger) <= MAX_TRIGGER && trigger.matches("[a-z]+(?: [a-z]+)*"), "请输入字母或拼音");
            String[] parts = trigger.split(" ");
            if (kind.equals("word")) {
                // Words are limited to 96 letters in total and 64 grapheme clusters of text, and
                // must fit on one line without tabs.
                require(parts.length <= 32 && trigger.replace(" ", "").length() <= 96 && graphemes(text) <= 64 && !text.contains("\n") && !text.contains("\t"), "个人词条过长");
                for (String syllable : parts) { require(syllable.length() <= 8, "拼音音节过长"); if (validSyllables != null) require(validSyllables.contains(syllable), "请按音节填写拼音，例如 ling he"); }
            } else require(parts.length == 1 && trigger.length() >= 2 && trigger.length() <= 16, "短语缩写请输入 2–16 个字母");
        }
    }

    /**
     * Orders revisions by sequence, then by device ID string, so two devices never tie unless they
     * share an ID.
     */
    private static final class Revision implements Comparable<Revision> {
        final BigInteger sequence;
        final String device;
        Revision(long sequence, String device) {
            this(BigInteger.valueOf(sequence), device);
        }
        Revision(BigInteger sequence, String device) {
            // Sequences range from 1 to the unsigned 64-bit maximum. Zero is reserved as the
            // starting point for finding the highest sequence.
            if (sequence.signum() < 1 || sequence.compareTo(LosslessJson.UINT64_MAX) > 0) throw new IllegalArgumentException("Invalid logical revision");
            // The device ID is only validated; it is stored as given.
            this.sequence = sequence; uuid(device); this.device = device;
        }
        static Revision decode(JSONObject value) throws Exception { return new Revision(LosslessJson.unsigned(value.get("sequence")), string(value, "device")); }
        JSONObject json() throws Exception { return new JSONObject().put("sequence", sequence).put("device", device); }
        @Override public int compareTo(Revision other) { int result = sequence.compareTo(other.sequence); return result == 0 ? device.compareTo(other.device) : result; }
    }

    /**
     * A deleted record keeps its entry, so the deletion still carries the ID and content it
     * removes when synchronized.
     */
    private static final class Record {
        final Entry entry; final boolean deleted; final Revision revision; final Revision created;
        Record(Entry entry, boolean deleted, Revision revision, Revision created) { this.entry = entry; this.deleted = deleted; this.revision = revision; this.created = created; }
        JSONObject json() throws Exception { return new JSONObject().put("entry", entry.json()).put("deleted", deleted).put("revision", revision.json()).put("created", created.json()); }
        boolean same(Record other) { return entry.same(other.entry) && deleted == other.deleted && revision.compareTo(other.revision) == 0 && created.compareTo(other.created) == 0; }
    }

    /**
     * Holds every record, including deletions, keyed by upper-case entry ID. entries is the
     * visible subset in creation order.
     */
    static final class Snapshot {
        final List<Entry> entries;
        private final LinkedHashMap<String, Record> records;
        /**
         * Set only by decode when the input had no synchronization object. It marks revisions that
         * still need re-stamping by seedLegacy.
         */
        private boolean seededFromLegacy = false;
        Snapshot(LinkedHashMap<String, Record> records) throws Exception { this.records = records; entries = Collections.unmodifiableList(materialize(records)); }
        List<Entry> matches(String query, boolean abbreviation) { ArrayList<Entry> result = new ArrayList<>(); for (Entry entry : entries) if (matchesEntry(entry, query, abbreviation)) result.add(entry); return result; }
        List<Entry> removed() { ArrayList<Entry> values = new ArrayList<>(); for (Record record : records.values()) if (record.deleted) values.add(record.entry); return values; }
        JSONObject synchronizationObject() throws Exception { JSONObject map = new JSONObject(); for (Map.Entry<String, Record> item : records.entrySet()) map.put(item.getKey(), item.getValue().json()); return new JSONObject().put("version", 1).put("records", map); }

        /**
         * Produces the stored file format, with entries and records side by side. Callers also use
         * it purely to enforce the MAX_BYTES limit.
         */
        String encode() throws Exception {
            JSONArray array = new JSONArray(); for (Entry entry : entries) array.put(entry.json());
            JSONObject map = new JSONObject(); for (Map.Entry<String, Record> item : records.entrySet()) map.put(item.getKey(), item.getValue().json());
            String value = new JSONObject().put("version", 1).put("entries", array).put("synchronization", new JSONObject().put("version", 1).put("records", map)).toString();
            require(bytes(value) <= MAX_BYTES, "个人词库已达到容量上限");
            return value;
        }
    }

    /**
     * Without shorthand, the query, minus spaces and apostrophes, must equal the trigger letters
     * exactly. Queries that are empty after normalization, or longer than 192 characters, never
     * match.
     */
    static boolean matchesEntry(Entry entry, String query, boolean shorthand) {
        String compact = normalize(query).replace(" ", ""); if (compact.isEmpty() || compact.length() > MAX_TRIGGER) return false;
        if (!shorthand) return compact.equals(entry.trigger.replace(" ", ""));
        // Compares keypad codes, so "546443" matches trigger "ling he", whose letters encode the
        // same way.
        if (!code(compact).equals(code(entry.trigger.replace(" ", "")))) return false;
        // Each leading all-letter field of the raw query must equal the word syllable at the same
        // position. For "ling'he", "ling" and "he" are checked, and checking stops at the first
        // field with digits or other characters.
        int index = 0; for (String field : query.split("'")) { if (!field.matches("[a-zA-Z]+")) break; if (!(entry.kind.equals("word") && index < entry.trigger.split(" ").length && entry.trigger.split(" ")[index].equals(field.toLowerCase(Locale.ROOT)))) return false; index++; }
        return true;
    }

    /**
     * Rebuilds the record map from a synchronization object. It requires each map key to equal its
     * entry's canonical upper-case ID, a creation sequence no later than the revision sequence,
     * and a genuine Boolean deletion flag.
     */
    private static LinkedHashMap<String, Record> syncRecords(JSONObject source) throws Exception {
        require(version(source), "不支持的同步资料版本"); JSONObject map = source.getJSONObject("records"); require(map.length() <= MAX_RECORDS, "个人词条历史过多");
        LinkedHashMap<String, Record> result = new LinkedHashMap<>(); Iterator<String> keys = map.keys();
        while (keys.hasNext()) {
            String key = keys.next(); JSONObject value = map.getJSONObject(key); Entry entry = Entry.decode(value.getJSONObject("entry"));
            require(key.equals(entry.id), "Invalid record ID"); Revision revision = Revision.decode(value.getJSONObject("revision")), created = Revision.decode(value.getJSONObject("created"));
            require(created.sequence.compareTo(revision.sequence) <= 0, "Invalid creation revision");
            require(value.get("deleted") instanceof Boolean, "Invalid deletion flag");
            result.put(key, new Record(entry, value.getBoolean("deleted"), revision, created));
        }
        return result;
    }

    /**
     * Encoding here rejects payloads whose rebuilt snapshot exceeds MAX_BYTES.
     */
    static Snapshot decodeSynchronized(JSONObject source) throws Exception { Snapshot snapshot = new Snapshot(syncRecords(source)); snapshot.encode(); return snapshot; }

    static Snapshot combine(Snapshot current, Snapshot incoming) throws Exception {
        LinkedHashMap<String, Record> merged = new LinkedHashMap<>(current.records);
        for (Map.Entry<String, Record> item : incoming.records.entrySet()) {
            // An unknown ID is added. The same revision must carry an identical record. At equal
            // sequences with different devices, a deletion wins over a live record. Otherwise the
            // higher revision wins. For example, a local record at (5, A) and an incoming deletion
            // at (5, B) yield the deletion whatever the order of A and B.
            Record old = merged.get(item.getKey()), next = item.getValue();
            if (old == null) merged.put(item.getKey(), next);
            else if (old.revision.compareTo(next.revision) == 0) require(old.same(next), "Conflicting equal logical revision");
            else if (old.revision.sequence.equals(next.revision.sequence) && old.deleted != next.deleted) { if (next.deleted) merged.put(item.getKey(), next); }
            else if (old.revision.compareTo(next.revision) < 0) merged.put(item.getKey(), next);
        }
        Snapshot result = new Snapshot(merged); result.encode(); /* enforces the size limit */ return result;
    }

    /**
     * A legacy file is re-stamped and saved before its records are exported, so the revisions sent
     * out match what is stored.
     */
    String synchronizationSnapshot() throws Exception { return locked(() -> { Snapshot snapshot = read(); if (snapshot.seededFromLegacy) { snapshot = seedLegacy(snapshot); write(snapshot); } return new JSONObject().put("version", 1).put("records", snapshot.synchronizationObject().getJSONObject("records")).toString(); }); }

    /**
     * Creates the replica ID file on first use and reuses it afterwards. Every revision this
     * device issues carries that ID.
     */
    private String replica() throws Exception {
        AtomicFile file = new AtomicFile(new File(directory, "personal-replica-id.txt"));
        if (file.getBaseFile().exists()) return uuid(new String(file.readFully(), StandardCharsets.UTF_8));
        String value = uuid(java.util.UUID.randomUUID().toString()); FileOutputStream output = file.startWrite();
        try { output.write(value.getBytes(StandardCharsets.UTF_8)); file.finishWrite(output); return value; } catch (Exception error) { file.failWrite(output); throw error; }
    }

    /**
     * Renumbers legacy records 1, 2, 3 and so on in creation order under this device's ID, using
     * each new revision as both revision and creation.
     */
    private Snapshot seedLegacy(Snapshot snapshot) throws Exception {
        if (!snapshot.seededFromLegacy) return snapshot; String device = replica(); LinkedHashMap<String, Record> result = new LinkedHashMap<>(); long counter = 0;
        ArrayList<Record> values = new ArrayList<>(snapshot.records.values()); values.sort((left, right) -> left.created.compareTo(right.created));
        for (Record record : values) { Revision revision = new Revision(++counter, device); result.put(record.entry.id, new Record(record.entry, false, revision, revision)); }
        return new Snapshot(result);
    }

    Snapshot merge(String payload) throws Exception { return mergeState(decode(payload)); }

    /**
     * Legacy data is written even when the merge changes nothing, so that its re-stamped revisions
     * persist. Otherwise a write happens only when the merged encoding differs from the local one.
     */
    private Snapshot mergeState(Snapshot incoming) throws Exception {
        return locked(() -> {
            Snapshot current = read(), seeded = seedLegacy(current), merged = combine(seeded, incoming); String encoded = merged.encode();
            if (current.seededFromLegacy || !seeded.encode().equals(encoded)) write(merged); return merged;
        });
    }

    /**
     * Accepts the records-only format produced by synchronizationSnapshot, not the export format
     * that merge takes.
     */
    Snapshot mergeSynchronized(String payload) throws Exception { return mergeState(decodeSynchronized(LosslessJson.object(payload, MAX_BYTES))); }

    /**
     * Issues one revision above the highest sequence in any record, deleted ones included, so the
     * change outranks everything this snapshot has seen.
     */
    private static Snapshot change(Snapshot current, Entry entry, boolean deleted, String device) throws Exception {
        BigInteger highestSequence = BigInteger.ZERO;
        for (Record record : current.records.values()) highestSequence = highestSequence.max(record.revision.sequence);
        require(highestSequence.compareTo(LosslessJson.UINT64_MAX) < 0, "Logical revision limit reached");
        Revision revision = new Revision(highestSequence.add(BigInteger.ONE), device);
        LinkedHashMap<String, Record> next = new LinkedHashMap<>(current.records); Record old = next.get(entry.id);
        // When an existing entry changes, other live records with the old content are deleted
        // under the same revision. Otherwise a duplicate hidden by materialize would reappear in
        // its place.
        if (old != null) for (Map.Entry<String, Record> item : current.records.entrySet()) { Record peer = item.getValue(); if (!item.getKey().equals(entry.id) && !peer.deleted && peer.entry.key().equals(old.entry.key())) next.put(item.getKey(), new Record(peer.entry, true, revision, peer.created)); }
        // The creation revision of an existing record is kept, so an edited entry keeps its place
        // in the list.
        next.put(entry.id, new Record(entry, deleted, revision, old == null ? revision : old.created));
        Snapshot snapshot = new Snapshot(next); snapshot.encode(); return snapshot;
    }

    /**
     * Resubmitting an identical entry returns the current snapshot without writing. The same
     * content under a different ID is rejected as a duplicate.
     */
    Snapshot upsert(Entry entry, Set<String> validSyllables) throws Exception {
        entry.validate(validSyllables);
        return locked(() -> {
            Snapshot current = read();
            for (Entry other : current.entries) { if (other.same(entry)) return current; require(other.id.equals(entry.id) || !other.key().equals(entry.key()), "词条已存在"); }
            Snapshot next = change(current, entry, false, replica()); write(next); return next;
        });
    }

    /**
     * An unknown ID leaves the lexicon unchanged. A known one is stored as a deletion, so
     * synchronization can carry it to other devices.
     */
    Snapshot remove(String id) throws Exception {
        return locked(() -> {
            Snapshot current = read(); Record old = current.records.get(uuid(id)); if (old == null) return current;
            Snapshot next = change(current, old.entry, true, replica()); write(next); return next;
        });
    }

    /**
     * Exports only the visible entries, without synchronization records, and applies the same size
     * limit as the stored file.
     */
    String exportEntries() throws Exception {
        Snapshot snapshot = load(); JSONArray array = new JSONArray(); for (Entry entry : snapshot.entries) array.put(entry.json());
        String value = new JSONObject().put("version", 1).put("entries", array).toString(); require(bytes(value) <= MAX_BYTES, "个人词库文件过大"); return value;
    }

    /**
     * Validation with the syllable list happens before taking the lock. Imported entries whose ID
     * or content already exists visibly are skipped rather than rejected.
     */
    Snapshot importEntries(String payload, Set<String> validSyllables) throws Exception {
        Snapshot imported = decode(payload); for (Entry entry : imported.entries) entry.validate(validSyllables);
        return locked(() -> {
            Snapshot current = read(); HashSet<String> ids = new HashSet<>(), keys = new HashSet<>();
            for (Entry entry : current.entries) { ids.add(entry.id); keys.add(entry.key()); }
            ArrayList<Entry> additions = new ArrayList<>();
            // Adding each accepted entry's ID and key to the sets also stops later imports from
            // clashing with earlier ones in the same batch.
            for (Entry entry : imported.entries) if (!ids.contains(entry.id) && !keys.contains(entry.key())) { additions.add(entry); ids.add(entry.id); keys.add(entry.key()); }
            if (additions.isEmpty()) return current;
            Snapshot seeded = seedLegacy(current); require(seeded.entries.size() + additions.size() <= MAX_ENTRIES, "个人词条过多");
            BigInteger highestSequence = BigInteger.ZERO; for (Record record : seeded.records.values()) highestSequence = highestSequence.max(record.revision.sequence);
            require(highestSequence.add(BigInteger.valueOf(additions.size())).compareTo(LosslessJson.UINT64_MAX) <= 0, "Logical revision limit reached");
            String device = replica(); LinkedHashMap<String, Record> next = new LinkedHashMap<>(seeded.records);
            // Additions get consecutive sequences after the highest existing one. An ID that
            // matches a deleted record revives it and keeps its original creation revision.
            for (Entry entry : additions) { Record old = next.get(entry.id); highestSequence = highestSequence.add(BigInteger.ONE); Revision revision = new Revision(highestSequence, device); next.put(entry.id, new Record(entry, false, revision, old == null ? revision : old.created)); }
            Snapshot result = new Snapshot(next); result.encode(); write(result); return result;
        });
    }

    static Snapshot decode(String payload) throws Exception {
        return decode(payload, false);
    }

    private static Snapshot decodeLocal(String payload) throws Exception {
        return decode(payload, true);
    }

    /**
     * Local reads allow duplicate content left in older files, but incoming payloads must have
     * unique IDs and unique content.
     */
    private static Snapshot decode(String payload, boolean allowLegacyDuplicates) throws Exception {
        require(bytes(payload) <= MAX_BYTES, "个人词库文件过大"); JSONObject value = LosslessJson.object(payload, MAX_BYTES); require(version(value), "不支持的个人词库版本");
        JSONArray array = value.getJSONArray("entries"); require(array.length() <= MAX_ENTRIES, "个人词条过多");
        ArrayList<Entry> legacyEntries = new ArrayList<>();
        ArrayList<Entry> allEntries = new ArrayList<>();
        HashSet<String> ids = new HashSet<>(), keys = new HashSet<>();
        for (int index = 0; index < array.length(); index++) {
            Entry entry = Entry.decode(array.getJSONObject(index));
            require(ids.add(entry.id), "词条重复");
            boolean keyAdded = keys.add(entry.key());
            require(keyAdded || allowLegacyDuplicates, "词条重复");
            allEntries.add(entry);
            if (keyAdded) legacyEntries.add(entry);
        }
        LinkedHashMap<String, Record> records = new LinkedHashMap<>(); JSONObject sync = value.optJSONObject("synchronization");
        require(!value.has("synchronization") || value.isNull("synchronization") || sync != null, "Invalid synchronization field");
        // Without synchronization data, every entry gets a revision equal to its file position
        // under a fixed device ID, so creation order matches file order.
        if (sync == null) { long counter = 0; for (Entry entry : allEntries) { Revision revision = new Revision(++counter, "00000000-0000-0000-0000-000000000001"); records.put(entry.id, new Record(entry, false, revision, revision)); } }
        else records = syncRecords(sync); Snapshot result = new Snapshot(records); result.seededFromLegacy = sync == null;
        // The entries array must equal the entries rebuilt from the records, in the same order, so
        // the two halves of a file cannot disagree.
        require(result.entries.size() == legacyEntries.size(), "词条与同步资料不一致"); for (int index = 0; index < legacyEntries.size(); index++) require(legacyEntries.get(index).same(result.entries.get(index)), "词条顺序与同步资料不一致");
        result.encode(); return result;
    }

    /**
     * Sorts by creation revision, breaking ties by ID, and keeps only the first live record for
     * each key. Each kept entry is revalidated, and the result may hold at most MAX_ENTRIES.
     */
    @SuppressWarnings("UseBulkOperation")
    private static ArrayList<Entry> materialize(Map<String, Record> records) throws Exception {
        require(records.size() <= MAX_RECORDS, "个人词条历史过多"); ArrayList<Record> ordered = new ArrayList<>(records.values());
        ordered.sort((left, right) -> { int value = left.created.compareTo(right.created); return value == 0 ? left.entry.id.compareTo(right.entry.id) : value; });
        ArrayList<Entry> result = new ArrayList<>(); HashSet<String> keys = new HashSet<>();
        for (Record record : ordered) if (!record.deleted && keys.add(record.entry.key())) { record.entry.validate(null); result.add(record.entry); }
        require(result.size() <= MAX_ENTRIES, "个人词条过多"); return result;
    }
}
