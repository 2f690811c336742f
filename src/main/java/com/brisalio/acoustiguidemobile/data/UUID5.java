package com.brisalio.acoustiguidemobile.data;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.UUID;

/**
 * Name-based UUIDs of version 5 (RFC 4122, section 4.3): the SHA-1 of the namespace's 16 bytes
 * followed by the name's bytes, cut to 16 bytes, with the version and variant bits set. The same
 * namespace and name always give the same UUID.
 */
public class UUID5 {
	public static UUID fromUTF8(UUID namespace, String name) {
		MessageDigest sha1;
		try {
			sha1 = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		ByteBuffer ns = ByteBuffer.allocate(16);
		ns.putLong(namespace.getMostSignificantBits());
		ns.putLong(namespace.getLeastSignificantBits());
		sha1.update(ns.array());
		sha1.update(name.getBytes(Charset.forName("UTF-8")));

		byte[] hash = Arrays.copyOf(sha1.digest(), 16);
		hash[6] = (byte) ((hash[6] & 0x0f) | 0x50);	// version 5
		hash[8] = (byte) ((hash[8] & 0x3f) | 0x80);	// variant 10xx (RFC 4122)
		ByteBuffer bytes = ByteBuffer.wrap(hash);
		return new UUID(bytes.getLong(), bytes.getLong());
	}
}
