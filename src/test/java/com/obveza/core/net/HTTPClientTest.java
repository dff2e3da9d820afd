/*
 * Drives HTTPClient, HTTPSingleConnectionClient and the message readers end to end. One handler
 * serves every path of the com.sun.net.httpserver server and records what it received as a Seen in
 * requests, so each test can check what actually went over the wire. RawServer covers cases that
 * server can't produce: a fixed byte answer, and a count of whether the client closed each
 * connection. Some tests parse responses straight from byte arrays to check where a body ends on a
 * shared stream.
 */
package com.obveza.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obveza.system.Log;
import com.obveza.util.IOUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The client's jobs against a com.sun.net.httpserver server on 127.0.0.1: /echo answers
 * with the request body, /redirect with a 302 to /echo, /loop with a 302 to itself,
 * /close with Connection: close.
 */
public class HTTPClientTest {
  /**
   * Holds the log file written by debugTracesGoToTheClientLog and deletes it afterwards.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private HttpServer server;
  /**
   * Set only after the server starts, because the port is chosen at bind time; the handler uses it
   * to build absolute Location values.
   */
  private String base;
  // What the server saw of each request
  private final List requests = Collections.synchronizedList(new ArrayList());

  /**
   * One per request. headers keeps only the first value of X-Test, Cookie and Transfer-Encoding,
   * while transferEncodings counts how many Transfer-Encoding headers arrived.
   */
  static class Seen {
    String method, rawUri, body;
    int clientPort, transferEncodings;
    Map headers = new HashMap();
  }

