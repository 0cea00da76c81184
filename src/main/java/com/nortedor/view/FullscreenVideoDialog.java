/*
 * Plays a video full screen in a dialog from a start position in milliseconds and, once closed,
 * tells a listener whether playback reached the end and where it stopped. The static show method
 * fills the fields before calling show(), so onCreate, which runs when the dialog is first shown,
 * can read them to load the video, seek and start. Completion, a tap on the video and back all
 * lead to dismiss. The dismiss listener runs close, which unregisters from the event bus, removes
 * the dialog from the Dialogs registry and reports to the listener. While the dialog is showing,
 * call-state events pause the video during a call and resume it when the line is idle.
 */
package com.nortedor.view;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.nortedor.R;
import com.nortedor.model.FeaturedAction;
import com.nortedor.model.eventbus.CallEvent;
import com.nortedor.util.CommonUtil;
import com.nortedor.util.Dialogs;
import com.nortedor.util.L;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FullscreenVideoDialog extends Dialog {
    public interface OnClosedListener {
        void onClosed(boolean finished, int position);
    }

    /**
     * Start position in milliseconds, set by show and replaced by the current playback position on
     * a tap or back. Completion does not update it, so a finished video reports the position it
     * started from.
     */
    private int mPosition;
    private boolean mFinished;
    private String mVideoUri;
    private CharSequence mTitle;
    private FeaturedAction mFeaturedAction;
    private OnClosedListener mOnClosedListener;

    private VideoView mVideoView;

    public FullscreenVideoDialog(Context context) {
        super(context, R.style.AppTheme_FullScreen);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_fullscreen_featured_video);

        mVideoView = findViewById(R.id.videoView);
        mVideoView.setVideoURI(Uri.parse(mVideoUri));
        // The seek waits for the prepared callback. On API 26 and above, SEEK_CLOSEST lands on the
        // exact position rather than on a nearby sync frame.
        mVideoView.setOnPreparedListener(mediaPlayer -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                mediaPlayer.seekTo(mPosition, MediaPlayer.SEEK_CLOSEST);
            else
                mediaPlayer.seekTo(mPosition);

            mVideoView.start();
        });
        mVideoView.setOnCompletionListener(mediaPlayer -> {
            // Set before dismiss so that close, which runs from the dismiss listener, reports
            // finished as true.
            mFinished = true;
            dismiss();
        });
        // A tap records the current position, as back does, then closes the dialog.
        mVideoView.setOnClickListener(v -> {
            mPosition = mVideoView.getCurrentPosition();
            dismiss();
        });

        TextView textTitle = findViewById(R.id.textTitle);
        textTitle.setText(mTitle);

        TextView textAction = findViewById(R.id.textAction);
        if (mFeaturedAction == null) {
            textAction.setVisibility(View.GONE);
        } else {
            textAction.setText(mFeaturedAction.getTitle());
            textAction.setOnClickListener(v -> {
                // The dialog itself is passed as the DialogInterface, with -1 as the which
                // argument.
                mFeaturedAction.getOnClickListener().onClick(FullscreenVideoDialog.this, -1);
            });
        }

        // Every way of closing ends here, including a dismiss called from outside the dialog, so
        // the listener always gets its callback.
        setOnDismissListener(dialogInterface -> close());

        EventBus.getDefault().register(this);
    }

    @Override public void onBackPressed() {
        // Back, like a tap on the video, records the current position before closing.
        mPosition = mVideoView.getCurrentPosition();
        super.onBackPressed();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallEvent(CallEvent callEvent) {
        if (!isShowing())
            return;

        // Idle resumes playback; any other call state, such as ringing or off-hook, pauses it.
        if (callEvent.getState() == TelephonyManager.CALL_STATE_IDLE)
            resume();
        else
            pause();
    }

    private void pause() {
        try {
            mVideoView.pause();
        } catch (Exception e) {
            L.w(e);
        }
    }

    private void resume() {
        try {
            // After a call, playback restarts only when the activity is in the foreground.
            if (CommonUtil.isActivityInForeground(getContext()))
                mVideoView.start();
        } catch (Exception e) {
            L.w(e);
        }
    }

    private void close() {
        EventBus.getDefault().unregister(this);
        Dialogs.remove(this);
        mOnClosedListener.onClosed(mFinished, mPosition);
    }

    /**
     * The fields must be assigned before dialog.show(), because onCreate reads them during that
     * call.
     */
    public static void show(Context context, String videoUri, int position, CharSequence title, FeaturedAction action, OnClosedListener onClosedListener) {
        FullscreenVideoDialog dialog = new FullscreenVideoDialog(context);
        dialog.mVideoUri = videoUri;
        dialog.mPosition = position;
        dialog.mTitle = title;
        dialog.mFeaturedAction = action;
        dialog.mOnClosedListener = onClosedListener;
        dialog.show();
        Dialogs.add(dialog);
    }
}
