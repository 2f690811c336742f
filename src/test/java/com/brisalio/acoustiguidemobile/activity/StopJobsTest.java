/*
 * Tests a stop's page in the sample tour: opening a stop marks it and its tile as visited, the
 * section footer switches between sections, the zoom screen pages through a section's images, and
 * a favourite stop shows in and is removed from the favourites screen. Each test gets a new
 * content server in setUp. TourJobsTest.closeApp resets the app's static state after each test.
 * JUnit makes a new instance per test, so the tour field starts null each time; openGallery
 * launches the app only when it is still null.
 */
package com.brisalio.acoustiguidemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.Favorites;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.views.StopGridView;
import com.brisalio.acoustiguidemobile.views.StopSectionButton;
import com.brisalio.widget.FileImageView;
import com.brisalio.autour.AppRunner;
import com.brisalio.autour.db.Stop;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * On a stop's page, opened from its tile in "Museum highlights": "Great gallery" is stop 102, an
 * image section with two captioned images, then a video section.
 */
@RunWith(RobolectricTestRunner.class)
public class StopJobsTest {
    /**
     * The content server started fresh for each test in setUp.
     */
    private ContentServer server;
    /**
     * The tour screen; it is set by the first test itself, or by openGallery on its first call.
     */
    private TourActivity tour;

    @Before
    public void setUp() throws Exception {
        server = AppRunner.startServer();
        // The device plays any audio file (Robolectric's player needs to be told).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() {
        server.stop();
        // The app state is reset after the server has stopped, which also unregisters the tour
        // screens TourJobsTest recorded.
        TourJobsTest.closeApp();
    }

    /**
     * Opens stop 102 from its tile on the tour's grid, launching the app and the tour first when
     * no tour screen is held yet.
     */
    private StopActivity openGallery() throws Exception {
        // Reusing the held tour avoids a second app start in the same process.
        if (tour == null)
            tour = TourJobsTest.openHighlights();
        // find throws an AssertionError naming the text when no shown tile contains it.
        TourJobsTest.find(tour.findViewById(R.id.stop_salon_view), StopGridView.class, "Great gallery").performClick();
        StopActivity stop = AppRunner.runUntil(StopActivity.class, 5000);
        assertNotNull("stop page", stop);
        // The idle lets the new page load its sections before callers read it.
        AppRunner.idle(500);
        return stop;
    }

    /** Entrance hall (stop 101: one audio section with its image), which no other test here opens. */
    @Test
    public void stopShowsItsSectionAndTextAndIsMarkedVisited() throws Exception {
        tour = TourJobsTest.openHighlights();
        StopGridView tile = TourJobsTest.find(tour.findViewById(R.id.stop_salon_view), StopGridView.class, "Entrance hall");
        ImageView marker = (ImageView) tile.findViewById(R.id.visit_marker);
        // The marker's drawable is identified by the resource id it was created from, using its
        // shadow.
        assertEquals(R.drawable.unviewed, shadowOf(marker.getDrawable()).getCreatedFromResId());
        tile.performClick();
        StopActivity stop = AppRunner.runUntil(StopActivity.class, 5000);
        AppRunner.idle(500);
        // The full visible text is the failure message; the expected string keeps the U+200E mark
        // that the page puts between header and text.
        assertTrue(TourJobsTest.texts(stop), TourJobsTest.texts(stop).contains("Welcome, \u200eWelcome to the Sample museum."));
        assertFalse(TourJobsTest.find(stop.findViewById(R.id.section_view), FileImageView.class).isEmpty());
        // Opening the page records stop 101 as visited.
        assertTrue(TourData.wasStopVisited(101));
        // The same tile on the tour screen, still open underneath, now shows the visited drawable.
        assertEquals(R.drawable.viewed, shadowOf(marker.getDrawable()).getCreatedFromResId());

        // A stop of two sections: the footer lists them and shows the one picked.
        stop.onBackPressed();
        // openGallery reuses the tour set above instead of launching the app again.
        StopActivity gallery = openGallery();
        // This control opens the footer's list of sections.
        gallery.findViewById(R.id.footer_section_more).performClick();
        AppRunner.idle(500);
        // One StopSectionButton is shown for each of the gallery's two sections.
        assertEquals(2, TourJobsTest.find(gallery.getWindow().getDecorView(), StopSectionButton.class).size());
        TourJobsTest.find(gallery.getWindow().getDecorView(), StopSectionButton.class, "A short film").performClick();
        AppRunner.idle(500);
        assertTrue(TourJobsTest.texts(gallery), TourJobsTest.texts(gallery).contains("A short film"));
    }

