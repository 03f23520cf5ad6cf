/*
 * On each bus event, flips the stable preference between "on" and "off" and asks the controller to
 * apply it.
 */
package app.camera.capture;

import android.util.Log;

import app.ui.overlay.CameraEventBus;

import com.solronia.camera.ListPreference;

public class StableModeToggle implements CameraEventBus.CameraEventListener {
    public final CameraController controller;

    public StableModeToggle(CameraController controller) {
        this.controller = controller;
    }

    @Override
    public void onEvent(CameraEventBus bus) {
        // The key must be present in the map, since the next line dereferences the result without
        // a check.
        ListPreference pref = controller.preferenceGroup.preferenceMap.get("pref_camera_stable_key");
        String value = pref.getValue();
        // A null or "off" value switches the setting on, and any other string switches it off.
        String state = (value == null || "off".equals(value)) ? "on" : "off";

        pref.setValue(state);
        Log.i("CAM_photocontrol", "stable=" + value);
        controller.applyPreference(pref);
    }
}
