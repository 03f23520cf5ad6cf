/*
 * Every added renderer is given this overlay and, once the view has a size, bounds that cover the
 * whole view; each later layout resizes all of them. Drawing runs in insertion order, so later
 * renderers paint over earlier ones. Touches are offered in the opposite order, so the layer drawn
 * on top is asked first.
 */
package app.ui.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The view over the preview that lays out and draws its renderers, and routes touches to those
 * that handle them, the last added first.
 */
public class RenderOverlay extends View {
    public final List<OverlayRenderer> renderers = new ArrayList<>();
    /** Gets the touches that no renderer takes, such as a tap to focus. */
    public GestureDetector gestures;

    public RenderOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addRenderer(OverlayRenderer renderer) {
        renderer.overlay = this;
        renderers.add(renderer);
        // Before the first layout the width is 0, so the renderer's layout waits for onLayout.
        if (getWidth() > 0) {
            renderer.layout(0, 0, getWidth(), getHeight());
        }
        invalidate();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        for (OverlayRenderer renderer : renderers) {
            // Bounds are relative to this view, so renderers draw from 0,0 wherever the view sits
            // in its parent.
            renderer.layout(0, 0, r - l, b - t);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        for (int i = renderers.size() - 1; i >= 0; i--) {
            OverlayRenderer renderer = renderers.get(i);
            // Hidden renderers and those that don't handle touch are passed over. The first
            // renderer to consume the event ends the search and triggers a redraw.
            if (renderer.visible && renderer.handlesTouch() && renderer.onTouchEvent(event)) {
                invalidate();
                return true;
            }
        }
        // With no gesture detector, an unclaimed touch is reported as not handled.
        return gestures != null && gestures.onTouchEvent(event);
    }

    @Override
    public void onDraw(Canvas canvas) {
        for (OverlayRenderer renderer : renderers) {
            if (renderer.visible) {
                renderer.onDraw(canvas);
            }
        }
    }
}
