package com.obveza.util;

import com.obveza.system.DefaultLog;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

public class StringUtil
{
	public static final String ISO8859_1 = "ISO8859_1";

	/**
	 * Convenience method for {@link String#length()}.
	 */
	public static boolean isEmpty(String str)
	{
		// Whitespace-only strings are not empty here; isEmptyTrim covers that case.
		return str == null || str.length() == 0;
	}

	/**
	 * Wrapper for {@link #trim(String)} that evaluates the resulting string to <tt>true</tt> if
	 * it's <tt>null</tt> or <tt>""</tt>.
	 */
	public static boolean isEmptyTrim(String str)
	{
		return isEmpty(trim(str));
	}

	/**
	 * Null-safe {@link String#trim()}.
	 * @param str which may be <tt>null</tt>
	 * @return the string trimmed of whitespace, or <tt>null</tt> if str is <tt>null</tt>
	 * @see String#trim()
	 */
	public static String trim(String str)
	{
		String returnStr = str;
		if(returnStr != null)
		{
			// String.trim removes only chars up to U+0020, so other Unicode spaces stay.
			returnStr = returnStr.trim();
		}
		return returnStr;
	}

	public static String bytesToString(byte[] in)
	{
		StringWriter sw = new StringWriter();
		try
		{
			IOUtil.copy(in, sw);
		}
		catch(IOException ioe)
		{
			// An IOException is logged instead of thrown, and the caller gets whatever the writer
			// holds at that point.
			DefaultLog.logException(ioe);
		}
		return sw.toString();
	}

	public static void appendBytes(byte[] in, StringBuffer buf)
	{
		String s = bytesToString(in);
		buf.append(s);
	}

	/**
	 * Method for appending a string to a buffer if the string is not
	 * empty. Nothing is appended if the string is empty.
	 *
	 * @param str String to append
	 * @param buf The buffer
	 * @return true if the string is empty. false otherwise
	 */
	public static boolean appendIfNotEmpty(String str, StringBuffer buf)
	{
		boolean empty = isEmpty(str);
		if(!empty)
		{
			buf.append(str);
		}
		// The result is true when nothing was appended, which is the inverse of "appended".
		return empty;
	}

	public static String cleanCharRange(String input, byte lowerbound, byte upperbound)
	{
		String output = new String("");

		for(int i=0; i<input.length(); i++)
		{
			// The char is cast to a signed byte, so only its low 8 bits count: 'é' (0xE9) compares
			// as -23 and U+0141 compares as 0x41, which is 65.
			if(((byte)input.charAt(i) >= lowerbound) &&
			   ((byte)input.charAt(i) <= upperbound))
			{
				output += String.valueOf(input.charAt(i));
			}
		}

		return output;
	}

	/**
	 * Returns a String with the carriage return("\r", '\r', 0x0D) characters removed.
	 * If input is null, returns null.
	 * @param input input A string to be trimmed.
	 *
	 * @return output a String that has no '\r' characters
	 */
	public static String cleanCarriageReturn(String input)
	{
		if(input == null)
		{
			return null;
		}

		StringBuffer buffer = new StringBuffer(input);
		int index = -1;
		// Every '\r' is removed, including those in CRLF pairs, so "a\r\nb" becomes "a\nb".
		while((index = buffer.lastIndexOf("\r")) != -1)
		{
			buffer.deleteCharAt(index);
		}
		return buffer.toString();
	}

	/**
	 * Restricts a String to the given character set.
	 * The String is encoded and decoded in that charset: characters that it cannot hold come back
	 * as its replacement character.
	 * @param input Untrimmed String input.
	 * @param charset Character set to convert into.
	 * @return Clean String.
     */
	public static String cleanCharset(String input, String charset)
	{
		String output = "";
		try
		{
			output = new String(input.getBytes(charset), charset);
		}
		catch(UnsupportedEncodingException e)
		{
			throw new RuntimeException("XMLNode.cleanCharset: UnsupportedEncodingException");
		}

		if(output.length() == input.length())
		{
			return output;
		}

		try
		{
			// A round trip that changed the length is resolved by skipping the char at output's
			// length and cleaning the remainder recursively.
			String remaining = input.substring(output.length() + 1);
			return output + cleanCharset(remaining, charset);
		}
		catch(IndexOutOfBoundsException e)
		{
			return output;
		}
	}

