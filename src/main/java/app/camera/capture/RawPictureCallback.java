/*
 * Forwards platform raw image data to the task's raw callback, with the capture's camera proxy in
 * place of the platform Camera. TakePictureTask creates it only when that callback is non-null.
 */
package app.camera.capture;

import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;

import com.solronia.camera.CameraManager;

public class RawPictureCallback implements PictureCallback {
    public final TakePictureTask task;

    public RawPictureCallback(TakePictureTask task) {
        this.task = task;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        CameraManager.CameraProxy proxy = task.captureStep.capture.cameraProxy;
        task.rawCallback.onPictureTaken(data, proxy);
    }
}
