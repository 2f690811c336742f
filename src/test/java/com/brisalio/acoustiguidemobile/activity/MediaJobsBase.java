package com.brisalio.acoustiguidemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.views.StopBaseView;
import com.brisalio.acoustiguidemobile.views.StopGridView;
import com.brisalio.acoustiguidemobile.views.TourCardCoverView;
import com.brisalio.acoustiguidemobile.views.TourIntroTourButton;
import com.brisalio.autour.AppRunner;


import contentserver.ContentServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Reaches a tour's stop as a user does: home card, tour overview, tour grid, stop tile. Each media
 * job has its own test class, since the app keeps its state in static fields (one start a JVM).
 */
public abstract class MediaJobsBase {
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        server = AppRunner.startServer();
        // The device's decoder: every file the app hands to a MediaPlayer is a 5 s track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Starts the app and taps its way to the stop tile of the given title in the first tour. */
    static Activity openStop(String title) throws Exception {
        return openStop(startApp(), title);
    }

    static HomeActivity startApp() throws Exception {
        AppRunner.launch();
        HomeActivity home = AppRunner.runUntil(HomeActivity.class, 60000);
        assertNotNull("home", home);
        return home;
    }

    static Activity openStop(HomeActivity home, String title) throws Exception {
        find(root(home), TourCardCoverView.class).get(0).performClick();
        TourIntroActivity intro = AppRunner.runUntil(TourIntroActivity.class, 5000);
        assertNotNull("tour overview", intro);
        find(root(intro), TourIntroTourButton.class).get(0).findViewById(R.id.container).performClick();
        TourActivity tour = AppRunner.runUntil(TourActivity.class, 5000);
        assertNotNull("tour", tour);
        // The grid fills in its tiles as they come into view: scroll down until the tile shows.
        for (int i = 0; i < 20; i++) {
            for (StopGridView tile : find(root(tour), StopGridView.class))
                if (tile.isShown() && AppRunner.visibleTexts(tile).toString().contains(title)) {
                    tile.performClick();
                    return AppRunner.runUntil(Activity.class, 5000);
                }
            for (StopBaseView grid : find(root(tour), StopBaseView.class))
                if (grid.isShown())
                    grid.scrollBy(0, grid.getHeight() / 2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        throw new AssertionError("no tile " + title);
    }

    static byte[] get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
