/*
 * Seeds a leaderboard entry with scores for games d1 to d3, signs in on promotion pTicketRock, and
 * taps the bonus tile twice. watch accepts the video dialog and builds the started VideoActivity
 * itself, then plays the device's part through the VideoView shadow's listeners. It passes the
 * activity's result back to MainActivity by hand. The static sFail chooses between a playback
 * error and a completed video. A failed video must yield RESULT_CANCELED, an error toast and no
 * new screen. A completed one must yield RESULT_OK and a BONUS_1 game in CountDownActivity.
 */
package com.nortedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import com.nortedor.activity.CountDownActivity;
import com.nortedor.activity.MainActivity;
import com.nortedor.activity.VideoActivity;
import com.nortedor.model.event.GameType;
import com.nortedor.model.event.PromotionQuiz;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import standin.GameServer;

/** Job 22: after game 3 the bonus game opens only once its video ad has played to the end; a failed video unlocks nothing. */
@RunWith(RobolectricTestRunner.class)
public class VideoBonusTest {
    /**
     * Read inside watch to choose which playback listener fires; each run sets it before calling
     * watch.
     */
    private static boolean sFail;

    /** Taps the bonus tile, answers "watch the video", plays the started video; the video's result. */
    static ActivityController<VideoActivity> watch(MainActivity main) {
        PlayGameTest.tile(main.getWindow().getDecorView(), GameType.BONUS_1).performClick();
        AppRun.pump(1000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.pump(500);
        Intent video = PlayGameTest.nextScreen(main);
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        ActivityController<VideoActivity> player = Robolectric.buildActivity(VideoActivity.class, video).setup();
        // The device's playback: once the screen starts its video, it is prepared, then ends or fails.
        ShadowVideoView view = shadowOf((VideoView) player.get().findViewById(R.id.videoView));
        // Waits until the screen has set a video URI and asked the view to start; only then are
        // its listeners in place.
        assertTrue(AppRun.pumpUntil(20000, () -> view.getVideoURIString() != null && view.getCurrentVideoState() == ShadowVideoView.START));
        // Creates a MediaPlayer to pass to the listeners, which take one as an argument.
        MediaPlayer media = MediaPlayer.create(main, Uri.parse(view.getVideoURIString()));
        // Prepared fires first, as on a device, before either the error or the completion.
        view.getOnPreparedListener().onPrepared(media);
        if (sFail) view.getOnErrorListener().onError(media, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        else view.getOnCompletionListener().onCompletion(media);
        assertTrue(AppRun.pumpUntil(2000, player.get()::isFinishing));
        // Passes the video screen's result code and intent to MainActivity as the answer to the
        // intent it started.
        shadowOf(main).receiveResult(video, shadowOf(player.get()).getResultCode(), shadowOf(player.get()).getResultIntent());
        AppRun.pump(1000);
        return player;
    }

    @Test
    public void videoUnlocksBonus() throws Exception {
        Map<String, Object> score = new HashMap<>();
        score.put("player", new GameServer.Pointer("Player", "pDemo"));
        score.put("promotionId", "pTicketRock");
        score.put("score", 900);
        // Each of games d1, d2 and d3 gets 900 points on the same leaderboard row, so MainActivity
        // opens with them already scored.
        for (String game : new String[] {"d1", "d2", "d3"}) score.put(game, 900);
        GameServer.get().save(null, "PromotionLeaderboard", null, score);
        // Saving before sign-in means the first content sync already sees the scores.
        MainActivity main = T6App.signedInMain("pTicketRock");

        sFail = true; // the video will not play
        ActivityController<VideoActivity> failed = watch(main);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(failed.get()).getResultCode());
        assertEquals(main.getString(R.string.error_failed_to_get_video), ShadowToast.getTextOfLatestToast());
        // nextScreen returns null when MainActivity started nothing, so no bonus game followed the
        // failed video.
        assertNull("no bonus game after a failed video", PlayGameTest.nextScreen(main));

        sFail = false;
        // The same MainActivity is used again; the failed attempt must not block a second try.
        ActivityController<VideoActivity> played = watch(main);
        assertEquals(Activity.RESULT_OK, shadowOf(played.get()).getResultCode());
        Intent[] game = new Intent[1];
        // The one-element array lets the lambda keep the intent it found, since a plain local
        // could not be assigned there.
        assertTrue(AppRun.pumpUntil(10000, () -> (game[0] = PlayGameTest.nextScreen(main)) != null));
        assertEquals(CountDownActivity.class.getName(), game[0].getComponent().getClassName());
        assertEquals(GameType.BONUS_1, ((PromotionQuiz) game[0].getSerializableExtra("promotionQuiz")).getGameType());
    }
}
