/*
 * Static helpers for camera code: bounding an int, rounding a float rectangle, building the matrix
 * from driver to view coordinates, and reading support flags from camera parameters.
 */
package app.camera.capture;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import com.solronia.camera.CameraManager;

import java.util.List;

public class CameraUtil {

    public static int clamp(int x, int min, int max) {
        // The max test comes first, so when min exceeds max the result can be max; clamp(5, 0, 3)
        // is 3 and clamp(-2, 0, 3) is 0.
        if (x > max) {
            return max;
        }
        return x < min ? min : x;
    }

    public static void rectFToRect(RectF rectF, Rect rect) {
        rect.left = Math.round(rectF.left);
        rect.top = Math.round(rectF.top);
        rect.right = Math.round(rectF.right);
        rect.bottom = Math.round(rectF.bottom);
    }

    /**
     * Maps the driver's -1000..1000 coordinates to view pixels of a width x height view shown
     * at the given display orientation.
     */
    public static void prepareMatrix(Matrix matrix, boolean mirror, int displayOrientation,
            int viewWidth, int viewHeight) {
        // The order is mirror, rotate, scale, translate; in a 640x480 view at 0 degrees, driver
        // (0,0) lands at (320,240) and (1000,1000) at (640,480).
        matrix.setScale(mirror ? -1 : 1, 1);
        matrix.postRotate(displayOrientation);
        matrix.postScale(viewWidth / 2000f, viewHeight / 2000f);
        matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
    }

    public static boolean isSupported(String value, List<String> supported) {
        // A null list means no support.
        return supported != null && supported.indexOf(value) >= 0;
    }

    public static boolean isFocusAreaSupported(CameraManager.CameraParameters params) {
        return params.getMaxNumFocusAreas() > 0
                && isSupported("auto", params.getSupportedFocusModes());
    }

    public static boolean isAutoExposureLockSupported(CameraManager.CameraParameters params) {
        return "true".equals(params.get("auto-exposure-lock-supported"));
    }
}
