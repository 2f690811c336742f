package com.brisalio.autour.db;

import org.codehaus.jackson.annotate.JsonProperty;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every stored model. The JSON key "id" holds uid, in prop_load and in Jackson alike.
 */
public class VersionedModel extends Model {
	@JsonProperty("id")
	public long uid;
	public long version_id;
	public String name = "";
	public String tags = "";

	public VersionedModel() {
	}

	@Override
	public void prop_load(JSONObject properties) {
		if (properties == null)
			return;
		uid = int64_for_key(properties, "id");
		version_id = int64_for_key(properties, "version_id");
		name = string_for_key(properties, "name");
		tags = string_for_key(properties, "tags");
	}

	@Override
	public JSONObject prop_save(boolean deep_copy) {
		JSONObject p = new JSONObject();
		try {
			p.put("id", uid);
			p.put("version_id", version_id);
			p.put("name", name);
			p.put("tags", tags);
		} catch (JSONException e) { }
		return p;
	}

	@Override
	public JSONObject prop_save() {
		return prop_save(true);
	}

	/**
	 * Each query loads new objects, so two loads of one stored item are equal by type and uid (the
	 * tour screen looks its ads up in the list a search returns).
	 */
	@Override
	public boolean equals(Object o) {
		return o == this || (o != null && o.getClass() == getClass() && ((VersionedModel) o).uid == uid);
	}

	@Override
	public int hashCode() {
		return (int) (uid ^ (uid >>> 32));
	}
}
