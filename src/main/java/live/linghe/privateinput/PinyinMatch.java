/*
 * Normalises Pinyin syllables and tests whether typed letters spell a given syllable sequence.
 * canonical lowercases the text, maps ü to v, and rewrites "lue" and "nue" as "lve" and "nve".
 * Both tests remove apostrophes and spaces from the letters and split the spelling on them. They
 * then step through the syllables while tracking which letter offsets can be reached.
 * isFullSpelling accepts only full syllables. covers also accepts an initial, or a prefix of the
 * last syllable, and records each of these as one error in a map from offset to fewest errors.
 */
package live.linghe.privateinput;

/** Matching rules for one Pinyin spelling. */
final class PinyinMatch {
    /**
     * For example, "Lüe" becomes "lve", and "lue" also becomes "lve".
     */
    static String canonical(String segment) {
        String value = segment.toLowerCase(java.util.Locale.ROOT).replace('ü', 'v');
        if (value.equals("lue")) value = "lve";
        else if (value.equals("nue")) value = "nve";
        return value;
    }

    /** The canonical full spelling, plus the "ue" form for lve and nve. */
    private static java.util.Set<String> fullForms(String segment) {
        java.util.Set<String> forms = new java.util.HashSet<>();
        String canonical = canonical(segment);
        forms.add(canonical);
        if (canonical.equals("lve")) forms.add("lue");
        if (canonical.equals("nve")) forms.add("nue");
        return forms;
    }

    static boolean isFullSpelling(String letters, String spelling) {
        String apostrophe = "'"; String value = letters.toLowerCase(java.util.Locale.ROOT)
                .replace('ü', 'v').replace(apostrophe, "").replace(" ", "");
        String[] parts = spelling.toLowerCase(java.util.Locale.ROOT)
                .trim().split("[ ']+");
        // Empty letters, more than 128 letters or more than 64 syllables return false.
        if (value.isEmpty() || value.length() > 128 || parts.length > 64) return false;
        // For the letters "xian" and the spelling "xi an", the reachable offsets go {0}, {2}, {4},
        // so the test is true.
        java.util.Set<Integer> positions = new java.util.HashSet<>(); positions.add(0);
        for (String part : parts) {
            // An empty spelling splits into one empty part, which fails this check.
            if (!part.matches("[a-zü]+")) return false;
            java.util.Set<Integer> next = new java.util.HashSet<>();
            for (int position : positions)
                for (String form : fullForms(part))
                    if (value.startsWith(form, position))
                        next.add(position + form.length());
            // Once no offset is reachable, the remaining syllables add nothing and the result is
            // false.
            positions = next;
        }
        return positions.contains(value.length());
    }

    /**
     * Whether the letters spell the syllables, where an initial or a prefix of
     * the last syllable counts as one error, up to maxErrors.
     */
    static boolean covers(String letters, String spelling, int maxErrors) {
        String apostrophe = "'"; String value = letters.toLowerCase(java.util.Locale.ROOT)
                .replace('ü', 'v').replace(apostrophe, "").replace(" ", "");
        String[] parts = spelling.toLowerCase(java.util.Locale.ROOT)
                .trim().split("[ ']+");
        // Empty letters, more than 96 letters or more than 32 syllables return false.
        if (value.isEmpty() || value.length() > 96 || parts.length > 32) return false;
        java.util.Map<Integer, Integer> costs = new java.util.HashMap<>(); costs.put(0, 0);
        for (int index = 0; index < parts.length; index++) {
            String part = parts[index]; if (part.isEmpty()) return false;
            java.util.Set<String> forms = fullForms(part);
            java.util.Map<Integer, Integer> next = new java.util.HashMap<>();
            for (java.util.Map.Entry<Integer, Integer> state : costs.entrySet()) {
                int position = state.getKey(); int cost = state.getValue();
                // An offset at the end of the letters cannot take another syllable, so a spelling
                // with more syllables than were typed drops out.
                if (position >= value.length()) continue;
                String remaining = value.substring(position);
                java.util.Set<String> options = new java.util.HashSet<>(forms);
                // The first letter and any zh, ch or sh initial are accepted as abbreviations, at
                // one error each.
                options.add(part.substring(0, 1));
                if (part.startsWith("zh") || part.startsWith("ch") || part.startsWith("sh"))
                    options.add(part.substring(0, 2));
                // For "nih" against "ni hao", "ni" reaches offset 2 with no errors, and "h" is a
                // prefix of "hao", giving a total of 1; with maxErrors 0 this fails.
                if (index == parts.length - 1 && part.startsWith(remaining)) {
                    int total = cost + (remaining.equals(part) ? 0 : 1);
                    if (total <= maxErrors)
                        next.put(value.length(), Math.min(next.getOrDefault(value.length(),
                                Integer.MAX_VALUE), total));
                }
                for (String option : options) {
                    if (!remaining.startsWith(option)) continue;
                    // A one-letter syllable such as "a" equals its own first letter and is one of
                    // its full forms, so it costs nothing.
                    int total = cost + (forms.contains(option) ? 0 : 1);
                    int newPosition = position + option.length();
                    if (total <= maxErrors)
                        next.put(newPosition, Math.min(next.getOrDefault(newPosition,
                                Integer.MAX_VALUE), total));
                }
            }
            // Returns false early once no offset is reachable within the error limit.
            costs = next; if (costs.isEmpty()) return false;
        }
        return costs.containsKey(value.length());
    }
}
