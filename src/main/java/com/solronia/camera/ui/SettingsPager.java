package com.solronia.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Shows one of its child pages at a time.
 */
public class SettingsPager extends FrameLayout {
    public int currentItem;

    public SettingsPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCurrentItem(int item) {
        currentItem = item;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(i == item ? VISIBLE : GONE);
        }
    }

    public int getCurrentItem() {
        return currentItem;
    }
}
