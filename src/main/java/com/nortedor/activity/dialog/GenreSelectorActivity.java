/*
 * Genre selection screen holding a GenreSelectorView grid, a notification option and a back
 * button. Back hides the buttons, then opens NotificationSettingsActivity. The grid's children are
 * animated in rows of three, with each row 20 ms later than the one before.
 */
package com.nortedor.activity.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.nortedor.R;
import com.nortedor.view.Animations;
import com.nortedor.view.GenreSelectorView;
import com.nortedor.view.MovingView;

/**
 * Genre selection screen.
 */
public class GenreSelectorActivity extends BaseDialogActivity {
    private GenreSelectorView mGenreSelectorView;
    private View mReceiveNotificationView;
    private TextView mBackView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mGenreSelectorView = findViewById(R.id.layoutGenres);
        mReceiveNotificationView = findViewById(R.id.textReceiveNotification);
        mBackView = findViewById(R.id.textBack);

        initClicks();
    }

    @Override
    protected void onGlobalLayout() {
        // Notification option enters from above by its height; back enters from the bottom edge
        // with an extra 70 ms delay.
        float midY = -mReceiveNotificationView.getHeight();
        float sideY = mFullHeight;
        mMovingViews.add(MovingView.createForY(mReceiveNotificationView, midY));
        mMovingViews.add(MovingView.createForY(mBackView, sideY).withDelay(70));

        int midCount = 3;
        int numberOfViews = mGenreSelectorView.getChildCount();
        final float genreLeftX = mGenreSelectorView.getX();
        // Distance from the selector's bottom to the bottom of the parent.
        final float genreBottomY = mFullHeight - mGenreSelectorView.getBottom();

        // Children of each row of three move in from the left, the bottom and the right.
        for (int i = 0; i < numberOfViews; i++) {
            View child = mGenreSelectorView.getChildAt(i);
            // Integer division gives the row index; e.g. child 4 is in row 1 and waits 20 ms, and
            // child 7 waits 40 ms.
            int delay = i / midCount * 20;

            // Column picks the direction; e.g. child 5 gives 5 % 3 = 2 and enters from the right.
            switch (i % midCount) {
                case 0:
                    // Left column is shifted by the child's width plus the selector's X so it
                    // starts beyond the left edge.
                    mMovingViews.add(MovingView.createForX(child, -child.getWidth() - genreLeftX).withDelay(delay));
                    break;
                case 1:
                    // Middle column is shifted down by the gap below the selector plus the
                    // selector's height.
                    mMovingViews.add(MovingView.createForY(child, genreBottomY + mGenreSelectorView.getHeight()).withDelay(delay));
                    break;
                default:
                    // Right column is shifted past the child's own right edge by the selector's X.
                    mMovingViews.add(MovingView.createForX(child, child.getX() + child.getWidth() + genreLeftX).withDelay(delay));
                    break;
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_genre_selector;
    }

    @Override
    public void onBackPressed() {
        // Show notification settings screen.
        mIntentToStartOnHide = new Intent(this, NotificationSettingsActivity.class);
        super.onBackPressed();
    }

    private void initClicks() {
        Animations.setDecreasingAnimatedClickListener(mBackView, new Runnable() {
            @Override
            public void run() {
                onBackPressed();
            }
        });
    }
}
