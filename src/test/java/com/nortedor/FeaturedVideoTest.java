package com.nortedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.nortedor.activity.MainActivity;
import com.nortedor.view.FeaturedItemView;
import com.nortedor.view.FullscreenVideoDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

/** Job 22: the home's featured video plays in the carousel, a tap pauses it and plays it full screen, which closes when it ends. */
@RunWith(RobolectricTestRunner.class)
public class FeaturedVideoTest {

    /** The featured item whose video the carousel started, or null. */
    static FeaturedItemView started(View view) {
        // A view counts only when its video is in the START state and has a URI set. The search is
        // depth-first and returns the first match.
        if (view instanceof FeaturedItemView && shadowOf((VideoView) view.findViewById(R.id.videoView)).getCurrentVideoState() == ShadowVideoView.START
                && shadowOf((VideoView) view.findViewById(R.id.videoView)).getVideoURIString() != null) return (FeaturedItemView) view;
        // The instanceof check in the loop condition skips the loop for views that are not groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            FeaturedItemView found = started(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The view under this one that takes its taps (the image view hands its listener to the view showing the image). */
    static View clickable(View view) {
        // The search stops at the first view with a click listener. A group with its own listener
        // is returned as is.
        for (int i = 0; view instanceof ViewGroup && !view.hasOnClickListeners() && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = clickable(((ViewGroup) view).getChildAt(i));
            // A child call returns its leaf view even when that view has no listener, so the
            // result is checked before it is used. When nothing matches, the view passed in is
            // returned.
            if (found.hasOnClickListeners()) return found;
        }
        return view;
    }

    /** The device's playback of a video view's file (half a minute long): prepared and playing. */
    static MediaPlayer prepare(VideoView view) {
        // Every source gets the same 30 000 ms media info, so create() finds a duration for the
        // video's URI.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        shadowOf(view).setDuration(30000);
        MediaPlayer media = MediaPlayer.create(view.getContext(), Uri.parse(shadowOf(view).getVideoURIString()));
        media.start();
        // The prepared listener is called by hand so the view's own start-up code runs.
        shadowOf(view).getOnPreparedListener().onPrepared(media);
        return media;
    }

    @Test
    public void featuredVideo() {
        MainActivity main = HomeRun.home();
        View root = main.getWindow().getDecorView();
        FeaturedItemView[] item = new FeaturedItemView[1];
        // The carousel may take a while to start its first video, so the wait allows up to 20 s.
        assertTrue("a featured video starts", AppRun.pumpUntil(20000, () -> (item[0] = started(root)) != null));
        VideoView carousel = item[0].findViewById(R.id.videoView);
        assertTrue(shadowOf(carousel).getVideoURIString(), shadowOf(carousel).getVideoURIString().endsWith("/videos/featured_rock.mp4"));
        MediaPlayer played = prepare(carousel);
        AppRun.pump(500);

        clickable(item[0].findViewById(R.id.imageBackground)).performClick(); // a tap on the image
        AppRun.pump(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(dialog), dialog instanceof FullscreenVideoDialog && dialog.isShowing());
        // Opening full screen pauses the carousel's video.
        assertEquals(ShadowVideoView.PAUSE, shadowOf(carousel).getCurrentVideoState());
        VideoView full = dialog.findViewById(R.id.videoView);
        assertEquals(shadowOf(carousel).getVideoURIString(), shadowOf(full).getVideoURIString());
        assertTrue(AppRun.texts(dialog.getWindow().getDecorView()).toString(),
                ((TextView) dialog.findViewById(R.id.textTitle)).getText().toString().startsWith("Rock Night"));
        MediaPlayer media = prepare(full);
        assertEquals(ShadowVideoView.START, shadowOf(full).getCurrentVideoState());

        // Watched to 12 s, a tap on the video closes it, and the carousel plays on from there.
        full.seekTo(12000);
        full.performClick();
        AppRun.pump(500);
        assertFalse(dialog.isShowing());
        assertTrue(String.valueOf(played.getCurrentPosition()), played.getCurrentPosition() >= 12000);
        // The dialog is opened again to test the end-of-video path on its own.
        clickable(item[0].findViewById(R.id.imageBackground)).performClick();
        AppRun.pump(500);
        dialog = ShadowDialog.getLatestDialog();
        full = dialog.findViewById(R.id.videoView);
        media = prepare(full);

        // Played to the end, the full screen video closes.
        shadowOf(full).getOnCompletionListener().onCompletion(media);
        AppRun.pump(500);
        assertFalse(dialog.isShowing());
    }
}
