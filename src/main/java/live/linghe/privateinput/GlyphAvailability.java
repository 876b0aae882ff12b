/*
 * Decides whether candidate text can be shown. The rendered check sees the whole string first.
 * Each code point must then pass primary, except joiners, variation selectors and whitespace.
 * Empty text, null text and broken surrogate pairs are reported as not displayable.
 */
package live.linghe.privateinput;

import java.util.function.IntPredicate;
import java.util.function.Predicate;

final class GlyphAvailability {
    static boolean candidateDisplayable(String text, Predicate<String> rendered, IntPredicate primary) {
        return text != null && rendered.test(text) && displayable(text, primary);
    }

    static boolean displayable(String value, IntPredicate primary) {
        if (value.isEmpty()) return false;
        for (int i = 0; i < value.length(); i++) {
            char unit = value.charAt(i);
            if (Character.isSurrogate(unit)) {
                // A low surrogate with no high surrogate before it, or a high surrogate not
                // followed by a low one, makes the text not displayable.
                if (!Character.isHighSurrogate(unit) || i + 1 >= value.length()
                    || !Character.isLowSurrogate(value.charAt(i + 1))) return false;
            }
            int codePoint = value.codePointAt(i);
            // After a surrogate pair, the index also skips the pair's second unit.
            i += Character.charCount(codePoint) - 1;
            // Whitespace, zero-width joiners and variation selectors need no glyph of their own
            if (Character.isWhitespace(codePoint) || codePoint == 8205 || codePoint >= 65024 && codePoint <= 65039
                || codePoint >= 917760 && codePoint <= 917999) continue;
            if (!primary.test(codePoint)) return false;
        }
        return true;
    }
}
