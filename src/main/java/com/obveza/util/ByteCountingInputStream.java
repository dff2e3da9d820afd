/*
 * Wraps an input stream and counts the bytes actually read through it, so getByteCount reports how
 * many were consumed; every read delegates to the wrapped stream, and skip or mark are not
 * overridden.
 */
package com.obveza.util;

import java.io.IOException;
import java.io.InputStream;

public class ByteCountingInputStream extends InputStream {

    protected InputStream m_stream;

    private long m_bytes;

    public ByteCountingInputStream(final InputStream in){
      m_stream = in;
      m_bytes = 0;
    }

    public int read() throws IOException {
      int b = m_stream.read();
      // A result of -1 means end of stream, so it is not counted.
      if (b >= 0) m_bytes += 1;
      return b;
    }

    public int read(final byte[] b) throws IOException {
      // Goes through the three-argument read so the counting is done there.
      return read(b, 0, b.length);
    }

    public int read(final byte[] b, final int off, final int len) throws IOException {
      int read = m_stream.read(b, off, len);
      // An end-of-stream result (-1) or an empty read leaves the count unchanged.
      if (read > 0) m_bytes += read;
      return read;
    }

    public int available() throws IOException {
      return m_stream.available();
    }

    /**
     * Closes the underlying stream.
     */
    public void close() throws IOException {
      m_stream.close();
    }

    public long getByteCount(){
      return m_bytes;
    }

}
