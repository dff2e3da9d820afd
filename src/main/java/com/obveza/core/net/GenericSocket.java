package com.obveza.core.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.Socket;

/**
 * A plain or SSL socket to a host and port, created through a GenericSocketFactory
 * shared by all GenericSockets. The factory's default SSL setup (the JVM's key and
 * trust stores) is made the first time a secure socket is needed.
 * 
 */
public class GenericSocket {
	private static final GenericSocketFactory s_factory = new GenericSocketFactory();

	private String m_protocol;
	private String m_host;
	private int m_port;
	private Socket m_socket;
	private InputStream m_in;
	private OutputStream m_out;
	private long m_connectTime;

	/**
	 * Sets the destination of this socket.
	 * 
	 * @param secure true for an SSL destination
	 * @param protocol the protocol (scheme), used in getURL()
	 * @param host destination host name or address
	 * @param port destination port
	 */
	protected void initialize(final boolean secure, final String protocol, final String host, final int port) {
		m_protocol = protocol;
		m_host = host;
		m_port = port;
	}

	public String getProtocol() {
		return m_protocol;
	}

	public String getHost() {
		return m_host;
	}

	public int getPort() {
		return m_port;
	}

	/**
	 * Returns the destination as protocol://host:port
	 */
	public String getURL() {
		return m_protocol + "://" + m_host + ":" + m_port;
	}

	/**
	 * Connects a plain or SSL socket and keeps it as the socket of this object.
	 * 
	 * @param secure if true a secured socket will be used
	 * @param host destination host name or address
	 * @param port destination port
	 * @return the connected socket
	 * @throws IOException
	 */
	public Socket createSocket(final boolean secure, final String host, final int port) throws IOException {
		return createSocket(secure, host, port, null);
	}

	/**
	 * Connects a plain or SSL socket, the SSL one layered over the tunnel socket when
	 * one is given, and keeps it as the socket of this object.
	 * 
	 * @param secure if true a secured socket will be used
	 * @param host destination host name or address
	 * @param port destination port
	 * @param tunnel a connected socket to tunnel through, or null
	 * @return the connected socket
	 * @throws IOException
	 */
	public Socket createSocket(final boolean secure, final String host, final int port, final Socket tunnel) throws IOException {
		if (secure) {
			synchronized (s_factory) {
				if (!s_factory.sslInitialized()) {
					try {
						s_factory.initializeSSL();
					} catch (final Exception e) {
						throw (IOException) new IOException("Unable to initialize SSL: " + e.getMessage()).initCause(e);
					}
				}
			}
		}
		m_socket = s_factory.createSocket(secure, host, port, tunnel);
		m_connectTime = System.currentTimeMillis();
		return m_socket;
	}

	public Socket getSocket() {
		return m_socket;
	}

	/**
	 * Wraps the socket's streams in buffered streams, returned by getInputStream()
	 * and getOutputStream().
	 */
	public void addStreamBuffers() {
		try {
			m_in = new BufferedInputStream(m_socket.getInputStream());
			m_out = new BufferedOutputStream(m_socket.getOutputStream());
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public InputStream getInputStream() {
		return m_in;
	}

	public OutputStream getOutputStream() {
		return m_out;
	}

	public boolean isConnected() {
		return m_socket != null;
	}

	/**
	 * Returns the number of milliseconds since the socket connected.
	 */
	public long getConnectDuration() {
		return System.currentTimeMillis() - m_connectTime;
	}

	/**
	 * Closes and forgets the socket.
	 */
	public void close() {
		if (m_socket != null) {
			try {
				m_socket.close();
			} catch (final IOException ignore) {
			}
		}
		m_socket = null;
		m_in = null;
		m_out = null;
	}
}
