/*
 * Answers app-wide questions about tours, stops, site maps and beacons: feature flags and numbers
 * read from tag strings through TagParser, purchase and download status, item counts, map corner
 * coordinates, beacon lookup and view theming. Stop visit flags and auto-trigger flags are kept
 * through two preference interfaces, keyed by ids plus the device's current locale, so each locale
 * reads its own set of flags. Newly recorded visits are pushed to registered VisitedListener
 * objects. All state is static, including the current quiz id and a shared regex Matcher, so every
 * caller in the process sees the same values.
 */
package com.brisalio.acoustiguidemobile.data;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.brisalio.autour.Autour;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.Bundle;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.LookupHandler;
import com.brisalio.autour.db.SiteMap;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.component.GeoUtil;
import com.brisalio.network.DownloadSet;
import com.brisalio.util.Debug;
import com.brisalio.util.InAppProduct;
import com.brisalio.util.Preferences;
import com.brisalio.util.TagParser;
import com.brisalio.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, so it is used without creating an instance.
 */
public class TourData {
    /**
     * Process-wide quiz selection, written by setCurrentQuiz; 0 is also what getFirstQuizId
     * returns when it finds no titled quiz.
     */
    public static long currentQuizId = 0;

    /**
     * Both methods address a flag by the string built in getLocaleKey; the getter takes the value
     * to return when no flag was stored.
     */
    interface StopVisitStatePref {
        boolean isVisited(boolean defaultValue, String stopIndex);
        void setIsVisited(boolean isTriggered, String stopIndex);
    }

    /**
     * Created once when the class loads and shared by every visit read and write below.
     */
    private static StopVisitStatePref pref = Preferences.create(StopVisitStatePref.class);

    /**
     * Like StopVisitStatePref, but keyed by tour and stop together through
     * getAutoTriggerLocaleKey.
     */
    interface AutoTriggerStatePref {
        boolean isStopTriggered(boolean defaultValue, String stopIndex);
        void setIsStopTriggered(boolean isTriggered, String stopIndex);
    }
    private static AutoTriggerStatePref autoTriggerStatePref = Preferences.create(AutoTriggerStatePref.class);

    /**
     * Only ever stores true; the flags are cleared as a whole through deleteAutoTriggerPref.
     */
    public static void setStopTriggerState(long tourId, long stopId){
        autoTriggerStatePref.setIsStopTriggered(true, getAutoTriggerLocaleKey(tourId,stopId));
    }
    /**
     * Reads false when the pair was never triggered under the current locale.
     */
    public static boolean wasStopTriggered(long tourId, long stopId){
        return autoTriggerStatePref.isStopTriggered(false, getAutoTriggerLocaleKey(tourId,stopId));
    }

    /**
     * Writes only when the flag is still false, so listeners hear of a stop once per locale key;
     * for example a second call for stop 42 under locale en_US finds "42_en_US" already set and
     * does nothing.
     */
    public static void setStopVisitState(long stopID){
        if(!pref.isVisited(false, getLocaleKey(stopID))) {
            pref.setIsVisited(true, getLocaleKey(stopID));

            // If the update is truly newly-visited, broadcast the visit.
            for (VisitedListener listener : new ArrayList<VisitedListener>(visitedListeners)) {
                // The loop walks a copy of the list, so a listener that removes itself or
                // registers another during the callback does not disturb the iteration.
                listener.onStopVisited(stopID);
            }
        }
    }

    public static boolean wasStopVisited(long stopID){
        return pref.isVisited(false, getLocaleKey(stopID));
    }

    public interface VisitedListener {
        void onStopVisited(long stopID);
    }

    /**
     * Kept in ArrayList order; a listener added twice is called twice, and remove drops only one
     * occurrence.
     */
    private static final List<VisitedListener> visitedListeners = new ArrayList<VisitedListener>();

    public static void addStopVisitedListener(VisitedListener listener) {visitedListeners.add(listener);}
    public static void removeStopVisitedListener(VisitedListener listener) {visitedListeners.remove(listener);}

    /**
     * Tours for which this is false are skipped by mapTourForStopId.
     */
    public static boolean tourIsShowOnMap(Tour tour){
        return new TagParser().boolValueForTag(tour.tags, "show_on_map", true, true);
    }

