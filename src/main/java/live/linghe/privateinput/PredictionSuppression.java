/*
 * Holds a suppression flag for predictions and two counters. Deleting or clearing the composition
 * turns suppression on, and explicit input or a new document turns it off. The cancellation
 * counter goes up on every clear and every new document, so work captured under an older value can
 * detect through current that it is stale. The lifetime counter goes up only on newDocument and is
 * checked with active.
 */
package live.linghe.privateinput;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Tracks whether predictions are suppressed, with counters for cancelling
 * pending work and for the current input lifetime.
 */
final class PredictionSuppression {
    private volatile boolean suppressed;
    private final AtomicLong cancellation = new AtomicLong();
    private final AtomicLong lifetime = new AtomicLong();

    boolean suppressed() { return suppressed; }

    /** Whether there is anything to clear. */
    static boolean canClear(boolean composing, int backwardBudget, boolean own) {
        // True when there is composing text, a positive backward budget, or the keyboard's own
        // commit.
        return composing || backwardBudget > 0 || own;
    }

    void deleting() { suppressed = true; }

    /** Suppresses predictions, cancels pending work and returns what the clear must handle. */
    ClearPlan clearComposition(boolean openRime, int backwardBudget) {
        suppressed = true;
        cancellation.incrementAndGet();
        return new ClearPlan(openRime, backwardBudget);
    }

    /**
     * Has the same effects as the two-argument form but discards the plan.
     */
    void clearComposition() {
        clearComposition(false, 0);
    }

    /** Explicit input lifts suppression. */
    void explicitInput() { suppressed = false; }

    /** Starts a new input lifetime and lifts suppression. */
    void newDocument() {
        lifetime.incrementAndGet();
        suppressed = false;
        cancellation.incrementAndGet();
    }

    long inputLifetime() { return lifetime.get(); }
    boolean active(long expected) { return lifetime.get() == expected; }
    long cancellation() { return cancellation.get(); }
    boolean current(long generation) { return cancellation.get() == generation; }

    static final class ClearPlan {
        final boolean invalidateOwnCommit;
        final boolean inspectNative;

        ClearPlan(boolean invalidateOwnCommit, int backwardBudget) {
            this.invalidateOwnCommit = invalidateOwnCommit;
            // The native text is inspected when the own commit is invalidated or the budget is
            // positive; false and 0 give a plan with both fields false.
            inspectNative = invalidateOwnCommit || backwardBudget > 0;
        }
    }
}
