/*
 * Builds HTTP requests, responses and MIME multipart messages with the library classes, serializes
 * them, and parses the bytes back to check that both directions agree. Form maps become
 * URL-encoded or multipart bodies. A request crosses a loopback socket into HTTPRequestReader, and
 * a written response is reread through HTTPResponseReader. Header folding, blanks, repeats and
 * truncated heads are fed straight into the response reader. MIMEWriter output is read back both
 * fully buffered and streamed part by part. Apart from the per-test temporary folder, the tests
 * share no state.
 */
package com.obveza.core.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obveza.util.MainOutput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HTTPMessageTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * A LinkedHashMap keeps insertion order, so the encoded body is "name" first and then "note",
   * and the exact-string assertions can rely on that order; the values hold a space, an ampersand
   * and a CRLF, which all need escaping.
   */
  private static Map form() {
    Map form = new LinkedHashMap();
    form.put("name", "a b&c");
    form.put("note", "line\r\ntwo");
    return form;
  }

  /**
   * Parses a whole response from the text's bytes in memory; a head that ends too early surfaces
   * as the IOException that headerParsing expects.
   */
  private static HTTPResponse response(String text) throws IOException {
    return new HTTPResponseReader(new ByteArrayInputStream(text.getBytes())).readResponse(true, true);
  }

  @Test
  public void urlEncodedFormBody() throws Exception {
    HTTPRequest request = new HTTPRequest("POST", "http://example.test/form");
    request.setRequestBody(form());
    assertEquals("application/x-www-form-urlencoded", request.getContentType());
    // The space becomes "+", while "&" and CR LF are percent-escaped, so the separator "&" between
    // fields stays unambiguous.
    assertEquals("name=a+b%26c&note=line%0D%0Atwo", new String(request.getContent()));
    // Counted on the body above: "name=" 5, "a+b%26c" 7, "&" 1, "note=" 5, "line" 4, "%0D%0A" 6
    // and "two" 3 make 31 bytes.
    assertEquals(31L, request.getContentLength());
  }

  @Test
  public void multipartFormBodyReadBackPartByPart() throws Exception {
    HTTPRequest request = new HTTPRequest("POST", "http://example.test/form");
    // Setting the multipart type before the body is set makes setRequestBody produce parts instead
    // of a URL-encoded string; the boundary is then added as a parameter of that type.
    request.setHeaderValue("Content-Type", "multipart/form-data");
    request.setRequestBody(form());

    // The boundary is read back from the request's own Content-Type, so the test never needs to
    // know how it was generated.
    String boundary = MIMEReader.getContentTypeParameter(request.getContentType(), "boundary");
    MIMEReader reader = new MIMEReader(boundary, request.getContentStream());
    // With true, the part's content is read in full here; each part keeps its raw value, and the
    // CRLF inside "note" survives unescaped.
    MIMEBodyPart part = reader.readPart(true);
    assertEquals("form-data; name=\"name\"", part.getHeaderValue("Content-Disposition"));
    assertEquals("a b&c", new String(part.getContent()));
    part = reader.readPart(true);
    assertEquals("line\r\ntwo", new String(part.getContent()));
    // A null from readPart marks the end of the parts after the two fields.
    assertNull(reader.readPart(true));
  }

  /**
   * The timeout turns a reader that blocks waiting for more bytes into a failure instead of a hung
   * build.
   */
  @Test(timeout = 10000)
  public void requestReadFromALiveSocket() throws Exception {
    // Port 0 picks a free port on the loopback address; the backlog of 1 is enough for the single
    // client, which connects before accept is called.
    ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    Socket client = new Socket("127.0.0.1", server.getLocalPort());
    Socket accepted = server.accept();
    try {
      // The request as HTTPClient sends it: Content-Length and Connection: close
      HTTPRequest sent = new HTTPRequest("POST", "http://127.0.0.1:" + server.getLocalPort() + "/a%20b?x=1");
      sent.setContent("hello body".getBytes());
      OutputStream out = client.getOutputStream();
      // toString gives the request line and headers, and the body is written after them as raw
      // bytes, as the comment above describes.
      out.write(sent.toString().getBytes());
      out.write(sent.getContent());
      out.flush();

      // The reader reads the body on the strength of the Content-Length header; the socket stays
      // open, so without that length the read would wait for more data.
      HTTPRequest request = new HTTPRequestReader(accepted.getInputStream()).readRequest(true);
      assertEquals("POST", request.getMethod());
      // The path is kept exactly as sent, percent escape and query included.
      assertEquals("/a%20b?x=1", request.getPath());
      // The lowercase name still finds the header, so header lookup ignores case.
      assertEquals("close", request.getHeaderValue("connection"));
      assertEquals("hello body", new String(request.getContent()));

      // A HEAD request has no body to read
      out.write("HEAD /a HTTP/1.1\r\nHost: h\r\n\r\n".getBytes());
      out.flush();
      // A fresh reader on the same socket parses the second request; with no Content-Length it
      // must return without waiting for a body, or the timeout fails the test.
      assertEquals("HEAD", new HTTPRequestReader(accepted.getInputStream()).readRequest(true).getMethod());
    } finally {
      client.close();
      accepted.close();
      server.close();
    }
  }

  @Test
  public void responseWrittenAndReadBack() throws Exception {
    HTTPResponse response = new HTTPResponse();
    response.setStatusLine("HTTP/1.1 404 Not Found");
    response.setHeaderValue("Content-Type", "text/plain");
    response.setContent("missing".getBytes());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Writes status line, headers and content in one stream, so reading it back checks that the
    // writer and reader agree on framing.
    response.writeResponse(out);

    // The 404 status is split into the number and the message text after it.
    HTTPResponse read = response(out.toString());
    assertEquals(404, read.getStatus());
    assertEquals("Not Found", read.getStatusMessage());
    assertEquals("text/plain", read.getContentType());
    assertEquals("missing", new String(read.getContent()));

    // Runs HTTPResponseReader's main with no arguments through MainOutput and checks the printed
    // text for a 200 status line.
    String printed = MainOutput.of(HTTPResponseReader.class, new String[0]);
    assertTrue(printed, printed.contains("status line: HTTP/1.1 200 Ok"));
  }

  @Test
  public void headerParsing() throws Exception {
    // Each header line covers one parsing rule: a folded continuation, a continuation holding only
    // a blank, an empty value, a value padded with a tab and spaces, and a repeated name.
    HTTPResponse read = response("HTTP/1.1 200 OK\r\n"
        + "X-Folded: first\r\n   second\r\n"
        + "X-Fold-Blank: value\r\n \r\n"
        + "X-Empty:\r\n"
        + "X-Blanks: \t value  \r\n"
        + "Via: one\r\nVia: two\r\n"
        + "Content-Length: 0\r\n\r\n");
    // The continuation's leading blanks collapse, so the two lines join with a single space.
    assertEquals("first second", read.getHeaderValue("x-folded"));
    // A continuation line holding only a blank adds nothing to the value.
    assertEquals("value", read.getHeaderValue("X-Fold-Blank"));
    assertEquals("", read.getHeaderValue("X-Empty"));
    assertEquals("value", read.getHeaderValue("X-Blanks"));
    // Repeated headers merge into one value joined by a comma with no space.
    assertEquals("one,two", read.getHeaderValue("Via"));
    // The header prints under the name as it was received, not the lowercase name used for the
    // lookup, with its trimmed value.
    assertEquals("X-Blanks: value", read.getHeader("x-blanks").toString());

    // Three heads cut short: no CRLF after the last header, a name with no value or line end, and
    // no blank line closing the head; each must raise IOException.
    String[] cut = { "HTTP/1.1 200 OK\r\nX-A: value", "HTTP/1.1 200 OK\r\nX-A:", "HTTP/1.1 200 OK\r\nX-A: v\r\n" };
    for (int i = 0; i < cut.length; i++) {
      try {
        response(cut[i]);
        fail(cut[i]);
      } catch (IOException expected) {
      }
    }
  }

  /**
   * A null boundary leaves the choice of boundary to MIMEWriter; the first part has a header and
   * byte content, and the second part is read from a stream.
   */
  private static byte[] multipart(byte[] boundary) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    MIMEWriter writer = new MIMEWriter(out, boundary);
    MIMEBodyPart first = new MIMEBodyPart("first part".getBytes());
    first.setHeaderValue("Content-Type", "text/plain");
    writer.writePart(first);
    // 14 is the byte count of "second\r\npart\r\n" (6 + 2 + 4 + 2); the part's CRLFs are content
    // and must not be taken as a boundary.
    writer.writePart(new MIMEBodyPart(new ByteArrayInputStream("second\r\npart\r\n".getBytes()), 14));
    // Closes the part sequence before the stream itself is closed, so the readers see a properly
    // ended message.
    writer.finish();
    writer.close();
    return out.toByteArray();
  }

  @Test
  public void mimePartsReadWholeAndStreamed() throws Exception {
    byte[] message = multipart("b0undary".getBytes());

    MIMEReader whole = new MIMEReader("b0undary", new ByteArrayInputStream(message));
    MIMEBodyPart part = whole.readPart(true);
    assertEquals("text/plain", part.getContentType());
    assertEquals("first part", new String(part.getContent()));
    assertEquals("second\r\npart\r\n", new String(whole.readPart(true).getContent()));
    assertNull(whole.readPart(true));

    // Streamed, the boundary is found by the reader itself
    MIMEReader streamed = new MIMEReader(new ByteArrayInputStream(message));
    // With false, the part is not read in advance; its content comes from a MIMEBodyInputStream
    // that stops at the next boundary.
    part = streamed.readPart(false);
    assertTrue(part.getContentStream() instanceof MIMEBodyInputStream);
    assertArrayEquals("first part".getBytes(), part.getContent());
    assertEquals("second\r\npart\r\n", new String(streamed.readPart(false).getContent()));
    // This null is only reached after both streamed parts have been drained by getContent, so the
    // reader can find the closing boundary.
    assertNull(streamed.readPart(false));
  }

  @Test
  public void mimeReaderMainPrintsEachPart() throws Exception {
    File file = tmp.newFile("parts.mime");
    FileOutputStream out = new FileOutputStream(file);
    // The boundary here is whatever MIMEWriter chose, which the reader's main must find on its
    // own.
    out.write(multipart(null));
    out.close();

    // Runs MIMEReader's main on the file and checks that each part's content appears after the
    // word "Content".
    String text = MainOutput.of(MIMEReader.class, new String[] { file.getPath() });
    assertTrue(text, text.contains("Content first part"));
    assertTrue(text, text.contains("Content second\r\npart\r\n"));
  }
}
