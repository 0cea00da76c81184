/*
 * Offers three ways forward from one screen, email sign-up, login, or linking the current Parse
 * user to Facebook, plus a way back to the profile. The Facebook path is a chain of asynchronous
 * steps: linkWithReadPermissionsInBackground reports to done, a successful link starts a Graph
 * "me" request for id and email, and that response is written onto the Parse user and saved. If
 * the email is already taken, the save is retried without it. Only after a save succeeds is the
 * local Player updated and hideButtons called. onActivityResult forwards results to
 * ParseFacebookUtils so the Facebook login can complete.
 */
package com.nortedor.activity.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.nortedor.R;
import com.nortedor.model.Player;
import com.nortedor.util.Analytics;
import com.nortedor.util.CommonUtil;
import com.nortedor.util.Dialogs;
import com.nortedor.util.L;
import com.nortedor.util.ServiceType;
import com.nortedor.util.Settings;
import com.nortedor.view.Animations;
import com.nortedor.view.MovingView;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.facebook.ParseFacebookUtils;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpChooserActivity extends BaseDialogActivity implements SaveCallback {
    private View mBackLayout;
    private TextView mBackView;
    private View mFacebookView;
    private TextView mLoginView;
    private TextView mSignUpView;

    @Override
    protected int getLayoutResId() { return R.layout.activity_sign_up_chooser; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSignUpView = findViewById(R.id.textSignUp);
        mLoginView = findViewById(R.id.textLogin);
        mFacebookView = findViewById(R.id.layoutFacebook);
        mBackView = findViewById(R.id.textBack);
        mBackLayout = findViewById(R.id.layoutBack);
        initClicks();
    }

    @Override
    protected void onGlobalLayout() {
        // A negative own height starts the sign-up text above its resting place; the back layout
        // starts a full screen height below its place.
        final float signUpYPos = -mSignUpView.getHeight();
        // An X offset of one full width, so the Facebook button slides in from the right.
        final float facebookXPos = mFullWidth;
        final float backYPos = mFullHeight;
        mMovingViews.add(MovingView.createForY(mSignUpView, signUpYPos));
        mMovingViews.add(MovingView.createForX(mFacebookView, facebookXPos));
        mMovingViews.add(MovingView.createForY(mBackLayout, backYPos));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the link started in signUpWithFacebook would not receive the
        // login result and done would not be reached.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
    }

    private void initClicks() {
        Animations.setDecreasingAnimatedClickListener(mBackView, () -> onBackPressed());
        // The login and sign-up buttons leave through hideButtons with the next screen's intent
        // rather than starting that screen directly.
        Animations.setDecreasingAnimatedClickListener(mLoginView,
                () -> hideButtons(LoginActivity.getIntent(SignUpChooserActivity.this, true)));
        Animations.setDecreasingAnimatedClickListener(mFacebookView, () -> signUpWithFacebook());
        Animations.setDecreasingAnimatedClickListener(mSignUpView,
                () -> hideButtons(new Intent(this, SignUpActivity.class)));
    }

    @Override
    public void onBackPressed() {
        // Unlike the other dialogs in this package, back here does not call super.onBackPressed;
        // it routes to the profile screen through hideButtons.
        hideButtons(new Intent(this, ProfileActivity.class));
    }

    private void signUpWithFacebook() {
        // This links the current Parse user rather than creating a new one, requesting the public
        // profile and email read permissions. The activity is passed twice: once as the context
        // that starts the Facebook login and once as the SaveCallback that receives done.
        ParseFacebookUtils.linkWithReadPermissionsInBackground(ParseUser.getCurrentUser(),
                this, Arrays.asList(new String[]{"public_profile", "email"}), this);
    }

    @Override
    public void done(ParseException e) {
        // done handles only the link result; the later user save uses its own anonymous
        // SaveCallback, so this method is not called again for that save.
        if (e == null) {
            fetchUserData();
        } else {
            final String errorMessage = CommonUtil.getErrorMessage(e);
            // 208: the Facebook account is already linked to another user
            Dialogs.error(this, e.getCode() == 208 ? getString(R.string.error_fb_already_linked) : errorMessage);
        }
    }

    private void fetchUserData() {
        Bundle parameters = new Bundle();
        // Only id and email are requested, the two fields that onCompleted reads.
        parameters.putString("fields", "id, email");

        GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "me", parameters, HttpMethod.GET);
        request.setCallback(new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (response.getError() != null) {
                    // The user-facing message is preferred; the technical message is used when
                    // that one is empty.
                    String errorPrompt = response.getError().getErrorUserMessage();
                    if (TextUtils.isEmpty(errorPrompt)) {
                        errorPrompt = response.getError().getErrorMessage();
                    }
                    Analytics.error(ServiceType.FACEBOOK, "fb/me", response.getError().getException());
                    Dialogs.error(SignUpChooserActivity.this, errorPrompt);
                    return;
                }
                final ParseUser user = ParseUser.getCurrentUser();
                final JSONObject json = response.getJSONObject();
                // A response with no error can still have no JSON body, which is reported as an
                // unknown error.
                if (json == null) {
                    Analytics.error(ServiceType.FACEBOOK, "fb/me_json", new Exception("empty json"));
                    Dialogs.error(SignUpChooserActivity.this, getString(R.string.error_unknown));
                    return;
                }
                try {
                    // getString throws JSONException when "id" is missing, which leads to the
                    // catch below, while email uses optString and gives an empty string instead.
                    final String facebookId = json.getString("id");
                    // "email" is absent when email access was declined or the account has none;
                    // the Facebook id is saved all the same.
                    final String email = json.optString("email");
                    // An email the Parse user already has is never overwritten. For example, a
                    // user with an email whose Facebook account returns another one only gets
                    // facebookId set.
                    final boolean alreadyHasEmail = user.getEmail() != null;
                    if (!TextUtils.isEmpty(facebookId)) {
                        user.put("facebookId", facebookId);
                    }
                    if (!alreadyHasEmail && !TextUtils.isEmpty(email)) {
                        user.setEmail(email);
                    }
                    user.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                Player player = Settings.getPlayer();
                                // The local player takes the email the Parse user was saved
                                // with: its own, the Facebook one, or none after EMAIL_TAKEN.
                                player.setEmail(user.getEmail());
                                player.setFacebookId(facebookId);
                                Settings.savePlayer(player);
                                // The no-argument hideButtons is used here, with no next-screen
                                // intent, unlike the button handlers.
                                hideButtons();
                            } else if (e.getCode() == ParseException.EMAIL_TAKEN) {
                                // save again without the email
                                user.remove("email");
                                // Retries with this same callback; because the email is removed
                                // first, a second EMAIL_TAKEN is not expected from it.
                                user.saveInBackground(this);
                            } else {
                                // Any other save failure is logged and shown, and the local Player
                                // is left unchanged.
                                Analytics.error(ServiceType.PARSE_OBJECT, "fb|user.saveInBackground", e);
                                Dialogs.error(SignUpChooserActivity.this, CommonUtil.getErrorMessage(e));
                            }
                        }
                    });
                } catch (JSONException e) {
                    L.e(e);
                    Analytics.error(ServiceType.FACEBOOK, "fb/me_json", e);
                    Dialogs.error(SignUpChooserActivity.this, getString(R.string.error_unknown));
                }
            }
        });
        // executeAsync returns at once; onCompleted runs later with the response.
        request.executeAsync();
    }
}
