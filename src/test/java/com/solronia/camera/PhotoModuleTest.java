/*
 * These tests cover the photo module of CameraActivity against the TestCamera shadow and
 * Robolectric's ShadowCamera. setUp resets TestCamera's static state, builds the activity and
 * idles the main looper so startup work has run. camera() reaches the android.hardware.Camera
 * through the module's CaptureStep proxy. shutterAndFocus presses the shutter, checks that the
 * focus manager is at state 5, and completes autofocus with the given result. The tests cover
 * saving, a press while saving, a failed capture, tap to focus with its timed reset, face frames,
 * and pause and resume under the camera permission.
 */
package com.solronia.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;

import app.camera.capture.FocusManager;
import app.camera.capture.PictureCapture;
import app.camera.capture.PreviewIdleTasks;
import app.ui.overlay.AutoFocusTask;
import com.solronia.snap.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** The camera screen: photo, focus, faces and lifecycle with the android.hardware.Camera back end. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestCamera.class)
public class PhotoModuleTest {
    ActivityController<CameraActivity> controller;
    PhotoModule module;

    @Before
    public void setUp() {
        TestCamera.reset();
        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        module = (PhotoModule) controller.get().module;
        shadowOf(Looper.getMainLooper()).idle();
    }

    Camera camera() {
        return ((PictureCapture.CaptureStep) module.cameraProxy).capture.camera;
    }

    File[] photos() {
        File[] files = PreviewIdleTasks.directory().listFiles((dir, name) -> name.endsWith(".jpg"));
        return files == null ? new File[0] : files;
    }

    void shutterAndFocus(boolean focused) {
        controller.get().findViewById(R.id.shutter_button).performClick();
        // The shutter leaves the focus manager at 5 until the autofocus callback below.
        assertEquals(5, module.focusManager.focusState);
        ((ShadowCamera) shadowOf(camera())).invokeAutoFocusCallback(focused, camera());
    }

