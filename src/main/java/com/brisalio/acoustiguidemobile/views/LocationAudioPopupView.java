/*
 * Shows a stop's audio in a location popup and plays it through the shared AudioController. When
 * the popup becomes front, or resumes while front, it registers as the controller's listener and
 * loads the first section's media, either from disk or after an asynchronous download. Position
 * callbacks then update the seek bar and mark the stop visited once a milestone fraction is
 * reached; on finish, they hand the popup to the triggered-stop delegate. Audio events also feed
 * one analytics event per playback: duration is noted on start and the event is logged on the next
 * pause, stop or unload. Pausing or detaching removes the listener.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.common.collect.ImmutableMap;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.data.AudioDownloader;
import com.brisalio.acoustiguidemobile.data.Flurry;
import com.brisalio.acoustiguidemobile.data.LocationPopupManager;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.component.AudioController;
import com.brisalio.util.Util;
import com.brisalio.util.ViewUtils;
import com.brisalio.widget.CheckableImageView;

import java.io.File;

public class LocationAudioPopupView extends LocationPopupView implements View.OnClickListener, AudioDownloader.Listener, AudioController.AudioPlayerPositionListener {

    /**
     * Set by a PAUSED event and cleared after FINISHED; together with the front flag it keeps a
     * paused popup counted as active, so it is not pruned.
     */
    private boolean audioPaused = false;
    private boolean stopLaunched = false;
    /**
     * Latches after the first milestone, so the stop is marked visited only once per popup
     * instance.
     */
    private boolean milestoneComplete = false;

    //flurry
    private long loadedFileID = 0;
    /**
     * Together with loadedFileID, holds the id and bare file name of the loaded media for
     * analytics; both are cleared when loading fails.
     */
    private String loadedFileName = "";
    /**
     * Duration captured on STARTED; a positive value means an analytics event is pending, and it
     * is zeroed once logged.
     */
    private int lastAudioDuration = 0;
    //time to log audio play time when event is finished
    private int isAudioFinishPlaying = 0;


    public LocationAudioPopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }


    public LocationAudioPopupView(Context context, Tour tour, Stop stop) {
        super(context, tour, stop);
        initLayout();
    }


    @Override
    public void makeFront() {
        super.makeFront();
        // Removing first keeps the popup from being registered twice if it is made front again.
        AudioController.get().removeListener(this);
        AudioController.get().addListener(this);
        startPlaying();
    }


    private void initLayout() {
        if (stop != null) {
            ImageView playPauseButtonView = (ImageView) findViewById(R.id.play_pause_btn);
            // Multiplying keeps the icon's shading while tinting it with the tour's color.
            playPauseButtonView.setColorFilter(TourData.tourColorByTour(tour), PorterDuff.Mode.MULTIPLY);
            playPauseButtonView.setOnClickListener(this);

            ((SeekBar) findViewById(R.id.player_seekbar)).setOnSeekBarChangeListener(AudioController.get());
            // The clip drawable shows only the left part of the solid tour color, in proportion to
            // the bar's level, so the fill tracks progress.
            ClipDrawable seekDrawable = new ClipDrawable(new ColorDrawable(TourData.tourColorByTour(tour)), Gravity.LEFT, ClipDrawable.HORIZONTAL);
            ((SeekBar) findViewById(R.id.player_seekbar)).setProgressDrawable(seekDrawable);
        }
    }


    protected void loadAudio(boolean forcePlay ) {
        // Only the first section of the language-matched stop data is played.
        Stop.StopByLanguage i18n = Util.byLanguage(stop.i18n);
        Stop.StopSectionByLanguage section = i18n.sections.get(0);
        File file = Datastore.getFile(section.media);
        if (file != null && file.exists()) {
            loadAudioFile(section.media, file, forcePlay );
        } else {
            // The spinner stays visible until loadAudioFile runs from the downloader callback.
            ViewUtils.viewop(this, R.id.player_loading_spinner).setVisible(true);

            // Download the file.
            AudioDownloader downloader = new AudioDownloader(section.media, forcePlay);
            downloader.addListener(this);
            downloader.start();
        }
    }


    @Override
    public void onAudioFileDownloaded(long audioId, File audioFile, boolean audioForcePlay) {
        loadAudioFile(audioId, audioFile, audioForcePlay);
    }


    private void loadAudioFile(long audioId, File audioFile, boolean forcePlay) {
        TextView dialogText = (TextView)findViewById(R.id.dialog_text);

        Bitmap preview = null;
        // A preview is decoded only when a file exists for the stop's first available image, and
        // it is handed to the manager along with the dialog text.
        File previewFile = Datastore.getFile(StopGridView.getFirstAvilableImageIdForStop(stop));
        if (previewFile != null) {
            preview = BitmapFactory.decodeFile(previewFile.getAbsolutePath());
        }

        // The result of ensureLoaded decides whether the player controls are shown; the spinner is
        // hidden in both cases.
        boolean isLoaded = LocationPopupManager.ensureLoaded(stop.uid, audioFile, forcePlay , dialogText.getText().toString(), preview );
        ViewUtils.viewop(this, R.id.player_loading_spinner).setVisible(false);
        if (isLoaded) {
            ViewUtils.viewop(this, R.id.play_pause_btn).setVisible(true);
            ViewUtils.viewop(this, R.id.progress_bar).setVisible(true);
        } else {
            ViewUtils.viewop(this, R.id.play_pause_btn).setVisible(false);
            ViewUtils.viewop(this, R.id.progress_bar).setVisible(false);
        }

        //flurry
        FileVersion mediaFile = isLoaded ? Datastore.get_file(audioId) : null;
        // Keeps only the part after the last slash, so "a/b/c.mp3" becomes "c.mp3"; a name without
        // a slash is kept whole because lastIndexOf returns -1.
        loadedFileName = mediaFile != null ? mediaFile.name.substring(mediaFile.name.lastIndexOf("/") + 1) : "";
        loadedFileID = isLoaded ? audioId : 0;
    }


    private void setStopMilestoneComplete() {
        // Add this stop to the list of stops in which a milestone was completed.
        if (triggeredStopDelegate != null) {
            triggeredStopDelegate.addMilestoneTriggeredStop(this);
        }

        TourData.setStopVisitState(stop.uid);
    }


    @Override
    protected int getLayoutId() {
        return R.layout.location_audio_popup_view;
    }


    @Override
    protected void gotoStop() {
        // Opens the stop screen with the tour id and the media id of the same first section that
        // loadAudio plays.
        HomeActivity.goToStop(getContext(), stop.uid, Long.valueOf(tour.uid), false, Long.valueOf(Util.byLanguage(stop.i18n).sections.get(0).media));
    }


    @Override
    public void onPause() {
        super.onPause();
        AudioController.get().removeListener(this);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Only the front popup reclaims the controller, and it reloads with forcePlay false,
        // unlike the play button.
        if (isFront) {
            AudioController.get().removeListener(this);
            AudioController.get().addListener(this);
            //loaded audio to play player
            loadAudio(false);
        }
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attach and detach are tied to resume and pause, so listener registration follows whether
        // the popup is in a window.
        onResume();
    }


    @Override
    protected void onDetachedFromWindow() {
        onPause();
        super.onDetachedFromWindow();
    }


    @Override
    protected void onDismiss() {
        // The position is taken before unloadPlayer so a later end-of-event log reports how far
        // playback got.
        isAudioFinishPlaying = AudioController.get().getCurrentPosition();
        AudioController.get().unloadPlayer();
        super.onDismiss();
    }


    public void playPause() {
        // Toggles on the controller's global playing state, not on whether this popup's audio is
        // the one loaded.
        if (AudioController.get().isPlaying()) {
            pause();
        } else {
            play();
        }
    }


    @Override
    public void pause() {
        AudioController audioController = AudioController.get();
        if (audioController.isPlaying()) {
            audioController.pause();
        }
    }


    @Override
    public void play() {
        AudioController audioController = AudioController.get();
        // Pressing play reloads with forcePlay true instead of resuming the controller directly.
        if (!audioController.isPlaying()) {
            loadAudio(true);
        }
    }


    @Override
    public void onClick(View v) {
        playPause();
    }


    @Override
    public void onAudioPositionUpdate(int position, int duration) {
        // The milestone is a resource fraction; with 0.8, for example, a position of 48000 out of
        // 60000 gives 0.8 and marks the stop once.
        float milestone = getResources().getFraction(R.fraction.auto_trigger_popup_media_milestone_complete, 1, 1);
        float percent = ((float) position) / duration;
        if (!milestoneComplete && percent >= milestone) {
            milestoneComplete = true;
            setStopMilestoneComplete();
        }

        postUpdatePlayerUIFromAudio();
    }


    protected void postUpdatePlayerUIFromAudio() {
        // Posting defers the update to the view's message queue, so the views are touched on the
        // UI thread whatever thread the callback arrives on.
        post(new Runnable() {
            @Override
            public void run() {
                AudioController audioController = AudioController.get();
                LocationAudioPopupView.this.updatePlayerUI(audioController.isPlaying(), audioController.getCurrentPosition(), audioController.getDuration());
            }
        });
    }


    protected void updatePlayerUI(boolean playing, int position, int duration) {
        // Progress is a whole percent: 30000 ms out of 120000 gives 25, and a zero duration gives
        // 0 instead of dividing by zero.
        CheckableImageView playPauseBtn = (CheckableImageView) findViewById(R.id.play_pause_btn);
        playPauseBtn.setChecked(playing);
        playPauseBtn.setContentDescription(getResources().getString(playing ? R.string.LABEL_PAUSE : R.string.LABEL_PLAY));

        ((SeekBar) findViewById(R.id.player_seekbar)).setProgress(duration > 0 ? position * 100 / duration : 0);
    }


    @Override
    public void onAudioEvent(AudioController.Event event) {
        //flurry
        switch (event){
            // STARTED only records the duration; the matching event is logged on PAUSED, UNLOADED
            // or STOPPED.
            case STARTED:
                flurryLogEvent();
                break;
            case PAUSED:
            case UNLOADED:
            case STOPPED:
                flurryEndTimedEvent();
                break;
        }
        if(event == AudioController.Event.FINISHED) {
            // The full duration stands in for the play position, so the next end-of-event log
            // reports the whole length as play time.
            isAudioFinishPlaying = lastAudioDuration;
            post(new Runnable() {
                @Override
                public void run() {
                    AudioController.get().unloadPlayer();
                    triggeredStopDelegate.addTriggeredStop(LocationAudioPopupView.this);
                    audioPaused = false;
                }
            });
        } else {
            if (event == AudioController.Event.PAUSED) {
                audioPaused = true;
            }

            // UNLOADED skips the UI refresh; every other non-finish event refreshes the button and
            // seek bar.
            if (event != AudioController.Event.UNLOADED) {
                postUpdatePlayerUIFromAudio();
            }
        }
    }


    private void flurryLogEvent() {
        lastAudioDuration = AudioController.get().getDuration();
    }


    private void flurryEndTimedEvent() {

        // A positive duration means a STARTED event is still unlogged; zeroing both fields
        // afterwards keeps a pause followed by a stop from logging twice.
        if(lastAudioDuration > 0) {
            AudioController audio = AudioController.get();
            // A recorded finish or dismiss position wins over the controller's current one.
            int playTime = isAudioFinishPlaying > 0 ? isAudioFinishPlaying : audio.getCurrentPosition();

            // The reached percentage uses integer division: 45000 ms out of 90000 gives 50.
            ImmutableMap<String, String> params = new ImmutableMap.Builder<String, String>()
                    .put(Flurry.FLURRY_EVENT_MEDIA_FILE_PARAM_ID, "" + loadedFileID)
                    .put(Flurry.FLURRY_EVENT_MEDIA_FILE_PARAM_NAME, loadedFileName)
                    .put(Flurry.FLURRY_EVENT_MEDIA_FILE_PARAM_LANGUAGE, Datastore.get_language())
                    .put(Flurry.FLURRY_EVENT_MEDIA_FILE_PARAM_TYPE, Flurry.MediaTypes.Audio.toString())
                    .put(Flurry.FLURRY_EVENT_MEDIA_FILE_PARAM_PLAY_TIME, StopSectionView.timeString(isAudioFinishPlaying > 0 ? isAudioFinishPlaying : audio.getCurrentPosition()))
                    .put(Flurry.FLURRY_EVENT_MEDIA_FILE_PARAM_DURATION, StopSectionView.timeString(lastAudioDuration))
                    .put(Flurry.FLURRY_EVENT_MEDIA_FILE_PARAM_REACHED_INCREMENT, StopSectionView.formatReachedString(playTime, false))
                    .put(Flurry.FLURRY_EVENT_MEDIA_FILE_PARAM_REACHED_PERCENTAGE, StopSectionView.formatReachedString(playTime * 100 / lastAudioDuration, true))
                    .build();

            FlurryAgent.logEvent(Flurry.FLURRY_EVENT_PLAY_MEDIA_FILE, params);
            lastAudioDuration = 0;
            isAudioFinishPlaying = 0;
        }


    }


    @Override
    protected boolean isActive() {
        // A front popup that is playing or paused counts as active, which keeps it from being
        // pruned from the alert stack.
        return isFront && (AudioController.get().isPlaying() || isAudioPause());
    }


    private boolean isAudioPause() {
        return audioPaused;
    }


    @Override
    protected void startPlaying() {
        // A popup made front starts by loading without forcePlay; play() is the path that forces
        // playback.
        loadAudio(false);
    }

}
