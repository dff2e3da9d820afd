/*
 * Static helpers for moving data between streams and readers: buffered copy loops with an optional
 * length limit, readers that gather all input into memory and replay it, a zip-open check, and
 * big-endian and packed-decimal (BCD) encoders. The copy variants share BUFFER_SIZE and hold the
 * monitors of both endpoints, input first, for the whole transfer. readBCD relies on readFully to
 * get every byte before decoding. A limit of -1 means copy to the end.
 */
package com.obveza.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class IOUtil {
	
	/** Hex String conversion mapping */
	private static final char[] theHexDigitCharacters = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
	
	/*
	 ***************************************************************************************************************************************************************
	 * Copy data streams
	 ***************************************************************************************************************************************************************
	 */
	
	/**
	 * Standard buffer size used for all Streams and Readers/Writers
	 */
	public static final int BUFFER_SIZE = 8192;
	
	/**
	 * Copies at most limit characters, shrinking the last read so the total never exceeds it; e.g.
	 * limit 10000 reads 8192, then 1808. It then flushes out.
	 */
	public static long copy(Reader in, Writer out, long limit) throws IOException {
		if (limit == -1) {
			return copy(in, out);
		}
		char[] buf = new char[BUFFER_SIZE];
		int len = 0;
		long copied = 0;
		int readSize = BUFFER_SIZE;
		boolean reading = true;
		synchronized (in) {
			synchronized (out) {
				while (reading) {
					readSize = BUFFER_SIZE;
					if (copied + BUFFER_SIZE > limit) {
						readSize = (int) (limit - copied);
					}
					len = in.read(buf, 0, readSize);
					if (len >= 0) {
						out.write(buf, 0, len);
						copied += len;
					}
					// A read of 0 ends the loop here, unlike the unlimited copy, which keeps
					// reading until -1; a limit of 0 asks for a zero-length read and so stops at
					// once.
					reading = (len <= 0 || copied == limit) ? false : true;
				}
				out.flush();
			}
		}
		return copied;
	}

	/**
	 * Reads until end of stream (-1); zero-length reads write nothing but keep the loop going, and
	 * the returned count is the total characters written.
	 */
	public static long copy(Reader in, Writer out) throws IOException {
		char[] buf = new char[BUFFER_SIZE];
		int len = 0;
		long copied = 0;
		synchronized (in) {
			synchronized (out) {
				while ((len = in.read(buf)) >= 0) {
					if (len > 0) {
						out.write(buf, 0, len);
					}
					copied += len;
				}
				out.flush();
			}
		}
		return copied;
	}

	/**
	 * Byte counterpart of the unlimited character copy: it runs to -1, flushes and returns the
	 * byte count.
	 */
	public static long copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[BUFFER_SIZE]; 
		int len = 0;
		long copied = 0;
		synchronized (in) {
			synchronized (out) {
				while ((len = in.read(buf)) >= 0 ) {
					if (len > 0) {
						out.write(buf, 0, len);
					}
					copied += len;
				} 
				out.flush();
			}
		}
		return copied;
	}

	/**
	 * Byte counterpart of the limited character copy, with the same read shrinking and stop rules.
	 */
	public static long copy(InputStream in, OutputStream out, long limit) throws IOException {
		if (limit == -1) {
			return copy(in, out);
		}
		byte[] buf = new byte[BUFFER_SIZE]; 
		int len = 0;
		long copied = 0;
		int readSize = BUFFER_SIZE;
		boolean reading = true;
		synchronized (in) {
			synchronized (out) {
				while (reading) {
					readSize = BUFFER_SIZE;
					if (copied + BUFFER_SIZE > limit) {
						readSize = (int) (limit - copied);
					}
					len = in.read(buf, 0, readSize);
					if (len >= 0) {
						out.write(buf, 0, len);
						copied += len;
					}
					reading = (len <= 0 || copied == limit) ? false : true;
				}
				out.flush();
			}
		}
		return copied;
	}
	
	/**
	 * DataOutput has no flush, so unlike the other copies this one leaves flushing to the caller.
	 */
	public static long copy(InputStream in, DataOutput out, long limit) throws IOException {
		byte[] buf = new byte[BUFFER_SIZE]; 
		int len = 0;
		long copied = 0;
		int readSize = BUFFER_SIZE;
		boolean reading = true;
		synchronized (in) {
			synchronized (out) {
				while (reading) {
					readSize = BUFFER_SIZE;
					// A limit of -1 copies all, as in the other copy methods
					if (limit != -1 && copied + BUFFER_SIZE > limit) {
						readSize = (int) (limit - copied);
					}
					len = in.read(buf, 0, readSize);
					if (len >= 0) {
						out.write(buf, 0, len);
						copied += len;
					}
					// With limit -1, copied never equals it, so only end of stream or a
					// zero-length read stops the loop.
					reading = (len <= 0 || copied == limit) ? false : true;
				}
			}
		}
		return copied;
	}

	public static long copy(byte[] in, Writer out) throws IOException {
		// InputStreamReader without a charset decodes the bytes with the platform default charset.
		return copy(new InputStreamReader(new ByteArrayInputStream(in)), out);
	}

	/*
	 ***************************************************************************************************************************************************************
	 * Read data streams into buffers
	 ***************************************************************************************************************************************************************
	 */
	
	public static char[] readCharArray(Reader in) throws IOException {
		// Holds the reader's entire content in memory before returning.
		CharArrayWriter caw = new CharArrayWriter();
		copy(in, caw);
		return caw.toCharArray();
	}


	public static byte[] readByteArray(Reader in, int limit) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The limit counts characters read, not bytes written: the writer encodes them in the
		// platform default charset, so multi-byte characters make the array longer than the limit.
		// copy flushes the writer, which pushes the encoded bytes into baos before toByteArray.
		copy(in, new OutputStreamWriter(baos), limit);
		return baos.toByteArray();
	}
	
	public static byte[] readByteArray(Reader in) throws IOException {
	 return readByteArray(in, -1);
	}

	
	/*
	 ***************************************************************************************************************************************************************
	 * Copy and duplicate streams of data
	 ***************************************************************************************************************************************************************
	 */
	
	public static Reader duplicate(Reader in, Writer out) throws IOException {
		char[] buf = null;
		synchronized (out) {
			// The whole input is read before anything is written, so the returned reader replays
			// exactly what out received.
			buf = readCharArray(in);
			out.write(buf);
			out.flush();
		}
		return new CharArrayReader(buf);
	}


	public static Reader duplicate(Reader in, Writer out, Writer out2) throws IOException {
		char[] buf = null;
		// Only out's monitor is held while both writers receive the same characters.
		synchronized (out) {
			buf = readCharArray(in);
			out.write(buf);
			out.flush();
			out2.write(buf);
			out2.flush();
		}
		return new CharArrayReader(buf);
	}
	
	
	/*
	 ***************************************************************************************************************************************************************
	 * Checks on archive data
	 ***************************************************************************************************************************************************************
	 */

	public static boolean isArchive(File file) {
		boolean isArchive = true;
		ZipFile zipFile = null;
		try {
			// True exactly when the file opens as a zip; it is closed again right away, and any
			// failure to open yields false.
			zipFile = new ZipFile(file);
		} catch (ZipException zipCurrupted) {
			isArchive = false;
		} catch (IOException anyIOError) {
			isArchive = false;
		} finally {
    		if (zipFile != null) {
    			try {
    				zipFile.close();
    			} catch (IOException ignore) {
    			}
    		}
    	}
		return isArchive;
	}

	
	/*
	 ***************************************************************************************************************************************************************
	 * Read and write data with defined formats
	 ***************************************************************************************************************************************************************
	 */

	public static void writeBE(OutputStream out, long data) throws IOException {
	// Writes the low 32 bits of data, most significant byte first; e.g. 0x01020304 gives bytes 01
	// 02 03 04. Higher bits are ignored.
	out.write((byte)(data>>24)&0xff);
	out.write((byte)(data>>16)&0xff);
	out.write((byte)(data>>8)&0xff);
	out.write((byte)data&0xff);
	}

	
	public static String readBCD(int length, InputStream in, char[] alphabet) throws IOException {
		// length is the digit count, packed two per byte and rounded up, so 3 digits need 2 bytes.
		int binaryLength = length >> 1;
		if ((length&1) == 1) {
			binaryLength++;
		}
		byte[] bytes = new byte[binaryLength];
		readFully(in, bytes);
		StringBuffer result = new StringBuffer();
		int stringLength = 0;
		int i = 0;
		// Odd length: the first digit is in the low nibble of the first byte
		if ((length&1)==1) {
			// E.g. length 3 with bytes 0x01 0x23 gives "1", then "2" and "3"; the first byte's
			// high nibble is ignored. Nibbles index alphabet, so it needs at least 16 entries.
			result.append(alphabet[bytes[0] & 0x0F]);
			stringLength++;
			i++;
		}
		for (; i<bytes.length; i++) {
			result.append(alphabet[(bytes[i] >> 4) & 0x0F]);
			if (++stringLength < length) {
				result.append(alphabet[bytes[i] & 0x0F]);
				stringLength++;
			}
		}
		return result.toString();
	}
	
	
	public static String readBCD(int length, InputStream in) throws IOException {
		// The default alphabet maps nibble values 0 to 15 to the characters 0 to 9 and A to F.
		return readBCD(length, in, theHexDigitCharacters);
	}
	
	
	/**
	 * Packs each character into one nibble, two per byte, high nibble first. For odd lengths the
	 * first character fills the low nibble of byte 0, so "123" gives 0x01 0x23.
	 */
	public static void writeBCD(String str, OutputStream out, boolean hexadecimal) throws IOException {
		int resultIndex = 0;
		int stringIndex = 0;
		int interimValue = 0;
		int stringLength = str.length();
		boolean firstHalf = true;
		byte[] result = null;
		// Define result array
		int binaryLength =  stringLength >> 1;
		if ((stringLength&1) == 1) {
			binaryLength++;
			// Odd length: the first digit goes into the low nibble of the first byte
			firstHalf = false;
		}
		result = new byte[binaryLength];
		// Itterate through string
		for (stringIndex = 0; stringIndex < stringLength; stringIndex++) {
			// Subtracting 0x30 maps '0' to '9' onto 0 to 9; with hexadecimal set, a further 7 maps
			// 'A' to 'F' onto 10 to 15. The mask keeps only the low 4 bits, so other characters
			// are truncated rather than rejected.
			int number = str.charAt(stringIndex) - 0x30;
			if (number > 9 && hexadecimal) {
				number -= 0x07;
			}
			number &= 0x0F;
			// Write data to output
			if (firstHalf) {
				interimValue |= number << 4;
			} else {
				interimValue |= number;
				result[resultIndex] = (byte) interimValue;
				interimValue = 0;
				resultIndex++;
			}
			firstHalf = !firstHalf;
		}
		// The bytes go out in one write, only after the whole string is packed.
		out.write(result);
	}
	
	
	public static void readFully(InputStream in, byte b[]) throws IOException
	{
		readFully(in, b, 0, b.length);
	}
	
	
	/**
	 * Repeats reads until exactly len bytes are stored; a read returning 0 just loops again, and
	 * end of stream first throws EOFException, with the bytes read so far left in b.
	 */
	public static void readFully(InputStream in, byte b[], int off, int len) throws IOException {
		if (len < 0) {
			throw new IndexOutOfBoundsException();
		}
		int n = 0;
		while (n < len) {
			int count = in.read(b, off + n, len - n);
			if (count < 0) {
				throw new EOFException();
			}
			n += count;
		}
	}


	public static void readFully(Reader r, char c[]) throws IOException {
		readFully(r, c, 0, c.length);
	}

	
	/**
	 * Character form of the same loop, with the same EOF and zero-read behaviour.
	 */
	public static void readFully(Reader r, char c[], int off, int len) throws IOException {
		if (len < 0) {
			throw new IndexOutOfBoundsException();
		}
		int n = 0;
		while (n < len) {
			int count = r.read(c, off + n, len - n);
			if (count < 0) {
				throw new EOFException();
			}
			n += count;
		}
	}
}
