/*
 * The one background thread on which sync work runs: LingheApplication's poll, the clipboard
 * bridge and DeviceSyncActivity queue their network passes here, so they never overlap.
 */
package live.linghe.privateinput;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class SyncTasks {
    static final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Linghe-sync");
        thread.setDaemon(true);
        return thread;
    });

    private SyncTasks() { }
}
