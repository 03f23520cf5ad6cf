/*
 * Converts each SecCamera face into a new framework Camera.Face, keeping the count and order. It
 * passes the batch to the app listener with the shared manager's proxy in place of the SecCamera
 * argument.
 */
package app.camera.capture;

import android.hardware.Camera;

import com.sec.android.seccamera.SecCamera;
import com.solronia.camera.CameraManager;

/**
 * Hands SecCamera faces to the app callback as framework faces, with the manager's proxy in place
 * of the SecCamera.
 */
public class FaceDetectionBridge implements SecCamera.FaceDetectionListener {
    public final SecCameraManager.CameraHandler handler;
    public final CameraManager.FaceDetectionListener listener;

    public FaceDetectionBridge(SecCameraManager.CameraHandler handler, CameraManager.FaceDetectionListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    @Override
    public void onFaceDetection(SecCamera.Face[] faces, SecCamera camera) {
        // Sized from the input, so an empty batch reaches the listener as an empty array.
        Camera.Face[] androidFaces = new Camera.Face[faces.length];
        for (int i = 0; i < faces.length; i++) {
            Camera.Face face = new Camera.Face();
            // These are plain assignments, so the rect and the eye and mouth points are the same
            // objects the SecCamera face holds.
            face.rect = faces[i].rect;
            face.score = faces[i].score;
            face.id = faces[i].id;
            face.leftEye = faces[i].leftEye;
            face.rightEye = faces[i].rightEye;
            face.mouth = faces[i].mouth;
            androidFaces[i] = face;
        }
        listener.onFaceDetection(androidFaces, SecCameraManager.instance.cameraProxy);
    }
}
