/*
 * Keeps a PhotoModule reference as a mode-controller module listener and overrides nothing.
 */
package app.camera.capture;

import com.solronia.camera.PhotoModule;

public class ModuleHolder implements ModeController.ModuleListener {

    public final PhotoModule module;

    public ModuleHolder(PhotoModule photoModule) {
        this.module = photoModule;
    }
}
