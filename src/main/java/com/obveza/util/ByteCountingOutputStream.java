/*
 * Passes every write straight to the wrapped stream and keeps a running total of the bytes handed
 * over, which getByteCount reports. Close drops the wrapped stream, so a second close returns at
 * once.
 */
package com.obveza.util;

import java.io.IOException;
import java.io.OutputStream;

public class ByteCountingOutputStream extends OutputStream {

    protected OutputStream m_stream;

    private long m_bytes;

    public ByteCountingOutputStream(final OutputStream out){
      m_stream = out;
      m_bytes = 0;
    }

    public void write(final int b) throws IOException {
      m_stream.write(b);
      m_bytes += 1;
    }

    public void write(final byte[] b) throws IOException {
      write(b, 0, b.length);
    }

    public void write(final byte[] b, final int off, final int len) throws IOException {
      // The count grows only after the wrapped write returns, so a write that throws adds nothing
      // to the total.
      m_stream.write(b, off, len);
      if (len > 0) m_bytes += len;
    }

    public void flush() throws IOException {
      m_stream.flush();
    }

    /**
     * Closes the underlying stream; closing again does nothing.
     */
    public void close() throws IOException {
      if (m_stream == null) return;
      m_stream.close();
      m_stream = null;
    }

    public long getByteCount(){
      return m_bytes;
    }

}
