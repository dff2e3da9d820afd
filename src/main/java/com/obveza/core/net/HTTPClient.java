package com.obveza.core.net;

import com.obveza.system.DefaultLog;
import com.obveza.system.Log;
import com.obveza.util.IOUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Allows the delivery of multiple HTTP requests using this HTTP library
 *  
 */
public class HTTPClient {
	// The most redirects followed for one request
	static final int MAX_REDIRECTS = 20;

	private ProxyInfo m_proxyInfo;
	private Log m_log = DefaultLog.getChannel(getClass());
	private boolean m_debug;
	private int m_socketTimeout;

	// Connection is either closed after every response if keepalive is off,
	// or left open and reused on subsequent requests if keepalive is on
	private boolean m_keepalive = false;
	/**
	 * Keyed by cookie name. A new cookie with the same name replaces the old one whatever its
	 * domain or path. Hashtable rejects null keys and values with NullPointerException, so null
	 * names or header values fail here and in m_headers.
	 */
	private final Hashtable m_cookies = new Hashtable();
	private final Hashtable m_headers = new Hashtable();
	private boolean m_processCookies;
	private boolean m_followRedirects;

	public HTTPClient() {
		m_proxyInfo = null;
		m_debug = false;
		m_socketTimeout = HTTPClientConnection.DEFAULT_HTTP_TIMEOUT;
		m_keepalive = false;
		m_processCookies = false;
		m_followRedirects = false;
	}

	/**
	 * If keepAlive is turned on, do not close the connection to the HTTP server.
	 * If a new HTTP request needs to be made, the same connection will be
	 * reused. Default is no keep alive.
	 * 
	 * @param keepAlive if true no connection closure will be performed
	 */
	public void setKeepAlive(boolean keepAlive) {
		m_keepalive = keepAlive;
	}

	public boolean useKeepAlive() {
		return m_keepalive;
	}

	/**
	 * Turn on cookie processing. Cookies are sent on each HTTP request and
	 * updated from what the HTTP server returns in its responses.
	 * Default is no cookie processing.
	 * 
	 * @param processCookies if true handle cookies as default
	 */
	public void setProcessCookies(boolean processCookies) {
		m_processCookies = processCookies;
	}

	public boolean useProcessCookies() {
		return m_processCookies;
	}

	/**
	 * If followRedirects is turned on, then HTTP redirects will be
	 * transparently followed, up to MAX_REDIRECTS for one request; more are an
	 * IOException.  Default is no following of redirects.
	 * 
	 * @param followRedirects
	 */
	public void setFollowRedirects(boolean followRedirects) {
		m_followRedirects = followRedirects;
	}

	public boolean useFollowRedirects() {
		return m_followRedirects;
	}

	/**
	 * Sets all proxy information in one call.
	 * 
	 * @param host proxy host
	 * @param port is the port number of the proxy  
	 * @param user is user credential
	 * @param password is password credential
	 * @param exclusions is an list of exclusions to the proxy 
	 */
	public void setProxy(final String host, final int port, final String user, final String password, final Vector exclusions) {
		m_proxyInfo = new ProxyInfo(host, port, user, password, exclusions);
	}

	/**
	 * 
	 * Sets all proxy information in one call, without exclusions.
	 * 
	 * @param host proxy host
	 * @param port is the port number of the proxy  
	 * @param user is user credential
	 * @param password is password credential
	 */
	public void setProxy(final String host, final int port, final String user, final String password) {
		m_proxyInfo = new ProxyInfo(host, port, user, password, null);
	}

	/**
	 * Sets proxy setup info in one call.
	 * 
	 * @param proxyInfo
	 */
	public void setProxyInfo(final ProxyInfo proxyInfo) {
		m_proxyInfo = proxyInfo;
	}

	/**
	 * Returns the proxy configuration that this client uses.
	 * 
	 * @return the proxy configuration that this client uses.
	 */
	public ProxyInfo getProxyInfo() {
		return m_proxyInfo;
	}

	/**
	 * Sets the log object to use when logging problems for this client instance.
	 * 
	 * @param log
	 */
	public void setLog(final Log log) {
		m_log = log;
		// The log is used at once, so setLog(null) throws NullPointerException even though trace()
		// and logException() check for null.
		m_log.println("HTTP log set.");
	}

	public Log getLog() {
		return m_log;
	}

	public void setDebug(final boolean flag) {
		m_debug = flag;
	}

	public boolean getDebug() {
		return m_debug;
	}

