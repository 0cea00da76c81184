/*
 * Drives the sign-in choice screen, where the user either opens the regular login screen or signs
 * in through Facebook via Parse. A Facebook tap starts a Parse login whose result reaches done(),
 * which hands the user to fetchPlayerObject. If the user already links a "player" object, that
 * object is fetched, saved locally as a Player and the app moves on to MainActivity. Otherwise the
 * Facebook id and granted permissions are read from the user's auth data, and the flow goes to
 * RegistrationActivity, first asking the Graph API for the email when that permission was granted.
 * Every exit path hands its next Intent to hideButtons.
 */
package com.nortedor.activity.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.nortedor.R;
import com.nortedor.activity.MainActivity;
import com.nortedor.api.serivce.UserService;
import com.nortedor.model.Player;
import com.nortedor.util.Analytics;
import com.nortedor.util.CommonUtil;
import com.nortedor.util.Dialogs;
import com.nortedor.util.L;
import com.nortedor.util.ServiceType;
import com.nortedor.util.Settings;
import com.nortedor.util.SoundFx;
import com.nortedor.view.Animations;
import com.nortedor.view.MovingView;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.facebook.ParseFacebookUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class LoginChooserActivity extends BaseDialogActivity implements LogInCallback {

	private TextView mLoginView;
	private View mFacebookView;
	private TextView mBackView;

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_login_chooser;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mLoginView = findViewById(R.id.textLogin);
		mFacebookView = findViewById(R.id.layoutFacebook);
		mBackView = findViewById(R.id.textBack);

		initClicks();
	}

	/**
	 * Each button gets the off-screen offset it animates from: the login label by its own height
	 * upward, the Facebook row by the full width to the right and the back label by the full
	 * height downward.
	 */
	@Override
	protected void onGlobalLayout() {
		float upOffset = -mLoginView.getHeight();
		float rightOffsetX = mFullWidth;
		float downOffsetY = mFullHeight;

		mMovingViews.add(MovingView.createForY(mLoginView, upOffset));
		mMovingViews.add(MovingView.createForX(mFacebookView, rightOffsetX));
		mMovingViews.add(MovingView.createForY(mBackView, downOffsetY));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwarding the result to ParseFacebookUtils is what lets the Facebook login started in
		// loginWithFacebook complete and call done() on this activity.
		super.onActivityResult(requestCode, resultCode, data);
		ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
	}

	private void initClicks() {
		Animations.setDecreasingAnimatedClickListener(mBackView, this::onBackPressed);

		Animations.setDecreasingAnimatedClickListener(mLoginView, () ->
		{
			Intent intent = new Intent(LoginChooserActivity.this, LoginActivity.class);
			hideButtons(intent);
		});

		Animations.setDecreasingAnimatedClickListener(mFacebookView, this::loginWithFacebook);
	}

	private void loginWithFacebook() {
		// Only the "email" read permission is requested; fetchPlayerObject later checks whether it
		// was actually granted.
		List<String> permissions = Collections.singletonList("email");
		ParseFacebookUtils.logInWithReadPermissionsInBackground(this, permissions, this);
		Analytics.logEvent("facebookConnectStarted");
	}

	/**
	 * Chooses the next screen for a freshly logged-in user, depending on whether the user already
	 * has a linked player object.
	 */
	private void fetchPlayerObject(final ParseUser user) {
		ParseObject playerObject = user.getParseObject("player");
		if (playerObject != null) {
			playerObject.fetchInBackground(new GetCallback<ParseObject>() {
				@Override
				public void done(ParseObject object, ParseException e) {
					// A null object with a null exception matches neither branch, so nothing
					// happens and the screen stays as it is.
					if (object != null) {
						SoundFx.getInstance().lockStopAndRelease();
						Intent intent = new Intent(getApplicationContext(), MainActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("check_clipboard", true);

						// The Facebook id comes from the user record, not from the fetched player
						// object.
						Player player = Player.fromParseObject(object, user.getString("facebookId"), true, true);
						Settings.savePlayer(player);

						Analytics.logEvent("facebookConnectFinished");

						UserService.updatePlayerChannels();

						UserService.storeUserLogin();

						hideButtons(intent);
					} else if (e != null && CommonUtil.isActivityExists(LoginChooserActivity.this)) {
						Analytics.error(ServiceType.PARSE_OBJECT, "fetchPlayerObject", e);
						Dialogs.error(LoginChooserActivity.this, CommonUtil.getErrorMessage(e));
					}
				}
			});
		} else {
			// no player yet: read the Facebook data from the user's auth data
			String facebookId = null;
			try {
				// Any missing key or wrong type along this chain throws and is swallowed, leaving
				// facebookId null, and it is passed on as null.
				facebookId = ((Map) user.getMap("authData").get("facebook")).get("id").toString();
			} catch (Exception e) {
				// ignore
			}

			boolean hasEmailPermission = false;
			try {
				// This is a substring test on the string form of the permissions value, so any
				// entry containing "email" counts; a missing value leaves the flag false.
				hasEmailPermission = ((Map) user.getMap("authData").get("facebook")).get("permissions").toString().contains("email");
			} catch (Exception e) {
				// ignore
			}

			if (hasEmailPermission) {
				getFacebookEmail(facebookId);
			} else {
				Intent intent = new Intent(this, RegistrationActivity.class);
				intent.putExtra("facebook_id", facebookId);
				hideButtons(intent);
			}
		}
	}

	/**
	 * Parse login callback: a user leads on to fetchPlayerObject, while a failure shows an error
	 * dialog, but only if the activity still exists.
	 */
	@Override
	public void done(ParseUser user, ParseException err) {
		if (user != null) {
			fetchPlayerObject(user);
		} else if (CommonUtil.isActivityExists(this)) {
			String message = null;
			if (err != null) {
				message = err.getMessage();
				// The error text may itself be JSON; if it parses and has a non-empty
				// "errorMessage", that field replaces the raw text, and otherwise the raw message
				// is kept.
				try {
					Gson gson = new Gson();
					JsonObject jobject = gson.fromJson(message, JsonObject.class);
					String errorMessage = jobject.get("errorMessage").getAsString();
					if (!TextUtils.isEmpty(errorMessage)) {
						message = errorMessage;
					}
				} catch (Exception e) {
					// keep the raw message
				}
				Analytics.error(ServiceType.PARSE_FACEBOOK, "logInWithReadPermissionsInBackground", err);
			} else {
				// With neither a user nor an error, the session is logged out and a generic retry
				// message is shown.
				ParseUser.logOutInBackground();
				message = getString(R.string.error_try_again);
			}
			Dialogs.error(this, message);
		}
	}

	/**
	 * Asks the Graph API "/me" endpoint for the email field with the current access token, then
	 * always moves on to registration.
	 */
	private void getFacebookEmail(final String facebookId) {
		Bundle parameters = new Bundle();
		parameters.putString("fields", "email");
		GraphRequest emailRequest = new GraphRequest(
				AccessToken.getCurrentAccessToken(),
				"/me",
				parameters,
				HttpMethod.GET,
				response -> {
					String email = null;
					Intent intent = new Intent(this, RegistrationActivity.class);
					intent.putExtra("facebook_id", facebookId);
					// A Graph error or a missing email field still leads to RegistrationActivity,
					// just without the "facebook_email" extra.
					if (response.getError() != null) {
						Analytics.error(ServiceType.FACEBOOK, "getFacebookEmail", response.getError().getException());
					} else {
						try {
							email = response.getJSONObject().getString("email");
							intent.putExtra("facebook_email", email);
						} catch (Exception ex) {
							// continue without the email
							L.w(ex);
							Analytics.error(ServiceType.FACEBOOK, "getFacebookEmail", ex);
						}
					}
					hideButtons(intent);
				});
		emailRequest.executeAsync();
	}
}
