/*
 * The base class whose fields RenderOverlay fills in: overlay is set when the renderer is added,
 * and the bounds on every layout. Subclasses supply onDraw, and they take part in touches by
 * overriding both handlesTouch and onTouchEvent.
 */
package app.ui.overlay;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * One layer drawn by a RenderOverlay: it is laid out with the overlay, drawn while visible and,
 * when it handles touches, offered the overlay's touch events.
 */
public abstract class OverlayRenderer {
    public RenderOverlay overlay;
    public boolean visible = true;
    public int left, top, right, bottom;

    /**
     * Mirrors visible only. RenderOverlay reads the field directly.
     */
    public boolean isActive() {
        return visible;
    }

    public boolean handlesTouch() {
        return false;
    }

    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public void layout(int l, int t, int r, int b) {
        left = l;
        top = t;
        right = r;
        bottom = b;
    }

    public void setOrientation(int orientation, int animation) {
    }

    public abstract void onDraw(Canvas canvas);

    /** Asks the overlay to draw again; safe from any thread. */
    public void update() {
        // Before the renderer is added, overlay is null and the request is dropped.
        if (overlay != null) {
            overlay.postInvalidate();
        }
    }
}
