/*
 * Models a MIME part as headers plus content held by HTTPMessage and serializes it two ways:
 * toString renders headers, a blank line and the content decoded as text, while writeBodyPart
 * writes the header block and then the raw content bytes. The header and content writers are also
 * public on their own, so MIMEWriter can put its boundary line before the header and write the
 * content as a separate step.
 */
package com.obveza.core.net;

import com.obveza.util.IOUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;

/**
 * Models a MIME body part, which consists of:
 * <ul>
 * <li>Headers</li>
 * <li>Content</li>
 * </ul>
 * 
 * @see HTTPMessage
 */
public class MIMEBodyPart extends HTTPMessage {
    public MIMEBodyPart() {
        super();
    }
    
    public MIMEBodyPart(InputStream contentInput, long length) {
        setContent(contentInput);
        setContentLength(length);
    }
    
    public MIMEBodyPart(byte[] content) {
        setContent(content);
    }
    
    public String toString() {
        StringWriter buf = new StringWriter();

        // Append header
        buf.write(getHeadersAsString());
        // This CRLF ends the header block, leaving an empty line before the body.
        buf.write(HTTPConstants.CRLFstring);

        // Check if the message has a body.
        if (hasMessageBody()) {
            // Use input stream.
            try {
                // Bytes are decoded with the platform default charset, and an IOException keeps
                // whatever text was copied before it.
                IOUtil.copy(new InputStreamReader(getContentStream()), buf);
            }
            catch (java.io.IOException e) {
            }
        }

        return buf.toString();
    }
    
    public void writeBodyPart(OutputStream out) throws java.io.IOException {
        // Write the Header
        this.writeBodyPartHeader(out);
        
        // Write the content
        this.writeBodyPartContent(out);
    }
    
    public void writeBodyPartContent(OutputStream out) 
        throws java.io.IOException {
        // Write content
        IOUtil.copy(this.getContentStream(), out);
    }
    
    public void writeBodyPartHeader(OutputStream out) 
        throws java.io.IOException {
        // Write the headers
        OutputStreamWriter osWriter = new OutputStreamWriter(out);
        PrintWriter printWriter = new PrintWriter(osWriter);
        Iterator i = this.getHeaders();

        while (i.hasNext()) {
            HTTPHeader h = (HTTPHeader) i.next();
            h.write(printWriter);
            printWriter.write(new String(HTTPConstants.CRLF));
        }

        // Each header already ended with its own CRLF, so this second one forms the empty line
        // that closes the header block.
        printWriter.write(new String(HTTPConstants.CRLF));
        printWriter.flush();
        // Both writers are flushed but not closed, so the content can follow on the same stream.
        osWriter.flush();        
    }
}
