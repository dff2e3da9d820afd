package com.obveza.core.net;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A trust manager that accepts a certificate chain if either the default
 * trust manager or the trust manager built from a given trust store accepts it.
 */
class TrustManagerWrapper implements javax.net.ssl.X509TrustManager {
	
	/**
	 * Wrapped trust manager.
	 */
	private X509TrustManager m_trustManager;
	
	/**
	 * Default trust manager.
	 */
	private X509TrustManager m_defaultTrustManager;
	
	
	/**
	 * Name of trust manager factory to use.
	 */
	private String m_trustManagerFactoryName;
	
	
	/**
	 * Constructor.
	 * 
	 * @param trustDefaultCAs	<code>true</code> if default certificates should be trusted. This should generally be <code>true</code>.
	 * @param trustManagerFactoryName Name of trust manager factory to use. <code>null</code> to use the default configured on the system.
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 */
	TrustManagerWrapper(boolean trustDefaultCAs, String trustManagerFactoryName) throws NoSuchAlgorithmException, KeyStoreException {
		// A null name falls back to the platform's default algorithm, so init() always has a
		// factory name to use.
		if (trustManagerFactoryName == null) m_trustManagerFactoryName = TrustManagerFactory.getDefaultAlgorithm();
		else m_trustManagerFactoryName = trustManagerFactoryName;
		if (trustDefaultCAs) {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(m_trustManagerFactoryName);
			// A null KeyStore makes the factory use the platform's default trust store; only the
			// first trust manager it returns is kept.
			factory.init((KeyStore) null);
			m_defaultTrustManager = (X509TrustManager) factory.getTrustManagers()[0];
		}
	}
	
	
	/**
	 * Initialize the trust manager.
	 * 
	 * @param trustStore The trust store to use.
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 */
	synchronized void init(KeyStore trustStore) throws NoSuchAlgorithmException, KeyStoreException {
		// A null trust store leaves any earlier wrapped manager in place; with none set, only the
		// default manager can accept a chain.
		if (trustStore != null) {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(m_trustManagerFactoryName);
			factory.init(trustStore);
			m_trustManager = (X509TrustManager) factory.getTrustManagers()[0];
		}
	}
	
	
	
	//
	// X509TrustManager interface
	//
	
	
	public synchronized X509Certificate[] getAcceptedIssuers() {
	
		// Default issuers come first, then those of the trust store; duplicates are kept.
		Vector acceptedIssuers = new Vector();

		if (m_defaultTrustManager != null) {
			X509Certificate[] certs = m_defaultTrustManager.getAcceptedIssuers();
			for (int counter = 0; counter < certs.length; counter++) acceptedIssuers.add(certs[counter]);
		}

		if (m_trustManager != null) {
			X509Certificate[] certs = m_trustManager.getAcceptedIssuers();
			for (int counter = 0; counter < certs.length; counter++) acceptedIssuers.add(certs[counter]);
		}

		return (X509Certificate[]) acceptedIssuers.toArray(new X509Certificate[0]);
	}

	public synchronized void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

		// This generic exception is thrown only when no manager accepts, including when neither
		// manager is set. A rejecting manager's own exception replaces it, so the wrapped
		// manager's reason wins over the default's.
		CertificateException certException = new CertificateException("Untrusted certificate chain");
		boolean acceptCert = false;

		try {
			
			if (m_defaultTrustManager != null) {
				m_defaultTrustManager.checkClientTrusted(chain, authType);
				// Set only when the check returns normally, so one manager accepting is enough
				// even if the other rejects.
				acceptCert = true;
			}
			
		} catch (CertificateException e) {
			certException = e;
		}

		try {
			
			if (m_trustManager != null) {
				m_trustManager.checkClientTrusted(chain, authType);
				acceptCert = true;
			}
			
		} catch (CertificateException e) {
			certException = e;
		}
		
		if (!acceptCert) throw certException;
	}

	public synchronized void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

		// Same rule as for clients: either manager accepting the chain is enough, and the last
		// rejection is the one thrown.
		CertificateException certException = new CertificateException("Untrusted certificate chain");
		boolean acceptCert = false;

		try {
			
			if (m_defaultTrustManager != null) {
				m_defaultTrustManager.checkServerTrusted(chain, authType);
				acceptCert = true;
			}
			
		} catch (CertificateException e) {
			certException = e;
		}

		try {
			
			if (m_trustManager != null) {
				m_trustManager.checkServerTrusted(chain, authType);
				acceptCert = true;
			}
			
		} catch (CertificateException e) {
			certException = e;
		}
		
		if (!acceptCert) throw certException;
	}

}
