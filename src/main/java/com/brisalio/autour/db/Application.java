/*
 * Holds the application-wide settings that Jackson maps from a stored JSON document, and keeps
 * that document in the application table of the local SQLite database. setCurrent deletes the
 * stored row and inserts the new JSON with the current time in one transaction. It then stamps two
 * preference entries with the current time. getCurrent reads back the newest row and maps it into
 * an Application through VersionedModel.objectmapper. Settings are boxed so that a key missing
 * from the JSON stays null and each getter supplies its own default.
 */
package com.brisalio.autour.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.brisalio.autour.Autour;
import com.brisalio.component.GeoUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonProperty;

public class Application
{
	/**
	 * Target for the gps_center_on JSON object, whose latitude and longitude keys fill these
	 * fields.
	 */
	private static class LatLong
	{
		public double latitude;
		public double longitude;
	}

	/**
	 * A boxed type stays null when the key is absent from the JSON, which lets the getters below
	 * tell "not set" apart from false.
	 */
	@JsonProperty private Boolean ads;
	@JsonProperty private Map<String,Object> application;
	@JsonProperty private Boolean auto_update;
	@JsonProperty private Boolean backup;
	@JsonProperty private Boolean cache_all;
	@JsonProperty private String dev_flag;
	@JsonProperty private Boolean disabled;
	@JsonProperty private Boolean force_language_selection;
	@JsonProperty private Boolean free_iap;
	@JsonProperty private LatLong gps_center_on;
	@JsonProperty private Boolean head;
	@JsonProperty private Boolean links;
	@JsonProperty private String notifications;
	@JsonProperty private List<Pack> packs; // JSON list; use lookupPacks() to get pack database structures
	@JsonProperty private Boolean posts_headers;
	@JsonProperty private Boolean receive_app_alerts;
	@JsonProperty private Boolean receive_push_notifications;
	@JsonProperty private Boolean rental;
	@JsonProperty private Boolean scrapbook;
	@JsonProperty private Boolean sharing;
	@JsonProperty private Boolean show_alerts_on_unplug;
	@JsonProperty private Long snapshot;
	@JsonProperty private Boolean staging;
	@JsonProperty private Boolean update_on_resume;
	@JsonProperty private Boolean update_on_start_charge;
	@JsonProperty private Boolean update_on_startup;
	@JsonProperty private Boolean update_on_stop_charge;
	@JsonProperty private String update_period_when_charging;
	@JsonProperty private String update_period_when_not_charging;
	@JsonProperty private Boolean zoom;
	
	public boolean shouldAutoUpdate()
	{
		// An absent auto_update means false; backup, cache_all, head, staging and the other
		// getters that default to false follow the same pattern.
		return auto_update == null ? false : (boolean)auto_update;
	}
	
	public boolean shouldBackup()
	{
		return backup == null ? false : backup;
	}
	
	public boolean shouldCacheAll()
	{
		return cache_all == null ? false : cache_all;
	}
	
	public boolean shouldForceLanguageSelection()
	{
		return force_language_selection == null ? false : force_language_selection;
	}
	
	public boolean canAccessHead()
	{
		return head == null ? false : head;
	}
	
	public boolean canAccessStaging()
	{
		return staging == null ? false : staging;
	}
	
	/**
	 * Unlike the boolean getters, this passes null through when no snapshot key was present.
	 */
	public Long customSnapshotPointerUID()
	{
		return snapshot;
	}
	
	public boolean shouldPostHeaders()
	{
		return posts_headers == null ? false : posts_headers;
	}
	
	public GeoUtil.Coordinate getGPSCenter()
	{
		// Returns null when the JSON had no gps_center_on object, so callers must check before
		// using the coordinate.
		return gps_center_on == null ? null : new GeoUtil.Coordinate(gps_center_on.latitude, gps_center_on.longitude);
	}
	
	public boolean isDisabled()
	{
		return disabled == null ? false : disabled;
	}
	
	public boolean isFreeIAP()
	{
		return free_iap == null ? false : free_iap;
	}
	
	public boolean isRental()
	{
		return rental == null ? false : rental;
	}
	
	public boolean enableLinks()
	{
		// links, sharing, zoom, ads, scrapbook and both alert settings default to true when
		// absent, the opposite of most other flags.
		return links == null ? true : links;
	}
	
	public boolean enableSharing()
	{
		return sharing == null ? true : sharing;
	}
	
	public boolean enableZoom()
	{
		return zoom == null ? true : zoom;
	}
	
	public boolean shouldReceiveAppAlerts()
	{
		return receive_app_alerts == null ? true : receive_app_alerts;
	}
	
	public boolean shouldReceivePushNotifications()
	{
		return receive_push_notifications == null ? true : receive_push_notifications;
	}
	
	public boolean showAlertsOnUnplug()
	{
		return show_alerts_on_unplug == null ? false : show_alerts_on_unplug;
	}
	
	public String getNotificationEnvironment()
	{
		// An absent value becomes the empty string, so callers never receive null here or from
		// getDevFlag.
		return notifications == null ? "" : notifications;
	}
	
	public boolean updateOnResume()
	{
		return update_on_resume == null ? false : update_on_resume;
	}
	
	public boolean updateOnStartCharge()
	{
		return update_on_start_charge == null ? true : update_on_start_charge;
	}
	
