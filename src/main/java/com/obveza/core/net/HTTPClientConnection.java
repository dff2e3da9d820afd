package com.obveza.core.net;

import com.obveza.util.Base64Encoder;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Vector;

/**
 * An HTTPClientConnection is a communication channel with an http server in order to perform
 * HTTP requests.  HTTPClientConnections should normally not be created directly,
 * but through HTTPClients. Extends GenericSocket on which it relies for plain and SSL Socket creation      
 * 
 */
public class HTTPClientConnection extends GenericSocket {
	/**
	 * 90 * 1000 = 90000 ms.
	 */
	public final static int DEFAULT_HTTP_TIMEOUT = 90 * 1000; // 90 seconds

	protected boolean m_https = false;
	protected boolean m_proxyRequired = false;
	private ProxyInfo m_proxy = null;
	private boolean m_useDefaultProxy = true;
	protected String m_auth;
	protected boolean m_fresh;
	protected int m_socketTimeout = DEFAULT_HTTP_TIMEOUT;

	public HTTPClientConnection() {
	}

	public HTTPClientConnection(final URL url) {
		final String protocol = url.getProtocol();
		m_https = protocol.equalsIgnoreCase("https");
		final String host = url.getHost();
		int port = url.getPort();
		// URL.getPort() returns -1 when the URL has no port. This check also maps 0 to the
		// default, while initialize() below maps only -1.
		if (port < 1) {
			port = m_https ? HTTPConstants.DEFAULT_HTTPS_PORT : HTTPConstants.DEFAULT_HTTP_PORT;
		}
		initialize(m_https, protocol, host, port);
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
		setProxyInfo(new ProxyInfo(host, port, user, password, exclusions));
	}

	/**
	 * Sets proxy setup info in one call.
	 * 
	 * @param info
	 */
	public void setProxyInfo(final ProxyInfo info) {
		m_proxy = info;
		// Computed once from getHost() at call time, so the host must already be set. Changing the
		// host later does not recompute it.
		if (m_proxy != null && m_proxy.isProxyRequired(getHost())) {
			m_proxyRequired = true;
		} else {
			m_proxyRequired = false;
		}
	}

	/**
	 * Returns the proxy configuration that this client uses.
	 * 
	 * @return the proxy configuration that this connection uses.
	 */
	public ProxyInfo getProxyInfo() {
		return m_proxy;
	}

	public String getSocketHost() {
		// For plain HTTP the socket goes to the proxy. HTTPS through a proxy uses the CONNECT
		// tunnel in open() instead.
		return isProxyRequired() ? m_proxy.m_host : getHost();
	}

	public int getSocketPort() {
		return isProxyRequired() ? m_proxy.m_port : getPort();
	}

	public boolean isProxyRequired() {
		return m_proxyRequired;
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

	protected void initialize(final String protocol, final String host, final int port) {
		m_https = protocol.equalsIgnoreCase("https");
		int newPort = port;
		if (port == -1) {
			newPort = m_https ? HTTPConstants.DEFAULT_HTTPS_PORT : HTTPConstants.DEFAULT_HTTP_PORT;
		}
		super.initialize(m_https, protocol, host, newPort);
	}

	/**
	 * Calculates a Basic Authorization header for use when the proxy requires authentication,
	 * or null when no proxy is set.
	 */
	public String getBasicProxyAuthorization() {
		if (m_proxy != null) {
			// Built whenever a proxy is set, even with a null user, which gives the payload
			// "null:null". User "u" and password "p" give "u:p". getBytes() uses the platform
			// default charset.
			final String payload = m_proxy.m_user + ":" + m_proxy.m_password;
			return "Basic " + Base64Encoder.encodeOnSingleLine(payload.getBytes());
		} else {
			return null;
		}
	}

	/**
	 * Opens the socket, tunneling through the proxy with a CONNECT request
	 * when an SSL connection has to go through a proxy.
	 * 
	 * @throws IOException
	 */
	public void open() throws IOException {
		// Calling open() on a connected instance does nothing.
		if (isConnected()) {
			return;
		}

		if (m_https && isProxyRequired()) {
			// do the following:
			//    send an HTTP CONNECT request to the proxy.
			//    presumably, the proxy will process the request and tunnel an SSL
			//    channel to the target and return a socket that can be used to talk securely
			//    to the target while talking through the proxy.
			final Socket localTunnelSocket = new Socket(m_proxy.m_host, m_proxy.m_port);
			// Set before the CONNECT exchange so a proxy that never answers cannot block the
			// response read forever.
			localTunnelSocket.setSoTimeout(m_socketTimeout);
			HTTPRequest req;
			try {
				req = new HTTPRequest("CONNECT", "http", getHost(), getPort(), "/");
			} catch (final URISyntaxException e1) {
				final IOException ioe = new IOException(e1.getMessage());
				ioe.initCause(e1);
				throw ioe;
			}
			// Unlike getBasicProxyAuthorization(), credentials are sent only for a non-empty user
			// name.
			if (m_proxy.m_user != null && m_proxy.m_user.length() > 0) {
				final String payload = m_proxy.m_user + ":" + m_proxy.m_password;
				final String proxyAuthorization = "Basic " + Base64Encoder.encodeOnSingleLine(payload.getBytes());
				req.setHeaderValue("Proxy-Authorization", proxyAuthorization);
			}
			final PrintWriter pWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(localTunnelSocket.getOutputStream())));
			req.writeRequestLine(pWriter, false);
			req.addStandardHeaders();
			req.writeHeaders(pWriter);
			req.finishHeaders(pWriter);
			pWriter.flush();

			// Read the response.
			final InputStream inputStream = localTunnelSocket.getInputStream();
			final HTTPResponseReader responseReader = new HTTPResponseReader(inputStream);
			final HTTPResponse response = responseReader.readResponse(false, true);

			// The proxy must accept the tunnel
			if (response.getStatus() != HTTPConstants.OK) {
				throw new IOException("Unable to tunnel through " + m_proxy.m_host + ":" + m_proxy.m_port + " for URL '" + getURL() + "'.  Proxy returns \"" + response.getStatusLine() + "\"");
			}
			// The SSL layer runs over the tunnel using the target host and port, not the proxy's.
			createSocket(m_https, getHost(), getPort(), localTunnelSocket);

		} else {
			final String host = getSocketHost();
			final int port = getSocketPort();
			createSocket(m_https, host, port);
		}
		// Applied to whichever socket createSocket produced, which in the tunnel case is the SSL
		// socket over the tunnel.
		getSocket().setSoTimeout(m_socketTimeout);
		addStreamBuffers();
		m_fresh = true;
	}

	public void write(final byte[] bArray) throws IOException {
		getOutputStream().write(bArray);
	}

	public void writeString(final String aString) throws IOException {
		// Uses the platform default charset.
		getOutputStream().write(aString.getBytes());
	}

	public void close() {
		super.close();
	}

	protected void finalize() {
		close();
	}
}
