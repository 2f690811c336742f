package com.brisalio.util;

import org.json.JSONObject;

public abstract class JSON {
	/** The compact text of a JSON object, as stored in the datastore's content column. */
	public static String toJSON(JSONObject object) {
		return object.toString();
	}
}
