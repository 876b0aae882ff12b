/*
 * Reorders candidate rows within each reading group by ChoiceMemory.boost plus an optional
 * prediction score, with recency and original order as tie-breakers. Row 0 is a header whose
 * column 2 gives the code; later rows carry text in column 1 and reading in column 2. Each group's
 * sorted rows are written back into the slots that group held, so rows from other groups and
 * skipped rows keep their places.
 */
package live.linghe.privateinput;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

/** Reorders candidates within each reading by remembered choices and predictions. */
final class ChoiceOrder {
  /**
   * Reading key: lowercased, trimmed, with each run of spaces or apostrophes collapsed to one
   * apostrophe, so "Ni hao" and "ni'hao" both give "ni'hao".
   */
  static String identity(String box) {
    return box.toLowerCase(Locale.ROOT).trim().replaceAll("[ ']+", "'");
  }

  /**
   * Same ordering with a prediction score of zero for every row.
   */
  static String[][] apply(
      String[][] table,
      String context,
      ChoiceMemory memory,
      OwnCommitTracker.Replacement replacement,
      int cursorStart,
      long editGeneration,
      Predicate<CandidateViews.Item> explicit) {
    return apply(table, context, memory, replacement, cursorStart,
        editGeneration, explicit, item -> 0.0);
  }

  static String[][] apply(
      String[][] table,
      String context,
      ChoiceMemory memory,
      OwnCommitTracker.Replacement replacement,
      int cursorStart,
      long editGeneration,
      Predicate<CandidateViews.Item> explicit,
      ToDoubleFunction<CandidateViews.Item> prediction) {
    // Returns the table untouched when it has fewer than three rows, a header shorter than five
    // columns, a non-empty header column 4, or a code that rawCode rejects.
    if (table.length < 3
        || table[0].length < 5
        || !table[0][4].isEmpty()) return table;
    String code = NineSpelling.rawCode(table[0][2]);
    if (code == null) return table;

    Map<String, List<Integer>> rows = new LinkedHashMap<>();
    for (int row = 1; row < table.length; row++) {
      // Only rows with a numeric first column that explicit does not claim take part.
      if (!table[row][0].matches("[0-9]+")
          || explicit.test(new CandidateViews.Item(table[row])))
        continue;
      String readingId = identity(table[row][2]);
      if (!readingId.isEmpty())
        rows.computeIfAbsent(readingId, ignored -> new ArrayList<>()).add(row);
    }

    // Shallow copy: row arrays are shared with the input table.
    String[][] result = table.clone();
    // The replacement counts only when it is current for this cursor, edit generation and context,
    // targets the same code and has a reading.
    boolean replacing =
        replacement != null
            && replacement.current(cursorStart, editGeneration, context)
            && replacement.code.equals(code)
            && replacement.reading != null;
    for (Map.Entry<String, List<Integer>> entry : rows.entrySet()) {
      List<Integer> indexes = entry.getValue();
      List<Integer> ordered = new ArrayList<>(indexes);
      // A rejected replacement text sinks to the bottom of its own reading group; otherwise the
      // higher boost plus prediction comes first. On equal positive scores the more recently
      // recorded row leads, e.g. recency 7 before 3; any remaining tie keeps table order.
      ordered.sort((left, right) -> {
        int leftRejected =
                replacing
                    && OwnText.equal(table[left][1], replacement.rejected)
                    && entry.getKey().equals(identity(replacement.reading))
                ? 1 : 0;
        int rightRejected =
                replacing
                    && OwnText.equal(table[right][1], replacement.rejected)
                    && entry.getKey().equals(identity(replacement.reading))
                ? 1 : 0;
        if (leftRejected != rightRejected) return leftRejected > rightRejected ? 1 : -1;
        double leftPrediction =
                memory.boost(code, table[left][2], table[left][1], context)
                    + prediction.applyAsDouble(
                        new CandidateViews.Item(table[left]));
        int score =
                Double.compare(
                    memory.boost(code, table[right][2], table[right][1], context)
                        + prediction.applyAsDouble(
                            new CandidateViews.Item(table[right])),
                    leftPrediction);
        if (score != 0) return score;
        if (leftPrediction > 0) {
          int compare =
                  Integer.compare(
                      memory.recency(
                          code, table[right][2], table[right][1]),
                      memory.recency(
                          code, table[left][2], table[left][1]));
          if (compare != 0) return compare;
        }
        // Otherwise keep the original order.
        return Integer.compare(left, right);
      });
      for (int index = 0; index < indexes.size(); index++)
        result[indexes.get(index)] = table[ordered.get(index)];
    }
    return result;
  }
}
