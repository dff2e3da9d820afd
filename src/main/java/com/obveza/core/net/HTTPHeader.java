package com.obveza.core.net;

import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * <P>A single header of an HTTP or MIME message: a name and its value.
 *
 * <PRE>
 *   message-header = field-name ":" [ field-value ]
 * </PRE>
 */
public class HTTPHeader {
  private String m_name;
  private String m_value;

  /**
   * <P>Construct an empty header, to be filled in by
   * <CODE>parseHeader</CODE>.
   */
  public HTTPHeader() {}

  /**
   * <P>Construct a header with the given name and value.
   *
   * @param name The name of the header.
   * @param value The value of the header.
   */
  public HTTPHeader(String name, String value) {
    m_name = name;
    m_value = value;
  }

  /**
   * <P>Get the name of the header.
   *
   * @return The header name.
   */
  public String getName() {
    return m_name;
  }

  /**
   * <P>Get the value of the header.
   *
   * @return The header value.
   * @see #setValue
   */
  public String getValue() {
    return m_value;
  }

  /**
   * <P>Set the value of the header.
   *
   * @param value The new value.
   */
  public void setValue(String value) {
    m_value = value;
  }

  /**
   * <P>Read one header line from the reader: the name, the colon, the
   * value (folded lines joined by a single space, surrounding blanks
   * removed) and the CRLF which ends the line.
   *
   * @param reader The reader positioned at the start of a header line.
   * @throws IOException If the line is not a header or the stream ends
   *  before the end of the line.
   */
  public void parseHeader(HTTPReaderBase reader) throws IOException {
    m_name = reader.parseToken();
    int c = reader.read();
    // EOFException, a subclass of IOException, tells a stream cut off inside the headers apart
    // from a malformed line.
    if (c == -1) throw new EOFException("End of stream reached while reading headers");
    if (c != ':') throw new IOException("Malformed header line: '" + m_name + (char)c + "'");
    reader.readCharset(HTTPConstants.SPHT, true);
    // trim() drops any blanks the field value ends with.
    m_value = reader.parseFieldValue().trim();
    if (reader.readCRLF() == null) throw new IOException("Header " + m_name + " is not terminated by CRLF");
  }

  /**
   * <P>Write the header as <CODE>Name: value</CODE>, without a line end.
   *
   * @param out The writer to write to.
   */
  public void write(PrintWriter out) {
    // The caller writes the CRLF.
    out.write(toString());
  }

  /**
   * <P>Get the header as <CODE>Name: value</CODE>.
   *
   * @return The formatted header.
   */
  public String toString() {
    // A header from the empty constructor that was never parsed prints as "null: null".
    return m_name + ": " + m_value;
  }
}
