/*
 * Keeps its own copy of a word list and returns up to four suggestions for a prefix given either
 * as letters or as phone-keypad digits, dropping duplicates that differ only in case.
 */
package live.linghe.privateinput;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class EnglishSuggestions {
    final List<String> words;

    EnglishSuggestions(List<String> words) {
        this.words = new ArrayList<>(words);
    }

    static boolean valid(String word) {
        return word.length() >= 2 && word.length() <= 32 && word.matches("[a-zA-Z]+");
    }

    /**
     * Maps each letter to its keypad digit, e.g. "Hello" gives "43556"; any non-letter gives "",
     * which no accepted numeric prefix can equal.
     */
    static String code(String word) {
        StringBuilder result = new StringBuilder();
        for (char value : word.toLowerCase(Locale.ROOT).toCharArray()) {
            if (value < 'a' || value > 'z') return "";
            result.append(value <= 'c' ? '2' : value <= 'f' ? '3' : value <= 'i' ? '4'
                    : value <= 'l' ? '5' : value <= 'o' ? '6' : value <= 's' ? '7'
                    : value <= 'v' ? '8' : '9');
        }
        return result.toString();
    }

    List<String> suggestions(String prefix, boolean numeric) {
        ArrayList<String> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        if (prefix.isEmpty() || prefix.length() > 32) return result;
        if (numeric) {
            if (prefix.length() < 2 || !prefix.matches("[2-9]+")) return result;
            for (String word : words) {
                // Under 5 digits only words containing an upper-case letter match; from 5 digits
                // on, any word whose code equals the prefix does.
                if ((prefix.length() >= 5 || !word.equals(word.toLowerCase(Locale.ROOT)))
                        && code(word).equals(prefix) && seen.add(word.toLowerCase(Locale.ROOT))) {
                    result.add(word);
                    if (result.size() == 4) return result;
                }
            }
            return result;
        }
        String lower = prefix.toLowerCase(Locale.ROOT);
        if (lower.length() < 2 || !lower.matches("[a-z]+")) return result;
        // Pass 0 takes exact matches and pass 1 longer completions, the latter only once the
        // prefix has 3 letters; within each pass list order is kept.
        for (int pass = 0; pass < 2; pass++) {
            for (String word : words) {
                String normalized = word.toLowerCase(Locale.ROOT);
                if (valid(word) && normalized.startsWith(lower)
                        && (pass == 0 ? normalized.equals(lower)
                        : lower.length() >= 3 && !normalized.equals(lower))
                        && seen.add(normalized)) {
                    result.add(word);
                    if (result.size() == 4) return result;
                }
            }
        }
        return result;
    }
}
