/*
 * Runs one capture. It wraps each non-null app callback in a platform adapter, resets the burst
 * frame index, and starts the platform takePicture. Every adapter reads the callbacks and the
 * capture through this task, so a single task backs all adapters of one shot. A RuntimeException
 * from takePicture becomes a failure report posted to the capture handler. The picture lock is
 * opened in either case.
 */
package app.camera.capture;

import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.util.Log;

import com.solronia.camera.CameraManager;

public class TakePictureTask implements Runnable {
    public final PictureCapture.CaptureStep captureStep;
    public final CameraManager.ShutterCallback shutterCallback;
    public final CameraManager.PictureCallback rawCallback;
    public final CameraManager.PictureCallback postviewCallback;
    public final CameraManager.PictureCallback jpegCallback;

    public TakePictureTask(PictureCapture.CaptureStep captureStep,
            CameraManager.ShutterCallback shutterCallback,
            CameraManager.PictureCallback rawCallback,
            CameraManager.PictureCallback postviewCallback,
            CameraManager.PictureCallback jpegCallback) {
        this.captureStep = captureStep;
        this.shutterCallback = shutterCallback;
        this.rawCallback = rawCallback;
        this.postviewCallback = postviewCallback;
        this.jpegCallback = jpegCallback;
    }

    @Override
    public void run() {
        // A null app callback gives the platform a null for that stage, so nothing is invoked at
        // that stage.
        ShutterCallback shutter = (shutterCallback != null) ? new ShutterCallbackBridge(this) : null;
        PictureCallback raw = (rawCallback != null) ? new RawPictureCallback(this) : null;
        PictureCallback postview = (postviewCallback != null) ? new PostviewPictureCallback(this) : null;
        // The JPEG stage always goes through the HDR-aware callback, which passes data straight
        // through when HDR is off.
        PictureCallback jpeg = (jpegCallback != null) ? new HdrPictureCallback(this) : null;

        try {
            // The index is reset before the shot so that the first delivered frame takes the
            // semaphore.
            captureStep.capture.settings.frameIndex = 0;
            captureStep.capture.camera.takePicture(shutter, raw, postview, jpeg);
        } catch (RuntimeException e) {
            Log.i("CameraManager", "takePicture Fails");
            // The failure report is posted instead of called inline, so the JPEG callback runs on
            // the handler's thread.
            captureStep.capture.handler.post(new TakePictureFailureTask(this));
        }

        // The lock is opened after both success and failure, so anything waiting on it is released
        // either way.
        captureStep.capture.pictureLock.open();
    }
}
