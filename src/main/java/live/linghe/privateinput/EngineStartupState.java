/*
 * Synchronized state for a background engine start: begin hands out a serial owner token, and
 * phase, success and fail act only for the current owner, so a stale attempt can't overwrite a
 * newer one. unavailable and close advance the serial without a token, invalidating any attempt in
 * flight, and once closed nothing starts again. The getters report phase, failure text, whether
 * startup failed, and whether a running start has lasted SLOW_MS (3000 ms) or more.
 */
package live.linghe.privateinput;

final class EngineStartupState {
    static final long RETRY_DELAY_MS = 2000L;
    static final long SLOW_MS = 3000L;
    private boolean running;
    private boolean available;
    private boolean closed;
    private long serial;
    private long started;
    private long finished;
    private String phase = "idle";
    private String failure = "";

    /**
     * Returns 0, never a valid owner, when closed, running or available, or for an unrequested
     * retry within 2000 ms of the last finish; e.g. finished at 10000 and now 11500 gives 0 unless
     * requested.
     */
    synchronized long begin(long now, boolean requested) {
        if (closed || running || available
                || !requested && finished > 0 && now - finished < RETRY_DELAY_MS) return 0L;
        running = true;
        started = now;
        phase = "privacy";
        failure = "";
        return ++serial;
    }

    synchronized boolean current(long owner) {
        return !closed && owner != 0L && owner == serial;
    }

    synchronized boolean phase(long owner, String next) {
        if (!current(owner) || !running) return false;
        phase = next;
        return true;
    }

    synchronized boolean success(long owner, long now) {
        if (!current(owner) || !running) return false;
        running = false;
        available = true;
        finished = now;
        phase = "ready";
        return true;
    }

    /**
     * Unlike success, fail doesn't require running, so the current owner can still record a
     * failure after its start ended.
     */
    synchronized boolean fail(long owner, long now, String reason) {
        if (!current(owner)) return false;
        running = false;
        available = false;
        finished = now;
        phase = "failed";
        failure = reason;
        return true;
    }

    synchronized void unavailable(long now, String reason) {
        if (closed) return;
        running = false;
        available = false;
        finished = now;
        phase = "failed";
        failure = reason;
        ++serial;
    }

    synchronized void close() {
        closed = true;
        running = false;
        available = false;
        phase = "closed";
        ++serial;
    }

    synchronized long owner() { return serial; }
    synchronized String phase() { return phase; }
    synchronized String failure() { return failure; }
    synchronized boolean failed() {
        return !closed && !running && !available && phase.equals("failed");
    }
    synchronized boolean slow(long now) {
        return running && now - started >= SLOW_MS;
    }
    synchronized boolean running() { return running; }
}