	public static char toHexdigit(int x)
	{
		// x must be 0 to 15. For example, 10 gives 'A' and 9 gives '9'.
		return (char)((x > 9) ? ('A' + x - 10) : ('0' + x));
	}

	public static void appendHexByte(int x, StringBuffer buf)
	{
		// Only the low 8 bits of x are used, so a sign-extended byte of -1 still prints as "FF".
		int h = (x & 0xF0) >> 4;
		int l = (x & 0x0F);

		buf.append(toHexdigit(h));
		buf.append(toHexdigit(l));
	}

	public static void appendHex(byte[] bytes, int offset, int len, StringBuffer buf)
	{
		int limit = offset+len;
		for(int i = offset; i < limit; i++)
		{
			appendHexByte(bytes[i], buf);
		}
	}

	public static String hexNumber(int num, int width)
	{
		StringBuffer buf = new StringBuffer();
		// Digits are lowercase. A negative num gives its 8-digit two's complement form, and text
		// longer than width is never cut, so hexNumber(255, 4) is "00ff" and hexNumber(0x12345, 2)
		// is "12345".
		buf.append(Integer.toHexString(num));

		while(buf.length() < width)
		{
			buf.insert(0, '0');
		}

		return buf.toString();
	}

	public static void appendNonControlBytes(byte[] bytes, int offset, int len, char subs, StringBuffer buf)
	{
		char c = 0;
		int limit = offset+len;

		for(int i = offset; i < limit; i++)
		{
			// A byte cast to char is sign-extended, so a byte of 0xE9 (-23) becomes char 0xFFE9
			// rather than 0xE9 before the control and whitespace tests.
			c = (char)bytes[i];
			c = (Character.isISOControl(c) || Character.isWhitespace(c)) ? subs : c;
			buf.append(c);
		}
	}

	/**
	 * Converts a string representation of a decimal or hexadecimal
	 * number to a long.
	 * Hexadecimal representations must begin with 0x.
	 * A <tt>null</tt> or empty string yields a result of 0 (zero).
	 *
	 * @param str The String containing the number representation
	 * @return the long value represented by the string
	 * @throws NumberFormatException if the string does not contain a parsable long
	 * @see Integer#parseInt(String, int)
	 */
	public static long parseLong(String str)
	{
		long res = 0l;
		if (!isEmpty(str))
		{
			// Only a lowercase "0x" prefix is read as hex, so "0x1F" gives 31. "0X1F", "-0x10" and
			// a bare "0x" throw NumberFormatException.
			if (str.startsWith("0x"))
			{
				// hexadecimal value
				res = Long.parseLong(str.substring(2), 16);
			}
			else
			{
				res = Long.parseLong(str);
			}
		}
		return res;
	}

	/**
	 * Replace all occurrences of a string within another string.
	 *
	 * @param str String in which to replace occurrences
	 * @param replace String to replace
	 * @param with String to replace occurrences with string to replace
	 * @return String result, str itself when there is nothing to replace
	 */
	public static String replace(String str, String replace, String with)
	{
		// An empty search string would match at every index without advancing lastIndex, so it
		// returns str unchanged here.
		if (isEmpty(str) || isEmpty(replace)) return str;

		StringBuffer result = new StringBuffer();
		int lastIndex = 0;
		int index = str.indexOf(replace, lastIndex);
		while (index != -1)
		{
			result.append(str.substring(lastIndex, index)).append(with);
			// The search resumes after the replaced text, so matches never overlap and inserted
			// text is never rescanned. Replacing "aa" with "b" in "aaa" gives "ba".
			lastIndex = index + replace.length();
			index = str.indexOf(replace, lastIndex);
		}
		result.append(str.substring(lastIndex));
		return result.toString();
	}

