/*
 * Reports a failed capture by passing null data, together with the camera proxy, to the task's
 * JPEG callback.
 */
package app.camera.capture;

public class TakePictureFailureTask implements Runnable {
    public final TakePictureTask task;

    public TakePictureFailureTask(TakePictureTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.jpegCallback.onPictureTaken(null, task.captureStep.capture.cameraProxy);
    }
}
