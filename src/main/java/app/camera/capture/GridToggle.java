/*
 * On each bus event, flips the grid preference between "on" and "off" and asks the controller to
 * apply the new value.
 */
package app.camera.capture;

import android.util.Log;

import app.ui.overlay.CameraEventBus;

import com.solronia.camera.ListPreference;

public class GridToggle implements CameraEventBus.CameraEventListener {
  public final CameraController controller;

  public GridToggle(CameraController controller) {
    this.controller = controller;
  }

  @Override public void onEvent(CameraEventBus bus) {
    ListPreference pref = controller.preferenceGroup.preferenceMap.get("pref_camera_grid_key");
    String value = pref.getValue();
    // A null or "off" value turns the grid on, and any other string turns it off.
    String newValue = (value == null || "off".equals(value)) ? "on" : "off";

    pref.setValue(newValue);
    // The log shows the value from before the flip.
    Log.i("CAM_photocontrol", "grid=" + value);
    controller.applyPreference(pref);
  }
}
