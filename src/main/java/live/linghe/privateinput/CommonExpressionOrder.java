/*
 * Reorders candidate rows for a digit-keypad prefix using word counts from a memory-mapped file of
 * byte-sorted "word\tcount" lines. frequency binary-searches that file and memoizes answers in one
 * map kept across calls, and tier combines those counts with the Scorer to rank a word. apply can
 * first reorder repeated-digit candidates by repeatedFrequency, then groups candidates sharing a
 * normalized spelling and sorts each group by tier, moving rows only among the slots that group
 * already holds.
 */
package live.linghe.privateinput;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class CommonExpressionOrder {
    private final ByteBuffer data;
    private final Scorer scorer;
    private final Map<String, Long> cache = new HashMap<>();
    interface Scorer { double score(String previous, String word); }

    CommonExpressionOrder(File file, Scorer scorer) throws IOException {
        try (FileInputStream s = new FileInputStream(file)) {
            long n = s.getChannel().size();
            // Empty files and files over 8 MiB (8,388,608 bytes) are rejected; the read-only
            // mapping stays valid after the stream is closed.
            if (n < 1 || n > 8 * 1024 * 1024) throw new IOException("essay size");
            data = s.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, n);
        }
        this.scorer = scorer;
    }

    // Binary search over sorted "word\tcount" lines; unknown or malformed entries count as 0.
    synchronized long frequency(String word) {
        Long cached = cache.get(word);
        if (cached != null) return cached;
        byte[] key = word.getBytes(StandardCharsets.UTF_8);
        // Bounds are byte offsets, not line numbers; aLow always sits at a line start, and mid is
        // walked back to the start of its own line.
        int aLow = 0, aHigh = data.limit();
        long found = 0;
        while (aLow < aHigh) {
            int mid = (aLow + aHigh) / 2;
            int line = mid;
            while (line > aLow && data.get(line - 1) != '\n') line--;
            int tab = line;
            while (tab < data.limit() && data.get(tab) != '\t' && data.get(tab) != '\n') tab++;
            int end = tab;
            while (end < data.limit() && data.get(end) != '\n') end++;
            int cmp = 0;
            int n = Math.min(tab - line, key.length);
            // Bytes compare unsigned, so the file must be sorted in UTF-8 byte order; when one key
            // is a prefix of the other the shorter sorts first, e.g. "ab" before "abc".
            for (int i = 0; i < n; i++) { cmp = Integer.compare(data.get(line + i) & 255, key[i] & 255); if (cmp != 0) break; }
            if (cmp == 0) cmp = Integer.compare(tab - line, key.length);
            if (cmp < 0) { aLow = Math.min(data.limit(), end + 1); continue; }
            if (cmp > 0) { aHigh = line; continue; }
            // A matched line without a tab, or with a non-digit in its count, leaves 0; a trailing
            // \r ends the count, and the bound on value keeps value*10+9 from passing
            // Long.MAX_VALUE.
            if (tab < end && data.get(tab) == '\t') {
                long value = 0; int p = tab + 1;
                boolean valid = true;
                while (p < end) {
                    int d = data.get(p) & 255;
                    if (d == '\r') break;
                    if (d < '0' || d > '9' || value > 922337203685477579L) { valid = false; break; }
                    value = value * 10 + d - '0'; p++;
                }
                if (valid) found = value;
            }
            break;
        }
        // Misses are cached as 0 as well; at 512 entries the whole cache is dropped rather than
        // evicting single entries.
        if (cache.size() >= 512) cache.clear();
        cache.put(word, found);
        return found;
    }

    /**
     * Tier 3 needs a count of at least 3000, or a context score at least 1.5 above the
     * context-free score (e.g. -6.0 rising to -4.2). Tier 2 needs at most 4 code points, a count
     * of at least 200, a context-free score above -3.5, and every single code point counted at
     * least 5000. Anything else is 0.
     */
    private int tier(String word, String previous) {
        long count = frequency(word);
        double quality = scorer.score("", word);
        int result = count >= 3000 ? 3 : 0;
        if (result == 0 && word.codePointCount(0, word.length()) <= 4 && count >= 200 && Double.isFinite(quality) && quality > -3.5) {
            boolean parts = true;
            for (int c : word.codePoints().toArray()) if (frequency(new String(Character.toChars(c))) < 5000) { parts = false; break; }
            if (parts) result = 2;
        }
        if (result < 3 && !previous.isEmpty() && Double.isFinite(quality) && quality > -11.0) {
            double contextual = scorer.score(previous, word);
            if (Double.isFinite(contextual) && contextual - quality >= 1.5) result = 3;
        }
        return result;
    }

    /**
     * Only strings of two or more copies of one code point score; they get the larger of their own
     * count and that single character's count, and every other string gets 0.
     */
    private long repeatedFrequency(String word) {
        if (word.codePointCount(0, word.length()) < 2 || word.codePoints().distinct().count() != 1) {
            return 0;
        }
        return Math.max(frequency(word), frequency(new String(Character.toChars(word.codePointAt(0)))));
    }

    String[][] apply(String[][] rows, boolean partial, String before, Predicate<String[]> personal) {
        // Row 0 is a header whose column 2 holds the typed prefix; fewer than 3 rows, a header
        // under 5 columns, a non-empty column 4 or a prefix under 4 chars returns rows unchanged.
        if (rows.length < 3 || rows[0].length < 5 || !rows[0][4].isEmpty() || rows[0][2].length() < 4) return rows;
        String prefix = rows[0][2];
        String input = NineSpelling.rawCode(prefix);
        if (input == null) return rows;
        // Repeated-digit input: rank candidates by the frequency of their repeated character.
        if (partial && prefix.charAt(0) != '4' && prefix.matches("([2-9])\\1+")) {
            List<Integer> rootIndexes = new ArrayList<>();
            for (int i = 1; i < rows.length; i++) {
                if (rows[i].length >= 3 && !personal.test(rows[i]) && input.equals(NineSpelling.encode(rows[i][2]))) {
                    rootIndexes.add(i);
                }
            }
            String[][] source = rows;
            List<Integer> scored = new ArrayList<>(rootIndexes);
            scored.sort((a, b) -> {
                int compare = Long.compare(repeatedFrequency(source[b][1]), repeatedFrequency(source[a][1]));
                return compare == 0 ? Integer.compare(a, b) : compare;
            });
            // Sorted roots go back into the same index slots, so other rows keep their places;
            // clone copies the outer array only, so the caller's array is not rewritten.
            rows = rows.clone();
            for (int i = 0; i < rootIndexes.size(); i++) {
                rows[rootIndexes.get(i)] = source[scored.get(i)];
            }
        }
        Map<String, List<Integer>> groups = new LinkedHashMap<>();
        // Only candidates at indexes 1 to 64 are grouped.
        for (int i = 1; i < Math.min(rows.length, 65); i++) {
            String[] row = rows[i];
            if (row.length < 3 || !row[0].matches("[0-9]+") || row[1].codePointCount(0, row[1].length()) < 2 || personal.test(row) || !input.equals(NineSpelling.encode(row[2])) || !(partial || PinyinMatch.isFullSpelling(prefix, row[2]))) continue;
            // The key collapses runs of spaces and apostrophes into one apostrophe, so "xi an" and
            // "xi'an" land in one group.
            groups.computeIfAbsent(row[2].trim().replaceAll("[ ']+", "'"), key -> new ArrayList<>()).add(i);
        }
        String[][] result = rows.clone();
        ContextWindow context = new ContextWindow(before, "");
        for (List<Integer> group : groups.values()) {
            // Single-member groups, and groups whose first word already counts 3000 or more, keep
            // their order.
            if (group.size() < 2 || frequency(rows[group.get(0)][1]) >= 3000) continue;
            Map<Integer, Integer> tiers = new HashMap<>();
            for (int index : group) tiers.put(index, tier(rows[index][1], context.before));
            List<Integer> reordered = new ArrayList<>(group);
            reordered.sort((a, b) -> {
                int compare = Integer.compare(tiers.get(b), tiers.get(a));
                return compare == 0 ? Integer.compare(a, b) : compare;
            });
            for (int i = 0; i < group.size(); i++) result[group.get(i)] = rows[reordered.get(i)];
        }
        return result;
    }
}
