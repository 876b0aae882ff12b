/*
 * Holds a fixed, read-only map of learned entries keyed by their ids and decides, for one reading
 * and text pair, whether a relearn dispatch is needed, running the callback itself when it is.
 */
package live.linghe.privateinput;

import java.math.BigInteger;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class LearningRelearnGate {
    static String key(String reading, String text) {
        return LearningModel.canonical(reading.toLowerCase(Locale.ROOT).trim() + '\u001f' + text);
    }

    final static LearningRelearnGate EMPTY = new LearningRelearnGate(Collections.emptyList());
    private final Map<String, LearningModel.Entry> local;

    LearningRelearnGate(List<LearningModel.Entry> entries) {
        Map<String, LearningModel.Entry> value = new HashMap<>();
        for (LearningModel.Entry entry : entries) value.put(entry.id(), entry);
        local = Collections.unmodifiableMap(value);
    }

    /**
     * Dispatches when delta is set, the local entry is deleted, or a generation is given and the
     * local entry is missing or not newer than it; for example, local generation 3 against 3
     * dispatches but against 2 does not.
     */
    boolean dispatchIfNeeded(String reading, String text, boolean delta,
                             BigInteger generation, Runnable dispatch) {
        LearningModel.Entry snapshot = local.get(key(reading, text));
        boolean deletedNow = snapshot != null && snapshot.deleted;
        boolean dictionaryBehind = generation != null &&
                (snapshot == null || snapshot.generation.compareTo(generation) <= 0);
        if (!delta && !deletedNow && !dictionaryBehind) return false;
        dispatch.run();
        return true;
    }
}
