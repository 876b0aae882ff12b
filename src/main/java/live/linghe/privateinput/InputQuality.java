package live.linghe.privateinput;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;

final class InputQuality {
    private final Set<String> syllables;
    private final PublicLanguageData.Nine frequency;
    private final PublicLanguageData.Continuations continuations;
    private final PinyinCorrector corrector;

    InputQuality(File directory) throws IOException {
        syllables = new HashSet<>(Files.readAllLines(new File(directory,
            "pinyin-syllables.txt").toPath(), StandardCharsets.UTF_8));
        syllables.remove("");
        frequency = new PublicLanguageData.Nine(
            new File(directory, "nine-lexicon.bin"));
        continuations = new PublicLanguageData.Continuations(
            new File(directory, "continuation.bin"));
        corrector = new PinyinCorrector(syllables,
            text -> frequency.frequency(code(text)));
    }

    private static String code(String text) {
        String code = NineSpelling.encode(text);
        return code == null ? "" : code;
    }
    static String normalized(String reading) {
        StringBuilder result = new StringBuilder();
        for (String syllable : reading.split("[ '\t]+"))
            result.append(PinyinMatch.canonical(syllable));
        return result.toString();
    }

    boolean fullySpelled(String reading) {
        if (reading.trim().isEmpty()) return false;
        for (String syllable : reading.trim().split("[ ']+"))
            if (!syllables.contains(PinyinMatch.canonical(syllable)))
                return false;
        return true;
    }

    boolean exact(String input, String reading, boolean nine) {
        if (!fullySpelled(reading)) return false;
        return nine ? input.equals(code(reading)) :
            PinyinMatch.isFullSpelling(input, reading);
    }

    private static String tail(long state, String[][] candidates,
        boolean nine) {
        if (candidates.length == 0 || candidates[0].length < 5)
            return "";
        String input = candidates[0][2];
        String remainder = candidates[0][4];
        long active = NativeCore.editableStart(state);
        if (active < 0 && !nine && remainder.isEmpty())
            active = 0;
        if (active < 0 || active > input.length() ||
            (active > 0 && remainder.isEmpty())) return "";
        String tail = input.substring((int) active);
        return tail.matches(nine ? "[2-9]+" : "[a-z]+") ? tail : "";
    }

    List<Repair> prefixCompletions(long state, String[][] candidates,
        boolean nine, ToLongFunction<String> prefrequency) {
        if (!nine || !NativeCore.atEnd(state) || candidates.length < 1)
            return Collections.emptyList();
        return prefixCompletions(tail(state, candidates, true), candidates,
            nine, prefrequency, input ->
            NativeCore.query(state, input, true, 8));
    }

    List<Repair> prefixCompletions(String digits, String[][] candidates,
        boolean nine, ToLongFunction<String> prefrequency,
        Function<String, String[][]> query) {
        if (!nine || candidates.length < 1 ||
            !digits.matches("[2-9]{3,12}")) return Collections.emptyList();
        long current = candidates.length > 1 ? prefrequency.applyAsLong(
            candidates[1][1]) : 0;
        if (current >= 3000) return Collections.emptyList();
        ArrayList<Repair> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (PublicLanguageData.Nine.Completion completion :
            frequency.completions(digits, 6, 4)) {
            for (String[] row : query.apply(completion.input)) {
                long score = prefrequency.applyAsLong(row[1]);
                if (score < 3000 || score <= current * 4 ||
                    !exact(completion.input, row[2], true) ||
                    !code(row[2]).startsWith(digits) ||
                    row[1].codePointCount(0, row[1].length()) !=
                    row[2].trim().split("[ ']+").length ||
                    !seen.add(row[1])) continue;
                result.add(new Repair(candidates[0][2], normalized(row[2]),
                    row[1], row[2], "", score, true));
            }
        }
        result.sort((first, second) -> Double.compare(second.score,
            first.score));
        return new ArrayList<>(result.subList(0, Math.min(3, result.size())));
    }
    static String prefixReading(String digits, String reading) {
        String code = NineSpelling.encode(reading);
        if (code == null || !code.startsWith(digits)) return "";
        ArrayList<String> units = new ArrayList<>();
        int left = digits.length();
        for (String unit : reading.trim().split("[ ']+")) {
            if (left == 0) break;
            int take = Math.min(left, unit.length());
            units.add(unit.substring(0, take));
            left -= take;
        }
        return left == 0 ? String.join("'", units) : "";
    }

