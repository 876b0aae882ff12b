/*
 * Runs a background sync poll only while at least one activity is resumed. Lifecycle callbacks
 * keep a resumed-activity count, pass the foreground state to two managers and post the poll on
 * the main handler. The poll does the network work on SyncTasks.worker, then posts back to the
 * main thread to clear running, publish the error text and schedule the next poll. The running
 * flag and resumed count are touched only on the main thread, so at most one worker run is in
 * flight.
 */
package live.linghe.privateinput;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public final class LingheApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private final Handler main=new Handler(Looper.getMainLooper());
    private int resumed;
    private boolean running;
    /**
     * Last poll's user-facing error, empty after a successful poll; volatile so other threads can
     * read it.
     */
    static volatile String syncError="";
    private final Runnable poll=() -> {
        // Skips the poll when no activity is resumed or when an earlier worker run has not posted
        // back yet.
        if (resumed==0 || running) return;
        running=true;
        SyncTasks.worker.execute(() -> {
            // The default is 15 s, the clipboard bridge may replace it, and an unexpired join or
            // ticket shortens it to 3 s.
            long delay=15000;
            String error="";
            try {
                SyncClient client=new SyncClient(this);
                AutoClipboardBridge clipboard=AutoClipboardBridge.get(this);
                clipboard.synchronizeActive(client);
                ActivityArchiveManager.get(this).upload(client);
                if (clipboard.enabled()) delay=clipboard.activePollDelay(true);
                JSONObject ticket=client.ticket();
                // && binds tighter than ||, so 3 s applies when joining has not expired, or when
                // the ticket's expiresAt (in seconds) is still in the future.
                if (client.joining() && !client.joiningExpired() || ticket!=null && ticket.optLong("expiresAt",0)>System.currentTimeMillis()/1000) delay=3000;
            } catch (Exception ignored) {
                // On any failure, the clipboard's failure delay is used if it is enabled,
                // otherwise 15 s, and a retry message is recorded.
                AutoClipboardBridge clipboard=AutoClipboardBridge.get(this); if (clipboard.enabled()) delay=clipboard.activePollDelay(false); error="暂时无法连接同步服务，将自动重试";
            }
            final long next=delay; final String message=error;
            // Any pending poll is removed before a new one is scheduled, so polls are never
            // doubled; if every activity paused during the run, no poll is scheduled.
            main.post(() -> { running=false; syncError=message; main.removeCallbacks(this.poll); if (resumed>0) main.postDelayed(this.poll,next); });
        });
    };
    @Override public void onCreate() { super.onCreate(); registerActivityLifecycleCallbacks(this); ActivityArchiveManager.get(this); AutoClipboardBridge.get(this); }
    @Override public void onActivityResumed(Activity activity) {
        ActivityArchiveManager.get(this).foreground(true); AutoClipboardBridge.get(this).foreground(true);
        // Cancels a delayed poll and runs one at once; while a worker run is in flight, its
        // completion does the rescheduling instead.
        resumed++; main.removeCallbacks(poll); if (!running) main.post(poll);
    }
    @Override public void onActivityPaused(Activity activity) {
        ActivityArchiveManager.get(this).foreground(false); AutoClipboardBridge.get(this).foreground(false);
        // Clamped at 0 so an unmatched pause cannot drive the count negative; at 0 pending polls
        // are cancelled, though a run already in flight still finishes and records its error.
        resumed=Math.max(0,resumed-1); if (resumed==0) main.removeCallbacks(poll);
    }
    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override public void onActivityDestroyed(Activity activity) {}
}
