/*
 * Controls a footer overlay shown beside a row of event items. The constructor fetches the text
 * view, gives the app icon rounded corners, and loads four footer texts. refresh shows one of the
 * texts, picked at random, centred in the empty width after the visible items when that width can
 * hold one more item; otherwise it hides the overlay and gives the list an opaque background
 * again.
 */
package com.nortedor.view;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import com.nortedor.R;
import com.nortedor.util.CommonUtil;

import java.util.Random;

public class ComingSoonLayout {

    private Random mRandom = new Random();

    private FrameLayout mContainer;
    private TextView mTextView;
    private RecyclerView mEventRecycler;
    /**
     * Width in pixels of one event item; refresh multiplies it by the item count to find the
     * occupied width.
     */
    private float mEventWidth;
    private String[] mTexts;

    public ComingSoonLayout(FrameLayout container, RecyclerView eventRecycler) {
        mContainer = container;
        mTextView = container.findViewById(R.id.textComingSoon);
        mEventRecycler = eventRecycler;
        mEventWidth = container.getResources().getDimension(R.dimen.promotion_item_width);

        Resources res = mContainer.getResources();
        RoundedBitmapDrawable rbd = RoundedBitmapDrawableFactory.create(res, BitmapFactory.decodeResource(res, R.mipmap.ic_launcher));
        // Corners rounded by 15dp, converted to pixels.
        rbd.setCornerRadius(CommonUtil.dpToPx(15f));
        ((ImageView) container.findViewById(R.id.imageAppIcon)).setImageDrawable(rbd);

        mTexts = new String[] {
                res.getString(R.string.events_footer_text_1),
                res.getString(R.string.events_footer_text_2),
                res.getString(R.string.events_footer_text_3),
                res.getString(R.string.events_footer_text_4)
        };
    }

    /**
     * lastIndex is used as the number of items filled in from the left; e.g. a 1000px container,
     * 200px items and lastIndex 3 give 600px occupied and 400px free, so the text is shown with
     * its centre at 600 + 200 = 800; lastIndex 0 or 1 always hides it.
     */
    public void refresh(int lastIndex) {

        float textWidth;
        float availableWidth;
        float visibleWidth = lastIndex * mEventWidth;

        // Show only when there is room for at least one more item after the visible ones
        if (lastIndex > 1 && (mContainer.getWidth() - visibleWidth) >= mEventWidth) {
            mTextView.setText(getRandomText());
            textWidth = mTextView.getMeasuredWidth();
            availableWidth = mContainer.getWidth() - visibleWidth;
            float textPosX = visibleWidth + availableWidth / 2f - textWidth / 2f;
            mTextView.setX(textPosX);
            mContainer.setVisibility(View.VISIBLE);
            // The list background turns transparent while the footer shows, and goes back to
            // opacity_background when it is hidden.
            mEventRecycler.setBackgroundColor(Color.TRANSPARENT);
        }
        else {
            mContainer.setVisibility(View.INVISIBLE);
            mEventRecycler.setBackgroundResource(R.color.opacity_background);
        }
    }

    public void hide() {
        // Unlike refresh, this hides only the overlay and leaves the list background as it is.
        mContainer.setVisibility(View.INVISIBLE);
    }

    private String getRandomText() {
        return mTexts[mRandom.nextInt(mTexts.length)];
    }
}
