/*
 * Wraps an input stream so that each byte read through it is also written to a second output
 * stream. Only bytes actually returned are echoed, and close and available act on the input alone,
 * leaving the output open.
 */
package com.obveza.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EchoInputStream extends InputStream {
    private InputStream m_inStream;
    private OutputStream m_outStream;

    public EchoInputStream(InputStream in, OutputStream out) {
        m_inStream = in;
        m_outStream = out;
    }

    public int read() throws IOException {
        int c = m_inStream.read();
        if (c >= 0) {
            m_outStream.write(c);
        }
        return c;
    }

    public int read(byte[] bytes) throws IOException {
        return read(bytes, 0, bytes.length);
    }

    public int read(byte[] bytes, int off, int len) throws IOException {
        int i = m_inStream.read(bytes, off, len);
        // End of stream (-1) and zero-length reads write nothing.
        if (i > 0) {
            m_outStream.write(bytes, off, i);
        }
        return i;
    }

    public void close() throws IOException {
        m_inStream.close();
    }

    public int available() throws IOException {
        return m_inStream.available();
    }
}
