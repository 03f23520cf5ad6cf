package com.solronia.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds one child and lays it out turned by 0, 90, 180 or 270 degrees.
 */
public class RotateLayout extends ViewGroup {
    public int orientation;

    public RotateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOrientation(int degrees) {
        degrees = ((degrees % 360) + 360) % 360;
        if (degrees == orientation) return;
        orientation = degrees;
        requestLayout();
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        View child = getChildAt(0);
        if (child == null) {
            setMeasuredDimension(resolveSize(0, widthSpec), resolveSize(0, heightSpec));
            return;
        }
        // At 90 and 270 the child's width is our height and the other way round.
        boolean sideways = orientation == 90 || orientation == 270;
        if (sideways) {
            measureChild(child, heightSpec, widthSpec);
        } else {
            measureChild(child, widthSpec, heightSpec);
        }
        int w = sideways ? child.getMeasuredHeight() : child.getMeasuredWidth();
        int h = sideways ? child.getMeasuredWidth() : child.getMeasuredHeight();
        setMeasuredDimension(resolveSize(w, widthSpec), resolveSize(h, heightSpec));
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        View child = getChildAt(0);
        if (child == null) return;
        int cw = child.getMeasuredWidth();
        int ch = child.getMeasuredHeight();
        child.layout(0, 0, cw, ch);
        // Turned about its centre, then the centre moved to ours.
        child.setPivotX(cw / 2f);
        child.setPivotY(ch / 2f);
        child.setRotation(-orientation);
        child.setTranslationX(((r - l) - cw) / 2f);
        child.setTranslationY(((b - t) - ch) / 2f);
    }
}
