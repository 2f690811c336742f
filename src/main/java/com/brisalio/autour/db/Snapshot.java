package com.brisalio.autour.db;

/**
 * A pack's snapshot: uid is the pack id, item_count the number of entries in its entry table. The
 * configuration ids, language and state come from a legacy (pre-version-17) snapshot row.
 */
public class Snapshot {
	public long uid;
	public int item_count;
	public long configuration_id;
	public long configuration_version_id;
	public String language = "";
	public int state;
}
