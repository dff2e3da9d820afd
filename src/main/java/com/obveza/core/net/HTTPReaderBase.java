package com.obveza.core.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * <P>Base class for reading an HTTP messages from an
 * <CODE>InputStream</CODE>.
 *
 * <P>This class implements methods to parse the components of
 * an HTTP request or response.
 */
public class HTTPReaderBase extends PushbackInputStream {
  /** <P>The size of the buffer used to read the <CODE>InputStream</CODE>. */
  public static final int BUFFER_SIZE = 1024;

  /**
   * <P>Construct a new base HTTP reader over the given stream with the
   * default buffer size.
   *
   * @param in The stream to read from.
   * @see #BUFFER_SIZE
   */
  public HTTPReaderBase(InputStream in) {
    // The pushback buffer holds at most BUFFER_SIZE bytes in total, and unread throws IOException
    // beyond that. Every unread in this class stays well within it: at most one byte, CRLF, or the
    // length of a matchChars pattern.
    super(in, BUFFER_SIZE);
  }
  
  /**
   * <P>Construct a new base HTTP reader with an initial stream which is a
   * byte array with the provided <CODE>String</CODE> and default
   * buffer size.
   *
   * @param in The text to read from.
   * @see #BUFFER_SIZE
   */
  public HTTPReaderBase(String in) {
    // String.getBytes uses the platform default charset, so non-ASCII text may become several
    // bytes.
    super(new ByteArrayInputStream(in.getBytes()), BUFFER_SIZE);
  }

  /**
   * <P>Does the character represent a control character?  Control are any
   * character in the ranges of 0 to 31, or character 127.
   *
   * @param ch The character to test for "controlness".
   * @return <B>true</B> if the character is a control character.
   */
  public static boolean isControl(int ch) {
    // The end-of-stream value -1 is neither control nor anything else, so loops testing this must
    // check -1 separately.
    return (((ch >= 0) && (ch <= 31))|| (ch == 127));
  }

  /**
   * <P>Does the character represent a separator?  Separators are these
   * characters:
   * ( ) < > @ , ; : \ " / [ ] ? = { } SP HT
   *
   * @param ch The character to test for "separatorness".
   * @return <CODE>true</CODE> if the character is a separator character.
   */
  public static boolean isSeparator(int ch) {
    if (ch ==   '(') return true;
    if (ch ==   ')') return true;
    if (ch ==   '<') return true;
    if (ch ==   '>') return true;
    if (ch ==   '@') return true;
    if (ch ==   ',') return true;

    if (ch ==   ';') return true;
    if (ch ==   ':') return true;
    if (ch ==  '\\') return true;
    if (ch ==   '"') return true;

    if (ch ==   '/') return true;
    if (ch ==   '[') return true;
    if (ch ==   ']') return true;
    if (ch ==   '?') return true;
    if (ch ==   '=') return true;

    if (ch ==   '{') return true;
    if (ch ==   '}') return true;
    if (ch ==   ' ') return true;
    if (ch == HTTPConstants.HT) return true;
    return false;
  }

  /**
   * <P>Does the character represent a hexidecimal digit, 0 to 9,
   * or A through F?
   *
   * @param ch The character to test for "hexness".
   * @return <CODE>true</CODE> if the character is a hexidecimal digit.
   */
  public static boolean isHex(int ch) {
    if (ch == 'A') return true;
    if (ch == 'B') return true;

    if (ch == 'C') return true;
    if (ch == 'D') return true;
    if (ch == 'E') return true;

    if (ch == 'F') return true;
    if (ch == 'a') return true;
    if (ch == 'b') return true;

    if (ch == 'c') return true;
    if (ch == 'd') return true;
    if (ch == 'e') return true;

    if (ch == 'f') return true;
    // Bytes read from the stream are 0 to 255, and in that range only '0' to '9' pass this check.
    if (Character.isDigit((char)ch)) return true;

    return false;
  }

  /**
   * <P>Parse a single token.  Because we read bytes one by
   * one, this is the easier way to get the job done. <P>
   *
   * A token is a character string (possibly empty) ending at any of the
   * following delimiters: any control-character (character 0 to
   * 31 or character 127), white-space, tab, any of the ( ) < > @ ,
   * ; : \ " / [ ] ? = { }
   *
   * @throws IOException If there is an I/O exception while read
   *  the token.
   * @return The token which was parsed.
   */
  public String parseToken() throws IOException {
    StringBuffer buf = new StringBuffer();
    // The first delimiter is pushed back, so a token that starts at a delimiter is "". Callers
    // must consume the delimiter themselves, or every further call returns "" again.
    int c = read();
    while ((c != -1) && !isControl(c) && !isSeparator(c)) {
      buf.append((char)c);
      c = read();
    }
    // This character was not consumed, so return it
    if (c != -1) unread(c);
    return buf.toString();
  }

