/*
 * Reads a cloud rank file under a lock and checks its checksum, privacy generation, expiry window
 * and producer. It then turns the file into per-term scores in [0, 0.999] plus an index of deleted
 * fence generations. build merges remote model weights, fences and per-producer represented counts
 * with local entries. Terms hidden by a matching deletion score 0; others get the remote weight
 * plus a capped bonus for local counts the remote side has not yet represented. The resulting
 * immutable snapshot is usable only while valid rechecks expiry, privacy generation and three
 * consent flags.
 */
package live.linghe.privateinput;

import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/** Bounded cloud rank input. */
final class CloudLearningRankSnapshot {
  final String modelVersion;
  /**
   * Keyed by canonicalized term and value; pairs without a key score 0.0.
   */
  private final Map<String, Double> scores;
  private final Map<String, BigInteger> deletions;
  private final long expiresUptime;
  private final String privacy;

  private CloudLearningRankSnapshot(
      Map<String, Double> scores,
      Map<String, BigInteger> deletions,
      long expiresUptime,
      String privacy,
      String modelVersion) {
    this.modelVersion = modelVersion;
    // Copies, so later changes to the caller's maps do not reach the snapshot.
    this.deletions = Collections.unmodifiableMap(new HashMap<>(deletions));
    this.scores = Collections.unmodifiableMap(new HashMap<>(scores));
    this.expiresUptime = expiresUptime;
    this.privacy = privacy;
  }

  boolean valid(android.content.Context context) {
    // Compared against monotonic uptime: read converts the wall-clock window to uptime, so
    // changing the system clock cannot extend a snapshot.
    return SystemClock.elapsedRealtime() < expiresUptime
        && privacy.equals(PersonalReset.generation(context))
        && context.getSharedPreferences("sync-consent", android.content.Context.MODE_PRIVATE)
            .getBoolean("cloud-learning-enabled", false)
        && context.getSharedPreferences("sync-consent", android.content.Context.MODE_PRIVATE)
            .getBoolean("cloud-learning-rank-authorized", false)
        && context.getSharedPreferences("sync-consent", android.content.Context.MODE_PRIVATE)
            .getBoolean("cloud-learning-rank-valid", false);
  }

  double score(String term, String value) {
    // The term is lowercased and trimmed, then joined to the value with U+001F before
    // canonicalizing.
    return scores.getOrDefault(LearningModel.canonical(term.toLowerCase(Locale.ROOT).trim() + "\u001f" + value), 0.0);
  }

  BigInteger deletionGeneration(String term, String value) {
    // Null when no deleted fence exists for the pair.
    return deletions.get(LearningRelearnGate.key(term, value));
  }

  static Map<String, BigInteger> deletionIndex(JSONObject local) throws Exception {
    Map<String, BigInteger> result = new HashMap<>();
    JSONObject fences = local.getJSONObject("fences");
    for (Iterator<String> iterator = fences.keys(); iterator.hasNext(); ) {
      String key = iterator.next();
      JSONObject fence = fences.getJSONObject(key);
      // Only deleted fences are indexed; live fences are skipped.
      if (fence.getBoolean("deleted")) {
        result.put(key, CloudLearningState.number(fence, "generation"));
      }
    }
    return Collections.unmodifiableMap(result);
  }

  static CloudLearningRankSnapshot read(
      android.content.Context context, List<LearningModel.Entry> entries, String producer)
      throws Exception {
    // Only these two flags gate the file read; rank authorization is checked later, in valid.
    if (!context.getSharedPreferences("sync-consent", android.content.Context.MODE_PRIVATE)
            .getBoolean("cloud-learning-rank-valid", false)
        || !context.getSharedPreferences("sync-consent", android.content.Context.MODE_PRIVATE)
            .getBoolean("cloud-learning-enabled", false)) {
      return null;
    }
    File directory = new File(new File(context.getFilesDir(), "Shared"), "CloudLearning");
    String text =
        AppFiles.locked(
            directory,
            "state.lock",
            () ->
                AppFiles.readOptional(
                    new AtomicFile(new File(directory, "rank-v1.json")), 8388608));
    if (text == null) return null;
    JSONObject value = LosslessJson.object(text, 8388608);
    String checksum = value.getString("checksum");
    // The checksum field is removed first because the hash covers the object without it.
    value.remove("checksum");
    if (!CloudLearningCanonical.hash(value).equals(checksum)) throw new IOException("cloud rank checksum");
    String privacy = PersonalReset.generation(context);
    long expiresAt = LosslessJson.unsigned(value.get("expiresAt")).longValueExact();
    // expiresAt is in epoch seconds and must leave between 1 and 604800 seconds. For example,
    // now+3600 gives remaining 3600, and the snapshot expires 3,600,000 ms of uptime later.
    long remaining = expiresAt - System.currentTimeMillis() / 1000;
    LearningCapacityMetadata.archive(value, 1, 2);
    if (!privacy.equals(value.getString("privacy"))
        || remaining <= 0
        || remaining > 604_800
        || !PersonalLexicon.uuid(value.getString("producer")).equals(PersonalLexicon.uuid(producer))) {
      return null;
    }
    Map<String, List<LearningModel.Entry>> byProducer = new LinkedHashMap<>();
    // Only the calling producer's entries feed the scores here.
    byProducer.put(PersonalLexicon.uuid(producer), entries);
    return new CloudLearningRankSnapshot(
        build(value, byProducer),
        deletionIndex(value),
        SystemClock.elapsedRealtime() + remaining * 1_000L,
        privacy,
        value.optString("modelVersion", ""));
  }

