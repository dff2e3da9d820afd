package com.obveza.core.net;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * This is an HTTP client that keeps a single HTTP connection open to the
 * destination server. The URL is specified as a String to the constructor.
 */
public class HTTPSingleConnectionClient extends HTTPClient {
	// keep alive time for the connection in milliseconds
	private long m_keepAliveTimeout;

	// default keep-alive time in milliseconds
	private static final long DEFAULT_KEEP_ALIVE_TIME = 30 * 1000;

	// this is the last time that the connection was used.
	private long m_lastUse;

	// this is the HTTP connection
	private HTTPConnection m_connection;

	// this is the URL that the connection is made to
	private final String m_url;

	// create a client that connects to the given URL
	public HTTPSingleConnectionClient(String url) {
		// make sure we save off the URL
		m_url = url;

		// the connection has not been used yet
		m_lastUse = 0;

		// setup the default keep alive timeout
		m_keepAliveTimeout = DEFAULT_KEEP_ALIVE_TIME;

		// make sure we don't have a connection
		m_connection = null;
	}

	// check to see if keep alive is enabled.
	public boolean useKeepAlive() {
		// keep alive is enabled if we have a positive value
		return (m_keepAliveTimeout > 0);
	}

	// change the time that the connection will be held open for
	// use across requests.
	public void setKeepAliveTimeout(long timeout) {
		// save off the new timeout
		m_keepAliveTimeout = timeout;
	}

	// get the keep alive timeout
	public long getKeepAliveTimeout() {
		return m_keepAliveTimeout;
	}

	// attempts to process the request using an existing connection if
	// the current connection was last used within the keep-alive period,
	// otherwise a new connection is created.
	public synchronized HTTPResponse processRequest(HTTPRequest req)
			throws IOException {
		// create a varible to determine if we need to roll
		// up a new connection.
		boolean createConnection = false;

		// get the current time and the time before we last used the
		// connection.
		long currentTime = System.currentTimeMillis();
		// Before the first request m_lastUse is 0, so the idle time is the whole epoch time in
		// milliseconds and always exceeds a positive timeout.
		long idleTime = currentTime - m_lastUse;

		// check to determine if the connection is expired
		// or if we don't have a connection.
		boolean connectionExpired = idleTime > m_keepAliveTimeout;

		// A missing connection or one idle longer than the timeout forces a new one. With
		// keep-alive disabled the connection is closed after every request, so a new one is always
		// made then.
		createConnection = m_connection == null || connectionExpired;

		// check to determine if we need to makes a new connection
		if (createConnection) {
			// we need to make a new connection
			StringBuffer logMessage = new StringBuffer();
			logMessage.append("<HTTPClient> Creating new connection");
			logMessage.append(" - idle time = ");
			logMessage.append(idleTime).append("ms");
			getLog().println(logMessage.toString());

			// close the expired connection, if there is one
			close();

			// create the new connection
			m_connection = createConnection();
		}

		// Any IOException from send closes the connection before rethrowing, so the next request
		// starts with a new connection instead of reusing the failed one.
		try {
			// send the request and get the response
			debug("<HTTPClient> Sending request to " + req.getBaseURL());
			// m_lastUse is only updated after a successful send; a failed request leaves it as it
			// was.
			HTTPResponse res = m_connection.send(req);
			debug("<HTTPClient> Got response from " + req.getBaseURL());

			// update the last used time
			m_lastUse = System.currentTimeMillis();

			// see if we need to close this connection
			if (!m_connection.isConnected()) {
				// we need to close the connection
				String connectionValue = res.getHeaderValue("Connection");
				// The connection reporting itself disconnected decides the close; the Connection
				// header value is only logged.
				debug("<HTTPClient> Closing connection as requested by server "
						+ "- Connection: " + connectionValue);

				// close the connection that the server requested to close
				close();
			} else if (m_keepAliveTimeout <= 0) {
				// keep alive is disabled
				debug("<HTTPClient> Closing connection as keep-alive is "
						+ "disabled");
				// close the connection
				close();
			}

			// return the response
			return res;
		} catch (IOException e) {
			// we got an IOException, so we should close the connection
			getLog().println(
					"<HTTPClient> Closing connection which failed " + e);

			// shutdown the connection and pass the exception up the stack
			// to the caller.
			close();

			// rethrow the exception
			throw e;
		}
	}

	/**
	 * Goes to the same log as the other messages, but only while debugging is on.
	 */
	private void debug(String message) {
		if (getDebug()) {
			getLog().println(message);
		}
	}

	// call this method to close the connection; it waits for a request in progress
	public synchronized void close() {
		// Any exception from closing, including when no connection exists, is ignored; the field
		// is always reset to null so the next request creates a new connection.
		try {
			// close the connection
			m_connection.close();
		} catch (Exception e) {
		}

		// reset the connection back to it's default status
		m_connection = null;
	}

	// this method creates the connection that we maintain across requests.
	protected HTTPConnection createConnection() throws IOException {
		// getPort() returns -1 when the URL has no explicit port, and that value is passed on
		// unchanged. A malformed URL surfaces as an IOException with the URISyntaxException kept
		// as its cause.
		try {
			// parse the URL to connect to
			URI url = new URI(m_url);

			// create a new connection
			return new HTTPConnection(this, url.getScheme(), url.getHost(), url
					.getPort());
		} catch (URISyntaxException e) {
			// we could not parse the URL to connect to
			IOException ioe = new IOException(e.getMessage());
			ioe.initCause(e);
			throw ioe;
		}
	}
}
