package com.brisalio.acoustiguidemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.views.AdView;
import com.brisalio.acoustiguidemobile.views.ListItemView;
import com.brisalio.acoustiguidemobile.views.SearchBar;
import com.brisalio.acoustiguidemobile.views.StopGridView;
import com.brisalio.acoustiguidemobile.views.TourCardCoverView;
import com.brisalio.autour.AppRunner;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.LoaderTestSupport;
import com.brisalio.autour.db.Datastore;
import com.brisalio.network.DownloadSet;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Finding a stop: browsing "Museum highlights" (tour 100: stops 1-4, the shop ad third in its
 * list) as a grid and a list, searching it, sorting the GPS tour "Garden walk" by distance, and
 * typing a stop's number on the keypad.
 */
@RunWith(RobolectricTestRunner.class)
public class TourJobsTest {
    private ContentServer server;

    @Before
    public void startServer() throws Exception {
        server = AppRunner.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
        closeApp();
    }

    /**
     * The next test starts the app anew, on its own storage; the tour screens of this one are
     * never destroyed, so they must not hear the next test's visits.
     */
    static void closeApp() {
        for (TourActivity tour : opened)
            TourData.removeStopVisitedListener(tour);
        opened.clear();
        if (Datastore.sharedConnection() != null)
            Datastore.stop();
        LoaderTestSupport.finish();
    }

