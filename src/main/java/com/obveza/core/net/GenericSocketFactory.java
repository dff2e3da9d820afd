package com.obveza.core.net;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Allows the creation of Socket objects, supports both plain and SSL type of connections
 * If the connection is SSL then we can initialize the SSL from default vm store or certificate's files using keystores instances    
 * 
 */
public class GenericSocketFactory {
	public static final String DEFAULT_SSL_CONTEXT = "TLS";
	public static final String DEFAULT_KEY_MANAGER = null; //This is the default
	public static final String DEFAULT_KEY_STORE_TYPE = "JKS";
	public static final String PKCS_12_KEY_STORE_TYPE = "PKCS12";

	private SSLSocketFactory m_secureSocketFactory = null;
	private CertificateManager m_certificateManager;
	private String m_sslContextName;

	/**
	 * Returns true when the factory is ready to create an SSLSocket
	 */
	public synchronized boolean sslInitialized() {
		return m_secureSocketFactory != null;
	}

	/**
	 * Initialize this factory to use the theTrustStore trust store as the trusted source 
	 * If theTrustStore is null then the SSL will be initialised from the default vm truststore
	 * 
	 * @throws Exception if we have already been initialized 
	 */
	public synchronized void initializeSSL(String theTrustStore, String theTrustStorePassword) throws Exception {
		// A null trust store ignores the password and falls back to the default VM socket factory,
		// the same as initializeSSL().
		if (theTrustStore == null) {
			initializeSSL();
		} else {
			// The one file serves as both key store and trust store, opened with the same
			// password.
			initializeSSL(theTrustStore, theTrustStorePassword, theTrustStore, theTrustStorePassword, DEFAULT_SSL_CONTEXT, DEFAULT_KEY_MANAGER, DEFAULT_KEY_STORE_TYPE, false);
		}
	}

	public synchronized void initializeSSL(String theKeyStore, String theKeyStorePassword, String theTrustStore, String theTrustStorePassword) throws Exception {
		initializeSSL(theKeyStore, theKeyStorePassword, theTrustStore, theTrustStorePassword, DEFAULT_SSL_CONTEXT, DEFAULT_KEY_MANAGER, DEFAULT_KEY_STORE_TYPE, false);
	}

	public synchronized void initializeSSL(String theKeyStore, String theKeyStorePassword, String theTrustStore, String theTrustStorePassword, String theSSLContext, String theKeyManager)
			throws Exception {
		initializeSSL(theKeyStore, theKeyStorePassword, theTrustStore, theTrustStorePassword, theSSLContext, theKeyManager, DEFAULT_KEY_STORE_TYPE, false);
	}

	public synchronized void initializeSSL(String theKeyStore, String theKeyStorePassword, String theTrustStore, String theTrustStorePassword, boolean inVMTrustetCAs) throws Exception {
		// If either store is null, both are ignored along with the passwords and inVMTrustetCAs,
		// and the default VM factory is used.
		if (theKeyStore == null || theTrustStore == null) {
			initializeSSL();
		} else {
			initializeSSL(theKeyStore, theKeyStorePassword, theTrustStore, theTrustStorePassword, DEFAULT_SSL_CONTEXT, DEFAULT_KEY_MANAGER, DEFAULT_KEY_STORE_TYPE, inVMTrustetCAs);
		}
	}

	/**
	 * Initialize this factory to use the theTrustStore trust store as the trusted source
	 * 
	 * @param inVMTrustetCAs if true the in vm CA will be trusted in addition to the ones in the theTrustStore
	 * @throws Exception if we have already been initialized 
	 */
	public synchronized void initializeSSL(String theKeyStore, String theKeyStorePassword, String theTrustStore, String theTrustStorePassword, String theSSLContext, String theKeyManager,
			String theKeyStoreType, boolean inVMTrustetCAs) throws Exception {
		// Initialization happens only once. If context creation below throws,
		// m_secureSocketFactory stays null, so a retry is allowed and replaces
		// m_certificateManager.
		if (m_secureSocketFactory != null) {
			throw new Exception("SSL has already been initialized!");
		}
		m_sslContextName = theSSLContext;
		// m_certificateManager is assigned before initialiseContext() because that method reads
		// it.
		m_certificateManager = new CertificateManager(theKeyStore, theKeyStorePassword, theTrustStore, theTrustStorePassword, theKeyManager, theKeyStoreType, inVMTrustetCAs, this);
		initialiseContext();
	}

