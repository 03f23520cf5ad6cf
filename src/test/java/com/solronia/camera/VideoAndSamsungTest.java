/*
 * Robolectric tests with TestCamera installed as the Camera shadow, each beginning with its reset.
 * One records video through the module's recorder. One feeds raw and picture bytes into a capture
 * and checks the DNG file and the thumbnail. One sets the manufacturer so that the module uses
 * SecCameraManager and the SecCamera simulation instead of the framework Camera. Results produced
 * on the app's threads are awaited with TestCamera.waitFor, and saved files are found by suffix in
 * PreviewIdleTasks.directory.
 */
package com.solronia.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.KeyEvent;
import android.view.ViewGroup;

import app.camera.capture.MediaRecorderWrapper;
import app.camera.capture.PictureCapture;
import app.camera.capture.PreviewIdleTasks;
import app.camera.capture.SecCameraManager;
import com.sec.android.seccamera.SecCamera;
import com.solronia.snap.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;

/** Video recording, raw pictures as DNG, and the Samsung back end. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestCamera.class)
public class VideoAndSamsungTest {

    @Before
    public void setUp() {
        TestCamera.reset();
    }

    static File[] files(String suffix) {
        // Filters by the end of the name; a missing folder gives an empty array instead of null.
        File[] files = PreviewIdleTasks.directory().listFiles((dir, name) -> name.endsWith(suffix));
        return files == null ? new File[0] : files;
    }

    @Test
    public void videoModeRecordsAndRelocksTheCamera() {
        // The profile must be added for camera 0 at QUALITY_HIGH before the activity is built.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(10, 2, 2, 3, 1000000, 30, 640, 480, 3, 96000, 44100, 2));
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        PhotoModule module = (PhotoModule) activity.module;
        Camera camera = ((PictureCapture.CaptureStep) module.cameraProxy).capture.camera;
        ((ViewGroup) activity.findViewById(R.id.quick_controls)).getChildAt(0).performClick();
        activity.findViewById(R.id.shutter_button).performClick();
        MediaRecorder recorder = ((MediaRecorderWrapper) module.recorder).recorder;
        ShadowMediaRecorder shadow = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        // While recording, the Camera must be unlocked and the output file must be in the photo
        // folder.
        assertFalse(shadowOf(camera).isLocked());
        assertTrue(shadow.getOutputPath().startsWith(PreviewIdleTasks.directory().getPath()));
        // A null event is passed, so the play/pause key must be handled from its key code alone.
        assertTrue(module.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, null));
        assertTrue(module.recordingPaused);

        activity.findViewById(R.id.shutter_button).performClick();
        // The second shutter click stops recording. The module drops its recorder, which must be
        // released, and the camera is locked again, as seen through TestCamera.relocked.
        assertNull(module.recorder);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
        assertTrue(((TestCamera) Shadow.extract(camera)).relocked);
    }

    @Test
    public void rawPictureIsSavedAsDngAndShownAsTheThumbnail() throws Exception {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        PhotoModule module = (PhotoModule) activity.module;
        // Setting the preference alone does not reach the camera; applyPreferences pushes the
        // 320x240 size to it.
        module.controller.preferenceGroup.preferenceMap.get("pref_camera_picturesize_key").setValue("320x240");
        module.controller.applyPreferences();
        // 10-bit packed rows: 320 pixels in 400 bytes.
        TestCamera.raw = new byte[400 * 240];
        java.util.Arrays.fill(TestCamera.raw, (byte) 0x40);
        // A single picture of 320*240*2 = 153600 zero bytes is handed to the jpeg callback.
        TestCamera.pictures.add(new byte[320 * 240 * 2]);
        activity.findViewById(R.id.shutter_button).performClick();
        Camera camera = ((PictureCapture.CaptureStep) module.cameraProxy).capture.camera;
        ((ShadowCamera) shadowOf(camera)).invokeAutoFocusCallback(true, camera);
        TestCamera.waitFor(() -> module.thumbnail.getDrawable() != null);
        assertEquals(1, files(".dng").length);
        assertEquals(new Dng(files(".dng")[0].getPath()).width, 320);
        // The thumbnail is 40 pixels wide, one eighth of the 320-pixel picture.
        assertEquals(40, ((BitmapDrawable) module.thumbnail.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void samsungDeviceTakesPhotosThroughSecCamera() throws Exception {
        // The manufacturer is set before the activity is built. The module must then pick the
        // shared SecCameraManager instance, which is compared by identity.
        ShadowBuild.setManufacturer("samsung");
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        PhotoModule module = (PhotoModule) activity.module;
        assertTrue(module.cameraManager == SecCameraManager.instance);
        assertNotNull(module.focusManager.focusMode);
        activity.findViewById(R.id.shutter_button).performClick();
        // Both must hold: exactly one JPEG written and the module no longer capturing.
        TestCamera.waitFor(() -> files(".jpg").length == 1 && !module.capturing);
        byte[] jpeg = java.nio.file.Files.readAllBytes(files(".jpg")[0].toPath());
        // A JPEG file starts with the FF D8 start-of-image marker; here the bytes come from
        // SecCamera's jpeg().
        assertEquals((byte) 0xff, jpeg[0]);
        assertEquals((byte) 0xd8, jpeg[1]);
        // Focus states 2 and 3 are moving and stopped.
        java.util.List<Boolean> moving = new java.util.ArrayList<>();
        module.cameraProxy.setAutoFocusMoveCallback((m, proxy) -> moving.add(m));
        SecCamera camera = SecCameraManager.instance.camera;
        // Calling SecCamera's stored callback directly shows that the back end turns results 2 and
        // 3 into move callbacks with true and then false.
        camera.autoFocusCb.onAutoFocus(2, camera);
        camera.autoFocusCb.onAutoFocus(3, camera);
        assertEquals(java.util.Arrays.asList(true, false), moving);
        // The simulated scene's face is shown.
        TestCamera.waitFor(() -> module.faceView.faces != null && module.faceView.faces.length == 1);
    }
}
