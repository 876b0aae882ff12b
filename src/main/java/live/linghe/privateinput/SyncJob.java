/*
 * Asks for one sync pass soon after consent changes or a screen resumes. Requests that arrive while
 * a pass is queued or running are folded into at most one more pass on SyncTasks.worker.
 */
package live.linghe.privateinput;

import android.content.Context;

final class SyncJob {
    private static CoalescedWork work;

    static synchronized void schedule(Context context) {
        if (work == null) {
            Context application = context.getApplicationContext();
            work = new CoalescedWork(SyncTasks.worker, revision -> {
                try {
                    new SyncClient(application).synchronize();
                } catch (Exception ignored) {
                    // The application's poll retries and shows the error.
                }
            });
        }
        work.request();
    }

    private SyncJob() { }
}