    List<Repair> repairs(long state, String[][] candidates, boolean nine,
        String before, String after, BooleanSupplier stale) {
        String raw = candidates[0][2];
        String input = tail(state, candidates, nine);
        if (input.length() < 2 || input.length() > 96 || stale.getAsBoolean())
            return Collections.emptyList();
        int rank = candidates.length > 1 ? 1 : 0;
        boolean exact = false;
        for (int index = 1;
             index < Math.min(candidates.length, 33); index++)
            if (exact(input, candidates[index][2], nine)) { exact = true;
                break; }
        // A short exact full spelling without doubled letters needs no repair.
        if (!nine && input.length() < 10 &&
            !input.matches(".*([a-z])\\1.*") && exact)
            return Collections.emptyList();

        List<Repair> result = new ArrayList<>();
        repeatedHeads(state, candidates, input, nine, result, stale);
        if (nine && input.length() <= 12) for (
            NineSpelling.Alternative alt : nineAlternatives(input)) {
            if (stale.getAsBoolean()) return Collections.emptyList();
            collect(state, candidates, input, alt.input, alt.cost,
                true, before, after, result);
        } else if (!nine) {
            for (PinyinCorrector.Proposal proposal :
                corrector.proposals(input, 64, stale)) {
                if (stale.getAsBoolean()) return Collections.emptyList();
                collect(state, candidates, input, proposal.spelling,
                    proposal.cost, false, before, after, result);
            }
        }
        result.sort((left, right) -> {
            int byScore = Double.compare(right.score, left.score);
            return byScore != 0 ? byScore :
                left.text.compareTo(right.text);
        });
        if (result.size() > 16) {
            List<Repair> curated = new ArrayList<>(
                result.subList(0, 12));
            Set<String> near = new HashSet<>();
            for (Repair item : curated) near.add(item.text);
            for (int category = 0; category < 4; category++)
                for (Repair item : result) {
                    String compare = nine ? code(item.reading) :
                        item.spelling;
                    if (category(input, compare) == category &&
                        !near.contains(item.text)) {
                        curated.add(item);
                        near.add(item.text);
                        break;
                    }
                }
            for (Repair item : result) {
                if (curated.size() < 16 && near.add(item.text))
                    curated.add(item);
            }
            result = curated;
        }
        if (result.isEmpty() && rank == 0) {
            for (int end = Math.min(32, input.length() - 1); end >= 1; end--) {
                if (stale.getAsBoolean()) return Collections.emptyList();
                String prefixInput = input.substring(0, end);
                String[][] prefixes = NativeCore.query(
                    state, prefixInput, nine, 8);
                for (String[] item : prefixes)
                    if (exact(prefixInput, item[2], nine))
                        result.add(new Repair(raw, normalized(item[2]),
                            item[1], item[2], input.substring(end), 0));
                if (!result.isEmpty()) return result;
            }
        }
        return result;
    }

    /// Returns candidates for a run of repeated nine-key presses without
    /// entering the full correction search.
    static List<Repair> immediateRepeatedHeads(long state, String[][] candidates,
        boolean nine) {
        if (!nine) return Collections.emptyList();
        String input = tail(state, candidates, true);
        if (candidates.length != 1 && !shortRepeatedCode(input))
            return Collections.emptyList();
        if (input.length() < 2 || input.length() > 96)
            return Collections.emptyList();
        List<Repair> result = new ArrayList<>();
        repeatedHeads(state, candidates, input, true, result, () -> false,
            text -> text.matches("[a-z]+(?:[ ']+[a-z]+)*"));
        result.sort((left, right) -> {
            int byScore = Double.compare(right.score, left.score);
            return byScore != 0 ? byScore : left.text.compareTo(right.text);
        });
        return new ArrayList<>(result.subList(0,
            Math.min(32, result.size())));
    }
    private void repeatedHeads(long state, String[][] candidates, String input,
        boolean nine, List<Repair> result, BooleanSupplier stale) {
        repeatedHeads(state, candidates, input, nine, result, stale,
            this::fullySpelled);
    }

