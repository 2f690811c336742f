/*
 * Checks that the home menu's video entry and a stop's video section each open a player whose
 * VideoView points at the stored file, then starts playback by firing the prepared callback by
 * hand. Once the file is deleted, the stop's player must use a server blob URL instead, and the
 * test checks that URL answers a byte-range request with the matching slice of the original file.
 */
package com.brisalio.acoustiguidemobile.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.views.StopSectionButton;
import com.brisalio.autour.AppRunner;
import com.brisalio.autour.Project;
import com.brisalio.autour.VideoPlayerActivity;
import com.brisalio.autour.db.Datastore;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

/**
 * Job 18: the home menu's video and a stop's video section open a player on the stored file; a
 * video not on the device is streamed from the content server.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoTest extends MediaJobsBase {
    @Test
    public void menuVideoAndVideoSectionPlayTheStoredFile() throws Exception {
        HomeActivity home = startApp();
        home.findViewById(R.id.menuBtn).performClick();
        ViewGroup rows = home.findViewById(R.id.menu_list);
        // Clicks every row whose title matches. A row without a home_menu_title view would throw
        // here.
        for (int i = 0; i < rows.getChildCount(); i++)
            if ("Gallery film".equals(((TextView) rows.getChildAt(i).findViewById(R.id.home_menu_title)).getText().toString()))
                rows.getChildAt(i).performClick();
        VideoPlayerActivity film = AppRunner.runUntil(VideoPlayerActivity.class, 5000);
        assertNotNull("menu video player", film);
        // Checks the first VideoView found under the activity's root view.
        played(shadowOf(find(root(film), VideoView.class).get(0)));
        film.finish();

        StopActivity stop = (StopActivity) openStop(home, "Great gallery");
        stop.findViewById(R.id.footer_section_more).performClick();
        // Index 1 is the stop's second section button, the video section.
        find(root(stop), StopSectionButton.class).get(1).performClick();
        stop.findViewById(R.id.player_playpause).performClick();
        AMVideoPlayerActivity player = AppRunner.runUntil(AMVideoPlayerActivity.class, 5000);
        assertNotNull("video player", player);
        played(shadowOf((VideoView) player.findViewById(R.id.videoView)));
        player.finish();

        // Not on the device: the player streams it from the content server, which serves it in parts.
        byte[] bytes = Files.readAllBytes(Datastore.getFile("great-gallery.mp4").toPath());
        assertTrue(Datastore.getFile("great-gallery.mp4").delete());
        stop.findViewById(R.id.player_playpause).performClick();
        AMVideoPlayerActivity streaming = AppRunner.runUntil(AMVideoPlayerActivity.class, 5000);
        String url = shadowOf((VideoView) streaming.findViewById(R.id.videoView)).getVideoURIString();
        assertEquals(Project.SERVER_ADDRESS + "/api/3.0/blob/221/1", url);
        HttpURLConnection part = (HttpURLConnection) new URL(url).openConnection();
        // HTTP ranges are inclusive, so bytes 100 to 199 are 100 bytes. A 206 status means partial
        // content, and copyOfRange(100, 200), whose end index is exclusive, takes the same slice.
        part.setRequestProperty("Range", "bytes=100-199");
        assertEquals(206, part.getResponseCode());
        assertArrayEquals(Arrays.copyOfRange(bytes, 100, 200), part.getInputStream().readAllBytes());
    }

    /** The video view is on the stored file and plays once the device has it ready. */
    private static void played(ShadowVideoView video) throws Exception {
        // The URI's path is read as a local file and compared byte for byte with the source in
        // stubs.
        Uri uri = Uri.parse(video.getVideoURIString());
        assertArrayEquals(Files.readAllBytes(new File("stubs/content/bundles/core/files/great-gallery.mp4").toPath()),
                Files.readAllBytes(new File(uri.getPath()).toPath()));
        // The shadow never prepares on its own. Calling the listener with a new MediaPlayer
        // simulates readiness, and idling the main looper runs whatever that callback posts.
        video.getOnPreparedListener().onPrepared(new MediaPlayer());
        shadowOf(Looper.getMainLooper()).idle();
        // START means the view's start() was called.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }
}
