package com.obveza.core.net;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;

/**
 * This class allows the KeyManager to change without having to change the
 * Context that refers to the key manager. Passing a null key store to
 * init(KeyStore, char[]) leaves the current key manager in place.
 */
class KeyManagerWrapper implements X509KeyManager {
	// this is the internal key manger the class delegates too
    private X509KeyManager m_keyManager;
    
    // this is the key manager factory algorithm name
    private String m_keyManagerFactoryName;
    
    // create a new key manager wrapper class
    KeyManagerWrapper(String keyManagerFactoryName) {
        // save off the key manager factory algorithm or use the default
        // to be used when a key manager is set.
        if (keyManagerFactoryName == null) {
            // A null name falls back to the platform default key manager algorithm.
            m_keyManagerFactoryName = KeyManagerFactory.getDefaultAlgorithm();   
        } else {
            m_keyManagerFactoryName = keyManagerFactoryName;    
        }
    }
    
    // initialize the key manager
    synchronized void init(KeyStore keyStore, char[] password) 
        throws KeyStoreException, NoSuchAlgorithmException, 
            UnrecoverableKeyException {
        // check to see if we were passed a null keystore.
        if (keyStore != null) {
            // create a new KeyManagerFactory and pull out the KeyManager
            KeyManagerFactory factory = 
                KeyManagerFactory.getInstance(m_keyManagerFactoryName);
            
            // initialize the factory with the keystore and password
            factory.init(keyStore, password);
            
            // initialize the internal key manager with the first key manager
            // installed in the key manager factory.
            m_keyManager = (X509KeyManager)(factory.getKeyManagers()[0]);
        }
    }
    
    /**
     * Every delegate needs init to have run once with a non-null key store; until then
     * m_keyManager is null. All methods share the lock with init, so replacing the key manager
     * waits for calls in progress.
     */
    public synchronized PrivateKey getPrivateKey(String alias) {
        return m_keyManager.getPrivateKey(alias);
    }
    
    public synchronized X509Certificate[] getCertificateChain(String alias) {
        return m_keyManager.getCertificateChain(alias);   
    }
    
    public synchronized String[] getClientAliases(String keyType, 
    	Principal[] issuers) {
        return m_keyManager.getClientAliases(keyType, issuers);   
    }
    
    public synchronized String[] getServerAliases(String keyType,
    	Principal[] issuers) {
        return m_keyManager.getServerAliases(keyType, issuers);   
    }
    
    
    /**
     * Alias choice goes to whichever key manager is current at the call, so a new key store takes
     * effect on the next handshake without changing the context that holds this wrapper.
     */
    public synchronized String chooseServerAlias(String keyType,
        Principal[] issuers, Socket socket) {
        return m_keyManager.chooseServerAlias(keyType, issuers, socket);
    }
    
    public synchronized String chooseClientAlias(String[] keyType, 
    	Principal[] issuers, Socket socket) {
        return m_keyManager.chooseClientAlias(keyType, issuers, socket);   
    }
    
}
