/*
 * Fetches pending in-app alerts from the server on a background thread, picks one to show and
 * broadcasts it to InAppAlertActivity. The last shown alert ID is kept in preferences through
 * Pref; popAlert reads it to skip old alerts, and showAlert writes the new ID after broadcasting.
 * resetLastAlertID clears the shared preferences file named after Pref's canonical name.
 */
package com.brisalio.acoustiguidemobile.data;

import android.content.Context;
import android.content.Intent;

import com.google.common.base.Throwables;
import com.brisalio.acoustiguidemobile.activity.InAppAlertActivity;
import com.brisalio.autour.Autour;
import com.brisalio.autour.db.Application;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Model;
import com.brisalio.util.Debug;
import com.brisalio.util.Preferences;
import com.brisalio.util.Services;
import com.brisalio.util.Threading;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class InAppAlerts
{
    /**
     * Paired getter and setter for the last shown alert ID; the store behind them comes from
     * Preferences.create.
     */
    interface Pref
    {
        int lastID();
        void lastID(int lastID);
    }

    private static final Pref pref = Preferences.create(Pref.class);

    /**
     * Mirrors the JSON shape read in popAlert: a top-level "data" list of alerts. All three
     * classes are Serializable because an Alert travels as an intent extra.
     */
    public static class AlertContainer implements Serializable
    {
        public List<Alert> data;

        public static class Alert implements Serializable
        {
            public int id;
            public Date date_expires;
            /**
             * Keyed by the same value Datastore.get_language() returns; alerts without that key
             * are skipped.
             */
            public Map<String, LocalizedAlert> i18n;

            public static class LocalizedAlert implements Serializable
            {
                public String text;
                public String href;
            }
        }
    }

    public static void popAlert(final Context context)
    {
        // Nothing is fetched unless the current application opts in to app alerts.
        if (Application.getCurrent().shouldReceiveAppAlerts())
        {
            Threading.submitFor(InAppAlerts.class, new Threading.Task<Class<InAppAlerts>>()
            {
                public void run(Class<InAppAlerts> instance)
                {
                    try
                    {
                        // The environment query is appended only when the active device has one.
                        String url = String.format(Locale.US, Autour.getConfig().getServerAddress() + "/api/3.0/a/%s/n", Autour.getConfig().getApplicationId());
                        String env = Datastore.get_active_device().get_notification_environment();
                        if (env != null)
                        {
                            url += "?environment=" + env;
                        }

                        Services.Response r = Services.get(url);
                        if (!r.isSuccess())
                        {
                            Debug.error(r.toString());
                            return;
                        }

                        String json = r.getBody();
                        int lastId = getLastAlertID();

                        AlertContainer container = Model.objectmapper.readValue(json, AlertContainer.class);
                        List<AlertContainer.Alert> alerts = container.data;
                        Debug.print("Pending alerts: " + alerts.size() + ", last alert ID: " + lastId);

                        // Alerts are checked in server order and at most one is shown per call.
                        // With last ID 5 and alerts 4, 6, 7 all in the current language, 4 is
                        // skipped and 6 is shown and stored, so 7 shows on the next call.
                        for (AlertContainer.Alert alert : alerts)
                        {
                            if (alert.id <= lastId)
                            {
                                Debug.print("Ignoring pending alert id: " + alert.id + " <= last alert ID: " + lastId);
                                continue;
                            }
                            if (!alert.i18n.containsKey(Datastore.get_language()))
                            {
                                Debug.print("Ignoring pending alert id: " + alert.id + " " + Datastore.get_language() + " is not available");
                                continue;
                            }

                            Debug.print("Showing pending alert: " + alert);
                            showAlert(context, alert);
                            break;
                        }
                    }
                    catch (IOException e)
                    {
                        // Wraps IOException, such as from readValue, unchecked because the task's
                        // run method declares no checked exceptions.
                        throw Throwables.propagate(e);
                    }
                }
            });

        }

    }

    private static void showAlert(final Context context, final AlertContainer.Alert alert)
    {
        Intent intent = new Intent(InAppAlertActivity.ACTION)
                .putExtra("alert", alert);
        Debug.print("Broadcasting alert: " + alert.i18n.get(Datastore.get_language()).text);
        // A sticky broadcast stays available to receivers that register after it is sent.
        context.sendStickyBroadcast(intent);

        Debug.print("Setting last alert to: " + alert.id);
        setLastAlertID(alert.id);
    }

    /**
     * Removes every key in that file; commit writes synchronously, so the next read sees it
     * cleared.
     */
    public static void resetLastAlertID(final Context context)
    {
        context.getSharedPreferences(Pref.class.getCanonicalName(), Context.MODE_PRIVATE)
            .edit()
            .clear()
            .commit();
    }

    public static void setLastAlertID(int lastId)
    {
        pref.lastID(lastId);
    }

    public static int getLastAlertID()
    {
        return pref.lastID();
    }
}
