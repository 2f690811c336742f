/*
 * Wraps a bundle's raw JSON description together with its row in the bundle table, and supplies
 * static helpers that insert, query and update those rows. Rows are written by saveBundle. They
 * are read back with the column list from bundleColumns, whose order fromCursor depends on, and
 * turned into Bundle objects by readBundlesAndCloseCursor. updateCompleteBundles marks fetched
 * bundles complete once their download set is finished. deleteFilesForBundleIDs clears that flag
 * and removes files that no other complete bundle of the active pack still uses. Methods calling
 * newConnection close it; those using sharedConnection leave it open.
 */
package com.brisalio.autour.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Pair;

import com.google.common.collect.ImmutableList;
import com.brisalio.network.DownloadSet;
import com.brisalio.util.Platform;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.codehaus.jackson.JsonNode;

public class Bundle {
	private Bundle(JsonNode object) {
		this.object = object;
	}

	/**
	 * Parsed JSON that the accessors above read from; getFiles is the only one that tolerates a
	 * missing key, reporting "mixed" in that case.
	 */
	private JsonNode object;
	
	public String getHash() { return object.get("hash").getTextValue(); }
	public String getHumanName() { return object.get("human_name").getTextValue(); }
	public List<String> getLanguages() { 
		JsonNode languagesJson = object.get("languages");
		List<String> languages = new ArrayList<String>(languagesJson.size());
		for(JsonNode languageJson : languagesJson)
			languages.add(languageJson.getTextValue());
		return languages;
	}
	public String getName() { return object.get("name").getTextValue(); }
	public String getFiles() {
		JsonNode filesNode = object.get("files");
		return filesNode == null ? "mixed" : filesNode.getTextValue();
	}
	public JsonNode get(String key) { return object.get(key); }

	/**
	 * Row ids come from the database insert or query, never from the JSON, and are left
	 * package-private for other db classes.
	 */
	long bundle_id;
	long pack_id;
	private String bundle_url;
	private boolean complete;
	private boolean fetched;
	private boolean required;

	public long getBundleID() { return bundle_id; }
	public long getPackID() { return pack_id; }
	public String getBundleURL() { return bundle_url; }
	public boolean isComplete() { return complete; }
	public boolean isFetched() { return fetched; }
	public boolean isRequired() { return required; }
			
	/**
	 * Returns null when the files mode is "stream" and the application is not caching everything,
	 * meaning there is nothing to download. Otherwise the second DownloadSet argument is true when
	 * caching all or the mode is "download". Example: cacheAll false and files "mixed" gives a
	 * DownloadSet built with false.
	 */
	public DownloadSet calculateDownloadSet(String language) {
		Application application = Application.getCurrent();
		return !application.shouldCacheAll() && "stream".equals(getFiles()) ? null : DownloadSet.fromBundle(this, application.shouldCacheAll() || "download".equals(getFiles()), language);
	}
	
	/**
	 * Inserts a new row with complete and fetched both 0 and returns a Bundle mirroring it, whose
	 * bundle_id is the rowid returned by executeInsert. The statement and connection are closed in
	 * finally even when binding or inserting throws.
	 */
	public static Bundle saveBundle(JsonNode object, long packID, boolean required, String bundleURL) {
		SQLiteDatabase db = Datastore.newConnection();
		SQLiteStatement s = db.compileStatement("INSERT INTO bundle (bundle_hash, name, raw_json, pack_id, required, bundle_url, complete, fetched) VALUES (?, ?, ?, ?, ?, ?, 0, 0)");
		final Bundle unlinkedBundle = new Bundle(object);
		unlinkedBundle.pack_id = packID;
		unlinkedBundle.required = required;
		unlinkedBundle.bundle_url = bundleURL;
		unlinkedBundle.fetched = false;
		unlinkedBundle.complete = false;
		try {
			s.bindString(1, unlinkedBundle.getHash());
			s.bindString(2, unlinkedBundle.getName());
			s.bindString(3, object.toString());
			s.bindLong(4, packID);
			s.bindLong(5, required ? 1 : 0);
			s.bindString(6, bundleURL);
			unlinkedBundle.bundle_id = s.executeInsert();
		} finally {
			s.close();
			db.close();
		}
		return unlinkedBundle;
	}

