/*
 * Tracks a press-and-hold delete repeat with a generation counter: begin hands out a token,
 * current(token) stays true only until cancel or a move out past the view bounds plus slop bumps
 * the generation, and move returns true only when it cancels an active repeat.
 */
package live.linghe.privateinput;

final class DeleteRepeatState {
    static final long DELAY_MS = 400L;
    static final long INTERVAL_MS = 65L;
    private long generation;
    private boolean active;

    long begin() {
        active = true;
        return ++generation;
    }

    boolean current(long token) {
        return active && generation == token;
    }

    boolean move(float x, float y, int width, int height, int slop) {
        if (active && (x < -slop || y < -slop || x >= width + slop || y >= height + slop)) {
            cancel();
            return true;
        }
        return false;
    }

    void cancel() {
        active = false;
        ++generation;
    }
}
