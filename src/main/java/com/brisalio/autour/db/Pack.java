/*
 * Holds a pack's JSON description, bound by Jackson into the public fields, together with its row
 * id and active flag from the pack table. savePack inserts a new inactive row. activePackID,
 * activePack and lookupHash read rows back on the shared connection, re-parsing raw_json each
 * time. A pack's bundles are reached through Bundle.lookupBundles by pack_id.
 */
package com.brisalio.autour.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.brisalio.autour.Autour;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

public class Pack {
	public String hash;
	public String bundle_url;
	public String name;
	public List<String> languages;
	
	public long change_id;
	public Map<String, ByLanguage> i18n;
	
	public List<JsonNode> required_bundles;
	public List<JsonNode> downloadable_bundles;
	
	/**
	 * Filled from the pack row after parsing, not from the JSON.
	 */
	private long pack_id;
	private boolean is_active;
	public long getPackID() { return pack_id; }
	public boolean isActive() { return is_active; }
	public long getChangeID() { return change_id; }
	
	/**
	 * Intersects the pack's languages with the configured supported ones, keeping the pack's
	 * order: pack [de, en, fr] with supported {en, de} gives [de, en].
	 */
	public List<String> availableLanguages() {
		HashSet<String> builtInLanguages = new HashSet<String>(Arrays.asList(Autour.getConfig().getSupportedLanguages()));
		List<String> availableLanguages = new ArrayList<String>();
		
		for(String language : languages)
			if(builtInLanguages.contains(language))
				availableLanguages.add(language);
		
		return availableLanguages;
	}
			
	public static class ByLanguage {
		public String admin_title;
	}
	
	public List<Bundle> lookupBundles(boolean required) {
		return Bundle.lookupBundles(pack_id, required);
	}
	
	/**
	 * Any exception, including a missing name or hash, prints a trace and returns null, even after
	 * a successful parse. The row is always inserted with active 0, so is_active stays false.
	 */
	public static Pack savePack(JsonNode packJson) {
		SQLiteDatabase db = Datastore.newConnection();
		SQLiteStatement s = db.compileStatement("INSERT INTO pack (name, hash, raw_json, active) VALUES (?, ?, ?, 0)");
		Pack pack;
		
		try {
			pack = Model.objectmapper.readValue(packJson, Pack.class);
			s.bindString(1, packJson.get("name").getTextValue());
			s.bindString(2, packJson.get("hash").getTextValue());
			s.bindString(3, packJson.toString());
			pack.pack_id = s.executeInsert();
		} catch(Exception e) {
			e.printStackTrace();
			pack = null;
		} finally {
			s.close();
			db.close();
		}
		
		return pack;
	}
	
	/**
	 * Returns -1 when no pack is active; with several active rows the first returned is used.
	 */
	public static long activePackID() {
		SQLiteDatabase db = Datastore.sharedConnection();
		Cursor cursor = db.rawQuery("SELECT pack_id FROM pack WHERE active = 1", null);
		
		try
		{
			if(!cursor.moveToFirst())
				return -1;
			
			return cursor.getLong(0);
		}
		finally
		{
			cursor.close();
		}
	}
	
	public static Pack activePack() {
		SQLiteDatabase db = Datastore.sharedConnection();
		Cursor cursor = db.rawQuery("SELECT raw_json, pack_id FROM pack WHERE active = 1", null);
		Pack pack;
		
		try
		{
			if(!cursor.moveToFirst())
				return null;

			pack = Model.objectmapper.readValue(cursor.getString(0), Pack.class);
			pack.pack_id = cursor.getLong(1);
			pack.is_active = true;
		} catch(Exception e) {
			e.printStackTrace();
			pack = null;
		} finally {
			cursor.close();
		}
		
		
		return pack;
	}
	
	public static Pack lookupHash(String hash) {
		SQLiteDatabase db = Datastore.sharedConnection();
		// Sorting by active descending makes an active row win when several rows share the hash.
		Cursor cursor = db.rawQuery("SELECT raw_json, pack_id, active FROM pack WHERE hash = ? ORDER BY active DESC", new String[]{ hash });

		Pack pack;
		try {
			if(!cursor.moveToFirst())
				return null;
			
			pack = Model.objectmapper.readValue(cursor.getString(0), Pack.class);
			pack.pack_id = cursor.getLong(1);
			pack.is_active = cursor.getInt(2) != 0;
			return pack;
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}finally {
			cursor.close();
		}
	}
}
