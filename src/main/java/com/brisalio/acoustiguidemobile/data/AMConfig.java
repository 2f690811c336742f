/*
 * Holds the app's configuration as static state and answers typed lookups against it. It reads
 * config.json, theme.json and sharing.json from the datastore's assets/json folder into static
 * JSONObjects. Each getBool, getString, getInt or getDouble call checks the runtime override map
 * first, then the loaded config, then returns the caller's default; any parse, cast or null
 * failure is printed and swallowed. Config strings become enum constants through enumFromString,
 * which falls back to each enum's getDefault. Until loadAppConfigFile and loadAppThemeFile
 * succeed, config and theme are null, so every lookup returns its default. Sharing text is re-read
 * from disk on each lookup.
 */
package com.brisalio.acoustiguidemobile.data;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.common.collect.ImmutableList;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.activity.DeveloperActivity;
import com.brisalio.autour.Autour;
import com.brisalio.autour.db.Application;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Device;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.component.AssetTypeface;
import com.brisalio.component.RichTextUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AMConfig {

    /**
     * Reaches getDefault through the first constant, because getDefault is an instance method.
     * Every enum here returns a fixed constant from it, so which constant is used does not matter.
     * An enum with no constants would throw ArrayIndexOutOfBoundsException here.
     */
    public static <T extends Enum & IAMConfigEnum<T>> T defaultEnumValue(Class<T> enumType) {
        return enumType.getEnumConstants()[0].getDefault();
    }

    /**
     * Matches against getName, the config spelling, not Enum.name(), and ignores case. For
     * example, "Satellite" resolves to MapTypes.SATELLITE, while null or an unknown string such as
     * "terrain" resolves to MapTypes.MAP through the default.
     */
    public static <T extends Enum & IAMConfigEnum<T>> T enumFromString(Class<T> enumType, String name) {

        if(name != null) {
            T[] enumConstants = enumType.getEnumConstants();
            for(T val : enumConstants) {
                if(name.equalsIgnoreCase(val.getName())) {
                    return val;
                }
            }
        }

        return defaultEnumValue(enumType);
    }

    /**
     * An ordinal outside 0..length-1 gives the enum's default instead of throwing. For example,
     * DistanceUnit ordinal 2 or -1 gives METRIC.
     */
    public static <T extends Enum & IAMConfigEnum<T>> T enumFromOrdinal(Class<T> enumType, int ordinal) {
        T[] values = enumType.getEnumConstants();
        return ordinal < 0 || ordinal >= values.length ? defaultEnumValue(enumType) : values[ordinal];
    }

    // For Menu
    public static final String ABOUT_THIS_APP_ENABLED = "menu_about_this_app_enabled";
    public static final String REGISTER_ENABLED = "menu_register_enabled";
    public static final String TEXT_SIZE_MEDIUM_ENABLED = "menu_text_size_medium_enabled";
    public static final String TEXT_SIZE_LARGE_ENABLED = "menu_text_size_large_enabled";
    public static final String CAMERA_ENABLED = "navigate_camera_enabled";
    public static final String KEYPAD_ENABLED = "navigate_keypad_enabled";
    public static final String MAP_ENABLED = "navigate_map_enabled";
    public static final String SEARCH_ENABLED = "navigate_search_enabled";
    public static final String FAVOURITES_ENABLED = "navigate_favourites_enabled";
    public static final String SCRAPBOOK_ENABLED = "navigate_scrapbook_enabled";
    public static final String SCRAPBOOK_SCOREKEEPING_ENABLED = "scrapbook_scorekeeping_enabled";
    public static final String PARALLEL_NUMBERING = "navigate_parallel_numbering";

    // For Stop
    public static final String IMAGE_ZOOM = "stop_zoom_enabled";
    public static final String ZOOM_AUDIO_ENABLED = "zoom_audio_enabled";
    public static final String STOP_AUDIO_AUTO_PLAY_ENABLED = "stop_audio_auto_play_enabled";
    public static final String STOP_NUMBERING_SCHEME = "stop_numbering_scheme";
    public static final String STOP_NAVBAR_EXPANDED_MODE_ENABLED = "stop_navbar_expanded_mode_enabled";
    public static final String SHOW_SECTION_TITLE = "stop_show_section_title";
    public static final String SHARE_ENABLED = "stop_share_enabled";
    public static final String PHOTO_SHARE_ENABLED = "stop_share_allow_photo";
    public static final String SHARE_TYPE = "stop_share_type";
    /**
     * Accepted values of SHARE_TYPE, parsed case-insensitively by StopShareType.fromString; an
     * unknown value becomes BASIC.
     */
    public static final String SHARE_TYPE_BASIC = "basic";
    public static final String SHARE_TYPE_ENHANCED = "enhanced";
    /**
     * Read as doubles by getBLEBeaconAccuracyThreshold, getBLEUIRefreshTime and getBLECleanupTime,
     * with defaults 0.0, 2.0 and 5.0.
     */
    public static final String BLE_BEACON_ACCURACY_THRESHOLD = "ble_beacon_accuracy_threshold";
    public static final String BLE_BEACON_UI_REFRESH_TIME = "ble_beacon_ui_refresh_time";
    public static final String BLE_BEACON_UI_CLEANUP_TIME = "ble_beacon_ui_cleanup_time";

    /**
     * Accepted values of STOP_NUMBERING_SCHEME; they pick which branch stopNumberMap takes.
     */
    public static final String STOP_NUMBERING_SCHEME_NONE = "none";
    public static final String STOP_NUMBERING_SCHEME_CODE = "code";
    public static final String STOP_NUMBERING_SCHEME_TOUR_POSITION = "tour_position";

    // For Tour
    public static final String TOUR_CARD_TYPE = "tour_card";
    /**
     * Accepted values of TOUR_CARD_TYPE. getTourCardType returns the raw string, so a value
     * outside this set reaches callers unchanged.
     */
    public static final String TOUR_CARD_TYPE_FULL_SCREEN = "full_screen";
    public static final String TOUR_CARD_TYPE_POSTER_WITH_BANNER = "poster_with_banner";
    public static final String TOUR_CARD_TYPE_POSTER_WITHOUT_BANNER = "poster_without_banner";
    public static final String TOUR_CARD_TYPE_NO_CARD = "no_card";
    public static final String MAP_TYPE = "map_type";
    public static final String MAP_TYPE_MAP = "map";
    public static final String MAP_TYPE_SATELLITE = "satellite";
    public static final String MAP_TYPE_HYBRID = "hybrid";
    public static final String TOUR_DEFAULT_VIEW = "tour_default_view";
    /**
     * TOUR_DEFAULT_VIEW_MAP and MAP_TYPE_MAP share the string "map" but belong to different keys,
     * so they never clash.
     */
    public static final String TOUR_DEFAULT_VIEW_GRID = "grid";
    public static final String TOUR_DEFAULT_VIEW_LIST = "list";
    public static final String TOUR_DEFAULT_VIEW_MAP = "map";
    public static final String TOUR_DEFAULT_VIEW_NEAR_ME = "near_me";
    public static final String NEAR_ME_GRID_ENABLED = "tour_near_me_grid_enabled";
    public static final String GRID_ENABLED = "tour_grid_enabled";
    public static final String LIST_ENABLED = "tour_list_enabled";
    public static final String TOUR_MAP_ENABLED = "tour_map_enabled";
    public static final String ONLINE_MAP_ENABLED = "online_map_enabled";
    public static final String ONLINE_MAP_PROVIDER = "online_map_provider";
    /**
     * Accepted values of ONLINE_MAP_PROVIDER. Only the Google choice also needs a runtime
     * permission in isOnlineMapEnabled.
     */
    public static final String ONLINE_MAP_PROVIDER_GOOGLE = "google";
    public static final String ONLINE_MAP_PROVIDER_BAIDU = "baidu";
    public static final String DISTANCE_UNIT = "distance_unit";
    public static final String DISTANCE_UNIT_METRIC = "metric";
    public static final String DISTANCE_UNIT_IMPERIAL = "imperial";
    /**
     * Read as an int in whichever distance unit DISTANCE_UNIT selects; no conversion is applied.
     */
    public static final String TOUR_TRIGGER_RADIUS = "tour_trigger_radius";
    public static final String MAP_ANNOTATION_STOP_CODE_ENABLED = "map_info_window_stop_code_enabled";
    public static final String MAP_MARKER_STOP_CODE_ENABLED = "map_marker_stop_code_enabled";
    public static final String FILTER_KEYPAD_RESULTS = "filter_keypad_results_enabled";
    public static final String SHOW_TRIGGER_RADIUS_ON_MAP = "show_trigger_radius_on_map_enabled";
    /**
     * Read as a double and clamped to at least 1 by getMaxMapZoomFactor.
     */
    public static final String MAP_MAX_ZOOM_VALUE = "map_max_zoom_multiple_of_min";
    public static final String KEYPAD_MAX_CODE_LENGTH = "keypad_max_code_length";
    public static final String UNLOCK_ALL_TOURS_ONLY = "unlock_all_tours_only";

    public static final String GOOGLE_MAP_STATE_DEFAULT = "default"; // default map item state
    public static final String GOOGLE_MAP_STATE_MAP_EXPAND_ON = "expand_on"; // full screen map state
    public static final String GOOGLE_MAP_STATE_MAP_EXPAND_OFF = "expand_off"; // half screen map state
    public static final String GOOGLE_MAP_STATE_COMPASS_ON = "compass_on"; // compass state
    public static final String GOOGLE_MAP_STATE_FIND_ME_ON = "find_me"; // find me state
    public static final String GOOGLE_MAP_STATE_VISIT_MARKER_TAG = "visit_marker"; // visit marker tag


    /**
     * Language codes for which isSearchEnabled returns false whatever the config says. The list is
     * matched with equals against Datastore.get_language(), so case must match exactly.
     */
    public static final ImmutableList<String> unsearchable_languages = ImmutableList.of("hk", "zh", "zt", "ko", "ja");

    /**
     * Maps stop_numbering_scheme values to the branches in stopNumberMap; unknown or missing
     * values become CODE.
     */
    public enum StopNumberingScheme implements IAMConfigEnum<StopNumberingScheme> {

        NONE(STOP_NUMBERING_SCHEME_NONE),
        CODE(STOP_NUMBERING_SCHEME_CODE),
        TOUR_POSITION(STOP_NUMBERING_SCHEME_TOUR_POSITION);

        private final String name;
        StopNumberingScheme(String name) { this.name = name; }
        @Override public String getName() { return name; }

        @Override
        public StopNumberingScheme getDefault() { return CODE; }

        public static StopNumberingScheme fromString(String name) {
            return enumFromString(StopNumberingScheme.class, name);
        }
    }

    /**
     * Pairs each text-size name with a multiplier relative to SMALL. For example, a base size of
     * 16 times MEDIUM's 1.125 gives 18, and times LARGE's 1.25 gives 20.
     */
    public enum FontSizes implements IAMConfigEnum<FontSizes> {

        SMALL("small", 1f),
        MEDIUM("medium", 1.125f),
        LARGE("large", 1.25f);

        private final String name;
        private final float scale;
        FontSizes(String name, float scale) {
            this.name = name;
            this.scale = scale;
        }
        @Override public String getName() { return name; }
        @Override public FontSizes getDefault() { return SMALL; }
        public float getScale() { return scale; }
        public static FontSizes fromString(String name) {
            return enumFromString(FontSizes.class, name);
        }
    }

    /**
     * Parsing via fromString falls back to GRID. getTourDefaultView itself returns the raw config
     * string, not this enum.
     */
    public enum TourDefaultViews implements IAMConfigEnum<TourDefaultViews> {

        GRID(TOUR_DEFAULT_VIEW_GRID),
        LIST(TOUR_DEFAULT_VIEW_LIST),
        MAP(TOUR_DEFAULT_VIEW_MAP),
        NEAR_ME(TOUR_DEFAULT_VIEW_NEAR_ME);

        private final String name;
        TourDefaultViews(String name) {
            this.name = name;
        }
        @Override
        public String getName() {
            return name;
        }
        @Override public TourDefaultViews getDefault() { return GRID; }
        public static TourDefaultViews fromString(String name) {
            return enumFromString(TourDefaultViews.class, name);
        }
    }

    /**
     * Links each config map-type name to the GoogleMap constant that getGoogleType hands to the
     * Maps SDK. An empty or unknown config value gives MAP, which is MAP_TYPE_NORMAL.
     */
    public enum MapTypes implements IAMConfigEnum<MapTypes> {

        MAP(MAP_TYPE_MAP, GoogleMap.MAP_TYPE_NORMAL),
        SATELLITE(MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_SATELLITE),
        HYBRID(MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_HYBRID);

        private final String name;
        private final int googleType;
        MapTypes(String name, int googleType) {
            this.name = name;
            this.googleType = googleType;
        }
        @Override public String getName() { return name; }
        public int getGoogleType() { return googleType; }
        @Override public MapTypes getDefault() { return MAP; }
        public static MapTypes fromString(String name) {
            return enumFromString(MapTypes.class, name);
        }
    }

    public enum TourCardTypes implements IAMConfigEnum<TourCardTypes> {

        FULL_SCREEN(TOUR_CARD_TYPE_FULL_SCREEN),
        POSTER_WITH_BANNER(TOUR_CARD_TYPE_POSTER_WITH_BANNER),
        POSTER_WITHOUT_BANNER(TOUR_CARD_TYPE_POSTER_WITHOUT_BANNER),
        NO_CARD(TOUR_CARD_TYPE_NO_CARD);

        private final String name;
        TourCardTypes(String name) {
            this.name = name;
        }
        @Override public String getName() { return name; }
        @Override public TourCardTypes getDefault() { return FULL_SCREEN; }
        public static TourCardTypes fromString(String name) {
            return enumFromString(TourCardTypes.class, name);
        }
    }

    /**
     * METRIC is the default, which also makes 200 the default trigger radius in
     * getTourTriggerRadiusInDistanceUnit.
     */
    public enum DistanceUnit implements IAMConfigEnum<DistanceUnit> {

        METRIC(DISTANCE_UNIT_METRIC),
        IMPERIAL(DISTANCE_UNIT_IMPERIAL);

        private final String name;
        DistanceUnit(String name) {
            this.name = name;
        }
        @Override public String getName() { return name; }
        @Override public DistanceUnit getDefault() { return METRIC; }
        public static DistanceUnit fromString(String name) {
            return enumFromString(DistanceUnit.class, name);
        }
    }

    public enum OnlineMapProvider implements IAMConfigEnum<OnlineMapProvider> {

        GOOGLE(ONLINE_MAP_PROVIDER_GOOGLE),
        BAIDU(ONLINE_MAP_PROVIDER_BAIDU);

        private final String name;
        OnlineMapProvider(String name) {
            this.name = name;
        }
        @Override public String getName() { return name; }
        @Override public OnlineMapProvider getDefault() { return GOOGLE; }
        public static OnlineMapProvider fromString(String name) {
            return enumFromString(OnlineMapProvider.class, name);
        }
    }

    public enum StopShareType implements IAMConfigEnum<StopShareType> {

        BASIC(SHARE_TYPE_BASIC),
        ENHANCED(SHARE_TYPE_ENHANCED);

        private final String name;
        StopShareType(String name) {
            this.name = name;
        }
        @Override public String getName() { return name; }
        @Override public StopShareType getDefault() { return BASIC; }
        public static StopShareType fromString(String name) {
            return enumFromString(StopShareType.class, name);
        }
    }

    /**
     * Contract required by enumFromString and enumFromOrdinal. getName supplies the config
     * spelling to match, and getDefault supplies the fallback constant.
     */
    public interface IAMConfigEnum <T> {
        T getDefault();
        String getName();
    }

    /**
     * Parsed config.json. The field is assigned only after the JSONObject constructor succeeds, so
     * a failed load leaves the previous object, or null, in place.
     */
    private static JSONObject config;
    private static JSONObject theme;
    /**
     * Parsed sharing.json; replaced on every getSharePropertyForProvider call through
     * loadShareMessageFile.
     */
    private static JSONObject sharing;
    /**
     * Values set at runtime that win over config.json. Each value must be the boxed type the
     * matching getter casts to: Boolean, String, Integer or Double.
     */
    private static Map<String, Object> overrides = new HashMap<String, Object>();

    /**
     * On failure, including a missing file whose null text makes the JSONObject constructor throw,
     * the error is printed and config keeps its old value.
     */
    public static void loadAppConfigFile() {
        try {
            config = new JSONObject(loadJSONFile("config.json"));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void loadAppThemeFile() {
        try {
            theme = new JSONObject(loadJSONFile("theme.json"));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Resolves the file through Datastore.getFile under assets/json/. Any failure to resolve or
     * read it is printed, and the method returns null.
     */
    public static String loadJSONFile(String filename) {
        File file = com.brisalio.autour.db.Datastore.getFile("assets/json/" + filename);

        String jsonData = null;
        try {
            jsonData = getStringFromFile(file.getAbsolutePath());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return jsonData;
    }

    /**
     * Builds the same assets/json path as loadJSONFile, but parses directly into sharing. A read
     * or parse failure leaves the previous sharing object in use.
     */
    public static void loadShareMessageFile() {
        File file = com.brisalio.autour.db.Datastore.getFile("assets/json/sharing.json");

        try {
            String jsonData = getStringFromFile(file.getAbsolutePath());
            sharing = new JSONObject(jsonData);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads line by line and appends "\n" after every line. The result therefore always ends with
     * a newline, and \r\n endings become \n. Text is decoded with the platform default charset,
     * and closing the reader also closes the given stream.
     */
    private static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * The second close on fin follows the reader's close of the same stream; closing a
     * FileInputStream twice has no further effect.
     */
    private static String getStringFromFile(String filePath) throws Exception {
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);
        //Make sure you close all streams.
        fin.close();
        return ret;
    }

    public static boolean isPropertyOverridden(String property) {
        return overrides.containsKey(property);
    }

    /**
     * Passing null removes the override, so lookups fall back to config.json. A value of the wrong
     * type, such as an Integer for a key read by getBool, makes that getter's cast fail; the
     * failure is printed and the lookup falls through to the config file.
     */
    public static void overrideProperty(String property, Object value) {
        if (value == null) {
            overrides.remove(property);
        } else {
            overrides.put(property, value);
        }
    }

    /**
     * Rewrites "0x" as "#" so Color.parseColor accepts the theme's hex form. For example,
     * "0xFF336699" becomes "#FF336699", which is opaque ARGB. A missing key, a null theme or a
     * malformed value returns defColour.
     */
    private static int getThemeColour(String key, int defColour) {
        int returnInt = defColour;
        try {
            returnInt = Color.parseColor(theme.getString(key).replace("0x", "#"));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return returnInt;
    }

    /**
     * Strips the extension at the last dot, so "icon_back.png" becomes "icon_back". A value with
     * no dot makes substring(0, -1) throw, and defValue is returned.
     */
    private static String getThemeImage(String key, String defValue) {
        String returnStr = defValue;
        try {
            String strCandidate = theme.getString(key);
            returnStr = strCandidate.substring(0, strCandidate.lastIndexOf("."));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return returnStr;
    }

    /**
     * When the theme lookup fails, the drawable name falls back to "favorites_clear" rather than
     * to defValue. getIdentifier returns 0 for an unknown name, so defValue is returned only when
     * the context calls throw.
     */
    private static int getThemeImageId(String key, int defValue) {
        int returnInt = defValue;
        try {
            returnInt = Autour.getActivityContext().getResources().getIdentifier(
                    getThemeImage(key, "favorites_clear"), "drawable",
                    Autour.getActivityContext().getPackageName());
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return returnInt;
    }

    /**
     * A non-Boolean override throws ClassCastException, which is printed before the config is
     * tried. Unlike getString and getInt, this method has no has() check, so a missing key throws
     * JSONException and returns defaultVal after printing a trace.
     */
    public static boolean getBool(String attributeName, boolean defaultVal) {
        boolean returnVal = defaultVal;
        try {
            if (overrides.containsKey(attributeName)) {
                returnVal = (Boolean) overrides.get(attributeName);
                return returnVal;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            returnVal = config.getBoolean(attributeName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return returnVal;
    }

    /**
     * An override that is not a String fails the cast and falls through to the config.
     * config.getString converts non-string JSON values to text, so a stored 3 comes back as "3".
     */
    public static String getString(String attributeName, String defaultVal) {


        try {
            if (overrides.containsKey(attributeName)) {
                return (String) overrides.get(attributeName);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            if (config.has(attributeName)) {
                return config.getString(attributeName);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return defaultVal;
    }
    
    /**
     * config.getInt truncates fractional numbers, so 2.7 gives 2. A non-numeric value throws,
     * which is printed, and defaultVal is kept. An override must be an Integer; a Long or Double
     * override fails the cast and falls through to config.
     */
    public static int getInt(String attributeName, int defaultVal) {
        int returnVal = defaultVal;
        try {
            if (overrides.containsKey(attributeName)) {
                returnVal = (Integer) overrides.get(attributeName);
                return returnVal;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            if(config.has(attributeName)) {
                returnVal = config.getInt(attributeName);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return returnVal;
    }

    /**
     * An override must be a Double; an Integer override fails the cast and the config value or
     * defaultVal is used instead.
     */
    public static double getDouble(String attributeName, double defaultVal) {
        double returnVal = defaultVal;
        try {
            if (overrides.containsKey(attributeName)) {
                returnVal = (Double) overrides.get(attributeName);
                return returnVal;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            if(config.has(attributeName)) {
                returnVal = config.getDouble(attributeName);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return returnVal;
    }

    public static boolean areFavouritesEnabled() { return getBool(FAVOURITES_ENABLED, true); }
    /**
     * Returns the raw string without checking it against TourCardTypes, unlike getMapType, which
     * goes through fromString.
     */
    public static String getTourCardType() {
        return getString(TOUR_CARD_TYPE, TourCardTypes.FULL_SCREEN.getName());
    }
    /**
     * The empty default matches no constant, so a missing map_type resolves to MapTypes.MAP.
     */
    public static MapTypes getMapType() { return MapTypes.fromString(getString(MAP_TYPE, "")); }
    public static String getTourDefaultView() {
        return getString(TOUR_DEFAULT_VIEW, TourDefaultViews.GRID.getName());
    }
    public static int getTourTriggerRadiusInDistanceUnit() {
        // Default radius depends on the configured distance unit
        return getInt(TOUR_TRIGGER_RADIUS, getDistanceUnit() == DistanceUnit.METRIC ? 200 : 656);
    }

    /**
     * True when the active device carries the "trigger" dev flag, or when a developer device also
     * has show_trigger_radius_on_map_enabled. With no active device, only the second condition can
     * apply.
     */
    public static boolean isDebugTriggerRadiusEnabled() {
        Device device = com.brisalio.autour.db.Datastore.get_active_device();
        return (device != null && "trigger".equals(device.get_dev_flag())) ||
                (DeveloperActivity.isDeveloperDevice() && isShowTriggerRadiusOnMapEnabled());
    }

    // Booleans that don't depend on device
    public static boolean isQREnabled() { return getBool(CAMERA_ENABLED, true); }
    public static boolean isKeypadEnabled() {
        return getBool(KEYPAD_ENABLED, true);
    }
    public static boolean isMapEnabled() {
        return getBool(MAP_ENABLED, true);
    }
    /**
     * With no current Application, only the config flag decides. Otherwise both the Application
     * and the config must allow the scrapbook.
     */
    public static boolean isScrapbookEnabled() {
        return (Application.getCurrent() == null || Application.getCurrent().enableScrapbook()) &&
                getBool(SCRAPBOOK_ENABLED, true);
    }
    public static boolean isScrapbookScorekeepingEnabled() {
        return getBool(SCRAPBOOK_SCOREKEEPING_ENABLED, true);
    }

    /**
     * && binds tighter than ||, so this reads as enabled && (BAIDU || (GOOGLE && permission
     * granted)). The runtime permission check applies only to the Google provider.
     */
    public static boolean isOnlineMapEnabled() {

        return getBool(ONLINE_MAP_ENABLED, false) &&
                (getOnlineMapProvider() == AMConfig.OnlineMapProvider.BAIDU ||
                 getOnlineMapProvider() == AMConfig.OnlineMapProvider.GOOGLE &&
                 PermissionUtil.checkSelfPermissions(Autour.getActivityContext(), PermissionUtil.Type.GoogleMap));
    }

    /**
     * An empty or unrecognised provider resolves to GOOGLE, which then needs the permission check
     * in isOnlineMapEnabled.
     */
    public static OnlineMapProvider getOnlineMapProvider() {
        return OnlineMapProvider.fromString(getString(ONLINE_MAP_PROVIDER, ""));
    }

    public static DistanceUnit getDistanceUnit() {
        return DistanceUnit.fromString(getString(DISTANCE_UNIT, ""));
    }

    public static StopShareType getStopShareType() {
        return StopShareType.fromString(getString(SHARE_TYPE, ""));
    }

    public static boolean isSearchEnabled() {
        return getBool(SEARCH_ENABLED, true) && !unsearchable_languages.contains(com.brisalio.autour.db.Datastore.get_language());
    }
    public static boolean isAboutEnabled() {
        return getBool(ABOUT_THIS_APP_ENABLED, true);
    }
    public static boolean isRegisterEnabled() {
        return getBool(REGISTER_ENABLED, false);
    }
    public static boolean isMedTextEnabled() {
        return getBool(TEXT_SIZE_MEDIUM_ENABLED, false);
    }
    public static boolean isLargeTextEnabled() {
        return getBool(TEXT_SIZE_LARGE_ENABLED, false);
    }
    public static boolean isImageZoomEnabled() {
        return getBool(IMAGE_ZOOM, true);
    }
    public static boolean isSharePhotoEnabled() {
        return getBool(PHOTO_SHARE_ENABLED, true);
    }
    public static boolean isShareEnabled() {
        return getBool(SHARE_ENABLED, true);
    }
    public static boolean isStopNavbarExpandedModeEnabled() {
        return getBool(STOP_NAVBAR_EXPANDED_MODE_ENABLED, true);
    }
    public static boolean isShowSectionTitleEnabled() { return getBool(SHOW_SECTION_TITLE, true); }

    // Booleans that depend on overall device settings
    public static boolean isSharingEnabled() {
        Device device = com.brisalio.autour.db.Datastore.get_active_device();

        // A missing active device does not block sharing. When a device exists, its sharing flag
        // and the config flag must both allow it.
        return (device == null || device.enabled_sharing()) && isShareEnabled();
    }
    public static boolean isSharingPhotoEnabled() {
        Device device = com.brisalio.autour.db.Datastore.get_active_device();

        return (device == null || device.enabled_sharing()) && isSharePhotoEnabled();
    }

    /**
     * Walks i18n, then the current language, then propertyName, then the lower-cased provider, and
     * finally a "default" entry; any missing level returns null. For example, provider "Twitter",
     * language "en" and property "message" try i18n.en.message.twitter, then
     * i18n.en.message.default. A null providerName throws NullPointerException at toLowerCase.
     */
    private static String getSharePropertyForProvider(String propertyName, String providerName) {
        loadShareMessageFile();
        if (sharing == null) {
            return null;
        }

        JSONObject i18n = sharing.optJSONObject("i18n");
        if (i18n == null) {
            return null;
        }

        JSONObject types = i18n.optJSONObject(com.brisalio.autour.db.Datastore.get_language());
        if (types == null) {
            return null;
        }

        JSONObject providers = types.optJSONObject(propertyName);
        if (providers == null) {
            return null;
        }

        String returnText = providers.optString(providerName.toLowerCase(), null); // Lookup specific provider name
        if (returnText == null) {
            returnText = providers.optString("default", null); // Lookup string for "default" provider
        }
        return returnText;
    }

    public static String getShareMessageForProvider(String providerName) {
        return getSharePropertyForProvider("message", providerName);
    }

    public static String getShareTitleForProvider(String providerName) { return getSharePropertyForProvider("title", providerName); }
    /**
     * When no link is found, Uri.parse receives null and throws. The exception is swallowed and
     * the method returns null.
     */
    public static Uri getShareLinkForProvider(String providerName) {
        Uri uri = null;
        try {
            uri = Uri.parse(getSharePropertyForProvider("link", providerName));
        } catch (Exception ex) { }

        return uri;
    }

    public static String getPostTextFormatStringByProvider(String providerName){
        // Fall back to the default sharing text when the sharing file has no message
        String returnText = getShareMessageForProvider(providerName);
        // A message from sharing.json is returned as is. Only when it is absent does the built-in
        // default apply, possibly replaced below by a provider-specific resource.
        if (returnText == null){
            returnText = S.SHARING_DEFAULT_TEXT();
        } else {
            return returnText;
        }

        // A provider-specific default text replaces the generic one unless it is "TBD"
        Resources res = Autour.getAndroidApplication().getResources();
        // Provider names match case-insensitively, so "facebook" also selects this text. Providers
        // other than Facebook, Twitter and Email keep the generic SHARING_DEFAULT_TEXT.
        if (providerName.equalsIgnoreCase("Facebook") && !res.getString(R.string.SHARING_DEFAULT_TEXT_FACEBOOK).equalsIgnoreCase("TBD")){
            returnText = res.getString(R.string.SHARING_DEFAULT_TEXT_FACEBOOK);
        }
        if (providerName.equalsIgnoreCase("Twitter") && !res.getString(R.string.SHARING_DEFAULT_TEXT_TWITTER).equalsIgnoreCase("TBD")){
            returnText = res.getString(R.string.SHARING_DEFAULT_TEXT_TWITTER);
        }
        if (providerName.equalsIgnoreCase("Email") && !res.getString(R.string.SHARING_DEFAULT_TEXT_EMAIL).equalsIgnoreCase("TBD")){
            returnText = res.getString(R.string.SHARING_DEFAULT_TEXT_EMAIL);
        }

        return returnText;
    }

    public static boolean isTourGridEnabled() { return getBool(GRID_ENABLED, true); }
    public static boolean isTourNearMeGridEnabled() {
        return getBool(NEAR_ME_GRID_ENABLED, false);
    }
    public static boolean isTourListEnabled() { return getBool(LIST_ENABLED, true); }
    /**
     * The tour map is offered when it is configured on, or whenever an online map is usable, even
     * if tour_map_enabled is false.
     */
    public static boolean isTourMapEnabled() { return getBool(TOUR_MAP_ENABLED, false) || isOnlineMapEnabled(); }
    public static boolean isParallelNumberingEnabled() { return getBool(PARALLEL_NUMBERING, false); }
    public static boolean isContinuePlayOnZoomEnabled() { return getBool(ZOOM_AUDIO_ENABLED, true); }
    public static boolean isStopAudioAutoPlayEnabled() { return getBool(STOP_AUDIO_AUTO_PLAY_ENABLED, false); }
    public static boolean isMapInfoWindowStopCodeEnabled() { return getBool(MAP_ANNOTATION_STOP_CODE_ENABLED, true); }
    public static boolean isMapMarkerStopCodeEnabled() { return getBool(MAP_MARKER_STOP_CODE_ENABLED, true); }
    public static boolean isFilterKeypadResultsEnabled() { return getBool(FILTER_KEYPAD_RESULTS, false); }
    public static boolean isShowTriggerRadiusOnMapEnabled() { return getBool(SHOW_TRIGGER_RADIUS_ON_MAP, false); }
    /**
     * The "code" fallback string and the enum's own default both resolve to CODE, so a missing or
     * unknown setting behaves the same.
     */
    public static StopNumberingScheme getStopNumberingScheme() {
        return StopNumberingScheme.fromString(getString(STOP_NUMBERING_SCHEME, "code"));
    }
    public static float getMaxMapZoomFactor() {
        // Values below 1 are raised to 1. For example, 0.5 becomes 1, and a missing key gives 4.
        return (float)Math.max(1f, getDouble(MAP_MAX_ZOOM_VALUE, 4f));
    }

    /**
     * styleId is a string resource id naming a font asset, which AssetTypeface resolves against
     * the application.
     */
    private static Typeface getFont(int styleId) {
        return AssetTypeface.getTypeface(Autour.getAndroidApplication(), styleId);
    }

    /**
     * Any style other than BOLD or ITALIC, including NORMAL and BOLD_ITALIC, gets the regular
     * face.
     */
    public static Typeface getFontRegular(int style) {
        int fontId = R.string.font_proxima_nova_regular;
        if(style == Typeface.BOLD) {
            fontId = R.string.font_proxima_nova_bold;
        }
        else if(style == Typeface.ITALIC) {
            fontId = R.string.font_proxima_nova_regular_italic;
        }
        // TODO BOLD_ITALIC

        return getFont(fontId);
    }

    /**
     * Differs from getFontRegular only for BOLD, which maps to the font_proxima_nova_s_bold
     * resource.
     */
    public static Typeface getFontRegularSemibold(int style) {
        int fontId = R.string.font_proxima_nova_regular;
        if(style == Typeface.BOLD) {
            fontId = R.string.font_proxima_nova_s_bold;
        }
        else if(style == Typeface.ITALIC) {
            fontId = R.string.font_proxima_nova_regular_italic;
        }
        // TODO BOLD_ITALIC

        return getFont(fontId);
    }

    /**
     * BOLD shares the font_proxima_nova_s_bold face with getFontRegularSemibold; NORMAL and
     * BOLD_ITALIC get the light face.
     */
    public static Typeface getFontLight(int style) {
        int fontId = R.string.font_proxima_nova_light;
        if(style == Typeface.BOLD) {
            fontId = R.string.font_proxima_nova_s_bold;
        }
        else if(style == Typeface.ITALIC) {
            fontId = R.string.font_proxima_nova_light_italic;
        }
        // TODO BOLD_ITALIC

        return getFont(fontId);
    }

    /**
     * Supplies the bold and italic faces that the styler applies to bold and italic HTML spans.
     */
    public static RichTextUtil.FontStyler getFontStylerRegular() {
        return new RichTextUtil.FontStyler(getFontRegular(Typeface.BOLD), getFontRegular(Typeface.ITALIC));
    }

    public static RichTextUtil.FontStyler getFontStylerLight() {
        return new RichTextUtil.FontStyler(getFontLight(Typeface.BOLD), getFontLight(Typeface.ITALIC));
    }

    /**
     * Link text is drawn in the regular NORMAL face and the given colour. Newlines are converted
     * before the HTML is parsed, as in htmlRegular and htmlLight.
     */
    public static CharSequence htmlRegularWithLink(String html, int linkColor,
                                                   RichTextUtil.HyperlinkClickListener clickListener) {
        RichTextUtil.FontStyler fontStyler = getFontStylerRegular()
                .setTypefaceLink(getFontRegular(Typeface.NORMAL))
                .setHyperlinkColor(linkColor);
        return fontStyler.fromHTML(RichTextUtil.convertHtmlNewlines(html), clickListener);
    }

    public static CharSequence htmlRegular(String html) {
        return getFontStylerRegular().fromHTML(RichTextUtil.convertHtmlNewlines(html));
    }

    public static CharSequence htmlLight(String html) {
        return getFontStylerLight().fromHTML(RichTextUtil.convertHtmlNewlines(html));
    }

    /**
     * Under TOUR_POSITION, returns the stop's 1-based index in tour.stops, ignoring numberPrefix.
     * For example, stops [17, 42, 9] with stop.uid 42 give "2". Under CODE, returns the code,
     * optionally prefixed with the keycode label. A stop missing from the tour, an empty code or
     * the NONE scheme gives "".
     */
    public static String stopNumberMap(Tour tour, Stop stop, boolean numberPrefix) {
        if(AMConfig.getStopNumberingScheme() == AMConfig.StopNumberingScheme.TOUR_POSITION) {
            int index = 1;
            for(Long stopUid : tour.stops) {
                // Unboxing to long makes the comparison by value; comparing the Long directly with
                // == would compare references.
                long stopId = stopUid;
                if(stop.uid == stopId) {
                    return ""+index;
                }
                ++index;
            }

        }
        else if(AMConfig.getStopNumberingScheme() == AMConfig.StopNumberingScheme.CODE) {
            if(!TextUtils.isEmpty(stop.code)) {

                if(numberPrefix){
                    return S.LABEL_KEYCODE() + " " + stop.code;
                } else {
                    return stop.code;
                }
            }

        }
        return "";
    }

    public static int getKeypadMaxCodeLength() {
        // Defaults to 3 when neither an override nor a config value is present.
        return getInt(KEYPAD_MAX_CODE_LENGTH, 3);
    }

    public static double getBLEBeaconAccuracyThreshold() {
        return getDouble(BLE_BEACON_ACCURACY_THRESHOLD, 0.0);
    }

    public static int getThemeColor(String key) {
        // The 0xFFFFFF fallback has a zero alpha byte when read as an ARGB colour, so it is fully
        // transparent white.
        return getThemeColour(key, 0xFFFFFF);
    }

    public static int getThemeImageId(String key) {
        // 0xFFFFFF is returned only if the context calls throw; an unknown drawable name yields 0
        // from getIdentifier.
        return getThemeImageId(key, 0xFFFFFF);
    }

    public static double getBLEUIRefreshTime() {
        return getDouble(BLE_BEACON_UI_REFRESH_TIME, 2.0);
    }
        
    public static double getBLECleanupTime() {
        // Always adds 5.0 to the configured or default value. For example, the default 5.0 gives
        // 10.0, and a configured 3 gives 8.0.
        return getDouble(BLE_BEACON_UI_CLEANUP_TIME, 5.0) + 5.0;
    }

    public static boolean isDownloadableToursEnabled() {
        // Returns true regardless of any config or override value.
        return true;
    }

    public static boolean isUnlockAllToursOnly() {
        return AMConfig.getBool(UNLOCK_ALL_TOURS_ONLY, false);
    }
}
