package com.brisalio.autour.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An index of field values of stored models (a stop's code, its map, the stops of a tour), kept in
 * the lookup table of the Datastore's database. Each registered extractor gives the values of one
 * field for one model type. When an extractor's version differs from the one the index was built
 * with, that field is re-indexed from the version table. Registering and starting hold the class
 * monitor while they index; put_model and delete_model, which the Datastore calls inside its
 * transactions, never take it, so a registration waiting for the database can't block them.
 */
public class LookupHandler {
	public interface IFieldExtractor {
		List<String> getValuesForField(JSONObject json, String field) throws JSONException;
		int getFieldVersion(String field);
	}

	private static final Map<String, Map<String, IFieldExtractor>> extractors = new ConcurrentHashMap<String, Map<String, IFieldExtractor>>();
	private static volatile SQLiteDatabase db;

	private SQLiteStatement insert_stmt;

	public static synchronized void registerExtractor(String type, String field, IFieldExtractor extractor) {
		Map<String, IFieldExtractor> fields = extractors.get(type);
		if (fields == null) {
			fields = new ConcurrentHashMap<String, IFieldExtractor>();
			extractors.put(type, fields);
		}
		fields.put(field, extractor);
		if (db != null)
			ensureIndexed(type, field, extractor);
	}

	public static synchronized void start(SQLiteDatabase database) {
		db = database;
		db.execSQL("CREATE TABLE IF NOT EXISTS lookup (type TEXT, field TEXT, value TEXT, id INTEGER, version_id INTEGER)");
		db.execSQL("CREATE INDEX IF NOT EXISTS idx_lookup_value ON lookup(field, value)");
		db.execSQL("CREATE INDEX IF NOT EXISTS idx_lookup_id ON lookup(id, version_id)");
		db.execSQL("CREATE TABLE IF NOT EXISTS lookup_field (type TEXT, field TEXT, version INTEGER, PRIMARY KEY(type, field))");
		for (Map.Entry<String, Map<String, IFieldExtractor>> type : extractors.entrySet())
			for (Map.Entry<String, IFieldExtractor> field : type.getValue().entrySet())
				ensureIndexed(type.getKey(), field.getKey(), field.getValue());
	}

	public static synchronized void stop() {
		db = null;
	}

	/** Rebuilds the index of one field when it was built by another extractor version, or never. */
	private static void ensureIndexed(String type, String field, IFieldExtractor extractor) {
		final int version = extractor.getFieldVersion(field);
		Cursor cursor = db.rawQuery("SELECT version FROM lookup_field WHERE type = ? AND field = ?", new String[] { type, field });
		boolean current = cursor.moveToFirst() && cursor.getInt(0) == version;
		cursor.close();
		if (current)
			return;

		db.beginTransaction();
		try {
			db.delete("lookup", "type = ? AND field = ?", new String[] { type, field });
			SQLiteStatement stmt = db.compileStatement("INSERT INTO lookup (type, field, value, id, version_id) VALUES (?, ?, ?, ?, ?)");
			cursor = db.rawQuery("SELECT id, version_id, content FROM version WHERE type = ?", new String[] { type });
			while (cursor.moveToNext()) {
				try {
					insert(stmt, type, field, extractor, cursor.getLong(0), cursor.getLong(1), new JSONObject(cursor.getString(2)));
				} catch (JSONException e) { }
			}
			cursor.close();
			stmt.close();
			ContentValues values = new ContentValues(3);
			values.put("type", type);
			values.put("field", field);
			values.put("version", version);
			db.replace("lookup_field", null, values);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private static void insert(SQLiteStatement stmt, String type, String field, IFieldExtractor extractor, long id, long version_id, JSONObject json) throws JSONException {
		List<String> values = extractor.getValuesForField(json, field);
		if (values == null)
			return;
		for (String value : values) {
			stmt.bindString(1, type);
			stmt.bindString(2, field);
			stmt.bindString(3, value);
			stmt.bindLong(4, id);
			stmt.bindLong(5, version_id);
			stmt.executeInsert();
		}
	}

	/** Indexes a model just stored in the version table. A field the JSON lacks is skipped. */
	public void put_model(long id, long version_id, String type, JSONObject json) {
		final SQLiteDatabase database = db;
		final Map<String, IFieldExtractor> fields = extractors.get(type);
		if (database == null || fields == null)
			return;
		if (insert_stmt == null)
			insert_stmt = database.compileStatement("INSERT INTO lookup (type, field, value, id, version_id) VALUES (?, ?, ?, ?, ?)");
		for (Map.Entry<String, IFieldExtractor> field : fields.entrySet()) {
			try {
				insert(insert_stmt, type, field.getKey(), field.getValue(), id, version_id, json);
			} catch (JSONException e) { }
		}
	}

	public void finish() {
		if (insert_stmt != null) {
			insert_stmt.close();
			insert_stmt = null;
		}
	}

	public static void delete_model(long id, long version_id) {
		final SQLiteDatabase database = db;
		if (database != null)
			database.delete("lookup", "id = ? AND version_id = ?", new String[] { Long.toString(id), Long.toString(version_id) });
	}

	/**
	 * The models of klass's type whose field holds value, in id order, keeping only the versions
	 * visible in the active snapshot.
	 */
	public static <T extends VersionedModel> List<T> fetch_field(String field, String value, Class<T> klass) {
		final List<T> result = new ArrayList<T>();
		final SQLiteDatabase database = db;
		if (database == null)
			return result;
		final String type = Datastore.typeNameFromType(klass);
		final Cursor cursor = type != null
				? database.rawQuery("SELECT DISTINCT id, version_id FROM lookup WHERE field = ? AND value = ? AND type = ? ORDER BY id", new String[] { field, value, type })
				: database.rawQuery("SELECT DISTINCT id, version_id FROM lookup WHERE field = ? AND value = ? ORDER BY id", new String[] { field, value });
		try {
			while (cursor.moveToNext()) {
				final long id = cursor.getLong(0);
				final long version_id = cursor.getLong(1);
				if (!Datastore.snapshotItemExists(id, version_id))
					continue;
				final String content = Datastore.get_version(id, version_id);
				if (content == null)
					continue;
				try {
					result.add(Model.objectmapper.readValue(content, klass));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	public static <T extends VersionedModel> T fetch_first(String field, String value, Class<T> klass) {
		final List<T> found = fetch_field(field, value, klass);
		return found.isEmpty() ? null : found.get(0);
	}
}