    private static String preferredRepeatedSyllable(char key) {
        return key == '4' ? "ha" : null;
    }

    private static void repeatedHeads(long state, String[][] candidates,
        String input, boolean nine, List<Repair> result, BooleanSupplier stale,
        Predicate<String> allowedReading) {
        if (input.length() < 2 || input.length() > 96)
            return;
        int repeated = 1;
        while (repeated < input.length() && input.charAt(repeated) ==
            input.charAt(0)) repeated++;
        if (repeated < 2) return;
        // Head lengths to try: the whole run, and one shorter when the run
        // is followed by more input.
        LinkedHashSet<Integer> prefixLengths = new LinkedHashSet<>();
        if (repeated < input.length()) {
            if (repeated >= 3 && repeated - 1 <= 8)
                prefixLengths.add(repeated - 1);
            if (repeated <= 8) prefixLengths.add(repeated);
        } else if (repeated <= 8) {
            prefixLengths.add(repeated);
        }
        if (prefixLengths.isEmpty() && repeated > 8)
            prefixLengths.add(8);
        if (prefixLengths.isEmpty()) return;
        String letters = nine ? new String[] {
            "abc","def","ghi","jkl","mno","pqrs","tuv","wxyz" }
            [input.charAt(0) - '2'] : input.substring(0, 1);
        int initialProbes = 0;
        for (int prefixLength : prefixLengths) {
            String tail = input.substring(prefixLength);
            List<String[]> tailRows = new ArrayList<>();
            if (!tail.isEmpty() && tail.length() <= 16)
                for (String[] row : NativeCore.query(state, tail, nine, 96))
                    if (allowedReading.test(row[2]) &&
                        (nine ? tail.equals(code(row[2])) :
                         PinyinMatch.isFullSpelling(tail, row[2]))) {
                        if (tailRows.size() < 8) tailRows.add(row);
                    }
            char middle = letters.charAt(letters.length() / 2);
            boolean middleUsed = false;
            for (int direct = 0; direct < letters.length() &&
                initialProbes < 8; direct++) {
                if (stale.getAsBoolean()) return;
                char initial = letters.charAt(direct);
                if ("aeiouv".indexOf(initial) >= 0) continue;
                initialProbes++;
                String prefixInput = String.join("",
                    Collections.nCopies(prefixLength, String.valueOf(initial)));
                String[][] rows = NativeCore.initials(state,
                    prefixInput, 32);
                int usable = 0;
                for (String[] row : rows) {
                    if (stale.getAsBoolean()) return;
                    String[] syllables = row[2].trim().split("[ ']+");
                    if (syllables.length != prefixLength ||
                        row[1].codePointCount(0, row[1].length()) !=
                        prefixLength || !allowedReading.test(row[2]))
                        continue;
                    boolean same = true;
                    for (String syllable : syllables)
                        if (syllable.charAt(0) != initial) {
                            same = false;
                            break;
                        }
                    if (!same) continue;
                    if (usable >= 4) break;
                    usable++;
                    boolean standard = row[1].codePoints().distinct().count() == 1;
                    if (initial == middle && standard) middleUsed = true;
                    // Rows made of one repeated character rank higher.
                    double bookBonus = standard ? 2 : 0;
                    double score = bookBonus - (usable - 1) * 0.1;
                    if (input.charAt(0) == '4' && initial == middle)
                        score += 0.4;
                    if (input.charAt(0) == '4' &&
                        syllables[0].equals("ha")) {
                        score += 0.3;
                    }
                    int compositionRank = 0;
                    for (String[] tailRow : tailRows) {
                        String text = row[2] + " " + tailRow[2];
                        result.add(new Repair(candidates[0][2],
                            normalized(text), row[1] + tailRow[1], text,
                            "", score + 8 + tail.length() * 0.15 -
                            compositionRank * 0.08));
                        compositionRank++;
                    }
                    result.add(new Repair(candidates[0][2],
                        normalized(row[2]), row[1], row[2], tail, score));
                    if (result.size() >= 256) return;
                }
            }
            String rare = preferredRepeatedSyllable(input.charAt(0));
            if (!middleUsed && rare != null && tail.isEmpty()) {
                for (String[] row : NativeCore.query(state, rare, false, 24)) {
                    if (row[1].codePointCount(0, row[1].length()) != 1 ||
                        !rare.equals(row[2]) || !allowedReading.test(row[2]))
                        continue;
                    StringBuilder text = new StringBuilder();
                    for (int index = 0; index < prefixLength; index++)
                        text.append(row[1]);
                    String reading = String.join(" ",
                        Collections.nCopies(prefixLength, rare));
                    result.add(new Repair(candidates[0][2],
                        normalized(reading), text.toString(), reading,
                        "", 14));
                    if (result.size() >= 256) return;
                    break;
                }
            }
        }
    }
    static String keyAlignedDraft(String code, String reading) {
        if (code == null || code.isEmpty())
            return "";
        if (reading != null && !reading.trim().isEmpty()) {
            String[] units = reading.trim().split("[ ']+");
            if (units.length == code.length()) {
                StringBuilder result = new StringBuilder();
                for (String unit : units) {
                    if (unit.isEmpty())
                        return canonicalDraft(code);
                    if (result.length() > 0)
                        result.append(' ');
                    result.append(unit.charAt(0));
                }
                return result.toString();
            }
            if (reading.replace(" ", "").replace("'",
                "").length() == code.length())
                return reading.trim();
        }
        return canonicalDraft(code);
    }

