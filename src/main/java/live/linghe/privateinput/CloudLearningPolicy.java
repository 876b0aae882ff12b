/*
 * Loads a bundled character list from app assets once per process and checks it against a fixed
 * SHA-256 digest, a 64 KiB size bound, a one-code-point-per-line shape and an exact count of 8105
 * distinct entries before caching it. eligible then uses that set to accept a lowercase ASCII term
 * paired with a text of 1 to 32 code points. The text must contain at least one listed character,
 * and every other character must come from a small ASCII set. get must succeed before eligible is
 * reachable, and any failed check throws without caching anything.
 */
package live.linghe.privateinput;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Exact Rime charset gate: one UTF-8 scalar per line, no separators. Bound 64 KiB. */
final class CloudLearningPolicy {
  private static final String STANDARD_SHA256 =
      "668f69e856c357157720ab5a6f8644dca8a253b439772f92cd762b186a53b421";
  /**
   * Volatile for double-checked locking, so readers outside the lock see a fully built instance; a
   * failed load leaves it null, so the next call retries.
   */
  private static volatile CloudLearningPolicy cached;
  private final Set<Integer> standard;

  private CloudLearningPolicy(Set<Integer> standard) {
    this.standard = standard;
  }

  static CloudLearningPolicy get(android.content.Context context) throws Exception {
    CloudLearningPolicy done = cached;
    if (done != null) return done;
    synchronized (CloudLearningPolicy.class) {
      if (cached != null) return cached;
      try (InputStream stream = context.getAssets().open("rime/charset/standard-8105.txt")) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[4096];
        for (int n; (n = stream.read(data)) != -1; ) {
          // The bound is tested before writing, so at most 65536 bytes are buffered; a file of
          // exactly 65536 bytes still passes.
          if (buffer.size() + n > 65536) throw new IOException("cloud charset bound");
          buffer.write(data, 0, n);
        }
        byte[] bytes = buffer.toByteArray();
        StringBuilder builder = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes))
          builder.append(String.format(Locale.ROOT, "%02x", value & 255));
        if (builder.toString().equals(STANDARD_SHA256)) {
          Set<Integer> values = new HashSet<>();
          // split drops trailing empty strings, so one final newline is tolerated. A blank inner
          // line, a "\r" line ending or an empty file gives a line with zero or two code points
          // and throws.
          for (String line : new String(bytes, StandardCharsets.UTF_8).split("\n")) {
            if (line.codePointCount(0, line.length()) != 1)
              throw new IOException("cloud charset shape");
            values.add(line.codePointAt(0));
          }
          // Repeated lines collapse in the set, so 8105 means distinct code points, not lines.
          if (values.size() == 8105) return cached = new CloudLearningPolicy(Collections.unmodifiableSet(values));
          throw new IOException("cloud charset size");
        }
        throw new IOException("cloud charset checksum");
      }
    }
  }

  boolean eligible(String term, String text) {
    // The term must be lowercase ASCII words joined by a single space or apostrophe ("don't go"
    // passes, "a  b" fails), at most 96 chars; the text is measured in code points, not chars.
    if (term == null
        || !term.matches("[a-z]+(?:[ '][a-z]+)*")
        || term.length() > 96
        || text == null
        || text.codePointCount(0, text.length()) < 1
        || text.codePointCount(0, text.length()) > 32) {
      return false;
    }
    boolean standardSeen = false;
    for (int i = 0; i < text.length(); ) {
      int point = text.codePointAt(i);
      i += Character.charCount(point);
      if (standard.contains(point)) {
        standardSeen = true;
        continue;
      }
      // Unlisted characters must be ASCII digits, letters or one of space, hyphen, apostrophe,
      // period, underscore. A text such as "A1" clears the loop yet returns false, because no
      // listed character was seen.
      if (point >= 128) return false;
      if (!((point >= '0' && point <= '9')
          || (point >= 'A' && point <= 'Z')
          || (point >= 'a' && point <= 'z')
          || " -'._".indexOf(point) >= 0)) return false;
    }
    return standardSeen;
  }
}
