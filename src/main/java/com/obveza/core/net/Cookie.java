package com.obveza.core.net;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

/**
 * An HTTP cookie, as set by the Set-Cookie header of a response, and sent back in
 * the Cookie header of the later requests that it matches.
 * 
 * @see HTTPClient#setProcessCookies(boolean)
 */
public class Cookie {
	/**
	 * Expires date formats: RFC 1123 and the older Netscape forms
	 */
	private static final String[] DATE_FORMATS = { "EEE, dd MMM yyyy HH:mm:ss zzz", "EEE, dd-MMM-yyyy HH:mm:ss zzz", "EEE, dd-MMM-yy HH:mm:ss zzz" };

	private final String m_name;
	private final String m_value;
	private final long m_expirationDate;
	private final String m_path;
	private final String m_domain;
	private final String m_version;
	private final String m_comment;
	private final boolean m_secure;

	/**
	 * @param name the cookie name
	 * @param value the cookie value
	 * @param expiration_date the expiry in milliseconds, -1 for a session cookie
	 * @param path the path prefix of the requests the cookie is sent on
	 * @param domain the domain, or host:port for a cookie of one server
	 * @param version the cookie version
	 * @param comment the comment
	 * @param secure if true the cookie is sent on https requests only
	 */
	public Cookie(final String name, final String value, final long expiration_date, final String path, final String domain, final String version, final String comment, final boolean secure) {
		m_name = name;
		m_value = value;
		m_expirationDate = expiration_date;
		m_path = path;
		m_domain = domain;
		m_version = version;
		m_comment = comment;
		m_secure = secure;
	}

	public String getName() {
		return m_name;
	}

	public String toString() {
		final StringBuffer buf = new StringBuffer();
		buf.append(m_name).append('=').append(m_value);
		if (m_expirationDate >= 0) {
			buf.append("; Expires=").append(new Date(m_expirationDate));
		}
		if (m_path != null) {
			buf.append("; Path=").append(m_path);
		}
		if (m_domain != null) {
			buf.append("; Domain=").append(m_domain);
		}
		if (m_version != null) {
			buf.append("; Version=").append(m_version);
		}
		if (m_comment != null) {
			buf.append("; Comment=").append(m_comment);
		}
		if (m_secure) {
			buf.append("; Secure");
		}
		return buf.toString();
	}

	/**
	 * Reads the cookies set by a response. Repeated Set-Cookie headers arrive joined
	 * by commas, so the value is split at the commas that start a new name=value.
	 * The path defaults to the URI's path up to its last '/', the domain to the
	 * URI's host:port. A cookie whose Domain the host is not in is left out.
	 * 
	 * @param response the response
	 * @param uri the URI the response came from
	 * @return the cookies, possibly none
	 */
	public static Collection parseCookies(final HTTPResponse response, final URI uri) {
		final Collection cookies = new Vector();
		final String header = response.getHeaderValue("Set-Cookie");
		if (header == null) {
			return cookies;
		}

		String defaultPath = uri.getPath();
		final int slash = defaultPath == null ? -1 : defaultPath.lastIndexOf('/');
		// "/app/login" gives "/app"; "/login", "login" or no path at all gives "/".
		defaultPath = slash > 0 ? defaultPath.substring(0, slash) : "/";
		// URI.getPort() is -1 when the URI names no port, giving "host:-1"; matches() builds the
		// request side the same way.
		final String defaultDomain = uri.getHost() + ":" + uri.getPort();

		// Splits only at a comma followed by a token and '='. The comma in "Expires=Fri, 01 Jan
		// 2100 ..." stays, because "01" is followed by a space.
		final String[] setCookies = header.split(",(?=\\s*[^=;,\\s]+=)");
		for (int i = 0; i < setCookies.length; i++) {
			final Cookie cookie = parseCookie(setCookies[i], defaultPath, defaultDomain);
			if (cookie != null) {
				cookies.add(cookie);
			}
		}
		return cookies;
	}

