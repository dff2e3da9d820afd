package com.obveza.core.net;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a message body sent with "Transfer-Encoding: chunked" from the
 * message reader. After the last chunk the trailer headers are read into the
 * message, so that the stream ends exactly where the message ends.
 *
 * @see HTTPMessageReader#readBody
 */
public class ChunkedInputStream extends InputStream {
    // the reader the chunks are read from
    private HTTPMessageReader m_reader;

    // the message which receives the trailer headers
    private HTTPMessage m_message;

    // the bytes left in the current chunk
    private int m_remaining = 0;

    // true once a chunk has been read, so its CRLF has to be read
    private boolean m_started = false;

    // true once the last chunk and the trailer have been read
    private boolean m_finished = false;

    public ChunkedInputStream(HTTPMessageReader reader, HTTPMessage message) {
        m_reader = reader;
        m_message = message;
    }

    public int read() throws IOException {
        byte[] b = new byte[1];
        // Masking with 0xff returns byte 0xFF as 255, so -1 still means only the end of the body.
        return read(b, 0, 1) == -1 ? -1 : (b[0] & 0xff);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        // An empty read returns before nextChunk, so it never consumes a chunk size line.
        if (len == 0) {
            return 0;
        }

        if (m_remaining == 0 && !nextChunk()) {
            return -1;
        }

        // Capped at the chunk, so the CRLF and the next size line are never handed out as data.
        int read = m_reader.read(b, off, Math.min(len, m_remaining));

        if (read == -1) {
            throw new EOFException("End of stream reached inside a chunk");
        }

        m_remaining -= read;

        return read;
    }

    // reads the next chunk size line, and the trailer after the last chunk;
    // returns false at the end of the body.
    private boolean nextChunk() throws IOException {
        if (m_finished) {
            return false;
        }

        // the CRLF that ends the data of the previous chunk
        if (m_started && m_reader.readCRLF() == null) {
            throw new IOException("Chunk data is not followed by CRLF");
        }

        // The first chunk has no CRLF before its size line; every later one does.
        m_started = true;

        try {
            m_remaining = m_reader.readChunkSize();
        } catch (RuntimeException e) {
            // A size that can't be read, such as "zz", surfaces as an IOException with the cause
            // kept.
            IOException ioe = new IOException("Malformed chunk size");
            ioe.initCause(e);
            throw ioe;
        }

        if (m_remaining == 0) {
            m_finished = true;
            // Reading the trailer leaves the reader just past its blank line, where the next
            // message on the connection starts.
            m_reader.readHeaders(m_message);
            return false;
        }

        return true;
    }
}