    @Test
    public void shutterFocusesThenSavesTheCameraJpeg() throws Exception {
        assertTrue(PreviewIdleTasks.directory().isDirectory());
        // With the size set to Fast, the camera's own JPEG bytes are expected on disk unchanged.
        module.controller.preferenceGroup.preferenceMap.get("pref_camera_picturesize_key").setValue("Fast");
        // The bytes start with the JPEG start marker FF D8 and end with the end marker FF D9.
        byte[] jpeg = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9};
        TestCamera.pictures.add(jpeg);
        shutterAndFocus(true);
        TestCamera.waitFor(() -> photos().length == 1 && !module.capturing);
        assertArrayEquals(jpeg, Files.readAllBytes(photos()[0].toPath()));
        // After the save, the focus state is back at 0 and the preview runs again.
        assertEquals(0, module.focusManager.focusState);
        assertTrue(shadowOf(camera()).isPreviewing());
        // The focus pass is over: no ring, and faces are taken again.
        assertFalse(module.autoFocusTask.visible);
        assertFalse(module.faceView.blocked);
    }

    @Test
    public void shutterIsIgnoredWhileAPictureIsSaved() {
        module.controller.preferenceGroup.preferenceMap.get("pref_camera_picturesize_key").setValue("Fast");
        shutterAndFocus(true);
        // Nothing is queued in TestCamera.pictures, and capturing is still true after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(module.capturing);
        controller.get().findViewById(R.id.shutter_button).performClick();
        // The second press starts no focus pass: the state stays at 0.
        assertEquals(0, module.focusManager.focusState);
    }

    @Test
    public void failedTakePictureIsToldAndLeavesTheModuleReady() throws Exception {
        module.controller.preferenceGroup.preferenceMap.get("pref_camera_picturesize_key").setValue("Fast");
        // Focus also fails, yet a capture is still expected, and the camera's failure is reported
        // as a toast with nothing saved.
        TestCamera.failNext = true;
        shutterAndFocus(false);
        TestCamera.waitFor(() -> ShadowToast.getLatestToast() != null && !module.capturing);
        assertEquals(controller.get().getString(R.string.picture_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, photos().length);
    }

    @Test
    public void tapFocusesAndMetersThenResets() {
        FocusManager fm = module.focusManager;
        module.onSingleTapUp(module.overlay, 10, 10);
        // A tap puts the focus manager at state 1 and passes one focus area and one metering area
        // to the camera parameters.
        assertEquals(1, fm.focusState);
        assertNotNull(fm.focusAreas);
        Camera.Parameters params = camera().getParameters();
        assertEquals(1, params.getFocusAreas().size());
        assertEquals(1, params.getMeteringAreas().size());
        // The metering rectangle given to the camera is the one the focus manager computed.
        assertEquals(fm.meteringAreas.get(0).rect, params.getMeteringAreas().get(0).rect);
        assertTrue(module.autoFocusTask.visible);

        ((ShadowCamera) shadowOf(camera())).invokeAutoFocusCallback(false, camera());
        shadowOf(Looper.getMainLooper()).idle();
        // A failed focus gives state 4 and the fail colour on the ring.
        assertEquals(4, fm.focusState);
        assertEquals(AutoFocusTask.COLOR_FAIL, module.autoFocusTask.paint.getColor());

        // Message 0 resets the focus after 3 s.
        SystemClock.sleep(3000);
        shadowOf(Looper.getMainLooper()).idle();
        // After the reset the areas are cleared and the ring is hidden.
        assertEquals(0, fm.focusState);
        assertNull(fm.meteringAreas);
        assertFalse(module.autoFocusTask.visible);
    }

    @Test
    public void facesFromTheCameraAreDrawnAndTakeOverTheIndicator() {
        Camera.Face left = new Camera.Face();
        Camera.Face right = new Camera.Face();
        // In driver coordinates: (-800 + 1000) / 2000 = 0.1 and (400 + 1000) / 2000 = 0.7 of the
        // width.
        left.rect = new Rect(-800, -200, -400, 200);
        right.rect = new Rect(400, -200, 800, 200);
        // The listener the module registered is read from the Camera's mFaceListener field and
        // called directly, as the driver would.
        Camera.FaceDetectionListener listener = ReflectionHelpers.getField(camera(), "mFaceListener");
        listener.onFaceDetection(new Camera.Face[] {left, right}, camera());
        shadowOf(Looper.getMainLooper()).idle();
        int w = module.faceView.getWidth();
        int h = module.faceView.getHeight();
        Bitmap drawn = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        module.faceView.draw(new Canvas(drawn));
        // Driver coordinates -1000..1000 span the view: the left edges are at 10% and 70%.
        assertEquals(AutoFocusTask.COLOR_START, drawn.getPixel(w / 10, h / 2));
        assertEquals(AutoFocusTask.COLOR_START, drawn.getPixel(w * 7 / 10, h / 2));
        // The centre lies between the two frames and stays transparent.
        assertEquals(0, drawn.getPixel(w / 2, h / 2));

        // A successful focus while faces are shown gives state 3 and the success colour on the
        // face frames, since the face view is the indicator.
        module.onSingleTapUp(module.overlay, w / 2, h / 2);
        ((ShadowCamera) shadowOf(camera())).invokeAutoFocusCallback(true, camera());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, module.focusManager.focusState);
        assertEquals(AutoFocusTask.COLOR_SUCCESS, module.faceView.paint.getColor());
    }

    @Test
    public void pauseReleasesTheCameraAndResumeOpensItOnceAllowed() {
        Camera first = camera();
        controller.pause();
        // Pausing releases the camera and clears the proxy.
        assertTrue(shadowOf(first).isReleased());
        assertNull(module.cameraProxy);
        shadowOf(controller.get().getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // With the permission denied, resuming opens no camera and shows no toast.
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(module.cameraProxy);
        assertNull(ShadowToast.getLatestToast());
        shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // After the permission is granted, another pause and resume opens a camera and starts the
        // preview.
        controller.pause().resume();
        assertTrue(shadowOf(camera()).isPreviewing());
    }
}
