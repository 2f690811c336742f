/*
 * Drives the whole app against a local content server that serves a temporary copy of the sample
 * content, editing that copy between steps and sending battery broadcasts to check when fresh
 * content arrives. The copy is made first, so edit and renameTour never touch stubs/content. After
 * each power change, the test runs the main looper so the app can react. It then waits for the
 * home screen and reads its visible texts. The server is stopped in finally, whatever the outcome.
 */
package com.brisalio.autour.loader;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.autour.AppRunner;

import contentserver.ContentServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.stream.Stream;

/**
 * Automatic content updates: a bundle changed on the content stand-in is fetched when the device
 * starts charging, and again when the update period while not charging comes round; each time
 * the app restarts on the new content.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoUpdateTest {
    /**
     * Root of the temporary copy. The test sets it before any edit or renameTour call, since both
     * resolve their paths against it.
     */
    private Path content;

    @Test
    public void changedBundleIsFetchedOnChargeAndOnSchedule() throws Exception {
        content = copy(new File("stubs/content").toPath());
        // Turns on updates at charging start before the server starts, so the app's first fetch of
        // application.json already carries the flag; edit fails the test if the original text is
        // missing.
        edit("application.json", "\"update_on_start_charge\": false", "\"update_on_start_charge\": true");
        ContentServer server = AppRunner.startServer(content.toString());
        try {
            AppRunner.launch();
            assertShows(AppRunner.runUntil(HomeActivity.class, 60000), "Museum highlights");
            // Reports an unplugged state first, so the later power(true) follows a not-charging
            // state.
            power(false);

            // Plugged in: the update fetches the changed bundle (and the new period).
            renameTour("Museum highlights", "Museum treasures");
            // Adds a new key in front of auto_update, giving the not-charging update period the
            // string "1"; it is fetched with this charging update, so it governs the next update
            // while unplugged.
            edit("application.json", "\"auto_update\"", "\"update_period_when_not_charging\": \"1\", \"auto_update\"");
            power(true);
            assertShows(AppRunner.runUntil(HomeActivity.class, 60000), "Museum treasures");

            // Unplugged, the next update comes a minute later.
            renameTour("Museum treasures", "Museum gems");
            power(false);
            // Moves the main looper's clock two minutes ahead, past the one-minute period, so any
            // update task scheduled for that time runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
            assertShows(AppRunner.runUntil(HomeActivity.class, 60000), "Museum gems");
        } finally {
            server.stop();
        }
    }

    /**
     * The message is the list of visible texts, so a failure shows what the home screen displayed
     * instead.
     */
    private static void assertShows(HomeActivity home, String text) {
        assertNotNull(home);
        String texts = AppRunner.visibleTexts(home.getWindow().getDecorView()).toString();
        assertTrue(texts, texts.contains(text));
    }

    private static void power(boolean plugged) {
        // Sticky, so a receiver registered later for ACTION_BATTERY_CHANGED still gets the last
        // state; EXTRA_PLUGGED is BATTERY_PLUGGED_AC when plugged and 0 otherwise.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0));
        // Runs the queued main-looper work, so receivers have handled the broadcast before the
        // test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new version of the home model, with the tour's card under another title. */
    private void renameTour(String from, String to) throws Exception {
        edit("bundles/core/170-home.json", from, to);
        Path path = content.resolve("bundles/core/170-home.json");
        JSONObject home = new JSONObject(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
        // Bumps version_id by one (say 5 to 6), so the changed model counts as a newer version
        // than the one stored on the device.
        home.put("version_id", home.getLong("version_id") + 1);
        Files.write(path, home.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void edit(String file, String from, String to) throws Exception {
        Path path = content.resolve(file);
        String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        // Checking that the old text is present stops a replace that changed nothing from passing,
        // for example after an earlier step already rewrote it; replace changes every occurrence.
        assertTrue(file + ": " + from, text.contains(from));
        Files.write(path, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    private static Path copy(Path source) throws Exception {
        Path copy = Files.createTempDirectory("content");
        try (Stream<Path> files = Files.walk(source)) {
            // Files.walk yields each directory before its contents, so directories exist before
            // their files are copied. The root maps to the temp directory itself, which already
            // exists, hence REPLACE_EXISTING. The cast lets the stream feed a for loop.
            for (Path file : (Iterable<Path>) files::iterator)
                Files.copy(file, copy.resolve(source.relativize(file).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        return copy;
    }
}
