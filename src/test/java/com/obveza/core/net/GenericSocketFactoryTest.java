package com.obveza.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GenericSocketFactoryTest {
  static final String PASSWORD = "changeit";
  static final String SERVER_JKS = "src/test/resources/server.jks";
  static final String SERVER_P12 = "src/test/resources/server.p12";
  static final String OTHER_JKS = "src/test/resources/other.jks";

  /** The SSL context of the test servers: the self-signed key in server.jks. */
  static SSLContext serverContext() throws Exception {
    KeyStore store = KeyStore.getInstance("JKS");
    FileInputStream in = new FileInputStream(SERVER_JKS);
    store.load(in, PASSWORD.toCharArray());
    in.close();
    // Only key managers are set on the context below; the server presents the key from server.jks
    // and does not check client certificates.
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, PASSWORD.toCharArray());
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keys.getKeyManagers(), null, null);
    return context;
  }

  private ServerSocket server;

  /** A TLS server on 127.0.0.1 that answers each line with "echo: " and the line. */
  @Before
  public void startServer() throws Exception {
    // Port 0 picks a free port, which the tests read back through getLocalPort; 5 is the accept
    // backlog.
    server = serverContext().getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    Thread thread = new Thread() {
      public void run() {
        while (true) {
          try {
            // accept throws once stopServer closes the server socket, and the outer catch then
            // ends this thread.
            Socket s = server.accept();
            try {
              String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
              s.getOutputStream().write(("echo: " + line + "\n").getBytes());
              s.getOutputStream().flush();
            } catch (IOException refused) {
            }
            s.close();
          } catch (IOException closed) {
            return;
          }
        }
      }
    };
    // As a daemon, the thread can't keep the test JVM running.
    thread.setDaemon(true);
    thread.start();
  }

  @After
  public void stopServer() throws IOException {
    server.close();
  }

  private String exchangeLine(GenericSocketFactory factory) throws IOException {
    // The true argument asks for an SSL socket, so the server's certificate has to pass the
    // factory's trust managers.
    Socket socket = factory.createSocket(true, "127.0.0.1", server.getLocalPort());
    try {
      PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
      out.println("hello");
      return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
    } finally {
      socket.close();
    }
  }

  @Test
  public void keyAndTrustStoresOpenATlsConnection() throws Exception {
    GenericSocketFactory factory = new GenericSocketFactory();
    // A new factory has no SSL setup until initializeSSL runs.
    assertFalse(factory.sslInitialized());
    factory.initializeSSL(SERVER_JKS, PASSWORD, SERVER_JKS, PASSWORD);
    assertTrue(factory.sslInitialized());
    assertEquals("echo: hello", exchangeLine(factory));
  }

  @Test
  public void storeTypesContextsAndUntrustedServers() throws Exception {
    GenericSocketFactory pkcs12 = new GenericSocketFactory();
    // Same PKCS12 file as key and trust store, with the store type given explicitly.
    pkcs12.initializeSSL(SERVER_P12, PASSWORD, SERVER_P12, PASSWORD, "TLS", null, GenericSocketFactory.PKCS_12_KEY_STORE_TYPE, false);
    assertEquals("echo: hello", exchangeLine(pkcs12));

    GenericSocketFactory untrusting = new GenericSocketFactory();
    // other.jks does not vouch for the server's key, so the handshake inside exchangeLine throws.
    untrusting.initializeSSL(SERVER_JKS, PASSWORD, OTHER_JKS, PASSWORD);
    try {
      exchangeLine(untrusting);
      fail("a server the trust store does not trust");
    } catch (IOException expected) {
    }

    // The same trust store with the JVM's CAs (the test JVM trusts server.p12)
    GenericSocketFactory alsoJvm = new GenericSocketFactory();
    // With the final true, the JVM's CAs are trusted as well as other.jks.
    alsoJvm.initializeSSL(SERVER_JKS, PASSWORD, OTHER_JKS, PASSWORD, true);
    assertEquals("echo: hello", exchangeLine(alsoJvm));

    try {
      // The unknown name passed as the fifth argument is expected to raise
      // NoSuchAlgorithmException.
      new GenericSocketFactory().initializeSSL(SERVER_JKS, PASSWORD, SERVER_JKS, PASSWORD, "NoSuchContext", null);
      fail("an unknown SSL context");
    } catch (NoSuchAlgorithmException expected) {
    }

    try {
      // Loading a store with the wrong password throws an IOException.
      new GenericSocketFactory().initializeSSL(SERVER_JKS, "wrong", SERVER_JKS, "wrong");
      fail("a store that can't be read");
    } catch (IOException expected) {
    }
  }
}
