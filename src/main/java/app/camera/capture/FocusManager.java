/*
 * Tracks tap-to-focus, autofocus and exposure-lock state for a camera preview, and turns preview
 * rectangles into camera focus and metering areas. A numeric focusState moves between idle 0,
 * focusing 1, result 3 or 4, and shutter-waiting 5. autoFocus, onAutoFocus, cancelFocus and
 * startAutoFocus drive that state, and updateFocusIndicator redraws the face view or focus
 * indicator from it. Camera work goes out through FocusCallback, while Handler message 0, posted
 * three seconds after each focus result, cancels focus and unlocks exposure. updateTransform
 * rebuilds the preview-to-camera Matrix and the ready flag, so setPreviewSize must run with
 * focusIndicator already set before the ready-gated methods do anything.
 */
package app.camera.capture;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.ui.overlay.AutoFocusTask;
import app.ui.overlay.FocusIndicator;
import app.camera.common.api.FeatureFlags;

import com.solronia.camera.CameraManager;
import com.solronia.camera.PhotoModule;
import com.solronia.camera.ui.FaceView;

import java.util.ArrayList;
import java.util.List;

public class FocusManager {
    /**
     * Built by updateFocusAreas: null for type 0, an empty list for type 4, and a single centered
     * area for every other type.
     */
    public List<Camera.Area> focusAreas;
    public String[] supportedFocusModes;
    public int focusAreaType = 0;
    public boolean autoFocusDisabled = false;
    /**
     * Starts true and is recomputed by setDisplayRotation. While it or hasFocusArea is set,
     * resetIfIdle does nothing, and resetFocus drops the state to 0 only when it is true.
     */
    public boolean resetOnIdle = true;
    public FocusCallback callback = null;
    /**
     * Holds the inverse of the matrix CameraUtil.prepareMatrix builds, and maps preview-pixel
     * rectangles into camera area coordinates. It is the identity until updateTransform runs with
     * a non-zero preview size.
     */
    public Matrix matrix = null;
    /**
     * Carries only message 0, the delayed focus reset that FocusHandler handles.
     */
    public Handler handler = null;
    public int sensorOrientation = 0;
    public int previewWidth = 0;
    public int previewHeight = 0;
    public AutoFocusTask focusIndicator = null;
    public FaceView faceView = null;
    public int displayRotation = 0;
    public String focusMode = null;
    public String overrideFocusMode = null;
    public CameraManager.CameraParameters cameraParameters = null;
    public SettingsStore preferences = null;
    public List<Camera.Area> meteringAreas = null;
    public boolean meteringSupported = false;
    public boolean autoFocusSupported = false;
    public boolean maxFocusAreasSupported = false;
    public boolean aeLockSupported = false;
    public boolean continuousDisabled = false;
    public boolean autoFocusEnabled = true;
    /**
     * Besides the states in onAutoFocus's comment, 0 is idle. State 2 is drawn like 1 by the
     * indicator and blocks exposure unlock, though no method here assigns it.
     */
    public int focusState = 0;
    public boolean focusReady = false;
    public boolean focusLocked = false;
    public boolean exposureLocked = false;
    /**
     * Set only by updateTransform, to whether focusIndicator existed at that moment; resetFocus,
     * tryAutoFocus and updateFocusIndicator do nothing while it is false.
     */
    public boolean ready = false;
    public boolean hasFocusArea = false;
    public boolean mirror = false;

    /**
     * Camera-side actions the manager requests. A true result from capture sends startAutoFocus
     * back to idle, and setFocusParameters is called after each exposure-lock change so the camera
     * picks it up.
     */
    public interface FocusCallback {
        boolean capture();

        void onFocusReset();

        void setFocusParameters();

        void autoFocus();

        void cancelAutoFocus();

        void onFocusComplete();
    }

    /**
     * Bound to the constructor's looper, so the delayed reset runs on that looper's thread.
     */
    public class FocusHandler extends Handler {
        public FocusHandler(Looper looper) {
            super(looper);
        }

