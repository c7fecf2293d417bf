/*
 * Turns an org.json object tree into plain Java Maps and Lists by recursion: jsonToMap walks the
 * keys, and toValue converts each value, calling back into jsonToMap for nested objects.
 */
package com.lantatra.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JSONTools
{
    /**
     * Nested objects become Maps, arrays become Lists and every other value its String form.
     */
    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException
    {
        // A HashMap does not keep the key order of the JSON text.
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext())
        {
            String key = keys.next();
            map.put(key, toValue(json.get(key)));
        }
        return map;
    }

    private static Object toValue(Object value) throws JSONException
    {
        if (value instanceof JSONObject)
            return jsonToMap((JSONObject) value);
        if (value instanceof JSONArray)
        {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++)
                list.add(toValue(array.get(i)));
            return list;
        }
        // Numbers, booleans and JSONObject.NULL all end here as strings, so {"n": 1} maps n to "1"
        // and a JSON null becomes "null".
        return value.toString();
    }
}