	/**
	 * Pad a string to a length with a character. The string may be
	 * truncated if it is longer than length it is padded to. The
	 * string may also be truncated. Truncation with left align will
	 * discard the right most characters of the string while right
	 * align truncation will discard the left most characters.
	 *
	 * @param str String to pad
	 * @param length int length to pad to
	 * @param padChar char to pad with
	 * @param leftAlign boolean true if the string should be left aligned, false if right aligned
	 * @param truncate boolean true if the string to pad should be truncated to match the desired length
	 * @return String padded String
	 */
	public static String padString(String str, int length, char padChar, boolean leftAlign, boolean truncate)
	{
		if (str == null)
		{
			str = "";
		}

		// When truncating, length must not be negative, or substring throws. Without truncation a
		// longer string is returned unchanged.
		if (str.length() >= length)
		{
			if (truncate)
			{
				String truncatedString;
				if (leftAlign)
				{
					truncatedString = str.substring(0, length);
				}
				else
				{
					// Right alignment keeps the rightmost chars, so "12345" cut to 3 gives "345".
					truncatedString = str.substring(str.length()-length, str.length());
				}
				return truncatedString;
			}
			return str;
		}

		StringBuffer buffer = new StringBuffer(length);
		// For example, "abc" padded to 5 with '0' and right alignment gives "00abc".
		int padCount = length - str.length();

		if (leftAlign)
		{
			buffer.append(str);
		}

		for (int i=0; i<padCount; i++)
		{
			buffer.append(padChar);
		}

		if (!leftAlign)
		{
			buffer.append(str);
		}

		return buffer.toString();
	}

	/**
	 * Pad a string to a length with spaces. The string will be truncated
	 * on the right side to the given length. If the string is shorter than
	 * the given length, it will be right-padded to that length.
	 *
	 * @param str the string to pad
	 * @param length the desired length
	 * @return the truncated and padded string
	 */
	public static String padString(String str, int length)
	{
		return padString(str, length, ' ', true, true);
	}

	/**
	 * Pad a number to a length with leading zeros. If the number is longer
	 * than the length parameter, its left most digits are discarded.
	 *
	 * @param number the number to pad
	 * @param length the desired length
	 * @return the truncated and padded string
	 */
	public static String padNumber(long number, int length)
	{
		// For example, 12345 at length 3 gives "345", and 42 at length 5 gives "00042".
		return padString(Long.toString(number), length, '0', false, true);
	}

	/**
	 * Alphabet used to convert extended ASCII and unicode characters
	 * to basic ASCII.
	 * <ul>
	 * <li>Any control characters (ASCII values less than 32),
	 *    except for \r, \n, and \t, will be replaced with spaces.
	 * <li>Non-ASCII characters (character values over 127) will be replaced with
	 *     Latin-1 replacements, with complex characters just replaced by periods (.).
	 * </li>
	 */
	public static final char[] ASCII_CONVERSION_ALPHABET = new char[256];
	/**
	 * The table is public and mutable, so any later change to it alters what convertToASCII
	 * returns. Entries below 128 are never read by convertToASCII.
	 */
	static
	{
		for (int i=0; i<128; i++)
		{
			ASCII_CONVERSION_ALPHABET[i] = ' ';
		}

		for (int i=128; i<ASCII_CONVERSION_ALPHABET.length; i++)
		{
			ASCII_CONVERSION_ALPHABET[i] = '.';
		}

		// This must run after the '.' defaults are filled in, or those defaults would overwrite
		// the Latin mappings.
		setLatinMappings(ASCII_CONVERSION_ALPHABET);
	}

