/*
 * Shows a list of strings as stacked, centred, italic white lines that start hidden and fade in
 * one after another. setTexts rebuilds the children from scratch, and each line gets the text size
 * read in init. reveal then animates every current line to full opacity, and each line starts 200
 * ms after the one above it. The text size is read only from XML attributes, so a view built with
 * the single-argument constructor keeps the field default of 0.
 */
package com.nortedor.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortedor.R;
import com.nortedor.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class MultiLineAnimatingTextView extends LinearLayout {
    /**
     * Kept in the same order as the child views, because reveal uses each line's index to work out
     * its start delay.
     */
    private List<TextView> mTextViews = new ArrayList<>();
    private float mTextSize;

    public MultiLineAnimatingTextView(Context context) {
        super(context);
        init(null);
    }

    public MultiLineAnimatingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public MultiLineAnimatingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        setOrientation(VERTICAL);
        if (attrs != null) {
            TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.MultiLineAnimatingTextView);
            // Reads the line text size as a dimension in pixels; falls back to 26dp converted to
            // pixels.
            mTextSize = styledAttributes.getDimension(R.styleable.MultiLineAnimatingTextView_lineTextSize, CommonUtil.dpToPx(26));
            styledAttributes.recycle();
        }
    }

    public void setTexts(List<String> texts) {
        // Both the children and the list are cleared, so reveal only ever animates the current
        // lines; null or empty input leaves the view empty.
        removeAllViews();
        mTextViews.clear();
        if (texts != null) {
            for (String text : texts) {
                TextView textView = getTextView(text);
                addView(textView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                mTextViews.add(textView);
            }
        }
    }

    public void reveal() {
        if (mTextViews != null) {
            for (int i = 0; i < mTextViews.size(); ++i) {
                TextView textView = mTextViews.get(i);
                // The delay grows by 200 ms per line: with three lines, the third (i = 2) starts
                // at 400 ms and is fully visible at 600 ms.
                textView.animate().alpha(1).setDuration(200).setInterpolator(new AccelerateInterpolator()).setStartDelay(200 * i).start();
            }
        }
    }

    private TextView getTextView(String text) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        textView.setTypeface(null, Typeface.ITALIC);
        textView.setShadowLayer(CommonUtil.dpToPx(6), 0, 0, CommonUtil.getColor(R.color.text_shadow));
        // Lines start fully transparent and stay hidden until reveal() runs.
        textView.setAlpha(0);
        // COMPLEX_UNIT_PX is used because mTextSize is already in pixels; passing it as sp would
        // scale it a second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        textView.setTextColor(Color.WHITE);
        return textView;
    }
}