	private static String bundleColumns() { return bundleColumns("bundle"); }
	/**
	 * Produces each column qualified by the table, in BUNDLE_COLUMN_LIST order, e.g.
	 * "bundle.raw_json, bundle.bundle_url, ..., bundle.pack_id". The first flag keeps a separator
	 * off the front.
	 */
	private static String bundleColumns(String tableName) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;

		for(String column : BUNDLE_COLUMN_LIST) {
			if(!first) sb.append(", ");

			sb.append(tableName);
			sb.append(".");
			sb.append(column);
			first = false;
		}

		return sb.toString();
	}


	/**
	 * Loads every bundle_entry id of the bundle as a SnapshotItem through Datastore on the given
	 * connection, so a caller can reuse its own connection; only the cursor is closed here.
	 */
	public static List<SnapshotItem> snapshotItemsForBundleId(SQLiteDatabase db, long packId, long bundleId) {
		Cursor cursor = db.rawQuery("SELECT id FROM bundle_entry WHERE bundle_id = ?", new String[] { "" + bundleId });

		ArrayList<SnapshotItem> items = new ArrayList<SnapshotItem>(cursor.getCount());

		while(cursor.moveToNext())
			items.add(Datastore.get_snapshot_item(db, packId, cursor.getLong(0)));

		cursor.close();
		return items;
	}

	/**
	 * Convenience overload on the shared connection, which is left open.
	 */
	public static List<SnapshotItem> snapshotItemsForBundleId(long packId, long bundleId) {
		SQLiteDatabase db = Datastore.sharedConnection();
		return snapshotItemsForBundleId(db, packId, bundleId);
	}

	/**
	 * Works in two phases. Inside one transaction it classifies (id, version_id) file pairs and
	 * resets complete to 0 for every given bundle. After the commit and close, it deletes the
	 * files on disk for the pairs that no other bundle kept.
	 */
	public static void deleteFilesForBundleIDs(Collection<Long> bundleIDs) {
		HashSet<Pair<Long, Long>> retainedFileIDs = new HashSet<Pair<Long, Long>>();
		HashSet<Pair<Long, Long>> removableFileIDs = new HashSet<Pair<Long, Long>>();

		SQLiteDatabase db = Datastore.newConnection();

		db.beginTransaction();

		try {
			Cursor cursor = db.rawQuery("SELECT be.id, be.version_id, be.bundle_id FROM bundle_entry be LEFT JOIN version AS v ON be.id = v.id AND be.version_id = v.version_id LEFT JOIN bundle b ON be.bundle_id = b.bundle_id LEFT JOIN pack p ON b.pack_id = p.pack_id  WHERE v.type=\"file\" AND p.active = 1 AND b.complete = 1", null);
			// A file is only removable if no other complete bundle of the active pack still uses it
			while(cursor.moveToNext()) {
				Pair<Long, Long> fileId = new Pair<Long, Long>(cursor.getLong(0), cursor.getLong(1));
				// Row order does not matter. For file (5,1) in bundle 7 (being removed) and bundle
				// 9 (not), if the bundle 9 row comes first the pair is retained and the bundle 7
				// row is skipped. If bundle 7 comes first the pair is added as removable, then
				// taken back out by the bundle 9 row.
				if(bundleIDs.contains(cursor.getLong(2))) {
					if(!retainedFileIDs.contains(fileId))
						removableFileIDs.add(fileId);
				} else {
					if(removableFileIDs.contains(fileId))
						removableFileIDs.remove(fileId);
					retainedFileIDs.add(fileId);
				}
			}
			cursor.close();

			// Clearing complete in the same transaction as the scan means both commit together,
			// and an exception before setTransactionSuccessful rolls the updates back in
			// endTransaction.
			for(long bundleID : bundleIDs)
				db.execSQL("UPDATE bundle SET complete = 0 WHERE bundle_id = ?", new Object[] { bundleID });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}

		// Disk deletion happens only after the database work has committed; pairs with no
		// FileVersion or no file on disk are skipped.
		for(Pair<Long, Long> fileId : removableFileIDs) {
			FileVersion v = Datastore.get_file(fileId.first, fileId.second);
			if(v != null) {
				File file = Platform.getFile(v.get_path());
				if(file != null && file.exists())
					file.delete();
			}
		}
	}

	/**
	 * The WHERE test on pack.active drops bundles whose pack row is missing, so the LEFT JOIN
	 * behaves like an inner join here.
	 */
	public static List<Bundle> availableOptionalBundles() {
		SQLiteDatabase db = Datastore.sharedConnection();

		Cursor cursor = db.rawQuery("SELECT " + bundleColumns() + " FROM bundle LEFT JOIN pack ON bundle.pack_id = pack.pack_id WHERE pack.active = 1 AND bundle.required = 0", null);

		return readBundlesAndCloseCursor(cursor);
	}

	public static List<Bundle> lookupBundles(long pack_id, boolean required) {
		SQLiteDatabase db = Datastore.sharedConnection();

		// rawQuery binds only strings, so the id is concatenated and the boolean becomes "1" or
		// "0".
		Cursor cursor = db.rawQuery("SELECT " + bundleColumns() + " FROM bundle WHERE pack_id = ? AND required = ?", new String[] {
			"" + pack_id,
			required ? "1" : "0" 
		});

		return readBundlesAndCloseCursor(cursor);
	}

	/**
	 * Rows whose raw_json fails to parse come back null from fromCursor and are skipped, so the
	 * list can be shorter than the cursor count used as its capacity.
	 */
	private static List<Bundle> readBundlesAndCloseCursor(Cursor cursor) {
		List<Bundle> bundles = new ArrayList<Bundle>(cursor.getCount());
		while(cursor.moveToNext()) {
			Bundle bundle = fromCursor(cursor);
			if(bundle != null)
				bundles.add(bundle);
		}
		cursor.close();
		return bundles;
	}

	/**
	 * fromCursor reads columns by index 0 to 6, so this order must match it exactly.
	 */
	private final static List<String> BUNDLE_COLUMN_LIST = ImmutableList.of("raw_json", "bundle_url", "complete", "fetched", "required", "bundle_id", "pack_id");

	/**
	 * On a JSON parse failure the stack trace is printed and null is returned instead of throwing.
	 */
	private static Bundle fromCursor(Cursor cursor) {
		try {
			Bundle bundle = new Bundle(Model.objectmapper.readValue(cursor.getString(0), JsonNode.class));
			bundle.bundle_url = cursor.getString(1);
			bundle.complete = cursor.getInt(2) != 0;
			bundle.fetched = cursor.getInt(3) != 0;
			bundle.required = cursor.getInt(4) != 0;
			bundle.bundle_id = cursor.getLong(5);
			bundle.pack_id = cursor.getLong(6);
			return bundle;
		} catch(IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void updateCompleteBundles(long packId) {
		// A null language is passed when caching everything; otherwise the stored language selects
		// what to check.
		String language = Application.getCurrent().shouldCacheAll() ? null : Datastore.get_language();
		SQLiteDatabase db = Datastore.newConnection();

		try {
			// Only bundles already fetched but not yet complete are examined, so repeated calls
			// skip bundles already marked.
			Cursor cursor = db.rawQuery("SELECT " + bundleColumns() + " FROM bundle WHERE pack_id = ? AND complete = 0 AND fetched = 1", new String[] { "" + packId });
			try {
				while(cursor.moveToNext()) {
					Bundle bundle =	fromCursor(cursor);

					DownloadSet downloadset = bundle.calculateDownloadSet(language);

					// A bundle with nothing to download (null set) counts as complete at once; the
					// update runs on the same connection while the cursor is still open.
					if(downloadset == null || downloadset.isDownloadComplete())
						db.execSQL("UPDATE bundle SET complete = 1 WHERE bundle_id = ?", new Object[] { bundle.getBundleID() });
				}
			}
			finally {
				cursor.close();
			}
		}
		finally {
			db.close();
		}
	}
}
