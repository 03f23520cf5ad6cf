/*
 * Builds the camera screen's controls and turns preference values into camera settings. The
 * constructor wires a ModeController and loads the preference group. addControls fills the quick
 * bar, and showSettingsPopup opens the one shared popup, which reports each change back through
 * onSettingChanged. onCameraOpened has to run once the camera's parameters exist, so the
 * picture-size list matches that camera. Every apply path edits module.parameters and does nothing
 * while they are null, that is, before a camera is open.
 */
package app.camera.capture;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import app.ui.overlay.CameraEventBus;
import app.ui.overlay.ListPreferenceView;
import app.ui.overlay.PreviewFrame;
import app.ui.pie.TextLabelDrawable;

import com.solronia.camera.CameraManager;
import com.solronia.camera.ListPreference;
import com.solronia.camera.PhotoModule;
import com.solronia.camera.ui.MoreSettingPopup;
import com.solronia.snap.R;

import java.util.List;

/**
 * The camera screen's controls: the quick toggles, the settings popup and the preferences they
 * change, each put into effect on the module's camera.
 */
public class CameraController implements ListPreferenceView.SettingChangedListener {
    public final PhotoModule module;
    public final ModeController modeController;
    public final PreviewFrame previewFrame;
    public final PreferenceGroup preferenceGroup;
    /**
     * Created on the first show and then kept, so the same view is reused and added to the root
     * only once.
     */
    public MoreSettingPopup popup;

    public CameraController(PhotoModule module, PreviewFrame previewFrame) {
        this.module = module;
        this.previewFrame = previewFrame;
        // The mode controller reaches the module only through this ModuleHolder, because
        // switchMode checks for that type.
        modeController = new ModeController(new ModuleHolder(module));
        preferenceGroup = new PreferenceGroup(module.activity, R.xml.camera_preferences);
    }

    /** Adds the quick controls to the bar, each labelled and posting to its own bus. */
    public void addControls(ViewGroup bar) {
        // labels and listeners are matched by index, so both arrays must keep the same length and
        // order; label i calls listener i.
        int[] labels = {R.string.mode_video, R.string.mode_fast, R.string.mode_grid,
                R.string.mode_silent, R.string.mode_stable, R.string.mode_centre_focus};
        CameraEventBus.CameraEventListener[] listeners = {new CaptureModeSelector(this),
                new FastModeToggle(this), new GridToggle(this), new SilentModeToggle(this),
                new StableModeToggle(this), new CenterFocusAction(this)};
        Context context = bar.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        // Rounds 12 and 8 density-independent pixels to whole pixels; at density 3 this gives
        // (int) 36.5 = 36 and (int) 24.5 = 24.
        int padX = (int) (12 * density + 0.5f);
        int padY = (int) (8 * density + 0.5f);
        for (int i = 0; i < labels.length; i++) {
            ImageView control = new ImageView(context);
            control.setImageDrawable(new TextLabelDrawable(context.getResources(),
                    context.getString(labels[i])));
            control.setPadding(padX, padY, padX, padY);
            control.setOnClickListener(new CameraEventBus(listeners[i]));
            bar.addView(control);
        }
    }

    /** Shows the one settings popup, or closes it when it is open. */
    public void showSettingsPopup(ViewGroup root) {
        // A second call while the popup is visible closes it and stops here, so the button
        // toggles.
        if (closeSettingsPopup()) {
            return;
        }
        if (popup == null) {
            // Inflated with attachToRoot false and then added by hand, so the cast applies to the
            // popup itself rather than to root.
            popup = (MoreSettingPopup) LayoutInflater.from(root.getContext())
                    .inflate(R.layout.more_setting_popup, root, false);
            root.addView(popup);
        }
        popup.initialize(preferenceGroup, this);
        popup.show();
    }

    /** Closes the settings popup; false when it was not open. */
    public boolean closeSettingsPopup() {
        // A popup that exists but is hidden counts as closed, so showSettingsPopup goes on to show
        // it again.
        if (popup == null || popup.getVisibility() != View.VISIBLE) {
            return false;
        }
        popup.clear();
        return true;
    }

