package com.obveza.core.net;

import com.obveza.util.IOUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MIMEReader extends HTTPMessageReader {
    private byte[] myBoundary;
    private boolean myMessageFinished = false;
    
    public MIMEReader(InputStream in) {
        this(null,in);
    }
    
    public MIMEReader(String boundary, InputStream in) {
        // Reading pushes bytes back and scans ahead, so a stream that is not already buffered or
        // byte-array based is wrapped in a BufferedInputStream.
        super(!((in instanceof BufferedInputStream) ||
            (in instanceof ByteArrayInputStream)) 
            ? new BufferedInputStream(in, IOUtil.BUFFER_SIZE) :
            in);

        // Prepare the boundary
        if (boundary != null) {
            // The stored boundary always carries the leading '--' as it appears on the wire;
            // getBoundary strips it again.
            boundary = "--" + boundary;
            myBoundary = boundary.getBytes();
        }
        else {
            myBoundary = null;
        }
    }

    /**
     * Only valid once the boundary is known, either from the constructor or from the first
     * readPart.
     */
    public byte[] getBoundary() {
        byte[] returnBoundary = new byte[myBoundary.length-2];
        
        System.arraycopy(myBoundary, 2, returnBoundary, 0, 
            myBoundary.length-2);
        
        return returnBoundary;
    }
    
    public HTTPMessage createMessage() {
        // Return the message
        return new MIMEBodyPart();
    }
    
    public void readStartLine(HTTPMessage message) throws IOException {
        // Purposely empty implementation.      
    }
    
    public MIMEBodyPart readPart() throws IOException {
        return readPart(true);
    }
    
    /**
     * Returns null after the closing boundary or at end of stream, and on every later call.
     */
    public MIMEBodyPart readPart(boolean readBody) throws IOException {
        // If the message is finished return null  
        if (myMessageFinished) {
            return null;
        }
        
        // If this is the first boundary we have read.
        if (myBoundary == null) {
            // Read the input stream for the first boundary ensuring that it does
            // not have any bytes before it.
            String boundary = null;
            
            // Lines before the first line starting with '--' are skipped, and that line is taken
            // as the boundary.
            do {
                boundary = readLine();
            }
            while (boundary != null && !boundary.startsWith("--"));
            
            if (boundary == null) {
                throw new IOException("Could not find MIME boundary!");
            }
            else {
                // Store bytes
                myBoundary = boundary.getBytes();
            }    
            
            // Push back the CRLF that follows the boundary line
            this.unread(HTTPConstants.LF);
            // readLine consumed the line ending. Pushing back LF and then CR makes CR the next
            // byte, so the two bytes checked below are the same as after later boundaries.
            this.unread(HTTPConstants.CR);
        }
        else {
            // Skips anything left of the previous body, up to and past the boundary.
            readUntil(myBoundary);
        }
        
        int byte1 = this.read();
        int byte2 = this.read();
        
        // Two dashes right after the boundary mark the closing boundary. Otherwise the two bytes
        // read are the line ending after the boundary line.
        if( (byte1 == 45 && byte2 == 45) || byte1 == -1) {
            // Reached the finishing boundary 
            myMessageFinished = true;
            
            // Exit
            return null;
        }

        MIMEBodyPart message = new MIMEBodyPart();
        
        // Read the headers.
        readHeaders(message);
        
        // If the caller wants us to read the body, then read the body up to 
        // the next and unread.  Otherwise setup the returned message to 
        // request the remaining data from the actual input stream.
        if (readBody) {
            readBody(message);
        }
        else {
            // The body stream reads from this reader itself, sharing its position with later
            // readPart calls.
            MIMEBodyInputStream bodyInput = new MIMEBodyInputStream(this);
            message.setContent(bodyInput);
        }
        
        // Return the message
        return message;
    }
    
    /**
     * readUntil consumes the boundary, so it is pushed back for the next readPart.
     */
    private void readBody(MIMEBodyPart message) throws IOException {
        // Read the body up to the next boundary
        byte[] data = readUntil(myBoundary);
        
        // Unread the next boundary
        this.unread(myBoundary);
        
        // Cut off the CRLF that appears before the boundary
        int size = data.length;
        
        // The CRLF before a boundary belongs to the delimiter and is dropped: hello CR LF --abc
        // gives hello.
        if (size >= 2 && 
            data[size-2] == HTTPConstants.CR && 
            data[size-1] == HTTPConstants.LF) {
            byte[] tempData = new byte[size-2];
            System.arraycopy(data, 0, tempData, 0, size-2);
            data = tempData;
        }
        
        // Set the content
        message.setContent(data);       
    }
    
    /**
     * Gets a parameter from a Content-Type Header, such as Content-Type:
     * multipart/form-data; boundary=xxxxx.  This method is intended to
     * be used more generically then with the above example, but typically
     * would be used in a manner similar to the example above.
     */
    public static String getContentTypeParameter(String contentType, 
        String parameterName) {
        // Returns null when the name is absent, and the name match is case-sensitive. For text;
        // boundary="a b"; x=1 the value is a b, and for text; boundary=xyz; x=1 it is xyz. An
        // unclosed quote is dropped and the value runs to the next semicolon.
        String parameter = null;
        parameterName = parameterName + "=";
        
        // Try to find the index of the parameter name
        int startIndex = contentType.indexOf(parameterName);
        
        if (startIndex != -1) {
            // Crop what we actually need
            parameter = contentType.substring(startIndex +
                parameterName.length());
            parameter = parameter.trim();
            
            // Check if the first character (after trim) is a quote, then 
            // take the value upto the next quote.  Otherwise take
            // the value up to the first semicolon.
            if (parameter.startsWith("\"")) {
                int quoteIndex = parameter.indexOf("\"", 1);
                
                if (quoteIndex != -1) {
                    parameter = parameter.substring(1, quoteIndex);
                    parameter = parameter.trim();
                    return parameter;
                }
                else {
                    // Chop off the first quote.
                    parameter = parameter.substring(1);
                }
            }
            
            // Cut off at the start of the next parameter
            int semiColonIndex = parameter.indexOf(";");
            
            if (semiColonIndex != -1) {
                parameter = parameter.substring(0, semiColonIndex);
            }
        }
        
        return parameter;
    }
    
    /**
     * Prints the content of each part of the file named by the first argument.
     */
    public static void main(String[] args) throws Exception {
        MIMEReader reader = new MIMEReader(new FileInputStream(args[0]));
        
        MIMEBodyPart part = null;
        
        while ((part = reader.readPart(false)) != null) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            
            // Copy the content
            InputStream in = part.getContentStream();
            IOUtil.copy(in, buffer);
            in.close();
            
           System.out.println("Content " + buffer.toString());
        }
    }
}
