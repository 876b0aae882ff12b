/*
 * Turns letters into phone-keypad digit codes and scores how near two codes are, treating keys 2
 * to 9 as cells of a grid three wide, with key d at row (d-1)/3 and column (d-1)%3. isCode guards
 * alternatives, editCost and jointEditCost. alternatives lists near-miss codes for one typed code,
 * while editCost and jointEditCost price a given pair of codes. All three charge 1.0 for an
 * edge-adjacent key, 1.4 for a diagonal key and 1.2 for an adjacent swap. alternatives also prices
 * doubled-digit slips and arbitrary insertions at their own rates.
 */
package live.linghe.privateinput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Nine-key spelling codec and near-miss candidate generation. */
final class NineSpelling {
    /**
     * Indexed by letter minus 'a': 'c' is index 2 and gives '2', and 'p' is index 15 and gives
     * '7'. Keys 7 and 9 carry four letters each, and the other keys carry three.
     */
    private static final String KEYS = "22233344455566677778889999";

    /**
     * Lowercases with the root locale and drops spaces and apostrophes, so "Don't" gives "3668".
     * Any other non-letter returns null, and so does input that leaves no letters.
     */
    static String encode(String words) {
        StringBuilder result = new StringBuilder();
        for (char value : words.toLowerCase(Locale.ROOT).toCharArray()) {
            if (value == ' ' || value == '\'') {
                continue;
            }
            if (value < 'a' || value > 'z') {
                return null;
            }
            result.append(KEYS.charAt(value - 'a'));
        }
        return result.length() == 0 ? null : result.toString();
    }

    /**
     * Only non-empty runs of the digits 2 to 9 pass, which are the keys that carry letters.
     */
    static boolean isCode(String value) {
        return value != null && !value.isEmpty() && value.matches("[2-9]+");
    }

    /** Converts letters and key digits to a nine-key code, skipping spaces and apostrophes. */
    static String rawCode(String value) {
        StringBuilder result = new StringBuilder();
        for (char character : value.toCharArray()) {
            if (character == ' ' || character == '\'') {
                continue;
            }
            // Key digits pass through unchanged, so "a3b" becomes "232". A 0, a 1 or a symbol
            // makes encode fail, and the whole result is then null.
            if (character >= '2' && character <= '9') {
                result.append(character);
                continue;
            }
            String encoded = encode(String.valueOf(character));
            if (encoded == null) {
                return null;
            }
            result.append(encoded);
        }
        return result.length() == 0 ? null : result.toString();
    }

    static final class Alternative {
        final String input;
        final double cost;

        Alternative(String input, double cost) {
            this.input = input;
            this.cost = cost;
        }
    }

