/*
 * These tests run the full HDR shutter path of CameraActivity against the TestCamera shadow. setUp
 * resets TestCamera's static state, opens the activity, and sets the picture size to W x H so that
 * the YUYV test frames match it. shoot presses the shutter, completes autofocus through
 * Robolectric's camera shadow, and waits until the expected JPEG count exists and capturing has
 * cleared. Frames queued in TestCamera.pictures feed the burst. photos() lists the output
 * directory, so files from an earlier shoot in the same test still count.
 */
package com.solronia.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import app.camera.capture.PictureCapture;
import app.camera.capture.PreviewIdleTasks;
import app.camera.capture.SettingsStore;
import com.solronia.snap.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** HDR: one shutter press takes a burst of YUV frames that are merged into one JPEG. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestCamera.class)
public class HdrCaptureTest {
    static final int W = 64, H = 48;
    CameraActivity activity;
    PhotoModule module;

    @Before
    public void setUp() {
        TestCamera.reset();
        activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        module = (PhotoModule) activity.module;
        module.controller.preferenceGroup.preferenceMap.get("pref_camera_picturesize_key").setValue(W + "x" + H);
        // setValue only changes the stored preference; applyPreferences passes it on to the
        // camera.
        module.controller.applyPreferences();
    }

    /** A flat YUYV frame. */
    static byte[] frame(int y, int u, int v) {
        // YUYV takes two bytes per pixel: 64 * 48 * 2 = 6144, and each 4-byte group holds two
        // pixels that share U and V.
        byte[] data = new byte[W * H * 2];
        for (int i = 0; i < data.length; i += 4) {
            data[i] = data[i + 2] = (byte) y;
            data[i + 1] = (byte) u;
            data[i + 3] = (byte) v;
        }
        return data;
    }

    int shoot(int expectedPhotos) throws Exception {
        activity.findViewById(R.id.shutter_button).performClick();
        Camera camera = ((PictureCapture.CaptureStep) module.cameraProxy).capture.camera;
        ((ShadowCamera) shadowOf(camera)).invokeAutoFocusCallback(true, camera);
        // Waiting for both conditions keeps a following shoot from starting while the module is
        // still busy.
        TestCamera.waitFor(() -> photos().length == expectedPhotos && !module.capturing);
        return expectedPhotos;
    }

    File[] photos() {
        File[] files = PreviewIdleTasks.directory().listFiles((dir, name) -> name.endsWith(".jpg"));
        // listFiles gives null if the directory is missing or cannot be read, and this returns an
        // empty array in that case.
        return files == null ? new File[0] : files;
    }

    @Test
    public void burstIsMergedWithTheSavedSettingsIntoOneJpeg() throws Exception {
        // Saturation 0 on the HDR screen: the merged picture has no colour.
        SettingsStore.getSharedPreferences(activity).edit().putInt("pref_hdr_saturation", 0).commit();
        // Three frames of the same chroma at luma 60, 128 and 200 form the burst.
        TestCamera.pictures.addAll(Arrays.asList(frame(60, 90, 200), frame(128, 90, 200), frame(200, 90, 200)));
        shoot(1);
        PictureCapture.CaptureSettings settings = ((PictureCapture.CaptureStep) module.cameraProxy).capture.settings;
        assertEquals(0, settings.saturation);
        // One burst of three frames; frameIndex is back at 0 once the merge is done.
        assertEquals(3, settings.frameCount);
        assertEquals(0, settings.frameIndex);
        byte[] jpeg = java.nio.file.Files.readAllBytes(photos()[0].toPath());
        Bitmap merged = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(W, merged.getWidth());
        int pixel = merged.getPixel(W / 2, H / 2);
        // Red and blue channels within 6 of each other mean grey, as saturation 0 should give.
        assertTrue(Math.abs(((pixel >> 16) & 0xff) - (pixel & 0xff)) < 6);
        assertEquals(100, module.progressBar.getProgress());
        // The bar reaches 100 and is then hidden.
        assertEquals(View.GONE, module.progressBar.getVisibility());
        // Sensor at 90 plus the device's turn, written in the camera's parameters and the EXIF.
        Camera camera = ((PictureCapture.CaptureStep) module.cameraProxy).capture.camera;
        assertEquals(90, camera.getParameters().getInt("rotation"));
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, exifOrientation(photos()[0]));
        // The permit is back: a second burst goes through.
        module.onOrientationChanged(92);
        shoot(2);
        assertEquals(180, camera.getParameters().getInt("rotation"));
        File[] both = photos();
        // Sorting by path puts the newer picture second, which the check below relies on.
        Arrays.sort(both);
        assertEquals(ExifInterface.ORIENTATION_ROTATE_180, exifOrientation(both[1]));
    }

    static int exifOrientation(File jpeg) throws Exception {
        return new ExifInterface(jpeg.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
    }

    @Test
    public void burstThatStopsEndsAsAFailureAndFreesTheCamera() throws Exception {
        // Only one frame is queued, so the burst cannot complete.
        TestCamera.pictures.add(frame(128, 128, 128));
        activity.findViewById(R.id.shutter_button).performClick();
        Camera camera = ((PictureCapture.CaptureStep) module.cameraProxy).capture.camera;
        ((ShadowCamera) shadowOf(camera)).invokeAutoFocusCallback(true, camera);
        shadowOf(Looper.getMainLooper()).idle();
        // In Robolectric this moves the simulated clock on by 700 ms, so delayed handling of the
        // stalled burst can run.
        SystemClock.sleep(700);
        TestCamera.waitFor(() -> ShadowToast.getLatestToast() != null && !module.capturing);
        assertEquals(activity.getString(R.string.picture_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, photos().length);
        // After the failure the camera is free again: with more frames queued, a new burst saves
        // one photo.
        TestCamera.pictures.add(frame(128, 128, 128));
        TestCamera.pictures.add(frame(128, 128, 128));
        shoot(1);
    }
}
