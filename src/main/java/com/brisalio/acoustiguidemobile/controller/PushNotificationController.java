/*
 * Handles push setup and delivery for both GCM and Baidu. Registration runs on an AsyncTask,
 * reports the device to the server, and stores the result in a shared preferences file named after
 * the site identifier. Successful GCM sends store the registration id, and successful Baidu sends
 * store the user and channel binding. Each write records the app version, so a stored GCM id is
 * ignored after an update. Incoming messages become system notifications and may also pop an
 * in-app alert. startActivity brings the app forward.
 */
package com.brisalio.acoustiguidemobile.controller;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.ActivityBase;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.data.InAppAlerts;
import com.brisalio.acoustiguidemobile.data.PermissionUtil;
import com.brisalio.acoustiguidemobile.receivers.BaiduPushMessageReceiver;
import com.brisalio.acoustiguidemobile.services.NotificationIntentService;
import com.brisalio.autour.Autour;
import com.brisalio.util.Debug;
import com.brisalio.util.Platform;
import com.brisalio.util.Services;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationController {

    public final static String EXTRA_ALERT = "alert";
    public static final String REG_ID = "registration_id";
    public static final String USER_ID = "user_id";
    public static final String CHANNEL_ID = "channel_id";
    private static final String APP_VERSION = "appVersion";
    /**
     * Increases with each notification so every one gets its own id and none replaces an earlier
     * one.
     */
    private static int id = 0;
    /**
     * Log tag taken from the Baidu receiver's class name.
     */
    public static final String TAG = BaiduPushMessageReceiver.class.getSimpleName();
    public static final String PLATFORM = "android/release";

    public static SharedPreferences getPreferences(Context context)
    {
        Debug.print("Class Name:" + Autour.getConfig().getSiteIdentifier());
        return context.getSharedPreferences(
                Autour.getConfig().getSiteIdentifier(),
                Context.MODE_PRIVATE);
    }

    public static boolean hasBind(Context context, String userId, String channelId) {
        SharedPreferences sp = getPreferences(context);
        // Compares without regard to case. With no stored values, getString returns null and
        // equalsIgnoreCase gives false, so an unsaved binding never matches.
        return userId.equalsIgnoreCase(sp.getString(USER_ID, null)) && channelId.equalsIgnoreCase(sp.getString(CHANNEL_ID, null));
    }

    public static void setBind(Context context, String userId, String channelId) {
        final SharedPreferences sp = getPreferences(context);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putString(USER_ID, userId);
        editor.putString(CHANNEL_ID, channelId);
        editor.putInt(APP_VERSION, getAppVersion(context));
        editor.apply();
    }

    public static void clearBind(Context context) {
        // Clears the whole preferences file, so the stored GCM registration id and app version are
        // removed along with the Baidu binding.
        getPreferences(context).edit().clear().apply();
    }

    public static void registerGCMInBackground(final Context context) {
        new AsyncTask<Void, Void, String>(){
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    GoogleCloudMessaging  gcm = GoogleCloudMessaging.getInstance(context);
                    // gcm.register blocks on the network, which is why this runs in
                    // doInBackground.
                    final String regid = gcm.register(Autour.getConfig().getGCMSenderId());
                    msg = "Device registered, registration ID=" + regid;
                    // send registration Id to server
                    boolean isSaved = sendToBackend(Autour.getConfig().getApplicationId(), regid);
                    // The id is kept locally only if the server accepted it, so a failed send
                    // leads to a new registration later.
                    if(isSaved)
                    {
                        // Save locally
                        setRegistrationId(context, regid);
                    }
                    Debug.print(msg);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

        }.execute(null, null, null);
    }

    public static void registerBaiduInBackground(final Context context, final String userId, final String channelId) {
        new AsyncTask<Void, Void, Boolean>(){
            @Override
            protected Boolean doInBackground(Void... params) {
                // send registration Id to server
                boolean isSaved = sendToBackend(Autour.getConfig().getApplicationId(), userId, channelId);
                if (isSaved) {
                    setBind(context, userId, channelId);
                }
                // Always returns true; only isSaved decides whether the binding is stored.
                return true;
            }

        }.execute(null, null, null);
    }

    public static boolean sendToBackend(Object... ids)
    {
        boolean isSaved = false;
        try {
            // Adds one "/%s" per id after the first, which is already in the path. GCM passes two
            // ids, giving ".../a/%s/n/d/%s", and Baidu passes three. With no ids, Strings.repeat
            // throws IllegalArgumentException, which the RuntimeException branch catches, so false
            // is returned.
            String url = Autour.getConfig().getServerAddress() + "/api/3.0/a/%s/n/d" + Strings.repeat("/%s", ids.length - 1);
            Services.Response response = Services.put(new JSONObject()
                    .put("platform", PLATFORM)
                    .put("name", Platform.getDeviceID()), url, ids);
            isSaved = response.isSuccess();
        } catch (JSONException e) {
            Debug.print(e.getMessage());
            // JSON errors are rethrown unchecked, while other runtime failures are only logged and
            // leave isSaved false.
            throw Throwables.propagate(e);
        }catch (RuntimeException e)
        {
            Debug.print(e.getMessage());
            e.printStackTrace();
        }
        return isSaved;
    }

    public static void sendNotification(Context context, Intent intent) {
        // Intents without extras are ignored, so no notification appears.
        if (intent.getExtras() != null) {
            final NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(context)
                            .setAutoCancel(true)
                            .setSmallIcon(R.drawable.icon)
                            .setContentTitle(context.getResources().getString(R.string.app_name))
                            .setContentText(intent.getStringExtra(EXTRA_ALERT))
                            .setDefaults(Notification.DEFAULT_ALL);
            Intent resultIntent = new Intent(context, NotificationIntentService.class);
            // A tap on the notification starts NotificationIntentService rather than opening an
            // activity.
            PendingIntent resultPendingIntent = PendingIntent.getService(context, 0, resultIntent, 0);
            notificationBuilder.setContentIntent(resultPendingIntent);
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(id++, notificationBuilder.build());
            // The in-app alert is shown only while an application instance exists and the alerts
            // permission check passes.
            if(Autour.getAndroidApplication() != null && PermissionUtil.checkSelfPermissions(context, PermissionUtil.Type.Alerts))
                InAppAlerts.popAlert(context);
        }
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static String getRegistrationId(Context context) {
        SharedPreferences prefs = getPreferences(context);
        String registrationId = prefs.getString(REG_ID, "");
        // An empty string means no usable registration, either because none was saved or because
        // the app version changed.
        if (registrationId.isEmpty()) {
            Debug.print("Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Debug.print("App version changed.");
            return "";
        }
        Debug.print("Registration Id already exist: " + registrationId);
        return registrationId;
    }

    public static void setRegistrationId(Context context, String regId)
    {
        final SharedPreferences prefs = getPreferences(context);
        int appVersion = getAppVersion(context);
        Debug.print("Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(REG_ID, regId);
        editor.putInt(APP_VERSION, appVersion);
        editor.apply();
    }

    public static void startActivity(Context context) {
        Intent intent;
        // If the app is running, the current activity is brought to the front, or HomeActivity if
        // there is none. Otherwise the app is launched as if from the launcher.
        if (Autour.isRunning()) {
            Activity activity = ActivityBase.getActivity();
            intent = new Intent(context, activity != null ? activity.getClass() : HomeActivity.class);
            // With no current activity, CLEAR_TOP removes anything above HomeActivity. Otherwise
            // SINGLE_TOP reuses the existing top instance.
            intent.setFlags(activity == null
                    ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    : Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        }
        else {
            intent = new Intent(context, Autour.class);
            intent.setComponent(new ComponentName(context.getPackageName(), Autour.class.getName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        }

        context.startActivity(intent);
    }
}
