/*
 * Abstract rotatable panel that finds its title view and settings container once inflated;
 * subclasses implement populateSettings.
 */
package app.ui.overlay;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solronia.camera.ui.RotateLayout;
import com.solronia.snap.R;

public abstract class SettingsPanelLayout extends RotateLayout {

    public ViewGroup settingContainer;
    public TextView titleView;
    public SettingsPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Both lookups need the inflated children, so the fields stay null until onFinishInflate
        // has run.
        titleView = findViewById(R.id.title);
        settingContainer = findViewById(R.id.settingList);
    }

    public abstract void populateSettings();

}
