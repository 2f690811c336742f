/*
 * Fills the inherited app-info screen with the current application's tags, under a "TAGS" header.
 * Each setting becomes a title/value row, and boolean values are shown as "Yes" or "No" through
 * the local overload. Rows with an empty title, or only a heading such as "UPDATE ON", split the
 * list into groups. When there is no current application, only the header is set.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.content.Context;
import android.os.Bundle;

import com.brisalio.autour.Autour;
import com.brisalio.autour.db.Application;
import com.brisalio.component.GeoUtil;

public class DeviceTagsActivity extends AppInfoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void buildAppInfo() {
        headerTitle.setText("TAGS");
        
        Autour.getAndroidApplication().getSharedPreferences("com.brisalio.autour", Context.MODE_PRIVATE);
            
        Application app = Application.getCurrent();
        // Guards the whole list, since every row reads from the current application object.
        if (app != null) {
            // General
            createItemView("");
            createItemView("Auto Update", app.shouldAutoUpdate());
            createItemView("Backup", app.shouldBackup());
            createItemView("Cache All", app.shouldCacheAll());
            createItemView("Disabled", app.isDisabled());
            createItemView("Force Language Selection", app.shouldForceLanguageSelection());
            createItemView("Head Available", app.canAccessHead());
            // A missing snapshot pointer shows "No"; any other value shows its string form.
            createItemView("Snapshot", app.customSnapshotPointerUID() == null ? "No" : String.valueOf(app.customSnapshotPointerUID()));
            createItemView("Staging", app.canAccessStaging());
            createItemView("Post Headers", app.shouldPostHeaders());
    
            // Features
            createItemView("");
            createItemView("Free IAP", app.isFreeIAP());
            GeoUtil.Coordinate center = app.getGPSCenter();
            // A set centre shows as latitude, "x", longitude; for 51.5 and -0.1 this reads
            // "51.5x-0.1".
            createItemView("GPS Center On", center == null ? "No" : (center.latitude  + "x" + center.longitude));
            createItemView("Links", app.enableLinks());
            createItemView("Alerts on Unplug", app.showAlertsOnUnplug());
            createItemView("Sharing", app.enableSharing());
            createItemView("Zoom", app.enableZoom());
    
            // Update Times
            createItemView("UPDATE ON");
            createItemView("Startup", app.updateOnStartup());
            createItemView("Resume", app.updateOnResume());
            createItemView("Start Charge", app.updateOnStartCharge());
            createItemView("End Charge", app.updateOnStopCharge());
    
            // Update Periods
            createItemView("UPDATE PERIOD");
            createItemView("When Charging", app.updatePeriodWhenCharging());
            createItemView("When Not Charging", app.updatePeriodWhenNotCharging());
    
            createItemView("");
            // Shows the same flag that DeveloperActivity compares with "dev" to decide whether its
            // screen may open.
            createItemView("Dev Flag", app.getDevFlag());
        }
    }

    protected void createItemView(String title, boolean value) {
        // Turns a boolean into the "Yes"/"No" text used by every flag row above.
        createItemView(title, value ? "Yes" : "No");
    }
}