    /**
     * Without the OnlineMapOrGPS permission the result is false whatever the map's "gps" tag says,
     * so GPS behaviour stays off until permission is granted.
     */
    public static boolean isGPSMap(SiteMap siteMap){
        if(PermissionUtil.checkSelfPermissions(Autour.getActivityContext(), PermissionUtil.Type.OnlineMapOrGPS) == false){
            return false;
        }
        return new TagParser().boolValueForTag(siteMap.tags, "gps");
    }

    /**
     * Same permission rule as isGPSMap, applied to the tour's "gps" tag.
     */
    public static boolean isGPSTour(Tour tour){
        if(PermissionUtil.checkSelfPermissions(Autour.getActivityContext(), PermissionUtil.Type.OnlineMapOrGPS) == false){
            return false;
        }
        return new TagParser().boolValueForTag(tour.tags, "gps");
    }

    /**
     * Needs the Beacons permission first; only then is the "beacons" tag consulted.
     */
    public static boolean isBeaconifiedTour(Tour tour){
        if(PermissionUtil.checkSelfPermissions(Autour.getActivityContext(), PermissionUtil.Type.Beacons) == false){
            return false;
        }
        return new TagParser().boolValueForTag(tour.tags, "beacons");
    }

    public static boolean isAllowStreamingTour(Tour tour){
        return new TagParser().boolValueForTag(tour.tags, "allow_streaming", true, true);
    }

    public static boolean isMandatoryTour(Tour tour){
        return new TagParser().boolValueForTag(tour.tags, "mandatory", true, true);
    }

    public static boolean isAutoTriggerTour(Tour tour){
        return new TagParser().boolValueForTag(tour.tags, "gps_trigger");
    }

    public static boolean isBeaconAutoTriggerTour(Tour tour){
        return new TagParser().boolValueForTag(tour.tags, "beacon_trigger");
    }

    public static boolean isShareEnabled(Tour tour){
        return new TagParser().boolValueForTag(tour.tags, "share", true, true);
    }

    public static boolean isSharePhotoEnabled(Tour tour){
        return new TagParser().boolValueForTag(tour.tags, "photo_share", true, true);
    }

    /**
     * The three free_iap tags are read separately here and combined per store provider in
     * isTourNeedPurchase.
     */
    public static boolean isIAPFreeOnAndroid(Tour tour){
        return new TagParser().boolValueForTag(tour.tags, "free_iap_android", true, false);
    }

    public static boolean isIAPFreeOnGoogle(Tour tour){
        return new TagParser().boolValueForTag(tour.tags, "free_iap_google", true, false);
    }

    public static boolean isIAPFreeOnWeb(Tour tour){
        return new TagParser().boolValueForTag(tour.tags, "free_iap_web", true, false);
    }

    /**
     * AMConfig's default radius is passed as both fallback values to TagParser, so a tour without
     * the tag gets the configured default.
     */
    public static int getTourAutoTriggerRadiusInDistanceUnit(Tour tour){
        int tourDefaultRadius = AMConfig.getTourTriggerRadiusInDistanceUnit();
        return new TagParser().intValueForTag(tour.tags, "gps_trigger_radius", tourDefaultRadius, tourDefaultRadius);

    }

    /**
     * Converts the tag value to meters only under the imperial unit; for example a tag of 100
     * becomes 100 × 0.3048 = 30.48, while any other unit returns the number unchanged.
     */
    public static double getTourAutoTriggerRadius(Tour tour){
        double tourAutoTriggerRadius = getTourAutoTriggerRadiusInDistanceUnit(tour);
        if(AMConfig.getDistanceUnit() == AMConfig.DistanceUnit.IMPERIAL){
            // Feet to meters.
            tourAutoTriggerRadius *= 0.3048;
        }
        return tourAutoTriggerRadius;
    }

    public static boolean isStopShareEnabled(Stop stop){
        return new TagParser().boolValueForTag(stop.tags, "share", true, true);
    }

    public static boolean isStopSharePhotoEnabled(Stop stop){
        return new TagParser().boolValueForTag(stop.tags, "photo_share", true, true);
    }

    public static boolean isOfflineMapEnabled(Tour tour){
        return new TagParser().boolValueForTag(tour.tags, "offline_map");
    }

