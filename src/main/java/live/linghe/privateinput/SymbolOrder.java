/*
 * Returns the default symbols plus any listed characters that have a frequency entry, each once at
 * its first position, sorted by descending frequency. The sort is stable, so ties and
 * zero-frequency symbols keep that order, and the count is clamped to 0–128.
 */
package live.linghe.privateinput;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

final class SymbolOrder {
    static List<String> ordered(
            List<String> defaults, List<String> characters,
            Map<String, Long> frequencies, int configuredLimit
    ) {
        LinkedHashSet<String> symbols = new LinkedHashSet<>(defaults);
        for (String text : characters) {
            if (frequencies.containsKey(text)) symbols.add(text);
        }
        ArrayList<String> ranked = new ArrayList<>(symbols);
        ranked.sort((a, b) -> Long.compare(
                frequencies.getOrDefault(b, 0L), frequencies.getOrDefault(a, 0L)
        ));
        int limit = Math.max(0, Math.min(configuredLimit, 128));
        return new ArrayList<>(ranked.subList(0, Math.min(ranked.size(), limit)));
    }
}
