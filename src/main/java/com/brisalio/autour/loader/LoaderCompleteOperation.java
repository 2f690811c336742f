/*
 * Ends a loader run: it has the Datastore clean inactive items, then deletes every bundle entry,
 * bundle and pack row that does not belong to the active pack, all in one transaction. After that
 * it reports the loader complete and then idle to the LoaderMediator.
 */
package com.brisalio.autour.loader;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.db.Application;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Pack;

/**
 * Removes data of inactive packs and reports that the loader is complete.
 */
public class LoaderCompleteOperation extends Operation {
	private Application application;

	public LoaderCompleteOperation(Application application) {
		this.application = application;
	}

	@Override
	public void run() {
		// clean non-active items
        Datastore dataStore = new Datastore();
		dataStore.clean_non_active(true);
		
		dataStore.finish();
		
        long activePackID = Pack.activePackID();
		
		SQLiteDatabase db = Datastore.newConnection();
		db.beginTransaction();
		
		// clean bundle references of inactive packs
		Cursor cursor = db.rawQuery("SELECT bundle_id FROM bundle WHERE pack_id != ?", new String[] {""+activePackID});
		try {
			while (cursor.moveToNext()) {
				// Entries are deleted first, while their bundle rows still exist to supply the
				// bundle ids.
				db.execSQL("DELETE FROM bundle_entry WHERE bundle_id = ?", new Object[] {cursor.getLong(0)});
			}
			
			db.execSQL("DELETE FROM bundle WHERE pack_id != ?", new Object[] {activePackID});
			db.execSQL("DELETE FROM pack WHERE pack_id != ?", new Object[] {activePackID});
			
			// If any statement throws, this is skipped and endTransaction rolls back all the
			// deletes.
			db.setTransactionSuccessful();
			
		} finally {
			cursor.close();
			db.endTransaction();
			db.close();
		}
		
        // Completion is reported even though the application passed to the constructor is never
        // used.
        LoaderMediator.get().loaderIsComplete();
		
		LoaderMediator.get().loaderIsIdle();
	}
}
