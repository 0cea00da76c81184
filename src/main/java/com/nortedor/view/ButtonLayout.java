/*
 * Button view that inflates item_button into itself and shows the title. Taps play the shrinking
 * press animation from Animations and then report the view and its title to the OnClickListener.
 * The title and listener are stored before init because init reads both.
 */
package com.nortedor.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortedor.R;

public class ButtonLayout extends RelativeLayout {
    private String mTitle;
    private TextView mTitleView;

    private OnClickListener mListener;

    public ButtonLayout(Context context, String title, OnClickListener listener) {
        super(context);

        this.mTitle = title;
        this.mListener = listener;

        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.item_button, this, true);

        mTitleView = findViewById(R.id.textTitle);
        mTitleView.setText(mTitle);

        Animations.setDecreasingAnimatedClickListener(this, () -> mListener.onClick(this, mTitle));
    }

    public interface OnClickListener {
        void onClick(ButtonLayout view, String title);
    }
}
