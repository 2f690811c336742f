/*
 * Each test gets a fresh content store. setUp fills Autour's static application and instance by
 * reflection and starts the Datastore in "en". It then loads snapshot 1 from a hand-built v3
 * bundle, makes it active, and puts the three model JSONs through a writer Datastore before
 * finishing it. Tests read back through Datastore's static getters and lookups, and tearDown stops
 * the Datastore. The bundle's tagging of stop 102 and the tag state that setUp sets decide what
 * stays hidden.
 */
package com.brisalio.autour.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.brisalio.acoustiguidemobile.data.AMAdModel;
import com.brisalio.acoustiguidemobile.data.AMSearchDb;
import com.brisalio.autour.Autour;
import com.brisalio.util.Preferences;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import org.codehaus.jackson.type.TypeReference;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The content store: a snapshot-v3 bundle and model JSON stored as the loader stores them, then
 * read back as the screens read them.
 */
@RunWith(RobolectricTestRunner.class)
public class DatastoreTest {
    /**
     * Lists both stops, image 201 and one quiz item with object 300, the values that the Jackson
     * and prop-load test reads back.
     */
    static final String TOUR = "{\"id\":100,\"version_id\":1,\"type\":\"tour\",\"name\":\"tour-1\",\"tags\":\"\","
            + "\"stops\":[101,102],\"image\":201,\"items\":[{\"type\":\"quiz\",\"object_id\":300}],"
            + "\"i18n\":{\"en\":{\"title\":\"Old town\",\"subtitle\":\"Two stops\",\"description\":\"<p>Intro</p>\"}}}";
    /**
     * Code "7" serves the keypad lookups. The location "Level 1: 10,20" serves the map lookup, the
     * keywords "water" and the section title "Carved basin" serve the keyword search, and the
     * image time "1:05" is read back as 65.
     */
    static final String STOP = "{\"id\":101,\"version_id\":1,\"type\":\"stop\",\"name\":\"stop-1\",\"tags\":\"\","
            + "\"code\":\"7\",\"location\":\"Level 1: 10,20\",\"stop_type\":\"\",\"keywords\":\"water\",\"image\":201,"
            + "\"i18n\":{\"en\":{\"title\":\"The Fountain\",\"sections\":[{\"type\":1,\"media\":201,\"title\":\"Carved basin\","
            + "\"fields\":{\"text1\":\"transcript\"},\"images\":[{\"image_id\":201,\"time\":\"1:05\"}]}]}}}";
    /**
     * Its title holds both words of the last search, yet that search expects no match.
     */
    static final String LOCKED_STOP = "{\"id\":102,\"version_id\":1,\"type\":\"stop\",\"name\":\"stop-2\",\"tags\":\"\","
            + "\"code\":\"8\",\"location\":\"\",\"keywords\":\"\",\"i18n\":{\"en\":{\"title\":\"Treasury fountain\",\"sections\":[]}}}";

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        setStatic("application", app);
        setStatic("instance", Robolectric.buildActivity(Autour.class).get());
        Preferences.setContext(app);
        Datastore.start();
        Datastore.set_language("en");
        // Purchased but not downloaded: the parcel stays locked. This also clears the purchased-tag
        // list that Datastore keeps in a static field from an earlier test.
        Datastore.set_tag_state("premium", Datastore.TagState.PURCHASED);

