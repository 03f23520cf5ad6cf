/*
 * A plain FrameLayout that only passes the inflation constructor through; it adds no layout or
 * drawing of its own.
 */
package com.solronia.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Holds a panel's content; the settings popup is one.
 */
public class RotateLayout extends FrameLayout {

    public RotateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
