/*
 * A single genre toggle that shows its title and an animated on/off label. Each click flips the
 * state, animates the label to match and passes the title, in its original case, with the new
 * state to the listener.
 */
package com.nortedor.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortedor.R;

public class GenreLayout extends RelativeLayout {

    public interface StateChangedListener {
        void onStateChanged(String genre, boolean on);
    }

    private String mTitle;
    private TextView mTitleView;
    private AnimatingTextView mStateView;
    private boolean mOn;
    private StateChangedListener mListener;

    /**
     * The fields are assigned before init, because init sets the first label from mOn and builds
     * the click handler from the title and listener.
     */
    public GenreLayout(Context context, String title, boolean initialState, StateChangedListener listener) {
        super(context);
        mTitle = title;
        mOn = initialState;
        mListener = listener;
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.item_genre_selector, this, true);
        mTitleView = findViewById(R.id.textTitle);
        mStateView = findViewById(R.id.textState);

        mTitleView.setText(mTitle);
        refreshState();

        Animations.setDecreasingAnimatedClickListener(this, () -> {
            mOn = !mOn;
            refreshState();
            mListener.onStateChanged(mTitle, mOn);
        });
    }

    private void refreshState() {
        mStateView.animateText(mOn ? R.string.settings_on : R.string.settings_off);
    }
}