        @Override // android.os.Handler
        public void handleMessage(Message message) {
            // Message 0 is the timed reset posted by onAutoFocus: focus is cancelled before
            // exposure is unlocked, and only then is the callback told.
            if (message.what == 0) {
                FocusManager.this.cancelFocus();
                FocusManager.this.unlockExposure();
                FocusManager.this.callback.onFocusReset();
            }
        }
    }

    /**
     * The handler and matrix are created before updateTransform reads them. Preview size is still
     * 0 here, so updateTransform returns at once and ready stays false until setPreviewSize runs.
     */
    public FocusManager(SettingsStore settingsStore, String[] focusModes, CameraManager.CameraParameters parameters, FocusCallback focusCallback, boolean mirror, Looper looper) {
        this.handler = new FocusHandler(looper);
        this.matrix = new Matrix();
        this.preferences = settingsStore;
        this.supportedFocusModes = focusModes;
        updateCameraParameters(parameters);
        this.callback = focusCallback;
        this.mirror = mirror;
        updateTransform();
    }

    public final void calculateFocusArea(int x, int y, float scale, Rect rect) {
        // The side is a fifth of the shorter preview side, integer-divided before scaling:
        // 1920x1080 at scale 1.5 gives 1080/5 = 216, times 1.5 = 324, half 162.
        int size = (int) ((Math.min(this.previewWidth, this.previewHeight) / 5) * scale);
        int half = size / 2;
        // Left and top are clamped so the square stays within the preview before it is mapped into
        // camera coordinates.
        int left = CameraUtil.clamp(x - half, 0, this.previewWidth - size);
        int top = CameraUtil.clamp(y - half, 0, this.previewHeight - size);
        RectF rectF = new RectF(left, top, left + size, top + size);
        this.matrix.mapRect(rectF);
        CameraUtil.rectFToRect(rectF, rect);
    }

    public final void calculateMeteringArea(int left, int top, int right, int bottom, Rect rect) {
        RectF rectF = new RectF(left, top, right, bottom);
        this.matrix.mapRect(rectF);
        // Clamp to the camera's -1000..1000 coordinate space
        if (rectF.left < -1000.0f) {
            rectF.left = -1000.0f;
        }
        if (rectF.top < -1000.0f) {
            rectF.top = -1000.0f;
        }
        if (rectF.left > 1000.0f) {
            rectF.left = 1000.0f;
        }
        if (rectF.top > 1000.0f) {
            rectF.top = 1000.0f;
        }
        if (rectF.right > 1000.0f) {
            rectF.right = 1000.0f;
        }
        if (rectF.bottom > 1000.0f) {
            rectF.bottom = 1000.0f;
        }
        if (rectF.right < -1000.0f) {
            rectF.right = -1000.0f;
        }
        if (rectF.bottom < -1000.0f) {
            rectF.bottom = -1000.0f;
        }
        CameraUtil.rectFToRect(rectF, rect);
    }

    /**
     * Moves to state 1 and blocks face drawing so the indicator shows progress. It also drops any
     * pending reset, so an earlier timer cannot cancel this pass.
     */
    public final void autoFocus() {
        this.callback.autoFocus();
        this.focusState = 1;
        if (this.faceView != null) {
            this.faceView.blocked = true;
        }
        updateFocusIndicator();
        this.handler.removeMessages(0);
    }

    /**
     * Matches four continuous mode names; a null mode matches none and returns false.
     */
    public static boolean isContinuousFocusMode(String focusMode) {
        return "continuous-picture".equals(focusMode) || "continuous-video".equals(focusMode) || "mw_continuous-picture".equals(focusMode) || "mv_continuous-picture".equals(focusMode);
    }

    /**
     * Any mode other than the five fixed-style names counts as autofocus, continuous modes
     * included, but continuousDisabled forces false for every mode.
     */
    public final boolean isAutoFocusMode() {
        String focusMode = getFocusMode();
        if (focusMode == null) {
            return false;
        }
        return !(focusMode.equals("infinity") || focusMode.equals("fixed") || focusMode.equals("manual") || focusMode.equals("normal") || focusMode.equals("edof") || this.continuousDisabled);
    }

