/*
 * Lets the user pick a profile picture from a random bundled avatar, the camera or the gallery,
 * and uploads it. The chosen source is held in mDrawableResId and mPhotoFile, and refreshPicture
 * previews it. On Done, createThumbnail loads a 240×240 bitmap into mImageTarget, whose callback
 * hands it to UserService.updateProfile with this activity as the OkHttp callback. onResponse and
 * onFailure run off the UI thread and switch back to it before touching views. The onboarding
 * extra decides whether cancel is shown, which image appears first and where success leads.
 */
package com.nortedor.activity.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nortedor.R;
import com.nortedor.activity.MainActivity;
import com.nortedor.api.ApiConstants;
import com.nortedor.api.ImageManager;
import com.nortedor.api.serivce.UserService;
import com.nortedor.util.Analytics;
import com.nortedor.util.CommonUtil;
import com.nortedor.util.L;
import com.nortedor.util.MapBuilder;
import com.nortedor.util.PermissionRequest;
import com.nortedor.util.Rq;
import com.nortedor.util.Settings;
import com.nortedor.util.SoundFx;
import com.nortedor.view.Animations;
import com.nortedor.view.MovingView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

public class ProfileImageActivity extends BaseDialogActivity implements Callback {

    /**
     * These extras are set by getStartIntent and getStartIntentForFacebook; the Facebook start
     * always sets onboarding as well.
     */
    private static final String EXTRA_ONBOARDING = "onboarding";
    private static final String EXTRA_FACEBOOK = "facebook";

    private View mPhotoButtonLayout;
    private View mPhotoLayout;
    private View mProfileImageLayout;
    private View mDoneLayout;
    private TextView mRandomImageView;
    private TextView mTakePhotoView;
    private TextView mPhotoLibraryView;
    private View mCancelView;
    private TextView mDoneView;
    private TextView mTermsView;
    private ImageView mImageView;

    private boolean mOnboarding;
    private boolean mFacebook;
    /**
     * A positive value is a bundled avatar and wins over mPhotoFile in both loaders. The value -1
     * is written when a picked photo replaces it, and the starting value 0 selects neither.
     */
    private int mDrawableResId;
    /**
     * The picked or captured image; it is cleared when a random avatar is chosen.
     */
    private File mPhotoFile;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_profile_image;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mOnboarding = getIntent().getBooleanExtra(EXTRA_ONBOARDING, false);
        mFacebook = getIntent().getBooleanExtra(EXTRA_FACEBOOK, false);

        mPhotoButtonLayout = findViewById(R.id.layoutPhotoButton);
        mPhotoLayout = findViewById(R.id.layoutPhoto);
        mProfileImageLayout = findViewById(R.id.layoutProfileImage);
        mDoneLayout = findViewById(R.id.layoutDone);
        mCancelView = findViewById(R.id.textCancel);
        mDoneView = findViewById(R.id.textDone);
        mRandomImageView = findViewById(R.id.textRandomImage);
        mTakePhotoView = findViewById(R.id.textTakePhoto);
        mPhotoLibraryView = findViewById(R.id.textPhotoLibrary);
        mTermsView = findViewById(R.id.textTerms);
        mImageView = findViewById(R.id.imageView);

        // Onboarding hides cancel and keeps the terms link. A start from the profile screen shows
        // cancel, hides the terms link and opens on the player's current image.
        mCancelView.setVisibility(mOnboarding ? View.GONE : View.VISIBLE);
        if (mOnboarding) {
            // Facebook onboarding opens on the player's existing image; plain onboarding opens on
            // a random avatar.
            if (mFacebook) {
                Settings.getPlayer().loadImage(mImageView);
            } else {
                setRandomImage();
            }
            Analytics.logEvent("selectAvatarScreen", MapBuilder.of("origin", mFacebook ? "facebookConnect" : "onboarding"));
        } else {
            mTermsView.setVisibility(View.GONE);
            Settings.getPlayer().loadImage(mImageView);
            Analytics.logEvent("selectAvatarScreen", MapBuilder.of("origin", "profileScreen"));
        }

