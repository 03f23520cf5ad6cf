/*
 * Robolectric tests that inflate the settings popup into a bare activity, fill it from the
 * camera_preferences XML, and then check the tabs, the pages and the touch feedback on a row.
 * setUp attaches the popup to a root view, initializes it with a null listener, shows it, and
 * idles the main looper so that posted work has run before each test.
 */
package app.ui.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solronia.camera.ui.MoreSettingPopup;
import com.solronia.snap.R;

import app.camera.capture.PreferenceGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MoreSettingPopupTest {
    Activity activity;
    MoreSettingPopup popup;
    PreferenceGroup group;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        popup = (MoreSettingPopup) LayoutInflater.from(activity).inflate(R.layout.more_setting_popup, root, false);
        root.addView(popup);
        group = new PreferenceGroup(activity, R.xml.camera_preferences);
        // A null listener leaves the rows without a change callback; these tests only inspect the
        // views.
        popup.initialize(group, null);
        popup.show();
        shadowOf(Looper.getMainLooper()).idle();
    }

    ViewGroup page(int i) {
        return (ViewGroup) popup.viewPager.getChildAt(i);
    }

    @Test
    public void tabClickShowsItsPage() {
        assertEquals(3, popup.tabs.getChildCount());
        // The row counts 3, 2 and 2 match the key counts in TAB_KEYS, so every key must exist in
        // camera_preferences, because a missing key drops its row.
        assertEquals(3, page(0).getChildCount());
        assertEquals(2, page(1).getChildCount());
        assertEquals(2, page(2).getChildCount());
        assertEquals(View.VISIBLE, page(0).getVisibility());

        // performClick runs the tab's listener directly, without touch events.
        popup.tabs.getChildAt(1).performClick();

        assertEquals(View.VISIBLE, page(1).getVisibility());
        assertEquals(View.GONE, page(0).getVisibility());
        assertEquals(View.GONE, page(2).getVisibility());
        assertTrue(popup.tabs.getChildAt(1).isSelected());
        assertFalse(popup.tabs.getChildAt(0).isSelected());
    }

    @Test
    public void rowRipplePlaysOutAfterAnEarlierDragOff() {
        ListPreferenceView row = (ListPreferenceView) page(0).getChildAt(0);
        // Each pair is an action and the coordinate used for both x and y: a press at (1,1), a
        // drag out to (-10,-10), a lift outside the row, then a full tap inside.
        int[][] gestures = {{MotionEvent.ACTION_DOWN, 1}, {MotionEvent.ACTION_MOVE, -10},
                {MotionEvent.ACTION_UP, -10}, {MotionEvent.ACTION_DOWN, 1}, {MotionEvent.ACTION_UP, 1}};
        for (int[] g : gestures) {
            long now = SystemClock.uptimeMillis();
            row.onTouchEvent(MotionEvent.obtain(now, now, g[0], g[1], g[1], 0));
        }
        // Advances the looper clock by two seconds so every delayed ripple step runs before the
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(row.ripple.drawing);
    }
}