	public void trace(final String msg) {
		if (m_log != null) {
			m_log.println(msg);
		}
	}

	public void logException(final Throwable t) {
		if (m_log != null) {
			m_log.logException(t, null, null);
		}
	}

	/**
	 * Sets the socket timeout (using java.net.Socket.setSoTimeout).
	 * 
	 * @param timeout The socket timeout in milliseconds.
	 */
	public void setSocketTimeout(final int timeout) {
		m_socketTimeout = timeout;
	}

	public int getSocketTimeout() {
		return m_socketTimeout;
	}

	public HTTPResponse processRequest(final HTTPRequest request) throws IOException {
		return processRequest(request, true);
	}

	public HTTPResponse processRequest(final HTTPRequest request, final boolean readBody) throws IOException {
		return processRequest(request, readBody, 0);
	}

	private HTTPResponse processRequest(final HTTPRequest request, final boolean readBody, final int redirects) throws IOException {
		try {
			final HTTPConnection connection = sendRequestHeaders(request);
			final HTTPResponse response;
			try {
				final OutputStream os = connection.getOutputStream();
				if (request.hasMessageBody()) {
					final InputStream input = request.getContentStream();

					// send message body.
					getLog().logInfo("Request content: " + request.getContentLength() + " bytes, ");
					IOUtil.copy(input, os, request.containsHeader("Content-Length") ? request.getContentLength() : -1);
				}
				response = connection.finishRequest(readBody);
			} catch (final IOException e) {
				// A connection that failed is of no more use
				connection.close();
				throw e;
			}
			// Insert new Cookies into the map
			if (m_processCookies) {
				// Cookies are stored before the redirect check, so cookies set by a redirect
				// response are sent on the follow-up request through sendRequestHeaders().
				updateCookies(new URI(request.getAbsolutePath()), response);
			}

			// Only HTTPConstants.MOVED is followed; every other status, and any status when
			// following is off, is returned as is.
			if (response.getStatus() != HTTPConstants.MOVED || !m_followRedirects) {
				return response;
			}

			final String location = response.getHeaderValue("Location");

			// A redirect with a missing or blank Location is returned to the caller instead of
			// being followed.
			if (location != null && location.trim().length() > 0) {
				// redirects starts at 0, so up to MAX_REDIRECTS (20) redirects are followed. If
				// the request at depth 20 is answered with another redirect, it throws.
				if (redirects == MAX_REDIRECTS) {
					throw new IOException("More than " + MAX_REDIRECTS + " redirects from " + request.getAbsolutePath());
				}
				// URI are expected to already be encoded and presented in http protocol way
				// Any redirect is followed with a GET request
				final HTTPRequest newRequest = new HTTPRequest("GET", location);
				// The follow-up carries no body and none of the original request's own headers.
				// Client-wide headers and cookies are added again by sendRequestHeaders(), and
				// readBody is kept.
				return processRequest(newRequest, readBody, redirects + 1);
			}

			return response;

		} catch (final URISyntaxException e) {
			// A bad URI from getAbsolutePath() is wrapped so callers only have to handle
			// IOException.
			throw (IOException) (new IOException()).initCause(e);
		}
	}

	/**
	 * Adds cookie values to the request before delivering with this connection  
	 * 
	 * @param request the request on the testing the cookie from
	 * @return an active and ready for transaction open connection
	 * @throws IOException if there is problem on the connecting and delivering the request 
	 */
	public HTTPConnection sendRequestHeaders(final HTTPRequest request) throws IOException {
		try {
			if (m_processCookies) {
				Cookie.addCookieHeaders(request, m_cookies.values());
			}
			request.addHeaders(m_headers);
			// Every call builds a new HTTPConnection for the request's protocol, host and port.
			final HTTPConnection connection = new HTTPConnection(this, request.getProtocol(), request.getHost(), request.getPort());
			connection.sendRequestHeaders(request);
			return connection;
		} catch (final URISyntaxException e) {
			throw (IOException) (new IOException()).initCause(e);
		}
	}

	/**
	 * Parse a HTTP response to update our current collection of known cookies.
	 * 
	 * @param uri The URI the response came from
	 * @param resp The response object 
	 */
	public void updateCookies(final URI uri, final HTTPResponse resp) {
		final Collection newCookies = Cookie.parseCookies(resp, uri);

		for (final Iterator it = newCookies.iterator(); it.hasNext();) {
			final Cookie cookie = (Cookie) it.next();
			m_cookies.put(cookie.getName(), cookie);
			m_log.println("New cookie found: " + cookie);
		}
	}

