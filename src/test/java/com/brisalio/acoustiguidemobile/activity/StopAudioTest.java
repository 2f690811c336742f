/*
 * Tests stop audio through the shared AudioController singleton. The first test plays a stop's
 * audio from its page, pauses the activity as the lock screen does, and stops playback with a
 * media-button broadcast. The second test loads a temporary file directly and sets up lock-screen
 * handling. It then checks that a ringing call and a transient loss of audio focus each pause
 * playback.
 */
package com.brisalio.acoustiguidemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.component.AudioController;
import com.brisalio.component.BackgroundMediaHandler;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 17: a stop's audio plays, and plays on under the lock screen, whose buttons control it; a
 * call or another app taking the sound pauses it.
 */
@RunWith(RobolectricTestRunner.class)
public class StopAudioTest extends MediaJobsBase {
    @Test
    public void stopAudioPlaysAndKeepsPlayingOnTheLockScreenWithItsControls() throws Exception {
        // openStop comes from MediaJobsBase and opens the stop by its title.
        StopActivity stop = (StopActivity) openStop("Entrance hall");
        View play = stop.findViewById(R.id.player_playpause);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        assertTrue(AudioController.get().isPlaying());
        assertEquals(5000, AudioController.get().getDuration());

        // The power key locks the screen: the audio plays on, the lock screen's buttons control it.
        stop.onKeyDown(KeyEvent.KEYCODE_POWER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POWER));
        // Only onPause is called, not onStop, matching a screen lock while the activity is still
        // alive.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(stop);
        assertTrue(AudioController.get().isPlaying());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        // The broadcast is handled on the main looper, so it is idled before playback is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AudioController.get().isPlaying());
        // Unlocked, the app is back in front and takes the lock screen's controls away.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(stop);
    }

    @Test
    public void aRingingCallOrALossOfAudioFocusPausesTheAudio() throws Exception {
        // The second test runs without any activity, driving the controller and the media handler
        // directly.
        Application app = RuntimeEnvironment.getApplication();
        AudioController audio = AudioController.get();
        // The temp file is empty; loadPlayer must still report success so that startPlayer has a
        // track.
        assertTrue(audio.loadPlayer(File.createTempFile("track", ".mp3")));
        // The handler registered here is the one that reacts to call state and focus changes;
        // cleanup in finally undoes it even when an assertion fails.
        BackgroundMediaHandler.init(app, BackgroundMediaHandler.HANDLER_LOCKSCREEN_CONTROLS, "Sample");
        try {
            audio.startPlayer();
            // The shadow TelephonyManager reports a ringing call, and idling the main looper
            // delivers it to listeners.
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(audio.isPlaying());

            // Playback is restarted so that the focus check starts from playing.
            audio.startPlayer();
            AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
            // The listener is taken from the last focus request the shadow AudioManager recorded,
            // so startPlayer must have requested focus for this line to work.
            shadowOf(audioManager).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
            assertFalse(audio.isPlaying());
        } finally {
            // The handler is cleaned up before the player is unloaded, in that order.
            BackgroundMediaHandler.cleanup();
            audio.unloadPlayer();
        }
    }
}
