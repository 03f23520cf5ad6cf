package app.ui.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solronia.camera.ListPreference;
import com.solronia.camera.ui.MoreSettingPopup;
import com.solronia.snap.R;

import app.camera.capture.PreferenceGroup;
import app.camera.capture.SettingsStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MoreSettingPopupTest {
    Activity activity;
    MoreSettingPopup popup;
    PreferenceGroup group;
    final List<ListPreference> changed = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        popup = (MoreSettingPopup) LayoutInflater.from(activity).inflate(R.layout.more_setting_popup, root, false);
        root.addView(popup);
        group = new PreferenceGroup(activity, R.xml.camera_preferences);
        popup.initialize(group, changed::add);
        popup.show();
        shadowOf(Looper.getMainLooper()).idle();
    }

    ViewGroup page(int i) {
        return (ViewGroup) popup.viewPager.getChildAt(i);
    }

    @Test
    public void tabClickShowsItsPage() {
        assertEquals(3, popup.tabs.getChildCount());
        assertEquals(3, page(0).getChildCount());
        assertEquals(2, page(1).getChildCount());
        assertEquals(2, page(2).getChildCount());
        assertEquals(View.VISIBLE, page(0).getVisibility());

        popup.tabs.getChildAt(1).performClick();

        assertEquals(1, popup.viewPager.getCurrentItem());
        assertEquals(View.VISIBLE, page(1).getVisibility());
        assertEquals(View.GONE, page(0).getVisibility());
        assertEquals(View.GONE, page(2).getVisibility());
        assertTrue(popup.tabs.getChildAt(1).isSelected());
        assertFalse(popup.tabs.getChildAt(0).isSelected());
    }

    @Test
    public void choosingAValueSavesItAndTellsTheListener() {
        popup.tabs.getChildAt(2).performClick();
        ListPreferenceRowView row = (ListPreferenceRowView) page(2).getChildAt(0);
        ListPreference pref = group.preferenceMap.get("pref_camera_grid_key");
        TextView value = (TextView) row.findViewById(R.id.value);
        assertEquals("off", value.getText().toString());

        row.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(pref.findIndexOfValue("off"), dialog.getListView().getCheckedItemPosition());

        shadowOf(dialog).clickOnItem(pref.findIndexOfValue("on"));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertEquals("on", pref.getValue());
        assertEquals("on", SettingsStore.getSharedPreferences(activity).getString(pref.key, null));
        assertEquals("on", value.getText().toString());
        assertEquals(1, changed.size());
        assertEquals(pref, changed.get(0));
    }
}
