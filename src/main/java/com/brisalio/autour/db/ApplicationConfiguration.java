package com.brisalio.autour.db;

import java.util.ArrayList;
import java.util.List;

/**
 * A legacy application configuration row: tags, languages and home links of the app.
 */
public class ApplicationConfiguration extends VersionedModel {
	public List<String> languages = new ArrayList<String>();
	public String home_link = "";
	public String home_link_tablet = "";
}
