/*
 * Binds one listener to a view click. onClick calls post, which hands this bus to the listener so
 * the listener can tell which control fired.
 */
package app.ui.overlay;

import android.view.View;

/**
 * The channel of one quick control on the camera screen: a click on the control posts to the
 * bus, which calls its listeners.
 */
public class CameraEventBus implements View.OnClickListener {
    public final CameraEventListener listener;

    public CameraEventBus(CameraEventListener listener) {
        this.listener = listener;
    }

    public void post() {
        listener.onEvent(this);
    }

    @Override
    public void onClick(View view) {
        post();
    }

    public interface CameraEventListener {
        void onEvent(CameraEventBus bus);
    }
}
