/*
 * Shows one child at a time: setCurrentItem makes the child at item VISIBLE and every other child
 * GONE, so an index outside the range hides every page.
 */
package com.solronia.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Shows one of its child pages at a time.
 */
public class SettingsPager extends FrameLayout {
    public SettingsPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCurrentItem(int item) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(i == item ? VISIBLE : GONE);
        }
    }
}
