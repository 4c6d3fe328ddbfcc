/*
 * Wraps one JSONObject, which may be null; every getter first calls isMissing, so a null object
 * behaves as if every key were absent. Beyond the defaults, the getters convert between types:
 * numbers can be read from strings, and booleans and colours from either numbers or strings.
 */
package com.zenlelor.util;

import org.json.JSONObject;

/**
 * Typed reads of the top level keys of a JSON message. A missing (or null) key gives null for
 * strings, 0 for numbers and colours, false for booleans.
 */
public class JSONMessagePayload
{
	private final JSONObject m_JSON;

	public JSONMessagePayload(JSONObject json)
	{
		m_JSON = json;
	}

	private boolean isMissing(String key)
	{
		// isNull is true both for an absent key and for a key holding JSON null, so the two are
		// treated alike.
		return m_JSON == null || m_JSON.isNull(key);
	}

	/** The value as a string (numbers and booleans in their text form), null when missing. */
	public String getPayloadStringValue(String key)
	{
		if (isMissing(key))
		{
			return null;
		}
		// optString converts a non-string value with toString, so 5 gives "5".
		return m_JSON.optString(key, null);
	}

	/** The value as an int (a numeric string is read too), 0 when missing or not a number. */
	public int getPayloadIntValue(String key)
	{
		if (isMissing(key))
		{
			return 0;
		}
		return m_JSON.optInt(key, 0);
	}

	/** The value as a long (a numeric string is read too), 0 when missing or not a number. */
	public long getPayloadLongValue(String key)
	{
		if (isMissing(key))
		{
			return 0;
		}
		return m_JSON.optLong(key, 0);
	}

	/** True for true, "true" or a non zero number; false when missing. */
	public boolean getPayloadBooleanValue(String key)
	{
		if (isMissing(key))
		{
			return false;
		}
		Object value = m_JSON.opt(key);
		if (value instanceof Number)
		{
			// intValue truncates, so 0.5 reads as false and 2 as true.
			return ((Number) value).intValue() != 0;
		}
		String text = value.toString().trim();
		// Any other string, such as "yes" or "2", reads as false.
		return text.equalsIgnoreCase("true") || text.equals("1");
	}

	/**
	 * The value as an ARGB colour: a number is taken as is; a string is hex, with or without a
	 * leading "#" or "0x", as RRGGBB (made opaque) or AARRGGBB. 0 (transparent) when missing or
	 * unreadable.
	 */
	public int getPayloadColorValue(String key)
	{
		if (isMissing(key))
		{
			return 0;
		}
		Object value = m_JSON.opt(key);
		if (value instanceof Number)
		{
			// Going through long keeps values above Integer.MAX_VALUE: 4278190080 becomes
			// -16777216, which is opaque black.
			return (int) ((Number) value).longValue();
		}
		String text = value.toString().trim();
		if (text.startsWith("#"))
		{
			text = text.substring(1);
		}
		else if (text.toLowerCase().startsWith("0x"))
		{
			text = text.substring(2);
		}
		if (text.length() != 6 && text.length() != 8)
		{
			return 0;
		}
		try
		{
			// Parsed as a long so that 8 digit values with the top bit set do not overflow; the
			// int cast then makes them negative.
			long color = Long.parseLong(text, 16);
			if (text.length() == 6)
			{
				// Example: "#FF0000" parses to 0xFF0000 and gains full alpha, giving 0xFFFF0000,
				// which is opaque red.
				color |= 0xFF000000L;
			}
			return (int) color;
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}
}
