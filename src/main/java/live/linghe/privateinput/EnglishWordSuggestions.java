/*
 * Suggests English words for a typed fragment: dictionary words that extend it as a prefix, plus
 * near misses scored by a weighted edit distance. In that distance, neighbouring keys, doubled
 * letters and swapped pairs count as cheaper mistakes. suggestions deduplicates the caller's word
 * list case-insensitively and sends the other words through correctionCost, which fills its table
 * through add. near and position supply the keyboard geometry. Prefix matches and the best
 * corrections are merged, capped at twelve and recased to follow the input.
 */
package live.linghe.privateinput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class EnglishWordSuggestions {
    /**
     * Letter rows of the keyboard, paired by index with OFFSETS, the sideways stagger of each row,
     * so 'a' sits at (0.25, 1) and 'z' at (0.75, 2).
     */
    private static final String[] LINES = {"qwertyuiop", "asdfghjkl", "zxcvbnm"};
    private static final double[] OFFSETS = {0.0, 0.25, 0.75};

    /**
     * Returns null unless the input is 3 to 48 lowercase letters, the candidate 2 to 48, and their
     * lengths differ by at most two; it also returns null for an exact match or a cost over the
     * length-based limit.
     */
    static Double correctionCost(String input, String candidate) {
        if (!input.matches("[a-z]{3,48}") || !candidate.matches("[a-z]{2,48}")
                || Math.abs(input.length() - candidate.length()) > 2) return null;
        // Inputs of five or more letters may use two edits and shorter ones one, which also sizes
        // the table's third dimension.
        int maxEdits = input.length() >= 5 ? 2 : 1;
        // cost[i][j][k]: cheapest way to align the first i input letters with the first j candidate letters using k edits
        double[][][] cost = new double[input.length() + 1][candidate.length() + 1][maxEdits + 1];
        // Infinity marks states not yet reached; add only ever lowers a cell, so the origin cell
        // set to zero is the single starting point.
        for (double[][] row : cost) for (double[] column : row) Arrays.fill(column, Double.POSITIVE_INFINITY);
        cost[0][0][0] = 0;
        for (int i = 0; i <= input.length(); i++) for (int j = 0; j <= candidate.length(); j++) {
            // The origin is already set, and every other cell is relaxed from cells with smaller i
            // or j, which this loop order has already finished.
            if (i + j == 0) continue;
            // Dropping or inserting a doubled letter is cheaper than any other insertion or deletion
            if (i > 0) add(cost, i, j, i - 1, j, i > 1 && input.charAt(i - 1) == input.charAt(i - 2) ? 0.55 : 1.0, 1, maxEdits);
            if (j > 0) add(cost, i, j, i, j - 1, j > 1 && candidate.charAt(j - 1) == candidate.charAt(j - 2) ? 0.55 : 1.0, 1, maxEdits);
            if (i > 0 && j > 0) {
                boolean match = input.charAt(i - 1) == candidate.charAt(j - 1);
                // A match costs nothing and uses no edit; a substitution costs 0.55 for keys that
                // near accepts and 1.25 otherwise.
                double edit = match ? 0.0 : near(input.charAt(i - 1), candidate.charAt(j - 1)) ? 0.55 : 1.25;
                add(cost, i, j, i - 1, j - 1, edit, match ? 0 : 1, maxEdits);
            }
            // Two adjacent letters typed in swapped order count as a single edit costing 0.65.
            if (i > 1 && j > 1 && input.charAt(i - 1) == candidate.charAt(j - 2) && input.charAt(i - 2) == candidate.charAt(j - 1)) {
                add(cost, i, j, i - 2, j - 2, 0.65, 1, maxEdits);
            }
        }
        double result = Double.POSITIVE_INFINITY;
        // The best cost is the minimum over every edit count used.
        for (double value : cost[input.length()][candidate.length()]) result = Math.min(result, value);
        // For example, "teh" against "the" has three letters, so the limit is 0.8; the swap costs
        // 0.65 and is accepted, while a far-key substitution at 1.25 is not.
        double limit = input.length() >= 5 ? 2.1 : input.length() == 4 ? 1.3 : 0.8;
        return result > 0 && result <= limit ? result : null;
    }

    /**
     * Relaxes cell (i, j) from (i2, j2) by adding extra and moving the edit count up by shift; the
     * loop bound drops any path that would exceed maxEdits.
     */
    private static void add(double[][][] cost, int i, int j, int i2, int j2, double extra, int shift, int maxEdits) {
        for (int edits = 0; edits + shift <= maxEdits; edits++) {
            int next = edits + shift;
            cost[i][j][next] = Math.min(cost[i][j][next], cost[i2][j2][edits] + extra);
        }
    }

    private static double[] position(char key) {
        for (int y = 0; y < LINES.length; y++) {
            int x = LINES[y].indexOf(key);
            if (x >= 0) return new double[]{x + OFFSETS[y], y};
        }
        // Any character outside the three rows has no position, and near then reports false.
        return null;
    }

    private static boolean near(char first, char second) {
        double[] left = position(first);
        double[] right = position(second);
        // For example, 'q' at (0, 0) and 'a' at (0.25, 1) are about 1.03 apart and count as near,
        // but 'q' and 's' at (1.25, 1) are about 1.6 apart and do not.
        return left != null && right != null && Math.hypot(left[0] - right[0], left[1] - right[1]) <= 1.3;
    }

    static List<String> suggestions(String input, List<String> words) {
        // Input that is not 2 to 32 ASCII letters gets no suggestions.
        if (!input.matches("[A-Za-z]{2,32}")) return Collections.emptyList();
        String lowercase = input.toLowerCase(Locale.ROOT);
        List<String> prefixed = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String word : words) {
            String value = word.toLowerCase(Locale.ROOT);
            // A prefix match must pass EnglishSuggestions.valid, must be longer than the input,
            // and must be new to seen, which keeps the first spelling of each word.
            if (EnglishSuggestions.valid(word) && value.startsWith(lowercase)
                    && !value.equals(lowercase) && seen.add(value)) prefixed.add(value);
        }
        // List.sort is stable, so this only moves words more than three letters longer than the
        // input behind the others, keeping list order within each group.
        prefixed.sort(Comparator.comparingInt(value -> value.length() - input.length() > 3 ? 1 : 0));
        class Correction {final String word; final double cost; final int order;
            Correction(String word, double cost, int order) {this.word = word; this.cost = cost; this.order = order;}
        }
        List<Correction> corrections = new ArrayList<>();
        // Corrections need at least three letters, and words already taken as prefix matches are
        // skipped; order records the list index so ties in cost keep list order.
        if (input.length() >= 3) for (int i = 0; i < words.size(); i++) {
            String value = words.get(i).toLowerCase(Locale.ROOT);
            if (value.equals(lowercase) || seen.contains(value)) continue;
            Double cost = correctionCost(lowercase, value);
            if (cost != null && seen.add(value)) corrections.add(new Correction(value, cost, i));
        }
        corrections.sort((left, right) -> {
            int score = Double.compare(left.cost, right.cost);
            return score == 0 ? Integer.compare(left.order, right.order) : score;
        });
        // Up to six prefix matches come first, then corrections, then the remaining prefix
        // matches.
        List<String> result = new ArrayList<>(prefixed.subList(0, Math.min(prefixed.size(), 6)));
        // Corrections are kept within 0.6 of the best one; for example, a best cost of 0.55 admits
        // costs up to 1.15.
        double limit = (corrections.isEmpty() ? 0 : corrections.get(0).cost) + 0.6;
        for (Correction correction : corrections) if (correction.cost <= limit) result.add(correction.word);
        if (prefixed.size() > 6) result.addAll(prefixed.subList(6, prefixed.size()));
        if (result.size() > 12) result = new ArrayList<>(result.subList(0, 12));
        for (int i = 0; i < result.size(); i++) {
            String word = result.get(i);
            // All-caps input turns every suggestion to capitals, and a leading capital capitalises
            // only the first letter, so "Teh" yields "The".
            if (input.equals(input.toUpperCase(Locale.ROOT)))
                word = word.toUpperCase(Locale.ROOT);
            else if (Character.isUpperCase(input.charAt(0))) word = Character.toUpperCase(word.charAt(0)) + word.substring(1);
            result.set(i, word);
        }
        return result;
    }
}
