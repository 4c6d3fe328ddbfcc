/*
 * Checks JSONMessagePayload's typed getters on one JSON object: defaults for absent keys, long
 * values read from a string and beyond int range, and colour strings read as ARGB ints.
 */
package com.zenlelor.util;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONMessagePayloadTest
{
	@Test
	public void missingKeysAndColour() throws Exception
	{
		JSONMessagePayload p = new JSONMessagePayload(new JSONObject(
				"{\"size\":\"4096\",\"crc\":3735928559,\"backgroundcolor\":\"#336699\",\"c2\":\"80FF0000\"}"));

		// Absent keys give null, 0 or false rather than throwing.
		assertNull(p.getPayloadStringValue("url"));
		assertEquals(0, p.getPayloadIntValue("unzip"));
		assertEquals(0L, p.getPayloadLongValue("missing"));
		assertFalse(p.getPayloadBooleanValue("overwrite"));
		assertEquals(0, p.getPayloadColorValue("missing"));

		assertEquals(4096L, p.getPayloadLongValue("size"));
		assertEquals(3735928559L, p.getPayloadLongValue("crc"));
		// Six hex digits get an opaque FF alpha; eight digits keep their own.
		assertEquals(0xFF336699, p.getPayloadColorValue("backgroundcolor"));
		assertEquals(0x80FF0000, p.getPayloadColorValue("c2"));
	}
}
