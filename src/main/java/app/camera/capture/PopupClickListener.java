/*
 * Shows its popup menu on every click, whichever view was clicked; the activity reference is
 * stored but not read here.
 */
package app.camera.capture;

import android.view.View;
import android.widget.PopupMenu;

import com.solronia.camera.HDRActivity;

public class PopupClickListener implements View.OnClickListener {

    public final HDRActivity activity;
    public final PopupMenu menu;

    public PopupClickListener(HDRActivity activity, PopupMenu menu) {
        this.activity = activity;
        this.menu = menu;
    }

    @Override
    public void onClick(View view) {
        this.menu.show();
    }
}