  static Map<String, Double> build(
      JSONObject remote, Map<String, List<LearningModel.Entry>> locals) throws Exception {
    JSONObject models = remote.getJSONObject("terms");
    JSONObject fences = remote.getJSONObject("fences");
    JSONObject represented = remote.getJSONObject("represented");
    // Without a version block the legacy profile applies.
    LearningCapacityProfiles.Profile profile =
        remote.has("version")
            ? LearningCapacityMetadata.archive(remote, 1, 2)
            : LearningCapacityProfiles.LEGACY_5000;
    // Remote sizes are bounded by the chosen profile, while the producer count and each producer's
    // rows use the expanded profile.
    if (models.length() > profile.modelTermRows
        || fences.length() > profile.cloudFenceKeys
        || locals.size() > LearningCapacityProfiles.EXPANDED_10000.producersPerDevice) {
      throw new IOException("cloud rank bound");
    }
    Map<String, BigInteger> latest = new HashMap<>();
    Set<String> tombstoned = new HashSet<>();
    Map<String, Map<String, LearningModel.Entry>> byProducer = new HashMap<>();
    for (Map.Entry<String, List<LearningModel.Entry>> producer : locals.entrySet()) {
      if (producer.getValue().size() > LearningCapacityProfiles.EXPANDED_10000.producerTermRows) throw new IOException("cloud local bound");
      Map<String, LearningModel.Entry> current = new HashMap<>();
      for (LearningModel.Entry value : producer.getValue()) {
        // The same id twice within one producer throws.
        if (current.put(value.id(), value) != null) throw new IOException("cloud duplicate local row");
      }
      byProducer.put(PersonalLexicon.uuid(producer.getKey()), current);
    }
    // Across producers, the highest generation per id wins and resets the tombstone from that
    // row's deleted flag; at an equal generation any deleted row tombstones. Example: A gen 5
    // live, B gen 5 deleted, so the id is tombstoned.
    for (List<LearningModel.Entry> values : locals.values()) {
      for (LearningModel.Entry entry : values) {
        BigInteger previous = latest.get(entry.id());
        if (previous == null || entry.generation.compareTo(previous) > 0) {
          latest.put(entry.id(), entry.generation);
          if (entry.deleted) {
            tombstoned.add(entry.id());
          } else {
            tombstoned.remove(entry.id());
          }
        } else if (entry.generation.equals(previous) && entry.deleted) {
          tombstoned.add(entry.id());
        }
      }
    }
    // Scored ids are the union of local ids and remote term ids; a fence with neither gets no
    // score.
    Set<String> ids = new HashSet<>(latest.keySet());
    Iterator<String> terms = models.keys();
    while (terms.hasNext()) ids.add(terms.next());
    Map<String, Double> result = new HashMap<>();
    for (String identity : ids) {
      JSONObject fence = fences.optJSONObject(identity);
      JSONObject model = models.optJSONObject(identity);
      BigInteger fenceGeneration = fence == null ? BigInteger.ZERO : CloudLearningState.number(fence, "generation");
      BigInteger localGeneration = latest.get(identity);
      boolean fenceDeleted = fence != null && fence.optBoolean("deleted");
      // Hidden only when the local generation is at least the fence generation and either the
      // fence is deleted at that same generation or the latest local rows are tombstoned; a newer
      // fence overrides local deletes.
      boolean hidden = localGeneration != null
          && localGeneration.compareTo(fenceGeneration) >= 0
          && ((localGeneration.equals(fenceGeneration) && fenceDeleted)
              || tombstoned.contains(identity));
      long modelCount = model == null ? 0 : CloudLearningState.number(model, "weight").longValueExact();
      if (hidden) {
        result.put(identity, 0.0);
        continue;
      }
      // A local generation newer than the fence drops the remote weight; otherwise the remote
      // weight is the starting delta.
      long delta = localGeneration != null && localGeneration.compareTo(fenceGeneration) > 0 ? 0
          : modelCount;
      for (Map.Entry<String, Map<String, LearningModel.Entry>> producer : byProducer.entrySet()) {
        JSONObject represents = represented.optJSONObject(producer.getKey());
        LearningModel.Entry local = producer.getValue().get(identity);
        // Only live rows at the latest generation that are not older than the fence contribute.
        if (local == null
            || local.deleted
            || !local.generation.equals(localGeneration)
            || local.generation.compareTo(fenceGeneration) < 0) {
          continue;
        }
        JSONObject representation = represents == null ? null : represents.optJSONObject(identity);
        long representedCount = 0;
        // The represented count counts only at the same generation; otherwise the whole local
        // count is residual.
        if (representation != null
            && CloudLearningState.number(representation, "generation").equals(local.generation)) {
          Object value = representation.getJSONObject("counts").opt(PersonalLexicon.uuid(producer.getKey()));
          representedCount = value == null
              ? 0
              : LosslessJson.unsigned(value).longValueExact();
        }
        long localCount = 0;
        for (Map.Entry<String, Long> count : local.counts.entrySet()) {
          // Producer keys match case-insensitively, and the largest matching count is used.
          if (count.getKey().equalsIgnoreCase(producer.getKey())) {
            localCount = Math.max(localCount, count.getValue());
          }
        }
        long residual = Math.max(0, localCount - representedCount);
        // Example: local 7, represented 3 gives residual 4, contribution 4000; residuals above
        // 1000 are capped, and delta never exceeds 200000.
        long contribution = Math.min(1000, residual) * 1000L;
        delta = Math.min(200000, delta + contribution);
      }
      // Log scaling maps delta 0 to 0, delta 4000 to about 8.29/12.21 = 0.68, and 200000 to 1.0,
      // which is clipped to 0.999.
      result.put(identity, Math.min(0.999, Math.log1p(Math.max(0, delta)) / Math.log1p(200000)));
    }
    return result;
  }
}
