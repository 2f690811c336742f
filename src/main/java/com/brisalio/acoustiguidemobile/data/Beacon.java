/*
 * Holds one beacon's proximity UUID, major and minor values, plus the IDs of the stops it refers
 * to. These are read from and written back to JSON under the keys uuid, major, minor and refs,
 * after the superclass has handled its own fields.
 */
package com.brisalio.acoustiguidemobile.data;

import com.brisalio.autour.db.VersionedModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Beacon extends VersionedModel {
    @JsonProperty("uuid")
    public String proximityUUID;
    @JsonProperty("major")
    public int major;
    @JsonProperty("minor")
    public int minor;
    public List<Long> stopIDs = Collections.emptyList();

    @Override
    public boolean equals(Object o) {
        // Two beacons are equal when they are the same object or share a uid; the UUID, major,
        // minor and stop IDs are not compared.
        return (o != null) && (o instanceof Beacon) && (o == this || ((Beacon)o).uid == this.uid);
    }

    @Override
    public void prop_load(JSONObject jo) {
        if (jo != null) {
            super.prop_load(jo);

            // Normalises the UUID, so " AB-1 " is stored as "ab-1".
            proximityUUID = string_for_key(jo, "uuid").trim().toLowerCase();
            // The narrowing cast keeps only the low 32 bits of the 64-bit value.
            major = (int) int64_for_key(jo, "major");
            minor = (int) int64_for_key(jo, "minor");

            // When refs is absent or empty, stopIDs keeps its earlier value, which for a fresh
            // object is the immutable empty list.
            JSONArray refs = list_object_for_key(jo, "refs");
            if (refs != null && refs.length() > 0) {
                stopIDs = new ArrayList<Long>(refs.length());
                for (int i = 0; i < refs.length(); i++) {
                    // Entries that cannot be read as a long are skipped silently, so refs [10,
                    // "x", 12] gives stopIDs [10, 12].
                    try {
                        stopIDs.add(refs.getLong(i));
                    } catch (JSONException e) {}
                }
            }
        }
    }

    @Override
    public JSONObject prop_save(boolean deepSave) {
        JSONObject result = super.prop_save(deepSave);
        // If a put throws, the remaining keys are skipped and the partly filled object is still
        // returned.
        try
        {
            result.put("uuid", proximityUUID);
            result.put("major", major);
            result.put("minor", minor);

            JSONArray references = new JSONArray();
            for (int i = 0; i < stopIDs.size(); ++i)
                references.put(stopIDs.get(i));
            result.put("refs", references);
        }
        catch (JSONException ignored)  { }

        return result;
    }
}
