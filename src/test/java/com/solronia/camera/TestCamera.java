/*
 * Robolectric shadow of android.hardware.Camera, used by tests that install it. takePicture
 * replays the static raw data and picture list set by the test, and lock records that it was
 * called. reset prepares the shared state every test needs before building the activity. raw,
 * pictures and failNext are static, so they are shared by all Camera instances and by every test
 * in the run. waitFor lets a test poll for results produced on the app's camera threads.
 */
package com.solronia.camera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import app.camera.capture.PreviewIdleTasks;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The camera device for tests: the 4-argument takePicture delivers the test's raw data and
 * pictures (one JPEG, or the frames of a burst), or throws when failNext is set.
 */
@Implements(Camera.class)
public class TestCamera extends ShadowCamera {
    public static byte[] raw;
    public static List<byte[]> pictures = new ArrayList<>();
    public static boolean failNext;
    /**
     * Held per shadow, so per Camera; lock sets it and nothing clears it.
     */
    public boolean relocked;

    @Implementation
    protected void lock() {
        relocked = true;
    }

    /**
     * Empties the photo folder, which outlives a test, and resets the pictures; the device has a
     * back camera whose sensor is mounted at 90 degrees, and the app may use it, in photo mode.
     */
    public static void reset() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.orientation = 90;
        info.canDisableShutterSound = true;
        // Registered as camera id 0.
        ShadowCamera.addCameraInfo(0, info);
        PhotoModule.videoMode = false;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        File[] files = PreviewIdleTasks.directory().listFiles();
        // listFiles gives null when the folder is missing, and the loop then does nothing; failed
        // deletes are ignored.
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        raw = null;
        pictures.clear();
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback rawCallback,
            Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
        // A single failure: the flag is cleared before throwing, so the next call succeeds.
        if (failNext) {
            failNext = false;
            throw new RuntimeException("takePicture failed");
        }
        // The shutter and jpeg callbacks are called without a null check, and postview is never
        // called.
        shutter.onShutter();
        if (rawCallback != null) {
            rawCallback.onPictureTaken(raw, null);
        }
        // Each picture goes to the jpeg callback in list order. An empty list gives the shutter
        // and raw callbacks but no picture.
        for (byte[] picture : pictures) {
            jpeg.onPictureTaken(picture, null);
        }
    }

    /** Runs the main looper until the condition holds, while the camera threads work. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of idling plus a 10 ms sleep, about 10 seconds, stopping as soon as
        // the condition holds. The final idle and assert fail the test if it never holds.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }
}
