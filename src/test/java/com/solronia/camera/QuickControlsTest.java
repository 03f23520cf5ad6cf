/*
 * Robolectric tests that build the landscape CameraActivity and drive its controls as a user
 * would. Controls are worked either by calling performClick on children of the quick-control row
 * or by dispatching real touches to the window. The outcome is read in three places: the
 * controller's in-memory preference map, the parameters and shadow state of the framework Camera
 * behind the module's capture step, and module fields such as the level indicator and focus
 * manager. Each test starts from setUp, which resets TestCamera's static state and registers an
 * accelerometer before the activity is built, so nothing carries over between tests.
 */
package com.solronia.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.camera.capture.FastModeToggle;
import app.camera.capture.PictureCapture;
import app.camera.capture.SettingsStore;
import app.ui.overlay.CameraEventBus;
import com.solronia.camera.ui.MoreSettingPopup;
import com.solronia.snap.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** The quick controls on the camera screen, each posting to its bus, and the level. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class QuickControlsTest {
    /**
     * Rebuilt by setUp for every test. module is the activity's module cast to PhotoModule, so the
     * helpers below assume photo mode is the one loaded at start.
     */
    CameraActivity activity;
    PhotoModule module;

    @Before
    public void setUp() {
        // Runs first so that the camera info, the CAMERA grant and photo mode are in place before
        // the activity below is created and set up.
        TestCamera.reset();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer must exist before the activity is built, or the level test's
        // getDefaultSensor would find no sensor to send events for.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        module = (PhotoModule) activity.module;
    }

    /** Controls in order: video, fast, grid, silent, stable, centre focus. */
    void click(int control) {
        ((ViewGroup) activity.findViewById(R.id.quick_controls)).getChildAt(control).performClick();
    }

    /**
     * Reads the controller's current value, not what is stored in shared preferences; it fails
     * when the key has been removed from the map.
     */
    String value(String key) {
        return module.controller.preferenceGroup.preferenceMap.get(key).getValue();
    }

    /**
     * The module's proxy must be a PictureCapture.CaptureStep; with any other back end this cast
     * fails.
     */
    Camera camera() {
        return ((PictureCapture.CaptureStep) module.cameraProxy).capture.camera;
    }

    @Test
    public void togglesChangeTheSettingAndTheCamera() {
        // The fast control stores "Fast" and makes the picture size equal to the preview size. A
        // second click must give back the 800x600 setting and an 800-pixel-wide picture.
        click(1);
        assertEquals("Fast", value("pref_camera_picturesize_key"));
        Camera.Size preview = camera().getParameters().getPreviewSize();
        assertEquals(preview, camera().getParameters().getPictureSize());
        click(1);
        assertEquals("800x600", value("pref_camera_picturesize_key"));
        assertEquals(800, camera().getParameters().getPictureSize().width);

        // Silent mode must reach the Camera as a disabled shutter sound and announce itself in a
        // toast whose text ends in ": on".
        click(3);
        assertEquals("on", value("pref_camera_silent_key"));
        assertFalse(shadowOf(camera()).isShutterSoundEnabled());
        assertTrue(ShadowToast.getTextOfLatestToast().toString().endsWith(": on"));

        // Turning stabilization on must also set the camera parameter "video-stabilization" to the
        // string "true", not only the preference.
        click(4);
        assertEquals("on", value("pref_camera_stable_key"));
        assertEquals("true", camera().getParameters().get("video-stabilization"));

        // The grid control also drives the level: the indicator is visible while the grid is on
        // and hidden again after the second click.
        click(2);
        assertEquals("on", value("pref_camera_grid_key"));
        assertTrue(module.horizonIndicator.visible);
        click(2);
        assertFalse(module.horizonIndicator.visible);
    }

    /** Touches the view where it is on the screen, as a finger would. */
    void tap(View view) {
        // Unlike click, this goes through the decor view's touch dispatch, so whatever view is
        // topmost at that point gets the touch; a popup left over a control would swallow it.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre in window coordinates: for example, a 100x40 view at (200, 50) is touched at
        // (250.0, 70.0).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = activity.getWindow().getDecorView();
        // Down and up carry the same time and the same position, so the gesture is a tap with no
        // movement; the meta state is 0.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // A click that comes from a touch is posted to the main looper rather than run during
        // dispatch, so the looper is idled before the caller checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String shown(View row) {
        return ((TextView) row.findViewById(R.id.value)).getText().toString();
    }

    @Test
    public void settingsPopupAppliesARowAndClosesBySettingsOrBack() {
        View settings = activity.findViewById(R.id.settings_button);
        tap(settings);
        MoreSettingPopup popup = module.controller.popup;
        // Unset rows show the value in effect.
        ViewGroup photoPage = (ViewGroup) popup.viewPager.getChildAt(0);
        Camera.Size size = camera().getParameters().getPictureSize();
        // An unset row must show the size in effect, formatted as "WxH"; for example, a 640x480
        // picture must read "640x480".
        assertEquals(size.width + "x" + size.height, shown(photoPage.getChildAt(0)));
        assertEquals(PhotoModule.FOCUS_MODES[0], shown(photoPage.getChildAt(1)));

        // The second tab's second row is the stabilization row, as the asserts below on
        // pref_camera_stable_key show.
        tap(popup.tabs.getChildAt(1));
        View row = ((ViewGroup) popup.viewPager.getChildAt(1)).getChildAt(1);
        tap(row);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // The choice list opens with the first item checked. Choosing the second item must take
        // effect everywhere at once: in memory, in the SharedPreferences from SettingsStore, in
        // the row's text and on the camera.
        assertEquals(0, list.getListView().getCheckedItemPosition());
        shadowOf(list).clickOnItem(1);
        assertEquals("on", value("pref_camera_stable_key"));
        assertEquals("on", SettingsStore.getSharedPreferences(activity).getString("pref_camera_stable_key", null));
        assertEquals("on", shown(row));
        assertEquals("true", camera().getParameters().get("video-stabilization"));

        // The settings button toggles the popup. Back must also close it while leaving the
        // activity running.
        tap(settings);
        assertEquals(View.GONE, popup.getVisibility());
        tap(settings);
        assertEquals(View.VISIBLE, popup.getVisibility());
        activity.onBackPressed();
        assertEquals(View.GONE, popup.getVisibility());
        assertFalse(activity.isFinishing());

        // The screen takes touches again: the centre control, the shutter and the HDR button.
        tap(((ViewGroup) activity.findViewById(R.id.quick_controls)).getChildAt(5));
        // These taps land only if the closed popup no longer catches touches. The centre control
        // must set focusState to 1 and the shutter must set it to 5.
        assertEquals(1, module.focusManager.focusState);
        tap(activity.findViewById(R.id.shutter_button));
        assertEquals(5, module.focusManager.focusState);
        tap(activity.findViewById(R.id.hdr_settings_button));
        // The HDR button must start HDRActivity; Robolectric records the intent instead of
        // launching it.
        assertEquals(HDRActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void videoControlSwitchesModeAndBackReturns() {
        // videoMode is static, which is why TestCamera.reset sets it back to false for every test.
        // Pressing back in video mode must return to photo mode rather than finish the activity.
        click(0);
        assertTrue(PhotoModule.videoMode);
        activity.onBackPressed();
        assertFalse(PhotoModule.videoMode);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void centreFocusFocusesAtTheMiddle() {
        click(5);
        assertEquals(1, module.focusManager.focusState);
        // The focus point is the middle of the preview frame by integer division; for example, an
        // 801-pixel width gives 400.
        assertEquals(module.previewFrame.getWidth() / 2, module.autoFocusTask.focusX);
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
    }

    @Test
    public void fastToggleWithoutThePictureSizeDoesNothing() {
        // With the picture size preference removed, the toggle is posted directly through a fresh
        // CameraEventBus. The test fails if that throws or changes the camera's picture size.
        module.controller.preferenceGroup.preferenceMap.remove("pref_camera_picturesize_key");
        Camera.Size before = camera().getParameters().getPictureSize();
        new CameraEventBus(new FastModeToggle(module.controller)).post();
        assertEquals(before, camera().getParameters().getPictureSize());
    }

    @Test
    public void levelFollowsTheAccelerometerAndOrientation() {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {0.5f, 9.8f, 1f}).build());
        // The tilt must be atan2 of the x and y readings in degrees: atan2(0.5, 9.8) is about
        // 2.92, checked to within 0.01. The z reading of 1 makes the pitch non-zero and the phone
        // not level.
        assertEquals(Math.toDegrees(Math.atan2(0.5, 9.8)), module.horizonIndicator.tilt, 0.01);
        assertNotEquals(0f, module.horizonIndicator.pitch);
        assertFalse(module.horizonIndicator.levelled);
        // Held the usual landscape way (270) on the landscape screen (rotation 90): upright.
        module.onOrientationChanged(268);
        assertEquals(0, module.horizonIndicator.roll);
        module.onOrientationChanged(3);
        assertEquals(90, module.horizonIndicator.roll);
    }
}
