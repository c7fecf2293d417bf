/*
 * Wraps one DLC entry's id, config string, priority and force-update flag in a JSONObject. The
 * constructor fills it, the getters read it back with defaults, and toString and deserialize
 * convert it to and from JSON text. JSON errors are logged through Extension rather than thrown.
 */
package com.lantatra.dlc;

import com.mivofen.ane.Extension;

import org.json.JSONException;
import org.json.JSONObject;

public class DLCData {
    public static String DEFAULT_ID = "default";
    public static String DEFAULT_CONFIG = "{}";
    public static int DEFAULT_PRIORITY = 0;
    private JSONObject data = new JSONObject();

    /**
     * A null config becomes DEFAULT_CONFIG before storing, while a null id is only logged.
     */
    public DLCData(String id, String config, int priority, boolean forceUpdate) {
        try {
            if (config == null)
                config = DEFAULT_CONFIG;
            if (id == null)
                Extension.debug("id is null, %s will be used instead", DEFAULT_ID);
            // Putting a null id leaves no "id" key, so getId falls back to DEFAULT_ID; for
            // example, new DLCData(null, null, 0, false).getId() gives "default".
            this.data.put("id", id);
            this.data.put("config", config);
            this.data.put("priority", priority);
            this.data.put("forceUpdate", forceUpdate);
        } catch (JSONException jsonException) {
            Extension.warn(jsonException.getMessage());
            jsonException.printStackTrace();
        }
    }

    /**
     * Invalid JSON, a missing key or an unconvertible value logs a warning and returns null, so
     * callers must check the result.
     */
    public static DLCData deserialize(String json) {
        try {
            JSONObject object = new JSONObject(json);
            return new DLCData(object.getString("id"), object.getString("config"), object.getInt("priority"), object.getBoolean("forceUpdate"));
        } catch (JSONException jsonException) {
            Extension.warn(jsonException.getMessage());
            jsonException.printStackTrace();
            return null;
        }
    }

    /**
     * Maps null to DEFAULT_ID, the same fallback getId uses.
     */
    public static String generateId(String id) {
        if (id == null)
            return DEFAULT_ID;
        return id;
    }

    public boolean forceUpdate() {
        return this.data.optBoolean("forceUpdate", false);
    }

    public String getConfig() {
        return this.data.optString("config", DEFAULT_CONFIG);
    }

    /**
     * Returns the backing object itself, so changes made through it alter what the getters and
     * toString return.
     */
    public JSONObject getData() {
        return this.data;
    }

    public String getId() {
        return this.data.optString("id", DEFAULT_ID);
    }

    public int getPriority() {
        return this.data.optInt("priority", DEFAULT_PRIORITY);
    }

    public String toString() {
        return this.data.toString();
    }
}
