/*
 * Chooses which sync domain a pass works on: 1 learning, 2 clipboard, 3 both. With both enabled and
 * an automatic clipboard scope, passes alternate between the two, starting with the clipboard.
 */
package live.linghe.privateinput;

final class SyncPhasePolicy {
    /** Events a pass asks the server for; fewer than this means the backlog is drained. */
    private static final int POLL_LIMIT = 2;

    static int choose(int enabledDomains, boolean automatic, String scope, String storedScope,
                      int nextDomain) {
        if (enabledDomains != 3 || !automatic) return enabledDomains;
        // A new scope restarts the alternation with the clipboard.
        if (!scope.equals(storedScope) || nextDomain != 1 && nextDomain != 2) return 2;
        return nextDomain;
    }

    static int following(int phase) {
        return phase == 2 ? 1 : 2;
    }

    static boolean clipboardDrained(int phase, int events) {
        return (phase & 2) != 0 && events < POLL_LIMIT;
    }

    private SyncPhasePolicy() { }
}
