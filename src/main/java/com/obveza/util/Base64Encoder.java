package com.obveza.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A utility class for performing Base64 encoding.
 */
public class Base64Encoder {
	// No instantiation
	private Base64Encoder() {
		// Do nothing
	}

	/**
	 * Encodes the given string into Base-64.
	 *
	 * @param string the string to encode in base-64.
	 * @return the base-64-encoded string, or null if string is null.
	 */
	public static String encode(final String string) {
		// Text is turned into bytes with the platform default charset, so non-ASCII input can
		// encode differently between platforms.
		return (string == null ? null : encode(string.getBytes()));
	}

	/**
	 * Encodes the given byte array into Base-64.
	 *
	 * @param bytes the byte array to encode.
	 * @return the base-64 encoded string, or null if bytes is null.
	 */
	public static String encode(final byte[] bytes) {
		if (bytes == null) {
			return null;
		}

		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final Base64OutputStream bos = new Base64OutputStream(baos);
			bos.write(bytes);
			bos.close();
			// The output is Base64 text, so converting it with the default charset is enough.
			return baos.toString();
		}
		catch(final IOException e) {
			// Null is returned here on an IOException too, so null does not only mean null input.
			// The other encoders rethrow instead.
			return null;
		}
	}

	/**
	 * Encodes the given string into Base-64, all on one line.  <b>Use with solid, common
	 * sense and care.</b>  The line should be less than 76 characters for recommended
	 * Base64 use.
	 *
	 * @param string the string to encode in base-64.
	 * @return the base-64-encoded string, or null if string is null.
	 */
	public static String encodeOnSingleLine(final String string) {
		return (string == null ? null : encodeOnSingleLine(string.getBytes()));
	}

	/**
	 * Encodes the given byte array into Base-64, all on one line.  <b>Use with solid, common
	 * sense and care.</b>  The line should be less than 76 characters for recommended
	 * Base64 use.
	 *
	 * @param bytes the byte array to encode.
	 * @return the base-64 encoded string, or null if bytes is null.
	 */
	public static String encodeOnSingleLine(final byte[] bytes) {
		if (bytes == null) {
			return null;
		}

		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final Base64OutputStream bos = new Base64OutputStream(baos, "");

			bos.write(bytes);
			bos.close();

			return baos.toString();
		}
		catch(final Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Encodes the given string into url safe Base64, without padding.
	 *
	 * @param string the string to encode in base 64.
	 * @return the base-64 encoded string, or null if string is null.
	 */
	public static String urlSafeEncode(final String string) {
		return (string == null ? null : urlSafeEncode(string.getBytes()));
	}

	/**
	 * Encodes the given byte array into url safe Base64, without padding.
	 *
	 * @param bytes the byte array to encode.
	 * @return the Base64 encoded string, or null if bytes is null.
	 */
	public static String urlSafeEncode(final byte[] bytes) {
		if (bytes == null) {
			return null;
		}

		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final Base64OutputStream bos = new Base64OutputStream(baos, "");

			bos.write(bytes);
			bos.close();

			// Now convert it to "url safe"
			final byte value[] = baos.toByteArray();
			// If no '=' is found, the whole output is kept. This happens when the input length is
			// a multiple of 3.
			int result_pos = value.length;

			// Padding only occurs at the end, so stopping at the first '=' drops all of it. For
			// example, 2 input bytes give 4 characters with one '=', and 3 are returned.
			for(int i=0;i<value.length;++i) {
				if (value[i] == '+')
					value[i] = '-';
				else if (value[i] == '/')
					value[i] = '_';
				else if (value[i] == '=') {
					// The result ends at the first padding character
					result_pos = i;
					break;
				}
			}

			// Strip the padding bytes
			return new String(value, 0, result_pos);
		}
		catch(final Exception e) {
			throw new RuntimeException(e);
		}
	}
}
