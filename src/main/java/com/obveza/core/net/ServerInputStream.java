package com.obveza.core.net;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class wraps the connection input stream to manage the independent
 * HTTP server connection sockets.
 */
public class ServerInputStream extends InputStream {
    // the underlying stream we are to provide access to.
    private InputStream m_stream;
    
    // this is the amount of data available on the connection
    private long m_available = -1;
    
    // this is a reference to the socket in order to close it
    private GenericSocket m_socket;
    
    /**
     * available is the number of body bytes left. -1 means the length is unknown and reads pass
     * straight through; 0 means the body is already exhausted.
     */
    public ServerInputStream(InputStream in, int available) {
        m_stream = in;
        m_available = available;
    }
    
    public void setSocket(GenericSocket socket) {
        m_socket = socket;
    }
    
    public int read() throws IOException {
        // make sure we have some data to read from the stream.
        if (m_available > 0) {
            // decrement the amount of data we have
            m_available--;
            
            // get the next byte from the stream
            return m_stream.read();
        } else if (m_available == -1) {
            // we don't know how many bytes are available, so
            // forward the request on to the real stream.
            return m_stream.read();
        } else {
            // there are no bytes available
            return -1;
        }
    }
    
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        // make sure we have some data to read from the stream.
        if (m_available > 0) {
            // we need to adjust the length to read.
            if (len > m_available) {
                // Reads never run past the body, so the bytes of the next response on the
                // connection stay unread.
                len = (int)m_available;
            }

            // request the data from the stream
            int read = m_stream.read(b, off, len);

            // check to see if we got anything
            if (read == -1) {
                // An early end of stream is treated as exhausted, so later reads return -1.
                m_available = 0;
            } else {
                // the total amount of data remaining to be read.
                m_available -= read;
            }

            // send the number of bytes we read to the caller
            return read;
        } else if (m_available == -1) {
            // we don't know how many bytes are available, so
            // forward the request on to the real stream.
            return m_stream.read(b, off, len);
        } else {
            // there are no bytes available
            return -1;
        }

    }

    public long skip(long n) throws IOException {
        // no further than the bytes remaining, when we know how many there are.
        if (m_available >= 0 && n > m_available) {
            // Clamped like reads. With an unknown length the request goes through unchanged.
            n = m_available;
        }

        // we need to skip the specified number of bytes from the stream.
        long skip = m_stream.skip(n);

        // adjust the total number of bytes remaining in the stream.
        if (m_available > 0) {
            m_available -= skip;
        }

        return skip;
    }
    
    /**
     * The rest of the body is skipped with a single skip call, which may cover fewer bytes than
     * asked. The socket, if set, is closed even when skipping fails; the wrapped stream itself is
     * not closed here.
     */
    public void close() throws IOException {
        try {
            // the input stream only needs to be exhausted for re-use
            skip(m_available);
        } finally {
            // the close should just close the HTTP client connection
            if (m_socket != null) {
                m_socket.close();
            }
        }
    }
}
