package com.obveza.core.net;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

/**
 * Loads the key store and the trust store used by a GenericSocketFactory and hands
 * out the key and trust managers built from them. The managers are wrappers, so the
 * stores behind them can change without having to change the SSL context.
 * 
 * @see KeyManagerWrapper
 * @see TrustManagerWrapper
 */
public class CertificateManager {
	private final KeyManagerWrapper m_keyManager;
	private final TrustManagerWrapper m_trustManager;

	/**
	 * Loads both stores and initializes the key and trust managers from them.
	 * 
	 * @param keyStore the key store file
	 * @param keyStorePassword the key store password
	 * @param trustStore the trust store file
	 * @param trustStorePassword the trust store password
	 * @param keyManager the key manager algorithm, null for the default
	 * @param keyStoreType the type of both stores (JKS or PKCS12)
	 * @param inVMTrustetCAs if true the in vm CA will be trusted in addition to the ones in the trust store
	 * @param factory the factory whose SSL context uses these managers
	 * @throws IOException if a store can't be read
	 * @throws GeneralSecurityException if a store or a manager can't be initialized
	 */
	public CertificateManager(final String keyStore, final String keyStorePassword, final String trustStore, final String trustStorePassword, final String keyManager,
			final String keyStoreType, final boolean inVMTrustetCAs, final GenericSocketFactory factory) throws IOException, GeneralSecurityException {
		m_keyManager = new KeyManagerWrapper(keyManager);
		m_keyManager.init(loadStore(keyStore, keyStorePassword, keyStoreType), toChars(keyStorePassword));
		m_trustManager = new TrustManagerWrapper(inVMTrustetCAs, null);
		m_trustManager.init(loadStore(trustStore, trustStorePassword, keyStoreType));
	}

	private static KeyStore loadStore(final String file, final String password, final String type) throws IOException, GeneralSecurityException {
		final KeyStore store = KeyStore.getInstance(type);
		final InputStream in = new FileInputStream(file);
		try {
			store.load(in, toChars(password));
		} finally {
			in.close();
		}
		return store;
	}

	private static char[] toChars(final String password) {
		return password == null ? null : password.toCharArray();
	}

	public KeyManager[] getKeyManagers() {
		return new KeyManager[] { m_keyManager };
	}

	public TrustManager[] getTrustManagers() {
		return new TrustManager[] { m_trustManager };
	}
}
