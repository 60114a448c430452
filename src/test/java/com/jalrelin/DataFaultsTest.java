/*
 * Unit tests for three pieces: a serializer round trip and its null results, URL-safe Base64
 * output and round trips, and the DataEncryption pass-through, key sizes and wrong-key behaviour.
 * DataEncryption keeps its state in static fields, so each test resets them afterwards.
 */
package com.jalrelin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.jalrelin.data.BrBase64;
import com.jalrelin.data.DataEncryption;
import com.jalrelin.data.DataSerializer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The pieces real-time messaging rests on: the serializer, BrBase64 and DataEncryption.
 */
@RunWith(RobolectricTestRunner.class)
public class DataFaultsTest {

	/**
	 * Mixes a string, an int and an array, so one round trip checks all three kinds of field.
	 */
	static class Point {
		String name;
		int x;
		double[] v;
	}

	/**
	 * Restores the static key and key size, so a later test starts with encryption off and 128-bit
	 * keys.
	 */
	@After
	public void encryptionOff() {
		DataEncryption.encryptionKey = null;
		DataEncryption.keySize = 128;
	}

	@Test
	public void serializerRoundTripsAndReturnsNullForBadData() {
		DataSerializer s = new DataSerializer();
		Point p = new Point();
		p.name = "ship ü";
		p.x = -4;
		p.v = new double[] { 1.5, 2 };
		Point back = s.deserializeObject(s.serializeObject(p), Point.class);
		assertEquals("ship ü", back.name);
		assertEquals(-4, back.x);
		assertArrayEquals(p.v, back.v, 0);
		assertArrayEquals(new String[] { "a", "b" }, s.deserializeObject(s.serializeObject(new String[] { "a", "b" }), String[].class));
		// 12345678901 is larger than any int, so this checks that the value keeps its long range.
		assertEquals(Long.valueOf(12345678901L), s.deserializeObject("12345678901", Long.class));
		assertNull(s.deserializeObject(null, Point.class));
		// Malformed JSON gives null rather than an exception, as null input does.
		assertNull(s.deserializeObject("{not json", Point.class));
	}

	@Test
	public void brBase64IsUrlSafeAndRoundTrips() {
		byte[] bytes = { (byte) 0xfb, (byte) 0xff, (byte) 0xbf, 0, 1 };
		String text = BrBase64.encodeToString(bytes);
		// The expected text uses the URL-safe letters '-' and '_', and keeps one '=' of padding: 5
		// bytes fill 2 groups of 3 bytes, which gives 8 characters.
		assertEquals("-_-_AAE=", text);
		assertArrayEquals(bytes, BrBase64.decodeFromString(text));
		assertEquals("plain", BrBase64.decodeString(BrBase64.encodeString("plain")));
	}

	@Test
	public void encryptionRoundTripsAndAWrongKeyFails() {
		// With no key set, encryptData returns its input unchanged.
		assertEquals("open", DataEncryption.encryptData("open"));
		for (int size : new int[] { 128, 192, 256 }) {
			DataEncryption.keySize = size;
			DataEncryption.encryptionKey = "key one";
			String sealed = DataEncryption.encryptData("payload");
			// Each call draws a fresh IV, so the same plaintext encrypts to different text each
			// time.
			assertNotEquals(sealed, DataEncryption.encryptData("payload"));
			assertFalse(sealed.contains("payload"));
			assertEquals("payload", DataEncryption.decryptData(sealed));
			DataEncryption.encryptionKey = "key two";
			// Under the wrong key, decryption usually fails its padding check and gives null,
			// though it can give garbage; assertNotEquals accepts both.
			assertNotEquals("payload", DataEncryption.decryptData(sealed));
		}
	}
}
