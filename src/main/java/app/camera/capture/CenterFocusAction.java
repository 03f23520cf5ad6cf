/*
 * Handles a camera bus event by focusing at the middle of the preview frame, using the frame size
 * the controller holds at that moment.
 */
package app.camera.capture;

import app.ui.overlay.CameraEventBus;

public class CenterFocusAction implements CameraEventBus.CameraEventListener {
    public final CameraController controller;

    public CenterFocusAction(CameraController controller) {
        this.controller = controller;
    }

    @Override
    public void onEvent(CameraEventBus bus) {
        // Integer division rounds down, so a frame 1281 pixels wide gives x = 640.
        int cx = controller.previewFrame.getFrameWidth() / 2;
        int cy = controller.previewFrame.getFrameHeight() / 2;
        controller.focusAt(cx, cy);
    }
}
