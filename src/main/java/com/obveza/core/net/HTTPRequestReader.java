package com.obveza.core.net;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class HTTPRequestReader extends HTTPMessageReader {
  public HTTPRequestReader(InputStream is) {
	  super(is);
  }

  /**
   * <P>Read a request from the stream.  This method is an easy way to read
   * a whole request from a connection.  This method will not keep track
   * of bytes sent or received.
   *
   * @param readBody Passed on to <CODE>readBody</CODE> for requests
   * other than HEAD and GET.
   * @return The parsed request for whoever wants it.
   */
  public HTTPRequest readRequest(boolean readBody) throws IOException {
    HTTPRequest request = new HTTPRequest();
    readRequestLine(request);
    readHeaders(request);
    // Only read the body if we have to
    if (!"HEAD".equalsIgnoreCase(request.getMethod()) &
        !"GET".equalsIgnoreCase(request.getMethod())) {
      readBody(request, readBody);
    }
    return request;
  }

  public HTTPMessage createMessage() {
    return new HTTPRequest();
  }

  public void readStartLine(HTTPMessage message) throws IOException {
    readRequestLine((HTTPRequest)message);
  }
  
  /**
   * <P>The first line of a Request message is the Request-Line, consisting
   * of a request method, the resource URI and the HTTP-Version.
   * @throws IOException If there is an I/O exception the reading the request
   *   line.
   */
  public void readRequestLine(HTTPRequest request) throws IOException {
    try {
      String line = readLine();
      if (m_debug)  m_log.println(
        "<HTTPRequestReader> request line: " + line);
      // If the line is a null, then the stream must have ended or
      // something weird has occurred; we cannot just send back an
      // empty request, so we need to throw an exception to force the
      // caller to handle it
      if (line == null) throw new EOFException(
        "End of stream reached while reading request line " +
        "- no request line present");

      // Tokens are separated by spaces, and anything after the third token is ignored.
      StringTokenizer t = new StringTokenizer(line, " ");
      // An unknown method makes setMethod throw an IOException.
      request.setMethod(t.nextToken().toUpperCase());
      if ("CONNECT".equals(request.getMethod())) {
        request.setURL("https://" + t.nextToken());
      }
      else {
        request.setURL(t.nextToken());
      }
      request.setHttpVersion(t.nextToken());
    }

    // Catch any URI syntax errors and make sure they are part of the
    // block signature
    catch (URISyntaxException e) {
      IOException ioe = new IOException(e.getMessage());
      ioe.initCause(e);
      throw ioe;
    }
    // A request line without its three parts
    catch (NoSuchElementException e) {
      // The tokenizer ran out of tokens before all three parts were read.
      throw new IOException("Malformed request line");
    }
  }
}
