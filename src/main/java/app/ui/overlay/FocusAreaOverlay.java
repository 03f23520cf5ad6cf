/*
 * Draws a draggable rectangle with L-shaped corner brackets and a centred icon, and lets the user
 * move it by its centre or resize it by any corner. layout places or rescales the rectangle and
 * derives the limits that touch handling and drawing rely on: minimum size, hit radius and bracket
 * arm length. Each change to the rectangle goes through updateCrossLines, which refreshes the
 * centre, half sizes and bracket segments before onDraw uses them. The listener hears every move
 * only when type is 1, and hears the final rectangle on release for any type.
 */
package app.ui.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.solronia.snap.R;

public class FocusAreaOverlay extends OverlayRenderer {

    /**
     * Size from the last layout; the next layout rescales the area from it, and moves clamp the
     * area inside it.
     */
    public int lastWidth, lastHeight;
    /**
     * An eighth of the layout width and height; a corner drag moves an edge only while the area
     * stays larger than these.
     */
    public int minWidthDelta, minHeightDelta;

    public Paint shadowPaint;
    /**
     * Eight line segments of four floats each, relative to the area centre, filled by
     * updateCrossLines.
     */
    public float[] crossLines;
    public Paint strokePaint;
    public Paint fillPaint;
    public int areaWidth, areaHeight, crossOffset, touchRadius;

    public int touchRadiusSquared;

    public boolean dragging;

    public Rect area;
    public int halfWidth;
    public int halfHeight;
    /**
     * 0 to 3 are the top-left, top-right, bottom-left and bottom-right corners, and 4 is the
     * centre; it only matters while dragging is true.
     */
    public int dragHandle;
    public Drawable indicator;
    public int type = 1;

    public int centerX;

    public int centerY;

    public int rotation = 0;

    public FocusAreaListener areaListener;

    public boolean moving = false;

    @Override
    public boolean isActive() {

        if (!visible) {
            return false;
        }
        return moving;
    }

    @Override
    public boolean handlesTouch() {
        return true;
    }

    public FocusAreaOverlay(Context context, int type) {

        area = new Rect();

        crossLines = new float[32];

        this.type = type;

        // Type 1 chooses one indicator and every other value chooses the other; mutate() keeps
        // state changes on the drawable private to this overlay.
        if (this.type == 1) {
            indicator = context.getResources()
                    .getDrawable(R.drawable.ic_metering_area_centre).mutate();
        } else {
            indicator = context.getResources()
                    .getDrawable(R.drawable.ic_focusmode_mw_continuous).mutate();
        }

        int w = indicator.getIntrinsicWidth();
        int h = indicator.getIntrinsicHeight();
        // center the drawable on the origin
        indicator.setBounds(-w / 2, -h / 2, w / 2, h / 2);

        int r = context.getResources().getDimensionPixelSize(R.dimen.focus_outer_stroke);
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(0xffffffff);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.SQUARE);
        strokePaint.setStrokeWidth(r);

        // this is the weak shadow behind the drag handles
        int shadowColor = Color.argb(64, 0, 0, 0);
        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setColor(shadowColor);
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setStrokeCap(Paint.Cap.SQUARE);
        // Twice the stroke width, so drawing it under strokePaint leaves a dark rim on both sides
        // of each white line.
        shadowPaint.setStrokeWidth(r * 2);

        int fill = Color.argb(64, 128, 128, 128);
        fillPaint = new Paint();
        fillPaint.setColor(fill);

