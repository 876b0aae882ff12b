/*
 * Turns touches on the space key into either a normal click or a cursor-drag gesture. ACTION_DOWN
 * arms a 350 ms hold callback; if the finger stays within the touch slop until it fires, the
 * gesture becomes active and began runs, after which horizontal movement is reported to move as
 * step deltas until stop runs ended. Every event is consumed, so a click reaches the view only
 * through performClick.
 */
package live.linghe.privateinput;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.function.IntConsumer;

/**
 * 空格键手势：长按后左右滑动按步移动光标，未长按且未越过 slop 的抬起仍按单击处理。
 */
final class SpaceCursorGesture implements View.OnTouchListener,
        View.OnAttachStateChangeListener {
    private final Handler handler = new Handler(
            Looper.getMainLooper()
    );
    private final View key;
    private final Runnable began;
    private final IntConsumer move;
    private final Runnable ended;
    private final Runnable hold;
    private final float unit;
    private final float slop;
    private float originX;
    private float originY;
    private int steps;
    private boolean down;
    private boolean active;
    private boolean cancelled;

    SpaceCursorGesture(
            View key, Runnable began, IntConsumer move,
            Runnable ended
    ) {
        this.key = key;
        this.began = began;
        this.move = move;
        this.ended = ended;
        // Posted on the main looper; it does nothing if the finger already lifted or moved past
        // the slop.
        hold = () -> {
            if (!down || cancelled) return;
            active = true;
            key.setPressed(true);
            began.run();
        };
        // One step is 9dp: at density 2.75 a step is 24.75 pixels, so a 100-pixel drag gives 4
        // steps.
        unit = key.getResources().getDisplayMetrics().density * 9f;
        slop = ViewConfiguration.get(key.getContext()).getScaledTouchSlop();
        key.setOnTouchListener(this);
        key.addOnAttachStateChangeListener(this);
        key.setContentDescription("空格，按住后左右滑动移动光标");
    }

    /**
     * Clears the pending hold and the pressed state, and runs ended only for a gesture that
     * actually became active.
     */
    private void stop() {
        handler.removeCallbacks(hold);
        down = false;
        key.setPressed(false);
        if (active) ended.run();
        active = false;
    }

    @Override public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Ending any unfinished gesture first keeps began and ended paired.
                stop();
                originX = event.getX();
                originY = event.getY();
                steps = 0;
                down = true;
                cancelled = false;
                key.setPressed(true);
                handler.postDelayed(hold, 350L);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!down) return true;
                if (!active && (Math.abs(event.getX() - originX) > slop
                        || Math.abs(event.getY() - originY) > slop)) {
                    cancelled = true;
                    handler.removeCallbacks(hold);
                    key.setPressed(false);
                }
                if (active) {
                    // The offset from the touch origin is truncated toward zero and clamped to
                    // ±256 steps, and move receives only the change since the last report: steps
                    // going from 2 to 5 report 3, then moving back to 4 reports -1.
                    int next = Math.max(-256, Math.min(256, (int) ((event.getX() - originX) / unit)));
                    int delta = next - steps;
                    if (delta != 0) {
                        steps = next;
                        move.accept(delta);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                boolean tap = down && !active && !cancelled;
                stop();
                if (tap) key.performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
            // A second finger or a cancel ends the gesture without a click.
            case MotionEvent.ACTION_POINTER_DOWN:
                stop();
                cancelled = true;
                return true;
            default:
                return true;
        }
    }

    /**
     * Detaching removes the pending hold callback so it cannot fire for a key no longer shown, and
     * ends an active gesture.
     */
    @Override public void onViewDetachedFromWindow(View view) {
        stop();
    }

    @Override public void onViewAttachedToWindow(View view) {
    }
}
