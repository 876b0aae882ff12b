/*
 * Paces clipboard polling and learning-sync turns: pollDelay doubles the 3 s delay per consecutive
 * failure, while learningTurn grants a turn at once after learningSoon, otherwise at most once per
 * ten-minute window per binding.
 */
package live.linghe.privateinput;

final class AutomaticSyncCadence {
    static final long CLIPBOARD_DELAY_MS = 3_000L;
    static final long MAINTENANCE_MS = 600_000L;

    private volatile boolean soon;
    private int failures;
    private String binding = "";
    private boolean started;
    private long maintenanceAt;

    void learningSoon() {
        soon = true;
    }

    /** Backs off exponentially after consecutive failures, up to sixteen times the base delay. */
    long pollDelay(boolean successful) {
        // Failures are capped at 4, giving delays of 3, 6, 12, 24 and 48 seconds; a single success
        // returns to 3 seconds.
        failures = successful ? 0 : Math.min(4, failures + 1);
        return CLIPBOARD_DELAY_MS * (1L << failures);
    }

    boolean learningTurn(String binding, long now) {
        // A new binding restarts the maintenance window.
        if (!binding.equals(this.binding)) {
            this.binding = binding;
            started = false;
        }
        if (soon) {
            soon = false;
            started = true;
            maintenanceAt = now;
            return true;
        }
        // The first call for a binding only opens the window, so without a pending learningSoon
        // the first turn comes ten minutes later.
        if (!started) {
            started = true;
            maintenanceAt = now;
            return false;
        }
        // If now is earlier than maintenanceAt, the window test fails and a turn is granted,
        // restarting the window.
        if (now >= maintenanceAt && now - maintenanceAt < MAINTENANCE_MS) {
            return false;
        }
        maintenanceAt = now;
        return true;
    }
}
