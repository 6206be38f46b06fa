package com.zenlavik.json;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONObject whose string, object and array getters return null for a missing key or JSON null
 * instead of throwing; getBoolean and getInt still throw.
 */
public class SafeJsonObject extends JSONObject {
	
	public SafeJsonObject() {
		super();
	}
	
	public SafeJsonObject(String data) throws JSONException {
		super(data);
	}
	
	/**
	 * Returns a string if there is a key in the JSON with a non-null value; returns null otherwise.
	 */
	@Override
	public String getString(String key) throws JSONException {
		return has(key) && !isNull(key) ? super.getString(key) : null;
	}
	
	/**
	 * Returns an Object for key, and returns null if there is no such key or the value is null in the JSON object.
	 */
	@Override
	public Object get(String key) throws JSONException {
		return has(key) && !isNull(key) ? super.get(key) : null;
	}
	
	/**
	 * Returns the boolean value for key, as JSONObject does.
	 */
	@Override
	public boolean getBoolean(String key) throws JSONException {
		return super.getBoolean(key);
	}
	
	/**
	 * Returns the int value for key, as JSONObject does.
	 */
	@Override
	public int getInt(String key) throws JSONException {
		return super.getInt(key);
	}
	
	/**
	 * Returns an SafeJsonArray for key if there is a non-null value; returns null otherwise.
	 */
	@Override
	public JSONArray getJSONArray(String key) throws JSONException {
		return getSafeArray(key);
	}
	
	/**
	 * Returns an SafeJsonObject for key if there is a non-null value; returns null otherwise.
	 */
	@Override
	public JSONObject getJSONObject(String key) throws JSONException {
		return getSafeObject(key);
	}
	
	/**
	 * Returns an SafeJsonArray for key if there is a non-null value; returns null otherwise.
	 * Only the JSONObject items of the array are kept.
	 */
	public SafeJsonArray getSafeArray(String key) throws JSONException {
		SafeJsonArray result = null;
		
		if (has(key) && !isNull(key)) {
			result = new SafeJsonArray();
			// This get is the null-tolerant override; a value that is not an array fails the cast.
			JSONArray array = (JSONArray) get(key);
			for (int i = 0; i < array.length(); ++i) {
				Object data = array.get(i);
				// Strings, numbers, nested arrays and nulls are dropped, so indexes shift: [1,
				// {"a":2}] yields one item at index 0.
				if (!(data instanceof JSONObject))
					continue;
				result.put(wrap((JSONObject) data));
			}
		}
		return result;
	}

	/**
	 * Returns an SafeJsonObject for key if there is a non-null value; returns null otherwise.
	 */
	public SafeJsonObject getSafeObject(String key) throws JSONException {
		SafeJsonObject result = null;
		if (has(key) && !isNull(key)) {
			// Throws JSONException when the value exists but is not an object.
			JSONObject data = super.getJSONObject(key);
			result = wrap(data);
		}
		return result;
	}
	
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
	
	
	/**
	 * Returns the string for key if there is a non-null value; 
	 * returns the given defVal if there is no such key or the value for key is null.
	 * @param key - the key to search for in the JSON object
	 * @param defVal - the default string to be returned 
	 * @return - the result string
	 * @throws JSONException
	 */
	public String getStringOr(String key, String defVal) throws JSONException {
		// getString here is the override; the outer check is what substitutes defVal.
		return has(key) && !isNull(key) ? getString(key) : defVal;
	}
	
	/**
	 * Return the string for key if there is a non-null value; 
	 * returns empty string if there is no such key or the value for key is null. 
	 * @param key - the key to search for in the JSON object
	 * @return - the result string
	 * @throws JSONException
	 */
	public String getStringOrEmpty(String key) throws JSONException {
		return getStringOr(key, "");
	}
	
}
