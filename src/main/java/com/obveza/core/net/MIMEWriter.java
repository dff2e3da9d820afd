package com.obveza.core.net;

import com.obveza.util.Base64OutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MIMEWriter extends FilterOutputStream{
    private byte[] myBoundary;
    private boolean myFirstPart = true;
    
    public MIMEWriter(OutputStream out) throws IOException {
        this(out, null);
    }
    
    public MIMEWriter(OutputStream out, byte[] boundary) throws IOException {
        super(out);

        if (boundary == null) {
            boundary = generateBoundary();
        }

        // Stored with the leading '--' so it can be written exactly as it goes on the wire.
        myBoundary = new byte[boundary.length+2];
        myBoundary[0] = 45;
        myBoundary[1] = 45;
        System.arraycopy(boundary, 0, myBoundary, 2, boundary.length);
    }
    
    public byte[] getBoundary() {
        byte[] returnBoundary = new byte[myBoundary.length-2];
        
        System.arraycopy(myBoundary, 2, returnBoundary, 0, 
            myBoundary.length-2);
        
        return returnBoundary;
    }

    /**
     * Leaves the content unterminated; the next part or finish writes the line ending.
     */
    public void writePart(MIMEBodyPart part) throws IOException {
        writePartHeader(part);
        part.writeBodyPartContent(this);
    }
    
    public void writePartHeader(MIMEBodyPart part) throws IOException {
        // The CRLF before each later boundary belongs to the delimiter, so parts carry no trailing
        // line ending, and the reader strips this CRLF back off.
        if (myFirstPart) {
            myFirstPart = false;
        }
        else {
            // Seperate parts with a CRLF before the boundary
            write(HTTPConstants.CRLF);
        }
        
        write(myBoundary);
        write(HTTPConstants.CRLF);
        
        part.writeBodyPartHeader(this);   
    }
    
    /**
     * Writes the closing delimiter CRLF --boundary-- CRLF, which tells a reader that no parts
     * follow.
     */
    public void finish() throws IOException {
        write(HTTPConstants.CRLF);
        write(myBoundary);
        write('-');
        write('-');
        write(HTTPConstants.CRLF);
    }

    /**
     * Generate a random boundary.  We are satisfied that calling this method
     * twice from the same machine will not generate the same boundary as the
     * combination of the random number and time millis result in an extremely
     * low probability of the boundary being the same.
     * 
     * Generate a boundary string using: Base64(long) plus "-" plus Base64(double)
     * plus "-" plus Base64(UTF).
     */
    public static byte[] generateBoundary() throws IOException {
        // Each value is finished as its own base64 segment before its dash is written straight to
        // out, so the dashes are never encoded.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Base64OutputStream base64Out = new Base64OutputStream(out);
        DataOutputStream dataOut = new DataOutputStream(base64Out);
        
        // Write Time
        dataOut.writeLong(System.currentTimeMillis());
        dataOut.flush();
        base64Out.finish();
        out.write('-');
        
        // Write Random Number
        dataOut.writeDouble(Math.random());
        dataOut.flush();
        base64Out.finish();
        out.write('-');
        
        // Write String
        dataOut.writeUTF("Long live Examplecorp!!");
        dataOut.flush();
        base64Out.finish();
        
        // Get the ASCII bytes for this data
        byte[] boundaryBytes = out.toByteArray();
        
        // Place the valid bytes in a string buffer
        StringBuffer boundary = new StringBuffer();
        
        // Base64 can produce '+', '/' and '=', which are dropped. Only letters, digits and '-'
        // remain, so the length of the result can vary.
        for (int i=0; i < boundaryBytes.length; i++) {
            if ((boundaryBytes[i] >= 65 && boundaryBytes[i] <= 90) || // Upper
                (boundaryBytes[i] >= 97 && boundaryBytes[i] <= 122) || // Lower
                (boundaryBytes[i] >= 48 && boundaryBytes[i] <= 57) || // Numeric
                boundaryBytes[i] == 45) { // Dash
                boundary.append((char)boundaryBytes[i]);
            }
        }

        return boundary.toString().getBytes("US-ASCII");
    }
}
