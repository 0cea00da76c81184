/*
 * Lets the user set their own location. The typed place is geocoded on a background thread. The
 * latitude and longitude of the first match are written to the current Parse user and saved, the
 * stored location string is updated, and the screen goes back to NotificationSettingsActivity. A
 * failed lookup or save only hides loading and shows a message, so the screen stays open.
 */
package com.nortedor.activity.dialog;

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
import com.nortedor.util.CommonUtil;
import com.nortedor.util.L;
import com.nortedor.util.Settings;
import com.nortedor.view.Animations;
import com.nortedor.view.MovingView;
import com.parse.ParseUser;

import java.util.List;
import java.util.Locale;

public class LocationSelectorActivity extends BaseDialogActivity {
    private View mLocationLayout;
    private View mReceiveNotificationView;
    private EditText mLocationEdit;
    private TextView mBackView;
    private TextView mUpdateView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLocationLayout = findViewById(R.id.layoutLocation);
        mLocationEdit = findViewById(R.id.editLocation);
        mReceiveNotificationView = findViewById(R.id.textReceiveNotification);
        mBackView = findViewById(R.id.textBack);
        mUpdateView = findViewById(R.id.textUpdate);

        initLocation();
        initClicks();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_location_selector;
    }

    @Override
    protected void onGlobalLayout() {
        // Sizes are read after layout. The header text is paired with its negative height, the
        // back text with the full height, the location row with its negative width and the update
        // text with the full width.
        float receiveNotificationViewOffsetY = -mReceiveNotificationView.getHeight();
        float backViewOffsetY = mFullHeight;
        float locationLayoutOffsetX = -mLocationLayout.getWidth();
        float updateViewOffsetX = mFullWidth;

        mMovingViews.add(MovingView.createForY(mReceiveNotificationView, receiveNotificationViewOffsetY));
        mMovingViews.add(MovingView.createForX(mLocationLayout, locationLayoutOffsetX));
        mMovingViews.add(MovingView.createForY(mBackView, backViewOffsetY));
        mMovingViews.add(MovingView.createForX(mUpdateView, updateViewOffsetX));
    }

    @Override
    public void onBackPressed() {
        // Assigned before super, so every back navigation, including the one after a successful
        // save, targets NotificationSettingsActivity.
        mIntentToStartOnHide = new Intent(this, NotificationSettingsActivity.class);
        super.onBackPressed();
    }

    private void initClicks() {
        Animations.setDecreasingAnimatedClickListener(mBackView, () -> onBackPressed());

        Animations.setDecreasingAnimatedClickListener(mUpdateView, () -> updateLocation());
    }

    private void initLocation() {
        // Reads the user's location string rather than the filter one. It is upper-cased by hand
        // because AllCaps affects only later input, and the cursor is put at the end.
        String filterLocation = Settings.getLocationString();
        mLocationEdit.setText(filterLocation.toUpperCase());
        mLocationEdit.setSelection(filterLocation.length());
        mLocationEdit.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
    }

    private void updateLocation() {
        String locationName = mLocationEdit.getText().toString().trim();
        // Empty or all-space input returns without showing loading.
        if (TextUtils.isEmpty(locationName)) return;

        CommonUtil.hideKeyboard(this);
        showLoading();

        AsyncJob.doInBackground(() -> {
            Geocoder geocoder = new Geocoder(BlinkApplication.get(), Locale.US);

            try {
                String fullLocationName;
                // Same suffix rule as the filter screen: "BOSTON" is looked up as "BOSTON, USA",
                // and only one match is requested.
                if (locationName.endsWith(" USA") || locationName.endsWith(" usa")) {
                    fullLocationName = locationName;
                } else {
                    fullLocationName = locationName + ", USA";
                }
                List<Address> addresses = geocoder.getFromLocationName(fullLocationName, 1);

                if (CommonUtil.isEmpty(addresses)) {
                    AsyncJob.doOnMainThread(() -> {
                        hideLoading();
                        Toast.makeText(getApplicationContext(), R.string.location_geocode_failed, Toast.LENGTH_LONG).show();
                    });
                } else {
                    Address address = addresses.get(0);

                    // The blocking save() runs here on the background thread. A failure throws
                    // into the catch below, so the location string is updated only after a
                    // successful save.
                    ParseUser user = ParseUser.getCurrentUser();
                    user.put("latitude", address.getLatitude());
                    user.put("longitude", address.getLongitude());
                    user.save();

                    Settings.updateLocationString();

                    // No result is set here; the activity only hides loading and goes back.
                    AsyncJob.doOnMainThread(() -> {
                        hideLoading();
                        onBackPressed();
                    });
                }
            } catch (Exception ex) {
                // A geocoder or save failure is logged, then loading gives way to an error message.
                L.e(ex);
                AsyncJob.doOnMainThread(() -> {
                    hideLoading();
                    Toast.makeText(getApplicationContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                });
            }
        });
    }
}
