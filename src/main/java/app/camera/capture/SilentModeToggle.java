/*
 * On a camera event, flips the silent preference, then reapplies preferences and shows that
 * preference's info; a missing preference leaves everything unchanged.
 */
package app.camera.capture;

import app.ui.overlay.CameraEventBus;

import com.solronia.camera.ListPreference;

public class SilentModeToggle implements CameraEventBus.CameraEventListener {

    public final CameraController owner;

    public SilentModeToggle(CameraController owner) {
        this.owner = owner;
    }

    @Override
    public void onEvent(CameraEventBus bus) {
        ListPreference listPreference = this.owner.preferenceGroup.preferenceMap.get("pref_camera_silent_key");
        if (listPreference != null) {
            // Flip between the two silent mode values
            listPreference.setValueIndex((listPreference.findIndexOfValue(listPreference.getValue()) + 1) % 2);
            this.owner.applyPreferences();
            this.owner.showPreferenceInfo(listPreference);
        }
    }
}
