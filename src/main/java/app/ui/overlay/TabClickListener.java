/*
 * Click handler bound to one tab index; it moves the popup's view pager to that page and then
 * passes the same index to setTab.
 */
package app.ui.overlay;

import android.view.View;

import com.solronia.camera.ui.MoreSettingPopup;

public class TabClickListener implements View.OnClickListener {
    public final MoreSettingPopup popup;
    public final int tabIndex;

    public TabClickListener(MoreSettingPopup popup, int tabIndex) {
        this.popup = popup;
        this.tabIndex = tabIndex;
    }

    @Override
    public void onClick(View v) {
        popup.viewPager.setCurrentItem(tabIndex);
        popup.setTab(tabIndex);
    }

}
