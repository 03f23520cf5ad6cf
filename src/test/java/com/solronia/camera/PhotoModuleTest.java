package com.solronia.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;

import app.camera.capture.FocusManager;
import app.camera.capture.PictureCapture;
import app.camera.capture.PreviewIdleTasks;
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
        assertEquals(5, module.focusManager.focusState);
        ((ShadowCamera) shadowOf(camera())).invokeAutoFocusCallback(focused, camera());
    }

    @Test
    public void shutterFocusesThenSavesTheCameraJpeg() throws Exception {
        assertTrue(PreviewIdleTasks.directory().isDirectory());
        module.controller.preferenceGroup.preferenceMap.get("pref_camera_picturesize_key").setValue("Fast");
        byte[] jpeg = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9};
        TestCamera.pictures.add(jpeg);
        shutterAndFocus(true);
        TestCamera.waitFor(() -> photos().length == 1 && !module.capturing);
        assertArrayEquals(jpeg, Files.readAllBytes(photos()[0].toPath()));
        assertEquals(0, module.focusManager.focusState);
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void failedTakePictureIsToldAndLeavesTheModuleReady() throws Exception {
        module.controller.preferenceGroup.preferenceMap.get("pref_camera_picturesize_key").setValue("Fast");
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
        assertEquals(1, fm.focusState);
        assertNotNull(fm.focusAreas);
        Camera.Parameters params = camera().getParameters();
        assertEquals(1, params.getFocusAreas().size());
        assertEquals(1, params.getMeteringAreas().size());
        assertEquals(fm.meteringAreas.get(0).rect, params.getMeteringAreas().get(0).rect);
        assertTrue(module.autoFocusTask.visible);

        ((ShadowCamera) shadowOf(camera())).invokeAutoFocusCallback(false, camera());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, fm.focusState);
        assertEquals(app.ui.overlay.AutoFocusTask.COLOR_FAIL, module.autoFocusTask.paint.getColor());

        // Message 0 resets the focus after 3 s.
        SystemClock.sleep(3000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, fm.focusState);
        assertNull(fm.meteringAreas);
        assertFalse(module.autoFocusTask.visible);
    }

    @Test
    public void centreFocusSucceedsAndFacesTakeOverTheIndicator() {
        FocusManager fm = module.focusManager;
        Camera.Face face = new Camera.Face();
        face.rect = new android.graphics.Rect(-100, -100, 100, 100);
        module.faceView.setFaces(new Camera.Face[] {face});
        module.controller.focusAt(module.previewFrame.getWidth() / 2, module.previewFrame.getHeight() / 2);
        assertTrue(module.faceView.blocked == false && fm.focusState == 1);
        ((ShadowCamera) shadowOf(camera())).invokeAutoFocusCallback(true, camera());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, fm.focusState);
        assertEquals(app.ui.overlay.AutoFocusTask.COLOR_SUCCESS, module.faceView.paint.getColor());
    }

    @Test
    public void pauseReleasesTheCameraAndResumeOpensIt() {
        Camera first = camera();
        controller.pause();
        assertTrue(shadowOf(first).isReleased());
        assertNull(module.cameraProxy);
        controller.resume();
        assertTrue(shadowOf(camera()).isPreviewing());
    }
}
