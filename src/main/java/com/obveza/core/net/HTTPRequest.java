package com.obveza.core.net;

import com.obveza.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

/**
 * An HTTP request, either built here for sending or filled in by HTTPRequestReader through the
 * protected constructor.
 */
public class HTTPRequest extends HTTPMessage {
  private String m_method;
  private String m_path;

  /**
   * <P>Construct an empty HTTP request, to be filled in by a reader.
   */
  protected HTTPRequest() {}
  
  /**
   * <P>Construct an HTTP request using the specifed set of parameters to
   * build the location of the request.
   *
   * @param method The request method.
   * @param protocol The protocol (scheme) of the URL.
   * @param host The name of the remote host.
   * @param port The port of the remote host.
   * @param path The path to the resource.
   * @throws URISyntaxException if there is a protocol parameter or path
   * that is not a valid URI.
   */
  public HTTPRequest(String method, String protocol, String host, int port,
                     String path) throws URISyntaxException {
    m_method = method;
    String url = protocol + "://" + host + ":" + port;
    if (StringUtil.isEmpty(path)) url += "/";
    else if (path.startsWith("/")) url += path;
    else url += "/" + path;
    setURL(url);
    setHttpVersion("HTTP/1.1");
  }

  /**
   * A URL without a port leaves the port at -1, so the Host header is then written without a port.
   */
  public HTTPRequest(String method, String url) throws URISyntaxException {
    m_method = method;
    setURL(url);
    setHttpVersion("HTTP/1.1");
  }
  
  /**
   * <P>Get the method type (GET, POST, etc) of this request.
   *
   * @return The method type.
   * @see #setMethod
   */
  public String getMethod() {
    return m_method;
  }
  
  /**
   * <P>Get the path to the resource.
   *
   * @return The path to the resource.
   * @see #setPath
   */
  public String getPath() {
    return m_path;
  }
  
  public String getAbsolutePath() {
    return getBaseURL() + getPath(); 
  }
  
  /**
   * <P>Set the path to the resource.
   *
   * @param value The path to the resource.
   * @see #getPath
   */
  public void setPath(String value) {
    m_path = value;
  }

  /**
   * <P>Set the method (GET, POST, etc) to use.
   *
   * @param method The new method.
   */
  public void setMethod(String method) throws IOException {
    // The check ignores case and surrounding spaces, but the argument is stored unchanged.
    // Elsewhere the method is compared exactly, for example to "CONNECT" and "GET".
    String m = method.toUpperCase().trim();
    if (m.equals("PUT") ||
        m.equals("POST") ||
        m.equals("CONNECT") ||
        m.equals("GET") ||
        m.equals("HEAD") ||
        m.equals("DELETE") ||
        m.equals("OPTIONS") ||
        m.equals("TRACE")) {
      m_method = method;
    }
    else {
      throw new IOException("Unknown method: " + method);
    }
  }

  /**
   * <P>Set the URL of where the resource is located on the web.
   *
   * @param url The URL in String format.
   * @throws URISyntaxException if the URL is not a valid URI.
   * @see #getPath
   */
  public void setURL(String url) throws URISyntaxException {
    // URL must be escaped first, otherwise URI object parsing will fail
    url = escapeURL(url);

    URI uri = new URI(url);
    setProtocol(uri.getScheme());
    setHost(uri.getHost());
    setPort(uri.getPort());

    // The path includes the query string, if any
    String path = uri.getRawPath();
    // escapeURL has already turned '#' into "%23", so a fragment stays in the path rather than
    // being dropped.
    if (StringUtil.isEmpty(path)) path = "/";
    if (!StringUtil.isEmpty(uri.getRawQuery())) path += ("?" + uri.getRawQuery());
    setPath(path);
  }
  
  /**
   * <P>Get the request line and headers of this HTTP request as a
   * <CODE>String</CODE>.
   *
   * <P>This method should only be used for debugging
   * purposes, because of its memory overhead.
   *
   * @return The message as a formatted <CODE>String</CODE>.
   */
  public String getRequestLineAndHeaders() {
    // This writes the default headers into the message as a side effect. It returns null if
    // writing fails.
    String s = null;
    try {
      StringWriter w = new StringWriter();
      PrintWriter pw = new PrintWriter(w);
      writeRequestLine(pw);
      addStandardHeaders();
      writeHeaders(pw);
      finishHeaders(pw);
      pw.close();
      s = w.toString();
      w.close();
    } 
    catch (Exception ignore) {
      ignore.printStackTrace();
    }
    return s;
  }
  