    /**
     * Yields an empty string when the tag is absent; callers treat an empty id as a tour with
     * nothing to buy.
     */
    public static String getTourProductID(Tour tour){
        return new TagParser().valueForTag(tour.tags, "product_id", "");
    }

    /**
     * Keeps the order of tour.stops but drops ids that no longer resolve to a Stop and stops for
     * which Util.byLanguage finds no i18n entry.
     */
    public static ArrayList<Long> getTourStopID(Tour tour){
        ArrayList<Long> stopIDs = new ArrayList<>();
        for(Long id : tour.stops){
            Stop stop = Datastore.getStopById(id);
            if(stop != null && Util.byLanguage(stop.i18n) != null){
                stopIDs.add(stop.uid);
            }
        }
        return stopIDs;
    }

    /**
     * A tour with no DownloadSet for the datastore language is reported as not needing a download.
     */
    public static boolean isTourNeedDownload(Tour tour) {
        DownloadSet downloadSet = AutourApp.getTourDownloader().getDownloadSet(tour.uid, Datastore.get_language());
        if(downloadSet != null){
            return !downloadSet.isDownloadComplete();
        }
        return false;
    }

    /**
     * Any progress above zero counts as downloading; a set with zero progress, or no set at all,
     * returns false.
     */
    public static boolean isTourCurrentlyDownloading(Tour tour){
        DownloadSet downloadSet = AutourApp.getTourDownloader().getDownloadSet(tour.uid, Datastore.get_language());
        if(downloadSet != null){
            return downloadSet.getDownloadProgress() > 0;
        }
        return false;
    }

    /**
     * The result is true only when the product id is non-empty, the unlock-all product is not
     * owned, InAppProduct knows the id, the tour is not free on this provider, and the product is
     * not purchased. For example, in unlock-all-only mode a tour tagged with product "x" is
     * checked against unlockAllProductID instead, while a tour with no product id stays free.
     */
    public static boolean isTourNeedPurchase(Tour tour) {
        boolean needPurchase = false;
        // If we just have unlock all products, make that the productID for ALL our tour.
        String productID;
        if(AMConfig.isUnlockAllToursOnly() && !TextUtils.isEmpty(getTourProductID(tour))){
            productID = AMInAppProduct.unlockAllProductID;
        }else{
            productID = getTourProductID(tour);
        }

        // free_iap_android applies on every provider; free_iap_web counts only with the WEB
        // provider and free_iap_google only with any other provider.
        boolean isFreeOnThisPlatform = tour != null &&
                (isIAPFreeOnAndroid(tour) ||
                (BuildConfigUtil.getInAppProductProvider(Autour.getActivityContext()) == BuildConfigUtil.InAppProductProvider.WEB &&
                isIAPFreeOnWeb(tour)) ||
              (BuildConfigUtil.getInAppProductProvider(Autour.getActivityContext()) != BuildConfigUtil.InAppProductProvider.WEB &&
                isIAPFreeOnGoogle(tour)));

        if(!TextUtils.isEmpty(productID)){
            InAppProduct product = InAppProduct.fromID(productID);
            if(!AMInAppProduct.hasUnlockAll()     // Currently we don't have the unlock all product.
                    && (product != null && !isFreeOnThisPlatform)){  // The product exists and isn't free on this platform.
                needPurchase = !product.isPurchased();
            }else{
                needPurchase = false;
            }
        }
        return needPurchase;
    }

    /**
     * Collects ids from tour items of the home model in their listed order; two tours sharing a
     * product id add it twice.
     */
    public static ArrayList<String> allProductIDs(){
        ArrayList<String> productIDs = new ArrayList<>();
        for(AMHomeModel.AMHomeItem item : AMHomeModel.get().allItems()){
            if(item.getType().equals(AMHomeModel.Type.Tour)){
                Tour tour = item.getTour();
                if(tour != null){
                    String productID = new TagParser().valueForTag(tour.tags, "product_id", "");
                    if(!TextUtils.isEmpty(productID)){
                        productIDs.add(productID);
                    }
                }
            }
        }
        return productIDs;
    }

