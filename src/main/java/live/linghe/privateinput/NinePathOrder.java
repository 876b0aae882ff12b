/*
 * Reorders candidate rows of the form [tag, reading, text], where row 0 always stays first.
 * carry() inserts a just-committed reading and, for multi-syllable commits, its first syllable
 * right after the kept rows, unless they are already present. apply() keeps the first rows in
 * place and regroups the rest stably by priority 0, 1, 2. Both return the input array unchanged
 * when the arguments do not fit.
 */
package live.linghe.privateinput;

import java.util.ArrayList;
import java.util.List;

final class NinePathOrder {
    static String[][] carry(String[][] old, String committedReading,
                            String committedText, boolean preferSuccessor, int firstHiddenRow) {
        if (old.length == 0 || committedReading == null || committedReading.isEmpty()
                || committedText == null
                || firstHiddenRow < 0 || firstHiddenRow >= old.length) return old;
        // Folds runs of spaces and apostrophes into single spaces, so "ni'hao " becomes "ni hao".
        committedText = committedText.trim().replaceAll("[ ']+", " ");
        String[] syllables = committedText.split(" ");
        // Requires lowercase syllables and exactly one syllable per code point of the reading: a
        // two-character reading needs text like "ni hao".
        if (!committedText.matches("[a-z]+(?: [a-z]+)*")
                || committedReading.codePointCount(0, committedReading.length())
                != syllables.length) return old;
        // Takes the first code point, so a supplementary character is never split.
        int next = committedReading.offsetByCodePoints(0, 1);
        String firstReading = committedReading.substring(0, next);
        String firstText = syllables[0];
        boolean fullAlreadyCurrent = false;
        boolean prefixAlreadyLater = false;
        for (int index = 1; index < old.length; index++) {
            fullAlreadyCurrent |= same(old[index], committedReading, committedText);
            prefixAlreadyLater |= same(old[index], firstReading, firstText);
        }
        boolean prefixAlreadyShown = false;
        // Rows 1..firstHiddenRow inclusive are the ones kept before any insertion.
        for (int index = 1; index <= firstHiddenRow; index++) {
            prefixAlreadyShown |= same(old[index], firstReading, firstText);
        }
        // The prefix is added only for multi-syllable commits not already in the kept rows; a copy
        // further down is moved up only when preferSuccessor is set.
        boolean insertPrefix = syllables.length > 1
                && !prefixAlreadyShown
                && (!prefixAlreadyLater || preferSuccessor);
        // Nothing needs inserting, so the original array is returned.
        if (fullAlreadyCurrent && !insertPrefix) return old;
        List<String[]> rows = new ArrayList<>();
        for (int index = 0; index <= firstHiddenRow; index++) rows.add(old[index]);
        // With old = [r0, a, b, c], firstHiddenRow 1 and neither row present, the result is [r0,
        // a, full, prefix, b, c].
        if (!fullAlreadyCurrent) rows.add(new String[]{
                "path:full", committedReading, committedText});
        if (insertPrefix) rows.add(new String[]{
                "path:prefix", firstReading, firstText});
        for (int index = firstHiddenRow + 1; index < old.length; index++) {
            // When the prefix is inserted, later copies of it are dropped so it appears only once.
            if (!insertPrefix || !same(old[index], firstReading, firstText)) {
                rows.add(old[index]);
            }
        }
        return rows.toArray(new String[0][]);
    }

    static String[][] apply(String[][] rows, int[] priorities, int replacements) {
        // There must be one priority for each row after row 0, and replacements counts the rows
        // after row 0 that keep their place.
        if (rows.length < 2 || priorities == null || priorities.length != rows.length - 1
                || replacements < 0 || replacements > priorities.length) return rows;
        List<String[]> ordered = new ArrayList<>(rows.length);
        ordered.add(rows[0]);
        for (int index = 1; index <= replacements; index++) ordered.add(rows[index]);
        // Three passes keep the original order within each group: rows [r0, a, b, c], priorities
        // [2, 0, 1] and replacements 0 give [r0, b, c, a].
        for (int group = 0; group < 3; group++) {
            for (int index = replacements + 1; index < rows.length; index++) {
                String[] row = rows[index];
                int priority = priorities[index - 1];
                // Out-of-range priorities are placed in the last group.
                if (priority < 0 || priority > 2) priority = 2;
                if (priority == group) ordered.add(row);
            }
        }
        return ordered.toArray(new String[0][]);
    }

    private static boolean same(String[] row, String reading, String text) {
        // Rows shorter than 3 never match, and text is compared after the same space and
        // apostrophe folding that carry applies.
        return row.length >= 3
                && row[1].equals(reading)
                && row[2].trim().replaceAll("[ ']+", " ").equals(text);
    }
}
