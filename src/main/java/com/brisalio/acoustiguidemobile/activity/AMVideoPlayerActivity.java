/*
 * Plays one video file whose id comes from the start intent. A spinner shows until the player is
 * prepared; then playback starts, subtitle tracks are wired into a text view and the custom media
 * controller, and the activity finishes when playback completes. Play and pause callbacks bracket
 * a viewing session. The first play records the duration and sets started. Pause, back or
 * completion then logs one Flurry event with the position reached and its percentage, and resets
 * started so the next play opens a new session.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.CaptioningManager;
import android.widget.ProgressBar;

import com.flurry.android.FlurryAgent;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.controller.AMMediaController;
import com.brisalio.acoustiguidemobile.data.Flurry;
import com.brisalio.acoustiguidemobile.theme.ThemedTextView;
import com.brisalio.acoustiguidemobile.views.AMVideoView;
import com.brisalio.acoustiguidemobile.views.StopSectionView;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.autour.db.Stop;

import java.util.Locale;
import java.util.Map;

public class AMVideoPlayerActivity extends ActivityBase implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, AMVideoView.PlayPauseListener{

    private AMVideoView videoView;
    private ThemedTextView videoSubtitle;

    /**
     * Intent key that carries the media id from start to onCreate.
     */
    private static final String EXTRA_VIDEO_ID = "EXTRA_VIDEO_ID";
    private long videoId;

    private ProgressBar progressBar;

    private Uri videoUri;
    private AMMediaController mediaController;

    private String videoName = "";
    /**
     * When true, the logged position is the recorded duration rather than the view's current
     * position.
     */
    private boolean isVideoFinishPlaying = false;
    /**
     * Duration captured at the first play of a session; it is the divisor for the reached
     * percentage.
     */
    private int lastVideoDuration = 0;
    private boolean started = false;

    public static void start(Context context, Stop.StopSectionByLanguage section){
        // Sections whose media id is zero or negative are ignored, so the activity never starts
        // without a positive id.
        if (section.media > 0) {
            Intent intent = new Intent(context, AMVideoPlayerActivity.class);
            intent.putExtra(EXTRA_VIDEO_ID, section.media);
            context.startActivity(intent);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_video_player);

        videoView = (AMVideoView)findViewById(R.id.videoView);
        videoSubtitle = (ThemedTextView) findViewById(R.id.videoSubtitle);

        progressBar = (ProgressBar)findViewById(R.id.progressBar);

        // A missing extra yields 0; if Datastore.get_file returns null, nothing is configured and
        // the spinner stays.
        videoId = getIntent().getLongExtra(EXTRA_VIDEO_ID, 0);
        FileVersion videoFile = Datastore.get_file(videoId);

        if(videoFile != null){
            // Keeps only the text after the last slash, e.g. "videos/intro.mp4" gives "intro.mp4";
            // with no slash, lastIndexOf is -1 and the whole name is kept.
            videoName = videoFile.name.substring(videoFile.name.lastIndexOf("/") + 1);
            videoUri = StopActivity.getVideoUri(videoFile);

            // Configure media controller
            mediaController = new AMMediaController(this);
            videoView.setMediaController(mediaController);
            videoView.setPlayPauseListener(this);
            videoView.setOnPreparedListener(this);
            videoView.setOnCompletionListener(this);

            try {

                String scheme = videoUri.getScheme();
                // The URI is set only when it has a scheme; otherwise the view gets no source.
                if (scheme != null) {
                    videoView.setVideoURI(videoUri);
                }

                videoView.setKeepScreenOn(true);
            } catch (Exception e) {
                // Failures while setting up the view are printed and the activity stays open.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        isVideoFinishPlaying = true;
        flurryEndTimedEvent();
        finish();
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        progressBar.setVisibility(View.GONE);
        // Track selection updates views, so it is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                selectTrack(mediaPlayer);
            }
        });
        videoView.start();
        videoView.requestFocus();
        videoView.setKeepScreenOn(true);
    }

    @TargetApi(16)
    private void selectTrack(MediaPlayer mPlayer) {
        // Clears any earlier caption first, so a file without text tracks shows none.
        videoSubtitle.setText(null);
        videoSubtitle.setVisibility(View.GONE);

        // TrackInfo needs API 16; older devices play without subtitles.
        if (Build.VERSION.SDK_INT >= 16) {

            Map<String, Integer> tracks = getTimedTextTracks(mPlayer.getTrackInfo());
            // The caption style, cue listener and controller menu are set up only when at least
            // one timed-text track exists.
            if (!tracks.isEmpty()) {
                applyCaptionStyle();

                mPlayer.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
                    @Override
                    public void onTimedText(final MediaPlayer mediaPlayer, final TimedText text) {
                        // Cues are applied through the activity handler rather than directly in
                        // the player callback.
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // A null or empty cue hides the subtitle view between captions.
                                if (text == null || TextUtils.isEmpty(text.getText())) {
                                    videoSubtitle.setText(null);
                                    videoSubtitle.setVisibility(View.GONE);
                                } else {
                                    videoSubtitle.setText(text.getText());
                                    videoSubtitle.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                });
                // The controller receives the language-name-to-track-index map together with the
                // player.
                mediaController.setTimedTextView(tracks, mPlayer);
            }
        }
    }

    @TargetApi(16)
    private Map<String, Integer> getTimedTextTracks(MediaPlayer.TrackInfo[] trackInfo) {
        // Maps a display language name to the track's index in trackInfo; two tracks with the same
        // language share a key, so the later index wins.
        Map<String, Integer> mTimedTextTracks = Maps.newHashMap();
        if (Build.VERSION.SDK_INT >= 16) {
            for (int i = 0; i < trackInfo.length; ++i) {
                MediaPlayer.TrackInfo track = trackInfo[i];

                if (track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    // The name is rendered in the app language from Datastore, e.g. track "fr"
                    // with app language "en" gives "French".
                    Locale locale = new Locale(track.getLanguage());
                    String language = locale.getDisplayLanguage(new Locale(Datastore.get_language()));

                    // Capitalizes the first letter and lowercases the rest, e.g. "french" becomes
                    // "French".
                    language = language.substring(0, 1).toUpperCase() + language.substring(1).toLowerCase();

                    String name = language;
                    mTimedTextTracks.put(name, i);
                }
            }
        }

        return mTimedTextTracks;
    }

    @TargetApi(19)
    private void applyCaptionStyle() {
        // CaptioningManager needs API 19, and the user's style is applied only if captions are
        // enabled in system settings.
        if (Build.VERSION.SDK_INT >= 19) {
            CaptioningManager captioningManager =
                    (CaptioningManager) getSystemService(Context.CAPTIONING_SERVICE);

            if (captioningManager.isEnabled()) {
                CaptioningManager.CaptionStyle captionStyle = captioningManager.getUserStyle();

                videoSubtitle.setTypeface(captionStyle.getTypeface());
                videoSubtitle.setBackgroundColor(captionStyle.backgroundColor);
                videoSubtitle.setTextColor(captionStyle.foregroundColor);
            }
        }
    }
    
    @Override
    public void onVideoPlay() {
        flurryLogEvent();
    }

    @Override
    public void onVideoPause() {
        flurryEndTimedEvent();
    }

    @Override
    public void onBackPressed() {
        flurryEndTimedEvent();
        super.onBackPressed();
    }
    
    private void flurryLogEvent(){
        if (!started){
            // The duration is read only at the first play of a session; later plays in the same
            // session reuse it.
            lastVideoDuration = videoView.getDuration();
            started = true;
        }        
    }
    
    private void flurryEndTimedEvent(){
        // Nothing is logged without an open session, so a pause after back or completion adds no
        // second event.
        if (started){
            int currentPosition = 0;
            
            if (isVideoFinishPlaying)
                currentPosition = lastVideoDuration;
            else
                currentPosition = videoView.getCurrentPosition();
            
            String reachedIncrementString = StopSectionView.formatReachedString(currentPosition, false);
            
            // Integer percentage: a position of 45000 ms in a 90000 ms video gives 45000*100/90000
            // = 50.
            String reachedPercentageString = StopSectionView.formatReachedString((currentPosition * 100 / lastVideoDuration), true);
            
            ImmutableMap<String, String> flurryParams =  new ImmutableMap.Builder<String, String>()
                    .put(Flurry.FLURRY_EVENT_MEDIA_FILE_PARAM_ID, videoId + "")
                    .put(Flurry.FLURRY_EVENT_MEDIA_FILE_PARAM_NAME, videoName)
                    .put(Flurry.FLURRY_EVENT_MEDIA_FILE_PARAM_LANGUAGE, Datastore.get_language())
                    .put(Flurry.FLURRY_EVENT_MEDIA_FILE_PARAM_TYPE, Flurry.MediaTypes.Video.toString())
                    .put(Flurry.FLURRY_EVENT_MEDIA_FILE_PARAM_PLAY_TIME, StopSectionView.timeString(currentPosition))
                    .put(Flurry.FLURRY_EVENT_MEDIA_FILE_PARAM_DURATION, StopSectionView.timeString(lastVideoDuration))
                    .put(Flurry.FLURRY_EVENT_MEDIA_FILE_PARAM_REACHED_INCREMENT, reachedIncrementString)
                    .put(Flurry.FLURRY_EVENT_MEDIA_FILE_PARAM_REACHED_PERCENTAGE, reachedPercentageString).build();
           
            FlurryAgent.logEvent(Flurry.FLURRY_EVENT_PLAY_MEDIA_FILE, flurryParams);
        }
        // Always reset, so the next play starts a fresh session and re-reads the duration.
        started = false;
    }
}