    /**
     * Captures at once when autofocus is off or disabled, or when already waiting in state 5.
     * Otherwise it only enters state 5 and shows the indicator, and onAutoFocus calls back here to
     * capture after the focus result.
     */
    public final void startAutoFocus() {
        if (!this.autoFocusEnabled || this.autoFocusDisabled || this.focusState == 5) {
            if (this.callback.capture()) {
                this.focusState = 0;
                // After a capture, the pending reset is kept when resetOnIdle or hasFocusArea is
                // set, and dropped otherwise.
                if (this.resetOnIdle || this.hasFocusArea) {
                    return;
                }
                this.handler.removeMessages(0);
                return;
            }
            return;
        }
        this.focusState = 5;
        this.focusIndicator.visible = true;
        this.focusIndicator.update();
    }

    /**
     * The camera's autofocus result. A shutter waiting in state 5 now captures; a focus pass in
     * state 1 ends in state 3 (focused) or 4 (failed), and message 0 resets it later.
     */
    public void onAutoFocus(boolean focused) {
        if (this.focusState == 5) {
            startAutoFocus();
        } else if (this.focusState == 1) {
            this.focusState = focused ? 3 : 4;
            updateFocusIndicator();
            updateAeLock();
            // Any earlier timer is replaced, so the reset fires 3000 ms after the latest result.
            this.handler.removeMessages(0);
            this.handler.sendEmptyMessageDelayed(0, 3000L);
        }
    }

    public final void unlockExposure() {
        // Skipped while focus is locked, in state 2, without camera AE lock support, or when
        // exposure is not locked, so setFocusParameters only runs on a real change.
        if (this.focusLocked || !this.aeLockSupported || !this.exposureLocked || this.focusState == 2) {
            return;
        }
        this.exposureLocked = false;
        this.callback.setFocusParameters();
    }

    public final void updateAeLock() {
        // Locks only when the exposure-locking preference is enabled, and only once per unlock; a
        // repeat call while locked pushes nothing.
        if (!this.aeLockSupported || this.exposureLocked || !this.preferences.isEnabled("pref_exposurelocking_key")) {
            return;
        }
        this.exposureLocked = true;
        this.callback.setFocusParameters();
    }

    public final void updateTransform() {
        // A zero width or height leaves the previous matrix and ready flag unchanged.
        if (this.previewWidth == 0 || this.previewHeight == 0) {
            return;
        }
        Matrix matrix = new Matrix();
        CameraUtil.prepareMatrix(matrix, this.mirror, this.sensorOrientation, this.previewWidth, this.previewHeight);
        matrix.invert(this.matrix);
        // ready becomes true only if focusIndicator was assigned before this call.
        this.ready = this.focusIndicator != null;
    }

    public void cancelFocus() {
        // Idle and shutter-waiting states are left alone, so a pending capture is not abandoned.
        if (this.focusState == 0 || this.focusState == 5) {
            return;
        }
        // May clear metering areas through resetFocus before the camera cancel and the move to
        // state 0.
        resetIfIdle();
        this.callback.cancelAutoFocus();
        if (this.faceView != null) {
            this.faceView.blocked = false;
        }
        this.focusState = 0;
        updateFocusIndicator();
        this.handler.removeMessages(0);
        unlockExposure();
    }

    /**
     * Returns a centered square in preview pixels, not mapped to camera coordinates, and null only
     * when width is 0. A 1920x1080 preview gives size 216, half 108 and center 960,540, so
     * Rect(852, 432, 1068, 648).
     */
    public Rect getDefaultFocusArea() {
        if (this.previewWidth == 0) {
            return null;
        }
        int size = Math.min(this.previewWidth, this.previewHeight) / 5;
        int half = size / 2;
        int centerX = this.previewWidth / 2;
        int centerY = this.previewHeight / 2;
        int left = CameraUtil.clamp(centerX - half, 0, this.previewWidth - size);
        int top = CameraUtil.clamp(centerY - half, 0, this.previewHeight - size);
        Log.i("CAM_FocusManager", "getdefaultFocusArea:" + left + "," + top + "," + size);
        return new Rect(left, top, left + size, size + top);
    }

