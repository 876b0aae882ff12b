package live.linghe.privateinput;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class RecentLearning {
  static final int MAX_WORDS = 5_000;
  static final int MAX_COMPONENTS = 40_000;
  static final long MAX_COUNT = 1_000_000_000L;
  static final BigInteger MAX_VERSION = new BigInteger("18446744073709551615");

  static void require(boolean valid, String message) throws IOException {
    if (!valid) throw new IOException(message);
  }

  static String nfc(String value) { return Normalizer.normalize(value, Normalizer.Form.NFC); }
  static void unicode(String value) throws IOException { for (int index = 0; index < value.length();) { char unit = value.charAt(index); boolean surrogate = Character.isHighSurrogate(unit); if (!surrogate && Character.isLowSurrogate(unit) || surrogate && (++index >= value.length() || !Character.isLowSurrogate(value.charAt(index)))) throw new IOException("Invalid Unicode"); index++; } }
  static void name(String value) throws IOException { unicode(value); require(!value.isEmpty() && value.getBytes(StandardCharsets.UTF_8).length <= 128, "Invalid replica"); }

  private Map<String, Entry> entries = new LinkedHashMap<>();
  private LearningCapacityProfiles.Profile capacity;

  RecentLearning(LearningCapacityProfiles.Profile profile) {
    capacity = LearningCapacityMetadata.checked(profile);
  }

  RecentLearning() { this(LearningCapacityProfiles.LEGACY_5000); }

  LearningCapacityProfiles.Profile capacityProfile() { return capacity; }

  void upgradeCapacity(LearningCapacityProfiles.Profile profile) throws IOException {
    var upgraded = LearningCapacityMetadata.checked(profile);
    LearningCapacityMetadata.allowMerge(upgraded, capacity);
    require(entries.size() <= upgraded.recentTermRows, "Recent capacity exceeded");
    int total = 0;
    for (var entry : entries.values()) {
      entry.validate();
      for (var bucket : entry.buckets.values()) total += bucket.size();
      require(total <= upgraded.recentComponents, "Recent component capacity exceeded");
    }
    capacity = upgraded;
  }

  List<Entry> entries() { return Collections.unmodifiableList(new ArrayList<>(entries.values())); }

  Entry get(String reading, String text) { return entries.get(nfc(reading.toLowerCase(Locale.ROOT) + (char) 31 + text)); }

  RecentLearning copy() { var copy = new RecentLearning(capacity); copy.entries = new LinkedHashMap<>(entries); return copy; }

  void merge(RecentLearning other, Policy policy) throws IOException {
    LearningCapacityMetadata.allowMerge(capacity, other.capacity);
    merge(other.entries(), policy);
  }

  void merge(List<Entry> candidates, Policy policy) throws IOException {
    require(candidates.size() <= capacity.recentTermRows, "Recent archive oversized");
    var result = new LinkedHashMap<>(entries);
    var seen = new HashSet<String>();
    for (var entry : candidates) { entry.validate(); require(seen.add(entry.id()), "Duplicate recent entry"); var current = result.get(entry.id()); result.put(entry.id(), current == null ? entry.normalized(policy) : current.merge(entry, policy)); }
    validate(result, policy);
    entries = result;
  }

  void record(String reading, String text, String source, long delta, Integer day, Policy policy) throws IOException {
    name(source);
    require(delta >= 0 && delta <= MAX_COUNT, "Invalid recent delta");
    if (delta == 0) return;
    var fresh = Entry.fresh(reading, text);
    var word = entries.getOrDefault(fresh.id(), fresh).normalized(policy);
    if (word.deleted) return;
    var identity = nfc(source);
    var counts = new LinkedHashMap<>(word.counts);
    long oldTotal = counts.getOrDefault(identity, 0L);
    long applied = Math.min(delta, MAX_COUNT - oldTotal);
    counts.put(identity, oldTotal + applied);
    var buckets = new TreeMap<>(word.buckets);
    if (applied > 0 && day != null && policy.accepts(day)) {
      var bucket = new LinkedHashMap<>(buckets.getOrDefault(day, Map.of()));
      bucket.put(identity, bucket.getOrDefault(identity, 0L) + applied);
      buckets.put(day, bucket);
    }
    var result = new LinkedHashMap<>(entries);
    result.put(word.id(), new Entry(word.reading, word.text, word.generation, false, counts, word.pinned, word.pinVersion, buckets));
    validate(result, policy);
    entries = result;
  }

  void recordConfirmedSelection(String reading, String text, String source, Integer day, Policy policy) throws IOException {
    recordConfirmedSelections(List.of(new SelectionDelta(reading, text, source, day)), policy);
  }

  void recordConfirmedSelections(List<SelectionDelta> deltas, Policy policy) throws IOException {
    require(deltas.size() <= capacity.recentTermRows, "Recent batch oversized");
    var result = new LinkedHashMap<>(entries);
    for (var delta : deltas) {
      name(delta.replica);
      if (delta.day == null || !policy.accepts(delta.day)) continue;
      var fresh = Entry.fresh(delta.reading, delta.text);
      var word = result.getOrDefault(fresh.id(), fresh).normalized(policy);
      if (word.deleted || delta.expectedGeneration != null && !delta.expectedGeneration.equals(word.generation)) continue;
      var identity = nfc(delta.replica);
      long retainedTotal = 0;
      for (var bucket : word.buckets.values()) retainedTotal += bucket.getOrDefault(identity, 0L);
      if (retainedTotal >= MAX_COUNT) continue;
      long reducedCumulative = retainedTotal + 1L;
      var counts = new LinkedHashMap<>(word.counts);
      counts.put(identity, Math.max(counts.getOrDefault(identity, 0L), reducedCumulative));
      var buckets = new TreeMap<>(word.buckets);
      var bucket = new LinkedHashMap<>(buckets.getOrDefault(delta.day, Map.of()));
      bucket.put(identity, bucket.getOrDefault(identity, 0L) + 1L);
      buckets.put(delta.day, bucket);
      result.put(word.id(), new Entry(word.reading, word.text, word.generation, false, counts, word.pinned, word.pinVersion, buckets));
    }
    validate(result, policy);
    entries = result;
  }

  private void validate(Map<String, Entry> result, Policy policy) throws IOException {
    require(result.size() <= capacity.recentTermRows, "Recent capacity exceeded");
    int total = 0;
    for (var container : result.entrySet()) {
      var normalized = container.getValue().normalized(policy);
      container.setValue(normalized);
      normalized.validate();
      for (var bucket : normalized.buckets.entrySet()) if (policy.accepts(bucket.getKey())) total += bucket.getValue().size();
      require(total <= capacity.recentComponents, "Recent component capacity exceeded");
    }
  }

  ScoringSnapshot scoringSnapshot() { return new ScoringSnapshot(entries); }

  double score(String reading, String text, Policy policy) { return scoreEntry(get(reading, text), policy); }

  private static double scoreEntry(Entry word, Policy policy) {
    if (word == null || word.deleted) return 0;
    double cumulative = Math.log1p(word.frequency()) * 0.20 / Math.log1p(MAX_COUNT);
    double h24 = 0;
    double d30 = 0;
    if (policy != null) for (var bucket : word.buckets.entrySet()) if (policy.accepts(bucket.getKey())) {
      double age = policy.referenceDay - bucket.getKey();
      double count = 0;
      for (var value : bucket.getValue().values()) count += value;
      if (age < 7) h24 += Math.pow(2.0, -age / 2.0) * count;
      d30 += count * Math.pow(2.0, -age / 30.0);
    }
    return cumulative + 0.55 * h24 / (h24 + 4.0) + 0.25 * d30 / (d30 + 30.0);
  }

  static boolean canPublish(Set<String> required, Map<String, Set<String>> features) {
    return !required.isEmpty() && required.stream().allMatch(replica -> !replica.isEmpty() && features.getOrDefault(replica, Set.of()).contains("learning-recency-v2"));
  }

  static final class Entry {
    final String reading;
    final String text;
    final BigInteger generation;
    final boolean deleted;
    final boolean pinned;
    final Version pinVersion;
    final Map<String, Long> counts;
    final Map<Integer, Map<String, Long>> buckets;

    Entry(String reading, String text, BigInteger generation, boolean deleted, Map<String, Long> counts, boolean pinned, Version pinVersion, Map<Integer, Map<String, Long>> buckets) throws IOException {
      this.reading = reading; this.text = text; this.generation = generation; this.deleted = deleted; this.pinned = pinned; this.pinVersion = pinVersion;
      var replicas = new LinkedHashMap<String, Long>();
      for (var count : counts.entrySet()) { var key = nfc(count.getKey()); require(!replicas.containsKey(key), "Duplicate recent replica"); replicas.put(key, count.getValue()); }
      this.counts = Collections.unmodifiableMap(replicas);
      var dated = new TreeMap<Integer, Map<String, Long>>();
      for (var bucket : buckets.entrySet()) {
        var values = new LinkedHashMap<String, Long>();
        for (var count : bucket.getValue().entrySet()) { var key = nfc(count.getKey()); require(!values.containsKey(key), "Duplicate recent replica"); values.put(key, count.getValue()); }
        dated.put(bucket.getKey(), Collections.unmodifiableMap(values));
      }
      this.buckets = Collections.unmodifiableMap(dated);
      validate();
    }

    static Entry fresh(String reading, String text) throws IOException { return new Entry(reading.toLowerCase(Locale.ROOT), nfc(text), BigInteger.ZERO, false, Map.of(), false, new Version(BigInteger.ZERO, ""), Map.of()); }
    String id() { return nfc(reading + (char) 31 + text); }
    long frequency() { long result = 0; for (var count : counts.values()) result = Math.min(MAX_COUNT, result + count); return result; }

    void validate() throws IOException {
      unicode(reading);
      unicode(text);
      require(!reading.isEmpty() && reading.matches("[a-zA-Z ']+") && reading.getBytes(StandardCharsets.UTF_8).length <= 128 && !text.isEmpty() && text.getBytes(StandardCharsets.UTF_8).length <= 1024 && !text.matches("(?s).*[\\u001F\\t\\n\\r\\u0000].*"), "Invalid recent word");
      require(generation.signum() >= 0 && generation.compareTo(MAX_VERSION) <= 0 && counts.size() <= 64 && buckets.size() <= Policy.DAYS, "Invalid recent generation or size");
      for (var count : counts.entrySet()) { name(count.getKey()); require(count.getValue() >= 0 && count.getValue() <= MAX_COUNT, "Invalid cumulative count"); }
      var recent = new HashMap<String, Long>();
      for (var bucket : buckets.entrySet()) {
        require(bucket.getKey() >= 0 && bucket.getKey() <= 3_000_000 && !bucket.getValue().isEmpty() && bucket.getValue().size() <= 64, "Invalid day bucket");
        for (var count : bucket.getValue().entrySet()) {
          long previousRecent = recent.getOrDefault(count.getKey(), 0L);
          long cumulative = counts.getOrDefault(count.getKey(), -1L);
          require(count.getValue() > 0 && count.getValue() <= MAX_COUNT && previousRecent <= cumulative && count.getValue() <= cumulative - previousRecent, "Recent counts exceed cumulative");
          recent.put(count.getKey(), previousRecent + count.getValue());
        }
      }
    }

    Entry normalized(Policy policy) throws IOException { var bucketed = new TreeMap<Integer, Map<String, Long>>(); for (var bucket : buckets.entrySet()) if (policy.accepts(bucket.getKey())) bucketed.put(bucket.getKey(), bucket.getValue()); return new Entry(reading, text, generation, deleted, counts, pinned, pinVersion, bucketed); }
    Entry merge(Entry other, Policy policy) throws IOException {
      require(id().equals(other.id()), "Mismatched recent identity");
      var left = normalized(policy);
      var right = other.normalized(policy);
      int pinComparison = left.pinVersion.compareTo(right.pinVersion);
      require(pinComparison != 0 || left.pinned == right.pinned, "Forked pin version");
      var newestPin = pinComparison < 0 ? right : left;
      if (!generation.equals(other.generation)) {
        var winner = generation.compareTo(other.generation) > 0 ? left : right;
        return new Entry(winner.reading, winner.text, winner.generation, winner.deleted, winner.counts, newestPin.pinned, newestPin.pinVersion, winner.buckets);
      }
      var mergedCounts = new LinkedHashMap<>(counts);
      for (var count : other.counts.entrySet()) mergedCounts.put(count.getKey(), Math.max(mergedCounts.getOrDefault(count.getKey(), 0L), count.getValue()));
      var mergedBuckets = new TreeMap<>(left.buckets);
      for (var bucket : right.buckets.entrySet()) {
        var values = new LinkedHashMap<>(mergedBuckets.getOrDefault(bucket.getKey(), Map.of()));
        for (var count : bucket.getValue().entrySet()) values.put(count.getKey(), Math.max(values.getOrDefault(count.getKey(), 0L), count.getValue()));
        mergedBuckets.put(bucket.getKey(), values);
      }
      return new Entry(reading, text, generation, deleted || other.deleted, mergedCounts, newestPin.pinned, newestPin.pinVersion, mergedBuckets);
    }
  }

  static final class Policy {
    static final int DAYS = 90;
    final int referenceDay;
    final int windowDays;
    Policy(int referenceDay) throws IOException { this(referenceDay, DAYS); }
    Policy(int referenceDay, int windowDays) throws IOException { boolean valid = referenceDay >= DAYS && referenceDay <= 3_000_000; valid &= windowDays >= 1 && windowDays <= DAYS; require(valid, "Invalid recency policy"); this.referenceDay = referenceDay; this.windowDays = windowDays; }
    boolean accepts(int day) { return day > referenceDay - windowDays && day <= referenceDay; }
  }

  static final class Clock {
    final double anchorUnixSeconds;
    double lastUptime;
    final double anchorUptime;
    final String bootSession;
    boolean trusted = true;
    Clock(double unixSeconds, double uptime, String bootSession) throws IOException { boolean valid = Double.isFinite(unixSeconds) && unixSeconds >= 0 && unixSeconds <= 3_000_000.0 * 86_400.0 && Double.isFinite(uptime) && uptime >= 0; require(valid, "Invalid authenticated clock"); name(bootSession); anchorUnixSeconds = unixSeconds; lastUptime = uptime; anchorUptime = uptime; this.bootSession = bootSession; }
    // Day index from the anchored uptime; any inconsistency revokes trust for good.
    Integer day(double unixSeconds, double uptime, String session) {
      if (!trusted || !Double.isFinite(unixSeconds) || !Double.isFinite(uptime) || !bootSession.equals(session) || uptime < anchorUptime || uptime < lastUptime || uptime - anchorUptime > 7 * 86_400.0) { trusted = false; return null; }
      double estimate = anchorUnixSeconds + uptime - anchorUptime; if (Math.abs(unixSeconds - estimate) > 86_400.0 || estimate < 0 || estimate > 3_000_000.0 * 86_400.0) { trusted = false; return null; }
      lastUptime = uptime;
      return (int) Math.floor(estimate / 86_400.0);
    }
  }

  static final class Version implements Comparable<Version> {
    final BigInteger sequence;
    final String replica;
    Version(BigInteger sequence, String replica) throws IOException { boolean valid = sequence.signum() >= 0 && sequence.compareTo(MAX_VERSION) <= 0 && replica.getBytes(StandardCharsets.UTF_8).length <= 128; require(valid, "Invalid pin version"); unicode(replica); this.sequence = sequence; this.replica = nfc(replica); }
    @Override public int compareTo(Version other) { int value = sequence.compareTo(other.sequence); return value == 0 ? replica.compareTo(other.replica) : value; }
  }

  static final class SelectionDelta {
    final String reading;
    final String text;
    final String replica;
    final Integer day;
    final BigInteger expectedGeneration;

    SelectionDelta(String reading, String text, String replica, Integer day) { this(reading, text, replica, day, null); }

    SelectionDelta(String reading, String text, String replica, Integer day, BigInteger expectedGeneration) { this.reading = reading; this.text = text; this.replica = replica; this.day = day; this.expectedGeneration = expectedGeneration; }
  }

  static final class ScoringSnapshot {
    private final Map<String, Entry> entries;

    ScoringSnapshot(Map<String, Entry> entries) { this.entries = Collections.unmodifiableMap(new HashMap<>(entries)); }

    Entry get(String reading, String text) { return entries.get(nfc(reading.toLowerCase(Locale.ROOT) + (char) 31 + text)); }

    double score(String reading, String text, Policy policy) { return scoreEntry(get(reading, text), policy); }
  }
}
