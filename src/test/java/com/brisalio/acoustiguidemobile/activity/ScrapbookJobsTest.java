package com.brisalio.acoustiguidemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.test.platform.app.InstrumentationRegistry;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.AMScrapbook;
import com.brisalio.acoustiguidemobile.data.Favorites;
import com.brisalio.acoustiguidemobile.views.StopGridView;
import com.brisalio.autour.AppRunner;
import com.brisalio.autour.db.Datastore;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A visitor's photo (framed, with a sticker) and profile go into the scrapbook, go up to the share server in the
 * background, and the scrapbook is shared by the link the server gave it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScrapbookJobsTest extends ScrapbookJobsBase {

    @Test
    public void photoAndProfileAreKeptUploadedAndSharedByLink() throws Exception {
        server = AppRunner.startServer();
        HomeActivity home = home();
        home.findViewById(R.id.cameraButton).performClick();
        // With the frame and the sticker of the camera config.
        takePhoto(1, 2);
        AppRunner.idle(1000);

        ScrapbookActivity scrapbook = navigate(home, "scrapbook", ScrapbookActivity.class);
        assertTrue(scrapbook.findViewById(R.id.scrapbookGridItems).isShown());
        // A new scrapbook asks for the profile first; then the profile photo.
        type(scrapbook, R.id.scrapbookNameEditText, "Ann", EditorInfo.IME_ACTION_NEXT);
        type(scrapbook, R.id.scrapbookLocationEditText, "Lyon", EditorInfo.IME_ACTION_DONE);
        AppRunner.idle(1000);
        scrapbook.findViewById(R.id.scrapbookAddPhoto).performClick();
        CameraActivity camera = takePhoto();
        shadowOf(scrapbook).receiveResult(camera.getIntent(), shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        AppRunner.idle(1000);

        // Both photos went up, and the last scrapbook sent names them.
        List<String> photos = server.received.get("/api/photo");
        assertEquals(2, photos.size());
        List<String> scrapbooks = server.received.get("/api/scrapbook");
        JSONObject sent = new JSONObject(decoded(scrapbooks.get(scrapbooks.size() - 1)).replaceFirst("^.*?content=", ""));
        assertEquals("Ann", sent.getString("profile_user"));
        assertEquals("Lyon", sent.getString("profile_location"));
        assertEquals(photos.get(0).split(" ")[0], sent.getJSONArray("grid_items").getJSONObject(0).getString("photo_id"));
        assertEquals(photos.get(1).split(" ")[0], sent.getString("profile_image_id"));

        labelled(scrapbook, "Share").performClick();
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT),
                share.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://127.0.0.1:" + server.getPort() + "/scrapbook/s1"));

        // Edit, then the photo's delete button: the scrapbook is empty again.
        scrapbook.findViewById(R.id.editButton).performClick();
        scrapbook.findViewById(R.id.scrapbookGridItems).findViewById(R.id.delete_button).performClick();
        assertTrue(AMScrapbook.currentScrapbook().getGridItems().isEmpty());
        assertEquals(View.VISIBLE, scrapbook.findViewById(R.id.scrapbookEmptyView).getVisibility());

        // A favourite stop joins the grid. Opened from there and made no favourite while the
        // scrapbook waits behind it, it has left the grid on the way back.
        scrapbook.findViewById(R.id.doneButton).performClick();
        Favorites.toggleFavorite(Datastore.getStopById(102L));
        AppRunner.idle(500);
        TourJobsTest.find(scrapbook.getWindow().getDecorView(), StopGridView.class, "Great gallery").performClick();
        StopActivity stop = AppRunner.runUntil(StopActivity.class, 5000);
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(scrapbook);
        stop.findViewById(R.id.favourite).performClick();
        stop.onBackPressed();
        instrumentation.callActivityOnResume(scrapbook);
        assertTrue(AMScrapbook.currentScrapbook().getGridItems().isEmpty());
    }
}