    private static String canonicalDraft(String code) {
        StringBuilder result = new StringBuilder();
        for (int index = 0; index < code.length(); index++) {
            int key = code.charAt(index) - '0';
            if (key < 2 || key > 9)
                return "";
            String letters = new String[] {
                "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"
            }[key - 2];
            if (result.length() > 0)
                result.append(' ');
            result.append(letters.charAt(letters.length() / 2));
        }
        return result.toString();
    }
    private List<NineSpelling.Alternative> nineAlternatives(String code) {
        LinkedHashMap<String, NineSpelling.Alternative> pool =
            new LinkedHashMap<>();
        for (int index = 0; index < code.length(); index++) {
            String common = code.substring(0, index) +
                code.substring(index + 1);
            offer(code, common, pool);
            for (char key = '2'; key <= '9'; key++)
                if (key != code.charAt(index))
                    offer(code, code.substring(0, index) + key +
                        code.substring(index + 1), pool);
            if (index + 1 < code.length()) {
                char[] changed = code.toCharArray();
                char left = changed[index];
                changed[index] = changed[index + 1];
                changed[index + 1] = left;
                offer(code, new String(changed), pool);
            }
        }
        for (int index = 0; index <= code.length(); index++)
            for (char key = '2'; key <= '9'; key++)
                offer(code, code.substring(0, index) + key +
                    code.substring(index), pool);
        List<NineSpelling.Alternative> ordered = new ArrayList<>(pool.values());
        ordered.sort((left, right) -> {
            double leftScore = Math.log1p(frequency.frequency(left.input)) -
                left.cost * 1.5;
            double rightScore = Math.log1p(frequency.frequency(right.input)) -
                right.cost * 1.5;
            int byScore = Double.compare(rightScore, leftScore);
            return byScore != 0 ? byScore : left.input.compareTo(right.input);
        });
        // Take the best eight, then the best of each edit category, then
        // fill up to 32 codes.
        LinkedHashMap<String, NineSpelling.Alternative> selected =
            new LinkedHashMap<>();
        for (NineSpelling.Alternative item : ordered.subList(0,
            Math.min(8, ordered.size())))
            selected.put(item.input, item);
        for (int category = 0; category < 4; category++)
            for (NineSpelling.Alternative item : ordered)
                if (category(code, item.input) == category &&
                    !selected.containsKey(item.input)) {
                    selected.put(item.input, item);
                    break;
                }
        for (NineSpelling.Alternative item : NineSpelling.alternatives(code, 128))
            if (selected.size() < 32) selected.putIfAbsent(item.input, item);
        for (NineSpelling.Alternative item : ordered)
            if (selected.size() < 32) selected.putIfAbsent(item.input, item);
        return new ArrayList<>(selected.values());
    }

