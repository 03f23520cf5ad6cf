/*
 * Forwards a view's layout to a listener on the first dispatch, then only when the layout reports
 * a change.
 */
package app.ui.overlay;

import android.view.View;

public class LayoutChangeHelper {
    public View view;
    public boolean pendingNotify;
    public LayoutChangeListener listener;

    public LayoutChangeHelper(View view) {
        this.view = view;
        pendingNotify = true;
    }

    public void dispatchLayout(boolean changed, int l, int t, int r, int b) {
        // Returning before clearing pendingNotify keeps the first notification for when a listener
        // exists.
        if (listener == null) return;
        if (pendingNotify || changed) {
            pendingNotify = false;
            listener.onLayoutChanged(view, l, t, r, b);
        }
    }
}
