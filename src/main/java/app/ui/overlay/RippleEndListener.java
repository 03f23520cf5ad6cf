/*
 * When the ripple animation ends, clears the ripple's drawing flag and invalidates its view, so
 * the next draw leaves the ripple out.
 */
package app.ui.overlay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Stops drawing the ripple once its release animation ends.
 */
public class RippleEndListener extends AnimatorListenerAdapter {
    public final RippleState ripple;

    public RippleEndListener(RippleState ripple) {
        this.ripple = ripple;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        ripple.drawing = false;
        ripple.view.invalidate();
    }
}
