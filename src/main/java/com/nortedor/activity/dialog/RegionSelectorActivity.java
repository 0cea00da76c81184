/*
 * Lets the user pick a region from a grid of buttons and stores it either as the user's own region
 * or as a filter region, depending on the type extra read in onCreate. Picking a region saves it,
 * returns the type as the activity result and then closes through the same back path as the back
 * button. The movement of the header, the back label and each button is registered with the base
 * dialog once layout sizes are known.
 */
package com.nortedor.activity.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.nortedor.R;
import com.nortedor.api.serivce.UserService;
import com.nortedor.model.event.Region;
import com.nortedor.util.Rq;
import com.nortedor.util.Settings;
import com.nortedor.view.Animations;
import com.nortedor.view.MovingView;
import com.nortedor.view.RegionButtonLayout;

public class RegionSelectorActivity extends BaseDialogActivity implements RegionButtonLayout.OnItemClickListener {

    public static final String EXTRA_TYPE = "type";
    public static final int TYPE_USER = 0;
    public static final int TYPE_FILTER = 1;

    private View mSelectLocationView;
    private RegionButtonLayout mButtonLayout;
    private TextView mBackView;

    private int mType;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra falls back to TYPE_USER, so a plain launch saves to the user's region
        // and moves on to notification settings when it closes.
        mType = getIntent().getIntExtra(EXTRA_TYPE, TYPE_USER);

        mButtonLayout = findViewById(R.id.layoutButtons);
        mSelectLocationView = findViewById(R.id.layoutSelectLocation);
        mBackView = findViewById(R.id.textBack);

        mButtonLayout.setOnItemClickListener(this);

        initClicks();
    }

    @Override
    protected void onGlobalLayout() {
        // Sizes are read here and not in onCreate because getHeight and getWidth return 0 before
        // layout. The header is paired with a Y of minus its own height, just above the top edge.
        float selectLocationY = -mSelectLocationView.getHeight();
        float backButtonY = mFullHeight;

        mMovingViews.add(MovingView.createForY(mSelectLocationView, selectLocationY));
        mMovingViews.add(MovingView.createForY(mBackView, backButtonY).withDelay(70));

        int childCount = mButtonLayout.getChildCount();
        float layoutX = mButtonLayout.getX();
        for (int i = 0; i < childCount; i++) {
            View child = mButtonLayout.getChildAt(i);

            // Buttons alternate sides: even indexes get an X left of the layout and odd ones
            // right, each staggered by 20 per index. With layoutX 40 and width 200, child 0 gets
            // -240, a child at x 220 gets 460, and child 3 waits 60.
            if (i % 2 == 0) {
                float buttonLeftX = -child.getWidth() - layoutX;
                mMovingViews.add(MovingView.createForX(child, buttonLeftX).withDelay(i * 20));
            }
            else {
                float buttonRightX = child.getX() + child.getWidth() + layoutX;
                mMovingViews.add(MovingView.createForX(child, buttonRightX).withDelay(i * 20));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // This must be set before super.onBackPressed so the base dialog has the follow-up screen
        // when it hides; the filter type sets none.
        if (mType == TYPE_USER) {
            mIntentToStartOnHide = new Intent(this, NotificationSettingsActivity.class);
        }

        super.onBackPressed();
    }

    private void initClicks() {

        //region back
        Animations.setDecreasingAnimatedClickListener(mBackView, () -> {
            onBackPressed();
        });
        //endregion
    }

    @Override
    public void onItemSelected(Region region) {
        if (mType == TYPE_FILTER) {
            Settings.saveFilterRegion(region);
        }
        else {
            UserService.saveUserRegion(region);
        }

        // The type goes back with RESULT_OK so the caller, which always receives the same request
        // code, can tell which store changed.
        Intent data = new Intent();
        data.putExtra(EXTRA_TYPE, mType);
        setResult(RESULT_OK, data);

        onBackPressed();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_region_selector;
    }

    public static void startActivityForResult(Activity activity, int type) {
        Intent i = new Intent(activity, RegionSelectorActivity.class);
        i.putExtra(EXTRA_TYPE, type);
        // The caller has to match Rq.ACTIVITY_REGION_FILTER in onActivityResult.
        activity.startActivityForResult(i, Rq.ACTIVITY_REGION_FILTER);
    }
}
