package com.obveza.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Decodes Base64 text read from the wrapped stream into bytes. Characters outside the alphabet are
 * dropped before decoding, so line breaks may fall anywhere. Decoding stops at the first chunk
 * that holds '=' padding; input after it is never read.
 */
public class Base64InputStream extends FilterInputStream{

    /**
     * 1368 is 342 four-character chunks, which decode to exactly the 1026 bytes of the decoded
     * buffer.
     */
    private static final int ENCODED_BYTES_BUFFER_SIZE = 1368;
    //Encoding/Decoding states.
    private boolean myEndOfStream = false;
    private boolean myClosed = false;
    
    //Encoded bytes input buffer. This input buffer is used so that the number of 
	//'reads' off the underlying stream can be minimised, thereby improving performance.
    //It holds the Base64 values (0-64) of the characters read, with unrecognised characters removed.
    private byte[] myEncodedBytesBuffer = new byte[ENCODED_BYTES_BUFFER_SIZE];
    //Number of bytes available for decoding in the input buffer.
    private int myEncodedBytesAvailable = 0;
    //Position of the next byte to decode.
    private int myNextEncodedByteToDecode = 0;
    //Position of the last byte inserted into the encoded bytes buffer, or -1 if the buffer is currently empty.
    private int myLastEncodedByte = -1;
    //Space remaining in the encoded input buffer for extra bytes to be inserted. Equal to the size of the buffer
    //minus the number of bytes it currently holds.
    private int mySpareEncodedBytesBufferSpace = ENCODED_BYTES_BUFFER_SIZE;
      
    /**
     * 342 chunks times 3 bytes; fillDecodedBytesBuffer stops once fewer than 3 bytes of space
     * remain.
     */
    private static final int DECODED_BYTES_BUFFER_SIZE = 1026;
    //Decoded bytes output buffer. This buffer is needed because it may contain more bytes
    //than can be accommodated in the output read array. Its size is the decoded size of a
    //full encoded bytes buffer (3 bytes for every 4 encoded bytes).
    private byte[] myDecodedBytesBuffer = new byte[DECODED_BYTES_BUFFER_SIZE];
    //Number of bytes available for reading in the output buffer.
    private int myDecodedBytesAvailable = 0;
    //Position of the next byte to return.
    private int myNextDecodedByteToReturn = 0;
    //Position of the last byte inserted into the decoded bytes buffer, or -1 if the buffer is currently empty.
    private int myLastDecodedByte = -1;
    //Space remaining in the decoded input buffer for extra bytes to be inserted. Equal to the size of the buffer
    //minus the number of bytes it currently holds.
    private int mySpareDecodedBytesBufferSpace = DECODED_BYTES_BUFFER_SIZE;
    
    /**
     * Constructs a new Base64 input stream which decodes the contents of the wrapped stream.
     * Characters which are not part of the Base64 alphabet are ignored.
     * @param inputStream the input stream to wrap
     */
    public Base64InputStream(InputStream inputStream){
    	super(inputStream);
    }

