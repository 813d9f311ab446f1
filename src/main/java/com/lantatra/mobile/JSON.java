/*
 * Converts JSON text to plain Java values and back on org.json. parse reads one value with
 * JSONTokener, and toJava rebuilds it recursively: objects become HashMaps, arrays become
 * ArrayLists and JSONObject.NULL becomes null. stringify goes the other way, letting
 * JSONObject.wrap turn maps, collections and arrays into org.json values and printing the result.
 */
package com.lantatra.mobile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * JSON text to and from maps, lists, strings, numbers, booleans and null, on Android's org.json.
 * Whole numbers are read as Long.
 */
public class JSON {

	public static Object parse(String json) {
		try {
			return toJava(new JSONTokener(json).nextValue());
		} catch (JSONException e) {
			throw new IllegalArgumentException("Invalid JSON: " + json, e);
		}
	}

	public static String stringify(Object value) {
		Object wrapped = JSONObject.wrap(value);
		// String.valueOf would print a bare string without quotes, so strings are quoted here; a
		// null value wraps to JSONObject.NULL and prints as null.
		return wrapped instanceof String ? JSONObject.quote((String) wrapped) : String.valueOf(wrapped);
	}

	private static Object toJava(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			Map<String, Object> map = new HashMap<String, Object>();
			for (Iterator<String> keys = object.keys(); keys.hasNext();) {
				String key = keys.next();
				map.put(key, toJava(object.get(key)));
			}
			return map;
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(toJava(array.get(i)));
			}
			return list;
		}
		if (value instanceof Integer) {
			// org.json gives Integer for small whole numbers and Long for larger ones; widening
			// here leaves callers one type to expect, e.g. 3 becomes 3L.
			return Long.valueOf((Integer) value);
		}
		return value == JSONObject.NULL ? null : value;
	}
}