	public void addCookie(final Cookie cookie) {
		m_cookies.put(cookie.getName(), cookie);
	}

	public void addCookieValue(final String name, final String value, final String destinationUri) throws URISyntaxException {
		final URI uri = new URI(destinationUri);
		// String name, String value, long expiration_date, String path, String domain, String version, String comment, boolean secure
		final Cookie cookie = new Cookie(name, value, -1L, uri.getPath(), uri.getHost() + ":" + uri.getPort(), "0", null, false);
		m_cookies.put(name, cookie);
	}

	public void removeCookie(final String name) {
		m_cookies.remove(name);
	}

	public void addRequestHeader(final String headerName, final String headerValue) {
		m_headers.put(headerName, headerValue);
	}

	public void removeRequestHeader(final String headerName) {
		m_headers.remove(headerName);
	}

	/**
	 * Sends a request using the GET method and returns
	 * the response.
	 * 
	 * @param url
	 * @return The response.
	 */
	public HTTPResponse get(final String url) throws IOException {
		try {
			final HTTPRequest req = new HTTPRequest("GET", url);
			// GET always asks the server to close, whatever setKeepAlive() says.
			req.setHeaderValue("Connection", "close");
			return processRequest(req);
		} catch (final URISyntaxException e) {
			final IOException ioe = new IOException(e.toString());
			ioe.initCause(e);
			throw ioe;
		}
	}

	public HTTPResponse get(final String url, final Map headers) throws IOException {
		try {
			final HTTPRequest req = new HTTPRequest("GET", url);
			if (headers != null) {
				req.addHeaders(headers);
			}
			// Set after the caller's headers are added, so the close value is applied last.
			req.setHeaderValue("Connection", "close");
			return processRequest(req);
		} catch (URISyntaxException e) {
			final IOException ioe = new IOException(e.toString());
			ioe.initCause(e);
			throw ioe;
		}
	}

	/**
	 * Sends a request using the POST method.
	 * If content is null then the Content-Length is set to 0 and there will be no Content send
	 * 
	 * @param url is the source URL
	 * @param headers is the headers that configure the request
	 * @param content the message packet
	 * @param contentLength the length of the packet as it can be readed from the stream
	 * @return The response to the request 
	 * @throws IOException
	 */
	public HTTPResponse post(final String url, final Map headers, final byte[] content, final long contentLength) throws IOException {
		try {
			final HTTPRequest req = new HTTPRequest("POST", url);
			if (headers != null) {
				req.addHeaders(headers);
			}
			if (content != null) {
				req.setContent(content);
				req.setContentLength(contentLength);
			} else {
				req.setContentLength(0L);
			}
			return processRequest(req);
		} catch (final URISyntaxException e) {
			final IOException ioe = new IOException(e.toString());
			ioe.initCause(e);
			throw ioe;
		}
	}

	/**
	 * Sends a request using the POST method.
	 * If content is null then the Content-Length is set to 0 and there will be no Content send
	 * 
	 * @param url is the source URL
	 * @param headers is the headers that configure the request
	 * @param content the message packet
	 * @return The response to the request 
	 * @throws IOException
	 */
	public HTTPResponse post(final String url, final Map headers, final byte[] content) throws IOException {
		// A null array gives length 0, which post() ignores because it sets the length to 0
		// itself.
		return post(url, headers, content, content != null ? content.length : 0);
	}

	/**
	 * Sends a request using the POST method.
	 * If contentStream is null then the Content-Length is set to 0 and there will be no Content send
	 * 
	 * @param url is the source URL
	 * @param headers is the headers that configure the request
	 * @param contentStream is the source for the body of the request
	 * @param contentLength length of the data entity to be read from the stream
	 * @return The response.
	 */
	public HTTPResponse post(final String url, final Map headers, final InputStream contentStream, final long contentLength) throws IOException {
		try {
			final HTTPRequest req = new HTTPRequest("POST", url);
			if (headers != null) {
				req.addHeaders(headers);
			}
			if (contentStream != null) {
				req.setContent(contentStream);
				req.setContentLength(contentLength);
			} else {
				req.setContentLength(0L);
			}
			return processRequest(req);
		} catch (final URISyntaxException e) {
			final IOException ioe = new IOException(e.toString());
			ioe.initCause(e);
			throw ioe;
		}
	}
}
