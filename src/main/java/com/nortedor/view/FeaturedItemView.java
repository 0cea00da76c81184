/*
 * Shows one featured item (a promotion, a video ad or a tutorial ad) as a background image with a
 * title, a countdown bar and, where the item has a video, a cached video with a volume toggle and
 * a play icon. setFeatured looks up the child views and sets them up by item type, and it must run
 * before setActive or the bus handlers, which use those views. setActive switches the item between
 * the current item and the dimmed background, and it loads or stops the video. When the bar runs
 * out, or fullscreen playback finishes, the callback's onFeaturedEnded is called. Bus events for
 * phone calls and open dialogs pause and resume the bar and the video while the item is active.
 */
package com.nortedor.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.nortedor.R;
import com.nortedor.activity.dialog.TeamUpActivity;
import com.nortedor.api.ApiConstants;
import com.nortedor.api.ImageManager;
import com.nortedor.job.Scheduler;
import com.nortedor.model.Featured;
import com.nortedor.model.FeaturedAction;
import com.nortedor.model.Filter;
import com.nortedor.model.Genre;
import com.nortedor.model.TutorialAd;
import com.nortedor.model.VideoAd;
import com.nortedor.model.event.Promotion;
import com.nortedor.model.eventbus.CallEvent;
import com.nortedor.model.eventbus.DialogEvent;
import com.nortedor.util.Analytics;
import com.nortedor.util.CalendarUtil;
import com.nortedor.util.CommonUtil;
import com.nortedor.util.Dialogs;
import com.nortedor.util.IntentUtil;
import com.nortedor.util.L;
import com.nortedor.util.MapBuilder;
import com.nortedor.util.Settings;
import com.nortedor.util.SoundFx;
import com.nortedor.util.VideoCache;
import com.nortedor.util.imageloader.GlideImageLoader;
import com.github.piasy.biv.view.BigImageView;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressWarnings("ConstantConditions")
public class FeaturedItemView extends RelativeLayout implements TimeBarView.OnFinishedListener {

    /**
     * How long the bar runs when only the image is shown: 20 seconds, or 20000 ms. Once a video is
     * prepared, its duration replaces this value.
     */
    private static final long IMAGE_DISPLAY_TIME = TimeUnit.SECONDS.toMillis(20);

    private TextView mTitleView;
    private BigImageView mImageView;
    private VideoView mVideoView;
    private TimeBarView mTimeBarView;
    private ImageView mVolumeView;
    private ImageView mPlayView;
    private View mOverlayView;
    /**
     * Captured from the VideoView's prepared listener and used for volume, seeking and watch
     * tracking. It stays null until a video is prepared, and release clears it again.
     */
    private MediaPlayer mMediaPlayer;

    /**
     * Shared by startVideo and stopVideo. Each of them clears this handler's pending callbacks
     * before it posts, so only the most recent start or stop runs, 200 ms later.
     */
    private Handler mHandler = new Handler();

    private String mVideoUri;
    private Featured mFeatured;

    /**
     * True while a download started by setUpVideo is in flight. Tapping the image while this is
     * set does not start a second download.
     */
    private boolean mVideoLoading;
    /**
     * Set once a download succeeds. With it set, startVideo swaps the image for the video and
     * stopVideo stops playback and records the watch.
     */
    private boolean mVideoLoaded;
    /**
     * Whether this item is the current one. The bus handlers, the download callback, resume and
     * seekToAndStart all do nothing, or hide the video, while it is false.
     */
    private boolean mActive;

    /**
     * Every animator started through fadeIn and fadeOut, kept so that release can cancel them all
     * at once.
     */
    private Set<ObjectAnimator> mAnimators = new HashSet<>();
    private FeaturedItemCallback mCallback;

    /**
     * Tells the owner when this item has finished, and when a promotion should be opened.
     */
    public interface FeaturedItemCallback {

        /**
         * Called when the bar runs out or when fullscreen playback reports that it finished.
         */
        void onFeaturedEnded();

        /**
         * Called on a tap on a promotion image that has no video, and from the fullscreen "play
         * now" action after a 300 ms delay.
         */
        void onPromotionClicked(Promotion promotion);

    }

