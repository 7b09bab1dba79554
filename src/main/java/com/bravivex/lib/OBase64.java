package com.bravivex.lib;

// Base64 with the flags of android.util.Base64 (DEFAULT, NO_WRAP, URL_SAFE, ...)
public class OBase64 {
	public static byte[] encode(byte[] input, int flags)
	{
		return android.util.Base64.encode(input, flags);
	}

	public static String encodeToString(byte[] input, int flags)
	{
		return android.util.Base64.encodeToString(input, flags);
	}

	public static byte[] decode(String str, int flags)
	{
		return android.util.Base64.decode(str, flags);
	}
}
