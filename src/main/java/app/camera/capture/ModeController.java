/*
 * With a listener other than a ModuleHolder, including null, switchMode does nothing.
 */
package app.camera.capture;

/**
 * Switches the capture mode; mode 2 is video, any other is photo. The switch reaches the module
 * through its listener.
 */
public class ModeController {
    public ModuleListener listener;

    public ModeController(ModuleListener listener) {
        this.listener = listener;
    }

    public void switchMode(int mode) {
        if (listener instanceof ModuleHolder) {
            ((ModuleHolder) listener).module.onModeChanged(mode);
        }
    }

    /**
     * Declares no methods and only types the listener field.
     */
    public interface ModuleListener {
    }
}