    private static final List<TourActivity> opened = new ArrayList<TourActivity>();

    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root) && root.isShown())
            found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /** The shown view of the type whose texts include the text. */
    static <T extends View> T find(View root, Class<T> type, String text) {
        for (T view : find(root, type))
            if (AppRunner.visibleTexts(view).toString().contains(text))
                return view;
        throw new AssertionError("no " + type.getSimpleName() + " shows " + text);
    }

    static String texts(Activity activity) {
        return AppRunner.visibleTexts(activity.getWindow().getDecorView()).toString();
    }

    /** The home screen that openHighlights started from. */
    static HomeActivity home;

    /** Starts the app and opens the tour as a user does: its home card, then "Take the tour". */
    static TourActivity openHighlights() throws Exception {
        AppRunner.launch();
        home = AppRunner.runUntil(HomeActivity.class, 120000);
        assertNotNull("home screen", home);
        find(home.getWindow().getDecorView(), TourCardCoverView.class, "Museum highlights").performClick();
        TourIntroActivity intro = AppRunner.runUntil(TourIntroActivity.class, 5000);
        assertNotNull("tour overview", intro);
        intro.findViewById(R.id.container).performClick();
        TourActivity tour = AppRunner.runUntil(TourActivity.class, 5000);
        assertNotNull("tour screen", tour);
        opened.add(tour);
        AppRunner.idle(1000);
        return tour;
    }

    static void showTab(TourActivity tour, AMConfig.TourDefaultViews tab) throws Exception {
        for (View button : find(tour.findViewById(R.id.tour_footer_container), View.class))
            if (button.getTag() == tab)
                button.performClick();
        AppRunner.idle(500);
    }

    private static List<String> titles(TourActivity tour) {
        List<String> titles = new ArrayList<String>();
        for (ListItemView row : find(tour.findViewById(R.id.stop_list_view), ListItemView.class))
            titles.add(AppRunner.visibleTexts(row).get(0).replace("\u200e", ""));
        return titles;
    }

    private static List<String> rows(TourActivity tour) {
        List<String> rows = new ArrayList<String>();
        for (View row : find(tour.findViewById(R.id.stop_list_view), View.class))
            if (row instanceof ListItemView || row instanceof AdView)
                rows.add(row instanceof AdView ? "ad" : AppRunner.visibleTexts(row).toString().replace("\u200e", ""));
        return rows;
    }

    private static void search(TourActivity tour, String text) throws Exception {
        find(find(tour.findViewById(R.id.stop_list_view), SearchBar.class).get(0), EditText.class).get(0).setText(text);
        AppRunner.idle(1500);
    }

    @Test
    public void browseTheStopsInGridAndListAndOpenOne() throws Exception {
        TourActivity tour = openHighlights();
        assertEquals(4, find(tour.findViewById(R.id.stop_salon_view), StopGridView.class).size());

        showTab(tour, AMConfig.TourDefaultViews.LIST);
        assertEquals("[[Entrance hall, 1], [Great gallery, 2], ad, [About the museum, 3], [Visiting hours, 4]]", rows(tour).toString());
        find(tour.findViewById(R.id.stop_list_view), ListItemView.class, "Great gallery").performClick();
        StopActivity stop = AppRunner.runUntil(StopActivity.class, 5000);
        assertEquals(102L, stop.getIntent().getLongExtra(StopActivity.EXTRA_STOPID, 0));
    }

    @Test
    public void gpsTourSortsItsStopsByDistance() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.8576);
        here.setLongitude(2.2952);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        AppRunner.launch();
        HomeActivity home = AppRunner.runUntil(HomeActivity.class, 120000);
        // "Garden walk" downloaded as its confirm button does, then opened as its home card does.
        DownloadSet garden = AutourApp.getTourDownloader().getDownloadSet(300, Datastore.get_language());
        garden.queueDownloads();
        for (int i = 0; i < 100 && !garden.isDownloadComplete(); i++)
            AppRunner.idle(200);
        home.startActivity(new Intent(home, TourActivity.class).putExtra("tourid", 300L));
        TourActivity tour = AppRunner.runUntil(TourActivity.class, 5000);
        opened.add(tour);
        AppRunner.idle(1000);
        showTab(tour, AMConfig.TourDefaultViews.LIST);
        assertEquals("[Rose garden, Fountain]", titles(tour).toString());

        tour.findViewById(R.id.sort_button_open).performClick();
        tour.findViewById(R.id.sort_by_distance_button).performClick();
        AppRunner.idle(1500);
        assertEquals("[Fountain, Rose garden]", titles(tour).toString());
    }

    @Test
    public void searchKeepsMatchingStopsAndAdsOrSaysNothingMatched() throws Exception {
        TourActivity tour = openHighlights();
        showTab(tour, AMConfig.TourDefaultViews.LIST);
        search(tour, "shop");
        assertEquals("[ad]", rows(tour).toString());
        search(tour, "gallery");
        assertEquals("[[Great gallery, 2]]", rows(tour).toString());
        search(tour, "dinosaur");
        assertEquals("[]", rows(tour).toString());
        assertEquals(tour.getString(R.string.SEARCH_SORRY_NO_RESULTS_TITLE),
                ((TextView) tour.findViewById(R.id.search_overlay_title)).getText().toString());
        search(tour, "");
        assertEquals(5, rows(tour).size());
    }

    private static void tapDigits(KeypadActivity keypad, String digits) throws Exception {
        for (char digit : digits.toCharArray())
            for (TextView key : find(keypad.getWindow().getDecorView(), TextView.class))
                if (key.getId() != R.id.code && key.getText().toString().equals(String.valueOf(digit)))
                    key.performClick();
        AppRunner.idle(1000);
    }

    @Test
    public void keypadFindsAStopByItsNumber() throws Exception {
        AppRunner.launch();
        HomeActivity home = AppRunner.runUntil(HomeActivity.class, 120000);
        View keypadButton = home.getWindow().getDecorView().findViewWithTag("keypad");
        keypadButton.performClick();
        KeypadActivity keypad = AppRunner.runUntil(KeypadActivity.class, 5000);
        assertNotNull("keypad", keypad);
        // No stop has number 999.
        tapDigits(keypad, "999");
        assertEquals(keypad.getString(R.string.KEYPAD_TEXT_TRY_AGAIN), ((TextView) keypad.findViewById(R.id.result_keypad_text)).getText().toString());
        keypad.findViewById(R.id.clear).performClick();
        tapDigits(keypad, "2");
        View result = null;
        for (View view : find(keypad.getWindow().getDecorView(), View.class))
            if (view.getId() == R.id.result_button && AppRunner.visibleTexts(view).toString().contains("Great gallery"))
                result = view;
        assertNotNull(texts(keypad), result);
        result.performClick();
        StopActivity stop = AppRunner.runUntil(StopActivity.class, 5000);
        assertEquals(102L, stop.getIntent().getLongExtra(StopActivity.EXTRA_STOPID, 0));
    }
}