	/**
	 * Sets the mappings of the extended latin-1 characters into the {@link StringUtil#ASCII_CONVERSION_ALPHABET alphabet}.
	 *
	 * @param alphabet the alphabet to set
	 * @throws NullPointerException if alphabet is null
	 * @throws ArrayIndexOutOfBoundsException if alphabet.size() < 256
	 */
	public static void setLatinMappings(char[] alphabet)
	{
		// Verify
		if (alphabet == null) throw new NullPointerException("alphabet cannot be null");

		// 256 entries are enough, because the highest index written is 0xFD.
		if (alphabet.length < 256) throw new ArrayIndexOutOfBoundsException("alphabet must be longer than 256");

		alphabet[ 0xA0] = ' '; // NO-BREAK SPACE
		alphabet[ 0xA1] = '!'; // INVERTED EXCLAMATION MARK
		alphabet[ 0xA2] = 'c'; // CENT SIGN
		alphabet[ 0xA5] = 'Y'; // YEN SIGN
		alphabet[ 0xA6] = '|'; // BROKEN BAR. Also replaced with |
		alphabet[ 0xA9] = 'c'; // COPYRIGHT SIGN
		alphabet[ 0xAA] = 'a'; // FEMININE ORDINAL INDICATOR
		alphabet[ 0xAE] = 'R'; // REGISTERED SIGN
		alphabet[ 0xB2] = '2'; // SUPERSCRIPT TWO
		alphabet[ 0xB3] = '3'; // SUPERSCRIPT THREE
		alphabet[ 0xB4] = '\''; // ACUTE ACCENT
		alphabet[ 0xB5] = 'u'; // MICRO SIGN
		alphabet[ 0xB9] = '1'; // SUPERSCRIPT ONE
		alphabet[ 0xBA] = 'o'; // MASCULINE ORDINAL INDICATOR
		alphabet[ 0xBF] = '?'; // INVERTED QUESTION MARK
		alphabet[ 0xC0] = 'A'; // LATIN CAPITAL LETTER A WITH GRAVE
		alphabet[ 0xC1] = 'A'; // LATIN CAPITAL LETTER A WITH ACUTE
		alphabet[ 0xC2] = 'A'; // LATIN CAPITAL LETTER A WITH CIRCUMFLEX
		alphabet[ 0xC3] = 'A'; // LATIN CAPITAL LETTER A WITH TILDE
		alphabet[ 0xC4] = 'A'; // LATIN CAPITAL LETTER A WITH DIAERESIS
		alphabet[ 0xC5] = 'A'; // LATIN CAPITAL LETTER A WITH RING ABOVE
		alphabet[ 0xC6] = 'A'; // LATIN CAPITAL LETTER AE
		alphabet[ 0xC7] = 'C'; // LATIN CAPITAL LETTER C WITH CEDILLA
		alphabet[ 0xC8] = 'E'; // LATIN CAPITAL LETTER E WITH GRAVE
		alphabet[ 0xC9] = 'E'; // LATIN CAPITAL LETTER E WITH ACUTE
		alphabet[ 0xCA] = 'E'; // LATIN CAPITAL LETTER E WITH CIRCUMFLEX
		alphabet[ 0xCB] = 'E'; // LATIN CAPITAL LETTER E WITH DIAERESIS
		alphabet[ 0xCC] = 'I'; // LATIN CAPITAL LETTER I WITH GRAVE
		alphabet[ 0xCD] = 'I'; // LATIN CAPITAL LETTER I WITH ACUTE
		alphabet[ 0xCE] = 'I'; // LATIN CAPITAL LETTER I WITH CIRCUMFLEX
		alphabet[ 0xCF] = 'I'; // LATIN CAPITAL LETTER I WITH DIAERESIS
		alphabet[ 0xD0] = 'D'; // LATIN CAPITAL LETTER ETH
		alphabet[ 0xD1] = 'N'; // LATIN CAPITAL LETTER N WITH TILDE
		alphabet[ 0xD2] = 'O'; // LATIN CAPITAL LETTER O WITH GRAVE
		alphabet[ 0xD3] = 'O'; // LATIN CAPITAL LETTER O WITH ACUTE
		alphabet[ 0xD4] = 'O'; // LATIN CAPITAL LETTER O WITH CIRCUMFLEX
		alphabet[ 0xD5] = 'O'; // LATIN CAPITAL LETTER O WITH TILDE
		alphabet[ 0xD6] = 'O'; // LATIN CAPITAL LETTER O WITH DIAERESIS
		alphabet[ 0xD8] = 'O'; // LATIN CAPITAL LETTER O WITH STROKE
		alphabet[ 0xD9] = 'U'; // LATIN CAPITAL LETTER U WITH GRAVE
		alphabet[ 0xDA] = 'U'; // LATIN CAPITAL LETTER U WITH ACUTE
		alphabet[ 0xDB] = 'U'; // LATIN CAPITAL LETTER U WITH CIRCUMFLEX
		alphabet[ 0xDC] = 'U'; // LATIN CAPITAL LETTER U WITH DIAERESIS
		alphabet[ 0xDD] = 'Y'; // LATIN CAPITAL LETTER Y WITH ACUTE
		alphabet[ 0xE0] = 'a'; // LATIN SMALL LETTER A WITH GRAVE
		alphabet[ 0xE1] = 'a'; // LATIN SMALL LETTER A WITH ACUTE
		alphabet[ 0xE2] = 'a'; // LATIN SMALL LETTER A WITH CIRCUMFLEX
		alphabet[ 0xE3] = 'a'; // LATIN SMALL LETTER A WITH TILDE
		alphabet[ 0xE4] = 'a'; // LATIN SMALL LETTER A WITH DIAERESIS
		alphabet[ 0xE5] = 'a'; // LATIN SMALL LETTER A WITH RING ABOVE
		alphabet[ 0xE6] = 'a'; // LATIN SMALL LETTER AE
		alphabet[ 0xE7] = 'c'; // LATIN SMALL LETTER C WITH CEDILLA
		alphabet[ 0xE8] = 'e'; // LATIN SMALL LETTER E WITH GRAVE
		alphabet[ 0xE9] = 'e'; // LATIN SMALL LETTER E WITH ACUTE
		alphabet[ 0xEA] = 'e'; // LATIN SMALL LETTER E WITH CIRCUMFLEX
		alphabet[ 0xEB] = 'e'; // LATIN SMALL LETTER E WITH DIAERESIS
		alphabet[ 0xEC] = 'i'; // LATIN SMALL LETTER I WITH GRAVE
		alphabet[ 0xED] = 'i'; // LATIN SMALL LETTER I WITH ACUTE
		alphabet[ 0xEE] = 'i'; // LATIN SMALL LETTER I WITH CIRCUMFLEX
		alphabet[ 0xEF] = 'i'; // LATIN SMALL LETTER I WITH DIAERESIS
		alphabet[ 0xF0] = 'd'; // LATIN SMALL LETTER ETH
		alphabet[ 0xF1] = 'n'; // LATIN SMALL LETTER N WITH TILDE
		alphabet[ 0xF2] = 'o'; // LATIN SMALL LETTER O WITH GRAVE
		alphabet[ 0xF3] = 'o'; // LATIN SMALL LETTER O WITH ACUTE
		alphabet[ 0xF4] = 'o'; // LATIN SMALL LETTER O WITH CIRCUMFLEX
		alphabet[ 0xF5] = 'o'; // LATIN SMALL LETTER O WITH TILDE
		alphabet[ 0xF6] = 'o'; // LATIN SMALL LETTER O WITH DIAERESIS
		alphabet[ 0xF8] = 'o'; // LATIN SMALL LETTER O WITH STROKE
		alphabet[ 0xF9] = 'u'; // LATIN SMALL LETTER U WITH GRAVE
		alphabet[ 0xFA] = 'u'; // LATIN SMALL LETTER U WITH ACUTE
		alphabet[ 0xFB] = 'u'; // LATIN SMALL LETTER U WITH CIRCUMFLEX
		alphabet[ 0xFC] = 'u'; // LATIN SMALL LETTER U WITH DIAERESIS
		alphabet[ 0xFD] = 'y'; // LATIN SMALL LETTER Y WITH ACUTE
	}

