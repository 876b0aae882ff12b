/*
 * Suggests Pinyin spellings that are one or two typing edits away from the typed letters. The
 * constructor builds a table that maps each damaged form of a known syllable back to that
 * syllable, with an edit count and a cost. A damaged form is the syllable with one or two letters
 * dropped, or with two adjacent letters swapped. proposals walks a lattice over the input from
 * left to right. Each span is read as an exact syllable, through the table, or with one extra
 * letter removed. The best states for each edit count are kept at every position. Whole-input
 * swaps and single-letter deletions, checked with valid, are then merged in, and the result is
 * capped and deduplicated. The caller's frequency function is asked about whole corrected
 * prefixes, not single syllables.
 */
package live.linghe.privateinput;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.ToLongFunction;

/** Proposes Pinyin spellings within one or two typing edits of the input. */
final class PinyinCorrector {
    /**
     * One reading of a span: the syllable it becomes, the edits it uses, and its cost.
     */
    private static final class Edge {
        final String text; final int edits; final double cost;
        Edge(String text, int edits, double cost) {
            this.text = text; this.edits = edits; this.cost = cost; }
    }
    /**
     * A partial reading that covers the input up to a lattice position; text is the joined
     * corrected syllables and prior is the summed frequency bonus.
     */
    private static final class State {
        final String text; final int edits; final double cost; final int parts;
        final double prior;
        State(String text, int edits, double cost, int parts, double prior) {
            this.text=text; this.edits=edits; this.cost=cost; this.parts=parts;
            this.prior=prior;
        }
        /**
         * Lower is better, and each syllable adds 0.03; for example, cost 1.0, two parts and prior
         * 0.01 give 1.0 + 0.06 − 0.01 = 1.05.
         */
        double score() { return cost + parts * 0.03 - prior; }
    }
    static final class Proposal {
        final String spelling; final int edits; final double cost;
        Proposal(String spelling, int edits, double cost) {
            this.spelling=spelling; this.edits=edits; this.cost=cost; }
    }
    private final Set<String> syllables;
    private final ToLongFunction<String>
            frequency;
    /**
     * One damaged form can collect several edges, from different syllables or from different
     * positions in the same syllable.
     */
    private final Map<String, List<Edge>> repairs = new HashMap<>();

    PinyinCorrector(Set<String> syllables,
            ToLongFunction<String>
                    frequency) {
        this.syllables = new HashSet<>(syllables);
        this.frequency = frequency;
        ArrayList<String> known =
                new ArrayList<>(syllables);
        // Sorting makes the order of each repair list independent of the iteration order of the
        // given set.
        Collections.sort(known);
        for (String syllable : known) {
            int n = syllable.length();
            // Dropping the only letter of a one-letter syllable would leave an empty key.
            if (n <= 1) continue;
            // Spellings with two letters dropped map back to the syllable at two edits.
            if (n >= 3) {
                // For "shi", dropping the letter pairs (0,1), (0,2) and (1,2) gives "i", "h" and
                // "s", each mapped back to "shi" at cost 2.0.
                for (int left = 0; left < n - 1; left++) {
                    for (int right = left + 1; right < n; right++) {
                        String repaired = syllable.substring(0, left)
                                + syllable.substring(left + 1, right)
                                + syllable.substring(right + 1);
                        if (!repaired.isEmpty()) {
                            add(repaired, new Edge(syllable, 2, 2.0));
                        }
                    }
                }
            }
            // For "zhi", the single deletions "hi", "zi" and "zh" cost 1.0 and the swaps "hzi" and
            // "zih" cost 1.1; equal adjacent letters are not swapped because that would change
            // nothing.
            for (int i = 0; i < n; i++) {
                String deleted = syllable.substring(0, i) + syllable.substring(i + 1);
                if (!deleted.isEmpty()) add(deleted, new Edge(syllable, 1, 1.0));
                if (i + 1 < n && syllable.charAt(i) != syllable.charAt(i + 1))
                    add(swap(syllable, i), new Edge(syllable, 1, 1.1));
            }
        }
    }

    private void add(String spelling, Edge edge) {
        repairs.computeIfAbsent(spelling, k -> new ArrayList<>()).add(edge); }
    /**
     * The caller must make sure that i + 1 is inside the string.
     */
    private static String swap(String text, int i) {
        char[] chars = text.toCharArray(); char value = chars[i];
        chars[i] = chars[i + 1]; chars[i + 1] = value; return new String(chars);
    }
    /**
     * possible[k] is true when the first k letters split into known syllables of at most six
     * letters. For "xian", syllable matches starting at 0 mark 2 and 4, and "an" from 2 marks 4,
     * so the result is true. An empty string returns true.
     */
    private boolean valid(String text) {
        boolean[] possible = new boolean[text.length() + 1]; possible[0] = true;
        for (int start = 0; start < text.length(); start++) {
            if (!possible[start]) continue;
            for (int end = start + 1; end <= Math.min(text.length(), start + 6); end++)
                if (syllables.contains(text.substring(start, end))) possible[end] = true;
        }
        return possible[text.length()];
    }

