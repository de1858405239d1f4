package com.alvelia.bluetooth;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of the packets sent to the lock.
 */
public class MD5 {

	/**
	 * Writes the 16-byte MD5 digest of in[0..len) into out[0..16).
	 */
	public void getMD5ofByte(byte[] in, int len, byte[] out) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(in, 0, len);
			System.arraycopy(digest.digest(), 0, out, 0, 16);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}
}
