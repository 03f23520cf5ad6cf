/*
 * Adapts the platform face detection callback to the app's own listener. The faces are passed
 * through unchanged, and the platform Camera argument is replaced by the camera proxy reached
 * through the owning setup's capture object.
 */
package app.camera.capture;

import android.hardware.Camera;
import android.hardware.Camera.Face;
import android.hardware.Camera.FaceDetectionListener;

import com.solronia.camera.CameraManager;

public class FaceDetectionAdapter implements FaceDetectionListener {
    public final PictureCapture.FaceSetup owner;
    public final CameraManager.FaceDetectionListener listener;

    public FaceDetectionAdapter(PictureCapture.FaceSetup owner, CameraManager.FaceDetectionListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void onFaceDetection(Face[] faces, Camera camera) {
        listener.onFaceDetection(faces, owner.capture.cameraProxy);
    }
}
