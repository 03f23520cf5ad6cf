/*
 * Receives JPEG-stage picture data. With HDR off, it forwards the bytes to the app's JPEG callback
 * unchanged. With HDR on, it treats each call as one frame of a burst. It hands the frame to
 * native code, counts frames in the shared capture settings, and keeps handler message 29 pending
 * while frames keep arriving. Once frameCount frames have arrived, it can write every frame back
 * out as a JPEG file. It then signals completion to the JPEG callback with a placeholder buffer
 * and resets the frame index for the next burst.
 */
package app.camera.capture;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.util.Log;

import com.solronia.camera.CameraManager;
import com.solronia.camera.PhotoModule;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class HdrPictureCallback implements PictureCallback {
    public final TakePictureTask task;

    public HdrPictureCallback(TakePictureTask task) {
        this.task = task;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        PictureCapture capture = task.captureStep.capture;

        if (capture.settings.hdrEnabled) {
            Log.i("CameraManager", "Dz:onPictureTaken Hdr" + data.length);

            PictureCapture.CaptureStep step = task.captureStep;
            PictureCapture.CaptureSettings settings = capture.settings;

            // Only the first frame of a burst takes the semaphore
            if (settings.frameIndex == 0) {
                try {
                    // Blocks the callback thread until the step's semaphore grants a permit. An
                    // interrupt is only logged, and the frame is still processed.
                    step.semaphore.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Remember the pending callback and restart the delayed message 29 (700ms)
            capture.pendingCallback = task.jpegCallback;
            // Removing the message before sending it again pushes the 700 ms deadline back on
            // every frame. So message 29 fires only if the gap between two frames exceeds 700 ms.
            capture.handler.removeMessages(29);
            capture.handler.sendEmptyMessageDelayed(29, 700L);

            // The dimensions come from the settings, not from the data array. The native layer
            // therefore relies on each frame having the configured size.
            CameraManager.CameraSize size = capture.settings.getFrameSize();
            int w = size.width;
            int h = size.height;

            // Pass the YUV frame to the native layer
            PhotoModule.nativeSetImage422(data, w, h, settings.frameIndex);

            // The index is incremented after the native call, so the first frame is stored at
            // index 0, the next at 1, and so on.
            settings.frameIndex++;

            // Check if all frames collected
            if (settings.frameIndex >= settings.frameCount) {
                // The burst is complete, so the timeout message and the pending callback are both
                // cleared.
                capture.handler.removeMessages(29);
                capture.pendingCallback = null;

                // Save each frame as a JPEG file
                if (capture.saveFrames) {
                    for (int i = 0; i < capture.settings.frameCount; i++) {
                        String filename = "/sdcard/frame" + i + ".jpg";
                        int pixels = size.width * size.height;
                        // NV21 holds a full luma plane plus half as many bytes of interleaved
                        // chroma. A 640x480 frame gives 307200 + 153600 = 460800 bytes.
                        byte[] yuvData = new byte[pixels + pixels / 2];
                        PhotoModule.nativeGetImage(yuvData, size.width, size.height, i);

                        FileOutputStream fos = null;
                        try {
                            // If a file cannot be opened, the trace is printed and that frame is
                            // skipped, while the later frames are still tried.
                            fos = new FileOutputStream(filename);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }

                        if (fos != null) {
                            YuvImage yuvImage = new YuvImage(yuvData, ImageFormat.NV21, size.width, size.height, null);
                            yuvImage.compressToJpeg(new Rect(0, 0, size.width, size.height),
                                    capture.settings.jpegQuality, fos);
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Deliver a 64-byte placeholder buffer to the JPEG callback
                byte[] dummy = new byte[64];
                // The callback receives a fixed 64-byte array instead of frame data, which marks
                // the end of the burst.
                task.jpegCallback.onPictureTaken(dummy, task.captureStep.capture.cameraProxy);
                // Resetting the index to 0 makes the first frame of the next burst take the
                // semaphore again.
                capture.settings.frameIndex = 0;
            }
        } else {
            // Without HDR, the real JPEG bytes go straight through, with the proxy in place of the
            // platform camera.
            task.jpegCallback.onPictureTaken(data, capture.cameraProxy);
        }
    }
}
