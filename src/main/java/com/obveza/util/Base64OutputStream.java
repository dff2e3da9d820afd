package com.obveza.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Encodes written bytes as Base64 text for the wrapped stream, in lines of 76 characters with the
 * end of line marker between them. Bytes that do not fill a 3-byte chunk wait in the buffer until
 * finish or close.
 */
public class Base64OutputStream extends FilterOutputStream{

    /**
     * The index is the 6-bit value. The encoders only produce values 0-63, so the trailing '=' at
     * index 64 is never selected through them.
     */
    private static final byte[] ENCODING = new byte[] {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 
        'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 
        'U', 'V', 'W', 'X', 'Y', 'Z', 'a', 'b', 'c', 'd',
        'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n',
        'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x',
        'y', 'z', '0', '1', '2', '3', '4', '5', '6', '7', 
        '8', '9', '+', '/', '='};
    
    /**
     * A multiple of 3 (340 chunks), so complete chunks never straddle the buffer end. Those chunks
     * make 1360 characters, more than ENCODED_BYTES_BUFFER_SIZE, so encodeNextChunk flushes part
     * way through.
     */
    private static final int UNENCODED_BYTES_BUFFER_SIZE = 1020;
	/**
	 * 256 chunks of 4 characters. encodeNextChunk flushes when fewer than 4 places remain.
	 */
	private static final int ENCODED_BYTES_BUFFER_SIZE = 1024;
	private static final String DEFAULT_END_OF_LINE_MARKER = "\r\n";
    
    private final PrintStream myPrintStream;
    private boolean myStreamClosed;
    
    //Unencoded bytes input buffer. This input buffer is used so that the number of 
	//'writes' to the underlying stream can be minimised, thereby improving performance.
    private final byte[] myUnencodedBytesBuffer;
    //Position of the next byte to encode.
    private int myNextUnencodedByte;
    //Position of the last byte inserted into the unencoded bytes buffer.
    private int myLastUnencodedByte;
    //Number of bytes available for encoding in the input buffer.
    private int myRemainingUnencodedBytes;
    //Space remaining in the input buffer for extra bytes to be inserted into the buffer.
    private int mySpareUnencodedBytesBufferSpace;
    
    //Encoded bytes output buffer. Its contents are written to the output stream
    //in lines of 76 characters.
	private final byte[] myEncodedBytesBuffer;
    //Position of the next byte to send to the output stream.
    private int myNextEncodedByteToSend; 
    //Position of the last byte inserted into the encoded bytes buffer, or -1 if the buffer is currently empty.
    private int myLastEncodedByte;
    //Number of bytes available for writing to the output stream.
    private int myRemainingEncodedBytes;
    //Space remaining in the encoded bytes buffer for extra bytes to be inserted.
    private int mySpareEncodedBytesBufferSpace;
    //Counter to keep track of how many bytes have been written to the output stream 
    //since the last end of line marker.
	private int myCurrentLineBytesSent;
	
	//End of line marker to be inserted after every 76 characters.
	private final String myEndOfLineMarker;
    
