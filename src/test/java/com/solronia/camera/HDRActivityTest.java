/*
 * These tests drive HDRActivity through its parameter menu. choose clicks the button, takes the
 * latest popup menu shown through Robolectric, and fires its item listener directly. The test then
 * moves the seek bar by calling its change listener with fromUser true. It checks that progress
 * maps onto each parameter's range, that values are saved in SettingsStore preferences and seen by
 * readHdrValues, and that a new activity picks up the saved value.
 */
package com.solronia.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.PopupMenu;

import app.camera.capture.SettingsStore;
import com.solronia.snap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class HDRActivityTest {

    /** Clicks the button and picks the item from the shown popup menu. */
    static void choose(HDRActivity activity, int itemId) {
        activity.findViewById(R.id.hdr_parameter_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        ShadowPopupMenu shadow = Shadows.shadowOf(menu);
        // Checking that the menu is showing makes a click that opened no menu fail here, rather
        // than later on a missing item.
        assertTrue(shadow.isShowing());
        shadow.getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
    }

    @Test
    public void seekBarSetsAndSavesTheChosenParameter() {
        HDRActivity activity = Robolectric.buildActivity(HDRActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.hintView.getVisibility());
        assertFalse(activity.seekBar.isEnabled());
        assertEquals(2, activity.maxBaseFrame);

        choose(activity, R.id.hdr_saturation);
        assertEquals(View.GONE, activity.hintView.getVisibility());
        assertTrue(activity.seekBar.isEnabled());
        assertEquals("Saturation", activity.selectedLabel.getText().toString());
        // Progress is a percentage of the range: 384 of 0..768 gives 50.
        assertEquals(50, activity.seekBar.getProgress()); // 384 of 768

        shadowOf(activity.seekBar).getOnSeekBarChangeListener().onProgressChanged(activity.seekBar, 75, true);
        // 75 percent of 768 is 576.
        assertEquals(576, activity.saturation);
        SharedPreferences prefs = SettingsStore.getSharedPreferences(activity);
        assertEquals(576, prefs.getInt("pref_hdr_saturation", 0));
        assertEquals(576, HDRActivity.readHdrValues(prefs)[2]);
        // Index 0 is expected at 568 after only saturation has changed.
        assertEquals(568, HDRActivity.readHdrValues(prefs)[0]);
        // Contrast runs from 368 to 768.
        choose(activity, R.id.hdr_contrast);
        assertEquals(50, activity.seekBar.getProgress());
        shadowOf(activity.seekBar).getOnSeekBarChangeListener().onProgressChanged(activity.seekBar, 75, true);
        // 368 + 0.75 * (768 - 368) = 368 + 300 = 668.
        assertEquals(668, activity.contrast);
        // Anti-ghosting runs the other way: the right end is the least.
        choose(activity, R.id.hdr_antighosting);
        shadowOf(activity.seekBar).getOnSeekBarChangeListener().onProgressChanged(activity.seekBar, 100, true);
        // Progress 100, the right end, gives 1.
        assertEquals(1, activity.antiGhosting);

        // A new activity reads the saved 576, and its seek bar maps that back to 75 percent.
        HDRActivity fresh = Robolectric.buildActivity(HDRActivity.class).setup().get();
        assertEquals(576, fresh.saturation);
        choose(fresh, R.id.hdr_saturation);
        assertEquals(75, fresh.seekBar.getProgress());
    }
}