    @Test
    public void zoomShowsTheSectionImagesOneByOne() throws Exception {
        StopActivity stop = openGallery();
        // The zoom control on the image section opens ZoomActivity.
        stop.findViewById(R.id.media_control_zoom).performClick();
        ZoomActivity zoom = AppRunner.runUntil(ZoomActivity.class, 5000);
        assertNotNull("zoom screen", zoom);
        AppRunner.idle(500);
        // The counter shows position 1 of the section's two images, with the first caption.
        assertTrue(TourJobsTest.texts(zoom), TourJobsTest.texts(zoom).contains("1 of 2"));
        assertTrue(TourJobsTest.texts(zoom).contains("Paintings hung as in 1900."));
        zoom.findViewById(R.id.next_arrow).performClick();
        AppRunner.idle(500);
        assertTrue(TourJobsTest.texts(zoom), TourJobsTest.texts(zoom).contains("2 of 2"));
        assertTrue(TourJobsTest.texts(zoom).contains("The entrance hall seen from the gallery."));
        // On the last image the next arrow is disabled.
        assertFalse(zoom.findViewById(R.id.next_arrow).isEnabled());
    }

    @Test
    public void favouriteStopIsListedInFavourites() throws Exception {
        // The home menu lists Favourites when the scrapbook is off (as the developer panel sets it).
        AMConfig.overrideProperty(AMConfig.SCRAPBOOK_ENABLED, false);
        // With the override set before the app starts, the home menu built later includes the
        // Favourites row.
        StopActivity stop = openGallery();
        stop.findViewById(R.id.favourite).performClick();
        AppRunner.idle(300);
        // The favourite button's label changes to its selected string.
        assertTrue(TourJobsTest.texts(stop), TourJobsTest.texts(stop).contains(stop.getString(R.string.LABEL_STOP_DETAIL_HEADER_BUTTON_FAVOURITE_SELECTED)));
        // The first favourite of type Stop is the gallery, with uid 102.
        assertEquals(102L, Favorites.listFavorites(Stop.class).get(0).uid);

        // Back on the home screen, the menu's Favourites row.
        stop.onBackPressed();
        // Backing out of the stop and the tour returns to the home screen that openHighlights kept
        // in TourJobsTest.home.
        tour.onBackPressed();
        HomeActivity home = TourJobsTest.home;
        home.findViewById(R.id.menuBtn).performClick();
        home.findViewById(R.id.Favourites).performClick();
        FavouritesActivity favourites = AppRunner.runUntil(FavouritesActivity.class, 5000);
        assertNotNull("favourites screen", favourites);
        AppRunner.idle(500);
        TourJobsTest.find(favourites.getWindow().getDecorView(), StopGridView.class, "Great gallery").performClick();
        StopActivity again = AppRunner.runUntil(StopActivity.class, 5000);
        // The stop opened from the favourites tile is the same stop, 102.
        assertEquals(102L, again.getIntent().getLongExtra(StopActivity.EXTRA_STOPID, 0));

        // Edit, then the tile's delete control: the list is empty.
        again.onBackPressed();
        // Edit mode shows the delete control, which removes the only favourite.
        favourites.findViewById(R.id.edit_button).performClick();
        favourites.findViewById(R.id.delete_button).performClick();
        AppRunner.idle(300);
        assertTrue(Favorites.listFavorites(Stop.class).isEmpty());
        // With no favourites left, the empty view is shown.
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.empty).getVisibility());
    }
}