        // load_snapshot_entries returns false when the bundle can't be loaded, so a malformed
        // bundle fails here rather than in a test.
        assertTrue(Datastore.load_snapshot_entries(1, bundle()));
        Datastore.set_active_snapshot(Datastore.get_snapshot(1));
        // A writer store. Every put comes before finish, and each put_version must report true.
        Datastore store = new Datastore();
        for (String json : new String[] { TOUR, STOP, LOCKED_STOP })
            assertTrue(store.put_version(new JSONObject(json)));
        store.finish();
    }

    @After
    public void tearDown() {
        Datastore.stop();
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field field = Autour.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Tour 100 and stops 101, 102 (the latter tagged with the parcel tag "premium"), file 201. */
    private static byte[] bundle() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(0); out.writeLong(0);
        // The tag list holds one entry, a short length of 7 followed by the 7 bytes of "premium".
        out.writeByte(1); out.writeShort(7); out.writeBytes("premium");
        out.writeByte(1); out.writeByte(0);
        // Item count 4 is three models plus one file; it must match the entries written below and
        // the item_count checked in the first test.
        out.writeInt(4);
        long[] models = { 100, 101, 102 };
        for (long uid : models) {
            out.writeByte(2); out.writeLong(uid); out.writeLong(1); out.writeInt(300);
            // Only stop 102 gets the longer ending, which leaves it hidden while its parcel is
            // merely purchased.
            if (uid == 102) { out.writeByte(1); out.writeByte(0); } else out.writeByte(0);
        }
        out.writeByte(SnapshotItem.TYPE_FILE); out.writeLong(201); out.writeLong(1); out.writeInt(150);
        // Content size 4096 and the final byte 1 are what the first test reads back as
        // content_size and mandatory.
        out.writeByte(0); out.writeInt(4096); out.writeShort(0); out.writeByte(1);
        return bytes.toByteArray();
    }

    @Test
    public void bundleItemsAreVisibleUnlessTheirParcelIsUnpurchased() {
        assertEquals(4, Datastore.get_active_snapshot().item_count);
        SnapshotItem file = Datastore.get_snapshot_item(1, 201);
        assertEquals(SnapshotItem.TYPE_FILE, file.type);
        assertEquals(4096, file.content_size);
        assertEquals(1, file.mandatory);

        assertNotNull(Datastore.getStopById(101));
        assertNull(Datastore.getStopById(102));
        assertNull(Datastore.lookupStopByCode("8"));
        // Once the tag counts as fully downloaded, the same getter returns stop 102.
        Datastore.set_tag_state("premium", Datastore.TagState.FULLY_DOWNLOADED);
        assertEquals("stop-2", Datastore.getStopById(102).name);
    }

    @Test
    public void tourReadsAlikeThroughPropLoadAndJackson() {
        Tour loaded = Datastore.getTour(100);
        Tour mapped = Datastore.getVersionById(100, Tour.class);
        for (Tour tour : new Tour[] { loaded, mapped }) {
            assertEquals(100, tour.uid);
            assertEquals("[101, 102]", tour.stops.toString());
            assertEquals(201, tour.imageId);
            // quizzes stays null even though the JSON has a quiz entry; that entry appears only in
            // items.
            assertNull(tour.quizzes);
            assertEquals(300, tour.items.get(0).object_id);
            assertEquals("Old town", tour.i18n.get("en").title);
        }

        Stop stop = Datastore.getStopById(101);
        assertEquals(201, stop.getImageId());
        Stop.StopSectionByLanguage section = stop.i18n.get("en").sections.get(0);
        assertEquals("transcript", section.fields.text1);
        // "1:05" becomes 1 * 60 + 5 = 65.
        assertEquals(65, section.images.get(0).getTime());
        assertTrue(section.hasTimedSlideshow());
    }

    @Test
    public void lookupFindsStopByKeypadCodeAndItsTour() {
        // "007" finds code "7", so leading zeros are ignored.
        assertEquals(101, Datastore.lookupStopByCode("007").uid);
        assertNull(Datastore.lookupStopByCode("9"));
        assertEquals(100, Datastore.tourFromStopId(101).uid);
        // Registers the "map" lookup before fetch_first uses it. "Level 1" matches stop 101's
        // location "Level 1: 10,20".
        Datastore.registerStopMapLookup();
        assertEquals(101, LookupHandler.fetch_first("map", "Level 1", Stop.class).uid);
    }

    @Test
    public void updateIndexesAndCleansWhileAnExtractorRegistrationHoldsTheLookupMonitor() throws Exception {
        // As the launcher's registerStopMapLookup holds it while it waits for the database that
        // an update's cleanup transaction holds. The test lets go after five seconds, so a
        // blocked update ends too.
        final boolean[] stored = new boolean[1];
        // The one-element array lets the lambda hand its result back, since the lambda can capture
        // only effectively final locals.
        Thread update = new Thread(() -> {
            Datastore store = new Datastore();
            try {
                stored[0] = store.put_version(new JSONObject(STOP.replace("\"version_id\":1", "\"version_id\":2")));
            } catch (Exception e) {
                // The thread ends with stored[0] still false, so the test fails at the stored
                // check.
                throw new RuntimeException(e);
            }
            store.clean_non_active(false);
            store.finish();
        });
        boolean blocked;
        // A class-literal lock is the same monitor that LookupHandler's static synchronized
        // methods take. If the update needed it, join(5000) would return with the thread alive,
        // and blocked would be true.
        synchronized (LookupHandler.class) {
            update.start();
            update.join(5000);
            blocked = update.isAlive();
        }
        update.join();
        assertFalse(blocked);
        assertTrue(stored[0]);
        // The bundle gives stop 101 version 1. After clean_non_active, the version 2 record is not
        // found, while the code lookup still finds the stop.
        assertNull(Datastore.get_version(101, 2));
        assertEquals(101, Datastore.lookupStopByCode("7").uid);
    }

    @Test
    public void mapKeepsItsTouchRegionsThroughTheLoaderStorePath() throws Exception {
        // As DownloadSet.fetchModel stores a fetched map: prop_load, then put_map.
        SiteMap map = new SiteMap();
        // The region text "(10,20,30.5,40,stop-1)" becomes one region with w 30.5, h 40 and link
        // "stop-1".
        map.prop_load(new JSONObject("{\"id\":160,\"version_id\":1,\"type\":\"map\",\"name\":\"ground-floor\","
                + "\"tags\":\"\",\"image\":\"201\",\"touch_regions\":\"(10,20,30.5,40,stop-1)\",\"title\":{},\"i18n\":{}}"));
        Datastore store = new Datastore();
        assertTrue(store.put_map(map));
        store.finish();

        SiteMap loaded = Datastore.get_map(160, 1, false);
        assertEquals(1, loaded.touch_regions.size());
        assertEquals("stop-1", loaded.touch_regions.get(0).link);
        assertEquals(30.5f, loaded.touch_regions.get(0).w, 0f);
        assertEquals(40f, loaded.touch_regions.get(0).h, 0f);
    }

    @Test
    public void keywordSearchFindsStopByAWordOfItsText() {
        // As AutourApp.onInit registers it: the index covers stops and ads.
        Datastore.registerTypeNameOverride("am_advert", new TypeReference<AMAdModel>() {});
        // "fount" matches "Fountain", so a word prefix is enough.
        assertEquals("[101]", Datastore.lazyTextQuery("fount", AMSearchDb.ensureStopAndAdFts0(RuntimeEnvironment.getApplication())).toString());
        // Words from different fields (the section title and the keywords) combine, and case
        // doesn't matter.
        assertEquals("[101]", Datastore.lazyTextQuery("Basin WATER", AMSearchDb.ensureStopAndAdFts0(RuntimeEnvironment.getApplication())).toString());
        assertTrue(Datastore.lazyTextQuery("fountain treasury", AMSearchDb.ensureStopAndAdFts0(RuntimeEnvironment.getApplication())).isEmpty());
    }
}
