/*
 * Draws a tinted drawable resource inline in text, sized to its intrinsic bounds and shifted
 * vertically toward the middle of the text. getSize and draw both go through getDrawable, which
 * reuses a weakly held drawable or reloads it with loadDrawable, so the drawable is rebuilt
 * whenever the garbage collector has cleared it.
 */
package com.nortedor.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

import androidx.core.content.ContextCompat;

import com.nortedor.BlinkApplication;
import com.nortedor.R;

import java.lang.ref.WeakReference;

public class CenterImageSpan extends DynamicDrawableSpan {

    private WeakReference<Drawable> mDrawableRef;
    private int mResourceId;
    private WeakReference<Context> mContextRef;

    public CenterImageSpan(Context context, int drawableRes) {
        mContextRef = new WeakReference<>(context);
        mResourceId = drawableRes;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable d = getDrawable();
        if (d == null) {
            return 0;
        }
        Rect rect = d.getBounds();

        if (fm != null) {
            // Reserves the drawable's full height above the baseline and none below, so a
            // 48-pixel-tall icon sets ascent and top to -48 and descent and bottom to 0.
            fm.ascent = -rect.bottom;
            fm.descent = 0;

            fm.top = fm.ascent;
            fm.bottom = 0;
        }

        // Bounds start at zero, so right equals the width, which becomes the span's advance.
        return rect.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable d = getDrawable();

        if (d == null) {
            return;
        }

        canvas.save();
        // Example: y 100, drawable height 40, descent 10, ascent -30 gives 100 - 20 = 80, then 80
        // - (10 - (-15)) = 55, so the icon spans 55 to 95.
        int transY = y - d.getBounds().bottom / 2;
        Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
        transY -= fmi.descent - fmi.ascent / 2;

        canvas.translate(x, transY);
        d.draw(canvas);
        canvas.restore();
    }

    @Override
    public Drawable getDrawable() {
        Drawable d = null;

        if (mDrawableRef == null) {
            d = loadDrawable();
        } else {
            if (mDrawableRef.get() != null) {
                d = mDrawableRef.get();
            } else {
                d = loadDrawable();
            }
        }

        return d;
    }

    private Drawable loadDrawable() {
        Drawable drawable = null;

        try {
            drawable = BlinkApplication.get().getDrawable(mResourceId);

            if (drawable != null) {
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                        drawable.getIntrinsicHeight());

                if (mContextRef.get() != null) {
                    // The tint is applied only while the context is still reachable; otherwise the
                    // drawable keeps its own colors.
                    drawable.setTint(ContextCompat.getColor(mContextRef.get(), R.color.menu_text));
                }
            }

            if (mDrawableRef == null) {
                mDrawableRef = new WeakReference<>(drawable);
            } else {
                mDrawableRef.clear();
                mDrawableRef = new WeakReference<>(drawable);
            }
        } catch (Exception e) {
            // If the resource lookup throws, drawable stays null, so getSize returns 0 and draw
            // does nothing.
            L.e("ImageSpan", "Unable to find resource: " + mResourceId);
        }

        return drawable;
    }
}
