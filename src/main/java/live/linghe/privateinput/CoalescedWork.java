/*
 * Coalesces repeated requests into at most one queued run on an executor. request raises a
 * revision counter and schedules only when nothing is scheduled yet. The work receives the
 * revision it started from, so it can poll current to abandon stale results. A newer revision seen
 * after a run triggers another run, while close stops scheduling and makes any in-flight revision
 * stale.
 */
package live.linghe.privateinput;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

final class CoalescedWork implements Runnable {
    interface Work {
        void run(long revision);
    }

    private final Executor executor;
    private final Work work;
    private final AtomicLong revision = new AtomicLong();
    private final AtomicBoolean scheduled = new AtomicBoolean();
    private volatile boolean closed;

    CoalescedWork(Executor executor, Work work) {
        this.executor = executor;
        this.work = work;
    }

    void request() {
        if (closed) return;
        revision.incrementAndGet();
        schedule();
    }

    boolean current(long observed) {
        return !closed && revision.get() == observed;
    }

    void close() {
        closed = true;
        revision.incrementAndGet();
    }

    private void schedule() {
        if (closed || !scheduled.compareAndSet(false, true)) return;
        try {
            executor.execute(this);
        } catch (RejectedExecutionException ignored) {
            // The executor refused the task; let a later request schedule again.
            scheduled.set(false);
        }
    }

    @Override
    public void run() {
        // scheduled is cleared before the revision recheck, so a request arriving mid-run either
        // schedules itself or is caught by that comparison.
        long observed = revision.get();
        try {
            if (!closed) work.run(observed);
        } finally {
            scheduled.set(false);
            if (!closed && observed != revision.get()) schedule();
        }
    }
}
