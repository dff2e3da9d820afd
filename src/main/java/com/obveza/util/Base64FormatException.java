package com.obveza.util;

/**
 * Thrown when data which should be in Base64 format cannot be decoded.
 */
public class Base64FormatException extends Exception {
	/**
	 * This is a checked exception, so callers must catch it or declare it.
	 */
	public Base64FormatException(final String message) {
		super(message);
	}
}