    /**
     * Tours with no product_id tag are left out of the map.
     */
    public static Map<Tour,String> allToursToProductIDMap(){
        Map<Tour, String> result = new HashMap<Tour, String>();
        for(AMHomeModel.AMHomeItem item : AMHomeModel.get().allItems()){
            if(item.getType().equals(AMHomeModel.Type.Tour)){
                Tour tour = item.getTour();
                if(tour != null){
                    String productID = new TagParser().valueForTag(tour.tags, "product_id", "");
                    if(!TextUtils.isEmpty(productID)){
                        result.put(tour,productID);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Counts both quiz and stop items whose translation has a non-empty title; other item types
     * are ignored. For example items [titled quiz, untitled stop, titled quiz] give 2. The newer
     * items list wins; the legacy quizzes list is read only when items is null or empty.
     */
    public static int getNumberOfItems(Long tourId){
        int numberOfQuizzes = 0;
        Tour tour = Datastore.getVersionById(tourId, Tour.class);
        // A missing tour, or one with neither list, yields 0.
        if(tour == null || (tour.quizzes == null && tour.items == null)){
            return numberOfQuizzes;
        }
        if(tour.items != null && tour.items.size() > 0){
            for(Tour.ItemRef itemRef : tour.items){
                switch (itemRef.type){
                    case "quiz":
                        QuizModel quiz = Datastore.getVersionById(itemRef.object_id, QuizModel.class);
                        if(quiz != null && Util.byLanguage(quiz.i18n) != null &&
                                !TextUtils.isEmpty(Util.byLanguage(quiz.i18n).title)){
                            numberOfQuizzes += 1;
                        }
                        break;
                    case "stop":
                        Stop stop = Datastore.getVersionById(itemRef.object_id, Stop.class);
                        if(stop != null && Util.byLanguage(stop.i18n) != null &&
                                !TextUtils.isEmpty(Util.byLanguage(stop.i18n).title)){
                            numberOfQuizzes += 1;
                        }
                        break;

                }
            }
        }else if(tour.quizzes != null){
            // For backward compatibility purpose...
            for(long quizId: tour.quizzes){
                QuizModel quiz = Datastore.getVersionById(quizId, QuizModel.class);
                if(quiz!= null && Util.byLanguage(quiz.i18n) != null &&
                        !TextUtils.isEmpty(Util.byLanguage(quiz.i18n).title)){
                    numberOfQuizzes +=1;
                }
            }
        }
        return numberOfQuizzes;
    }

    /**
     * Only the first quiz-type item is examined, because the loop breaks after it whether or not
     * it qualifies; if that quiz lacks a titled translation the result stays 0.
     */
    public static long getFirstQuizId(Long tourId){
        long quizId = 0;
        Tour tour = Datastore.getVersionById(tourId, Tour.class);
        if(tour== null || (tour.quizzes == null && tour.items == null)){
            return quizId;
        }
        if(tour.items != null && tour.items.size() > 0){
            for(Tour.ItemRef itemRef : tour.items){
                if(itemRef.type.equals("quiz")){
                    QuizModel quiz = Datastore.getVersionById(itemRef.object_id, QuizModel.class);
                    if(quiz != null && Util.byLanguage(quiz.i18n) != null &&
                            !TextUtils.isEmpty(Util.byLanguage(quiz.i18n).title)){
                        quizId = quiz.uid;
                    }
                    break;
                }
            }
        }else if(tour.quizzes != null){
            // For backward compatibility purpose
            for(long id: tour.quizzes){
                QuizModel quiz = Datastore.getVersionById(id, QuizModel.class);
                if(quiz!= null && Util.byLanguage(quiz.i18n) != null &&
                        !TextUtils.isEmpty(Util.byLanguage(quiz.i18n).title)){
                    quizId = quiz.uid;
                }
                break;
            }
        }
        return quizId;
    }

    /**
     * Overwrites the shared static value read by getCurrentQuizId.
     */
    public static void setCurrentQuiz(long id){
        currentQuizId = id;
    }

    public static long getCurrentQuizId(){
        return currentQuizId;
    }

    /**
     * Expects "latitude" + "x" + "longitude", for example "45.5x-73.6" giving (45.5, -73.6). A
     * missing tag, a value without "x" or a non-numeric part logs a warning and falls back to (0,
     * 0).
     */
    public static GeoUtil.Coordinate getMapTopLeftCoordiante(SiteMap siteMap){
        String topLeftCoordinateString = new TagParser().valueForTag(siteMap.tags, "map_top_left_coordinate", null, null, null);
        GeoUtil.Coordinate coordinate;

        if(topLeftCoordinateString != null && topLeftCoordinateString.contains("x")){
            String[] topLeftCoordinateParts = topLeftCoordinateString.split("x");
            try {
                double latitude = Double.valueOf(topLeftCoordinateParts[0]);
                double longitude = Double.valueOf(topLeftCoordinateParts[1]);
                coordinate = new GeoUtil.Coordinate(latitude,longitude);
            } catch(NumberFormatException e){
                Debug.print("WARNING: Invalid top-left map coordinate: " + topLeftCoordinateString);
                coordinate = new GeoUtil.Coordinate(0.0,0.0);
            }
        }else {
            Debug.print("WARNING: Invalid top-left map coordinate: " + topLeftCoordinateString);
            coordinate = new GeoUtil.Coordinate(0.0,0.0);
        }
        return coordinate;
    }

    /**
     * Same "latitude" + "x" + "longitude" format and (0, 0) fallback as the top-left reader.
     */
    public static GeoUtil.Coordinate getMapBottomRightCoordiante(SiteMap siteMap){
        String bottomRightCoordinateString = new TagParser().valueForTag(siteMap.tags, "map_bottom_right_coordinate", null, null, null);
        GeoUtil.Coordinate coordinate;

        if(bottomRightCoordinateString != null && bottomRightCoordinateString.contains("x")){
            String[] bottomRightCoordinate = bottomRightCoordinateString.split("x");
            try {
                double latitude = Double.valueOf(bottomRightCoordinate[0]);
                double longitude = Double.valueOf(bottomRightCoordinate[1]);
                coordinate = new GeoUtil.Coordinate(latitude,longitude);
            } catch(NumberFormatException e){
                Debug.print("WARNING: Invalid bottom-right map coordinate: " + bottomRightCoordinateString);
                coordinate = new GeoUtil.Coordinate(0.0,0.0);
            }
        }else {
            Debug.print("WARNING: Invalid bottom-right map coordinate: " + bottomRightCoordinateString);
            coordinate = new GeoUtil.Coordinate(0.0,0.0);
        }
        return coordinate;
    }

    /**
     * Returns the first tour, in the order Datastore.toursFromStopId yields them, whose
     * show_on_map flag is set, or null when none is.
     */
    public static Tour mapTourForStopId(long id) {
        Iterable<Tour> tours = Datastore.toursFromStopId(id);

        return Iterables.find(tours, new Predicate<Tour>() {
            @Override
            public boolean apply(Tour tour) {
                return TourData.tourIsShowOnMap(tour);
            }
        }, null);
    }

    /**
     * Inverts beacon-to-stops into stop-to-beacons: a beacon listing stops 1 and 2 appears in both
     * lists, beacons that getBeacon rejects are skipped, and stops with no beacon have no key.
     */
    public static Map<Long,Collection<Beacon>> createStopToBeaconMap(){
        List<Long> beacons = getBeaconIds();

        Map<Long,Collection<Beacon>> result = new HashMap<>();

        for(Long id : beacons){
            Beacon beacon = getBeacon(id);
            if(beacon != null){
                for(Long s : beacon.stopIDs){
                    Collection<Beacon> bs = result.get(s);
                    if(bs == null){
                        bs = new ArrayList<Beacon>();
                        result.put(s, bs);
                    }
                    bs.add(beacon);
                }
            }
        }
        return result;
    }

    /**
     * Reads the datastore's beacon versions as JSON into memory and keeps the "id" of each array
     * element whose "type" is "beacon". A read failure or unparseable JSON leaves the list empty.
     */
    public static List<Long> getBeaconIds(){
        List<Long> beaconIDs = new ArrayList<>();
        // Fetch every beacon in the datastore.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // The 0 and 100 are passed through to the datastore as given.
            Datastore.get_versions_by_type(baos, "beacon", 0, 100);
        } catch (IOException e) {
            e.printStackTrace();
            return beaconIDs;
        }

        // Find the beacon id's.
        ObjectMapper m = new ObjectMapper();
        JsonNode rootNode = null;

        try {
            // Decodes the buffer with the platform's default charset.
            rootNode = m.readValue(baos.toString(), JsonNode.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(rootNode != null){
            for(int i = 0; i < rootNode.size(); ++i) {
                JsonNode node = rootNode.get(i);
                if(node != null){
                    JsonNode typeNode = node.get("type");
                    if(typeNode != null && typeNode.getTextValue().equals("beacon")){
                        JsonNode idNode = node.get("id");
                        if(idNode != null){
                            long id = idNode.getValueAsLong();
                            beaconIDs.add(id);
                        }
                    }
                }
            }
        }
        return beaconIDs;
    }

    /**
     * Parses the stored version with org.json and fills a Beacon through prop_load. It is returned
     * only if its proximityUUID is a full 8-4-4-4-12 hex string; a missing version, bad JSON or
     * any other UUID yields null.
     */
    public static Beacon getBeacon(long uid){
        String beaconData = Datastore.get_version(uid);
        JSONObject jsonBeacon = null;
        if(beaconData != null){
            try {
                jsonBeacon = new JSONObject(beaconData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(jsonBeacon != null){
            Beacon beacon = new Beacon();
            beacon.prop_load(jsonBeacon);
            if(beacon.proximityUUID != null) { // might be null if parsing went wrong ...
                // The Matcher is a single shared object, so locking on it stops concurrent calls
                // from replacing its input between reset and matches.
                synchronized(uuidMatcher) {
                    uuidMatcher.reset(beacon.proximityUUID);
                    boolean matches = uuidMatcher.matches();
                    uuidMatcher.reset();
                    if(matches) {
                        return beacon;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Walks the tree depth-first, theming each child before descending into it; the ViewGroup
     * passed in is not themed itself.
     */
    public static void updateViewsTheme(ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View v = vg.getChildAt(i);
            updateViewTheme(v);
            if (v instanceof ViewGroup) {
                updateViewsTheme((ViewGroup) v);
            }
        }
    }

    /**
     * Tags must be Strings shaped "theme-kind-name" with at least three dash-separated parts; for
     * example "theme-color-primary" sets the background from AMConfig.getThemeColor("primary").
     * "textcolor" requires a TextView and "image" an ImageView, because the view is cast directly.
     */
    private static void updateViewTheme(View v){
        String viewTag = (String) v.getTag();
        if(viewTag != null && viewTag.startsWith("theme-")){
            String[] parts = viewTag.split("-");

            if(parts[1].equalsIgnoreCase("color")){
                v.setBackgroundColor(AMConfig.getThemeColor(parts[2]));
            }else if(parts[1].equalsIgnoreCase("textcolor")){
                TextView textView = (TextView)v;
                textView.setTextColor(AMConfig.getThemeColor(parts[2]));
            }else if(parts[1].equalsIgnoreCase("image")){
                //not handle background image.
                Debug.print("ImageResourcesID=" + AMConfig.getThemeImageId(parts[2]));
                ImageView iv = (ImageView)v;
                iv.setImageResource(AMConfig.getThemeImageId(parts[2]));

            }
        }
    }

    /**
     * Empties, with a synchronous commit, the private SharedPreferences file named after the
     * interface's canonical name, covering every stored key in it.
     */
    public static void deleteVisitStatusPref(Context context) {
        context.getSharedPreferences(StopVisitStatePref.class.getCanonicalName(), context.MODE_PRIVATE).edit().clear().commit();
    }

    public static void deleteAutoTriggerPref(Context context){
        context.getSharedPreferences(AutoTriggerStatePref.class.getCanonicalName(), context.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * Compiled once and started on empty input; matches() must consume the whole string, so
     * "12345678-1234-1234-1234-123456789abc" passes, in either letter case, but surrounding braces
     * or spaces fail.
     */
    private static final Matcher uuidMatcher = Pattern.compile("([0-9a-fA-F]){8}-([0-9a-fA-F]){4}-([0-9a-fA-F]){4}-([0-9a-fA-F]){4}-([0-9a-fA-F]){12}").matcher("");

    /**
     * Builds "id_locale", for example 42 under en_US gives "42_en_US". The locale comes from the
     * application's current configuration, not from Datastore's language.
     */
    private static String getLocaleKey(long id) {
        String languageToLoad  = Autour.getAndroidApplication().getResources().getConfiguration().locale.toString();
        return String.valueOf(id) + "_" + languageToLoad;
    }

    /**
     * Builds "tour_stop_locale", for example "7_42_en_US", so the same stop in two tours keeps
     * separate trigger flags.
     */
    private static String getAutoTriggerLocaleKey(long tourId,long stopId) {
        String languageToLoad  = Autour.getAndroidApplication().getResources().getConfiguration().locale.toString();
        return String.valueOf(tourId) + "_"+ String.valueOf(stopId) + "_" + languageToLoad;
    }

    /**
     * Keeps every datastore tour with at least one bundle for the datastore language, then orders
     * them with TaggedOrdinalComparator.
     */
    public static List<Tour> getDownloadableTours() {
        String language = Datastore.get_language();
        List<Tour> downloadableTours = new ArrayList<>();
        for(Tour tour: Datastore.iterate(new TypeReference<Tour>(){})) {
            List<Bundle> bundles = TourDownloader.bundlesForTour(tour, language);
            if(bundles.size() > 0) {
                downloadableTours.add(tour);
            }
        }
        Collections.sort(downloadableTours, new Datastore.TaggedOrdinalComparator());
        return downloadableTours;
    }

    /**
     * Skips ids that resolve to no tour or to a tour for which Util.byLanguage finds no i18n
     * entry, then sorts like getDownloadableTours.
     */
    public static List<Tour> sortedTours() {
        List<Tour> tours = new ArrayList<>();
        for(long id: Datastore.getTourIds()) {
            Tour tour = Datastore.getTour(id);
            if(tour != null && Util.byLanguage(tour.i18n) != null){
                tours.add(tour);
            }

        }

        Collections.sort(tours, new Datastore.TaggedOrdinalComparator());
        return tours;
    }

    /**
     * Strips "0x" and "#" and adds one "#", so "0xFF8800" becomes "#FF8800" for Color.parseColor.
     * Any exception on the way, including a value parseColor rejects, returns Color.BLACK.
     */
    public static int tourColorByTour(Tour tour){
        try {
            String colorString =  new TagParser().valueForTag(tour.tags, "color", null, null, null).replace("0x", "").replace("#", "");
            return Color.parseColor("#" + colorString);
        } catch (Exception ex) {
            return Color.BLACK;
        }
    }

    public static Tour tourByStop(Stop targetStop) {
        return tourByStop(targetStop, null);
    }

    /**
     * Returns the preferred tour as soon as it appears among the tours whose stops field contains
     * the stop; otherwise picks the lowest "ordinal" tag, keeping the earlier tour on ties, for
     * example ordinals 3, 1, 1 pick the second. A null stop or no matching tour gives null.
     */
    public static Tour tourByStop(Stop targetStop, Tour prefered) {
        Tour bestTour = null;
        if(targetStop != null) {
            List<Tour> tours = LookupHandler.fetch_field("stops", "" + targetStop.uid, Tour.class);
            int bestO = 0;

            for(Tour tour : tours) {
                if(prefered != null && prefered.uid == tour.uid) {
                    return tour;
                }

                int o = new TagParser().intValueForTag(tour.tags, "ordinal");
                if(bestTour == null || o < bestO) {
                    bestTour = tour;
                    bestO = o;
                }
            }
        }
        return bestTour;
    }

    /**
     * True only for a non-null stop whose stop_type is exactly "quiz".
     */
    public static boolean isQuizStop(Stop stop) {
        if(stop == null || TextUtils.isEmpty(stop.stop_type)){
            return false;
        }

        return stop != null && !TextUtils.isEmpty(stop.stop_type) && stop.stop_type.equals("quiz");
    }

    /**
     * True only for a non-null stop whose stop_type is exactly "quiz_question"; a plain "quiz"
     * stop does not count.
     */
    public static boolean isQuestionStop(Stop stop) {
        if(stop == null || TextUtils.isEmpty(stop.stop_type)){
            return false;
        }

        return stop != null && !TextUtils.isEmpty(stop.stop_type) && stop.stop_type.equals("quiz_question");
    }
}
