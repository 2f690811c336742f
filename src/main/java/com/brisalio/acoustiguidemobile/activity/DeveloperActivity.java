/*
 * Builds a developer settings screen that only opens when the current application's dev flag is
 * "dev". Each config property becomes a row in the configuration list: booleans get a toggle, and
 * enums get a label that opens a picker dialog. Two admin rows below restart the process or reset
 * the scrapbook. Any change writes an override through AMConfig, tints the row and sets
 * restartOnClose. Leaving through back then hands RESULT_RESTART to the caller. Rows whose
 * property was overridden earlier are tinted as soon as they are built.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.AMScrapbook;
import com.brisalio.acoustiguidemobile.theme.ThemedTextView;
import com.brisalio.autour.db.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeveloperActivity extends ActivityBase {
    
    /**
     * Request and result codes shared with whoever starts this screen; RESULT_RESTART is only set
     * by close() after at least one option changed.
     */
    public final static int REQUEST_CODE = 2;
    public final static int RESULT_RESTART = 3;
    
    /**
     * Background given to a row whose property is overridden, both when the row is built and right
     * after the user changes it.
     */
    static private final int overrideBackgroundColor = 0xffffcccc;

    /**
     * Set by any toggle click or enum selection and never cleared here, so one change is enough to
     * request a restart on close.
     */
    private boolean restartOnClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stops creation outright on non-developer devices, so none of the override controls can
        // be reached there.
        if (!isDeveloperDevice()) {
            throw new RuntimeException();
        }

        this.setContentView(R.layout.layout_developer);

        // Rows appear in the order of these calls, because createConfigItem appends each new row
        // to the end of the configuration layout.
        addEnumOption(AMConfig.TourCardTypes.class, "Tour Card Style", "tour_card");

        addBoolOption("About This App", "menu_about_this_app_enabled", AMConfig.isAboutEnabled());
        addBoolOption("Camera", "navigate_camera_enabled", AMConfig.isQREnabled());
        addBoolOption("Favourites", "navigate_favourites_enabled", AMConfig.areFavouritesEnabled());
        addBoolOption("Scrapbook", "navigate_scrapbook_enabled", AMConfig.isScrapbookEnabled());
        addBoolOption("Scorekeeping In Scrapbook", "scrapbook_scorekeeping_enabled", AMConfig.isScrapbookScorekeepingEnabled());
        addBoolOption("Keypad", "navigate_keypad_enabled", AMConfig.isKeypadEnabled());
        addBoolOption("Map", "navigate_map_enabled", AMConfig.isMapEnabled());
        addBoolOption("Online Map", "online_map_enabled", AMConfig.isOnlineMapEnabled());
        addEnumOption(AMConfig.OnlineMapProvider.class, "Online Map Provider", "online_map_provider");
        addEnumOption(AMConfig.MapTypes.class, "Map Type", "map_type");
        addEnumOption(AMConfig.DistanceUnit.class, "Distance Unit", "distance_unit");
        addBoolOption("Register", "menu_register_enabled", AMConfig.isRegisterEnabled());
        addBoolOption("Search", "navigate_search_enabled", AMConfig.isSearchEnabled());

        addBoolOption("Share", "stop_share_enabled", AMConfig.isShareEnabled());
        addBoolOption("Share Photo", "stop_share_allow_photo", AMConfig.isSharePhotoEnabled());
        addEnumOption(AMConfig.StopShareType.class, "Share Type", "stop_share_type");
        addBoolOption("Stop Navbar Expanded Mode", "stop_navbar_expanded_mode_enabled", AMConfig.isStopNavbarExpandedModeEnabled());

        addEnumOption(AMConfig.StopNumberingScheme.class, "Stop Numbering Scheme", "stop_numbering_scheme");
        addBoolOption("Stop Number In Map Popups", "map_info_window_stop_code_enabled", AMConfig.isMapInfoWindowStopCodeEnabled());
        addBoolOption("Stop Number On Map Pins", "map_marker_stop_code_enabled", AMConfig.isMapMarkerStopCodeEnabled());
        addBoolOption("Stop Audio Auto Play", "stop_audio_auto_play_enabled", AMConfig.isStopAudioAutoPlayEnabled());

        addBoolOption("Text Size Large", "menu_text_size_large_enabled", AMConfig.isLargeTextEnabled());
        addBoolOption("Text Size Medium", "menu_text_size_medium_enabled", AMConfig.isMedTextEnabled());

        addBoolOption("Tour Grid View", "tour_grid_enabled", AMConfig.isTourGridEnabled());
        addBoolOption("Tour Near Me Grid View", "tour_near_me_grid_enabled", AMConfig.isTourNearMeGridEnabled());
        addBoolOption("Tour List View", "tour_list_enabled", AMConfig.isTourListEnabled());
        addBoolOption("Tour Map View", "tour_map_enabled", AMConfig.isTourMapEnabled());
        // NEAR_ME is left out of the choices offered for the default tour view.
        addEnumOption(AMConfig.TourDefaultViews.class, "Tour Default View", "tour_default_view",
                Arrays.asList(AMConfig.TourDefaultViews.NEAR_ME));

        addBoolOption("Zoom Audio", "zoom_audio_enabled", AMConfig.isContinuePlayOnZoomEnabled());
        addBoolOption("Zoom Image", "stop_zoom_enabled", AMConfig.isImageZoomEnabled());
        addBoolOption("Parallel Numbering", "navigate_parallel_numbering", AMConfig.isParallelNumberingEnabled());
        addBoolOption("Show Section Title", "stop_show_section_title", AMConfig.isShowSectionTitleEnabled());
        addBoolOption("Filter Keypad Results", "filter_keypad_results_enabled", AMConfig.isFilterKeypadResultsEnabled());

        addBoolOption("Show Trigger Radius On Map", "show_trigger_radius_on_map_enabled", AMConfig.isShowTriggerRadiusOnMapEnabled());

        addBoolOption("Unlock All Tours Only", "unlock_all_tours_only", AMConfig.isUnlockAllToursOnly());
        // Admin rows go to the separate administration layout and carry no override state or tint.
        View item = this.createAdminItem("Restart Process");
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeveloperActivity.this.finish();
                // Finishing first and then killing our own process ends the app at once, so the
                // config is read afresh on the next launch.
                Process.killProcess(Process.myPid());
            }
        });
        final View resetScrapbook = this.createAdminItem("Reset Scrapbook");
        resetScrapbook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the reset immediately, with no confirmation, and does not set
                // restartOnClose.
                AMScrapbook.resetScrapbook();
            }
        });
    }

    /**
     * Without a change no result is set here, so the caller receives the platform default of
     * RESULT_CANCELED.
     */
    private void close() {

        if (restartOnClose) {
            Intent data = new Intent();
            setResult(RESULT_RESTART, data);
        }

        finish();
    }

    /**
     * Takes a View so it can serve as a click handler; it follows the same path as the back key.
     */
    public void onBack(View view) {
        close();
    }

    @Override
    public void onBackPressed() {
        close();
    }

    static public boolean isDeveloperDevice() {
        // Calling equals on the literal means a null dev flag simply yields false.
        return "dev".equals(Application.getCurrent().getDevFlag());
    }

    /**
     * Inflates a row with no parent and sets its title; each caller decides which layout the row
     * joins.
     */
    private View createItem(final String name) {

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View menuItem = inflater.inflate(R.layout.developer_menu_item, null);
        TextView title = (TextView) menuItem.findViewById(R.id.title);
        title.setText(name);
        return menuItem;
    }

    /**
     * Appends the row to the configuration list and tints it if AMConfig already reports an
     * override for the property.
     */
    private View createConfigItem(final String name, String property) {

        View menuItem = this.createItem(name);
        LinearLayout layout = (LinearLayout) this.findViewById(R.id.configuration);
        layout.addView(menuItem);

        if (AMConfig.isPropertyOverridden(property)) {
            menuItem.setBackgroundColor(overrideBackgroundColor);
        }

        return menuItem;
    }

    private View createAdminItem(final String name) {

        View menuItem = this.createItem(name);
        LinearLayout layout = (LinearLayout) this.findViewById(R.id.administration);
        layout.addView(menuItem);

        return menuItem;
    }

    /**
     * The toggle carries its property key as its tag, so the click handler reads the key from the
     * view rather than from the enclosing method.
     */
    private void addBoolOption(final String name, String property, boolean value) {

        View menuItem = this.createConfigItem(name, property);

        ToggleButton toggle = new ToggleButton(this);
        toggle.setTag(property);
        toggle.setChecked(value);
        toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ToggleButton toggle = (ToggleButton) view;
                // Stores the new checked state as a Boolean override. The tint climbs two parents,
                // from the toggle through the horizontal container to the row, so it depends on
                // that nesting in the row layout.
                AMConfig.overrideProperty((String) toggle.getTag(), new Boolean(toggle.isChecked()));
                ((View) toggle.getParent().getParent()).setBackgroundColor(overrideBackgroundColor);
                DeveloperActivity.this.restartOnClose = true;
            }
        });

        LinearLayout horizontal = (LinearLayout) menuItem.findViewById(R.id.horizontal);
        horizontal.addView(toggle);
    }

    private <T extends Enum & AMConfig.IAMConfigEnum<T>> void addEnumOption(Class<T> enumClass, final String label, final String key) {
        // Same as the four-argument form, with nothing excluded.
        this.addEnumOption(enumClass, label, key, new ArrayList<T>());
    }

    private <T extends Enum & AMConfig.IAMConfigEnum<T>> void addEnumOption(final Class<T> enumClass, final String label, final String key, List<T> exclude) {

        final View menuItem = this.createConfigItem(label, key);
        // Copies the constants into a mutable list so the excluded values can be removed before
        // labels are built.
        List<T> values = new ArrayList<T>(Arrays.asList(enumClass.getEnumConstants()));
        values.removeAll(exclude);
        // One label per remaining constant, with underscores turned into spaces, plus a final
        // "Cancel"; for constants A_B and C this gives "A B", "C", "Cancel".
        final CharSequence[] items = new CharSequence[values.size() + 1];
        for (int i = 0; i < values.size(); i++) {
            items[i] = values.get(i).name().replace('_', ' ');
        }
        items[values.size()] = "Cancel";

        final TextView labelView = new ThemedTextView(this, "developer", "menu_item_alt", false, false);
        // Shows the current value by parsing the stored string (null when unset) into a constant
        // and using its ordinal as the index into items.
        labelView.setText(items[AMConfig.enumFromString(enumClass, AMConfig.getString(key, null)).ordinal()]);

        LinearLayout horizontal = (LinearLayout) menuItem.findViewById(R.id.horizontal);
        horizontal.addView(labelView);

        menuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(DeveloperActivity.this);
                builder.setTitle(label);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {

                        // The last entry is "Cancel"
                        if (item != items.length - 1) {
                            labelView.setText(items[item]);
                            // The picked position is turned back into a constant through
                            // enumFromOrdinal, and that constant's getName() is stored as the
                            // override string.
                            AMConfig.overrideProperty(key, AMConfig.enumFromOrdinal(enumClass, item).getName());
                            menuItem.setBackgroundColor(overrideBackgroundColor);
                            DeveloperActivity.this.restartOnClose = true;
                        }
                    }
                });
                // The dialog closes itself after any tap, including Cancel, which leaves the label
                // and override unchanged.
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

    }

}
