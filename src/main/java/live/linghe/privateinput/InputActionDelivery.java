/*
 * Sequences input actions through callbacks, running an action on the native worker ahead of
 * normal work and delivering UI steps in a set order.
 */
package live.linghe.privateinput;

import java.util.function.BooleanSupplier;

final class InputActionDelivery {
    private InputActionDelivery() {}

    static void execute(ImeTaskExecutors.Prioritized nativeWorker, BooleanSupplier capable,
                        Runnable action, Runnable allow) {
        // capable is checked on the worker when the task runs; allow runs whether the action ran,
        // was skipped or threw.
        nativeWorker.executeHigh(() -> {
            try {
                if (capable.getAsBoolean()) action.run();
            } finally {
                allow.run();
            }
        });
    }

    static void deliver(BooleanSupplier active, Runnable showUi,
                        BooleanSupplier eligible, Runnable supplement, Runnable emojiSearch) {
        if (!active.getAsBoolean()) return;
        showUi.run();
        // active is read again before each later step, so if it turns false during an earlier
        // step, the rest are skipped.
        if (active.getAsBoolean() && eligible.getAsBoolean()) supplement.run();
        if (active.getAsBoolean()) emojiSearch.run();
    }
}
