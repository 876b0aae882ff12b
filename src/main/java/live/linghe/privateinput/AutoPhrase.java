/*
 * Decides which committed phrases may be learned and keeps two bounded string sets in
 * SharedPreferences: phrase/reading pairs already announced, and pairs the user chose to forget.
 * Tracker records each selected candidate and its reading while every selection extends the text
 * committed so far; on commit it yields the readings joined by spaces only if the final text
 * equals that chain. storableText screens texts for Tracker. key joins text and reading with a
 * U+001F separator, and Forgotten appends the composition after another separator so a
 * key-plus-separator prefix finds every entry for a pair.
 */
package live.linghe.privateinput;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class AutoPhrase {
    private AutoPhrase() {}

    static final String ANNOUNCED = "auto-phrase-announced";
    static final int ANNOUNCED_LIMIT = 500;
    static final String FORGOTTEN = "auto-phrase-forgotten";
    static final int FORGOTTEN_LIMIT = 500;
    private static final int MAX_LEARNABLE_TEXT_LENGTH = 256;

    final static class Notice {
        final int document;
        final String text;
        final String reading;
        final long shownAt;

        Notice(int document, String text, String reading, long shownAt) {
            this.document = document;
            this.text = text;
            this.reading = reading;
            this.shownAt = shownAt;
        }
    }

    /** Rejects emoji-like forms and control characters. */
    static boolean storableText(String text) {
        // Length is measured in UTF-16 chars, so text with surrogate pairs reaches the 256 limit
        // with fewer code points.
        if (text == null || text.isEmpty() || text.length() > MAX_LEARNABLE_TEXT_LENGTH) {
            return false;
        }
        // Advancing by code point tests supplementary characters whole, so the ranges above 0xFFFF
        // see real code points rather than surrogate halves.
        for (int index = 0; index < text.length();) {
            int codePoint = text.codePointAt(index);
            index += Character.charCount(codePoint);
            if (codePoint == 0x200D
                    || codePoint == 0xFE0E
                    || codePoint == 0xFE0F
                    || codePoint == 0x20E3
                    || codePoint >= 0x1F000 && codePoint <= 0x1F9FF
                    || codePoint >= 0x2600 && codePoint <= 0x27BF
                    || codePoint >= 0x1F1E6 && codePoint <= 0x1F1FF
                    || codePoint >= 0x1F3FB && codePoint <= 0x1F3FF
                    || Character.getType(codePoint) == Character.CONTROL) {
                return false;
            }
        }
        return true;
    }

    static String key(String text, String reading) {
        return text + '\u001F' + reading;
    }

    /** Returns true at most once per candidate/reading pair within the bounded record. */
    static synchronized boolean firstAnnouncement(SharedPreferences preferences, String text, String reading) {
        Set<String> stored = preferences.getStringSet("auto-phrase-announced", null);
        // The set returned by getStringSet must not be modified, so a copy is edited and written
        // back.
        Set<String> announced = stored == null ? new HashSet<>() : new HashSet<>(stored);
        if (!announced.add(key(text, reading))) return false;
        // Once the set exceeds the limit, one element is dropped in HashSet iteration order, which
        // is not insertion order.
        if (announced.size() > ANNOUNCED_LIMIT) announced.remove(announced.iterator().next());
        // apply() persists asynchronously, so true is returned before the write reaches storage.
        preferences.edit().putStringSet("auto-phrase-announced", announced).apply();
        return true;
    }

    // Clears synchronously and reports whether the commit succeeded.
    static boolean clearPersonalState(SharedPreferences preferences) {
        return preferences.edit()
            .remove("auto-phrase-announced")
            .remove("auto-phrase-forgotten")
            .commit();
    }

    final static class Forgotten {
        private final SharedPreferences preferences;

        Forgotten(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        /**
         * Produces text, separator, normalized reading, separator, composition; a null composition
         * is stored as empty.
         */
        private static String entry(String text, String reading, String composition) {
            return key(text, normalized(reading)) + '\u001F' + (composition == null ? "" : composition);
        }

        /**
         * Example: "Ni'Hao  Ma " lowercases to "ni'hao  ma ", the apostrophe becomes a space, trim
         * gives "ni hao  ma", and collapsing runs of whitespace yields "ni hao ma".
         */
        static String normalized(String reading) {
            if (reading == null) return "";
            return reading.toLowerCase(Locale.ROOT)
                .replace("'", " ")
                .trim()
                .replaceAll("\\s+", " ");
        }

        /** Keeps only the newest entry for each candidate/reading pair. */
        synchronized void forget(String text, String reading, String composition) {
            Set<String> entries = new HashSet<>(preferences.getStringSet("auto-phrase-forgotten", new HashSet<>()));
            String prefix = key(text, normalized(reading)) + '\u001F';
            // Dropping every earlier entry for the pair before adding means forgetting again with
            // another composition replaces the old entry instead of adding a second.
            entries.removeIf(entry -> entry.startsWith(prefix));
            while (entries.size() >= FORGOTTEN_LIMIT) entries.remove(entries.iterator().next());
            entries.add(entry(text, reading, composition));
            preferences.edit().putStringSet("auto-phrase-forgotten", entries).apply();
        }

        /**
         * Composition is ignored here: any stored entry for the text and normalized reading
         * suppresses the pair.
         */
        boolean suppressed(String text, String reading, String composition) {
            Set<String> entries = preferences.getStringSet("auto-phrase-forgotten", null);
            if (entries == null || entries.isEmpty()) return false;
            String prefix = key(text, normalized(reading)) + '\u001F';
            for (String entry : entries) {
                if (entry.startsWith(prefix)) return true;
            }
            return false;
        }

        /** Removes every forgotten entry for the candidate/reading pair. */
        synchronized void selectedAgain(String text, String reading) {
            Set<String> entries = preferences.getStringSet("auto-phrase-forgotten", null);
            if (entries == null || entries.isEmpty()) return;
            String prefix = key(text, normalized(reading)) + '\u001F';
            Set<String> updated = new HashSet<>(entries);
            // The preferences are rewritten only when at least one entry was actually removed.
            if (updated.removeIf(entry -> entry.startsWith(prefix))) {
                preferences.edit().putStringSet("auto-phrase-forgotten", updated).apply();
            }
        }
    }

    /** Association succeeds only for an uninterrupted chain of committed buffers. */
    final static class Tracker {
        /**
         * texts and readings are parallel lists, one element per selection in the current chain.
         */
        private final ArrayList<String> texts = new ArrayList<>();
        private final ArrayList<String> readings = new ArrayList<>();
        /**
         * Once set, the chain stays broken until reset, which happens on commit or on a selection
         * made after an empty commit.
         */
        private boolean broken;

        private String joinedText() {
            StringBuilder text = new StringBuilder();
            for (String part : texts) text.append(part);
            return text.toString();
        }

        /**
         * Example: select("", "new", "nu") starts a chain; select("new", "york", "yok") then
         * extends it because "new" equals the joined texts so far.
         */
        void selected(String previousCommittedText, String text, String reading) {
            if (previousCommittedText == null || previousCommittedText.isEmpty()) {
                reset();
            } else if (broken || !previousCommittedText.equals(joinedText())) {
                broken = true;
                return;
            }
            if (text == null || text.isEmpty() || reading == null || reading.trim().isEmpty()) {
                broken = true;
                return;
            }
            if (!storableText(text)) {
                broken = true;
                return;
            }
            texts.add(text);
            // Readings are trimmed so the later join puts exactly one space between parts.
            readings.add(reading.trim());
        }

        /** Returns the joined readings only when the final text matches the chain. */
        String committed(String text) {
            if (text == null || text.isEmpty()) return null;
            String result = null;
            if (!broken && !texts.isEmpty() && text.equals(joinedText()) && storableText(text)) {
                result = String.join(" ", readings);
            }
            // The chain is cleared whether or not it matched, so each commit ends association;
            // e.g. texts ["new","york"] with readings ["nu","yok"] and committed("newyork")
            // returns "nu yok".
            reset();
            return result;
        }

        void reset() {
            texts.clear();
            readings.clear();
            broken = false;
        }
    }
}