	private static Cookie parseCookie(final String setCookie, final String defaultPath, final String defaultDomain) {
		final String[] parts = setCookie.split(";");
		final int eq = parts[0].indexOf('=');
		// No '=' or an empty name is not a cookie and is dropped. Only the first '=' splits, so
		// the value may hold more of them.
		if (eq <= 0) {
			return null;
		}

		long expires = -1L;
		boolean maxAge = false;
		String path = defaultPath;
		String domain = defaultDomain;
		String version = null;
		String comment = null;
		boolean secure = false;

		for (int i = 1; i < parts.length; i++) {
			final String attribute = parts[i].trim();
			final int e = attribute.indexOf('=');
			final String name = e == -1 ? attribute : attribute.substring(0, e).trim();
			final String value = e == -1 ? "" : attribute.substring(e + 1).trim();

			if ("Expires".equalsIgnoreCase(name)) {
				// Max-Age wins over Expires in either order. A Max-Age that is not a number is
				// ignored, leaving any Expires in place.
				if (!maxAge) {
					expires = parseDate(value);
				}
			} else if ("Max-Age".equalsIgnoreCase(name)) {
				try {
					// Max-Age=0 or less gives a time not after now, so such a cookie is never
					// sent.
					expires = System.currentTimeMillis() + Long.parseLong(value) * 1000L;
					maxAge = true;
				} catch (final NumberFormatException ignore) {
				}
			} else if ("Path".equalsIgnoreCase(name)) {
				path = value;
			} else if ("Domain".equalsIgnoreCase(name)) {
				// A host may set a cookie for its own domain only, not for another site
				if (!inDomain(defaultDomain.substring(0, defaultDomain.lastIndexOf(':')), value)) {
					// The host is compared without its port, and a rejected Domain drops the whole
					// cookie, not just the attribute.
					return null;
				}
				domain = value;
			} else if ("Version".equalsIgnoreCase(name)) {
				version = value;
			} else if ("Comment".equalsIgnoreCase(name)) {
				comment = value;
			} else if ("Secure".equalsIgnoreCase(name)) {
				secure = true;
			}
		}

		return new Cookie(parts[0].substring(0, eq).trim(), parts[0].substring(eq + 1).trim(), expires, path, domain, version, comment, secure);
	}

	// Returns the date in milliseconds, or -1 (a session cookie) if it can't be read
	private static long parseDate(final String date) {
		for (int i = 0; i < DATE_FORMATS.length; i++) {
			try {
				// A new SimpleDateFormat each time, as the class is not thread-safe. Locale.US
				// lets English day and month names parse under any default locale.
				return new SimpleDateFormat(DATE_FORMATS[i], Locale.US).parse(date).getTime();
			} catch (final ParseException ignore) {
			}
		}
		return -1L;
	}

	/**
	 * Sets the Cookie header of the request from the cookies that match it: the
	 * domain, the path prefix, Secure ones for https only, none that has expired.
	 * When none matches, no header is set.
	 * 
	 * @param request the request to send
	 * @param cookies the known cookies
	 * @throws URISyntaxException if the request's URL can't be read
	 */
	public static void addCookieHeaders(final HTTPRequest request, final Collection cookies) throws URISyntaxException {
		final URI uri = new URI(request.getAbsolutePath());
		final boolean https = "https".equalsIgnoreCase(uri.getScheme());
		final StringBuffer buf = new StringBuffer();

		for (final Iterator it = cookies.iterator(); it.hasNext();) {
			final Cookie cookie = (Cookie) it.next();
			if (cookie.matches(uri.getHost(), uri.getPort(), uri.getPath(), https)) {
				if (buf.length() > 0) {
					buf.append("; ");
				}
				// Only name=value is sent; the attributes stay with the client.
				buf.append(cookie.m_name).append('=').append(cookie.m_value);
			}
		}

		if (buf.length() > 0) {
			request.setHeaderValue("Cookie", buf.toString());
		}
	}

	private boolean matches(final String host, final int port, final String path, final boolean https) {
		if (m_secure && !https) {
			return false;
		}
		// -1 is a session cookie, kept until removed. An expiry equal to now already counts as
		// expired.
		if (m_expirationDate >= 0 && m_expirationDate <= System.currentTimeMillis()) {
			return false;
		}
		// A plain prefix test. A request URI without a path fails any cookie that has a path.
		if (m_path != null && (path == null || !path.startsWith(m_path))) {
			return false;
		}
		if (m_domain == null) {
			return true;
		}
		// A domain holding ':' is the host:port default and matches that exact server only. A
		// Domain attribute matches on any port.
		if (m_domain.indexOf(':') != -1) {
			return m_domain.equalsIgnoreCase(host + ":" + port);
		}
		return inDomain(host, m_domain);
	}

	// Whether the host is the domain, a leading dot aside, or one of its subdomains
	private static boolean inDomain(final String host, final String domain) {
		final String name = (domain.startsWith(".") ? domain.substring(1) : domain).toLowerCase();
		// The "." + name keeps badexample.test from matching example.test.
		return host.equalsIgnoreCase(name) || host.toLowerCase().endsWith("." + name);
	}
}
