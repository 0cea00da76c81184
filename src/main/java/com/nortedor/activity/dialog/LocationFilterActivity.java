/*
 * Lets the user set the place and radius used to filter events. Each tap on the distance row
 * cycles the radius and saves it at once. The typed place is geocoded on a background thread
 * through AsyncJob, and every view update is posted back to the main thread. A found place is
 * stored as coordinates, the image cache expiry of promotions and video ads is set to the current
 * time, and the activity reports RESULT_OK with EXTRA_LOCATION_CHANGED before going back.
 */
package com.nortedor.activity.dialog;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.arasthel.asyncjob.AsyncJob;
import com.nortedor.BlinkApplication;
import com.nortedor.R;
import com.nortedor.api.ImageManager;
import com.nortedor.api.PromotionManager;
import com.nortedor.api.VideoAdManager;
import com.nortedor.model.VideoAd;
import com.nortedor.model.event.Promotion;
import com.nortedor.util.CommonUtil;
import com.nortedor.util.Coordinate;
import com.nortedor.util.L;
import com.nortedor.util.Settings;
import com.nortedor.view.AnimatingTextView;
import com.nortedor.view.Animations;
import com.nortedor.view.MovingView;

import java.util.List;
import java.util.Locale;

public class LocationFilterActivity extends BaseDialogActivity {
    /**
     * Boolean extra that is put in the result as true, and only after a place was geocoded and
     * saved.
     */
    public static final String EXTRA_LOCATION_CHANGED = "location_changed";

    private View mDistanceLayout;
    private View mLocationLayout;
    private View mFilterEventsView;
    private EditText mLocationEdit;
    private AnimatingTextView mDistanceStateView;
    private TextView mBackView;
    private TextView mUpdateView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDistanceLayout = findViewById(R.id.layoutDistance);
        mLocationLayout = findViewById(R.id.layoutLocation);
        mLocationEdit = findViewById(R.id.editLocation);
        mDistanceStateView = findViewById(R.id.textDistanceState);
        mFilterEventsView = findViewById(R.id.textFilterEvents);
        mBackView = findViewById(R.id.textBack);
        mUpdateView = findViewById(R.id.textUpdate);

