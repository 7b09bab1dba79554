package com.bravivex.lib;

// Base64 of the chat and display protocols: one line per encoded block, decoding skips line breaks and other non-alphabet characters
public class Base64 {
	public static String encodeBytes(byte[] source, int off, int len)
	{
		return java.util.Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(source, off, off + len));
	}

	public static byte[] decode(String s)
	{
		return java.util.Base64.getMimeDecoder().decode(s);
	}
}
