/*
 * initialize stores the preference group and the change listener, then builds the UI.
 * populateSettings clears the tab strip and the pager, then builds one tab and one vertical page
 * for each TAB_TITLES entry, adding one row for each key in the matching TAB_KEYS entry that the
 * group holds. onFinishInflate must have run before initialize, because it takes the pager from
 * settingContainer and finds the tab strip. Each tab gets a TabClickListener built with this popup
 * and the tab's index. setTab only restyles the strip, and SettingsPager.setCurrentItem switches
 * the page. show and clear only change visibility.
 */
package com.solronia.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solronia.camera.ListPreference;
import com.solronia.snap.R;

import app.camera.capture.PreferenceGroup;
import app.ui.overlay.ListPreferenceView;
import app.ui.overlay.PopupControl;
import app.ui.overlay.SettingsPanelLayout;
import app.ui.overlay.TabClickListener;

/**
 * Settings popup: a strip of tabs over a pager with one page of rows per tab.
 */
public class MoreSettingPopup extends SettingsPanelLayout implements PopupControl {
    public static final int[] TAB_TITLES = {
            R.string.setting_tab_photo, R.string.setting_tab_video, R.string.setting_tab_general};
    /**
     * Matched to TAB_TITLES by index, so both arrays must keep the same length; each key's
     * position here is its row's position on the page.
     */
    public static final String[][] TAB_KEYS = {
            {"pref_camera_picturesize_key", "pref_camera_focusmode_key", "pref_exposurelocking_key"},
            {"pref_camera_video_focusmode_key", "pref_camera_stable_key"},
            {"pref_camera_grid_key", "pref_camera_silent_key"}};
    public static final int TAB_COLOR = 0x00000000;
    /**
     * ARGB: alpha 0x80 makes the selected tab's fill about half opaque, while TAB_COLOR is fully
     * transparent.
     */
    public static final int SELECTED_TAB_COLOR = 0x8033B5E5;

    public SettingsPager viewPager;
    public LinearLayout tabs;
    public PreferenceGroup preferenceGroup;
    public ListPreferenceView.SettingChangedListener listener;

    public MoreSettingPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Throws ClassCastException if the inflated settingContainer is not a SettingsPager.
        viewPager = (SettingsPager) settingContainer;
        tabs = findViewById(R.id.tabs);
    }

    public void initialize(PreferenceGroup group, ListPreferenceView.SettingChangedListener listener) {
        this.preferenceGroup = group;
        this.listener = listener;
        populateSettings();
    }

    @Override
    public void populateSettings() {
        // Clearing first makes a repeated call rebuild the tabs instead of adding a second set.
        tabs.removeAllViews();
        viewPager.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < TAB_TITLES.length; i++) {
            TextView tab = new TextView(getContext());
            tab.setText(TAB_TITLES[i]);
            tab.setTextColor(0xFFFFFFFF);
            tab.setGravity(Gravity.CENTER);
            // 12 dp converted to pixels; at density 2.0 this gives 24 px on every side.
            int pad = (int) (12 * getResources().getDisplayMetrics().density);
            tab.setPadding(pad, pad, pad, pad);
            tab.setOnClickListener(new TabClickListener(this, i));
            // A width of 0 with weight 1 gives each tab an equal share of the strip.
            tabs.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

            LinearLayout page = new LinearLayout(getContext());
            page.setOrientation(LinearLayout.VERTICAL);
            for (String key : TAB_KEYS[i]) {
                ListPreference pref = preferenceGroup.preferenceMap.get(key);
                // A key the group lacks has no row.
                if (pref == null) continue;
                // Inflated with attachToRoot false so the layout params come from page, and the
                // row is added explicitly below.
                ListPreferenceView row = (ListPreferenceView) inflater.inflate(R.layout.list_preference_row, page, false);
                row.setPreference(pref);
                row.setSettingChangedListener(listener);
                page.addView(row);
            }
            viewPager.addView(page);
        }
        // After every rebuild the first page is shown and the first tab is marked, keeping the
        // pager and the strip in step.
        viewPager.setCurrentItem(0);
        setTab(0);
    }

    public void setTab(int index) {
        for (int i = 0; i < tabs.getChildCount(); i++) {
            tabs.getChildAt(i).setSelected(i == index);
            // Only the index tab gets the highlight colour; an index outside the range leaves
            // every tab unselected and transparent.
            tabs.getChildAt(i).setBackgroundColor(i == index ? SELECTED_TAB_COLOR : TAB_COLOR);
        }
    }

    @Override
    public void show() {
        setVisibility(VISIBLE);
    }

    @Override
    public void setActive(boolean active) {
        setEnabled(active);
    }

    @Override
    public void setHighlighted(boolean highlight) {
        setActivated(highlight);
    }

    @Override
    public void clear() {
        setVisibility(GONE);
    }
}