    /** Returns nearby codes (neighbor keys, deletions, insertions, swaps), interleaved by kind. */
    static List<Alternative> alternatives(String code, int maxResults) {
        // Only codes of 2 to 12 digits with a positive limit are expanded.
        if (!isCode(code) || code.length() < 2 || code.length() > 12 || maxResults <= 0) {
            return Collections.emptyList();
        }
        // Bucket 0 holds substitutions, 1 deletions, 2 insertions and 3 swaps.
        List<List<Alternative>> buckets = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            buckets.add(new ArrayList<>());
        }
        // The code is marked as seen up front, so it never comes back as its own alternative. add
        // keeps only the first copy of a string, so the order of the passes decides which cost a
        // duplicate keeps.
        Set<String> seen = new HashSet<>();
        seen.add(code);
        for (int i = code.length() - 1; i >= 0; i--) {
            int digit = code.charAt(i) - '0';
            int row = (digit - 1) / 3;
            int column = (digit - 1) % 3;
            for (int candidate = 2; candidate <= 9; candidate++) {
                if (candidate == digit) {
                    continue;
                }
                int candidateRow = (candidate - 1) / 3;
                int candidateColumn = (candidate - 1) % 3;
                int rowDistance = Math.abs(candidateRow - row);
                int columnDistance = Math.abs(candidateColumn - column);
                // From 4 (row 1, column 0), keys 5 and 7 cost 1.0, keys 2 and 8 cost 1.4, and 3, 6
                // and 9 are too far away.
                if (rowDistance > 1 || columnDistance > 1) {
                    continue;
                }
                add(buckets, seen, code.substring(0, i)
                    + candidate + code.substring(i + 1), rowDistance + columnDistance == 1 ? 1.0 : 1.4, 0);
            }
            // Deleting a digit next to an equal one, such as "44" to "4", is priced as a double
            // press at 0.9. Other deletions cost 1.5.
            if (i > 0 && code.charAt(i - 1) == code.charAt(i)
                || i + 1 < code.length() && code.charAt(i + 1) == code.charAt(i)) {
                add(buckets, seen, code.substring(0, i) + code.substring(i + 1), 0.9, 1);
            } else {
                add(buckets, seen, code.substring(0, i) + code.substring(i + 1), 1.5, 1);
            }
        }
        for (int i = code.length() - 1; i >= 0; i--) {
            // Doubling a digit models a double press at 1.1: "23" yields "233" and then "223".
            add(buckets, seen, code.substring(0, i) + code.charAt(i) + code.substring(i), 1.1, 2);
        }
        for (int i = 0; i < code.length() - 1; i++) {
            if (code.charAt(i) == code.charAt(i + 1)) {
                continue;
            }
            char[] characters = code.toCharArray();
            char value = characters[i];
            characters[i] = characters[i + 1];
            characters[i + 1] = value;
            add(buckets, seen, new String(characters), 1.2, 3);
        }
        // Arbitrary insertions come last at 1.7, so strings already made by doubling a digit keep
        // their 1.1.
        for (int i = code.length(); i >= 0; i--) {
            for (int digit = 2; digit <= 9; digit++) {
                add(buckets, seen, code.substring(0, i) + digit
                    + code.substring(i), 1.7, 2);
            }
        }
        List<Alternative> result = new ArrayList<>();
        int[] offsets = new int[buckets.size()];
        int target = Math.min(maxResults, 128);
        // Buckets are drained round robin, one item from each non-empty bucket per pass. When all
        // four buckets are non-empty, a limit of 5 takes a substitution, a deletion, an insertion,
        // a swap and then another substitution. The loop stops at the cap or when every bucket is
        // used up.
        while (result.size() < target) {
            boolean added = false;
            for (int bucket = 0; bucket < buckets.size(); bucket++) {
                if (offsets[bucket] < buckets.get(bucket).size()) {
                    result.add(buckets.get(bucket).get(offsets[bucket]++));
                    added = true;
                    if (result.size() == target) {
                        break;
                    }
                }
            }
            if (!added) {
                break;
            }
        }
        return result;
    }

    private static void add(List<List<Alternative>> buckets, Set<String> seen,
            String candidate, double cost, int bucket) {
        // Set.add returns false for a repeat, so the first cost stored for a string wins.
        if (seen.add(candidate)) {
            buckets.get(bucket).add(new Alternative(candidate, cost));
        }
    }

    private static Double neighbor(char expected, char actual) {
        // Substitution cost of two keys on the grid, or null when they are more than one row or
        // column apart. Keys 2 and 5 sit in rows 0 and 1 of column 1, so they cost 1.0.
        int expectedPosition = expected - '0' - 1;
        int expectedRow = expectedPosition / 3;
        int expectedColumn = expectedPosition % 3;
        int actualPosition = actual - '0' - 1;
        int rowDistance = Math.abs(expectedRow - actualPosition / 3);
        int columnDistance = Math.abs(expectedColumn - actualPosition % 3);
        return rowDistance <= 1 && columnDistance <= 1
            ? rowDistance + columnDistance == 1 ? 1.0 : 1.4 : null;
    }

    /** Cost of a single neighbor-key substitution, adjacent swap, or one-digit insertion/deletion. */
    static Double editCost(String expected, String actual) {
        // actual may be one digit longer than the 128 allowed for expected, so one insertion on a
        // full-length code is still scored.
        if (!isCode(expected) || !isCode(actual) || expected.length() > 128
            || actual.length() > 129) {
            return null;
        }
        if (expected.equals(actual)) {
            return 0.0;
        }
        if (expected.length() == actual.length()) {
            // With equal lengths, one differing position is a neighbour-key slip. Two neighbouring
            // positions with crossed digits are a swap, so "2345" against "2435" costs 1.2.
            // Anything else is null.
            List<Integer> changed = new ArrayList<>();
            for (int i = 0; i < expected.length(); i++) {
                if (expected.charAt(i) != actual.charAt(i)) {
                    changed.add(i);
                }
            }
            if (changed.size() == 1) {
                return neighbor(expected.charAt(changed.get(0)), actual.charAt(changed.get(0)));
            }
            if (changed.size() == 2 && changed.get(1) == changed.get(0) + 1
                && expected.charAt(changed.get(0)) == actual.charAt(changed.get(1))
                && expected.charAt(changed.get(1)) == actual.charAt(changed.get(0))) {
                return 1.2;
            }
            return null;
        }
        if (Math.abs(expected.length() - actual.length()) != 1) {
            return null;
        }
        // With lengths one apart, both strings are walked together and one skip is allowed in the
        // longer one, so "234" against "24" skips the 3 and costs 1.5. A trailing digit left over
        // in the longer string is the skipped digit.
        String longer = expected.length() > actual.length() ? expected : actual;
        String shorter = expected.length() > actual.length() ? actual : expected;
        int longer_index = 0;
        int shorter_index = 0;
        boolean skipped = false;
        while (longer_index < longer.length() && shorter_index < shorter.length()) {
            if (longer.charAt(longer_index) == shorter.charAt(shorter_index)) {
                longer_index++;
                shorter_index++;
                continue;
            }
            if (skipped) {
                return null;
            }
            skipped = true;
            longer_index++;
        }
        return 1.5;
    }

    /** Cost of up to two edits: insertion, deletion, neighbor-key substitution, and adjacent swap. */
    static Double jointEditCost(String expected, String actual) {
        // A single edit takes editCost's price, and its null falls through to the two-edit table.
        Double exact = editCost(expected, actual);
        if (exact != null) {
            return exact;
        }
        if (!isCode(expected) || !isCode(actual) || expected.length() > 128
            || actual.length() > 128 || Math.abs(expected.length() - actual.length()) > 2) {
            return null;
        }
        // In each row, cell j * 3 + operations holds the cheapest cost, read from slot 0, of
        // turning expected's first i digits into actual's first j digits with exactly that many
        // edits, from 0 to 2.
        int columns = actual.length() + 1;
        double[][] previous = new double[columns * 3][];
        for (int j = 0; j < previous.length; j++) {
            previous[j] = new double[3];
            Arrays.fill(previous[j], Double.POSITIVE_INFINITY);
        }
        double[][] before = new double[previous.length][];
        for (int j = 0; j < previous.length; j++) {
            before[j] = previous[j].clone();
        }
        // Row 0 covers j leading insertions at 1.5 each, which can reach j of 2 at most.
        for (int j = 0; j <= Math.min(2, actual.length()); j++) {
            previous[j * 3 + j][0] = j * 1.5;
        }
        for (int i = 1; i <= expected.length(); i++) {
            double[][] current = new double[previous.length][];
            for (int j = 0; j < current.length; j++) {
                current[j] = new double[3];
                Arrays.fill(current[j], Double.POSITIVE_INFINITY);
            }
            if (i <= 2) {
                // Column zero: the first i digits are deleted using i edits.
                current[i][0] = i * 1.5;
            }
            // Two length-changing edits keep j within 2 of i, so only that band of columns is
            // filled.
            for (int j = Math.max(1, i - 2); j <= Math.min(actual.length(), i + 2); j++) {
                for (int operations = 0; operations <= 2; operations++) {
                    double value = current[j * 3 + operations][0];
                    if (expected.charAt(i - 1) == actual.charAt(j - 1)) {
                        value = Math.min(value, previous[(j - 1) * 3 + operations][0]);
                    }
                    if (operations == 0) {
                        current[j * 3 + operations][0] = value;
                        continue;
                    }
                    // A deletion from the row above, or an insertion from the cell to the left,
                    // spends one edit at 1.5.
                    value = Math.min(value, Math.min(previous[j * 3 + operations - 1][0] + 1.5,
                        current[(j - 1) * 3 + operations - 1][0] + 1.5));
                    if (expected.charAt(i - 1) != actual.charAt(j - 1)) {
                        Double fatFinger = neighbor(expected.charAt(i - 1), actual.charAt(j - 1));
                        if (fatFinger != null) {
                            value = Math.min(value, previous[(j - 1) * 3 + operations - 1][0]
                                + fatFinger);
                        }
                    }
                    // Crossed digits over two steps form a swap at 1.2, read from two rows back.
                    if (i > 1 && j > 1 && expected.charAt(i - 1) == actual.charAt(j - 2)
                        && expected.charAt(i - 2) == actual.charAt(j - 1)) {
                        value = Math.min(value, before[(j - 2) * 3 + operations - 1][0] + 1.2);
                    }
                    current[j * 3 + operations][0] = value;
                }
            }
            before = previous;
            previous = current;
        }
        // "234" against "2356" costs 1.0 for changing 4 to 5 plus 1.5 for the added 6, a total of
        // 2.5, where editCost gives null. An infinite cell means there is no path within two
        // edits, and that returns null.
        double value = Math.min(previous[actual.length() * 3][0],
            Math.min(previous[actual.length() * 3 + 1][0],
                previous[actual.length() * 3 + 2][0]));
        return Double.isFinite(value) ? value : null;
    }
}
