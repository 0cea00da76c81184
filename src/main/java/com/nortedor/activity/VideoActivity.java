/*
 * Plays one promotional video full-screen and reports how it went. onCreate collects candidate
 * names from the intent and appends "generic" as a last fallback. checkUrls then probes each
 * name's URL on a background thread until one answers HTTP 200, and loadVideo has VideoCache fetch
 * that video and starts playback on the UI thread. The VideoView's listeners drive the rest:
 * prepared hides the loading overlay, while error and completion both go through finish(int),
 * which sets the result and calls finish(). finish() logs analytics by VideoType from the shared
 * mVideoName, mFinished and mWatchedSeconds fields.
 */
package com.nortedor.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.arasthel.asyncjob.AsyncJob;
import com.nortedor.R;
import com.nortedor.api.ApiConstants;
import com.nortedor.model.event.GameType;
import com.nortedor.model.event.VideoType;
import com.nortedor.util.Analytics;
import com.nortedor.util.CommonUtil;
import com.nortedor.util.L;
import com.nortedor.util.MapBuilder;
import com.nortedor.util.Rq;
import com.nortedor.util.VideoCache;
import com.nortedor.view.Animations;
import com.nortedor.view.LoadingIndicatorView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class VideoActivity extends AppCompatActivity {

    /**
     * Intent keys written by addIntentExtras and read back in onCreate; the video type is stored
     * under the "featured" key whatever its value.
     */
    private static final String EXTRA_VIDEO_NAMES = "videoNames";
    private static final String EXTRA_VIDEO_TYPE = "featured";
    private static final String EXTRA_CONTENT_ID = "contentId";
    private static final String EXTRA_GENRE_ID = "genre";
    /**
     * Public so callers can read the game type that finish(int) copies back into the result
     * intent.
     */
    public static final String EXTRA_GAME_TYPE = "gameType";

    private VideoView mVideoView;
    private View mLoadingLayout;
    private LoadingIndicatorView mLoadingIndicator;

    /**
     * Set by the caller; it picks the URL builder in connect, the analytics event in finish(), and
     * whether back is allowed.
     */
    private VideoType mVideoType;
    private String mContentId;
    private String mGenreId;
    /**
     * Name of the first candidate whose URL answered 200; it is null in the analytics if no
     * candidate did or the screen closed first.
     */
    private String mVideoName;

    /**
     * Whole seconds of playback, truncated from milliseconds (15999 ms gives 15); only set on
     * completion, so every other exit reports 0 with mFinished false.
     */
    private int mWatchedSeconds;
    private boolean mFinished;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
        setContentView(R.layout.activity_video);

        mVideoType = (VideoType) getIntent().getSerializableExtra(EXTRA_VIDEO_TYPE);
        mContentId = getIntent().getStringExtra(EXTRA_CONTENT_ID);
        mGenreId = getIntent().getStringExtra(EXTRA_GENRE_ID);
        String[] nameExtras = getIntent().getStringArrayExtra(EXTRA_VIDEO_NAMES);

        List<String> videoNames = new ArrayList<String>() {
        };
        // Blank names and the literal text "(null)" in any letter case are dropped, so they never
        // cost a network probe.
        for (String name : nameExtras) {
            if (!TextUtils.isEmpty(name) && !"(null)".equalsIgnoreCase(name)) {
                videoNames.add(name);
            }
        }
        // Appended last, so it is tried only after every caller-supplied name has failed.
        videoNames.add("generic");

        mLoadingLayout = findViewById(R.id.layoutLoading);
        mLoadingIndicator = findViewById(R.id.loadingIndicator);
        mVideoView = findViewById(R.id.videoView);
        mVideoView.setOnPreparedListener(player -> {
            hideLoading();
        });
        mVideoView.setOnErrorListener((player, what, extra) -> {
            Toast.makeText(this, R.string.error_failed_to_get_video, Toast.LENGTH_LONG).show();
            finish(Activity.RESULT_CANCELED);
            return true;
        });
        mVideoView.setOnCompletionListener(player -> {
            // The position is captured before playback is stopped and mFinished is set, so
            // finish() can log both.
            mWatchedSeconds = player.getCurrentPosition() / 1000;
            mVideoView.pause();
            mVideoView.stopPlayback();
            mFinished = true;

            // The result is delivered 100 ms later on the main thread rather than inside the
            // completion callback.
            new Handler().postDelayed(() -> finish(Activity.RESULT_OK), 100);
        });

        // The probe runs in the background; playback and hideLoading follow asynchronously, so
        // showLoading below normally starts before either.
        checkUrls(videoNames);

        showLoading();
    }

    @Override
    protected void onResume() {
        mVideoView.resume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        mVideoView.suspend();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mVideoView.stopPlayback();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Stop-type videos cannot be skipped with back; they close only through completion or a
        // playback error.
        if (mVideoType != VideoType.STOP) {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        // Each type logs its own event, and any other type logs nothing. For BONUS a second event
        // records the bonus answer, which is "yes" only after completion.
        if (mVideoType == VideoType.BONUS) {
            Analytics.logEvent("promotionVideoAdWatch", MapBuilder.of("videoAdId", mContentId, "videoName",
                    mVideoName, "genreId", mGenreId, "finished", mFinished ? "yes" : "no", "seconds", mWatchedSeconds + ""));
            Analytics.logEvent("promotionBonusGameForAdWatchFinished", MapBuilder.of(
                    "promotionId", mContentId,
                    "answer", mFinished ? "yes" : "no"));
        } else if (mVideoType == VideoType.FEATURED) {
            Analytics.logEvent("videoAdWatch", MapBuilder.of("videoAdId", mContentId, "videoName",
                    mVideoName, "genreId", mGenreId, "finished", mFinished ? "yes" : "no", "seconds", mWatchedSeconds + ""));
        } else if (mVideoType == VideoType.STOP) {
            Analytics.logEvent("promotionStopVideoAdWatch", MapBuilder.of("promotionId", mContentId, "videoName",
                    mVideoName, "genreId", mGenreId, "finished", mFinished ? "yes" : "no", "seconds", mWatchedSeconds + ""));
        }
        // Orientation is set to landscape just before the activity closes.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        super.finish();
    }

    /**
     * Echoes the caller's game type into the result when one was supplied (only the Fragment
     * overload supplies it), so onActivityResult can tell which game asked for the video.
     */
    private void finish(int result) {
        if (getIntent().hasExtra(EXTRA_GAME_TYPE)) {
            Intent data = new Intent();
            data.putExtra(EXTRA_GAME_TYPE, getIntent().getSerializableExtra(EXTRA_GAME_TYPE));
            setResult(result, data);
        } else {
            setResult(result);
        }
        finish();
    }

    private void showLoading() {
        // The listener zeroes alpha and makes the overlay visible at animation start so it fades
        // in from invisible; the indicator only starts running once the fade ends.
        Animations.fadeIn(mLoadingLayout, new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                mLoadingLayout.setAlpha(0f);
                mLoadingLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mLoadingIndicator.setRunning(true);
            }
        });
    }

    private void hideLoading() {
        // The indicator stops and the layout is set to GONE only after the fade-out finishes.
        Animations.fadeOut(mLoadingLayout, new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                mLoadingIndicator.setRunning(false);
                mLoadingLayout.setVisibility(View.GONE);
            }
        });
    }

    private void checkUrls(List<String> names) {
        AsyncJob.doInBackground(() -> {
            // Names are probed in list order and the loop stops at the first success; if none
            // succeeds nothing is loaded and the loading overlay stays up.
            for (String name : names) {
                String url = connect(name);
                if (url != null) {
                    mVideoName = name;
                    loadVideo(url);
                    break;
                }
            }
        });
    }

    private String connect(String name) {
        String url;
        // FEATURED uses the featured URL; BONUS, STOP and any other type use the concert video ad
        // URL.
        if (mVideoType == VideoType.FEATURED) {
            url = ApiConstants.getFeaturedVideoUrl(name);
        } else {
            url = ApiConstants.getConcertVideoAdUrl(name);
        }

        try {
            // Only the status code is used; the connection is closed once it is read.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            int responseCode = connection.getResponseCode();
            connection.disconnect();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return url;
            }
        } catch (Exception e) {
            // Any exception, such as a malformed URL or no network, is logged and treated like a
            // non-200 answer by returning null.
            L.e(e);
        }
        return null;
    }

    private void loadVideo(String url) {
        // Called from the background job, so it checks that the activity still exists before
        // posting to the UI thread.
        if (CommonUtil.isActivityExists(this)) {
            this.runOnUiThread(() -> {
                L.d("VIDEO_AD", "Loading video from " + url);
                // VideoCache hands back a local file path, and the VideoView plays from that file.
                VideoCache.getInstance().downloadVideo(Uri.parse(url), path -> {
                    mVideoView.setVideoURI(Uri.parse("file:///" + path));
                    mVideoView.start();
                });
            });
        }
    }

    /**
     * The Fragment variant also passes a GameType, which finish(int) returns in the result intent.
     */
    public static void startActivity(Fragment fragment, String[] videoNames, String contentId, String genreId,
                                     VideoType videoType, GameType gameType) {
        Intent intent = new Intent(fragment.getContext(), VideoActivity.class);
        addIntentExtras(intent, videoNames, contentId, genreId, videoType);
        intent.putExtra(EXTRA_GAME_TYPE, gameType);
        // Callers see Rq.ACTIVITY_VIDEO in onActivityResult; both helpers use it.
        fragment.startActivityForResult(intent, Rq.ACTIVITY_VIDEO);
    }

    /**
     * The Activity variant stores no GameType, so finish(int) sets a result with no data intent.
     */
    public static void startActivity(Activity activity, String[] videoNames, String contentId, String genreId,
                                     VideoType videoType) {
        Intent intent = new Intent(activity, VideoActivity.class);
        addIntentExtras(intent, videoNames, contentId, genreId, videoType);
        activity.startActivityForResult(intent, Rq.ACTIVITY_VIDEO);
    }

    private static void addIntentExtras(Intent intent, String[] videoNames, String contentId, String genreId,
                                        VideoType videoType) {
        intent.putExtra(EXTRA_VIDEO_NAMES, videoNames);
        intent.putExtra(EXTRA_VIDEO_TYPE, videoType);
        intent.putExtra(EXTRA_CONTENT_ID, contentId);
        intent.putExtra(EXTRA_GENRE_ID, genreId);
    }
}
