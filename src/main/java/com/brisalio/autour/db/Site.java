package com.brisalio.autour.db;

/**
 * A legacy site row: the staging and production bundle ids and the minimum app version.
 */
public class Site extends VersionedModel {
	public long staging_id;
	public long staging_id_min;
	public long production_id;
	public long production_id_min;
	public String min_version = "";
}
