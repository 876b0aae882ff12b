/*
 * Keeps an immutable, ordered list of remembered candidate choices. Each entry holds a spelling
 * code, a normalized reading, the chosen text, its preceding context and a use count. Every
 * mutator (record, reset, migrated) copies the list, builds a new version-4 instance and validates
 * it, so callers replace whole objects rather than editing one in place. List position doubles as
 * recency: record appends the touched entry at the end, and both recency and eviction read that
 * order. Store saves the memory as canonical JSON. It reads the newer file before the legacy one
 * and rewrites under a directory lock only when the encoded text changes.
 */
package live.linghe.privateinput;

import android.util.AtomicFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Remembers chosen candidates by code, reading and preceding context. */
final class ChoiceMemory {
  /**
   * Byte cap for the v4 file on read and write; the legacy file is read with a quarter of it.
   */
  static final int MAX_BYTES = 2 * 1024 * 1024;
  static final int CAPACITY = 4096;
  /**
   * Number of newest entries left out of the eviction scan when record finds the list at CAPACITY.
   */
  private static final int PINNED = 1024;
  final int version;
  final List<Entry> entries;
  /**
   * Index of entries by exact code, filled once in the constructor, so boost scans only one code's
   * entries.
   */
  private final Map<String, List<Entry>> byCode = new HashMap<>();

  private ChoiceMemory(int version, List<Entry> entries) {
    this.version = version;
    this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
    for (Entry item : this.entries)
      byCode.computeIfAbsent(item.code, k -> new ArrayList<>()).add(item);
  }

  ChoiceMemory() {
    this(4, Collections.emptyList());
  }

  /**
   * Lowercases a reading and drops spaces and apostrophes, so "Ni' Hao" becomes "nihao"; record
   * stores this form, and boost and recency compare against it.
   */
  static String reading(String reading) {
    return reading.toLowerCase(Locale.ROOT).replace(" ", "").replace("'", "");
  }

  /**
   * Entry limit per schema version: 4096 for version 4, 512 for version 1, and 1024 for any other
   * version.
   */
  private static int limit(int version) {
    return version == 4 ? CAPACITY : version == 1 ? 512 : 1024;
  }

  /**
   * Throws IOException if the version is outside 1 to 4, the list exceeds its version's limit, or
   * any record breaks a field rule; version 1 keeps tighter code and context lengths.
   */
  void validate() throws IOException {
    if (version < 1 || version > 4 || entries.size() > limit(version))
      throw new IOException("Invalid choice schema");
    Set<String> seen = new HashSet<>();
    for (Entry item : entries) {
      LosslessJson.unicode(item.text);
      LosslessJson.unicode(item.context);
      String normalized = NineSpelling.encode(item.reading);
      // If NineSpelling cannot encode the reading, or the cost against the code comes back null,
      // distance is null and the record is rejected; versions before 3 use the plain edit cost.
      Double distance =
          normalized == null
              ? null
              : (version < 3
                  ? NineSpelling.editCost(item.code, normalized)
                  : NineSpelling.jointEditCost(item.code, normalized));
      // Duplicate key: the four fields joined by code point 31 and NFC-normalized, so records
      // differing only in Unicode composition count as the same; text itself may not contain that
      // separator.
      String identity =
          Normalizer.normalize(
              item.code + "\u001f" + item.reading + "\u001f" + item.text + "\u001f" + item.context,
              Normalizer.Form.NFC);
      if (!NineSpelling.isCode(item.code)
          || item.code.length() > (version == 1 ? 24 : 128)
          || item.reading.getBytes(StandardCharsets.UTF_8).length > 512
          || distance == null
          || item.text.isEmpty()
          || item.text.getBytes(StandardCharsets.UTF_8).length > 256
          || item.text.indexOf(31) >= 0
          || item.text.indexOf('\n') >= 0
          || item.text.indexOf('\r') >= 0
          || item.text.indexOf('\0') >= 0
          || OwnText.characters(item.context).size() > (version == 1 ? 4 : 12)
          || item.count < 1
          || item.count > 1000
          || !seen.add(identity)) throw new IOException("Invalid choice record");
    }
  }