    List<Proposal> proposals(String original, int limit) {
        return proposals(original, limit, () -> false);
    }

    List<Proposal> proposals(String original, int limit,
            BooleanSupplier cancelled) {
        int n = original.length();
        // Inputs shorter than 4 or longer than 96 letters, inputs with anything other than a to z,
        // and a non-positive limit all get an empty list.
        if (n < 4 || n > 96 || !original.matches("[a-z]+") || limit <= 0)
            return Collections.emptyList();
        // lattice[i] holds the states that cover the first i letters, starting from one empty
        // state at position 0.
        List<List<State>> lattice = new ArrayList<>();
        for (int i = 0; i <= n; i++) lattice.add(new ArrayList<>());
            lattice.get(0).add(new State("", 0, 0.0, 0, 0.0));
        // Inputs of six letters or more may take two edits.
        int maxEdits = n >= 6 ? 2 : 1;
        // Sorts by ascending score and breaks ties by text, so pruning and output order are
        // deterministic.
        Comparator<State> stateOrder = (left, right) -> {
            int score = Double.compare(left.score(), right.score());
            return score == 0 ? left.text.compareTo(right.text) : score;
        };
        for (int start = 0; start < n; start++) {
            // Cancellation is checked once per start position and returns an empty list, never a
            // partial one.
            if (cancelled.getAsBoolean()) return Collections.emptyList();
            if (lattice.get(start).isEmpty()) continue;
            // Spans run up to seven letters, so a six-letter syllable with one extra typed letter
            // can still be read through the deletion branch below.
            for (int end = start + 1; end <= Math.min(n, start + 7); end++) {
                String span = original.substring(start, end);
                List<Edge> options = new ArrayList<>();
                if (syllables.contains(span)) options.add(new Edge(span, 0, 0.0));
                options.addAll(repairs.getOrDefault(span, Collections.emptyList()));
                // Removing one letter from the span treats it as an extra keystroke, which costs
                // 1.05.
                if (span.length() > 1) {
                    for (int i = 0; i < span.length(); i++) {
                        String reversed = span.substring(0, i)
                                + span.substring(i + 1);
                        if (syllables.contains(reversed))
                            options.add(new Edge(
                                    reversed, 1, 1.05));
                    }
                }
                if (options.isEmpty()) continue;
                for (State previous : lattice.get(start)) {
                    for (Edge option : options) {
                        int edits = previous.edits + option.edits;
                        // Readings whose running edit total would exceed the limit are discarded.
                        if (edits > maxEdits) continue;
                        String text = previous.text + option.text;
                        State candidate = new State(text, edits,
                                previous.cost + option.cost,
                                previous.parts + 1,
                                previous.prior + Math.log1p(frequency.applyAsLong(text))
                                        * 0.003);
                        List<State> stateList =
                                lattice.get(end);
                        // States are merged by text and edit count; the lower score wins and a tie
                        // keeps the existing state.
                        int index = -1;
                        for (int i = 0; i < stateList.size(); i++) {
                            if (stateList.get(i).text.equals(text)
                                    && stateList.get(i).edits == edits) {
                                index = i;
                                break;
                            }
                        }
                        if (index >= 0) {
                            if (stateList.get(index).score() <= candidate.score()) continue;
                            stateList.remove(index);
                        }
                        stateList.add(candidate);
                    }
                }
                // Keep the best 48 states for each edit count.
                List<State> kept = new ArrayList<>();
                // After pruning, a position holds at most 96 states when one edit is allowed and
                // at most 144 when two are allowed.
                for (int edits = 0; edits <= maxEdits; edits++) {
                    List<State> layer = new ArrayList<>();
                    for (State state : lattice.get(end))
                        if (state.edits == edits) layer.add(state);
                    layer.sort(stateOrder);
                    kept.addAll(layer.subList(0,
                            Math.min(48, layer.size())));
                }
                lattice.set(end, kept);
            }
        }
        // Only completed readings with at least one edit are kept, and a reading that spells the
        // original exactly is dropped.
        List<State> edited = new ArrayList<>();
        for (State state : lattice.get(n))
            if (state.edits > 0 && !state.text.equals(original)) edited.add(state);
        edited.sort(stateOrder);
        // One or two adjacent transpositions whose result splits into syllables.
        List<Proposal> doubleLetter = new ArrayList<>();
        Set<String> repeatedSeen = new HashSet<>();
        // Swap candidates are tried only up to 24 letters, because the pair loop calls valid for
        // roughly n²/2 strings.
        if (n <= 24) {
        for (int i = 0; i < n - 1; i++) {
            if (original.charAt(i) == original.charAt(i + 1)) continue;
            if (cancelled.getAsBoolean()) return Collections.emptyList();
            String duplicateCandidate = swap(original, i);
            if (!duplicateCandidate.equals(original)
                    && repeatedSeen.add(duplicateCandidate)
                    && valid(duplicateCandidate))
                doubleLetter.add(new Proposal(
                        duplicateCandidate, 1, 1.1));
            if (maxEdits < 2) continue;
            // The second swap is applied to the already swapped string at a later position, and it
            // may move the letter the first swap just moved.
            for (int j = i + 1; j < n - 1; j++) {
                if (duplicateCandidate.charAt(j) == duplicateCandidate.charAt(j + 1)) continue;
                String twoRepairs = swap(duplicateCandidate, j);
                if (!twoRepairs.equals(original) && repeatedSeen.add(twoRepairs)
                        && valid(twoRepairs))
                    doubleLetter.add(new Proposal(twoRepairs, 2, 2.2));
            }
        }
        }

        // Single-letter deletions that leave a valid syllable split; dropping
        // one letter of a doubled pair costs less.
        List<Proposal> shortened = new ArrayList<>();
        Set<String> shortenedSeen = new HashSet<>();
        for (int i = 0; i < n; i++) {
            if (cancelled.getAsBoolean()) return Collections.emptyList();
            String candidate =
                    original.substring(0, i) + original.substring(i + 1);
            if (shortenedSeen.add(candidate) && valid(candidate)) {
                // boundary is true when the removed letter equals a neighbour. For "xiann",
                // removing the letter at 3 gives "xian" at cost 0.9, and the identical result from
                // position 4 is skipped by shortenedSeen.
                boolean boundary = (i > 0
                        && original.charAt(i - 1) == original.charAt(i))
                        || (i + 1 < n
                        && original.charAt(i + 1) == original.charAt(i));
                shortened.add(new Proposal(candidate, 1,
                        boundary ? 0.9 : 1.05));
            }
        }
        // Order by frequency, penalised by cost or edit count.
        shortened.sort((left, right) -> {
            // Higher scores come first; with frequency 0, a doubled-letter deletion scores −1.35
            // and any other deletion −1.575.
            double leftScore = Math.log1p(frequency.applyAsLong(left.spelling))
                    - left.cost * 1.5;
            double rightScore = Math.log1p(frequency.applyAsLong(right.spelling))
                    - right.cost * 1.5;
            int score = Double.compare(rightScore, leftScore);
            return score == 0 ? left.spelling.compareTo(right.spelling) : score;
        });
        doubleLetter.sort((left, right) -> {
            // Each edit costs 0.2 here, so a single swap outranks a double swap with the same
            // frequency.
            double leftScore = Math.log1p(frequency.applyAsLong(left.spelling))
                    - left.edits * 0.2;
            double rightScore = Math.log1p(frequency.applyAsLong(right.spelling))
                    - right.edits * 0.2;
            int score = Double.compare(rightScore, leftScore);
            return score == 0 ? left.spelling.compareTo(right.spelling) : score;
        });

        // One-edit states first, then two-edit states, the best deletions,
        // transpositions and the remaining states.
        int cap = Math.min(64, limit);
        // Lattice states with one edit fill at most 32 slots, and two-edit states bring the total
        // to at most 48, both also bounded by cap.
        List<Proposal> result = new ArrayList<>();
        for (State state : edited)
            if (state.edits == 1 && result.size() < Math.min(cap, 32))
                result.add(new Proposal(state.text, state.edits, state.cost));
        for (State state : edited)
            if (state.edits == 2 && result.size() < Math.min(48, cap))
                result.add(new Proposal(state.text, state.edits, state.cost));
        // Of the four best deletions, one whose spelling is already present replaces it only when
        // its cost is lower; the others are appended while there is room.
        for (Proposal proposal : shortened.subList(0,
                Math.min(4, shortened.size()))) {
            int existing = -1;
            for (int i = 0; i < result.size(); i++)
                if (result.get(i).spelling.equals(proposal.spelling)) {
                    existing = i;
                    break;
                }
            if (existing >= 0) {
                if (proposal.cost < result.get(existing).cost)
                    result.set(existing, proposal);
            } else if (result.size() < cap) {
                result.add(proposal);
            }
        }
        for (Proposal proposal : doubleLetter)
            if (result.size() < cap && !contains(result, proposal.spelling))
                result.add(proposal);
        // The remaining lattice states, such as one-edit states beyond the first 32, fill whatever
        // room is left.
        for (State state : edited)
            if (result.size() < cap && !contains(result, state.text))
                result.add(new Proposal(state.text, state.edits, state.cost));

        // Drop duplicate spellings, keeping the first.
        List<Proposal> finalRaw = new ArrayList<>();
        Set<String> finalSeen = new HashSet<>();
        // The first two loops can add the same text twice, once as a one-edit state and once as a
        // two-edit state.
        for (Proposal proposal : result)
            if (finalSeen.add(proposal.spelling)) finalRaw.add(proposal);
        return finalRaw;
    }

    /**
     * Linear scan, which is cheap because the list never exceeds 64 entries.
     */
    private boolean contains(List<Proposal> values, String spelling) {
        for (Proposal value : values)
            if (value.spelling.equals(spelling)) return true;
        return false;
    }
}
