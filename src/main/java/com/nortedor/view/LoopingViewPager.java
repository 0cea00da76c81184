/*
 * ViewPager that, each time scrolling settles, jumps without animation from its first two and last
 * two pages to inner pages, so swiping can go on in either direction. Each jump moves by count - 4
 * pages, which the adapter's edge pages must mirror.
 */
package com.nortedor.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

public class LoopingViewPager extends ViewPager {

    public LoopingViewPager(@NonNull Context context) {
        super(context);
        init();
    }

    public LoopingViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected void init() {
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if(getAdapter() == null) {
                        return;
                    }

                    final int count = getAdapter().getCount();

                    // No adapter or fewer than two pages means no jump.
                    if(count < 2) {
                        return;
                    }

                    int position = getCurrentItem();

                    if (position == 0) {
                        // E.g. count=8: page 0 goes to 4 and page 1 to 5, page 6 goes to 2 and
                        // page 7 to 3.
                        setCurrentItem(count - 4, false);
                    } else if (position == 1) {
                        // Jumping with smoothScroll false swaps the page without another scroll;
                        // this looks seamless only when page p and page p ± (count - 4) show the
                        // same content.
                        setCurrentItem(count - 3, false);
                    } else if (position == (count - 2)) {
                        setCurrentItem(2, false);
                    } else if (position == (count - 1)) {
                        setCurrentItem(3, false);
                    }
                }
            }
        });
    }
}