	/**
	 * Converts a string to replace all extended characters with ASCII versions.
	 *
	 * @see ASCII_CONVERSION_ALPHABET
	 * @param str the string to convert
	 * @return the converted string
	 */
	public static String convertToASCII(String str)
	{
		if (str == null) return null;

		char[] charArray = str.toCharArray();
		int length = charArray.length;
		for (int i=0; i<length; i++)
		{
			char c = charArray[i];

			// CR, LF and TAB are kept. DEL (0x7F) falls through both branches and is left
			// unchanged.
			if (c < ' ' && c != '\r' && c != '\n' && c != '\t')
			{
				charArray[i] = ' ';
			}
			else if (c >= 0x80)
			{
				// Chars above 0xFF, including each half of a surrogate pair, become '.'. The
				// output always has the same length as the input.
				if (c < ASCII_CONVERSION_ALPHABET.length)
				{
					charArray[i] = ASCII_CONVERSION_ALPHABET[c];
				}
				else
				{
					charArray[i] = '.';
				}
			}
		}

		return new String(charArray);
	}

	/**
	 * Returns a string with any nonprintable characters replaced by spaces.
	 * Any control characters (ASCII values less than 32, including \r, \n, and \t)
	 * or delete controls (127 to 159) will be replaced with spaces.
	 *
	 * @param str the string to process
	 * @return the processed string
	 */
	public static String removeNonprintableCharacters(String str)
	{
		if (str == null) return null;

		char[] charArray = str.toCharArray();
		int length = charArray.length;
		for (int i=0; i<length; i++)
		{
			char c = charArray[i];

			// 127 to 159 covers DEL and the C1 controls. Unlike convertToASCII, CR, LF and TAB are
			// replaced as well, and chars above 159 are kept.
			if (
					(c < ' ') ||
					(c >= 127 && c <= 159)
				)
			{
				charArray[i] = ' ';
			}
		}

		return new String(charArray);
	}

