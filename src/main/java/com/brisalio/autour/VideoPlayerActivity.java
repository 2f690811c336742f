/*
 * Builds a black full-screen frame holding the VideoView and a centred spinner, then hands the
 * intent's URI to the view with this activity as its prepared, completion and error listener. The
 * spinner stays up until onPrepared reports the media ready; that callback hides it and starts
 * playback, while completion and error both just finish the activity.
 */
package com.brisalio.autour;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

/**
 * Plays the video named by the intent's data: a local file or a stream from the content server.
 * It closes itself when the video ends or can't be played.
 */
public class VideoPlayerActivity extends AutourActivityBase implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    private VideoView videoView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(Color.BLACK);
        videoView = new VideoView(this);
        layout.addView(videoView, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        progressBar = new ProgressBar(this);
        layout.addView(progressBar, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(layout);

        // videoView is assigned before this check, so onPause, which still runs after finish,
        // never meets a null view.
        Uri uri = getIntent().getData();
        if (uri == null)
        {
            finish();
            return;
        }
        videoView.setMediaController(new MediaController(this));
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setKeepScreenOn(true);
        videoView.setVideoURI(uri);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        progressBar.setVisibility(View.GONE);
        videoView.start();
        videoView.requestFocus();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        finish();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        // Returning true marks the error handled, so VideoView shows no error dialog of its own
        // and onCompletion is not called as well.
        finish();
        return true;
    }

    @Override
    protected void onPause()
    {
        videoView.pause();
        super.onPause();
    }
}
