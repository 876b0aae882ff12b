/*
 * Tracks one clipboard candidate per editor document. offer stores a Value for the current
 * document, and visible and matches expose it until its id is consumed or dismissed. bind drops
 * the value when the document changes but keeps the consumed id, so a clip already used stays
 * hidden when offered again in another field.
 */
package live.linghe.privateinput;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/** Owns the editor-scoped clipboard candidate lifecycle. */
final class ClipboardCandidateState {
  static final class Value {
    final String id;
    final String raw;
    final String preview;
    final boolean received;

    private Value(String id, String raw, String preview, boolean received) {
      this.id = id;
      this.raw = raw;
      this.preview = preview;
      this.received = received;
    }

    static Value create(String raw, long timestamp) {
      return create(raw, timestamp, false);
    }

    /**
     * Rejects null, empty, NUL-containing, all-whitespace (including U+0085) or over-64 KiB text.
     * The id joins the timestamp with the SHA-256 hex of the UTF-8 bytes, so the same text copied
     * at a new timestamp gets a new id.
     */
    static Value create(
        String raw, long timestamp, boolean received) {
      if (raw == null
          || raw.isEmpty()
          || raw.indexOf('\0') >= 0
          || raw.codePoints()
              .allMatch(
                  codePoint ->
                      Character.isWhitespace(codePoint)
                          || Character.isSpaceChar(codePoint)
                          || codePoint == 0x85))
        return null;
      int bytes = ActivityArchiveRules.utf8Length(raw);
      if (bytes < 0 || bytes > 64 * 1024) return null;
      try {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(raw.getBytes(StandardCharsets.UTF_8));
        StringBuilder id =
            new StringBuilder("clipboard:").append(timestamp).append(':');
        for (byte b : hash) {
          id.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        String collapsed = raw.replaceAll("\\s+", " ").trim();
        // Preview: whitespace runs become one space, then at most 24 code points are kept, cut on
        // a code point boundary, with "…" appended when shortened.
        int previewLength =
            collapsed.offsetByCodePoints(
                0,
                Math.min(
                    24, collapsed.codePointCount(0, collapsed.length())));
        String preview =
            collapsed.substring(0, previewLength)
                + (previewLength < collapsed.length() ? "…" : "");
        return new Value(
            id.toString(),
            raw,
            "剪贴板 · " + preview,
            received);
      } catch (NoSuchAlgorithmException unavailable) {
        // SHA-256 is a MessageDigest algorithm every Java platform must provide, so this branch is
        // not expected to run.
        throw new AssertionError(unavailable);
      }
    }
  }

  /**
   * Document of the held value; starts at -1, so the first bind with another id resets the value.
   */
  private int document = -1;
  private Value value;
  /**
   * Only the last consumed or dismissed id is held; bind never clears it.
   */
  private String consumed = "";

  void bind(int startDocument) {
    if (document != startDocument) {
      document = startDocument;
      value = null;
    }
  }

  /**
   * Returns true when the held id changes, including going from null to a value or back.
   */
  boolean offer(int startDocument, Value next) {
    bind(startDocument);
    boolean changed =
        value == null ? next != null : next == null || !value.id.equals(next.id);
    value = next;
    return changed;
  }

  Value visible(int startDocument, boolean enabled, boolean ineligible) {
    return document == startDocument
            && enabled
            && !ineligible
            && value != null
            && !value.id.equals(consumed)
        ? value
        : null;
  }

  boolean matches(int startDocument, String id) {
    return document == startDocument
        && value != null
        && value.id.equals(id)
        && !id.equals(consumed);
  }

  void consume(int startDocument, String id) {
    if (matches(startDocument, id)) consumed = id;
  }

  void dismiss(int startDocument) {
    if (document == startDocument && value != null) consumed = value.id;
  }
}
