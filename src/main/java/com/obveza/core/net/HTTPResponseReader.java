package com.obveza.core.net;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class HTTPResponseReader extends HTTPMessageReader {
  public HTTPResponseReader(InputStream is) {
    super(is);
  }

  /**
   * <P>Read a response from the stream.  This method is an easy way to read
   * a whole response from a connection.  This method will not keep track
   * of bytes sent or received.
   *
   * @param readBody Whether or not to read and create the message body.
   * @param skipContinue Whether or not to skip over 100 responses.
   * @return The parsed response for whoever wants it.
   */
  public HTTPResponse readResponse(boolean readBody, boolean skipContinue)
    throws IOException {
    // Read in the response
    HTTPResponse response = new HTTPResponse();
    // With skipContinue, any number of 100 responses are read past. Each one's state is cleared
    // before the next status line.
    do {
      response.clear();
      readStatusLine(response);
      readHeaders(response);
    } while (response.isContinue() && skipContinue);
    // Only read the body if we're not a status code for "no body"
    // (204 No Content, 304 Not Modified, 100 Continue, 101 Switching Protocols)
    if ((response.getStatus() != HTTPConstants.NO_CONTENT) &&
        (response.getStatus() != HTTPConstants.NOT_MODIFIED) &&
        (response.getStatus() != HTTPConstants.CONTINUE) &&
        (response.getStatus() != HTTPConstants.SWITCHING_PROTOCOLS)) {
      readBody(response, readBody);
    }
    return response;
  }

  public HTTPMessage createMessage() {
    return new HTTPResponse();
  }

  public void readStartLine(HTTPMessage message) throws IOException {
    readStatusLine((HTTPResponse)message);
  }

  /**
   * <P>The first line of a Response message is the Status-Line, consisting
   * of the protocol version followed by a numeric status code and its
   * associated textural phrase, with each element separated by a space
   * (SP) character.
   *
   * <PRE>
   *     Status-Line = HTTP-Version SP Status-Code SP Reason-Phrase
   * </PRE>
   *
   * @throws IOException if there is an I/O exception reading.
   */
  public void readStatusLine(HTTPResponse response) throws IOException {
    String line = readLine();
    // If the line is a null, then the stream must have ended or
    // something weird has occurred; we cannot just send back an
    // empty response, so we need to throw an exception to force the
    // caller to handle it
    if (line == null) throw new EOFException(
      "End of stream reached while reading status line " +
      "- no status line present");

    response.setStatusLine(line);
    if (m_debug)  m_log.println(
      "<HTTPResponseReader> status line: " + line);

    StringTokenizer t = new StringTokenizer(line, " ");
    // Only the version and code are required, so "HTTP/1.1 200" is accepted with an empty message.
    // Note that this throws an unchecked exception, not IOException.
    if (t.countTokens() < 2) {
    	throw new NoSuchElementException(
      "Status line '" + line + "' has only " + t.countTokens() + 
      " sections but expected 3");
    }
    
    response.setHttpVersion(t.nextToken());
    
    String statusCode = t.nextToken();
    try {
      response.setStatus(Integer.parseInt(statusCode));
    }
    catch (Exception e) {
      // The original parse exception is not attached to this one.
      throw new NumberFormatException(
      "Status line '" + line + "' contains status code '" + statusCode + 
      "' which is invalid");
    }

    StringBuffer responsePhraseBuffer = new StringBuffer();
    // The tokenizer merges runs of spaces, so "Not  Found" is stored as "Not Found".
    while (t.hasMoreTokens()) {
      if (responsePhraseBuffer.length() > 0) {
    	  responsePhraseBuffer.append(" ");
      }
      responsePhraseBuffer.append(t.nextToken());
    }
    response.setStatusMessage(responsePhraseBuffer.toString());
  }
  
  // For debugging only
  public static void main(String[] args) throws Exception {
	// The six-space body matches Content-Length 6.
	String response = "HTTP/1.1 200 Ok\r\n" +
	                  "Content-Type: text/xml  \r\n" +
	                  "Content-Length: 6\r\n" +
	                  "\r\n" +
	                  "      ";
	HTTPResponseReader reader =
      new HTTPResponseReader(new ByteArrayInputStream(response.getBytes()));
	reader.setDebug(true);
	reader.waitUntilReady();
	reader.readResponse(true, true);
  }
}
