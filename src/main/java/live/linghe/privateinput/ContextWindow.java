/*
 * Keeps the text before and after the cursor, each cut to the 20 user-perceived characters nearest
 * the cursor as found by a root-locale character BreakIterator.
 */
package live.linghe.privateinput;

import java.text.BreakIterator;
import java.util.Locale;

final class ContextWindow {
    static final ContextWindow EMPTY = new ContextWindow("", "");
    final String before, after;

    ContextWindow(String before, String after) {
        this.before = bounded(before, true); this.after = bounded(after, false);
    }

    private static String bounded(String value, boolean fromEnd) {
        if (value == null || value.isEmpty()) return "";
        BreakIterator iterator = BreakIterator.getCharacterInstance(Locale.ROOT);
        iterator.setText(value);
        int boundary = fromEnd ? iterator.last() : iterator.first();
        // Steps up to 20 boundaries from the chosen end; running out first returns the whole
        // value, so a 5-character string comes back unchanged.
        for (int i = 0; i < 20; i++) {
            boundary = fromEnd ? iterator.previous() : iterator.next();
            if (boundary == BreakIterator.DONE) return value;
        }
        return fromEnd ? value.substring(boundary) : value.substring(0, boundary);
    }

    /**
     * Strips the marked text off the end of before; if before doesn't end with it, both sides are
     * dropped and EMPTY is returned.
     */
    static ContextWindow excludingMarked(String before, String after, String marked) {
        if (marked != null && !marked.isEmpty()) {
            if (before == null || !before.endsWith(marked)) return EMPTY;
            before = before.substring(0, before.length() - marked.length());
        }
        return new ContextWindow(before, after);
    }
}
