package com.brisalio.autour.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;
import android.util.Log;

import com.brisalio.autour.FullTextSearch;
import com.brisalio.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Base of the app's search indexes. An index is cached in a folder of its name, in a file whose name
 * holds the index's own version and the state of the content it was built from (language,
 * snapshot, purchased tags, stored versions), so a content update leads to a new file.
 */
public class SearchDb {
	private static String cachedPath;
	private static FullTextSearch cachedFts;

	public static String versionedPath(Context context, String name, String version, String ext) {
		String content = Datastore.get_language();
		SQLiteDatabase db = Datastore.sharedConnection();
		if (db != null) {
			Snapshot snapshot = Datastore.get_active_snapshot();
			content += "-" + (snapshot != null ? snapshot.uid : -1) + "-" + Datastore.get_purchased_tags().hashCode();
			Cursor cursor = db.rawQuery("SELECT COUNT(*), MAX(rowid) FROM version", null);
			if (cursor.moveToFirst())
				content += "-" + cursor.getLong(0) + "-" + cursor.getLong(1);
			cursor.close();
		}
		File dir = new File(context.getCacheDir(), name);
		dir.mkdirs();
		return new File(dir, version + "-" + content + ext).getPath();
	}

	/**
	 * Builds a keyword index of items, each word pointing at the ids given with its text. Words
	 * are lower case without accents, as Datastore.lazyTextQuery asks for them.
	 */
	public static abstract class InlineFtsGenerator<T> {
		private final File file;
		private final SortedMap<String, Set<Long>> index = new TreeMap<String, Set<Long>>();
		private FullTextSearch fts;

		public InlineFtsGenerator(String path) {
			this.file = new File(path);
		}

		public abstract void addItem(T item);

		public void addText(String text, long id) {
			if (text == null)
				return;
			for (String word : Util.removeAccents(text).toLowerCase().split("[^\\p{L}\\p{N}]+")) {
				if (word.length() == 0)
					continue;
				Set<Long> ids = index.get(word);
				if (ids == null) {
					ids = new LinkedHashSet<Long>();
					index.put(word, ids);
				}
				ids.add(id);
			}
		}

		public void addHtml(String html, long id) {
			if (html != null)
				addText(Html.fromHtml(html).toString(), id);
		}

		/** True when the index is already cached, in memory or in its file. */
		public boolean isCached() {
			synchronized (SearchDb.class) {
				return file.getPath().equals(cachedPath) || file.exists();
			}
		}

		/** Makes the index from the items added and writes it to its file, replacing older ones. */
		public void save() {
			fts = new FullTextSearch(index);
			synchronized (SearchDb.class) {
				cachedPath = file.getPath();
				cachedFts = fts;
			}
			File[] others = file.getParentFile().listFiles();
			if (others != null)
				for (File other : others)
					if (!other.equals(file))
						other.delete();
			try {
				fts.write(file);
			} catch (IOException e) {
				Log.w("SearchDb", "Couldn't write " + file, e);
				file.delete();
			}
		}

		/** The index, read from its file when this generator did not build it. */
		public FullTextSearch getFts() {
			if (fts != null)
				return fts;
			synchronized (SearchDb.class) {
				if (file.getPath().equals(cachedPath))
					return fts = cachedFts;
			}
			try {
				fts = FullTextSearch.read(file);
			} catch (IOException e) {
				Log.w("SearchDb", "Couldn't read " + file, e);
				fts = new FullTextSearch(index);
			}
			synchronized (SearchDb.class) {
				cachedPath = file.getPath();
				cachedFts = fts;
			}
			return fts;
		}
	}
}
