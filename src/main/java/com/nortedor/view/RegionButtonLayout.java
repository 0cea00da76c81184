/*
 * A selector grid with one button per row, listing every region returned by
 * PromotionManager.getAllRegions. It provides the parent grid's init, getItems and addView(Region)
 * hooks and acts as each button's click listener. Each button carries its Region as a tag, so a
 * click is turned back into a Region for the item listener.
 */
package com.nortedor.view;

import android.content.Context;
import android.util.AttributeSet;

import com.nortedor.R;
import com.nortedor.api.PromotionManager;
import com.nortedor.model.event.Region;

import java.util.List;

public class RegionButtonLayout extends StringSelectorGridView<Region> implements ButtonLayout.OnClickListener {
    private OnItemClickListener mOnItemClickListener;

    public RegionButtonLayout(Context context) {
        this(context, null);
    }

    public RegionButtonLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RegionButtonLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        super.init();
        // Set after super.init(), so these values replace whatever the parent chose: one item per
        // row, each as tall as a dialog button.
        mItemPerRow = 1;
        mChildHeight = getResources().getDimensionPixelSize(R.dimen.dialog_button_height);
    }

    @Override
    protected List<Region> getItems() {
        return PromotionManager.getAllRegions();
    }

    @Override
    protected void addView(Region item) {
        ButtonLayout buttonLayout = new ButtonLayout(getContext(), item.getTitle(), this);
        // The tag is the only link from a button back to its Region; onClick ignores the title and
        // reads the region from the tag.
        buttonLayout.setTag(item);
        addView(buttonLayout);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public void onClick(ButtonLayout button, String title) {
        // Clicks made before a listener is set are dropped.
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemSelected((Region) button.getTag());
        }
    }

    public interface OnItemClickListener {
        void onItemSelected(Region item);
    }
}
