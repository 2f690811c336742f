/*
 * Sets up push messaging on creation when the current application wants it, and starts the
 * scrapbook sync service. Baidu push is used when an API key is configured. Otherwise GCM
 * registration goes through Google Play Services, once the permission, a sender id and a Play
 * Services check all pass. While resumed, the activity listens for in-app alert broadcasts and
 * forwards each one to InAppAlertActivity.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import com.baidu.android.pushservice.PushManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.brisalio.acoustiguidemobile.controller.AMScrapbookSyncService;
import com.brisalio.acoustiguidemobile.controller.PushNotificationController;
import com.brisalio.acoustiguidemobile.data.PermissionUtil;
import com.brisalio.autour.Autour;
import com.brisalio.autour.db.Application;
import com.brisalio.util.Debug;

public class MainActivity extends ActivityBase {

    // set once the Play Services check has run, so its error dialog is shown only once
    private static boolean didDeviceGooglePlayServiceChecked = false;
    // request code for the Play Services error dialog
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Application application = Application.getCurrent();
        // Push setup is skipped entirely when there is no current application, when it opts out,
        // or when device ids are disabled in the config.
        if (application != null && application.shouldReceivePushNotifications()) {
            if (!Autour.getConfig().deviceIdDisabled()) {
                // A non-empty Baidu key takes precedence. GCM is tried only when the key is empty.
                if (!TextUtils.isEmpty(getConfig().getBaiduPushApiKey())) {
                    if (PermissionUtil.checkSelfPermissions(this, PermissionUtil.Type.BaiduPushNotifications)) {
                        PushManager.startWork(this,
                                0,
                                getConfig().getBaiduPushApiKey());
                    }
                } else if (PermissionUtil.checkSelfPermissions(this, PermissionUtil.Type.GCMNotifications)) {
                    if (Autour.getConfig().getGCMSenderId() != null) {
                        // Check device for Play Services APK. If check succeeds, proceed with GCM registration.
                        if (this.checkPlayServices()) {
                            String regId = PushNotificationController.getRegistrationId(getApplicationContext());

                            // Registration runs only when no id is stored, so later launches reuse
                            // the saved id.
                            if (regId.isEmpty()) {
                                PushNotificationController.registerGCMInBackground(getApplicationContext());
                            }
                        } else {
                            Debug.print("No valid Google Play Services APK found.");
                        }

                        // Set after the first check whatever its outcome, so checkPlayServices
                        // shows its error dialog at most once per process.
                        didDeviceGooglePlayServiceChecked = true;
                    }
                }
            }
        }

        AMScrapbookSyncService.init(this);
    }

    private BroadcastReceiver inAppAlertReceiver;

    @Override
    protected void onResume() {
        Application application = Application.getCurrent();
        if (application != null && application.shouldReceiveAppAlerts()) {
            // A new receiver is created on each resume and dropped in onPause, so alerts reach
            // this activity only while it is resumed.
            inAppAlertReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Debug.print("Received alert broadcast: " + intent);

                    // The broadcast's extras are copied into the intent for the alert activity.
                    startActivity(new Intent(MainActivity.this, InAppAlertActivity.class).putExtras(intent.getExtras()));
                    // Removing the sticky broadcast keeps it from being delivered again when the
                    // receiver registers on the next resume.
                    removeStickyBroadcast(intent);
                }
            };
            registerReceiver(inAppAlertReceiver, new IntentFilter(InAppAlertActivity.ACTION));
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (inAppAlertReceiver != null) {
            unregisterReceiver(inAppAlertReceiver);
            inAppAlertReceiver = null;
        }
        super.onPause();
    }

    /*
    Check device which support google play service or not.
     */
    private boolean checkPlayServices() {
        Debug.print("check if Google Play service available");
        // Returns true only on SUCCESS. A recoverable error offers a fix dialog and any other
        // error is only logged; both return false.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // only show the dialog once.
                if (!didDeviceGooglePlayServiceChecked) {
                    GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                            PLAY_SERVICES_RESOLUTION_REQUEST).show();
                }
            } else {
                Debug.print("This device is not supported.");
            }
            return false;
        }
        return true;
    }
}