    /**
     * Inflates the layout straight into this view and registers on the bus. Child views are not
     * looked up until setFeatured.
     */
    public FeaturedItemView(Context context, FeaturedItemCallback callback) {
        super(context);
        mCallback = callback;
        LayoutInflater.from(getContext()).inflate(R.layout.item_featured_ad, this, true);
        EventBus.getDefault().register(this);
    }

    public void setFeatured(Featured featured) {
        mFeatured = featured;
        // release unregisters this view from the bus, so registering again here lets a released
        // view be reused with a new item.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        init();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallEvent(CallEvent event) {
        if (!mActive) return;
        // The idle state means a call has ended. Any other state, ringing or in a call, pauses the
        // bar and the video.
        if (event.getState() == TelephonyManager.CALL_STATE_IDLE) {
            mTimeBarView.resume();
            if (mFeatured.hasVideo()) {
                // Passing true resumes the video only if the activity is in the foreground, so a
                // call that ends while the app is in the background does not restart playback.
                resume(true);
            }
        } else {
            mTimeBarView.pause();
            if (mFeatured.hasVideo()) {
                pause();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDialogEvent(DialogEvent event) {
        if (!mActive) return;
        if (!event.isOpen()) {
            mTimeBarView.resume();
            if (mFeatured.hasVideo()) {
                // Passing false resumes without the foreground check, because a dialog closing
                // implies this screen is showing.
                resume(false);
            }
        } else {
            mTimeBarView.pause();
            if (mFeatured.hasVideo()) {
                pause();
            }
        }
    }

    /**
     * The views are looked up again on each setFeatured call, and the bar is reset before the
     * type-specific setup decides how long it runs and whether it starts.
     */
    private void init() {
        mTitleView = findViewById(R.id.textTitle);
        mImageView = findViewById(R.id.imageBackground);
        mVideoView = findViewById(R.id.videoView);
        mTimeBarView = findViewById(R.id.timeBar);
        mVolumeView = findViewById(R.id.imageVolume);
        mPlayView = findViewById(R.id.imagePlay);
        mOverlayView = findViewById(R.id.viewOverlay);

        mTimeBarView.reset();

        if (mFeatured instanceof Promotion) {
            setUpForPromotion();
        } else if (mFeatured instanceof VideoAd) {
            setUpForVideoAd();
        } else if (mFeatured instanceof TutorialAd) {
            setUpForTutorialAd();
        }

        // The title starts hidden and is faded in later, by setActive or once the video starts.
        mTitleView.setAlpha(0);

        mImageView.setInitScaleType(BigImageView.INIT_SCALE_TYPE_CENTER_INSIDE);
        mImageView.setImageViewFactory(GlideImageLoader.FIXED_IMAGE_FACTORY);

        mVolumeView.setOnClickListener(v -> {
            // Taps are ignored until a video is prepared and playing. isPlaying returns false when
            // it cannot reach the player.
            if (mMediaPlayer == null || !isPlaying()) return;
            // The volume is chosen from the old flag before the flag is flipped: muted goes to
            // 0.7, unmuted goes to 0. The flag is global, so later videos open with the same
            // choice.
            if (Settings.sMuteVideos) {
                setVolume(0.7f);
            } else {
                setVolume(0f);
            }
            Settings.sMuteVideos = !Settings.sMuteVideos;
            refreshVolumeImage();
        });

        mTimeBarView.setListener(this);

        setBackgroundResource(R.color.placeholder_background);
    }

    private void setUpForPromotion() {
        Promotion promotion = (Promotion) mFeatured;

        CharSequence title = "";
        // When the event reports its video has text, the title stays empty. Otherwise it is two
        // lines: the promotion title, then the play-to-win or set-reminder text, the short date
        // and the venue.
        if (!promotion.getEvent().getFeaturedVideoHasText()) {
            String eventTitle = promotion.getTitle();
            String eventDate = promotion.getEvent().getShortDateString();
            title = getTitle(eventTitle, CommonUtil.getString(R.string.featured_promotion_line_2,
                    promotion.canBePlayed() ? CommonUtil.getString(R.string.featured_play_to_win) :
                            CommonUtil.getString(R.string.featured_set_reminder),
                    eventDate,
                    promotion.getEvent().getVenue().getTitle()));
        }

        setUp(title, promotion.getImageName());
    }

    private void setUpForVideoAd() {
        VideoAd ad = (VideoAd) mFeatured;
        setUp("", ad.getImageName());
        // The icon is made visible but fully transparent so that startVideo or setActive can fade
        // it in.
        mVolumeView.setAlpha(0f);
        mVolumeView.setVisibility(View.VISIBLE);
    }

    /**
     * Does not go through setUp. The image is shown directly, a tap opens TeamUpActivity, the bar
     * runs for 20 seconds and all video controls stay hidden.
     */
    private void setUpForTutorialAd() {
        TutorialAd ad = (TutorialAd) mFeatured;

        mImageView.showImage(ad.getImage());
        mImageView.setOnClickListener(v -> getContext().startActivity(new Intent(getContext(), TeamUpActivity.class)));

        mTimeBarView.setMillis(IMAGE_DISPLAY_TIME);

        mVideoView.setVisibility(GONE);
        mVolumeView.setVisibility(GONE);
        mPlayView.setVisibility(GONE);
    }

    /**
     * Shared setup for promotions and video ads. With autoplay on, the bar is only reset here and
     * starts once the prepared video sets its duration. Without autoplay, the bar runs the
     * 20-second image time and the play icon invites a tap.
     */
    private void setUp(CharSequence title, String imageName) {
        mTitleView.setText(title);
        mImageView.showImage(Uri.parse(ImageManager.getImageNameUrl(imageName)));

        mTimeBarView.setMillis(IMAGE_DISPLAY_TIME);

        if (mFeatured.hasVideo()) {
            mVolumeView.setAlpha(0f);
            mVolumeView.setVisibility(View.VISIBLE);

            if (Settings.shouldAutoPlayFeaturedVideos()) {
                mTimeBarView.reset();
                mPlayView.setVisibility(GONE);
                setUpVideo();
            } else {
                mTimeBarView.start();
                mPlayView.setVisibility(VISIBLE);
            }

            mImageView.setOnClickListener(v -> {
                boolean playing = isPlaying();

                // A tap starts loading the video only when autoplay is off, nothing is loading and
                // nothing is playing. With autoplay on and the video not yet playing, a tap does
                // nothing.
                if ((!mVideoLoading && !playing) && !Settings.shouldAutoPlayFeaturedVideos()) {
                    setUpVideo();
                } else if (playing) {
                    pause();
                    mTimeBarView.pause();
                    // Inline playback is paused and the fullscreen dialog continues from the
                    // current position. The dialog's result decides whether this item ends or
                    // inline playback resumes.
                    FullscreenVideoDialog.show(getContext(), mVideoUri, mVideoView.getCurrentPosition(), title, getFeaturedAction(), (finished, position) -> {
                        if (finished) {
                            mTimeBarView.reset();
                            trackVideo(true);
                            mCallback.onFeaturedEnded();
                        } else {
                            // For example, duration 30000 and position 12000 put the bar at 0.4
                            // with 18000 ms left, and the video seeks to 12000 and starts.
                            int duration = mVideoView.getDuration();
                            int diff = duration - position;

                            if (position > 0 && duration > 0) {
                                mTimeBarView.setPercent((float) position / (float) duration);
                                mTimeBarView.cancel();
                                mTimeBarView.setMillis(diff);
                                mTimeBarView.start();
                                seekToAndStart(position);
                            } else {
                                mTimeBarView.resume();
                                resume(true);
                            }
                        }
                    });
                }
            });
        } else {
            mImageView.showImage(Uri.parse(ImageManager.getImageNameUrl(imageName)));
            // Without a video, a tap opens only a Promotion through the callback. Video ads and
            // other types ignore the tap.
            mImageView.setOnClickListener(v -> {
                if (mCallback != null) {
                    if (mFeatured instanceof Promotion)
                        mCallback.onPromotionClicked((Promotion) mFeatured);
                }
            });

            mVideoView.setVisibility(GONE);
            mVolumeView.setVisibility(GONE);
            mPlayView.setVisibility(GONE);
        }
    }

    /**
     * The first line is 16 dip and the second 9 dip, since AbsoluteSizeSpan's true flag means dip.
     * The newline is added only when both parts are present, and two empty parts give an empty
     * text.
     */
    private CharSequence getTitle(String title, String dateAndVenue) {
        SpannableStringBuilder builder = new SpannableStringBuilder("");
        if (!TextUtils.isEmpty(title)) {
            builder.append(title, new AbsoluteSizeSpan(16, true), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (!TextUtils.isEmpty(dateAndVenue)) {
            String prefix = "";
            if (!TextUtils.isEmpty(title)) prefix = "\n";
            builder.append(prefix + dateAndVenue, new AbsoluteSizeSpan(9, true), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /**
     * Builds the button the fullscreen dialog shows. It returns null for items other than
     * promotions, and for video ads that lack either the button text or the target URL.
     */
    private FeaturedAction getFeaturedAction() {

        if (mFeatured instanceof Promotion) {
            Promotion promotion = (Promotion) mFeatured;
            String title = CommonUtil.getString(promotion.canBePlayed() ? R.string.featured_action_play_now : R.string.featured_action_set_reminder);
            DialogInterface.OnClickListener onClickListener = (dialog, which) -> {
                // A playable promotion closes the dialog and opens the promotion 300 ms later.
                // Otherwise a reminder prompt is shown and the fullscreen dialog is left open.
                if (promotion.canBePlayed()) {
                    dialog.dismiss();
                    new Handler().postDelayed(() -> mCallback.onPromotionClicked(promotion), 300);
                } else {
                    setPromotionReminder(promotion);
                }
            };

            return new FeaturedAction(title, onClickListener);
        } else if (mFeatured instanceof VideoAd) {
            VideoAd ad = (VideoAd) mFeatured;

            if (!TextUtils.isEmpty(ad.getTargetButtonText()) && !TextUtils.isEmpty(ad.getTargetUrl())) {

                DialogInterface.OnClickListener onClickListener = (dialog, which) -> {
                    trackVideoAdClick(ad);
                    dialog.dismiss();
                    // The click is logged first, then the dialog closes and the browser opens 300
                    // ms later.
                    new Handler().postDelayed(() -> getContext().startActivity(IntentUtil.getBrowserIntent(ad.getTargetUrl())), 300);
                };

                return new FeaturedAction(ad.getTargetButtonText(), onClickListener);
            }

        }

        return null;
    }

    /**
     * Offers two ways to be reminded. The first listener adds a calendar entry through an intent
     * and shows an error toast if starting it throws. The second schedules the reminder through
     * Scheduler. Both log the same analytics event.
     */
    private void setPromotionReminder(Promotion promotion) {
        Dialogs.confirmNotification(getContext(), CommonUtil.getString(R.string.notification_event_open_confirm),
                (dialog, which) -> {
                    try {
                        getContext().startActivity(CalendarUtil.getForOpenPromotion(promotion));
                        Toast.makeText(getContext(), R.string.notification_event_open_success, Toast.LENGTH_LONG).show();
                        Analytics.sendSetOpensOnEvent(promotion, true);
                    } catch (Exception e) {
                        Toast.makeText(getContext(), R.string.error_saving_calendar, Toast.LENGTH_LONG).show();
                    }
                },
                (dialog, which) -> {
                    Scheduler.schedulePromotionOpen(promotion);
                    Toast.makeText(getContext(), R.string.notification_event_open_success, Toast.LENGTH_LONG).show();
                    Analytics.sendSetOpensOnEvent(promotion, true);
                }
        );
    }

    private void trackVideoAdClick(VideoAd ad) {
        Filter filter = Settings.getLastSelectedFilter();
        // The genre id is sent only when the last selected filter is a Genre. For any other filter
        // it is an empty string.
        Analytics.logEvent("videoAdClickTrough", MapBuilder.of("videoAdId", ad.getParseId(),
                "genreId", filter instanceof Genre ? filter.getParseId() : ""));
    }

    private void fadeIn(View view) {
        mAnimators.add(Animations.fadeIn(view));
    }

    private void fadeIn(View view, float alpha) {
        mAnimators.add(Animations.fadeIn(view, alpha, null));
    }

    private void fadeOut(View view) {
        mAnimators.add(Animations.fadeOut(view));
    }

    /**
     * Cancels each animator still held and then empties the set. release uses it so no fade keeps
     * running on a released view.
     */
    private void cancelAnimations() {
        Iterator<ObjectAnimator> iterator = mAnimators.iterator();
        while (iterator.hasNext()) {
            ObjectAnimator animator = iterator.next();
            animator.cancel();
        }
        mAnimators.clear();
    }

    private void refreshVolumeImage() {
        // The icon always shows the global mute flag, so it is refreshed after a toggle, when a
        // video is prepared and in setActive.
        mVolumeView.setImageResource(Settings.sMuteVideos ? R.drawable.ic_speaker_off : R.drawable.ic_speaker_on);
    }

    //region Video

    private Uri getVideoUri(String name) {
        // A URL that fails to parse is logged and gives null, which makes setUpVideo hide the
        // video view instead of loading it.
        String videoUrl = ApiConstants.getFeaturedVideoUrl(name);
        Uri uri = null;
        try {
            uri = Uri.parse(videoUrl);
        } catch (Exception e) {
            L.w(e);
        }
        return uri;
    }

    private void setUpVideo() {
        Uri uri = getVideoUri(mFeatured.getVideoName());
        if (uri != null) {
            mVideoLoading = true;
            VideoCache.getInstance().downloadVideo(uri, path -> {
                // The callback can arrive after the screen has gone, so nothing is touched when
                // the context is no longer valid.
                if (!CommonUtil.isContextValid(getContext()))
                    return;

                mVideoLoading = false;

                // The item may have become inactive during the download. In that case the video is
                // hidden and the image and title are shown at full opacity instead of being
                // played.
                if (mActive) {
                    if (!TextUtils.isEmpty(path)) {
                        mVideoLoaded = true;
                        mVideoUri = "file:///" + path;
                        mVideoView.setVideoURI(Uri.parse(mVideoUri));
                        startVideo();
                    } else {
                        // An empty path means the download failed. The image and title fade back
                        // in and a toast reports the error.
                        fadeIn(mTitleView);
                        fadeIn(mImageView);
                        Toast.makeText(getContext(), R.string.error_failed_to_get_video, Toast.LENGTH_LONG).show();
                    }
                } else {
                    mVideoView.setVisibility(GONE);
                    mVolumeView.setVisibility(GONE);
                    mImageView.setAlpha(1f);
                    mTitleView.setAlpha(1f);
                }
            });

            // On prepare, the player is kept, the saved mute choice is applied, other app sounds
            // are stopped and the bar is set to the video's length. Starting the bar is queued on
            // the bar's own message queue, after the fade-in is set up.
            mVideoView.setOnPreparedListener(mediaPlayer -> {
                mMediaPlayer = mediaPlayer;
                if (Settings.sMuteVideos) {
                    setVolume(0f);
                } else {
                    setVolume(0.7f);
                }
                refreshVolumeImage();
                SoundFx.getInstance().stopAllSounds();

                mTimeBarView.reset();
                mTimeBarView.setMillis(mVideoView.getDuration());
                mTimeBarView.post(() -> {
                    fadeIn(mTimeBarView);
                    mTimeBarView.start();
                });
            });
        } else {
            mVideoView.setVisibility(GONE);
        }
    }

    /**
     * After 200 ms, a loaded video replaces the image by cross-fading: the image fades out while
     * the video, volume icon and title fade in. If nothing is loaded, the image and title are
     * shown at once instead.
     */
    private void startVideo() {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(() -> {
            if (mVideoLoaded) {
                mVideoView.setAlpha(0f);
                mVideoView.setVisibility(View.VISIBLE);
                mVideoView.start();

                mVolumeView.setAlpha(0f);
                mVolumeView.setVisibility(View.VISIBLE);

                fadeOut(mImageView);
                fadeIn(mTitleView);
                fadeIn(mVideoView);
                fadeIn(mVolumeView);
                fadeOut(mPlayView);
            } else {
                mVideoView.setAlpha(0f);
                mVideoView.setVisibility(View.GONE);

                mImageView.setAlpha(1f);
                mTitleView.setAlpha(1f);

                mVolumeView.setVisibility(View.GONE);
                mPlayView.setAlpha(0f);
            }
        }, 200);
    }

    /**
     * After 200 ms, a loaded video has its watch recorded, is stopped and rewound to the start,
     * and the home music resumes if the activity is in the foreground. Errors are logged so that
     * tearing down never throws.
     */
    private void stopVideo() {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(() -> {
            if (mVideoLoaded) {
                try {
                    trackVideo(false);
                    mVideoView.stopPlayback();
                    mVideoView.seekTo(0);
                    if (CommonUtil.isActivityInForeground(getContext()))
                        SoundFx.getInstance().playBrandedHomeMusic();
                } catch (Exception e) {
                    L.w(e);
                }
            }
        }, 200);
    }

    @SuppressWarnings("deprecation")
    private void setVolume(float volume) {
        // Does nothing until the video has been prepared, because the volume can only be set
        // through the MediaPlayer.
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.setVolume(volume, volume);
            } catch (Exception e) {
                L.w(e);
            }
        }
    }

    private boolean isPlaying() {
        boolean playing = false;
        try {
            // With no player yet, the call fails and is logged, so the result is false.
            playing = mMediaPlayer.isPlaying();
        } catch (Exception e) {
            L.w(e);
        }
        return playing;
    }

    private void pause() {
        try {
            mVideoView.pause();
        } catch (Exception e) {
            L.w(e);
        }
    }

    private void resume(boolean foregroundCheck) {
        try {
            // Only the current item ever restarts. When foregroundCheck is true, the activity must
            // also be in the foreground.
            if (mActive && (!foregroundCheck || CommonUtil.isActivityInForeground(getContext()))) {
                mVideoView.start();
            }
        } catch (Exception e) {
            L.w(e);
        }
    }

    @SuppressWarnings("deprecation")
    private void seekToAndStart(int position) {
        try {
            if (mMediaPlayer != null && mActive && CommonUtil.isActivityInForeground(getContext())) {
                // From Android O, SEEK_CLOSEST lands on the exact position rather than on the
                // nearest sync frame, so the video resumes where fullscreen playback stopped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mMediaPlayer.seekTo(position, MediaPlayer.SEEK_CLOSEST);
                } else {
                    mMediaPlayer.seekTo(position);
                }
                mMediaPlayer.start();
            }
        } catch (Exception e) {
            L.w(e);
        }
    }

    private void trackVideo(boolean fullscreen) {
        int seconds = 0;
        try {
            // Both values are cut down to whole seconds. Position 29800 with duration 30400 gives
            // 29 against 30, so not finished; position 30100 gives 30 against 30, so finished.
            seconds = mMediaPlayer.getCurrentPosition() / 1000;
        } catch (Exception e) {
            L.w(e);
        }

        // When the player is already null, as after release, both reads fail and are logged, and
        // the event reports 0 seconds and not finished.
        boolean finished = false;
        try {
            finished = (seconds == (mMediaPlayer.getDuration() / 1000));
        } catch (Exception e) {
            L.w(e);
        }

        Filter filter = Settings.getLastSelectedFilter();
        Analytics.logEvent("videoAdWatch", MapBuilder.of("videoAdId", mFeatured.getParseId(),
                "videoName", mFeatured.getVideoName(),
                "genreId", filter instanceof Genre ? filter.getParseId() : "",
                "finished", finished ? "yes" : "no",
                "seconds", "" + seconds,
                "fullScreen", fullscreen ? "yes" : "no"));
    }

    //endregion

    //region Actions

    public void setActive(boolean active) {
        // On every call, the bar is reset to the 20-second image time and the volume icon is
        // refreshed. A changed state animates the switch and loads or stops the video, while an
        // unchanged state sets opacities and visibility directly.
        boolean changed = active != mActive;
        mActive = active;
        boolean shouldAutoPlay = Settings.shouldAutoPlayFeaturedVideos() && mFeatured.hasVideo();

        mTimeBarView.reset();
        mTimeBarView.setMillis(IMAGE_DISPLAY_TIME);
        refreshVolumeImage();

        if (changed) {
            if (active) {
                fadeOut(mOverlayView);
                if (shouldAutoPlay) {
                    // The bar and title stay hidden until the video is prepared and started, which
                    // then fades them in.
                    mTimeBarView.setAlpha(0f);
                    mTitleView.setAlpha(0f);
                    setUpVideo();
                } else {
                    fadeIn(mTitleView);
                    fadeIn(mTimeBarView);
                    fadeIn(mImageView);
                    fadeOut(mVolumeView);
                    fadeOut(mVideoView);
                    if (mFeatured.hasVideo()) {
                        mPlayView.setAlpha(0f);
                        mPlayView.setVisibility(VISIBLE);
                        fadeIn(mPlayView);
                    } else {
                        fadeOut(mPlayView);
                    }
                    mTimeBarView.start();
                }
            } else {
                // An item that is no longer current is dimmed by the overlay at 0.7, shows its
                // image, and has its video stopped after the 200 ms delay.
                fadeIn(mOverlayView, 0.7f);
                fadeOut(mTitleView);
                fadeIn(mImageView);
                fadeOut(mTimeBarView);
                fadeOut(mVideoView);
                fadeOut(mVolumeView);

                stopVideo();
            }
        } else {
            if (active) {
                // In this branch nothing is animated and no video is loaded. The views are only
                // put into the state the current mode expects.
                mOverlayView.setAlpha(0f);
                mTimeBarView.setAlpha(1f);

                if (shouldAutoPlay) {
                    mTitleView.setAlpha(1f);
                    mImageView.setAlpha(0f);

                    mVideoView.setVisibility(View.VISIBLE);

                    mVolumeView.setVisibility(View.VISIBLE);
                    mVolumeView.setAlpha(1f);

                    mPlayView.setVisibility(View.GONE);
                } else {
                    mTitleView.setAlpha(1f);
                    mImageView.setAlpha(1f);

                    mVideoView.setVisibility(View.GONE);
                    mVolumeView.setVisibility(GONE);

                    if (mFeatured.hasVideo()) {
                        mPlayView.setAlpha(1f);
                        mPlayView.setVisibility(View.VISIBLE);
                    } else {
                        mPlayView.setVisibility(View.GONE);
                    }
                }
            } else {
                mOverlayView.setAlpha(0.7f);

                mTitleView.setAlpha(0f);
                mImageView.setAlpha(1f);

                mTimeBarView.setAlpha(0f);

                mVolumeView.setVisibility(GONE);
                mVideoView.setVisibility(GONE);
                mPlayView.setVisibility(GONE);
            }
        }
    }

    public void release() {
        // Cancels the pending image load and frees the big-image view's bitmap if one exists. The
        // player reference is cleared before stopVideo is queued, which affects what that stop can
        // record.
        mImageView.cancel();
        if (mImageView.getSSIV() != null) mImageView.getSSIV().recycle();
        mTimeBarView.reset();
        mMediaPlayer = null;
        stopVideo();
        cancelAnimations();
        // Balanced by the re-register in setFeatured, so a released view stops getting call and
        // dialog events until it is given a new item.
        EventBus.getDefault().unregister(this);
    }

    public void resetTimer() {
        // Clears the countdown without starting it again. The bar restarts only through setActive,
        // setUp or the video's prepared listener.
        mTimeBarView.reset();
    }

    //endregion

    @Override
    public void onFinished() {
        // Called by the time bar when its countdown reaches the end, for both the image time and a
        // video's duration.
        mCallback.onFeaturedEnded();
    }


}
