package com.obveza.util;

/**
 * Static helper methods for dealing with java primitiv byte data structures:
 * Offers the implementation to print/dump a byte[] array as well a to parse a
 * "dump-string" back into binary data.
 */
public class HexUtil {

	/*
	 * Printing data to string.
	 * This includes an intermediate formatting to allow for easy reading of the
	 * data.
	 */
	/**
	 * Convert binary data to a formatted hex dump string with default formatting.<br>
	 * This includes a space between the single bytes.
	 * 
	 * @param byteArray
	 *            Binary data to print
	 * 
	 * @return A String of the binary array in hex format.
	 */
	public static String binaryToString(byte[] byteArray) {
		if (byteArray == null) {
			return "null";
		}
		// One byte per group, with no line breaks or indent; e.g. {0x0A, 0x1B} gives "0A 1B".
		return binaryToString(byteArray, 0, byteArray.length, 1, -1, -1);
	}


	/**
	 * Convert binary data to a hex dump string without spaces or line-breaks.<br>
	 * The result string is a sequence of 00 to FF.
	 * 
	 * @param byteArray
	 *            Binary data to print
	 *            
	 * @return A String of the binary array in hex format.
	 */
	public static String binaryToStringNoPad(byte[] byteArray) {
		if (byteArray == null) {
			return "null";
		}
		// A spaceCount of -1 turns spacing off, e.g. "0A1B".
		return binaryToString(byteArray, 0, byteArray.length, -1, -1, -1);
	}


	/**
	 * Convert partial binary data to a formatted hex dump string. 
	 * This includes a space between the single bytes.
	 * 
	 * @param byteArray
	 *            Binary data to print
	 * @param off
	 *            Offset of first byte to print
	 * @param len
	 *            Length (byte count) to print
	 * 
	 * @return A String of the binary array in hex format.
	 */
	public static String binaryToString(byte[] byteArray, int off, int len) {
		if (byteArray == null) {
			return "null";
		}
		return binaryToString(byteArray, off, len, 1, -1, -1);
	}


	/**
	 * Convert partial binary data to a hex dump string without spaces or line-breaks.<br>
	 * The result string is a sequence of 00 to FF.
	 * 
	 * @param byteArray
	 *            Binary data to print
	 * @param off
	 *            Offset of first byte to print
	 * @param len
	 *            Length (byte count) to print
	 * 
	 * @return A String of the binary array in hex format.
	 */
	public static String binaryToStringNoPad(byte[] byteArray, int off, int len) {
		if (byteArray == null) {
			return "null";
		}
		return binaryToString(byteArray, off, len, -1, -1, -1);
	}


	/**
	 * Convert binary data to a formatted hex dump string.
	 * Spaces, line-breaks (\r\n) and indent are controlled by the parameters.
	 * 
	 * @param byteArray
	 *            Binary data to print
	 * @param off
	 *            Offset of first byte to print
	 * @param len
	 *            Length (byte count) to print
	 * @param spaceCount
	 *            Number of bytes to print before printing a space
	 * @param newLineCount
	 *            Number of space separated groups to print before printing a line break
	 * @param lineIndent
	 *            Space indent for every new line
	 * 
	 * @return A String of the binary array in hex format.
	 */
	public static String binaryToString(byte[] byteArray, int off, int len, int spaceCount, int newLineCount, int lineIndent) {
		if (byteArray == null) {
			return "null";
		}

		StringBuffer result = new StringBuffer();
		// Groups are counted only when a space is inserted, so newLineCount has no effect unless
		// spaceCount is above 0.
		int groupCounter = 0;
		int byteCounter = 0;
		// Inital indent padding
		for (int i=0; i<lineIndent; i++) {
			result.append(' ');
		}
		// Itterate through data, staying within the array bounds.
		for (int i=off; i<off+len && i<byteArray.length; i++) {
			// Masking with 0xFF stops sign extension: (byte)-1 prints "FF", not "FFFFFFFF". A
			// negative len, or off at or past the array end, yields only the indent.
			String byteString = Integer.toHexString(byteArray[i] & 0xFF).toUpperCase();
			// Insert spaces
			if (spaceCount > 0 && byteCounter >= spaceCount) {
				// The separator goes before the next byte; with spaceCount 2 and newLineCount 2,
				// bytes 01..06 give "0102 0304 \r\n0506".
				result.append(' ');
				byteCounter = 0;
				groupCounter++;
			}
			// Insert new lines
			if (newLineCount > 0 && groupCounter >= newLineCount) {
				result.append('\r');
				result.append('\n');
				// Indent padding
				for (int j=0; j<lineIndent; j++) {
					result.append(' ');
				}
				groupCounter = 0;
				byteCounter = 0;
			}
			// Care for hex values < 0A
			if (byteString.length() == 1) {
				result.append('0');
			}
			// Write hex value
			result.append(byteString);
			byteCounter++;
		}

		return result.toString();
	}




	/*
	 * Parsing a String into data.
	 * This includes removing all non-hex characters and making an ASCII to binary
	 * conversion.
	 */
	/**
	 * Convert a formatted or unformatted hex dump string into binary data<br>
	 * All non-hex data-characters are ignored.<br>
	 * If the hex data contains an uneven number of characters, a leading 0 is added.
	 * 
	 * @param str
	 *            The hex dump String to parse. All non-hex-data characters will be ignored.
	 *            
	 * @return Binary data.
	 */
	public static byte[] stringToBinary(String str) {
		if (str == null) {
			return null;
		}
		StringBuffer buf = new StringBuffer(str);
		// Walking backwards keeps deleteCharAt from shifting characters not yet checked.
		// Lower-case digits are accepted.
		for (int i=buf.length()-1; i>=0; i--) {
			char currentChar = Character.toUpperCase(buf.charAt(i)); 
			// Remove everything but hex characters
			if (!( (currentChar >= '0' && currentChar <= '9')
				|| (currentChar >= 'A' && currentChar <= 'F')) ) {
				buf.deleteCharAt(i);
			}
		}
		// Add leading 0 if uneven number of characters
		if (buf.length()%2 == 1) {
			// e.g. "a-b-c" reduces to "ABC", becomes "0ABC" and gives {0x0A, 0xBC}. An empty or
			// hex-free string gives an empty array.
			buf.insert(0, '0');
		}
		// Create binary array
		char charArray[] = buf.toString().toCharArray();
		byte byteArray[] = new byte[charArray.length/2];
		// Parse data bytes
		for (int i=0; i<byteArray.length; i++) {
			// Only hex digits remain, so parseInt cannot fail; values above 0x7F wrap, e.g. "FF"
			// becomes -1.
			byteArray[i] = (byte) Integer.parseInt(new String(charArray, i*2, 2), 16);
		}

		return byteArray;
	}

}