        initClicks();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Landscape is requested on every resume, and any exception from the request is
            // ignored.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } catch (Exception e) {}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // EasyImage turns the camera or gallery result into files and reports through one of the
        // three methods below.
        EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
                Toast.makeText(ProfileImageActivity.this, R.string.error_get_image, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onImagesPicked(List<File> imageFiles, EasyImage.ImageSource source, int type) {
                // Only the first file is used. An empty result keeps the earlier choice but still
                // refreshes the preview.
                if (!CommonUtil.isEmpty(imageFiles)) {
                    // The value -1 makes both loaders skip the bundled avatar and use the file.
                    mDrawableResId = -1;
                    mPhotoFile = imageFiles.get(0);
                }
                refreshPicture();
            }

            @Override
            public void onCanceled(EasyImage.ImageSource source, int type) {
                // A cancelled camera capture can leave a file behind, which is deleted here; a
                // cancelled gallery pick needs no cleanup.
                if (source == EasyImage.ImageSource.CAMERA) {
                    File photoFile = EasyImage.lastlyTakenButCanceledPhoto(ProfileImageActivity.this);
                    if (photoFile != null) photoFile.delete();
                }
            }
        });

        // Landscape is requested again 500 ms later, after the picker result has been handled.
        mParentView.postDelayed(() -> {
            try {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } catch (Exception e) {}
        }, 500);
    }

    @Override
    protected void onGlobalLayout() {
        // The offsets come from measured positions. For a photo layout at x 300 and 800 wide, the
        // button column goes to x 1100, and a profile image layout 500 wide goes to -300 - 500 =
        // -800.
        float xOutsideRight = mPhotoLayout.getX() + mPhotoLayout.getWidth();
        float xOutsideLeft = -mPhotoLayout.getX() - mProfileImageLayout.getWidth();
        float yOutsideBottom = (float) mParentView.getHeight() + mDoneLayout.getHeight();

        mMovingViews.add(MovingView.createForX(mPhotoButtonLayout, xOutsideRight));
        mMovingViews.add(MovingView.createForX(mProfileImageLayout, xOutsideLeft));
        mMovingViews.add(MovingView.createForY(mDoneLayout, yOutsideBottom));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Negative grant results are denials. With no results, or with the first or second result
        // denied, nothing opens.
        if (grantResults.length == 0 || grantResults[0] < 0 || (grantResults.length > 1 && grantResults[1] < 0)) return;
        switch(requestCode) {
            // storage permission request
            case Rq.PERMISSION_WRITE:
                EasyImage.openGallery(this, 0);
                break;
            // camera permission request
            case Rq.PERMISSION_CAMERA_WRITE:
                EasyImage.openCamera(this, 0);
                break;
        }
    }


    private void initClicks() {
        Animations.setDecreasingAnimatedClickListener(mRandomImageView, this::setRandomImage);

        Animations.setDecreasingAnimatedClickListener(mTakePhotoView, () -> {
            // On a false return the camera is not opened here; onRequestPermissionsResult opens it
            // when the matching grant arrives.
            if (PermissionRequest.requestCameraAndWritePermission(this)) {
                EasyImage.openCamera(ProfileImageActivity.this, 0);
            }
        });

        Animations.setDecreasingAnimatedClickListener(mPhotoLibraryView, () -> {
            if (PermissionRequest.requestWriteStoragePermission(this)) {
                EasyImage.openGallery(ProfileImageActivity.this, 0);
            }
        });

        // Done does not upload the preview view; it reloads the chosen source at upload size.
        Animations.setDecreasingAnimatedClickListener(mDoneView, this::createThumbnail);

        Animations.setDecreasingAnimatedClickListener(mCancelView, () -> {
            // In onboarding, cancel closes this task's activities via finishAffinity; otherwise it
            // returns to the profile screen.
            if (mOnboarding) {
                finishAffinity();
            } else {
                hideButtons(new Intent(this, ProfileActivity.class));
            }
        });

        // The terms link opens the legal URL through a chooser. The tap sound is played here
        // because this is a plain click listener, not an animated one.
        mTermsView.setOnClickListener((view) -> {
            SoundFx.getInstance().playTap();
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setData(Uri.parse(ApiConstants.getLegalUrl()));
            startActivity(Intent.createChooser(intent, ""));
        });

    }

    private void setRandomImage() {
        mPhotoFile = null;
        // nextInt(43) yields 0 to 42, so the name runs from profile_image_0 to profile_image_42
        // and is looked up by name in this package's drawables.
        Random random = new Random();
        mDrawableResId = CommonUtil.getDrawableRes(getResources(), "profile_image_" + random.nextInt(43), getPackageName());
        mImageView.setImageResource(mDrawableResId);
    }

    private void createThumbnail() {
        // The sources are tried in order: bundled avatar, then picked photo, then the player's
        // Facebook picture. With none of these, nothing loads and no upload starts.
        RequestCreator requestCreator = null;
        if (mDrawableResId > 0) {
            requestCreator = Picasso.get().load(mDrawableResId);
        } else if (mPhotoFile != null) {
            requestCreator = Picasso.get().load(mPhotoFile);
        } else if (Settings.getPlayer() != null && !TextUtils.isEmpty(Settings.getPlayer().getFacebookId())) {
            String fbImage = ImageManager.getFacebookImageUrl(Settings.getPlayer().getFacebookId());
            requestCreator = Picasso.get().load(fbImage);
        }

        if (requestCreator != null) {
            // RGB_565 uses half the memory per pixel of ARGB_8888 and has no alpha. The 240×240
            // center crop fills the square by trimming the longer side.
            requestCreator
                    .config(Bitmap.Config.RGB_565)
                    .resize(240, 240)
                    .centerCrop()
                    .into(mImageTarget);
        }
    }

    /**
     * The target is held in a field because Picasso keeps only a weak reference to a Target. A
     * loaded bitmap goes on to the upload; a failure is logged and shown as a toast.
     */
    private Target mImageTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
           updateProfile(bitmap);
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            L.e(e);
            Toast.makeText(ProfileImageActivity.this, R.string.error_get_image, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {}
    };

    /**
     * This uses the same source order as createThumbnail, but only for the on-screen preview,
     * fitting the image to mImageView's size.
     */
    private void refreshPicture() {
        RequestCreator requestCreator = null;
        if (mDrawableResId > 0) {
            requestCreator = Picasso.get().load(mDrawableResId);
        } else if (mPhotoFile != null) {
            requestCreator = Picasso.get().load(mPhotoFile);
        } else if (Settings.getPlayer() != null && !TextUtils.isEmpty(Settings.getPlayer().getFacebookId())) {
            String fbImage = ImageManager.getFacebookImageUrl(Settings.getPlayer().getFacebookId());
            requestCreator = Picasso.get().load(fbImage);
        }

        if (requestCreator != null) {
            requestCreator
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .into(mImageView);
        }
    }

    private void updateProfile(Bitmap bitmap) {
        // The loading state stays up until onResponse or onFailure hides it.
        showLoading();
        UserService.updateProfile(bitmap, this);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        L.e(e);
        runOnUiThread(() -> {
            hideLoading();
            Toast.makeText(ProfileImageActivity.this, R.string.error_uploading_picture, Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Only the status is read, so the body is closed at once; an error status is a failed
        // upload.
        response.close();
        if (!response.isSuccessful()) {
            // The HTTP code goes into the message so that the log in onFailure shows it.
            onFailure(call, new IOException("Upload failed with HTTP " + response.code()));
            return;
        }
        runOnUiThread(() -> {
            hideLoading();

            // After a successful onboarding upload, the main screen opens with CLEAR_TOP and a
            // check_clipboard flag. Otherwise the stored image for the player's Parse id is
            // invalidated before the profile screen is shown.
            if (mOnboarding) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("check_clipboard", true);
                hideButtons(intent);

            } else {
                ImageManager.invalidateParseId(Settings.getPlayer().getParseId());
                hideButtons(new Intent(this, ProfileActivity.class));
            }
        });
    }

    /**
     * No Facebook extra is set here, so onCreate reads it as false.
     */
    public static Intent getStartIntent(Context context, boolean onboarding) {
        Intent intent = new Intent(context, ProfileImageActivity.class);
        intent.putExtra(EXTRA_ONBOARDING, onboarding);
        return intent;
    }

    public static Intent getStartIntentForFacebook(Context context) {
        // A Facebook start is always an onboarding start, so the screen opens on the player's
        // loaded image and hides cancel.
        Intent intent = new Intent(context, ProfileImageActivity.class);
        intent.putExtra(EXTRA_ONBOARDING, true);
        intent.putExtra(EXTRA_FACEBOOK, true);
        return intent;
    }
}
