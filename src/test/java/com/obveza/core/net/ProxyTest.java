package com.obveza.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obveza.util.Base64Encoder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Proxied and HTTPS requests: a recording proxy on 127.0.0.1 answers plain requests itself
 * and relays CONNECT tunnels to the HTTPS server, which trusts the test JVM's trust store.
 */
public class ProxyTest {
  private HttpsServer https;
  private ServerSocket proxy;
  /**
   * Volatile because the test thread sets it while the accept thread reads it.
   */
  private volatile boolean refuseConnect;
  // The request line and headers of each request the proxy received
  private final List received = Collections.synchronizedList(new ArrayList());

  @Before
  public void startServers() throws Exception {
    // Port 0 gives a free port; the test URLs read it back from getAddress.
    https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(GenericSocketFactoryTest.serverContext()));
    // Answers every path with "secure " plus the request URI, so the tests can tell which path
    // actually reached this server.
    https.createContext("/", new HttpHandler() {
      public void handle(HttpExchange exchange) throws IOException {
        byte[] reply = ("secure " + exchange.getRequestURI()).getBytes();
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
      }
    });
    https.start();

    proxy = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    // Handles one connection at a time on this thread; only CONNECT hands its work to relay
    // threads, which frees the loop again.
    Thread thread = new Thread() {
      public void run() {
        while (true) {
          try {
            proxy(proxy.accept());
          } catch (IOException closed) {
            // Closing the server socket in stopServers makes accept throw, which ends this loop.
            return;
          }
        }
      }
    };
    // A daemon thread cannot keep the JVM alive if a test never reaches stopServers.
    thread.setDaemon(true);
    thread.start();
  }

  @After
  public void stopServers() throws IOException {
    proxy.close();
    https.stop(0);
  }

  /**
   * Reads header lines up to the first empty line, or to the end of input, then chooses the reply
   * from the first word of the request line.
   */
  private void proxy(final Socket client) throws IOException {
    HTTPReaderBase in = new HTTPReaderBase(client.getInputStream());
    StringBuffer request = new StringBuffer();
    for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
      request.append(line).append("\n");
    }
    // The list is synchronized because this thread adds to it while the test thread reads it.
    received.add(request.toString());
    OutputStream out = client.getOutputStream();

    // Splitting on spaces gives the method first and, for CONNECT, the target "host:port" second.
    String[] requestLine = request.toString().split(" ");
    if (!requestLine[0].equals("CONNECT")) {
      // "proxied" is 7 bytes, which matches the Content-Length; the connection is closed after
      // this one answer.
      out.write("HTTP/1.1 200 OK\r\nContent-Length: 7\r\nConnection: close\r\n\r\nproxied".getBytes());
      client.close();
    } else if (refuseConnect) {
      out.write("HTTP/1.1 407 Proxy Authentication Required\r\nContent-Length: 0\r\n\r\n".getBytes());
      client.close();
    } else {
      String[] target = requestLine[1].split(":");
      final Socket server = new Socket(target[0], Integer.parseInt(target[1]));
      // Only after this line does the client start its TLS handshake, which the two relays then
      // carry in each direction.
      out.write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes());
      out.flush();
      relay(server.getInputStream(), out, client, server);
      relay(client.getInputStream(), server.getOutputStream(), client, server);
    }
  }

  /**
   * Copies bytes from one side to the other, flushing after each chunk so handshake messages are
   * not held back.
   */
  private static void relay(final InputStream from, final OutputStream to, final Socket a, final Socket b) {
    Thread thread = new Thread() {
      public void run() {
        try {
          byte[] buffer = new byte[4096];
          for (int n = from.read(buffer); n != -1; n = from.read(buffer)) {
            to.write(buffer, 0, n);
            to.flush();
          }
        } catch (IOException ignore) {
        }
        // When either direction ends, both sockets are closed; the other relay's blocked read then
        // fails and that thread ends too.
        try {
          a.close();
          b.close();
        } catch (IOException ignore) {
        }
      }
    };
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * The exclusion string is parsed by ProxyInfo; the tests pass null, a single host, or
   * comma-separated wildcard patterns.
   */
  private HTTPClient proxiedClient(String user, String password, String exclusion) {
    Vector exclusions = ProxyInfo.parseExclusions(exclusion);
    HTTPClient client = new HTTPClient();
    client.setProxy("127.0.0.1", proxy.getLocalPort(), user, password, exclusions);
    return client;
  }

  @Test
  public void plainRequestsGoToTheProxyWithTheirAbsoluteUri() throws Exception {
    // The host name is never resolved by the client; the proxy answers for it, so only the proxy's
    // reply can arrive.
    HTTPResponse response = proxiedClient("user", "secret", null).get("http://origin.test:8080/path?q=1");
    assertEquals("proxied", new String(response.getContent()));
    String request = (String)received.get(0);
    assertTrue(request, request.startsWith("GET http://origin.test:8080/path?q=1 HTTP/1.1\n"));
    // The credentials travel as Basic "user:password" encoded on one line, which is checked here
    // against Base64Encoder.
    assertTrue(request, request.contains("\nProxy-Authorization: Basic " + Base64Encoder.encodeOnSingleLine("user:secret") + "\n"));

    String user = "a-user-name-that-is-quite-long@example.test";
    String password = "and-a-password-just-as-long";
    // Long credentials give an encoding past 76 characters, where a line-breaking encoder would
    // split the header; the assertion needs it on one line.
    proxiedClient(user, password, null).get("http://origin.test/");
    request = (String)received.get(1);
    assertTrue(request, request.contains("\nProxy-Authorization: Basic " + Base64Encoder.encodeOnSingleLine(user + ":" + password) + "\n"));
  }

  @Test
  public void excludedHostsGoDirectOverHttps() throws Exception {
    HTTPResponse response = proxiedClient("user", "secret", "*.example.test, 127.0.0.*")
        .get("https://127.0.0.1:" + https.getAddress().getPort() + "/direct");
    assertEquals("secure /direct", new String(response.getContent()));
    // "127.0.0.*" matches the target, so the client connects directly and the proxy records
    // nothing.
    assertTrue(received.isEmpty());
  }

  @Test
  public void httpsGoesThroughAConnectTunnel() throws Exception {
    HTTPResponse response = proxiedClient("user", "secret", "other.test")
        .get("https://127.0.0.1:" + https.getAddress().getPort() + "/tunneled");
    assertEquals(200, response.getStatus());
    assertEquals("secure /tunneled", new String(response.getContent()));
    String request = (String)received.get(0);
    // Only the host and port go in the CONNECT line, which the client sends as HTTP/1.0.
    assertTrue(request, request.startsWith("CONNECT 127.0.0.1:" + https.getAddress().getPort() + " HTTP/1.0\n"));
    assertTrue(request, request.contains("\nProxy-Authorization: Basic " + Base64Encoder.encodeOnSingleLine("user:secret") + "\n"));

    // From here on the proxy answers CONNECT with 407; the client must report it as an IOException
    // that mentions the code rather than go on.
    refuseConnect = true;
    try {
      proxiedClient("user", "wrong", null).get("https://127.0.0.1:" + https.getAddress().getPort() + "/");
      fail();
    } catch (IOException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().contains("407"));
    }
  }

  @Test
  public void exclusionPatterns() {
    // Patterns are split on both ";" and ",", with the surrounding spaces dropped.
    ProxyInfo info = new ProxyInfo("proxy.test", 3128, null, null,
        ProxyInfo.parseExclusions("*.internal.test; intra*, *corp*;exact.test,10.1.*.*"));
    assertFalse(info.isProxyRequired("www.internal.test"));
    assertFalse(info.isProxyRequired("intranet.test"));
    assertFalse(info.isProxyRequired("my.corp.example"));
    assertFalse(info.isProxyRequired("exact.test"));
    assertFalse(info.isProxyRequired("10.1.200.3"));
    assertTrue(info.isProxyRequired("10.2.0.1"));
    // A pattern with no wildcard matches only the whole name, so "notexact.test" is not excluded
    // by "exact.test".
    assertTrue(info.isProxyRequired("notexact.test"));
    // "*.internal.test" must match at the end of the name; here it occurs only in the middle.
    assertTrue(info.isProxyRequired("internal.test.example"));
    // With no exclusion list, every host goes through the proxy.
    assertTrue(new ProxyInfo("proxy.test", 3128, null, null).isProxyRequired("anything.test"));
  }
}
