/*
 * Tracks how far a touch has moved sideways from where it went down; once that passes the touch
 * slop and canDismiss allows it, the view is dragged by that distance and faded. On release the
 * drag either completes off to the side with onDismiss or snaps back, and a cancelled gesture
 * always snaps back. Returning false until a drag starts leaves taps and clicks to the view.
 */
package com.belmenia.sdk.vendor;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets a sideways swipe move a view and, once it has gone past a third of the view's width,
 * dismisses it: the view slides out and onDismiss is called. A shorter swipe puts it back. Taps
 * are left to the view.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

    private final View view;
    private final Object token;
    private final DismissCallbacks callbacks;
    /**
     * Distance in pixels a finger must move before the gesture counts as a swipe rather than a
     * tap.
     */
    private final int slop;
    private float downX;
    private boolean swiping;

    public SwipeDismissTouchListener(View view, Object token, DismissCallbacks callbacks) {
        this.view = view;
        this.token = token;
        this.callbacks = callbacks;
        this.slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Computed before the switch; on ACTION_DOWN it uses the previous downX and goes unused.
        float deltaX = event.getRawX() - downX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                swiping = false;
                // Not consuming the down lets the view still get a click if no swipe follows.
                return false;
            case MotionEvent.ACTION_MOVE:
                // canDismiss is asked on each move past the slop, so it can refuse before a drag
                // starts.
                if (Math.abs(deltaX) > slop && callbacks.canDismiss(token)) {
                    swiping = true;
                    view.setTranslationX(deltaX);
                    // Alpha falls linearly with distance: on a 300-pixel-wide view a 150-pixel
                    // drag gives 0.5 and 300 or more gives 0; Math.max(1, width) avoids dividing
                    // by zero before layout.
                    view.setAlpha(Math.max(0f, 1f - Math.abs(deltaX) / Math.max(1, view.getWidth())));
                }
                return swiping;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!swiping) {
                    return false;
                }
                swiping = false;
                // Dismissal needs an UP beyond a third of the width, e.g. more than 100 pixels on
                // a 300-pixel view; CANCEL never dismisses.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(deltaX) > view.getWidth() / 3f) {
                    // Places the view one full width toward the side it was dragged to, with no
                    // animation.
                    view.setTranslationX(Math.signum(deltaX) * view.getWidth());
                    view.setAlpha(0f);
                    callbacks.onDismiss(view, token);
                } else {
                    view.setTranslationX(0f);
                    view.setAlpha(1f);
                }
                // Consumes the end of a swipe so the view does not also treat it as a click.
                return true;
            default:
                return false;
        }
    }

    public interface DismissCallbacks {
        boolean canDismiss(Object token);

        void onDismiss(View view, Object token);
    }
}
