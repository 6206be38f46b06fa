package com.zenlavik.json;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONArray whose object getter hands back SafeJsonObject copies, so nested items get
 * null-tolerant lookups.
 */
public class SafeJsonArray extends JSONArray {

	@Override
	public JSONObject getJSONObject(int index) throws JSONException {
		return getSafeObject(index);
	}
	
	/**
	 * Returns the object at the given index copied into a SafeJsonObject.
	 * 
	 * @param index - the position in the array
	 * @return A SafeJsonObject copied from the JSONObject
	 * @throws JSONException
	 */
	public SafeJsonObject getSafeObject(int index) throws JSONException {
		JSONObject data = super.getJSONObject(index);
		return wrap(data);
	}
	
	/**
	 * Copies only the top-level keys into a new SafeJsonObject; null input yields null.
	 */
	private SafeJsonObject wrap(JSONObject data) throws JSONException {
		SafeJsonObject result = null;
		
		if (data != null && data.keys() != null) {
			result = new SafeJsonObject();
			for (Iterator<String> it = data.keys(); it.hasNext();) {
				String key = it.next();
				Object value = data.get(key);
				result.put(key, value);
			}
		}
		return result;
	}
	

}
