package com.nortedor.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Changes a view's layout params in place; sizes are in pixels.
 */
public class ViewUtil {

    public static void setWidth(View view, int width) {
        // The view must already have layout params, from a parent or set directly, or this throws.
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = width;
        // setLayoutParams, not only the field change, makes the view lay out again.
        view.setLayoutParams(lp);
    }

    public static void setHeight(View view, int height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.height = height;
        view.setLayoutParams(lp);
    }

    /**
     * Only views inside a LinearLayout have a weight; others are left as they are.
     */
    public static void setWeight(View view, float weight) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) lp).weight = weight;
            view.setLayoutParams(lp);
        }
    }
}
