package com.bravivex.lib;

// Base64 of the chat and display protocols: one line per encoded block, decoding skips line breaks and other non-alphabet characters
public class Base64 {
	public static String encodeBytes(byte[] source, int off, int len)
	{
		return android.util.Base64.encodeToString(source, off, len, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String s)
	{
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}
}