  /**
   * <P>Parse a field value.  Because we read bytes one by
   * one, this is the easiest way to get the job done.
   *
   * The value ends at the end of stream or at the first control character
   * other than a tab which does not start a folded (linear white space) continuation line.
   * That character is left in the stream.
   *
   * @throws IOException If there is an I/O exception while read
   *  the value token.
   * @return The value which was parsed. Each folded line break is replaced
   * by a single space.
   */
  public String parseFieldValue() throws IOException {
    StringBuffer buf = new StringBuffer();
    int c = read();

    // Tab is the one control character allowed inside a value.
    while ((c != -1) && (!isControl(c) || c == HTTPConstants.HT)) {
      buf.append((char)c);
      c =  read();

      // check for CRLF (LWS) and if so, strip it out,
      // replace it with one space and continue
      if (c == '\r') {
        unread(c);
        if (readLWS() != null) { //move past space tab
          buf.append(' ');
          // The fold is gone, so read the first byte of the continuation line.
          c = read(); // since we will only get here if readLWS was successful
        }
        else { // we have not found a <CRLF><[space|tab]+> reading in sequence, bail
          return buf.toString(); // with the CR pushed back
        }
      }
    }

    // The control character which ends the value is not part of it
    if (c != -1) unread(c);
    return buf.toString();
  }

  /**
   * <P>Read the CRLF bytes and return them.
   *
   * @return The CRLF characters, or null if they do not follow.
   * @throws IOException If there is an I/O exception while read
   *  the CRLF bytes.
   */
  public byte[] readCRLF() throws IOException {
    // On a mismatch the bytes read are pushed back, so the stream is left unchanged.
    return matchChars(HTTPConstants.CRLF);
  }

  /**
   * <P>Match a possible linear white space sequence. LWS is defined as:
   * [CRLF] 1*( SP | HT )
   *
   * @return LWS bytes (the CRLF and spaces), null if no match.
   * @throws IOException If there is an I/O exception while read
   *  the LWS bytes.
   */
  public byte[] readLWS() throws IOException {
    // The CRLF is optional, but at least one SP or HT must follow it.
    byte[] crlf = readCRLF();
    byte[] spaces = readCharset(HTTPConstants.SPHT, true);
    if ((spaces == null) || (spaces.length == 0)) {
      // readCharset has already pushed back the byte that stopped it. Unreading the CRLF
      // afterwards puts it in front of that byte, restoring the original order.
      if (crlf != null) unread(crlf);
      return null;
    }
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    if (crlf != null) baos.write(crlf);
    baos.write(spaces);
    return baos.toByteArray();
  }

  /**
   * <P>Read until the end of the given line.
   *
   * @return The string that occurs before the first CRLF or null.
   * @throws IOException If there is an I/O exception while reading
   *  the line.
   */
  public String readLine() throws IOException {
    StringBuffer buf = new StringBuffer();
    int c = read();
    while (c != -1) {
      // Only CR followed by LF ends a line. A lone CR or a lone LF is kept in the line. A blank
      // line gives "" and a last line without CRLF is returned as is.
      if (c == '\r') {
        int n = read();
        if (n == '\n')
          break;
        else if (n != -1) unread(n);
      }
      buf.append((char)c);
      c = read();
    }

    String line = null;
    // Pass back null only if the stream ended before any character was read
    if ((c != -1) || (buf.length() > 0))
      line = buf.toString();
    return line;
  }

