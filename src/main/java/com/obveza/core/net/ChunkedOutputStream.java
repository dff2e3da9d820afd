package com.obveza.core.net;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a message body with "Transfer-Encoding: chunked": every write is
 * sent as one chunk, and close() sends the last chunk. The underlying stream
 * is left open, as the response is still to be read from the same connection.
 *
 * @see HTTPConnection#sendRequestHeaders
 */
public class ChunkedOutputStream extends FilterOutputStream {

    public ChunkedOutputStream(OutputStream out) {
        super(out);
    }

    public void write(int b) throws IOException {
        write(new byte[] { (byte)b }, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        // A chunk of size 0 would end the body
        if (len <= 0) {
            return;
        }

        out.write(Integer.toHexString(len).getBytes());
        out.write(HTTPConstants.CRLF);
        out.write(b, off, len);
        out.write(HTTPConstants.CRLF);
    }

    public void close() throws IOException {
        out.write('0');
        out.write(HTTPConstants.CRLF);
        out.write(HTTPConstants.CRLF);
        out.flush();
    }
}