    //See isQuirksMode() documentation.
    private boolean myQuirksMode;
    
    
    public Base64OutputStream(OutputStream outputStream){
    	this(outputStream, DEFAULT_END_OF_LINE_MARKER);
    }
    
    
    public Base64OutputStream(OutputStream outputStream, String endOfLineMarker){
        // All output goes through myPrintStream, not the inherited out field, which stays null.
        // The PrintStream hides I/O errors, and flush reports them through checkError.
        super(null);
        
    	myPrintStream = new PrintStream(outputStream);
    	myUnencodedBytesBuffer = new byte[UNENCODED_BYTES_BUFFER_SIZE];
		myEncodedBytesBuffer = new byte[ENCODED_BYTES_BUFFER_SIZE];
        myNextUnencodedByte = 0;
        myLastUnencodedByte = -1;
        myRemainingUnencodedBytes = 0;
        mySpareUnencodedBytesBufferSpace = UNENCODED_BYTES_BUFFER_SIZE;
        myNextEncodedByteToSend = 0;
        myLastEncodedByte = -1;
        myRemainingEncodedBytes = 0;
        mySpareEncodedBytesBufferSpace = ENCODED_BYTES_BUFFER_SIZE;
        myCurrentLineBytesSent = 0;
        myStreamClosed = false;
        myEndOfLineMarker = endOfLineMarker;
        myQuirksMode = false;
    }

    
    /**
     * Method to determine whether the Base64 encoding algorithm runs in Quirks mode or not. When
     * it is not running in Quirks mode, a final chunk of fewer than 3 bytes is padded with zero bytes
     * before it is encoded. In Quirks mode the padding positions are left with whatever the buffer
     * already contains.<br>
     * <br>
     * In both cases the '=' and '==' patterns are inserted when 2 or 1 bytes (respectively)
     * remain at the end of the stream.<br>
     * @return Indicates whether the encoding will be performed in quirks mode.
     */
    public boolean isQuirksMode(){
        return myQuirksMode;
    }
    
    
    /**
     * Method to set whether the Base64 encoding algorithm runs in Quirks mode or not. When
     * it is not running in Quirks mode, a final chunk of fewer than 3 bytes is padded with zero bytes
     * before it is encoded. In Quirks mode the padding positions are left with whatever the buffer
     * already contains.<br>
     * <br>
     * In both cases the '=' and '==' patterns are inserted when 2 or 1 bytes (respectively)
     * remain at the end of the stream.<br>
     * @param quirksMode Indicates whether the encoding should be performed in quirks mode.
     */
    public void setQuirksMode(boolean quirksMode){
        myQuirksMode = quirksMode;
    }
    
    
    public void write(int b) throws IOException {
        byte[] bytes = new byte[1];
        bytes[0] = (byte)b;
        write(bytes, 0, 1);
    }


    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }


    /**
     * Copies input in pieces no larger than the spare buffer space and encodes each piece at once.
     * When it returns, only 0 to 2 bytes remain buffered.
     */
    public void write(byte[] b, int off, int len) throws IOException {
        if(myStreamClosed){
            throw new IOException("Stream closed!");
        }
        int nextInputByte = off;
        int remainingInputBytes = len;
        while(remainingInputBytes > 0){
            int nextCopySize = (remainingInputBytes <= mySpareUnencodedBytesBufferSpace)? remainingInputBytes : mySpareUnencodedBytesBufferSpace;
            System.arraycopy(b, nextInputByte, myUnencodedBytesBuffer, myLastUnencodedByte + 1, nextCopySize);
            myRemainingUnencodedBytes = myRemainingUnencodedBytes + nextCopySize;
            myLastUnencodedByte = myLastUnencodedByte + nextCopySize;
            mySpareUnencodedBytesBufferSpace = mySpareUnencodedBytesBufferSpace - nextCopySize;
            nextInputByte = nextInputByte + nextCopySize;
            remainingInputBytes = remainingInputBytes - nextCopySize;
            encodeBytes();
        }
    }
    
    
    /**
     * Writes out only whole encoded chunks. A trailing 1 or 2 bytes stay unencoded until finish,
     * so a mid-stream flush never inserts padding.
     */
    public void flush() throws IOException {
    	if(myStreamClosed){
            throw new IOException("Stream closed!");
    	}
        //Flush all remaining encoded bytes to the stream.
        flushEncodedBytesBuffer();
        //Send all remaining buffered bytes to the underlying stream.
        myPrintStream.flush();
        //The print stream keeps the errors of the underlying stream to itself.
        if(myPrintStream.checkError()){
            throw new IOException("Writing to the underlying stream failed");
        }
    }
   
    
    /**
     * Method intended to encode the remaining 2 or fewer bytes along with any required padding
     * characters and flush them to the underlying stream. Resets buffers and counters so that the
     * stream can be reused after this call.
     * @throws IOException Thrown if an I/O error occurs.
     */
    public void finish() throws IOException {
        // Example: after 4 bytes are written, 1 remains here and becomes two characters plus "==".
        if(myRemainingUnencodedBytes > 0){
        	int remainingBytes = myRemainingUnencodedBytes;
        	//Not quirks mode. Zero the rest of the final 3-byte chunk so that the
        	//encoding algorithm can proceed.
        	if(!myQuirksMode){
        		// Past the data these indices still hold bytes from earlier chunks; zeroing them
        		// keeps the low bits of the last real character zero. In quirks mode those stale
        		// bits are encoded.
        		for(int i = remainingBytes; i < 3; i++){
        			myUnencodedBytesBuffer[myNextUnencodedByte + i] = 0;
        		}
        	}
            encodeNextChunk();
        	// remainingBytes is saved first because encodeNextChunk takes 3 off
        	// myRemainingUnencodedBytes, leaving it negative until the reset below.
        	switch(remainingBytes){
        	case 1:
                //One real byte only fills the first two encoded characters, so the last two become '=='.
                //With two real bytes only the last encoded character becomes '='.
        		myEncodedBytesBuffer[myLastEncodedByte - 1] = '=';
        		myEncodedBytesBuffer[myLastEncodedByte] = '=';
        		break;
        	case 2:
        		myEncodedBytesBuffer[myLastEncodedByte] = '=';
        		break;
        	default:
        		break;
        	}
        }
        //Flush the buffer.
        flush();
        
        //Reset the encoding/decoding buffers and state.
        myNextUnencodedByte = 0;
        myLastUnencodedByte = -1;
        myRemainingUnencodedBytes = 0;
        mySpareUnencodedBytesBufferSpace = UNENCODED_BYTES_BUFFER_SIZE;
        myNextEncodedByteToSend = 0;
        myLastEncodedByte = -1;
        myRemainingEncodedBytes = 0;
        mySpareEncodedBytesBufferSpace = ENCODED_BYTES_BUFFER_SIZE;
        myCurrentLineBytesSent = 0;
    }


    /**
     * finish runs first so that the final partial chunk and its padding reach the wrapped stream.
     * myStreamClosed is set only after both calls succeed.
     */
    public void close() throws IOException {
    	//Closing again does nothing.
    	if(myStreamClosed){
    		return;
    	}
    	//Finish.
    	finish();
        //Close underlying stream.
        myPrintStream.close();
        //Mark this stream as closed.
        myStreamClosed = true;
    }
    
    
    /**
     * Leaves 0 to 2 bytes, moved to the start of the buffer.
     */
    public void encodeBytes() throws IOException{
        //Converts all complete 3-byte chunks of the buffered bytes into base64 characters in the
        //encoded bytes buffer.
        while(myRemainingUnencodedBytes >= 3){
        	encodeNextChunk();
        }
        //Set the buffer pointer to the position of the remaining bytes.
        resetUnencodedBytesBuffer();
    }
    
    
    /**
     * Encodes the 3 bytes at myNextUnencodedByte into 4 characters, flushing first if they would
     * not fit. Callers supply 3 readable bytes; finish zero-fills the gap unless quirks mode is
     * on.
     */
    private void encodeNextChunk(){
        if(mySpareEncodedBytesBufferSpace < 4){
            //Flush the encoded bytes buffer to the underlying stream if required.
            flushEncodedBytesBuffer();
        }
        myEncodedBytesBuffer[++myLastEncodedByte] = getEncodedByte1(myUnencodedBytesBuffer, myNextUnencodedByte);
        myEncodedBytesBuffer[++myLastEncodedByte] = getEncodedByte2(myUnencodedBytesBuffer, myNextUnencodedByte);
        myEncodedBytesBuffer[++myLastEncodedByte] = getEncodedByte3(myUnencodedBytesBuffer, myNextUnencodedByte);
        myEncodedBytesBuffer[++myLastEncodedByte] = getEncodedByte4(myUnencodedBytesBuffer, myNextUnencodedByte);
        myRemainingEncodedBytes = myRemainingEncodedBytes + 4;
        mySpareEncodedBytesBufferSpace = mySpareEncodedBytesBufferSpace - 4;
        myNextUnencodedByte = myNextUnencodedByte + 3;
        myRemainingUnencodedBytes = myRemainingUnencodedBytes - 3;
    }
    
    
    private void resetUnencodedBytesBuffer(){
        if(myRemainingUnencodedBytes > 0){
            System.arraycopy(myUnencodedBytesBuffer, myNextUnencodedByte, myUnencodedBytesBuffer, 0, myRemainingUnencodedBytes);
        }
        myNextUnencodedByte = 0;
        myLastUnencodedByte = myRemainingUnencodedBytes - 1;
        mySpareUnencodedBytesBufferSpace = UNENCODED_BYTES_BUFFER_SIZE - myRemainingUnencodedBytes;
    }
    
    
    /**
     * Sends everything encoded, writing the marker when a line reaches 76 characters. The marker
     * is written only when more characters follow, so the output never ends with one. Line length
     * carries across calls in myCurrentLineBytesSent.
     */
    private void flushEncodedBytesBuffer(){
        while(myRemainingEncodedBytes > 0){
            writeNextLineToOutputStream();
            if((myRemainingEncodedBytes > 0) && (myCurrentLineBytesSent >= 76)){
                //End of line.
            	myPrintStream.print(myEndOfLineMarker);
                myCurrentLineBytesSent = 0;
            }
        }
        //Reset indices to indicate that the entire encoded bytes buffer is now available again.
        myNextEncodedByteToSend = 0;
        myLastEncodedByte = -1; //This will mean that there are no 'stored' bytes within myEncodedBytesBuffer,
        						//but it will still be able to accommodate a full buffer's worth of encoded input
        						//bytes.
        mySpareEncodedBytesBufferSpace = ENCODED_BYTES_BUFFER_SIZE;
    }

    
    private void writeNextLineToOutputStream(){
        // Example: with 70 characters already on the line and 100 waiting, 6 are sent to complete
        // the line.
        int currentLineBytesRemaining = 76 - myCurrentLineBytesSent;
        int bytesToSend = (currentLineBytesRemaining <= myRemainingEncodedBytes)? currentLineBytesRemaining : myRemainingEncodedBytes;
        myPrintStream.write(myEncodedBytesBuffer, myNextEncodedByteToSend, bytesToSend);
        myNextEncodedByteToSend = myNextEncodedByteToSend + bytesToSend;
        myRemainingEncodedBytes = myRemainingEncodedBytes - bytesToSend;
        myCurrentLineBytesSent = myCurrentLineBytesSent + bytesToSend;
    }

    
    /**
     * For "Man" (77, 97, 110): 77>>>2 = 19, 'T'.
     */
    private byte getEncodedByte1(byte[] buf, int off){
        //Get the top 6 bits from the first byte.
        int rawByte =  (buf[off] & 0xFC) >>> 2;
        byte result = ENCODING[rawByte];
        return result;
    }

    
    /**
     * For "Man": (77&3)<<4 | 97>>>4 = 16 | 6 = 22, 'W'.
     */
    private byte getEncodedByte2(byte[] buf, int off){
        //Get the bottom 2 bits of the first byte (1) and add the top 4 bits of the second byte (2).
        int rawByte =  ((buf[off] & 0x03) << 4) | ((buf[off + 1] & 0xF0) >>> 4);
        byte result = ENCODING[rawByte];
        return result;
    }

    
    /**
     * For "Man": (97&15)<<2 | 110>>>6 = 4 | 1 = 5, 'F'.
     */
    private byte getEncodedByte3(byte[] buf, int off){
        //Get the bottom 4 bits of the second byte (2) and add the top 2 bits of the third byte.
        int rawByte =  ((buf[off + 1] & 0x0F) << 2) | ((buf[off + 2] & 0xC0) >>> 6);
        byte result = ENCODING[rawByte];
        return result;
    }

    
    /**
     * For "Man": 110&63 = 46, 'u'.
     */
    private byte getEncodedByte4(byte[] buf, int off){
        //Get the bottom 6 bits of the third byte 
        int rawByte =  buf[off + 2] & 0x3F;
        byte result = ENCODING[rawByte];
        return result;
    }
    
    
    /**
     * Demo: flushing after each short write shows partial chunks being held back and line breaks
     * continuing across flushes.
     */
    public static void main(String[] args){
        try{
            //Test code to print to the console.
            Base64OutputStream b64as = new Base64OutputStream(System.out);
            
            b64as.write("This ".getBytes());
            b64as.flush();
            b64as.write("is ".getBytes());
            b64as.flush();
            b64as.write("just ".getBytes());
            b64as.flush();
            b64as.write("a ".getBytes());
            b64as.flush();
            b64as.write("crappy attempt to make the base 64 encoded string longer than a single line to check that the multiple line functionality is working correctly!!!!!!!!!!!!!!!".getBytes());
            b64as.flush();
            
            b64as.close();
        }catch(Exception e){
            e.printStackTrace();
        }
        
    }
}