  @Before
  public void startServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
    server.createContext("/", new HttpHandler() {
      public void handle(HttpExchange exchange) throws IOException {
        Seen seen = new Seen();
        seen.method = exchange.getRequestMethod();
        seen.rawUri = exchange.getRequestURI().toString();
        seen.clientPort = exchange.getRemoteAddress().getPort();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The request body is read fully before any reply, so the echo covers everything the
        // client sent.
        IOUtil.copy(exchange.getRequestBody(), body);
        seen.body = body.toString();
        seen.headers.put("X-Test", exchange.getRequestHeaders().getFirst("X-Test"));
        seen.headers.put("Cookie", exchange.getRequestHeaders().getFirst("Cookie"));
        seen.headers.put("Transfer-Encoding", exchange.getRequestHeaders().getFirst("Transfer-Encoding"));
        List encodings = exchange.getRequestHeaders().get("Transfer-Encoding");
        seen.transferEncodings = encodings == null ? 0 : encodings.size();
        requests.add(seen);

        String path = exchange.getRequestURI().getPath();
        byte[] reply = ("echo:" + seen.body).getBytes();
        // /loop redirects to itself, so a client that follows redirects never reaches a final
        // response.
        if (path.equals("/redirect") || path.equals("/loop")) {
          exchange.getResponseHeaders().set("Location", base + (path.equals("/loop") ? "/loop" : "/echo"));
          // A length of -1 sends the 302 with no body.
          exchange.sendResponseHeaders(302, -1);
        } else if (path.equals("/chunked")) {
          // A length of 0 makes the server send the body chunked; the flush pushes out the first
          // part before the rest is written.
          exchange.sendResponseHeaders(200, 0);
          exchange.getResponseBody().write("chunked ".getBytes());
          exchange.getResponseBody().flush();
          exchange.getResponseBody().write(reply);
        } else {
          if (path.equals("/close")) exchange.getResponseHeaders().set("Connection", "close");
          if (path.equals("/cookies")) {
            // Of these five, only session and long should come back on a plain http request to
            // /echo: old expired in 1970, safe is Secure and deep is limited to /deep.
            exchange.getResponseHeaders().add("Set-Cookie", "session=s1; Path=/");
            exchange.getResponseHeaders().add("Set-Cookie", "long=l1; Expires=Fri, 01 Jan 2100 00:00:00 GMT; Path=/");
            exchange.getResponseHeaders().add("Set-Cookie", "old=o1; Expires=Thu, 01-Jan-1970 00:00:01 GMT; Path=/");
            exchange.getResponseHeaders().add("Set-Cookie", "safe=x1; Path=/; Secure");
            exchange.getResponseHeaders().add("Set-Cookie", "deep=d1; Path=/deep");
          }
          // The reply is "echo:" plus the request body, so an empty GET gets 5 bytes.
          exchange.sendResponseHeaders(200, reply.length);
          exchange.getResponseBody().write(reply);
        }
        exchange.close();
      }
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  private Seen last() {
    // The handler records the request before answering, so once a client call has returned its
    // request is already the last entry.
    return (Seen)requests.get(requests.size() - 1);
  }

  /** A server that answers connections one by one with the given bytes, then waits for the client to close each. */
  static class RawServer extends Thread {
    final ServerSocket socket;
    final byte[] answer;
    final boolean close;
    final int connections;
    /**
     * volatile because the test thread reads the count this server thread writes.
     */
    volatile int clientCloses;

    RawServer(String answer, boolean close, int connections) throws IOException {
      this.socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
      this.answer = answer.getBytes();
      this.close = close;
      this.connections = connections;
      start();
    }

    String url(String path) {
      return "http://127.0.0.1:" + socket.getLocalPort() + path;
    }

    public void run() {
      try {
        for (int i = 0; i < connections; i++) {
          Socket s = socket.accept();
          // Reading the whole request first means the answer never arrives before the client has
          // finished sending.
          new HTTPRequestReader(s.getInputStream()).readRequest(true);
          s.getOutputStream().write(answer);
          s.getOutputStream().flush();
          // With close false the server waits up to 10 s. read() returning -1 means the client
          // closed, and only that is counted; a timeout throws and ends the thread.
          if (!close) {
            s.setSoTimeout(10000);
            if (s.getInputStream().read() == -1) clientCloses++;
          }
          s.close();
        }
        socket.close();
      } catch (IOException ignore) {
      }
    }
  }

  @Test
  public void getWithContentLengthAndEncodedQuery() throws Exception {
    // The percent escapes in path and query must reach the server unchanged, as rawUri shows.
    HTTPResponse response = new HTTPClient().get(base + "/echo/a%20b?x=a%26b&y=c%2Bd");
    assertEquals(200, response.getStatus());
    assertEquals("5", response.getHeaderValue("Content-Length"));
    assertEquals("echo:", new String(response.getContent()));
    assertEquals("GET", last().method);
    assertEquals("/echo/a%20b?x=a%26b&y=c%2Bd", last().rawUri);
  }

  @Test
  public void getWithBodyDelimitedByClose() throws Exception {
    // An HTTP/1.0 answer with no Content-Length, and RawServer closing after it, so the body runs
    // until end of stream.
    RawServer raw = new RawServer("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\nuntil the end", true, 1);
    HTTPResponse response = new HTTPClient().get(raw.url("/"));
    assertEquals(HTTPMessage.BODY_CLOSE, response.getBodyType());
    assertEquals("until the end", new String(response.getContent()));
  }

  @Test
  public void postBytesAndStream() throws Exception {
    HTTPClient client = new HTTPClient();
    HTTPResponse response = client.post(base + "/echo", null, "posted bytes".getBytes());
    assertEquals("echo:posted bytes", new String(response.getContent()));
    assertEquals("POST", last().method);

    // The length 13 limits the body to "posted stream"; the rest of the stream is not sent.
    response = client.post(base + "/echo", null, new ByteArrayInputStream("posted stream and more".getBytes()), 13);
    assertEquals("echo:posted stream", new String(response.getContent()));
  }

  @Test(timeout = 20000)
  public void responseReadAsStreamClosesTheConnection() throws Exception {
    RawServer raw = new RawServer("HTTP/1.1 200 OK\r\nContent-Length: 9\r\nConnection: close\r\n\r\nstreamed!", false, 1);
    // Passing false here; the body is then read through getContentStream below.
    HTTPResponse response = new HTTPClient().processRequest(new HTTPRequest("GET", raw.url("/")), false);
    InputStream in = response.getContentStream();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    IOUtil.copy(in, body);
    assertEquals("streamed!", body.toString());
    // The body is fully read, but the connection is still open until the stream itself is closed.
    assertEquals(0, raw.clientCloses);
    in.close();
    // join waits until the server has seen the client's close, which makes the count final.
    raw.join();
    assertEquals(1, raw.clientCloses);
  }

  @Test(timeout = 60000)
  public void redirectFollowedOrReturned() throws Exception {
    HTTPClient client = new HTTPClient();
    HTTPResponse response = client.get(base + "/redirect");
    // Without setFollowRedirects the 302 itself is returned.
    assertEquals(302, response.getStatus());
    assertEquals(base + "/echo", response.getHeaderValue("Location"));

    client.setFollowRedirects(true);
    response = client.get(base + "/redirect");
    assertEquals(200, response.getStatus());
    assertEquals("/echo", last().rawUri);

    // Redirects without end are an error after a bounded number
    requests.clear();
    try {
      client.get(base + "/loop");
      fail();
    } catch (IOException expected) {
    }
    // The first request plus MAX_REDIRECTS followed ones reach the server before the client gives
    // up.
    assertEquals(HTTPClient.MAX_REDIRECTS + 1, requests.size());
  }

  @Test
  public void defaultRequestHeaders() throws Exception {
    HTTPClient client = new HTTPClient();
    client.addRequestHeader("X-Test", "on every request");
    client.get(base + "/echo");
    assertEquals("on every request", last().headers.get("X-Test"));
    client.removeRequestHeader("X-Test");
    client.get(base + "/echo");
    assertNull(last().headers.get("X-Test"));
    // A header map passed with the call applies to that request only.
    client.get(base + "/echo", Collections.singletonMap("X-Test", "on this request"));
    assertEquals("on this request", last().headers.get("X-Test"));
  }

  @Test(timeout = 20000)
  public void singleConnectionKeepsAliveUntilTheServerCloses() throws Exception {
    HTTPSingleConnectionClient client = new HTTPSingleConnectionClient(base);
    assertEquals(200, client.get(base + "/echo").getStatus());
    assertEquals("echo:", new String(client.get(base + "/echo").getContent()));
    // The client port identifies the TCP connection; an equal port means the connection was
    // reused.
    int port = ((Seen)requests.get(0)).clientPort;
    assertEquals(port, last().clientPort);

    // The /close reply still comes over the kept connection, but the request after it has to open
    // a new one.
    client.get(base + "/close");
    assertEquals(port, last().clientPort);
    client.get(base + "/echo");
    assertTrue(port != last().clientPort);

    // A connection idle for longer than the keep-alive timeout is replaced
    port = last().clientPort;
    // A timeout of 1 and a 20 ms pause make the open connection count as too old for the next
    // request.
    client.setKeepAliveTimeout(1);
    Thread.sleep(20);
    client.get(base + "/echo");
    assertTrue(port != last().clientPort);

    // and closed
    RawServer raw = new RawServer("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok", false, 2);
    client = new HTTPSingleConnectionClient(raw.url("/"));
    client.setKeepAliveTimeout(1);
    client.get(raw.url("/"));
    Thread.sleep(20);
    client.get(raw.url("/"));
    client.close();
    raw.join();
    // Two closes: the stale connection when it was replaced, and the second one at client.close().
    assertEquals(2, raw.clientCloses);
  }

  @Test
  public void debugTracesGoToTheClientLog() throws Exception {
    File file = new File(tmp.getRoot(), "client.log");
    Log log = new Log(file.getPath(), Log.ALL_MESSAGES, Log.SIZE_ROLLOVER, false, null);
    HTTPClient client = new HTTPClient();
    client.setLog(log);
    client.setDebug(true);
    client.post(base + "/echo", null, "traced body".getBytes());

    String text = new String(Files.readAllBytes(file.toPath()));
    // The trace markers include the server's host and port, so the test checks the port too.
    assertTrue(text, text.contains("--- Request 127.0.0.1:" + server.getAddress().getPort()));
    assertTrue(text, text.contains("POST /echo HTTP/1.1"));
    assertTrue(text, text.contains("--- Response 127.0.0.1:"));
    assertTrue(text, text.contains("echo:traced body"));
  }

  @Test
  public void chunkedResponseReadWholeAndAsStream() throws Exception {
    HTTPClient client = new HTTPClient();
    HTTPResponse response = client.get(base + "/chunked");
    // The flushed server reply arrives chunked and reads back whole through getContent.
    assertEquals(HTTPMessage.BODY_CHUNKED, response.getBodyType());
    assertEquals("chunked echo:", new String(response.getContent()));

    response = client.processRequest(new HTTPRequest("GET", base + "/chunked"), false);
    InputStream in = response.getContentStream();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    IOUtil.copy(in, body);
    in.close();
    assertEquals("chunked echo:", body.toString());
  }

  @Test
  public void chunkedBodyEndsWithItsTrailer() throws Exception {
    // The size line carries the chunk extension ";name=value", and X-Checksum comes in the trailer
    // after the zero chunk.
    InputStream in = new ByteArrayInputStream(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
        + "5;name=value\r\nhello\r\n7\r\n, world\r\n0\r\nX-Checksum: 42\r\n\r\n"
        + "HTTP/1.1 204 No Content\r\n\r\n").getBytes());
    HTTPResponse first = new HTTPResponseReader(in).readResponse(true, true);
    assertEquals("hello, world", new String(first.getContent()));
    // Trailer headers are added to the response, next to the ordinary headers.
    assertEquals("42", first.getHeaderValue("X-Checksum"));
    // The next response on the same connection starts right after the trailer
    assertEquals(204, new HTTPResponseReader(in).readResponse(true, true).getStatus());
    // Skipping past the end of a body stops at its end too
    in = new ByteArrayInputStream("HTTP/1.1 200 OK\r\nContent-Length: 3\r\n\r\nabcHTTP/1.1 204 No Content\r\n\r\n".getBytes());
    // readResponse(false, true) leaves the body unread; skip(10) stops at the 3 bytes of
    // Content-Length, leaving the next response in place.
    assertEquals(3, new HTTPResponseReader(in).readResponse(false, true).getContentStream().skip(10));
    assertEquals(204, new HTTPResponseReader(in).readResponse(true, true).getStatus());

    in = new ByteArrayInputStream("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\nzz\r\nhello\r\n0\r\n\r\n".getBytes());
    try {
      // "zz" is not a hexadecimal chunk size, so reading the body fails.
      new HTTPResponseReader(in).readResponse(true, true);
      fail();
    } catch (IOException expected) {
    }
  }

  @Test
  public void bodyOfUnknownLengthIsSentChunked() throws Exception {
    HTTPClient client = new HTTPClient();
    // A stream body has no known length, so the client sends it chunked.
    byte[] big = new byte[20000];
    java.util.Arrays.fill(big, (byte)'b');
    HTTPRequest request = new HTTPRequest("POST", base + "/echo");
    request.setContent(new ByteArrayInputStream(big));
    // Written out for a log, then sent with one Transfer-Encoding header
    request.toString();
    HTTPResponse response = client.processRequest(request);
    assertEquals(1, last().transferEncodings);
    assertEquals("chunked", last().headers.get("Transfer-Encoding"));
    // 5 bytes of "echo:" plus the 20000 echoed bytes, 20005 in all.
    assertEquals(5 + big.length, response.getContent().length);

    request = new HTTPRequest("POST", base + "/echo");
    HTTPConnection connection = client.sendRequestHeaders(request);
    OutputStream out = connection.getOutputStream();
    out.write("written ".getBytes());
    // The empty write sends nothing, since a zero-size chunk would end the body early.
    out.write(new byte[0]);
    out.write("in parts".getBytes());
    response = connection.finishRequest(true);
    assertEquals("chunked", last().headers.get("Transfer-Encoding"));
    assertEquals("echo:written in parts", new String(response.getContent()));
  }

  @Test
  public void cookiesKeptAndSentBackWhereTheyMatch() throws Exception {
    // Cookie processing is off by default, so the cookies from /cookies are not kept.
    HTTPClient client = new HTTPClient();
    client.get(base + "/cookies");
    client.get(base + "/echo");
    assertNull(last().headers.get("Cookie"));

    client.setProcessCookies(true);
    client.get(base + "/cookies");
    client.get(base + "/echo");
    // Not the expired one, not the Secure one over http, not the one for /deep
    String cookies = (String)last().headers.get("Cookie");
    // Either order is accepted for the two matching cookies.
    assertTrue(cookies, cookies.equals("session=s1; long=l1") || cookies.equals("long=l1; session=s1"));
    client.get(base + "/deep/page");
    assertTrue(((String)last().headers.get("Cookie")).contains("deep=d1"));

    client.removeCookie("session");
    client.removeCookie("long");
    client.removeCookie("deep");
    // A cookie added by hand is sent like one that came from the server.
    client.addCookieValue("manual", "m1", base + "/");
    client.get(base + "/echo");
    assertEquals("manual=m1", last().headers.get("Cookie"));
    client.removeCookie("manual");
    client.get(base + "/echo");
    assertNull(last().headers.get("Cookie"));
  }

  @Test
  public void closedPortIsAnIOException() throws Exception {
    // Binding and then closing gives a port with no listener, so the connection is refused.
    ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    int port = free.getLocalPort();
    free.close();
    try {
      new HTTPClient().get("http://127.0.0.1:" + port + "/");
      fail();
    } catch (IOException expected) {
    }
  }
}