  /**
   * Dry-runs record with weight 1 on an empty memory to report whether these values survive
   * normalization and validation; any exception, not only IOException, yields false.
   */
  static boolean canRecord(String code, String reading, String text, String context) {
    try {
      new ChoiceMemory().record(code, reading, text, context, 1, false);
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Checks the entries under the stored version's rules, then rebuilds them as version 4 and
   * revalidates, where readings are checked with the joint edit cost.
   */
  ChoiceMemory migrated() throws IOException {
    validate();
    ChoiceMemory result = new ChoiceMemory(4, entries);
    result.validate();
    return result;
  }

  /**
   * Checks the entry count against the declared version's limit before building rows, then
   * validates the whole result; version and count must be unsigned values that fit an int, or
   * intValueExact throws.
   */
  static ChoiceMemory decode(String json) throws Exception {
    JSONObject object = LosslessJson.object(json, MAX_BYTES);
    int version = LosslessJson.unsigned(object.get("version")).intValueExact();
    JSONArray array = object.getJSONArray("entries");
    if (array.length() > limit(version)) throw new IOException("Choice capacity");
    List<Entry> rows = new ArrayList<>();
    for (int index = 0; index < array.length(); index++) {
      JSONObject item = array.getJSONObject(index);
      // Each of the four text fields must be an actual JSON string, not some other value type.
      for (String key : new String[] {"code", "reading", "text", "context"})
        if (!(item.get(key) instanceof String)) throw new IOException("Invalid choice string");
      rows.add(
          new Entry(
              item.getString("code"),
              item.getString("reading"),
              item.getString("text"),
              item.getString("context"),
              LosslessJson.unsigned(item.get("count")).intValueExact()));
    }
    ChoiceMemory result = new ChoiceMemory(version, rows);
    result.validate();
    return result;
  }

  /**
   * Validates before serializing; canonical output gives one text per memory, which Store.change
   * compares to detect a real change.
   */
  String encode() throws Exception {
    validate();
    JSONArray array = new JSONArray();
    for (Entry item : entries)
      array.put(
          new JSONObject()
              .put("code", item.code)
              .put("reading", item.reading)
              .put("text", item.text)
              .put("context", item.context)
              .put("count", item.count));
    return LosslessJson.canonical(new JSONObject().put("version", version).put("entries", array));
  }

  /**
   * Code must match exactly; reading, text and context go through OwnText.equal.
   */
  private static boolean same(
      Entry item, String code, String reading, String text, String context) {
    return item.code.equals(code)
        && OwnText.equal(item.reading, reading)
        && OwnText.equal(item.text, text)
        && OwnText.equal(item.context, context);
  }

  /**
   * Adds weight (1 to 3) to the entry with these four values, or creates it, and moves it to the
   * end of the list. A rejected choice is lifted above the strongest entry sharing code, reading
   * and context. For example, with that maximum at 5 and weight 1, the new count is max(1, 5 + 3)
   * = 8. Counts cap at 1000.
   */
  ChoiceMemory record(
      String code, String reading, String text, String context, int weight, boolean rejected)
      throws Exception {
    if (weight < 1 || weight > 3) throw new IOException("Invalid strength");
    // Normalizes before any comparison, so matching and the stored entry use the same forms.
    reading = reading(reading);
    context = OwnText.preference(context);
    List<Entry> result = new ArrayList<>(entries);
    int rejectedCount = 0;
    // rejectedCount is the highest count among entries with this code, reading and context,
    // whatever their text.
    for (Entry item : entries)
      if (item.code.equals(code)
          && OwnText.equal(item.reading, reading)
          && OwnText.equal(item.context, context))
        rejectedCount = Math.max(rejectedCount, item.count);
    // An identical entry is removed and its count folded into weight, so the re-added entry lands
    // last as the most recent.
    for (int index = 0; index < result.size(); index++)
      if (same(result.get(index), code, reading, text, context)) {
        weight = Math.min(1000, result.remove(index).count + weight);
        break;
      }
    int count = rejected ? Math.min(1000, Math.max(weight, rejectedCount + 3)) : weight;
    // Scans only indexes before the pinned tail and evicts the lowest count; the earliest index
    // wins ties.
    if (result.size() >= CAPACITY) {
      // The newest entries are never evicted.
      int protectedStart = result.size() - PINNED, victim = 0;
      for (int index = 1; index < protectedStart; index++)
        if (result.get(index).count < result.get(victim).count) victim = index;
      result.remove(victim);
    }
    result.add(new Entry(code, reading, text, context, count));
    ChoiceMemory next = new ChoiceMemory(4, result);
    next.validate();
    return next;
  }

  /**
   * Drops each entry whose text matches and whose reading has the same NineSpelling encoding as
   * the given reading, so readings that differ before encoding are all removed.
   */
  ChoiceMemory reset(String text, String reading) throws Exception {
    String normalized = NineSpelling.encode(reading);
    List<Entry> next = new ArrayList<>();
    for (Entry item : entries)
      if (!(OwnText.equal(item.text, text)
          && Objects.equals(NineSpelling.encode(item.reading), normalized))) next.add(item);
    ChoiceMemory result = new ChoiceMemory(4, next);
    result.validate();
    return result;
  }

  /**
   * Scores how strongly memory favours this text for the code, reading and context; returns 0 when
   * no entry matches.
   */
  double boost(String code, String reading, String text, String context) {
    String currentReading = reading(reading), currentContext = OwnText.preference(context);
    String currentSuffix = OwnText.suffix(context, 12);
    int exact = 0, prior = 0, total = 0;
    double bestBonus = 0;
    for (Entry item : byCode.getOrDefault(code, Collections.emptyList())) {
      // Only entries with the same normalized reading and text contribute.
      if (!OwnText.equal(item.reading, currentReading) || !OwnText.equal(item.text, text)) continue;
      // total adds counts across all contexts, capped at 1000.
      total = Math.min(1000, total + item.count);
      // exact matches either the whole preference context or its last 12 characters.
      if (OwnText.equal(item.context, currentContext) || OwnText.equal(item.context, currentSuffix))
        exact = Math.max(exact, item.count);
      // prior comes from a stored context of one to four characters that ends the current context.
      if (!item.context.isEmpty()
          && OwnText.characters(item.context).size() <= 4
          && currentContext.endsWith(item.context)) prior = Math.max(prior, item.count);
      // shared counts equal characters from the end of both contexts. Two shared and a count of at
      // least two give a bonus; for example, count 2 with 3 shared gives ln 3 × 3 / 3 ≈ 1.10,
      // capped at 4.
      List<String> left = OwnText.characters(currentContext);
      List<String> right = OwnText.characters(OwnText.preference(item.context));
      int shared = 0;
      while (shared < Math.min(left.size(), right.size())
          && OwnText.equal(left.get(left.size() - 1 - shared), right.get(right.size() - 1 - shared)))
        shared++;
      if (shared >= 2 && item.count >= 2)
        bestBonus = Math.max(bestBonus, Math.min(4.0, Math.log1p(item.count) * Math.min(shared, 6) / 3.0));
    }
    // Takes the largest signal rather than a sum. Exact caps at 8 (count 3 gives ln 4 × 3 ≈ 4.16),
    // prior at 6, and total at 4, counting only from 2.
    return Math.max(
        bestBonus,
        Math.max(
            Math.min(8.0, Math.log1p(exact) * 3.0),
            Math.max(Math.min(6.0, Math.log1p(prior) * 2.5), total >= 2 ? Math.min(4.0, Math.log1p(total) * 1.2) : 0.0)));
  }

  /**
   * Returns the index of the latest matching entry, ignoring context, so a larger value means more
   * recently recorded; -1 when nothing matches.
   */
  int recency(String code, String reading, String text) {
    for (int index = entries.size() - 1; index >= 0; index--) {
      Entry item = entries.get(index);
      if (item.code.equals(code)
          && OwnText.equal(item.reading, reading(reading))
          && OwnText.equal(item.text, text)) return index;
    }
    return -1;
  }

  static final class Entry {
    final String code;
    final String reading;
    final String text;
    final String context;
    final int count;

    Entry(String code, String reading, String text, String context, int count) {
      this.code = code;
      this.reading = reading;
      this.text = text;
      this.context = context;
      this.count = count;
    }
  }

  static final class Store {
    private final File directory;
    /**
     * Generation captured at construction; change refuses to write once PersonalReset reports a
     * different one, so a Store made before a reset cannot restore old data.
     */
    private final String epoch;
    private final AtomicFile file;
    private final AtomicFile legacy;

    Store(File directory) {
      this.directory = directory;
      epoch = PersonalReset.fileGeneration(directory);
      file = new AtomicFile(new File(directory, "nine-choice-memory-v4.json"));
      legacy = new AtomicFile(new File(directory, "nine-choice-memory-v3.json"));
    }

    /**
     * Falls back to the v3 file only when the v4 file is absent, and returns an empty memory when
     * neither exists; anything read is migrated to version 4.
     */
    ChoiceMemory load() throws Exception {
      String text = AppFiles.readOptional(file, MAX_BYTES);
      if (text == null) text = AppFiles.readOptional(legacy, MAX_BYTES / 4);
      return text == null ? new ChoiceMemory() : ChoiceMemory.decode(text).migrated();
    }

    /**
     * Loads, applies and writes under the directory lock, so concurrent changes cannot overwrite
     * each other. Writes go only to the v4 file and only when the canonical text differs; after
     * the first write the legacy file is no longer read.
     */
    ChoiceMemory change(Change operation) throws Exception {
      return AppFiles.locked(directory, "choice-memory.lock", () -> {
        if (!epoch.equals(PersonalReset.fileGeneration(directory))) throw new IOException("个人资料已重置");
        ChoiceMemory before = load();
        ChoiceMemory after = operation.apply(before);
        String current = after.encode();
        if (!current.equals(before.encode())) AppFiles.write(file, current, MAX_BYTES);
        return after;
      });
    }

    /**
     * Runs inside the lock; an exception aborts the change before anything is written.
     */
    interface Change {
      ChoiceMemory apply(ChoiceMemory memory) throws Exception;
    }
  }
}
