package com.obveza.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes everything written to it to two streams: the output stream
 * and a copy, for instance a trace of the bytes sent.
 */
public class TeeOutputStream extends OutputStream {

    private OutputStream m_out;

    private OutputStream m_copy;

    public TeeOutputStream(OutputStream out, OutputStream copy) {
        m_out = out;
        m_copy = copy;
    }

    public void write(int b) throws IOException {
        // The copy is written second, so a write that fails on the output is missing from the
        // copy.
        m_out.write(b);
        m_copy.write(b);
    }

    public void write(byte[] bytes) throws IOException {
        write(bytes, 0, bytes.length);
    }

    public void write(byte[] bytes, int off, int len) throws IOException {
        m_out.write(bytes, off, len);
        m_copy.write(bytes, off, len);
    }

    public void flush() throws IOException {
        m_out.flush();
        m_copy.flush();
    }

    public void close() throws IOException {
        try {
            m_out.close();
        } finally {
            // The copy is closed even when closing the output throws. If both throw, the copy's
            // exception is the one that propagates.
            m_copy.close();
        }
    }
}