	public boolean updateOnStartup()
	{
		return update_on_startup == null ? true : update_on_startup;
	}
	
	public boolean updateOnStopCharge()
	{
		return update_on_stop_charge == null ? false : update_on_stop_charge;
	}
	
	public String updatePeriodWhenCharging()
	{
		// Both update periods default to the text "60" and are returned as strings, not parsed.
		return update_period_when_charging == null ? "60" : update_period_when_charging;
	}
	
	public String updatePeriodWhenNotCharging()
	{
		return update_period_when_not_charging == null ? "60" : update_period_when_not_charging;
	}
	
	public String getDevFlag()
	{
		return dev_flag == null ? "" : dev_flag;
	}
	
	public boolean enableAds()
	{
		return ads == null ? true : ads;
	}
	
	public boolean enableScrapbook()
	{
		return scrapbook == null ? true : scrapbook;
	}
	
	public List<Pack> getJsonPacks()
	{
		// Returns the Pack objects built from the JSON as they are, without the database lookup
		// that lookupPacks does.
		return packs;
	}
	
	public List<Pack> lookupPacks()
	{
		// Resolves each JSON pack to a database record through Pack.lookupHash, keeping the JSON
		// order and count. A JSON document with no packs key leaves packs null, and this then
		// throws NullPointerException.
		List<Pack> fullpacks = new ArrayList<Pack>(packs.size());
		for(Pack pack : packs)
		{
			Pack fullpack = Pack.lookupHash(pack.hash);
			fullpacks.add(fullpack);
		}
		return fullpacks;
	}
	
	/*
	 *  CONVENIENCE
	 */
	
	/**
	 * obtains a list of language codes known by any pack
	 * in this app, without duplicates
	 */
	public List<String> availableLanguages()
	{
		// The list keeps the order of first appearance while the set gives constant-time duplicate
		// checks; packs offering [en, fr] and [fr, de] yield [en, fr, de].
		ArrayList<String> languages = new ArrayList<String>();
		HashSet<String> seenLanguages = new HashSet<String>();
		
		for(Pack pack : packs)
		{
			for(String language : pack.availableLanguages())
			{
				if(!seenLanguages.contains(language))
				{
					languages.add(language);
					seenLanguages.add(language);
				}
			}
		}
		
		return languages;
	}
	
	public String getApplicationSlug()
	{
		// String.valueOf turns a missing application_slug into the text "null" rather than
		// throwing.
		return String.valueOf(application.get("application_slug"));
	}
	
	/*
	 *  DATABASE ACCESSORS
	 */
	
	public static synchronized boolean setCurrent(JsonNode application)
	{
		// Opens a private connection for this one write and always closes it, even when the write
		// fails.
		SQLiteDatabase db = Datastore.newConnection();
		try
		{
			return setCurrent(db, application);
		}
		finally
		{
			db.close();
		}
	}
	
	/**
	 * Delete and insert share a transaction, so on any failure endTransaction rolls back and the
	 * row already stored is kept. Afterwards the table holds at most the single new row.
	 */
	public static synchronized boolean setCurrent(SQLiteDatabase db, JsonNode application)
	{
		try
		{
			db.beginTransaction();
            db.execSQL("DELETE FROM application;");
            SQLiteStatement stmt = db.compileStatement("INSERT INTO application (raw_json, timestamp) VALUES (?, ?);");
            try
            {
                // Stores the node's JSON text with the current epoch milliseconds, which
                // getCurrent uses to pick the newest row.
                stmt.bindString(1, application.toString());
                stmt.bindLong(2, System.currentTimeMillis());
                stmt.executeInsert();
            }
            finally
            {
                stmt.close();
            }
            db.setTransactionSuccessful();
            
            return true;
		}
		catch(Exception e)
		{
			// Any exception is reported by a false return instead of being rethrown.
			e.printStackTrace();
			return false;
		}
		finally
		{
			// Runs whether or not the insert succeeded, so both preference timestamps are reset to
			// now, in "dd-MM-yyyy HH:mm" form, even after a failed write.
			db.endTransaction();
			
			// Reset the last fetch and last snapshot check times
			SharedPreferences preferences = Autour.getAndroidApplication().getSharedPreferences("com.brisalio.autour", Context.MODE_PRIVATE);
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
			String current = sdf.format(new Date());
			preferences.edit().
				putString("device_last_fetch_preference", current).
				putString("snapshot_last_check_preference", current).
				commit();
		}
	}
	
	public static synchronized Application getCurrent()
	{
		// The shared connection is left open and only the cursor is closed here.
		SQLiteDatabase db = Datastore.sharedConnection();
		// Newest row first; setCurrent leaves at most one row, so this is normally the only one.
		Cursor cursor = db.rawQuery("SELECT raw_json FROM application ORDER BY timestamp DESC;", null);
		try
		{
			if(cursor.moveToFirst())
			{
				String rawjson = cursor.getString(0);
				try
				{
					// Rebuilds the object from the stored JSON. A parse failure returns null, the
					// same result as an empty table.
					return VersionedModel.objectmapper.readValue(rawjson, Application.class);
				}
				catch(IOException e)
				{
					e.printStackTrace();
					return null;
				}
			}
			else
				return null;
		}
		finally
		{
			cursor.close();
		}
	}
	
}
