package com.brisalio.autour.db;

/**
 * One entry of a snapshot: a model (or file) id and version, with its tags. content_size,
 * content_language and mandatory are set for file items only.
 */
public class SnapshotItem {
	/** The snapshot-v3 type byte of file items; other model types use other values. */
	public static final int TYPE_FILE = 1;

	public int type;
	public long uid;
	public long version_id;
	public int size;
	public String[] tags = new String[0];
	public int content_size;
	public String content_language = "";
	public byte mandatory;
	public long bundle_id;
	/** True when a version row for this item is stored locally. */
	public boolean cached;

	public boolean hasTag(String tag) {
		for (String t : tags)
			if (t.equals(tag))
				return true;
		return false;
	}
}