  public void writeRequestLine(PrintWriter out) throws Exception {
    writeRequestLine(out, true);
  }
  
  /**
   * <P>Write the request line (e.g.,
   * <CODE>GET /index.html HTTP/1.1</CODE>)
   * @throws IOException if there is an I/O exception writing the
   *  request line.
   */
  public void writeRequestLine(PrintWriter out, boolean useRelativeURI) throws IOException {
    out.print(getMethod());
    out.write(' ');
    // If the method is a CONNECT, then we only need to write out the
    // host and port number of the connect followed by the version, but
    // nothing else, i.e. a URL or resource string
    if (getMethod().equals("CONNECT")) {
      out.write(getHost() + ":" + getPort());
      out.write(' ');
      out.write("HTTP/1.0");
    }
    // Otherwise, just write out the URL/resource string and the version
    else {
      String url;
      if (useRelativeURI) url = getPath();
      else url = getAbsolutePath();
      // '%' is not escaped, so escaping an already escaped URL changes nothing; "%20" stays "%20".
      out.write(escapeURL(url));
      out.write(' ');
      out.write(getHttpVersion());
    }
    out.write(HTTPConstants.CRLFstring);
  }

  /**
   * <P>Perform URL escaping on the URL, replacing all invalid characters
   * with their hex-code preceeded by a '%' character.
   *
   * @param url The URL to escape.
   * @return The escaped URL.
   */
  private String escapeURL(String url) {
    // Escapes use lower-case hex from Integer.toHexString. For example, ' ' becomes "%20" and '{'
    // becomes "%7b".
    int length = url.length();
    StringBuffer buf = new StringBuffer(length << 1);
    char[] characters = url.toCharArray();
    for (int i = 0; i < length; i++) {
      char c = characters[i];
      // Compare against list of invalid characters and escape them
      if ((c == ' ') ||
          (c == '"') ||
          (c == '{') ||
          (c == '}') ||
          (c == '<') ||
          (c == '>') ||
          (c == '#') ||
          (c == '|') ||
          (c == '\\') ||
          (c == '^') ||
          (c == '[') ||
          (c == ']') ||
          (c == '`') ||
          (c == ' ')) {
        // Convert to hex
        String hex = Integer.toHexString(c);
        buf.append('%');
        if (hex.length() == 1) buf.append('0');
        buf.append(hex);
      }
      // No escaping, just append it as-is
      else {
        buf.append(c);
      }
    }
    return buf.toString();
  }
  
  /**
   * <P>Write all the headers for this HTTP request, except 
   * <CODE>Content-Length</CODE>, <CODE>Content-Type</CODE> and <CODE>Transfer-Encoding</CODE>
   * 
   * @throws IOException if there is an I/O exception writing the headers.
   */
  public void writeHeaders(PrintWriter out) throws IOException {
    // "Content-Length", "Content-Type" and "Transfer-Encoding" are skipped
    // here because finishHeaders writes them last.
    Iterator i = getHeaders();
    while (i.hasNext()) {
      HTTPHeader h = (HTTPHeader)i.next();
      String headerName = h.getName();
      if (!"Content-Length".equalsIgnoreCase(headerName) &&
          !"Content-Type".equalsIgnoreCase(headerName) &&
          !"Transfer-Encoding".equalsIgnoreCase(headerName)) {
        // Each header line is ended with CRLF.
        h.write(out);
        out.write(HTTPConstants.CRLFstring);
      }
    }
  }
  
  /**
   * Only missing headers are added, and they are stored in the message. A Host port of -1 is left
   * out, so port 8080 gives "h:8080" and -1 gives "h".
   */
  public void addStandardHeaders() {
    if (getMethod().equals("CONNECT")) {
      if (!containsHeader("User-Agent")) {
        setHeaderValue("User-Agent", "Sample Client 7.0");
      }
    }
    else {
      // Add a "Host" header if it hasn't already been added
      if (!containsHeader("Host")) {
        String port = (getPort() >= 0) ? ":" + getPort() : "";
        setHeaderValue("Host", getHost() + port);
      }
      // Accepts headers
      if (!containsHeader("Accept")) {
        setHeaderValue("Accept", "text/html, text/xml, image/gif, image/jpeg, *; q=.2, */*; q=.2");
      }
      if (!containsHeader("User-Agent")) {
        setHeaderValue("User-Agent", "Sample Client 7.0");
      }
      // Connection control header - request to close connection
      if (!containsHeader("Connection")) {
        setHeaderValue("Connection", "close");
      }
    }
  }
  