	/**
	 * Escapes backslashes, double and single quotes in a string, and writes line
	 * terminators and '&lt;' as Unicode escapes. Used for inserting
	 * user input into a single or double quoted string in JavaScript code.
	 *
	 * @param str the string to escape
	 * @return the escaped string
	 */
	public static String escapeJavaScriptString(String str)
	{
		if (str == null) return null;

		StringBuilder buf = new StringBuilder(str.length()*2);
		char[] charArray = str.toCharArray();
		int length = charArray.length;
		for (int i=0; i<length; i++)
		{
			char c = charArray[i];
			// A line terminator would end the string literal, "</script" the script block
			if (c == '\n' || c == '\r' || c == '\u2028' || c == '\u2029' || c == '<')
			{
				buf.append(String.format("\\u%04X", (int) c));
				continue;
			}
			// Both quote kinds are escaped, so the result fits inside either a single or a double
			// quoted literal.
			if (c == '\'' || c == '\"' || c == '\\')
			{
				buf.append('\\');
			}
			buf.append(c);
		}
		return buf.toString();
	}

	/**
	 * Test two strings for equality. Does the same thing as string1.equals(string2)
	 * but with a more readable interface.
	 *
	 * @return true if the two strings are equal
	 */
	public static boolean equals(String string1, String string2)
	{
		return compare(string1, string2, false, false);
	}

	/**
	 * Test two strings for equivalence. That is, null and "" are treated
	 * like the same value for equality comparison.
	 *
	 * @return true if the two string values are equivalent
	 */
	public static boolean equivalent(String string1, String string2)
	{
		return compare(string1, string2, true, false);
	}

	/**
	 * Test two strings for equivalence. That is, null and "" are treated
	 * like the same value for equality comparison.
	 *
	 * @return true if the two string values are equivalent
	 */
	public static boolean equivalent(String string1, String string2, boolean trim)
	{
		return compare(string1, string2, true, trim);
	}