    /**
     * The mask turns the signed byte into 0-255, so a decoded 0xFF is returned as 255 and is not
     * confused with -1 for end of stream.
     */
    public int read() throws IOException {
        byte[] readBuffer = new byte[1];
        return (read(readBuffer, 0, 1) == -1)? -1 : (readBuffer[0] & 0xFF);
    }


    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }


    /**
     * Blocks for input only until some decoded bytes are obtained. After that it decodes only
     * input the wrapped stream reports as available and returns what it has. Returns -1 only when
     * no byte was copied.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        if(myClosed){
            throw new IOException("Stream closed!");
        }
        if(myEndOfStream && (myDecodedBytesAvailable <= 0)){
            return -1;
        }
        int bytesReturned = 0;
        boolean moreInputAvailable = true;
        boolean blockForInput = true;
        while((len > 0) && ((myDecodedBytesAvailable > 0) || moreInputAvailable)){
        	if(myDecodedBytesAvailable > 0){
            	int bytesToTransfer = (myDecodedBytesAvailable < len)? myDecodedBytesAvailable : len;
            	copyDecodedBytesToResultBuffer(b, off, bytesToTransfer);
            	// Once bytes have been delivered, later fills must not block, so a caller asking
            	// for more than is ready still gets a partial result.
            	blockForInput = false;
            	off = off + bytesToTransfer;
            	len = len - bytesToTransfer;
            	bytesReturned = bytesReturned + bytesToTransfer;
        	}
        	if(myEndOfStream){
        		//No more input. Finish.
        		break;
        	}
        	// The decoded buffer is empty here, because the copy above takes all of it whenever
        	// len is still positive. fillDecodedBytesBuffer relies on this when it resets the
        	// buffer.
        	if(len > 0){
        		moreInputAvailable = fillDecodedBytesBuffer(blockForInput);
        	}
        }
        return (bytesReturned == 0)? -1 : bytesReturned;
    }
    
    //The available method returns the number of decoded bytes currently available. If this is
    //called with a zero value to determine whether to block waiting for input and the stream
    //contains only part of a final 4-byte chunk then the call to read may return -1, indicating
    //that there was no input available.
    public int available(){
        return myDecodedBytesAvailable;
    }


    public void close() throws IOException {
        myClosed = true;
        in.close();
    }


    public void mark(int readlimit) {
        //no-op
    }


    public boolean markSupported() {
        return false;
    }


    public void reset() throws IOException {
        throw new IOException("Mark/Reset not supported");
    }


    /**
     * Returns fewer than n only when the end of the decoded data is reached.
     */
    public long skip(long n) throws IOException {
        if(myClosed){
            throw new IOException("Stream closed!");
        }
        //Skips decoded bytes: the wrapped stream holds encoded characters.
        long skipped = 0;
        byte[] skipBuffer = new byte[DECODED_BYTES_BUFFER_SIZE];
        while(skipped < n){
            int bytesRead = read(skipBuffer, 0, (int)Math.min(n - skipped, skipBuffer.length));
            if(bytesRead == -1){
                break;
            }
            skipped = skipped + bytesRead;
        }
        return skipped;
    }

    
    /**
     * Refills the decoded buffer from index 0, decoding whole 4-character chunks until it is
     * nearly full, padding ends the data, or no input is left without blocking. Call it only when
     * every decoded byte has been returned, since the reset discards any that remain. Returns
     * whether decodable input may remain.
     */
    private boolean fillDecodedBytesBuffer(boolean blockForInput) throws IOException {
        boolean moreInputAvailable = false;
        //Determine whether there is likely to be more input.
        if(in.available() > 0){
            //There may be more input available in the underlying stream.
            moreInputAvailable = true;
        }
        resetDecodedBytesBuffer();
        //Decode as much input as fits into the decoded bytes buffer.
        while((mySpareDecodedBytesBufferSpace >= 3) && !myEndOfStream
                && ((myEncodedBytesAvailable >= 4) || moreInputAvailable || blockForInput)){
        	while((myEncodedBytesAvailable >= 4) && (mySpareDecodedBytesBufferSpace >= 3)){
        		//Decode the next chunk of input and save it into the decoded bytes buffer.
        		decodeNextChunk();
        		blockForInput = false; //Have obtained at least one byte in the buffer.
        	}
        	if((mySpareDecodedBytesBufferSpace >= 3) && !myEndOfStream){
        		//Attempt to read more bytes from input.
        		moreInputAvailable = fillEncodedBytesBuffer(blockForInput);
        	}
        }
        
        //Report whether more input may still be decoded.
        return ((myEncodedBytesAvailable >= 4) || moreInputAvailable);
    }
    
    
    /**
     * Moves the undecoded tail to the front and then reads at most the spare space. The tail is at
     * most 3 values, because the caller has already decoded every full chunk. Unrecognised
     * characters are dropped, so the copy never stores more values than were read and cannot
     * overrun the buffer.
     */
    private boolean fillEncodedBytesBuffer(boolean blockForInput) throws IOException {
        resetEncodedBytesBuffer();
        boolean moreInputAvailable = (in.available() > 0);
        if(moreInputAvailable || blockForInput){
            byte[] inputBytes = new byte[mySpareEncodedBytesBufferSpace];
            int bytesRead = in.read(inputBytes);
            moreInputAvailable = (in.available() > 0);
            // Leftover characters that do not fill a 4-character chunk when the wrapped stream
            // ends cannot be decoded.
            if(bytesRead == -1){
                //End of the underlying stream. If the buffer was empty then this is the end of the stream.
                if(myEncodedBytesAvailable == 0){
                    //End of stream.
                    myEndOfStream = true;
                }else{
                	//Input stream probably corrupt.
                    throw new IOException("Corrupt input stream contents");
                }
            }else{
                //Copy the Base64 values of the input into myEncodedBytesBuffer, stripping out unrecognised
                //characters (line breaks etc.) as we go, so that the encoded bytes buffer can be decoded directly.
                for(int i = 0; i < bytesRead; i++){
                    byte nextEncodedByte = convertCharToBase64Value(inputBytes[i]);
                    if(nextEncodedByte != -1){
                        myEncodedBytesBuffer[++myLastEncodedByte] = nextEncodedByte;
                        myEncodedBytesAvailable++;
                        mySpareEncodedBytesBufferSpace--;
                    }
                }
            }
        }
        return moreInputAvailable;
    }
    
    
    private void copyDecodedBytesToResultBuffer(byte[] b, int off, int len){
        System.arraycopy(myDecodedBytesBuffer, myNextDecodedByteToReturn, b, off, len);
        myDecodedBytesAvailable = myDecodedBytesAvailable - len;
        myNextDecodedByteToReturn = myNextDecodedByteToReturn + len;
    }
    
    
    private void resetDecodedBytesBuffer(){
    	myNextDecodedByteToReturn = 0;
    	myLastDecodedByte = -1;
        mySpareDecodedBytesBufferSpace = DECODED_BYTES_BUFFER_SIZE;
    }
    
    
    private void resetEncodedBytesBuffer(){
        if(myEncodedBytesAvailable > 0){
            // Shifts the unconsumed values to index 0 so that all the spare space is contiguous at
            // the end.
            System.arraycopy(myEncodedBytesBuffer, myNextEncodedByteToDecode, myEncodedBytesBuffer, 0, myEncodedBytesAvailable);
        }
        myNextEncodedByteToDecode = 0;
        myLastEncodedByte = myEncodedBytesAvailable - 1;
        mySpareEncodedBytesBufferSpace = ENCODED_BYTES_BUFFER_SIZE - myEncodedBytesAvailable;
    }
    
    
    /**
     * Decodes the 4 values at myNextEncodedByteToDecode into 1 to 3 bytes. Padding at the third
     * position gives one byte and at the fourth gives two; both end the stream. The caller
     * guarantees 4 values and 3 bytes of space.
     */
    private int decodeNextChunk(){
        int decodedByteCount;
        //64 is the value for the '=' padding character.
        if(myEncodedBytesBuffer[myNextEncodedByteToDecode + 2] == 64){
            myDecodedBytesBuffer[++myLastDecodedByte] = getDecodedByte1();
            decodedByteCount = 1;
            myEndOfStream = true;
        }else{
            if(myEncodedBytesBuffer[myNextEncodedByteToDecode + 3] == 64){
                myDecodedBytesBuffer[++myLastDecodedByte] = getDecodedByte1();
                myDecodedBytesBuffer[++myLastDecodedByte] = getDecodedByte2();
                decodedByteCount = 2;
                myEndOfStream = true;
            }else{
                myDecodedBytesBuffer[++myLastDecodedByte] = getDecodedByte1();
                myDecodedBytesBuffer[++myLastDecodedByte] = getDecodedByte2();
                myDecodedBytesBuffer[++myLastDecodedByte] = getDecodedByte3();
                decodedByteCount = 3;
            }
        }
        myEncodedBytesAvailable = myEncodedBytesAvailable - 4;
        myNextEncodedByteToDecode = myNextEncodedByteToDecode + 4;
        myDecodedBytesAvailable = myDecodedBytesAvailable + decodedByteCount;
        mySpareDecodedBytesBufferSpace = mySpareDecodedBytesBufferSpace - decodedByteCount;
        return decodedByteCount;
    }
    
    /**
     * Maps an ASCII character to its Base64 value: 'A'-'Z' 0-25, 'a'-'z' 26-51, '0'-'9' 52-61, '+'
     * 62, '/' 63, '=' 64, anything else -1. Example: 'u' gives 20 + 26 = 46.
     */
    private byte convertCharToBase64Value(byte ch){
        byte result;
        if((ch >= 'A') && (ch <= 'Z')){
            result = (byte)(ch - 'A');
        }else if((ch >= 'a') && (ch <= 'z')){
            result = (byte)((ch - 'a') + 26);
        }else if((ch >= '0') && (ch <= '9')) {
            result = (byte)((ch - '0') + 52);
        }else{
            switch(ch){
                case '+':
                    result = 62;
                    break;
                case '/':
                    result = 63;
                    break;
                case '=':
                    //Report the = character by returning 64 for detection in the calling decoding method.
                    result = 64;
                    break;
                default:
                    //Unrecognised character (LF, CR, etc.). The calling method strips it from the input.
                    result = -1;
                    break;
            }
        }
        return result;
    }
    
    
    /**
     * The 6 bits of value 0 followed by the top 2 bits of value 1. For "TWFu" (19, 22, 5, 46):
     * 19<<2 | 22>>>4 = 76 | 1 = 77, 'M'. The masks make a padding value of 64 contribute zero
     * bits.
     */
    private byte getDecodedByte1(){
        return (byte)((((myEncodedBytesBuffer[myNextEncodedByteToDecode] & 63) << 2) | ((myEncodedBytesBuffer[myNextEncodedByteToDecode + 1] & 48) >>> 4)));
    }
    
    
    /**
     * Low 4 bits of value 1, then the top 4 bits of value 2. For "TWFu": 6<<4 | 5>>>2 = 96 | 1 =
     * 97, 'a'.
     */
    private byte getDecodedByte2(){
        return (byte)((((myEncodedBytesBuffer[myNextEncodedByteToDecode + 1] & 15) << 4) | ((myEncodedBytesBuffer[myNextEncodedByteToDecode + 2] & 60) >>> 2)));
    }
    
    
    /**
     * Low 2 bits of value 2, then all 6 bits of value 3. For "TWFu": 1<<6 | 46 = 110, 'n'.
     */
    private byte getDecodedByte3(){
        return (byte)((((myEncodedBytesBuffer[myNextEncodedByteToDecode + 2] & 3) << 6) | (myEncodedBytesBuffer[myNextEncodedByteToDecode + 3] & 63)));
    }
    
    /**
     * Round trip demo. It encodes a text longer than one 76-character line, then decodes it across
     * the inserted line breaks.
     */
    public static void main(String[] args){
        try{
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Base64OutputStream b64os = new Base64OutputStream(baos);
            b64os.write("This is just a crappy attempt to make the base64 encoded string longer than 76 characters so that the resulting decoding algorithm has to deal with multiple lines!!!".getBytes());
            b64os.close();
            
            System.out.println("Encoded String-");
            System.out.println(baos.toString());
            System.out.println();
            
            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
            Base64InputStream b64is = new Base64InputStream(bais);
            InputStreamReader isr = new InputStreamReader(b64is);
            BufferedReader br = new BufferedReader(isr);
            System.out.println("Decoded String-");
            String nextLine = br.readLine();
            while(nextLine != null){
                System.out.println(nextLine);
                nextLine = br.readLine();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
