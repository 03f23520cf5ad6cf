/*
 * On each bus event, switches the picture size preference between the value "Fast" and a concrete
 * size. It then has the controller reload preferences and apply the changed one.
 */
package app.camera.capture;

import android.util.Log;

import app.ui.overlay.CameraEventBus;

import com.solronia.camera.ListPreference;

public class FastModeToggle implements CameraEventBus.CameraEventListener {
    public final CameraController controller;

    public FastModeToggle(CameraController controller) {
        this.controller = controller;
    }

    @Override
    public void onEvent(CameraEventBus bus) {
        // When the key is absent from the map, the event does nothing at all.
        ListPreference pref = controller.preferenceGroup.preferenceMap.get("pref_camera_picturesize_key");
        if (pref != null) {
            String value = pref.getValue();
            Log.i("CAM_photocontrol", "fastmode=" + value);
            if ("Fast".equals(value)) {
                CharSequence[] entries = pref.entryValues;
                // Picks the longer of the second and the last entry, and takes the last on a tie.
                // For example, "1600x1200" beats "640x480". The array needs at least two entries,
                // or index 1 throws.
                CharSequence longest = (entries[1].length() > entries[entries.length - 1].length())
                        ? entries[1] : entries[entries.length - 1];
                String size = longest.toString();
                Log.i("CAM_photocontrol", "defstr=" + size);
                if (size != null) {
                    pref.setValue(size);
                }
            } else {
                pref.setValue("Fast");
            }
            controller.reloadPreferences();
            controller.applyPreference(pref);
        }
    }
}