        visible = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {

        int x = (int) e.getX();
        int y = (int) e.getY();

        update();

        switch (e.getAction()) {
        case MotionEvent.ACTION_DOWN:

            // The centre is tested before the corners, so on a small area where both are in reach,
            // the press moves the area rather than resizing it.
            if (isNearHandle(x, y, centerX, centerY)) {
                dragging = true;
                dragHandle = 4;
            } else if (isNearHandle(x, y, centerX - halfWidth, centerY - halfHeight)) {
                dragging = true;
                dragHandle = 0;
            } else if (isNearHandle(x, y, centerX + halfWidth, centerY - halfHeight)) {
                dragging = true;
                dragHandle = 1;
            } else if (isNearHandle(x, y, centerX - halfWidth, centerY + halfHeight)) {
                dragging = true;
                dragHandle = 2;
            } else if (isNearHandle(x, y, centerX + halfWidth, centerY + halfHeight)) {
                dragging = true;
                dragHandle = 3;
            } else {
                dragging = false;
                // A press away from every handle is not consumed and leaves moving unchanged.
                return false;
            }
            moving = true;
            return true;

        case MotionEvent.ACTION_MOVE:

            if (!dragging) {
                moving = false;
                return false;
            }
            moving = true;

            switch (dragHandle) {
            case 0:
                // An edge moves only if the area stays wider or taller than the minimum. For
                // example, with minWidthDelta 135 and right at 800, dragging left to 700 would
                // leave 100, so left stays put while top may still follow.
                if (area.right - x > minWidthDelta) {
                    area.left = x;
                }
                if (area.bottom - y > minHeightDelta) {
                    area.top = y;
                }
                break;
            case 1:
                if (x - area.left > minWidthDelta) {
                    area.right = x;
                }
                if (area.bottom - y > minHeightDelta) {
                    area.top = y;
                }
                break;
            case 2:
                if (area.right - x > minWidthDelta) {
                    area.left = x;
                }
                if (y - area.top > minHeightDelta) {
                    area.bottom = y;
                }
                break;
            case 3:
                if (x - area.left > minWidthDelta) {
                    area.right = x;
                }
                if (y - area.top > minHeightDelta) {
                    area.bottom = y;
                }
                break;
            case 4:
                // Clamps the new centre so the area stays within 0..lastWidth-1 and
                // 0..lastHeight-1. For example, halfWidth 270, lastWidth 1080 and x 1000 give x
                // 809, so the area spans 539..1079.
                if (x - halfWidth < 0) {
                    x = halfWidth;
                }
                if (y - halfHeight < 0) {
                    y = halfHeight;
                }
                if (x + halfWidth >= lastWidth) {
                    x = lastWidth - halfWidth - 1;
                }
                if (y + halfHeight >= lastHeight) {
                    y = lastHeight - halfHeight - 1;
                }
                // All four edges are rebuilt from the clamped centre and the old half sizes.
                area.left = x - halfWidth;
                area.right = x + halfWidth;
                area.top = y - halfHeight;
                area.bottom = y + halfHeight;
                break;
            }

            updateCrossLines();
            if (type == 1 && areaListener != null) {
                areaListener.onAreaChanged(1, area);
            }
            return true;
        case MotionEvent.ACTION_UP:
            if (!dragging) {
                return false;
            }
            dragging = false;
            // Release reports the final rectangle with this overlay's own type.
            if (areaListener != null) {
                areaListener.onAreaChanged(type, area);
            }
            moving = false;
            return true;
        }
        return false;
    }

    /**
     * The point counts as near only when its squared distance from the handle is strictly below
     * touchRadiusSquared.
     */
    public final boolean isNearHandle(int x, int y, int handleX, int handleY) {
        final int dx = handleX - x;
        final int dy = handleY - y;
        return dy * dy + dx * dx < touchRadiusSquared;
    }

    /**
     * r and b serve directly as the width and height. A zero left edge means the area is not yet
     * placed: type 1 gets the middle half of the view, and other types get a centred square of
     * side max(r, b)/8. With 1080 by 1920, that is 270..810 by 480..1440, or 420..660 by
     * 840..1080.
     */
    @Override
    public void layout(int l, int t, int r, int b) {

        left = l;
        right = r;
        top = t;
        bottom = b;

        if (area.left == 0) {

            if (type != 1) {
                int size = Math.max(r, b) / 16;

                area.left = r / 2 - size;
                area.right = r / 2 + size;
                area.top = b / 2 - size;
                area.bottom = b / 2 + size;
            } else {
                area.left = r / 4;
                area.right = r * 3 / 4;
                area.top = b / 4;
                area.bottom = b * 3 / 4;
            }
        } else {
            // rescale the area set for the previous layout
            area.left = area.left * r / lastWidth;
            area.right = area.right * r / lastWidth;
            area.top = area.top * b / lastHeight;
            area.bottom = area.bottom * b / lastHeight;
        }
        // Updated only after the rescale above, which divides by the previous size.
        lastWidth = r;
        lastHeight = b;
        minHeightDelta = b / 8;
        minWidthDelta = r / 8;

        // With 1080 by 1920, touchRadiusSquared is 67 * 120 = 8040, so the hit radius is about 89
        // px. touchRadius, the drawn ring, is (int) sqrt(8040) / 2 = 44.
        touchRadiusSquared = r / 16 * (b / 16);
        touchRadius = (int) Math.sqrt(touchRadiusSquared) / 2;

        // Arm length of each corner bracket; 1080 by 1920 gives sqrt(33 * 60), truncated to 44.
        crossOffset = (int) Math.sqrt(lastWidth / 32 * (lastHeight / 32));

        updateCrossLines();

    }

