package com.obveza.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A utility class for performing Base-64 decoding.
 */
public class Base64Decoder {
	// No instantiation
	private Base64Decoder() {
		// Do nothing
	}

	/**
	 * Decodes the given Base64-encoded string.
	 *
	 * @param string the string to be base-64 decoded.
	 * @return the base-64 decoded byte array, or null if string is null.
	 */
	public static byte[] decode(final String string) {
		// getBytes uses the platform default charset. This is enough for Base64 text, which is
		// ASCII.
		return (string == null ? null : decode(string.getBytes()));
	}

	/**
	 * Decodes the given Base64-encoded byte array.
	 *
	 * @param bytes the bytes to be base-64 decoded.
	 * @return the base-64 decoded byte array, or null if bytes is null.
	 */
	public static byte[] decode(final byte[] bytes) {
		if (bytes == null)
			return null;

		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final Base64InputStream is = new Base64InputStream(new ByteArrayInputStream(bytes));
			IOUtil.copy(is, baos);
			return baos.toByteArray();
		}
		catch(final IOException e) {
			// The streams are all in memory, so an IOException is rethrown unchecked rather than
			// declared.
			throw new RuntimeException(e);
		}
	}

	/**
    * Decodes a urlSafe base64-encoded string.
    * The value will not be url safe for further use...
	 */
	public static byte[] urlSafeDecode(final String string) {
		// A null string gives null. The byte[] overload itself has no null check.
		return (string == null ? null : urlSafeDecode(string.getBytes()));
	}

	/**
	 * Decodes a urlSafe base64-encoded string.
	 * The bytes given are left as they are.
	 */
	public static byte[] urlSafeDecode(final byte[] urlSafeBytes) {
		// Convert back to the standard base64 alphabet, in a copy
		final byte[] bytes = urlSafeBytes.clone();
		// urlSafeBytes must not be null, because it is cloned before any test. The clone keeps the
		// caller's array unchanged.
		final int base64InputLength = bytes.length;
		for(int i=0;i<base64InputLength;++i) {
			if (bytes[i] == '-')
				bytes[i] = '+';
			else if (bytes[i] == '_')
				bytes[i] = '/';
		}

		// Now base64 decode
		// Just pad it up if it doesn't come out to a 4 byte block
		byte[] base64InputBytes = bytes;
		// Input already a multiple of 4 long is decoded as is.
		if (base64InputLength % 4 != 0) {
			// For example, 22 bytes gives 22 % 4 = 2, so it is padded to 24 with two '='
			// characters.
			final int paddedLength = base64InputLength + (4 - base64InputLength % 4);
			base64InputBytes = new byte[paddedLength];
			System.arraycopy(bytes, 0, base64InputBytes, 0, bytes.length);
			for(int i=bytes.length;i<paddedLength;++i) {
				base64InputBytes[i] = (byte)'=';
			}
		}

		try {
			final ByteArrayInputStream bais = new ByteArrayInputStream(base64InputBytes);
			final Base64InputStream is = new Base64InputStream(bais);
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			IOUtil.copy(is, baos);
			return baos.toByteArray();
		}
		catch(final IOException e) {
			throw new RuntimeException(e);
		}
	}
}
