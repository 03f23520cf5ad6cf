/*
 * Holds what a row needs to draw its touch ripple: the centre, the current and largest radius, a
 * translucent fill paint and the screen density. An ObjectAnimator drives the radius through
 * setRadius.
 */
package app.ui.overlay;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Paint;
import android.view.View;

/**
 * Touch ripple of a row: where it is, how large, and the animator growing it.
 */
public class RippleState {
    public final View view;
    public boolean drawing;
    public float x;
    public float y;
    public float radius;
    public Paint paint;
    public float maxRadius;
    public ObjectAnimator animator;
    public boolean outside;
    public float density;

    public RippleState(Context context, View view) {
        this.view = view;
        density = context.getResources().getDisplayMetrics().density;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x33FFFFFF);
    }

    // Called by the animator through the "radius" property.
    public void setRadius(float radius) {
        this.radius = radius;
        // Invalidating on every set is what makes each animated step appear on screen.
        view.invalidate();
    }

    public void applyRadius(int r) {
        setRadius(r);
    }
}