    private void offer(String source, String candidate,
        Map<String, NineSpelling.Alternative> pool) {
        if (source.equals(candidate) || pool.containsKey(candidate) ||
            frequency.frequency(candidate) == 0) return;
        Double cost = NineSpelling.editCost(source, candidate);
        if (cost != null && source.length() == candidate.length() + 1) {
            for (int index = 1; index < source.length(); index++)
                if (source.charAt(index) == source.charAt(index - 1) &&
                    (source.substring(0, index) +
                     source.substring(index + 1)).equals(candidate)) {
                    cost = 0.9;
                    break;
                }
        }
        if (cost != null) pool.put(candidate,
            new NineSpelling.Alternative(candidate, cost));
    }

    private static int category(String code, String candidate) {
        if (candidate.length() > code.length()) return 0;
        if (candidate.length() < code.length()) return 1;
        int differences = 0;
        for (int index = 0; index < code.length(); index++)
            if (code.charAt(index) != candidate.charAt(index))
                differences++;
        return differences == 2 ? 2 : 3;
    }

    private void collect(long state, String[][] candidates, String input,
        String repaired, double penalty, boolean nine, String before,
        String after, List<Repair> result) {
        int corpusRank = 0;
        for (String[] row : NativeCore.query(state, repaired, nine, 16)) {
            if (!row[1].isEmpty() && exact(repaired, row[2], nine)) {
                long rank = frequency.frequency(code(row[2]));
                if (!candidates[0][4].isEmpty()) {
                    String learned = NineSpelling.rawCode(
                        candidates[0][2].substring(0, candidates[0][2].length() -
                        input.length()));
                    if (learned != null)
                        rank = Math.max(rank,
                            frequency.frequency(learned + code(row[2])));
                }
                double score = -3 - penalty * 3 - corpusRank * 0.8 +
                    Math.min(1, Math.log1p(rank) * 0.08);
                score += continuations.affinity(
                    new ContextWindow(before + candidates[0][4], after).before,
                    row[1], after);
                Repair suggestion = new Repair(candidates[0][2], normalized(row[2]),
                    row[1], row[2], "", score);
                int existing = -1;
                for (int index = 0; index < result.size(); index++)
                    if (result.get(index).text.equals(suggestion.text)) {
                        existing = index;
                        break;
                    }
                if (existing < 0) result.add(suggestion);
                else if (result.get(existing).score < suggestion.score)
                    result.set(existing, suggestion);
            }
            corpusRank++;
        }
    }

