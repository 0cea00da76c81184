// Stand-in for androidx.percentlayout's PercentRelativeLayout (not served here): it hands on to the
// served old-package android.support.percent.PercentRelativeLayout (com.android.support:percent
// 28.0.0), which reads the layout_*Percent attributes and lays children out by them.
package androidx.percentlayout.widget;

import android.content.Context;
import android.util.AttributeSet;

public class PercentRelativeLayout extends android.support.percent.PercentRelativeLayout {

    public PercentRelativeLayout(Context context) {
        super(context);
    }

    public PercentRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PercentRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    /** Children inflated from XML get these, so the code's cast to this class holds. */
    public static class LayoutParams extends android.support.percent.PercentRelativeLayout.LayoutParams {
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }
    }
}