    /**
     * Derives centre and half sizes from area, then writes segments around an origin at the
     * centre, with two arms of length crossOffset running inward from each corner. With halfWidth
     * 270 and crossOffset 44, the horizontal arms span 226..270 on each side.
     */
    public final void updateCrossLines() {

        centerX = (area.left + area.right) / 2;
        centerY = (area.bottom + area.top) / 2;
        areaWidth = (area.right - area.left);
        areaHeight = (area.bottom - area.top);
        halfWidth = areaWidth / 2;
        halfHeight = areaHeight / 2;

        int x = halfWidth - crossOffset;
        int y = halfHeight - crossOffset;

        crossLines[0] = -halfWidth;
        crossLines[1] = y;
        crossLines[2] = -halfWidth;
        crossLines[3] = halfHeight;

        crossLines[4] = -halfWidth;
        crossLines[5] = halfHeight;
        crossLines[6] = -x;
        crossLines[7] = halfHeight;

        crossLines[8] = x;
        crossLines[9] = halfHeight;
        crossLines[10] = halfWidth;
        crossLines[11] = halfHeight;

        // right
        crossLines[12] = halfWidth;
        crossLines[13] = halfHeight;
        crossLines[14] = halfWidth;
        crossLines[15] = y;

        crossLines[16] = halfWidth;
        crossLines[17] = -y;
        crossLines[18] = halfWidth;
        crossLines[19] = -halfHeight;

        crossLines[20] = halfWidth;
        crossLines[21] = -halfHeight;
        crossLines[22] = x;
        crossLines[23] = -halfHeight;

        // top left
        crossLines[24] = -x;
        crossLines[25] = -halfHeight;
        crossLines[26] = -halfWidth;
        crossLines[27] = -halfHeight;

        crossLines[28] = -halfWidth;
        crossLines[29] = -halfHeight;
        crossLines[30] = -halfWidth;
        crossLines[31] = -y;

    }

    /**
     * Only the centre icon turns with this; the rectangle and brackets stay unrotated, and colour
     * is ignored.
     */
    @Override
    public void setOrientation(int orientation, int colour) {
        this.rotation = orientation;
    }

    /**
     * Receives the overlay's own area Rect, not a copy, so later drags change the same object.
     */
    public interface FocusAreaListener {
        public void onAreaChanged(int type, Rect area);
    }

    /**
     * While dragging, fills the area and rings the active handle; case 4 has no branch, so a
     * centre drag keeps the ring at the centre. With the origin at the centre, only the icon is
     * rotated, and the brackets are drawn twice, shadow first and white on top.
     */
    @Override
    public void onDraw(Canvas canvas) {

        canvas.save();

        if (dragging) {

            canvas.drawRect(area, fillPaint);

            int touchX = centerX;
            int touchY = centerY;

            switch (dragHandle) {
            case 0:
                // top left
                touchX = area.left;
                touchY = area.top;
                break;
            case 1:
                // top right
                touchX = area.right;
                touchY = area.top;
                break;
            case 2:
                // bottom left
                touchX = area.left;
                touchY = area.bottom;
                break;
            case 3:
                // bottom right
                touchX = area.right;
                touchY = area.bottom;
                break;
            }

            canvas.drawCircle(touchX, touchY, touchRadius, shadowPaint);

        }

        canvas.translate(centerX, centerY);

        canvas.save();
        canvas.rotate(-rotation);
        indicator.draw(canvas);
        canvas.restore();

        canvas.drawLines(crossLines, shadowPaint);
        canvas.drawLines(crossLines, strokePaint);

        canvas.restore();
    }
}
