/*
 * Splits text into user-perceived characters with a root-locale BreakIterator and builds the
 * length-limited context and preference strings. Every count here is in graphemes, not UTF-16
 * units. The constants set the correction window in milliseconds and how much text is kept.
 */
package live.linghe.privateinput;

import java.text.BreakIterator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Small grapheme-aware text helpers. */
final class OwnText {
    private static final String SENTENCE_BOUNDARIES = "\u3002\uff01\uff1f!?\n";
    /**
     * Two minutes, the correction window used by OwnCommitTracker and its Replacement.
     */
    static final long PHRASE_CORRECTION_MILLIS = 120_000L;
    static final int MAX_REMEMBERED_CHARACTERS = 128;
    static final int MAX_PREFERENCE_CHARACTERS = 12;

    static List<String> characters(String value) {
        ArrayList<String> result = new ArrayList<>();
        // Character boundaries keep a base letter together with its combining marks, so dropping
        // one element removes the whole visible character.
        BreakIterator iterator = BreakIterator.getCharacterInstance(Locale.ROOT);
        iterator.setText(value);
        int start = iterator.first();
        for (int end = iterator.next(); end != BreakIterator.DONE;
                start = end, end = iterator.next()) {
            result.add(value.substring(start, end));
        }
        return result;
    }

    static String suffix(String value, int maximumCharacters) {
        List<String> characters = characters(value);
        return String.join("", characters.subList(
            Math.max(0, characters.size() - maximumCharacters), characters.size()));
    }

    static String dropLast(String value) {
        List<String> characters = characters(value);
        // Empty input stays empty instead of failing.
        return String.join("", characters.subList(0, Math.max(0, characters.size() - 1)));
    }

    /** Appends left after right and keeps the trailing characters. */
    static String append(String left, String right) {
        // right comes first, so append("b", "a") gives "ab", cut to its last 128 graphemes.
        return suffix(right + left, MAX_REMEMBERED_CHARACTERS);
    }

    /** Returns the letters and digits of the last sentence, limited to its trailing characters. */
    static String preference(String context) {
        StringBuilder phrase = new StringBuilder();
        List<String> characters = characters(Normalizer.normalize(context, Normalizer.Form.NFC));
        // Walks back from the end until a sentence-ending character and drops spaces and
        // punctuation, so "Hi! ab, c" gives "abc".
        for (int i = characters.size() - 1; i >= 0; i--) {
            String character = characters.get(i);
            if (SENTENCE_BOUNDARIES.contains(character)) {
                break;
            }
            if (character.codePoints().anyMatch(Character::isLetterOrDigit)) {
                phrase.insert(0, character);
            }
        }
        return suffix(phrase.toString(), MAX_PREFERENCE_CHARACTERS);
    }

    /** Compares text after NFC normalization. */
    static boolean equal(String left, String right) {
        return Normalizer.normalize(left, Normalizer.Form.NFC).equals(
            Normalizer.normalize(right, Normalizer.Form.NFC));
    }
}
