package main.seggen.dm.settings;

import java.util.HashMap;
import java.util.TreeMap;

/**
 * Converts the option map of a component to a single string and back. The string lists
 * key=value pairs separated by ';', e.g. "scale=0.3;version=1". A backslash escapes '\', ';' and
 * '=' inside keys and values.
 */
public class SettingsConverter {

	/**
	 * Keys are written in sorted order.
	 */
	public static String mapToString(HashMap<String, String> map) {
		StringBuilder sb = new StringBuilder();
		for (String key : new TreeMap<String, String>(map).keySet()) {
			if (sb.length() > 0)
				sb.append(';');
			sb.append(escape(key)).append('=').append(escape(map.get(key)));
		}
		return sb.toString();
	}

	/**
	 * Never returns null; an empty or null string gives an empty map. A pair without '=' gets an
	 * empty value.
	 */
	public static HashMap<String, String> stringToMap(String s) {
		HashMap<String, String> map = new HashMap<String, String>();
		if (s == null)
			return map;
		StringBuilder key = new StringBuilder();
		StringBuilder value = new StringBuilder();
		StringBuilder cur = key;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				cur.append(s.charAt(++i));
			} else if (c == '=' && cur == key) {
				cur = value;
			} else if (c == ';') {
				put(map, key, value);
				key = new StringBuilder();
				value = new StringBuilder();
				cur = key;
			} else {
				cur.append(c);
			}
		}
		put(map, key, value);
		return map;
	}

	private static void put(HashMap<String, String> map, StringBuilder key, StringBuilder value) {
		if (key.length() > 0)
			map.put(key.toString(), value.toString());
	}

	private static String escape(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == ';' || c == '=')
				sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
	}
}
