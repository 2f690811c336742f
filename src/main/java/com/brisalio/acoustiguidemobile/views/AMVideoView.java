package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that tells a listener when playback starts or pauses, whether from the media
 * controller or from code.
 */
public class AMVideoView extends VideoView {

    public interface PlayPauseListener {
        void onVideoPlay();

        void onVideoPause();
    }

    private PlayPauseListener playPauseListener;

    public AMVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayPauseListener(PlayPauseListener listener) {
        playPauseListener = listener;
    }

    @Override
    public void start() {
        super.start();
        if (playPauseListener != null) {
            playPauseListener.onVideoPlay();
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (playPauseListener != null) {
            playPauseListener.onVideoPause();
        }
    }
}