    /**
     * Precedence is the override mode, then auto while supported metering areas exist, then the
     * video or photo preference, then a default. A result the camera does not list falls back to
     * auto, or else to the camera's current mode. The result is also cached in focusMode, which
     * setDisplayRotation and updateFocusIndicator read.
     */
    public String getFocusMode() {
        if (this.overrideFocusMode != null) {
            return this.overrideFocusMode;
        }
        List<String> supportedModes = this.cameraParameters != null ? this.cameraParameters.getSupportedFocusModes() : null;
        if (this.meteringSupported && this.meteringAreas != null) {
            this.focusMode = "auto";
        } else if (PhotoModule.videoMode) {
            this.focusMode = this.preferences.getString("pref_camera_video_focusmode_key", null);
            if (this.focusMode == null) {
                if (CameraUtil.isSupported("continuous-video", supportedModes)) {
                    this.focusMode = "continuous-video";
                } else {
                    this.focusMode = "auto";
                }
            }
        } else {
            this.focusMode = this.preferences.getString("pref_camera_focusmode_key", null);
            if (this.focusMode == null) {
                // With no photo preference, the first entry of supportedFocusModes that the camera
                // lists wins, so the array's order is the priority order.
                for (String mode : this.supportedFocusModes) {
                    if (CameraUtil.isSupported(mode, supportedModes)) {
                        this.focusMode = mode;
                        break;
                    }
                }
            }
        }
        if (!CameraUtil.isSupported(this.focusMode, supportedModes)) {
            if (CameraUtil.isSupported("auto", supportedModes)) {
                this.focusMode = "auto";
            } else if (this.cameraParameters != null) {
                this.focusMode = this.cameraParameters.getFocusMode();
            }
        }
        return this.focusMode;
    }

    public void removePendingMessages() {
        this.handler.removeMessages(0);
    }

    /**
     * Only when ready, clears the indicator, drops tap metering and rebuilds focus areas unless
     * focus is locked.
     */
    public void resetFocus() {
        if (this.ready) {
            this.focusIndicator.clear();
            this.meteringAreas = null;
            this.hasFocusArea = false;
            if (!this.focusLocked) {
                updateFocusAreas();
            }
            // hasFocusArea has just been cleared, so the state returns to 0 only when resetOnIdle
            // is true.
            if (this.resetOnIdle || this.hasFocusArea) {
                this.focusState = 0;
                updateFocusIndicator();
            }
        }
    }

    /**
     * Resets only when neither resetOnIdle nor hasFocusArea is set.
     */
    public void resetIfIdle() {
        if (this.resetOnIdle || this.hasFocusArea) {
            return;
        }
        resetFocus();
    }

    /**
     * resetOnIdle becomes true only for rotation -1 while the last computed focus mode is not
     * continuous; for example, -1 with auto gives true and 90 gives false.
     */
    public void setDisplayRotation(int rotation) {
        this.displayRotation = rotation;
        this.resetOnIdle = rotation == -1 && !isContinuousFocusMode(this.focusMode);
    }

    /**
     * The type is stored even while focus is locked, but the areas are rebuilt only when it is
     * unlocked.
     */
    public void setFocusAreaType(int type) {
        this.focusAreaType = type;
        if (this.focusLocked) {
            return;
        }
        updateFocusAreas();
    }

    public void setPreviewSize(int width, int height) {
        // An unchanged size skips rebuilding the transform.
        if (this.previewWidth == width && this.previewHeight == height) {
            return;
        }
        this.previewWidth = width;
        this.previewHeight = height;
        updateTransform();
    }

    public void tryAutoFocus() {
        if (this.ready) {
            boolean started = false;
            if (isAutoFocusMode()) {
                // In an autofocus mode outside states 3 and 4, this moves to state 1 through
                // autoFocus and skips the exposure lock.
                if (this.focusState != 3 && this.focusState != 4) {
                    autoFocus();
                    started = true;
                }
            }
            if (started) {
                return;
            }
            // Reached in non-autofocus modes, or after a result in state 3 or 4, so exposure is
            // locked instead of focusing again.
            updateAeLock();
        }
    }

