/*
 * Lays out children like a FrameLayout but can draw them in reverse order, so that the first child
 * added is drawn last and appears on top.
 */
package com.garvitia.android.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A ViewGroup that is aware of Z-Ordering
 */
public class ActionFrameLayout extends FrameLayout {

    public boolean isDrawingReversed = true;

    public ActionFrameLayout(Context context) {
        super(context);
        this.setChildrenDrawingOrderEnabled(true);
    }

    public ActionFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setChildrenDrawingOrderEnabled(true);
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {

        // With 3 children, pass 0 draws child 2; a change to the flag applies on the next draw.
        return  isDrawingReversed ? (childCount - i - 1) : i ;
    }
}
