package com.obveza.core.net;

import com.obveza.system.DefaultLog;
import com.obveza.system.Log;

import java.util.StringTokenizer;
import java.util.Vector;

public class ProxyInfo {
	String m_host;

	int m_port;

	String m_user;

	String m_password;

	Vector m_exclusions = null;

	public ProxyInfo(String host, int port, String user, String password,
			Vector exclusions) {
		m_host = host;
		m_port = port;
		m_user = user;
		m_password = password;
		m_exclusions = exclusions;
	}

	public ProxyInfo(String host, int port, String user, String password) {
		this(host, port, user, password, null);
	}

	/**
	 * The exclusion Vector is shared with the source, not copied.
	 */
	public ProxyInfo(ProxyInfo info) {
		this(info.m_host, info.m_port, info.m_user, info.m_password,
				info.m_exclusions);
	}

	/**
	 * No exclusions or a null host means the proxy is always used.
	 */
	public boolean isProxyRequired(String host) {
		String exclusion = null;
		byte[] ipAddress = null;

		try {
			if ((m_exclusions == null) || (host == null)) {
				// there are no exclusions to check against.
				return true;
			}

			// An IP host is only checked against IP patterns, and a host name only against the
			// other patterns.
			if (IPAddressMatcher.isValidIP(host)) {
				for (int cnt = 0; cnt < m_exclusions.size(); cnt++) {
					exclusion = (String) m_exclusions.get(cnt);

					if (IPAddressMatcher.isValidIP(exclusion)) {
						// we have check if the IP address matches the exclusion
						// pattern
						IPAddressMatcher ipRange = new IPAddressMatcher(
								exclusion);

						if (ipRange.matches(host)) {
							// we found an exclusion.
							return false;
						}
					}
				}

				// no exclusion matched the IP address.
				return true;
			} else {
				// the URL is a host name, so we have to check simple patterns
				for (int cnt = 0; cnt < m_exclusions.size(); cnt++) {
					exclusion = (String) m_exclusions.get(cnt);

					if (IPAddressMatcher.isValidIP(exclusion)) {
						continue;
					}

					// check "*host*" type sematics
					if (exclusion.startsWith("*") && exclusion.endsWith("*")
							&& (exclusion.length() > 2)) {
						// *net* matches any host containing net, *.local matches a suffix and
						// build* a prefix. Anything else must equal the host exactly, including
						// case.
						exclusion = exclusion.substring(1, exclusion.length()
								- 1);

						if (host.indexOf(exclusion) != -1) {
							// we found a match
							return false;
						}
					} else if (exclusion.startsWith("*")
							&& (exclusion.length() > 1)) {
						exclusion = exclusion.substring(1, exclusion.length());

						if (host.endsWith(exclusion)) {
							// we found a match
							return false;
						}
					} else if (exclusion.endsWith("*")
							&& (exclusion.length() > 1)) {
						exclusion = exclusion.substring(0, exclusion.length()
								- 1);

						if (host.startsWith(exclusion)) {
							// we found a match
							return false;
						}
					} else if (host.equals(exclusion)) {
						return false;
					}
				}

				// if we check all of the host names and we don't get a match
				// then the URL is fair game to be proxied.
				return true;
			}
		} catch (Exception e) {
			DefaultLog.getChannel(getClass()).log(Log.INFO, e,
					"<Proxy> An error was thrown parsing Proxy Exclusion Data: "
							+ e.toString(), null, null);
			// Any exception sends the request without the proxy. One example is a host with a '*'
			// octet, which passes isValidIP but fails to parse in matches.
			return false;
		}
	}

	public String getHost() {
		return m_host;
	}

	public int getPort() {
		return m_port;
	}

	public String getUsername() {
		return m_user;
	}

	public String getPassword() {
		return m_password;
	}

	/**
	 * Returns null, not an empty Vector, for null or blank input. Commas and semicolons both
	 * separate, so "a, b;;c" gives a, b and c.
	 */
	public static Vector parseExclusions(String proxyExclusionsString) {
		// we have the proxy filter setup.
		StringTokenizer proxyExclusionTokens;

		// this is the Vector we add items to.
		Vector proxyExclusions = null;

		// check the parameter
		if ((proxyExclusionsString != null)
				&& (proxyExclusionsString.trim().length() > 0)) {
			// tokenize the string by comma or semicolon
			proxyExclusionTokens = new StringTokenizer(proxyExclusionsString,
					",;");

			// create a new Vector for the tokens
			proxyExclusions = new Vector();

			while (proxyExclusionTokens.hasMoreTokens()) {
				// add the trimmed token to the list
				proxyExclusions.add(proxyExclusionTokens.nextToken().trim());
			}
		}

		return proxyExclusions;
	}
}