    /**
     * Types 1 and 2 give centered squares of half-size 200 and 400 in the camera's -1000..1000
     * space, each with weight 1. Types other than 0, 1, 2 and 4 cover the whole frame.
     */
    public final void updateFocusAreas() {
        Camera.Area area;
        if (this.focusAreaType == 0) {
            this.focusAreas = null;
            return;
        }
        this.focusAreas = new ArrayList<>();
        if (this.focusAreaType == 1) {
            area = new Camera.Area(new Rect(-200, -200, 200, 200), 1);
        } else if (this.focusAreaType == 2) {
            area = new Camera.Area(new Rect(-400, -400, 400, 400), 1);
        } else if (this.focusAreaType != 4) {
            area = new Camera.Area(new Rect(-1000, -1000, 1000, 1000), 1);
        } else {
            // Type 4 leaves an empty list rather than null.
            return;
        }
        this.focusAreas.add(area);
    }

    /**
     * A null argument keeps the previous parameters and capability flags.
     */
    public void updateCameraParameters(CameraManager.CameraParameters parameters) {
        if (parameters == null) {
            return;
        }
        this.cameraParameters = parameters;
        this.autoFocusSupported = CameraUtil.isSupported("auto", this.cameraParameters.getSupportedFocusModes());
        this.meteringSupported = CameraUtil.isFocusAreaSupported(this.cameraParameters);
        this.maxFocusAreasSupported = FeatureFlags.supportsFocusAreas && this.cameraParameters.getMaxNumFocusAreas() > 0;
        // AE lock also counts as supported when the camera reports
        // auto-whitebalance-lock-supported as true.
        this.aeLockSupported = CameraUtil.isAutoExposureLockSupported(this.cameraParameters) || "true".equals(this.cameraParameters.get("auto-whitebalance-lock-supported"));
    }

    /**
     * Cancels any focus pass, then reuses a single metering area whose Rect is overwritten in
     * place with the mapped camera coordinates of the tapped rectangle.
     */
    public void focusOnRect(Rect rect) {
        cancelFocus();
        if (this.meteringAreas == null) {
            this.meteringAreas = new ArrayList<>();
            this.meteringAreas.add(new Camera.Area(new Rect(), 1));
        }
        calculateMeteringArea(rect.left, rect.top, rect.right, rect.bottom, this.meteringAreas.get(0).rect);
        this.focusIndicator.setFocus(rect.centerX(), rect.centerY());
        this.cameraParameters.setMeteringAreas(this.meteringAreas);
        // With hasFocusArea set, resetIfIdle skips later resets and the idle indicator is not
        // cleared.
        this.hasFocusArea = true;
        // autoFocus blocks the face view, so it is unblocked again right after.
        autoFocus();
        if (this.faceView != null) {
            this.faceView.blocked = false;
        }
    }

    /**
     * Draws on the face view when faces are present, else on the focus indicator. When idle it
     * does nothing with a tap area, clears without metering areas, and otherwise shows start.
     * States 1 and 2 show start, state 3 or any continuous mode shows success, state 4 shows
     * failure, and a non-continuous state 5 draws nothing.
     */
    public void updateFocusIndicator() {
        if (this.ready) {
            boolean hasFaces = this.faceView != null && this.faceView.faces != null && this.faceView.faces.length > 0;
            FocusIndicator focusIndicator = hasFaces ? this.faceView : this.focusIndicator;
            if (this.focusState == 0) {
                if (this.hasFocusArea) {
                    return;
                }
                if (this.meteringAreas == null) {
                    focusIndicator.clear();
                    return;
                }
            } else if (this.focusState != 1 && this.focusState != 2) {
                if (!isContinuousFocusMode(this.focusMode) && this.focusState != 3) {
                    if (this.focusState == 4) {
                        focusIndicator.showFail(false);
                    }
                    return;
                }
                focusIndicator.showSuccess(false);
                return;
            }
            focusIndicator.showStart();
        }
    }
}
