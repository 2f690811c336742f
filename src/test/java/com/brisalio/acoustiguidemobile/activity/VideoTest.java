package com.brisalio.acoustiguidemobile.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.widget.VideoView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.views.StopSectionButton;
import com.brisalio.autour.AppRunner;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

/** Job 18: a stop's video section opens the video player, which plays the stored file. */
@RunWith(RobolectricTestRunner.class)
public class StopVideoTest extends MediaJobsBase {
    @Test
    public void videoSectionOpensThePlayerOnTheStoredFile() throws Exception {
        StopActivity stop = (StopActivity) openStop("Great gallery");
        stop.findViewById(R.id.footer_section_more).performClick();
        find(root(stop), StopSectionButton.class).get(1).performClick();
        stop.findViewById(R.id.player_playpause).performClick();
        AMVideoPlayerActivity player = AppRunner.runUntil(AMVideoPlayerActivity.class, 5000);
        assertNotNull("video player", player);
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.videoView));
        Uri uri = Uri.parse(video.getVideoURIString());
        assertArrayEquals(Files.readAllBytes(new File("stubs/content/bundles/core/files/great-gallery.mp4").toPath()),
                Files.readAllBytes(new File(uri.getPath()).toPath()));
        // Once the device has it ready, it plays.
        video.getOnPreparedListener().onPrepared(new MediaPlayer());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }
}
