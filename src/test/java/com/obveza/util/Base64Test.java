/*
 * Checks Base64Encoder and Base64Decoder against the JDK MIME encoder, on padding, single-line and
 * URL-safe forms, and checks the streaming encoder and decoder, skipping and failure handling. It
 * also checks the output of Base64OutputStream's main and the rejection of a truncated input. The
 * tests share only the deterministic byte pattern from bytes.
 */
package com.obveza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;

public class Base64Test {
  private static byte[] bytes(int n) {
    byte[] b = new byte[n];
    // Each byte is 7 more than the last, starting at 250 and wrapping at 256, so every length
    // gives a fixed, repeatable pattern.
    for (int i = 0; i < n; i++) b[i] = (byte)(i * 7 + 250);
    return b;
  }

  @Test
  public void encodesOnLinesOfSeventySixAndDecodes() {
    byte[] data = bytes(100);
    String encoded = Base64Encoder.encode(data);
    // MIME's lines: 76 characters and CRLF
    assertEquals(java.util.Base64.getMimeEncoder().encodeToString(data), encoded);
    // indexOf finds the first CRLF at 76, and adding its 2 bytes gives 78, one full line.
    assertEquals(78, encoded.indexOf("\r\n") + 2);
    assertArrayEquals(data, Base64Decoder.decode(encoded));
    // Every tail length gets its padding
    assertEquals("+g==", Base64Encoder.encode(bytes(1)));
    // Two input bytes take three characters plus one "="; three bytes fill a quantum and need
    // none.
    assertEquals("+gE=", Base64Encoder.encode(bytes(2)));
    assertEquals("+gEI", Base64Encoder.encode(bytes(3)));
    assertArrayEquals(bytes(2), Base64Decoder.decode("+gE="));
  }

  @Test
  public void singleLineAndUrlSafe() {
    byte[] data = bytes(100);
    String single = Base64Encoder.encodeOnSingleLine(data);
    assertFalse(single.contains("\r\n"));
    assertArrayEquals(data, Base64Decoder.decode(single));

    String urlSafe = Base64Encoder.urlSafeEncode(bytes(64));
    // 64 bytes is 21 full groups plus 1, so the standard form would end with "==": the URL-safe
    // form drops it.
    assertFalse(urlSafe.contains("+") || urlSafe.contains("/") || urlSafe.contains("="));
    // The first three bytes equal bytes(3), whose standard form is "+gEI"; the URL-safe form puts
    // "-" for "+".
    assertTrue(urlSafe.startsWith("-gEI"));
    assertArrayEquals(bytes(64), Base64Decoder.urlSafeDecode(urlSafe));
  }

  @Test
  public void streamsRoundTrip() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Base64OutputStream encoder = new Base64OutputStream(out);
    encoder.write(bytes(5000), 0, 2000);
    // A flush between the two writes, at 2000 bytes, a length not divisible by 3, must not break
    // the encoded stream, as the round trip below checks.
    encoder.flush();
    encoder.write(bytes(5000), 2000, 3000);
    encoder.close();

    Base64InputStream decoder = new Base64InputStream(new ByteArrayInputStream(out.toByteArray()));
    ByteArrayOutputStream decoded = new ByteArrayOutputStream();
    IOUtil.copy(decoder, decoded);
    assertArrayEquals(bytes(5000), decoded.toByteArray());
    // skip counts decoded bytes
    decoder = new Base64InputStream(new ByteArrayInputStream(out.toByteArray()));
    // The first byte is read, so the skip then covers bytes 1 to 2000.
    decoder.read();
    assertEquals(2000, decoder.skip(2000));
    // After the skip, the read returns byte 2001 as an int from 0 to 255; casting it to byte
    // compares it with the signed array element.
    assertEquals(bytes(5000)[2001], (byte)decoder.read());

    // A stream that fails under the encoder is an error, not lost data
    encoder = new Base64OutputStream(new OutputStream() {
      public void write(int b) throws IOException {
        throw new IOException("disk full");
      }
    });
    // This write must not throw; the failure may only appear at close, which must then raise the
    // IOException.
    encoder.write(bytes(10));
    try {
      encoder.close();
      fail();
    } catch (IOException expected) {
    }
  }

  @Test
  public void mainPrintsTheEncodedText() throws Exception {
    // The printed output is decoded here, so it must be valid Base64 on its own.
    String text = new String(Base64Decoder.decode(MainOutput.of(Base64OutputStream.class, new String[0])));
    assertTrue(text, text.startsWith("This is just a crappy attempt"));
  }

  @Test
  public void truncatedInputIsAnError() {
    try {
      // Three characters are less than a four-character quantum.
      Base64Decoder.decode("+gE");
    } catch (RuntimeException expected) {
      // Reaching the return inside catch is the pass path; the AssertionError below is only
      // reached if decoding did not throw.
      assertTrue(expected.getCause() instanceof java.io.IOException);
      return;
    }
    throw new AssertionError("a truncated quantum must not decode");
  }
}
