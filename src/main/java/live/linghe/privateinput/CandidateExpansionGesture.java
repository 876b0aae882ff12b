/*
 * Turns touches on the candidate expansion button into pressed-state feedback, a begun callback on
 * touch-down, and a click only when tap.finish approves the release. Every event is consumed, so
 * the button's own touch handling never runs.
 */
package live.linghe.privateinput;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/** Touch handling for the candidate expansion button. */
final class CandidateExpansionGesture implements View.OnTouchListener, View.OnAttachStateChangeListener {
    private final Runnable begun;
    private final int slop;
    private final TapReleaseState tap = new TapReleaseState();

    CandidateExpansionGesture(View button, Runnable begun) {
        this.begun = begun;
        // The platform touch slop, scaled for screen density, is the movement tolerance given to
        // tap.move.
        this.slop = ViewConfiguration.get(button.getContext()).getScaledTouchSlop();
        button.setOnTouchListener(this);
        button.addOnAttachStateChangeListener(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // A disabled button still consumes events but cancels any gesture in progress and clears
        // the pressed look.
        if (!view.isEnabled()) {
            tap.cancel();
            view.setPressed(false);
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tap.begin();
                view.setPressed(true);
                // begun runs on touch-down, before it is known whether the touch ends as a tap.
                begun.run();
                return true;
            case MotionEvent.ACTION_MOVE:
                tap.move(event.getX(), event.getY(), view.getWidth(), view.getHeight(), slop);
                return true;
            case MotionEvent.ACTION_UP:
                boolean invoke = tap.finish(event.getX(), event.getY(), view.getWidth(), view.getHeight());
                view.setPressed(false);
                // performClick goes through the view's click listener and accessibility handling
                // rather than acting directly.
                if (invoke) view.performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
            // A second finger landing cancels the gesture, so multi-touch never produces a click.
            case MotionEvent.ACTION_POINTER_DOWN:
                tap.cancel();
                view.setPressed(false);
                return true;
            default:
                return true;
        }
    }

    @Override
    public void onViewAttachedToWindow(View view) {}

    @Override
    public void onViewDetachedFromWindow(View view) {
        // Cancelling on detach stops a gesture interrupted by removal from leaving stale pressed
        // or tap state if the view is attached again.
        tap.cancel();
        view.setPressed(false);
    }
}