    /** The picture sizes are the camera's own, after "Fast" (the preview size). */
    public void onCameraOpened(CameraManager.CameraParameters parameters) {
        ListPreference pref = preferenceGroup.preferenceMap.get("pref_camera_picturesize_key");
        List<CameraManager.CameraSize> sizes = parameters.getSupportedPictureSizes();
        // One slot more than the camera's sizes, for the leading Fast entry; sizes 4000x3000 and
        // 1920x1080 give Fast, 4000x3000, 1920x1080.
        CharSequence[] values = new CharSequence[sizes.size() + 1];
        values[0] = "Fast";
        for (int i = 0; i < sizes.size(); i++) {
            values[i + 1] = sizes.get(i).width + "x" + sizes.get(i).height;
        }
        pref.entryValues = values;
        // Unset shows the camera's own size, which stays in effect.
        if (pref.getValue() == null) {
            CameraManager.CameraSize size = parameters.getPictureSize();
            pref.value = size.width + "x" + size.height;
        }
    }

    public void focusAt(int x, int y) {
        module.onSingleTapUp(previewFrame, x, y);
    }

    public void reloadPreferences() {
        for (ListPreference pref : preferenceGroup.preferenceMap.values()) {
            // Nothing is applied to the camera here; applyPreferences puts the reloaded values
            // into effect.
            pref.reloadValue();
        }
    }

    public void applyPreference(ListPreference pref) {
        // Null parameters mean no open camera, so the change is dropped until a later
        // applyPreferences.
        if (module.parameters == null) {
            return;
        }
        apply(pref);
        // setFocusParameters follows every apply, including for the focus and exposure keys that
        // apply itself skips.
        module.setFocusParameters();
    }

    public void applyPreferences() {
        if (module.parameters == null) {
            return;
        }
        for (ListPreference pref : preferenceGroup.preferenceMap.values()) {
            apply(pref);
        }
        // One setFocusParameters after the whole loop rather than one per preference.
        module.setFocusParameters();
    }

    /** Puts one setting into the module's parameters or screen; the caller sends the parameters. */
    public void apply(ListPreference pref) {
        String value = pref.getValue();
        // Any value other than exactly "on", including null, counts as off.
        boolean on = "on".equals(value);
        CameraManager.CameraParameters parameters = module.parameters;
        switch (pref.key) {
            case "pref_camera_picturesize_key":
                // Unset keeps the camera's own size.
                if ("Fast".equals(value)) {
                    CameraManager.CameraSize size = parameters.getPreviewSize();
                    parameters.setPictureSize(size.width, size.height);
                } else if (value != null) {
                    // For example, "1920x1080" splits into 1920 and 1080; a value without an x, or
                    // with non-digits, throws here.
                    String[] wh = value.split("x");
                    parameters.setPictureSize(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]));
                }
                break;
            case "pref_camera_silent_key":
                // Silent on turns the shutter sound off, and an unset value keeps it on.
                module.cameraProxy.enableShutterSound(!on);
                break;
            case "pref_camera_stable_key":
                parameters.set("video-stabilization", on ? "true" : "false");
                break;
            case "pref_camera_grid_key":
                // The grid toggle changes only the module's horizon indicator on screen, not the
                // camera parameters.
                module.horizonIndicator.visible = on;
                module.horizonIndicator.update();
                break;
            default:
                // Focus modes and exposure locking are read by the focus manager.
                break;
        }
    }

    public void showPreferenceInfo(ListPreference pref) {
        // An unset value shows as "null" through string concatenation.
        Toast.makeText(module.activity, pref.title + ": " + pref.getValue(), Toast.LENGTH_SHORT)
                .show();
    }

    @Override
    public void onSettingChanged(ListPreference changedPref) {
        // Popup changes go straight to the camera, or are dropped while no camera is open.
        applyPreference(changedPref);
    }
}
