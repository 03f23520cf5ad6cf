/*
 * A TextureView that forwards every layout pass to a LayoutChangeHelper, which holds the listener.
 */
package app.ui.overlay;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * The camera preview; its layout reaches the listener through LayoutChangeHelper.
 */
public class PreviewFrame extends TextureView {
    public final LayoutChangeHelper layoutHelper = new LayoutChangeHelper(this);

    public PreviewFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayoutChangeListener(LayoutChangeListener listener) {
        layoutHelper.listener = listener;
        // A listener attached after the first layout still gets the current bounds at once,
        // flagged as unchanged. Before any layout, the width is 0, so the listener waits for
        // onLayout.
        if (getWidth() > 0) {
            layoutHelper.dispatchLayout(false, getLeft(), getTop(), getRight(), getBottom());
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        layoutHelper.dispatchLayout(changed, l, t, r, b);
    }

    public int getFrameWidth() {
        return getWidth();
    }

    public int getFrameHeight() {
        return getHeight();
    }
}
