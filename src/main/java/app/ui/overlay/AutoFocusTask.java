/*
 * Draws a stroked circle at the focus point and implements FocusIndicator by recolouring and
 * showing that circle, while clear hides it. Every change calls update, so the owning
 * RenderOverlay redraws. The ring stays hidden until the first show call.
 */
package app.ui.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * The focus ring at the focus point: white while focusing, green on success, red on failure.
 */
public class AutoFocusTask extends OverlayRenderer implements FocusIndicator {
    public static final int COLOR_START = 0xffffffff;
    public static final int COLOR_SUCCESS = 0xff33dd33;
    public static final int COLOR_FAIL = 0xffee3333;

    public int focusX, focusY;
    public int radius = 60;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AutoFocusTask() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
        visible = false;
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        super.layout(l, t, r, b);
        // The radius is a tenth of the shorter side, so on a 1080 by 1920 overlay it is 108.
        radius = Math.min(r - l, b - t) / 10;
        // The ring starts at the centre until a focus point is set.
        if (focusX == 0 && focusY == 0) {
            setFocus((r - l) / 2, (b - t) / 2);
        }
    }

    public void setFocus(int x, int y) {
        focusX = x;
        focusY = y;
        update();
    }

    public void show(int color) {
        paint.setColor(color);
        visible = true;
        update();
    }

    @Override
    public void showStart() {
        show(COLOR_START);
    }

    @Override
    public void showSuccess(boolean timeout) {
        // The timeout flag is ignored here and in showFail, so a pass that timed out looks the
        // same as any other.
        show(COLOR_SUCCESS);
    }

    @Override
    public void showFail(boolean timeout) {
        show(COLOR_FAIL);
    }

    @Override
    public void clear() {
        visible = false;
        update();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Coordinates are in the overlay's own frame, because RenderOverlay lays out every
        // renderer from 0,0.
        canvas.drawCircle(focusX, focusY, radius, paint);
    }
}
