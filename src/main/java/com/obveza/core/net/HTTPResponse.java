package com.obveza.core.net;

import com.obveza.util.StringUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Iterator;

/**
 * <P>HTTP response message.  This class can be used to either send or
 * receive HTTP response messages.
 *
 * <P>If it is used to receive responses, then the response
 * time, connect time, open time, bytes sent and bytes received are
 * attached to the response.  These parameters can be helpful in trying
 * to debug network server performance.
 *
 * <PRE>
 *   Status-Line =  HTTP-Version SP Status-Code SP Reason-Phrase
 * </PRE>
 */
public class HTTPResponse extends HTTPMessage {

  /**
   * The status is 0 until a status line is read, and again after clear.
   */
  private int m_status;
  private String m_statusLine;
  private String m_responsePhrase;
  private long m_bytesSent;
  private long m_bytesReceived;
  private long m_openTime;
  private long m_connectTime;
  private long m_responseTime;

  /**
   * <P>Get the number of bytes sent to get the response.
   *
   * @return The number of bytes (headers and content) which
   *         were transferred in the request.
   * @see #getBytesReceived()
   */
  public long getBytesSent() { return m_bytesSent; }
  
  /**
   * <P>Get the number of bytes received by sending the request.
   *
   * @return The number of bytes (headers and content) which
   *         were transferred in the response.
   * @see #getBytesSent()
   */
  public long getBytesReceived() { return m_bytesReceived; }
  
  /**
   * <P>Get the amount of time it took to connect to the host,
   * including opening the socket (if it was not already open).

   * @return The number of milli-seconds it took to connect to the
   *         host and return a response.
   */
  public long getConnectTime() { return m_connectTime; }
  
  /**
   * <P>Get the length of time to get the response after connecting.
   *
   * @return The number of milli-seconds it took to get the request
   *         and return a response.
   * @see #getOpenTime()
   */
  public long getResponseTime() { return m_responseTime; }
  
  /**
   * <P>Get the time it took to open the connection, if it was not
   * already open.
   *
   * @return The number of milli-seconds it took to open the socket.
   * @see #getResponseTime()
   */
  public long getOpenTime() { return m_openTime; }
  
  /**
   * <P>Get the status code of the response.
   *
   * @return The status code of the response (200,201,404, etc).
   * @see #setStatus
   */
  public int getStatus() { return m_status; }
  
  /**
   * <P>Set the status code.
   *
   * @param s The status code.
   */  
  public void setStatus(int s) { m_status = s; }

  /**
   * <P>Is this a continue response?
   *
   * @return <B>true</B> if this is a 100 status (continue)
   * response.
   */
  public boolean isContinue() { return (m_status == HTTPConstants.CONTINUE); }
  
  /**
   * <P>Is this an HTTP (2xx) class message?
   *
   * @return <B>true</B> if this is a 2xx class response.
   */
  public boolean isOkay() {
    // Integer division maps 200 to 299 to 2. For example, 204 / 100 is 2.
    return (m_status / 100 == 2);
  }


  /**
   * <P>Get the HTTP status line.
   *
   * @return The HTTP status line.
   * @see #setStatusLine
   */
  public String getStatusLine() { return m_statusLine; }
  
  /**
   * <P>Set the HTTP status line.
   *
   * @param status The HTTP status line.
   */
  public void setStatusLine(String status) { 
    m_statusLine = status; 
  }

  /**
   * <P>Get the HTTP status message.
   *
   * @return The HTTP status message.
   * @see #setStatusMessage(String)
   */
  public String getStatusMessage() { return m_responsePhrase; }
  
  /**
   * <P>Set the HTTP status message.
   *
   * @param status The HTTP status message.
   * @see #getStatusMessage
   */
  public void setStatusMessage(String status) { m_responsePhrase = status; }

  /**
   * <P>Get this HTTP response as a <CODE>String</CODE>.
   *
   * <P>This method should only be used for debugging
   * purposes, because of its memory overhead.
   *
   * @return The message as a formatted <CODE>String</CODE>.
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    // Appends the stored status line; if it was never set, StringBuffer writes the text "null".
    buf.append(getStatusLine());
    buf.append(HTTPConstants.CRLFstring);
    buf.append(getHeadersAsString());
    buf.append(HTTPConstants.CRLFstring);
    if (hasMessageBody()) {
      try {
        StringUtil.appendBytes(getContent(), buf);
      }
      catch (Exception ignore) {}
    }
    return buf.toString();
  }
  
  public void writeStatusLine(OutputStream out) throws IOException {
    // The stored status line is written as is, not rebuilt from the status and message, so
    // setStatus alone does not change the output.
    out.write(m_statusLine.getBytes());
    out.write(HTTPConstants.CRLF);
  }

  public void writeResponseHeaders(OutputStream out) throws IOException {
    // Unlike HTTPRequest.writeHeaders, this writes every header, Content-Length included.
    OutputStreamWriter osWriter = new OutputStreamWriter(out);
    PrintWriter printWriter = new PrintWriter(osWriter);

    Iterator i = getHeaders();
    while (i.hasNext()) {
      HTTPHeader h = (HTTPHeader)i.next();
      h.write(printWriter);
      printWriter.write(new String(HTTPConstants.CRLF));
    }

    printWriter.write(new String(HTTPConstants.CRLF));
    // The writer is flushed but not closed, so the headers reach out before the body while out
    // stays open.
    printWriter.flush();
    osWriter.flush();
  }
  
  public void writeResponse(OutputStream out) throws IOException {
    writeStatusLine(out);
    writeResponseHeaders(out);
    byte[] bytes = getContent();
    if (bytes != null) out.write(bytes);
    out.flush();
  }

  /**
   * Only the status and message are reset here. The status line, byte counts and times are kept.
   */
  public void clear() {
    super.clear();
    m_status = 0;
    m_responsePhrase = null;
  }

  /**
   * These are package-private so the measured times and byte counts are set only within this
   * package.
   */
  void setResponseTime(long ms) { m_responseTime = ms; }
  void setBytesSent(long sent) { m_bytesSent = sent; }
  void setBytesReceived(long received) { m_bytesReceived = received; }
  void setConnectTime(long ms) { m_connectTime = ms; }
  void setOpenTime(long ms) { m_openTime = ms; }
}
