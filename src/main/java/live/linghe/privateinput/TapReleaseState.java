/*
 * Decides whether a touch on a button ends as a tap: it must have begun, must not have been
 * cancelled, and must not have strayed more than the touch slop outside the button before it is
 * released inside the button.
 */
package live.linghe.privateinput;

final class TapReleaseState {
    private boolean active;

    void begin() { active = true; }

    void move(float x, float y, int width, int height, int slop) {
        if (x < -slop || y < -slop || x > width + slop || y > height + slop) active = false;
    }

    boolean finish(float x, float y, int width, int height) {
        boolean tap = active && x >= 0 && y >= 0 && x <= width && y <= height;
        active = false;
        return tap;
    }

    void cancel() { active = false; }
}