	private static boolean compare(String string1, String string2, boolean nullEmptyString, boolean trim)
	{

		// Trimming runs before the empty check, so equivalent("  ", null, true) is true.
		if (trim)	{
			if (string1 != null) string1 = string1.trim();
			if (string2 != null) string2 = string2.trim();
		}

		if (nullEmptyString)
		{
			if ("".equals(string1)) string1 = null;
			if ("".equals(string2)) string2 = null;
		}
		// Two nulls are equal, and a null never equals a non-null.
		return (string1==null && string2==null) ||
			(string1!=null && string1.equals(string2));
	}


	public static String join(Collection collection, String delimiter)
	{
		return  join(collection.iterator(), delimiter, true);
	}

	public static String join(List list, String delimiter)
	{
		return  join(list.iterator(), delimiter, true);
	}

	public static String join(Collection collection, String delimiter, boolean includeEmptyStrings)
	{
		return join(collection.iterator(), delimiter, includeEmptyStrings);
	}

	public static String join(List list, String delimiter, boolean includeEmptyStrings){
		return join(list.iterator(), delimiter, includeEmptyStrings);
	}

	public static String join(Iterator iterator, String delimiter)
	{
		return join(iterator, delimiter, true);
	}

	public static String join(Iterator iterator, String delimiter, boolean includeEmptyStrings){
		StringBuilder returnBuilder = new StringBuilder("");

		boolean init = false;
		while(iterator.hasNext())
		{
			Object entry = iterator.next();
			// Non-String entries are converted first, so the String cast below only ever sees a
			// String or null.
			if(entry != null && !(entry instanceof String))
			{
				entry = entry.toString();
			}

			// With includeEmptyStrings false, both null and "" are skipped. When included, a null
			// entry is appended as the text "null".
			if(includeEmptyStrings || !StringUtil.isEmpty((String)entry))
			{
				// The delimiter goes only between appended entries, so there is never a leading or
				// trailing delimiter, and empty input gives "".
				if (init) returnBuilder.append(delimiter);
				else init = true;

				returnBuilder.append(entry);
			}
		}

		return returnBuilder.toString();
	}

	public static String join(Object[] array, String delimiter, boolean includeEmptyStrings){
		StringBuilder returnBuilder = new StringBuilder("");

		boolean init = false;
		for(int i = 0; i < array.length; i++)
		{
			Object entry = array[i];
			// Same rules as the Iterator form: toString before the cast, and null or "" is skipped
			// only when includeEmptyStrings is false.
			if(entry != null && !(entry instanceof String))
			{
				entry = entry.toString();
			}

			if(includeEmptyStrings || !StringUtil.isEmpty((String)entry))
			{
				if (init) returnBuilder.append(delimiter);
				else init = true;

				returnBuilder.append(entry);
			}
		}

		return returnBuilder.toString();
	}

	/**
	 * Joins strings within a string iterator with the given delimiter.
	 *
	 * @param enumeration the enumerator that has the elements to join
	 * @param delimiter the delimiter to use
	 * @param includeEmptyStrings false to not use empty strings
	 * @return the coalesced object
	 */
	public static String join(Enumeration enumeration, String delimiter,
			boolean includeEmptyStrings)
	{
		StringBuilder returnBuilder = new StringBuilder("");

		boolean init = false;
		while(enumeration.hasMoreElements())
		{
			Object entry = enumeration.nextElement();
			// Same rules as the Iterator form: toString before the cast, and null or "" is skipped
			// only when includeEmptyStrings is false.
			if(entry != null && !(entry instanceof String))
			{
				entry = entry.toString();
			}

			if(includeEmptyStrings || !StringUtil.isEmpty((String)entry))
			{
				if (init) returnBuilder.append(delimiter);
				else init = true;

				returnBuilder.append(entry);
			}
		}

		return returnBuilder.toString();
	}
}
