package com.brisalio.autour.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Holds the Datastore's open connection between Datastore.start and Datastore.stop for the
 * collection readers.
 */
public class CollectionHandler {
	private static SQLiteDatabase db;

	public static synchronized void start(SQLiteDatabase database) {
		db = database;
	}

	public static synchronized void stop() {
		db = null;
	}
}