    String[][] merged(String[][] base, String[][] fallback,
        List<Repair> repairs, boolean nine, Map<String, Repair> reference) {
        reference.clear();
        if (repairs.isEmpty()) return fallback;
        ArrayList<String[]> rows = new ArrayList<>();
        rows.add(fallback[0].clone());
        Set<String> seen = new HashSet<>();
        for (int index = 1; index < fallback.length; index++)
            if (fallback[index][0].startsWith("custom:") &&
                seen.add(fallback[index][1])) rows.add(fallback[index]);
        String input = base[0][2];
        boolean exact = false;
        for (int index = 1;
             index < Math.min(base.length, 33); index++)
            if (exact(input, base[index][2], nine)) { exact = true;
                break; }
        // Long inputs containing a vowel limit prefix coverage to one row.
        int prefixLimit = input.length() >= 8 &&
            input.matches(".*[aeiou].*") ? 1 : Integer.MAX_VALUE;
        int exactFallbacks = 0;
        for (int index = 1; index < Math.min(base.length, 33); index++) {
            String[] row = base[index];
            boolean include = exact ? exactFallbacks < 3 :
                !nine && exactFallbacks < 9 &&
                PinyinMatch.covers(input, row[2], prefixLimit);
            boolean added = include && seen.add(row[1]);
            if (!added) continue;
            rows.add(row);
            if (include) exactFallbacks++;
        }
        for (Repair repair : repairs)
            if (seen.add(repair.text)) {
                String identifier = repairID(repair);
                reference.put(identifier, repair);
                rows.add(new String[] { identifier, repair.text,
                    repair.reading });
            }
        for (int index = 1; index < fallback.length; index++)
            if (seen.add(fallback[index][1])) rows.add(fallback[index]);
        if (nine && rows.size() > 1 && rows.get(1)[0].startsWith("repair:"))
            rows.get(0)[3] = base[0][4] +
                rows.get(1)[2].replace(' ', '\'');
        return rows.toArray(new String[0][]);
    }


    /** True for a two-key code made of one repeated key. */
    static boolean shortRepeatedCode(String input) {
        return input != null && input.length() == 2 &&
            input.charAt(0) == input.charAt(1) && NineSpelling.isCode(input);
    }

    /**
     * Merges repeated-key repairs after the raw row, reusing matching base
     * rows, then appends the remaining base rows.
     */
    static String[][] mergeImmediateRepeated(String[][] base,
        List<Repair> repairs, Map<String, Repair> reference) {
        if (repairs.isEmpty()) return base;
        ArrayList<String[]> rows = new ArrayList<>();
        rows.add(base[0].clone());
        Set<String> texts = new HashSet<>();
        int shortcutLimit = base.length == 1 ? 32 : 4;
        for (Repair repair : repairs) {
            if (rows.size() > shortcutLimit) break;
            if (base.length > 1 && !repair.remainder.isEmpty())
                continue;
            if (!texts.add(repair.text)) continue;
            String[] peer = null;
            for (int index = 1; index < base.length; index++)
                if (OwnText.equal(base[index][1], repair.text) &&
                    normalized(base[index][2]).equals(
                        normalized(repair.reading))) {
                    peer = base[index];
                    break;
                }
            if (peer != null) {
                rows.add(peer);
                continue;
            }
            String identifier = repairID(repair);
            reference.put(identifier, repair);
            rows.add(new String[] { identifier, repair.text,
                repair.reading });
        }
        for (int index = 1; index < base.length; index++)
            if (!rows.contains(base[index])) rows.add(base[index]);
        return rows.toArray(new String[0][]);
    }

    static String repairID(Repair repair) {
        try {
            String key = repair.raw + '\u0000' + repair.spelling +
                '\u0000' + repair.text + '\u0000' + repair.reading +
                '\u0000' + repair.remainder + '\u0000' +
                repair.prefixCompletion;
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(key.getBytes(StandardCharsets.UTF_8));
            return "repair:" + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    List<PublicLanguageData.Suggestion> suggestions(String context) {
        return continuations.suggestions(context, 24);
    }

    static final class Repair {
        final String raw;
        final String spelling;
        final String text;
        final String reading;
        final String remainder;
        final double score;
        final boolean prefixCompletion;

        Repair(String raw, String spelling, String text,
            String reading, String remainder, double score) {
            this(raw, spelling, text, reading, remainder, score, false);
        }

        Repair(String raw, String spelling, String text, String reading,
            String remainder, double score, boolean prefixCompletion) {
            this.raw = raw;
            this.spelling = spelling;
            this.text = text;
            this.reading = reading;
            this.remainder = remainder;
            this.score = score;
            this.prefixCompletion = prefixCompletion;
        }
    }
}
