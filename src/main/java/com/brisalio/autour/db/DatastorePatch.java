package com.brisalio.autour.db;

import com.google.common.collect.ImmutableList;

/**
 * A one-time fix of stored data, run by Datastore.start until its apply() reports success.
 */
public interface DatastorePatch {
	/** The patches, in the order they run. */
	Iterable<DatastorePatch> PATCHES = ImmutableList.<DatastorePatch>of(new FileVersionExtensionsDatastorePatch());

	boolean apply();

	/** Records which patches succeeded, under each patch's simple class name. */
	interface Prefs {
		boolean applied(boolean def, String key);
		void setApplied(boolean v, String key);
	}
}