	/**
	 * Builds the SSL context from the certificate manager's key and trust managers.
	 */
	synchronized void initialiseContext() throws NoSuchAlgorithmException, KeyManagementException {
		// Unlike the public initializers, this does not reject an existing factory. Each call
		// replaces m_secureSocketFactory with one from a fresh context, so sockets created
		// afterwards use the current key and trust managers. It requires m_certificateManager to
		// be set, otherwise it throws NullPointerException.
		final SSLContext ctx = SSLContext.getInstance(m_sslContextName);
		// A null SecureRandom makes the context use the default source of randomness.
		ctx.init(m_certificateManager.getKeyManagers(), m_certificateManager.getTrustManagers(), null);
		m_secureSocketFactory = ctx.getSocketFactory();
	}

	/**
	 * Initialize this factory to use the default trust store (probably set
	 * via the javax.net.ssl.* system properties).
	 * 
	 * @throws Exception if we have already been initialized
	 */
	public synchronized void initializeSSL() throws Exception {
		if (m_secureSocketFactory != null) {
			throw new Exception("SSL has already been initialized!");
		}
		// The default factory reads the javax.net.ssl.* system properties. m_certificateManager
		// stays null on this path, so getCertificateManager() returns null.
		m_secureSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
	}

	private synchronized SSLSocketFactory getSecureSocketFactory() {
		if (m_secureSocketFactory == null) {
			throw new IllegalStateException("SSL not initialized!");
		}
		return m_secureSocketFactory;
	}

	/**
	 * Returns the CertificateManager instantiated by this SocketFactory or null if none has been initialized
	 * This should be used to add revoked certificate "dynamically" 
	 */
	public CertificateManager getCertificateManager() {
		return m_certificateManager;
	}

	/**
	 * Create a new Socket in blocking mode (SoTimeout=0)
	 * 
	 * @param theUseSecureSockets if true a secured socket will be used
	 * @param theHost destination host name or address
	 * @param thePort destination port
	 * @return the created connected socket in blocking mode
	 * @throws IOException
	 * @throws UnknownHostException
	 */
	public Socket createSocket(final boolean theUseSecureSockets, final String theHost, final int thePort) throws IOException, UnknownHostException {
		return createSocket(theUseSecureSockets, theHost, thePort, null);
	}

	/**
	 * Creates a socket that can be "wrapped" so it can implement SSL tunneling through a proxy
	 * 
	 * @param theUseSecureSockets if true a secured socket will be used
	 * @param theHost is the target host
	 * @param thePort is the target port 
	 * @param theTunnelSocket is the "wrapped" socket 
	 * @return the created connected socket in blocking mode
	 * @throws IOException
	 * @throws UnknownHostException
	 */
	public Socket createSocket(final boolean theUseSecureSockets, final String theHost, final int thePort, final Socket theTunnelSocket) throws IOException, UnknownHostException {
		Socket socket = null;
		// Without SSL the tunnel socket is unused and the plain branch connects straight to
		// theHost.
		if (theUseSecureSockets && (theTunnelSocket != null)) { // use ssl while tunneling through http
			final SSLSocketFactory factory = getSecureSocketFactory();
			// autoClose is true, so closing the SSL socket also closes theTunnelSocket. Host and
			// port are the target's, not the proxy's.
			final SSLSocket sslSocket = (SSLSocket) factory.createSocket(theTunnelSocket, theHost, thePort, true);
			// The handshake is forced here so certificate and protocol failures are thrown from
			// this call rather than on the first read or write.
			sslSocket.startHandshake();
			socket = sslSocket;
		} else if (theUseSecureSockets) {
			final SSLSocketFactory factory = getSecureSocketFactory();
			final SSLSocket sslSocket = (SSLSocket) factory.createSocket(theHost, thePort);
			sslSocket.startHandshake();
			socket = sslSocket;
		} else {
			// No timeout is set here; the socket stays blocking until the caller calls
			// setSoTimeout.
			socket = new Socket(theHost, thePort);
		}
		return socket;
	}
}
