/*
 * Detected faces come in through setFaces and are stored, and each draw maps every face rectangle
 * into view coordinates with CameraUtil.prepareMatrix and strokes it with one shared paint. The
 * FocusIndicator calls only change that paint's colour and ask for a redraw, so all frames show
 * the current focus state at once. While blocked is set, setFaces drops new arrays, so the drawn
 * frames stay fixed during a focus pass. Both paths redraw through postInvalidate, which may be
 * called from any thread.
 */
package com.solronia.camera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import app.camera.capture.CameraUtil;
import app.ui.overlay.AutoFocusTask;
import app.ui.overlay.FocusIndicator;

/**
 * Draws a frame round each detected face; while faces are shown it is the focus indicator, and
 * the frames take the focus state's colour.
 */
public class FaceView extends View implements FocusIndicator {
    /**
     * Null until the first report, and onDraw then draws nothing; an empty array also draws
     * nothing.
     */
    public Camera.Face[] faces;
    /** Set while a focus pass runs: new faces are not taken until it ends. */
    public boolean blocked;
    /**
     * Matrix and rect are reused on every draw rather than allocated per face.
     */
    public final Matrix matrix = new Matrix();
    public final RectF rect = new RectF();
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
        paint.setColor(AutoFocusTask.COLOR_START);
    }

    public void setFaces(Camera.Face[] faces) {
        // A report that arrives while blocked is dropped, not queued: the first report after
        // blocked clears is the next one drawn.
        if (blocked) {
            return;
        }
        this.faces = faces;
        postInvalidate();
    }

    public void show(int color) {
        paint.setColor(color);
        postInvalidate();
    }

    @Override
    public void showStart() {
        show(AutoFocusTask.COLOR_START);
    }

    @Override
    public void showSuccess(boolean timeout) {
        // The timeout flag is ignored: success and fail each have one colour.
        show(AutoFocusTask.COLOR_SUCCESS);
    }

    @Override
    public void showFail(boolean timeout) {
        show(AutoFocusTask.COLOR_FAIL);
    }

    /** Clears the focus feedback; the faces stay until the camera reports others. */
    @Override
    public void clear() {
        show(AutoFocusTask.COLOR_START);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (faces == null) {
            return;
        }
        // The matrix is rebuilt on every draw from the current size, so a resized view maps faces
        // correctly.
        CameraUtil.prepareMatrix(matrix, false, 0, getWidth(), getHeight());
        for (Camera.Face face : faces) {
            // Copying into rect first keeps face.rect itself unchanged by mapRect.
            rect.set(face.rect);
            matrix.mapRect(rect);
            canvas.drawRect(rect, paint);
        }
    }
}
