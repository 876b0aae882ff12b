/*
 * Tracks when a recent-learning exchange for one binding may run, and which event each sender last
 * contributed. due() checks times recorded by attempted() and succeeded(). It enforces a 30-second
 * pause after a failed attempt in the same boot and a ten-minute spacing after a success. The
 * known map keys canonical uppercase sender UUIDs to event UUIDs and holds at most 64 slots.
 */
package live.linghe.privateinput;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

final class RecentLearningExchangeState {
  static final long SUCCESS_MS = 10 * 60_000L;
  static final long FAILURE_MS = 30_000L;

  final String binding;
  final Map<String, String> known = new TreeMap<>();
  long attemptMs = -1;
  long successMs = -1;
  String attemptBoot = "";
  String successBoot = "";
  boolean attemptSucceeded;
  boolean conditional;

  RecentLearningExchangeState(String binding) { this.binding = binding; }

  private static String id(String value) throws IOException {
    try {
      var uuid = UUID.fromString(value);
      // UUID.fromString accepts some non-canonical text, so the round-trip comparison rejects it;
      // only letter case may differ.
      if (!uuid.toString().equalsIgnoreCase(value)) throw new IllegalArgumentException();
      return uuid.toString().toUpperCase(Locale.ROOT);
    } catch (RuntimeException error) { throw new IOException("Invalid recent known event identity"); }
  }

  void restoreKnown(Map<String, String> values) throws IOException {
    if (values.size() > 64) throw new IOException("Too many recent snapshot slots");
    var parsed = new TreeMap<String, String>();
    for (var entry : values.entrySet())
      if (parsed.put(id(entry.getKey()), id(entry.getValue())) != null) throw new IOException("Duplicate recent snapshot sender");
    known.clear();
    known.putAll(parsed);
  }

  /**
   * Stored events are exposed only while conditional is set; otherwise every lookup yields null.
   */
  String knownEvent(String sender) throws IOException { return conditional ? known.get(id(sender)) : null; }

  boolean due(long nowMs, String boot) { return due(nowMs, boot, false); }

  boolean due(long nowMs, String boot, boolean lifecycle) {
    if (nowMs < 0 || boot == null || boot.isEmpty()) return false;
    // Example: a failed attempt at 1000 ms in boot B, checked at 20000 ms in B, gives 19000 <
    // 30000, so it is not due.
    if (!attemptSucceeded && attemptBoot.equals(boot) && attemptMs >= 0 && nowMs >= attemptMs && nowMs - attemptMs < FAILURE_MS) return false;
    // A different boot or a clock that moved backwards counts as due.
    return lifecycle || !successBoot.equals(boot) || successMs < 0 || nowMs < successMs || nowMs - successMs >= SUCCESS_MS;
  }

  void attempted(long nowMs, String boot) { attemptMs = nowMs; attemptBoot = boot; attemptSucceeded = false; }

  void succeeded(long nowMs, String boot) {
    successMs = nowMs;
    successBoot = boot;
    attemptMs = nowMs;
    attemptBoot = boot;
    attemptSucceeded = true;
  }

  void merged(String sender, String event, DurableMerge commit) throws Exception {
    var senderId = id(sender);
    var eventId = id(event);
    if (!known.containsKey(senderId) && known.size() >= 64) throw new IOException("Too many recent snapshot slots");
    // The commit runs before the map changes, so a throwing commit leaves known untouched.
    commit.run();
    known.put(senderId, eventId);
  }

  interface DurableMerge { void run() throws Exception; }
}
