package com.prirolix.tunestar.util;

import java.security.MessageDigest;

/**
 * Hex SHA-1 of a text, as the Facebook token request sends it.
 */
public class SHA1Encoder {

	public static String SHA1(String text) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		return Util.bytesToHexString(md.digest(text.getBytes("UTF-8")));
	}
}