  /**
   * <P>Read until the stream contains the given bytes, or until
   * the end of stream is reached.
   * @throws IOException If there is an I/O exception while reading
   */
  public byte[] readUntil(byte[] comparedata) throws IOException {

    // The buffer is a sliding window of the last comparedata.length bytes. The result holds the
    // bytes before the first match; the matched bytes themselves are consumed and not returned. An
    // empty comparedata returns an empty array without reading.
    int size = comparedata.length;
    byte[] buffer = new byte[size];
    boolean keepReading = true;

    ByteArrayOutputStream out = new ByteArrayOutputStream();

    int bytesToRead = size;
    int bytesRead = 0;
    int totalRead = 0;

    //fill the buffer with "size" bytes or until the stream is exhausted.

    do {
      // A read may return fewer bytes than asked for, so keep going until the window is full or
      // the stream ends.
      bytesRead = read(buffer, totalRead, bytesToRead);
      if (bytesRead > 0) {
        bytesToRead -= bytesRead;
        totalRead += bytesRead;
      }
    } while (bytesToRead > 0 && bytesRead > 0);


    //if we couldnt read enough bytes to setup the buffer then
    //return the buffer as we will not find the value required

    if (bytesRead <= 0) {
      // read the read bytes
      out.write(buffer, 0, totalRead);
      return out.toByteArray();
    }

    int nextbytetoread = 0;
    //start looping around comparing the stream to the comparedata
    // and checking for end of stream

    while (keepReading) {

      boolean match = true;

      //loop around the buffer looking for a match

      for (int i = 0; i < size; i++) {
        // Index nextbytetoread % size is the oldest byte, so this compares the window in arrival
        // order.
        if (comparedata[i] != buffer[ (i + nextbytetoread) % size])

          match = false;
      }

      //match!

      if (match)
        return out.toByteArray();

      //no match, advance the pointer, and read another character

      int read = read();
      // With no match, flush the window oldest byte first. For example, size 4 and nextbytetoread
      // 6 writes indices 2, 3, then 0, 1.
      if (read == -1) {
        //read to the end and no match so return the array

        // write the last of the buffered data to the stream,
        // oldest bytes first
        out.write(buffer, nextbytetoread % size, (size - nextbytetoread %
            size));
        if (nextbytetoread > 0) {
          out.write(buffer, 0, nextbytetoread % size);
        }

        return out.toByteArray();
      }

      //write the data which we will be overwritting to the stream

      out.write(buffer[nextbytetoread % size] & 0xFF);

      // The new byte replaces the oldest one, which has just been written to the output.
      buffer[nextbytetoread % size] = (byte) read;
      nextbytetoread++;
    }

    //not reached: the loop above always returns

    return null;
  }

  /**
   * <P>Read bytes from this stream and match them to the
   * specified chars bytes.  If the bytes match, return the bytes
   * which matched.  Otherwise unread these bytes and return null.
   *
   * @return The bytes read if they match the
   * <CODE>chars</CODE> bytes, otherwise null.
   * @throws IOException If there is an I/O exception while reading
   *  the bytes.
   */
  public byte[] matchChars(byte[] chars) throws IOException {
    // An empty pattern matches at once and returns an empty array without reading.
    byte[] matched = new byte[chars.length];
    int i = 0;
    int c = 0;
    for (; i < chars.length; i++) {
      c = read();
      matched[i] = (byte)c;
      if (c != chars[i]) {
        break;
      }
    }
    // If we had a match
    if (i == chars.length) return matched;
    // Otherwise we didn't have a match, put characters back (the end of
    // stream is not a character) and return null
    unread(matched, 0, (c == -1) ? i : i + 1);
    return null;
  }

  /**
   * <P>Read characters from the connection as long as they are in the
   *   <CODE>chars</CODE> array or as long as they do not match a byte in
   *   the <CODE>chars</CODE> array.  The first character which ends the
   *   run is pushed back.
   *
   * @param include If <B>true</B>, included in the characters read are the
   * ones which are in <CODE>chars</CODE>, otherwise just include the
   * characters which do not match one in <CODE>chars</CODE>.
   * @return The characaters read, or null if <CODE>chars</CODE> is empty
   * or the end of stream was reached.
   * @throws IOException If there is an I/O exception while reading
   *   to characters.
   */
  public byte[] readCharset(byte[] chars, boolean include) throws IOException {
    // An empty set returns null without reading.
    if (chars.length == 0) return null;
    boolean found = true;
    byte[] result = null;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    int c = read();

    while (c != -1) {
      // Check to see if matches a character in set
      found = false;
      for (int i = 0; (i < chars.length) && !found; i++) {
         // The byte is compared as a signed value, so bytes of 0x80 and above can match the set as
         // well.
         if ((byte)c == chars[i]) found = true;
      }
      // If we're doing an include, then exit when we *don't* find a match
      // on the assumption we've exited the character set
      if (include && !found) {
        result = baos.toByteArray();
        break;
      }
      // If we're doing an exclude, then exit when we *do* find a match
      // on the assumption that now we have matched the desired character
      else if (!include && found) {
        result = baos.toByteArray();
        break;
      }
      // Write to the byte array for result
      baos.write(c);
      // Read again
      c = read();
    }

    // Push back the character which ended the run
    if (result != null) unread(c);
    // If the run goes on to end of stream, null is returned and the bytes read are not returned.
    return result;
  }

  /**
   * <P>Block until a character is available or the end of stream is
   * reached, without consuming it.
   *
   * @throws IOException If there is an I/O exception while reading.
   */
  public void waitUntilReady() throws IOException {
    // read blocks until a byte arrives. The byte is pushed back so the next parse sees it.
    int c = read();
    if (c != -1) unread(c);
  }
}