  public void writeConnectHeaders(PrintWriter out) {
  }
  
  public void finishHeaders(PrintWriter out) throws IOException {
    // Requests other than GET and CONNECT carry a body, so write
    // Content-Type and either Content-Length or chunked transfer encoding
    if (!getMethod().equals("GET") && !getMethod().equals("CONNECT")) {
      String contentType = getContentType();
      if (contentType == null) {
        contentType = "application/octet-stream";
        setHeaderValue("Content-Type", contentType);
      }
      getHeader("Content-Type").write(out);
      out.write(HTTPConstants.CRLFstring);
      if (containsHeader("Content-Length")) {
        getHeader("Content-Length").write(out);
        out.write(HTTPConstants.CRLFstring);
      }
      else {
        // With no Content-Length, chunked encoding is recorded in the message, so the body must
        // then be sent in chunks.
        setHeaderValue("Transfer-Encoding", "chunked");
        getHeader("Transfer-Encoding").write(out);
        out.write(HTTPConstants.CRLFstring);
      }
    }
    // Finish off headers with final CRLF
    out.write(HTTPConstants.CRLFstring);
    out.flush();
  }
  
  /**
   * <P>Get this HTTP request as a <CODE>String</CODE>.
   *
   * <P>This method should only be used for debugging
   * purposes, because of its memory overhead.
   *
   * @return The message as a formatted <CODE>String</CODE>.
   */
  public String toString() {
    try {
      StringWriter strWriter = new StringWriter();
      PrintWriter out = new PrintWriter(strWriter);
      writeRequestLine(out);
      // As in getRequestLineAndHeaders, this adds default headers to the message.
      addStandardHeaders();
      writeHeaders(out);
      finishHeaders(out);
      out.flush(); strWriter.flush();
      return strWriter.toString();
    }
    catch (Exception e) {
      return "Error getting request: " + e.toString();
    }
  }

  public void setRequestBody(Map parameters)
    throws IOException {
    // This only acts on POST with no content yet; otherwise it does nothing. Keys and values must
    // be Strings, or the casts throw ClassCastException.
    if ("POST".equals(getMethod())) {
      if (getContentLength() == 0) {
        String contentType = getHeaderValue("Content-Type");
        // Only the exact value "multipart/form-data" selects multipart. Any other Content-Type is
        // replaced with the form-urlencoded type.
        if ("multipart/form-data".equals(contentType)) {
          ByteArrayOutputStream buf = new ByteArrayOutputStream();
          MIMEWriter mime = new MIMEWriter(buf);
          contentType += ("; boundary=" + new String(mime.getBoundary()));
          setHeaderValue("Content-Type", contentType);
          Iterator entryIterator = parameters.entrySet().iterator();
          while (entryIterator.hasNext()) {
            Map.Entry entry = (Map.Entry)entryIterator.next();
            MIMEBodyPart part =
              new MIMEBodyPart(((String)entry.getValue()).getBytes());
            part.setHeaderValue(
              "Content-Disposition", "form-data; name=\"" + entry.getKey() + "\"");
            part.removeHeader("Content-Length");
            mime.writePart(part);
          }
          mime.finish();
          mime.close();
          setContent(buf.toByteArray());
        }
        else {
          setHeaderValue("Content-Type", "application/x-www-form-urlencoded");
          StringBuffer buf = new StringBuffer();
          Iterator entryIterator = parameters.entrySet().iterator();
          while (entryIterator.hasNext()) {
            Map.Entry entry = (Map.Entry)entryIterator.next();
            if (buf.length() > 0) buf.append("&");
            buf.append(URLEncoder.encode((String)entry.getKey(), "UTF-8"));
            buf.append("=");
            // For example, {a="1 2", b="x&y"} gives "a=1+2&b=x%26y". Pairs follow the map's
            // iteration order.
            buf.append(URLEncoder.encode((String)entry.getValue(), "UTF-8"));
          }
          setContent(buf.toString().getBytes("UTF-8"));
        }
      }
    }
  }
}
