/*
 * Decides whether a candidate's text and reading may be learned automatically: ids with one of
 * three local prefixes pass directly, and any other, including a null id, needs the cloudBaseline
 * predicate's approval.
 */
package live.linghe.privateinput;

import java.util.function.BiPredicate;

final class AutomaticReadingAdmission {
    static boolean allows(String candidateId, String text, String reading,
                                 BiPredicate<String, String> cloudBaseline) {
        // Candidates from these local sources are always admitted.
        if (candidateId != null && (candidateId.startsWith("custom:")
                || candidateId.startsWith("english:")
                || candidateId.startsWith("continuation:"))) {
            return true;
        }
        return cloudBaseline.test(text, reading);
    }
}