        initLocation();
        initDistance();
        initClicks();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_location_filter;
    }

    @Override
    protected void onGlobalLayout() {
        // Sizes are read after layout. The header text is paired with its negative height, the
        // location row with its negative width, the back text with the full height, and the
        // distance row and update text with the full width.
        float filterEventsOffsetY = -mFilterEventsView.getHeight();
        float distanceLayoutOffsetX = mFullWidth;
        float locationLayoutOffsetX = -mLocationLayout.getWidth();
        float backViewOffsetY = mFullHeight;
        float updateViewOffsetX = mFullWidth;

        mMovingViews.add(MovingView.createForY(mFilterEventsView, filterEventsOffsetY));
        mMovingViews.add(MovingView.createForX(mDistanceLayout, distanceLayoutOffsetX));
        mMovingViews.add(MovingView.createForX(mLocationLayout, locationLayoutOffsetX));
        mMovingViews.add(MovingView.createForY(mBackView, backViewOffsetY));
        mMovingViews.add(MovingView.createForX(mUpdateView, updateViewOffsetX));
    }

    private void initClicks() {
        Animations.setDecreasingAnimatedClickListener(mBackView, () -> onBackPressed());

        Animations.setDecreasingAnimatedClickListener(mUpdateView, () -> updateLocation());

        Animations.setDecreasingAnimatedClickListener(mDistanceLayout, () -> {
            int newFilterDistance;
            String state;

            // Each tap advances 50 to 100 to 200 to all, which is saved as -1 and shown as the
            // location_all string. Any other stored value, including -1, falls to 50. For example,
            // a saved 200 becomes -1 and the label animates to the all text.
            switch (Settings.getFilterDistance()) {
                case 50:
                    newFilterDistance = 100;
                    state = "100";
                    break;

                case 100:
                    newFilterDistance = 200;
                    state = "200";
                    break;

                case 200:
                    newFilterDistance = -1;
                    state = getString(R.string.location_all);
                    break;

                default:
                    newFilterDistance = 50;
                    state = "50";
                    break;
            }

            Settings.saveFilterDistance(newFilterDistance);
            mDistanceStateView.animateText(state);
        });
    }

    private void initLocation() {
        String filterLocation = Settings.getFilterLocationString();
        // The stored string is upper-cased by hand because the AllCaps filter set below affects
        // only later input. The cursor is placed at the end of the text.
        mLocationEdit.setText(filterLocation.toUpperCase());
        mLocationEdit.setSelection(filterLocation.length());
        mLocationEdit.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
    }

    private void initDistance() {
        int filterDistance = Settings.getFilterDistance();
        // Any distance other than 50, 100 or 200, such as the -1 saved for all, shows the all
        // label.
        String distanceState = getString(R.string.location_all);

        if (filterDistance == 50 || filterDistance == 100 || filterDistance == 200) {
            distanceState = filterDistance + "";
        }

        mDistanceStateView.setText(distanceState);
    }

    private void updateLocation() {
        // The text is trimmed so that a field holding only spaces counts as empty, starts nothing
        // and shows no loading.
        String locationName = mLocationEdit.getText().toString().trim();
        if (TextUtils.isEmpty(locationName)) return;

        CommonUtil.hideKeyboard(this);
        showLoading();

        // Geocoder lookups block, so the work runs off the main thread. Each outcome posts
        // hideLoading back to the main thread.
        AsyncJob.doInBackground(() -> {
            Geocoder geocoder = new Geocoder(BlinkApplication.get(), Locale.US);

            try {
                String fullLocationName;
                // Names already ending in " USA" or " usa" are sent as typed; all others gain a
                // suffix, so "DENVER" is looked up as "DENVER, USA". Only one match is requested.
                if (locationName.endsWith(" USA") || locationName.endsWith(" usa")) {
                    fullLocationName = locationName;
                } else {
                    fullLocationName = locationName + ", USA";
                }
                List<Address> addresses = geocoder.getFromLocationName(fullLocationName, 1);

                // A null or empty match list only shows a message and leaves every setting
                // unchanged.
                if (CommonUtil.isEmpty(addresses)) {
                    AsyncJob.doOnMainThread(() -> {
                        hideLoading();
                        Toast.makeText(getApplicationContext(), R.string.location_geocode_failed, Toast.LENGTH_LONG).show();
                    });
                } else {
                    Address address = addresses.get(0);

                    Settings.saveFilterCoordinates(new Coordinate(address.getLatitude(), address.getLongitude()));
                    // Both settings writes happen on the background thread, before any of the
                    // main-thread work below runs.
                    Settings.updateFilterLocationString();

                    AsyncJob.doOnMainThread(() -> {
                        long now = System.currentTimeMillis();

                        // Every promotion and every video ad gets the same timestamp for its image
                        // cache expiry.
                        for (Promotion promotion : PromotionManager.getPromotions().values()) {
                            ImageManager.getCacheExpiration().setForPromotion(promotion, now);
                        }

                        for (VideoAd videoAd : VideoAdManager.getVideoAds().values()) {
                            ImageManager.getCacheExpiration().setForVideoAd(videoAd, now);
                        }

                        Intent intent = new Intent();
                        intent.putExtra(EXTRA_LOCATION_CHANGED, true);

                        // The result is set before onBackPressed so that the caller receives the
                        // changed-location flag.
                        setResult(Activity.RESULT_OK, intent);
                        hideLoading();
                        onBackPressed();
                    });
                }
            } catch (Exception ex) {
                // A geocoder or settings failure is logged, then loading gives way to an error message.
                L.e(ex);
                AsyncJob.doOnMainThread(() -> {
                    hideLoading();
                    Toast.makeText(getApplicationContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                });
            }
        });
    }
}
