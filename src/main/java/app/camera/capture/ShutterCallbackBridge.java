/*
 * Relays the platform shutter event to the task's shutter callback, passing the capture's camera
 * proxy, since the platform callback has no arguments.
 */
package app.camera.capture;

import android.hardware.Camera.ShutterCallback;

import com.solronia.camera.CameraManager;

public class ShutterCallbackBridge implements ShutterCallback {
    public final TakePictureTask task;

    public ShutterCallbackBridge(TakePictureTask task) {
        this.task = task;
    }

    @Override
    public void onShutter() {
        CameraManager.CameraProxy proxy = task.captureStep.capture.cameraProxy;
        task.shutterCallback.onShutter(proxy);
    }
}
