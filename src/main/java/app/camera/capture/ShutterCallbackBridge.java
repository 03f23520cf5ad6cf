package app.camera.capture;

import android.hardware.Camera.ShutterCallback;

import com.solronia.camera.CameraManager;
import com.solronia.camera.PhotoModule;

public class ShutterCallbackBridge implements ShutterCallback {
    public final TakePictureTask task;

    public ShutterCallbackBridge(TakePictureTask task) {
        this.task = task;
    }

    @Override
    public void onShutter() {
        // The cast requires shutterCallback to be a PhotoModule.ShutterCallback, or this throws
        // ClassCastException.
        CameraManager.CameraProxy proxy = task.captureStep.capture.cameraProxy;
        ((PhotoModule.ShutterCallback) task.shutterCallback).onShutter(proxy);
    }
}
