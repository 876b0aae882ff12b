/*
 * Gives each instance four single-thread executors whose thread names carry a counter shared by
 * all instances: a priority-ordered native worker and plain queues for recent, optional and
 * learning work. The native worker orders its queued tasks by segment, then priority, then
 * submission order. close shuts the executors down in a fixed order, so native cleanup runs before
 * learning stops and the personal close task is queued on recent.
 */
package live.linghe.privateinput;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

final class ImeTaskExecutors {
    private static final AtomicInteger ids = new AtomicInteger();
    final ExecutorService recent;
    final Prioritized nativeWorker;
    final ExecutorService optional;
    final ExecutorService learning;
    /**
     * Guarded by the synchronized close, so a second close does nothing.
     */
    private boolean closed;

    interface Prioritized extends ExecutorService {
        void executeHigh(Runnable command);
        void executeSpeculative(Runnable command);
    }

    /**
     * With one thread and a PriorityBlockingQueue, tasks waiting in the queue run in the order set
     * by Task.compareTo rather than in arrival order.
     */
    private static final class PriorityExecutor extends ThreadPoolExecutor implements Prioritized {
        private long sequence;

        PriorityExecutor(String name) {
            super(1, 1, 0, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<>(), runnable -> {
                Thread thread = new Thread(runnable, name);
                // A non-daemon thread keeps the JVM running until the executor shuts down.
                thread.setDaemon(false);
                return thread;
            });
        }

        /**
         * For example, starting at 0: a high task A gets segment 0, a plain task P gets segment 1
         * and leaves segmentId at 2, then a speculative S and a high H both get segment 2, so
         * queued tasks run A, P, H, S.
         */
        private long segmentId;

        // A plain task gets its own segment, so high and speculative tasks queued after it run after it
        @Override public synchronized void execute(Runnable command) {
            // The explicit check is needed because the command is wrapped in a Task before the
            // superclass sees it.
            if (command == null) throw new NullPointerException();
            super.execute(new Task(++segmentId, 0, ++sequence, command));
            ++segmentId;
        }
        @Override public synchronized void executeHigh(Runnable command) {enqueue(0, command);}
        @Override public synchronized void executeSpeculative(Runnable command) {enqueue(1, command);}
        private void enqueue(int priority, Runnable command) {
            if (command == null) throw new NullPointerException();
            super.execute(new Task(segmentId, priority, ++sequence, command));
        }

        private static final class Task implements Runnable, Comparable<Task> {
            final long segment;
            final int priority;
            final long sequence;
            final Runnable command;

            Task(long segment, int priority, long sequence, Runnable command) {
                this.segment = segment;
                this.priority = priority;
                this.sequence = sequence;
                this.command = command;
            }

            @Override public void run() {command.run();}

            @Override public int compareTo(Task other) {
                int bySegment = Long.compare(segment, other.segment);
                if (bySegment != 0) return bySegment;
                int byPriority = Integer.compare(priority, other.priority);
                return byPriority == 0 ? Long.compare(sequence, other.sequence) : byPriority;
            }
        }
    }

    ImeTaskExecutors() {
        // The shared counter keeps thread names distinct across instances.
        int id = ids.incrementAndGet();
        this.nativeWorker = new PriorityExecutor("Linghe-native-" + id);
        this.recent = queue("recent", id);
        this.optional = queue("optional", id);
        this.learning = queue("learning", id);
    }

    private static ExecutorService queue(String role, int id) {
        return Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "Linghe-" + role + "-" + id));
    }

    synchronized void close(Runnable nativeClose, Runnable personalClose) {
        if (closed) return;
        closed = true;
        // Optional work is interrupted and its queued tasks dropped at once. nativeClose is queued
        // as a plain task, so it runs after every native task already queued. Each finally block
        // stops learning and queues the personal close even if an earlier step throws. Learning
        // and recent use shutdown, not shutdownNow, so their pending tasks still run.
        optional.shutdownNow();
        nativeWorker.execute(() -> {
            try {
                nativeClose.run();
            } finally {
                learning.shutdown();
                recent.execute(() -> {
                    try {
                        personalClose.run();
                    } finally {
                        recent.shutdown();
                    }
                });
            }
        });
        // Shutting down after queuing the close task still lets that task and earlier ones run,
        // while rejecting anything submitted later.
        nativeWorker.shutdown();
    }
}
