/*
 * On any camera event, switches the owning controller's mode controller to mode 2 without reading
 * the event bus.
 */
package app.camera.capture;

import app.ui.overlay.CameraEventBus;

public class CaptureModeSelector implements CameraEventBus.CameraEventListener {

    public final CameraController owner;

    public CaptureModeSelector(CameraController owner) {
        this.owner = owner;
    }

    @Override
    public void onEvent(CameraEventBus bus) {
        this.owner.modeController.switchMode(2);
    }
}
