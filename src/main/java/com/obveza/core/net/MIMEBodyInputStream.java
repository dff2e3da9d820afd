package com.obveza.core.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A convenience class for reading a MIMEBody Part's content from a MIMEReader.
 * It keeps the correct CRLF in the body by following the boundary. This class
 * is used by the readPart(false) method.
 * 
 * @see MIMEReader, MIMEWriter, MIMEBodyPart
 */
public class MIMEBodyInputStream extends InputStream {
    private MIMEReader m_stream;
    
    /**
     * Holds CR LF '-' '-' and the boundary, the delimiter that ends a body. With boundary abc the
     * size is 3 + 4 = 7.
     */
    private byte[] m_compareData;
    
    /**
     * Circular window over the next m_size bytes of the stream; the oldest byte sits at m_position
     * % m_size.
     */
    private byte[] m_buffer;
    
    private int m_size;
    
    private int m_position;
    
    /**
     * Set once the stream ends before the delimiter is seen; from then on bytes are served from
     * it.
     */
    private ByteArrayInputStream m_byteStream;

    private boolean m_endOfFile;
    
    public MIMEBodyInputStream(MIMEReader reader) {
        // Save off the underlying MIME Message Reader
        m_stream = reader;
        
        // Set the size
        m_size = reader.getBoundary().length + 4;
        
        // Generate the comparison data
        m_compareData = new byte[m_size];
        // 45 is '-'. getBoundary has dropped the leading dashes, so they are added back here.
        m_compareData[0] = HTTPConstants.CR;
        m_compareData[1] = HTTPConstants.LF;
        m_compareData[2] = 45;
        m_compareData[3] = 45;
        System.arraycopy(reader.getBoundary(), 0, m_compareData, 4, m_size-4);
        
        // Initialize the buffer and position
        m_buffer = null;
        m_position = 0;
        m_endOfFile = false;
    }

    public int read() throws java.io.IOException {
        // Check if we have already reached the boundary
        if (m_endOfFile) {
            return -1;
        }
        
        // The first read fills the whole window, so a delimiter at the very start of the body is
        // still recognised.
        if (m_buffer == null) {
            int bytesRead = 0;
            m_buffer = new byte[m_size];
            
            // Read data into the buffer, filling up the buffer
            int bytesToRead = m_size;
            int position = 0;
            
            // Continue reading until we fill the buffer or we encounter
            // the end of the file, so that the buffer holds enough data
            // to compare against the boundary
            do {
                bytesRead = m_stream.read(m_buffer, position, bytesToRead);
                
                if (bytesRead > 0) {
                    // Adjust bytes read and position
                    bytesToRead -= bytesRead;
                    position += bytesRead;
                }
            }
            while (bytesToRead > 0 && bytesRead > 0);
            
            // The stream ended before the window filled, so the data is too short to hold the
            // delimiter and is returned as it is.
            if (bytesRead <= 0) {
                // Add to the byte input stream
                m_byteStream = new ByteArrayInputStream(m_buffer, 0, 
                    position);
            }
        }
        
        // Check if we are using a byte input stream
        if (m_byteStream != null) {
            return m_byteStream.read();
        }
        else {
            // Compare data
            boolean match = true;
            
            // The window is compared starting at its oldest byte, that is, in stream order.
            for (int i=0; i < m_size; i++) {
                if (m_compareData[i] != 
                    m_buffer[(i + m_position) % m_size]) {
                    match = false;
                }
            }
            
            // Rewind and return EOF if we have matched the data
            if (match) {
                // The delimiter is pushed back so the reader's next readPart finds the boundary.
                // Its leading CRLF is never returned as body data.
                m_stream.unread(m_compareData, 0, m_size);
                m_endOfFile = true;
                return -1;
            }
            
            // Otherwise read the byte from the base stream and rebuild the
            // comparison buffer
            int byteRead = m_stream.read();
            
            // End of stream with no delimiter: the window is drained oldest byte first, wrapping
            // round to the start of the array.
            if (byteRead == -1) {
                // Add the remaining data to a Byte Array Output Stream
                ByteArrayOutputStream output = new ByteArrayOutputStream(
                    m_size);
                
                // Write data from the circular buffer in stream order
                output.write(m_buffer, m_position % m_size, 
                    m_size - m_position % m_size);
                
                if (m_position > 0) {
                    output.write(m_buffer, 0, m_position % m_size);
                }
                
                // Create the byte array input stream
                m_byteStream = new ByteArrayInputStream(output.toByteArray());
                
                return m_byteStream.read();
            }
            else {
                // Return the buffer position
                int returnByte = m_buffer[m_position % m_size] & 0xff;
                
                // Add the byte to the buffer
                m_buffer[m_position % m_size] = (byte) byteRead;
                
                // Increment Position
                m_position++;
                
                // The masked value keeps the bytes 0..255 distinct from the -1 end marker.
                return returnByte;
            }
        }
    }
}
