package com.obveza.core.net;

import java.util.StringTokenizer;

/**
 * This class uses an IP exclusion pattern to determine if the address provided
 * matches the pattern provided in the constructor.
 */
public class IPAddressMatcher {
	/**
	 * Lies outside the signed byte range -128..127 used for real octets, so it can never equal a
	 * parsed octet.
	 */
	public static final int WILDCARD = 256;

	private int[] pattern = new int[4];

	/**
	 * Octets are stored as signed bytes, so 200 becomes -56, and matches compares bytes cast the
	 * same way. There is no range check here and non-numeric parts throw NumberFormatException;
	 * isValidIP does the range check.
	 */
	public IPAddressMatcher(String address) throws Exception {
		StringTokenizer st = new StringTokenizer(address, ".");

		// make sure we got four IP octets
		if (st.countTokens() != 4) {
			throw new Exception("\"" + address
					+ "\" does not represent a valid IP address");
		}

		// parse the IP address pattern
		for (int i = 0; i < 4; i++) {
			String next = st.nextToken();

			if ("*".equals((next))) {
				// this is a wildcard in the IP address
				pattern[i] = IPAddressMatcher.WILDCARD;
			} else {
				// save off the IP byte value
				pattern[i] = (byte) Integer.parseInt(next);
			}
		}
	}

	/**
	 * address needs at least four entries; only the first four are compared.
	 */
	public boolean matches(byte[] address) {
		// check each octect in the address against the pattern
		for (int i = 0; i < 4; i++) {
			if (pattern[i] != IPAddressMatcher.WILDCARD) {
				// byte pattern isn't a wildcard
				if (pattern[i] != address[i]) {
					// we don't match
					return false;
				}
			}
		}

		// if we make it this far then we must have matched the pattern
		return true;
	}

	/**
	 * Expects four dot-separated numbers. Fewer throw NoSuchElementException and a '*' octet
	 * throws NumberFormatException.
	 */
	public boolean matches(String address) {
		// convert the address string into an array of bytes
		byte[] ipaddress = new byte[4];
		StringTokenizer st = new StringTokenizer(address, ".");

		for (int cnt = 0; cnt < 4; cnt++) {
			// save each octet of the address
			ipaddress[cnt] = (byte) Integer.parseInt(st.nextToken());
		}

		// call the matches method
		return matches(ipaddress);
	}

	/**
	 * Accepts '*' for any octet, so patterns such as 10.*.*.* pass; every other octet must parse
	 * to 0..255.
	 */
	public static boolean isValidIP(String ipaddress) {
		StringTokenizer st = new StringTokenizer(ipaddress, ".");

		// make sure we got four IP octets
		if (st.countTokens() != 4) {
			return false;
		}

		// validate the IP address is good
		for (int cnt = 0; cnt < 4; cnt++) {
			// make sure we test the octet
			String segment = st.nextToken();

			// make sure the segment is valid
			if (segment.equals("*")) {
				continue;
			} else {
				// make sure we can parse the token for each octet.
				try {
					int octet = Integer.parseInt(segment);
					if (octet < 0 || octet > 255) {
						// value is invalid
						return false;
					}
				} catch (Exception e) {
					// byte value is invalid
					return false;
				}
			}
		}

		// all octets checked out if we get to this point
		return true;
	}
}
