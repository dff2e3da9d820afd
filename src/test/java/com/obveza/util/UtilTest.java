package com.obveza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class UtilTest {
  @Test
  public void hexDumpsAndParsing() {
    byte[] data = { 0x00, 0x07, 0x0E, 0x15, (byte)0xAB, (byte)0xFF };
    assertEquals("00 07 0E 15 AB FF", HexUtil.binaryToString(data));
    assertEquals("070E15", HexUtil.binaryToStringNoPad(data, 1, 3));
    assertEquals("  0007 0E15 \r\n  ABFF", HexUtil.binaryToString(data, 0, 6, 2, 2, 2));
    // Non-hex characters are ignored, an odd count gets a leading 0
    assertArrayEquals(new byte[] { 0x0A, (byte)0xBC }, HexUtil.stringToBinary("a b-C"));
    assertArrayEquals(data, HexUtil.stringToBinary(HexUtil.binaryToString(data)));
    assertEquals("null", HexUtil.binaryToString(null));
    assertNull(HexUtil.stringToBinary(null));
  }

  @Test(timeout = 10000)
  public void stringHelpers() {
    assertEquals("ab  ", StringUtil.padString("ab", 4));
    assertEquals("0042", StringUtil.padNumber(42, 4));
    assertEquals("2342", StringUtil.padNumber(12342, 4));
    assertEquals("**ab", StringUtil.padString("ab", 4, '*', false, false));
    assertEquals("a-b-c", StringUtil.replace("a.b.c", ".", "-"));
    assertEquals("abc", StringUtil.replace("abc", "", "-"));
    assertEquals("a,c", StringUtil.join(Arrays.asList("a", "", "c"), ",", false));
    assertEquals("a,,c", StringUtil.join(new Object[] { "a", "", "c" }, ",", true));
    assertEquals(255L, StringUtil.parseLong("0xff"));
    assertEquals(0L, StringUtil.parseLong(null));
    assertTrue(StringUtil.equivalent(null, " ", true));
    assertFalse(StringUtil.equals(null, ""));
    assertEquals("AEcn y", StringUtil.convertToASCII("\u00c4\u00c9\u00e7\u00f1\u0001\u00fd"));
    assertEquals("a b", StringUtil.removeNonprintableCharacters("a\nb"));
    assertEquals("h\u00e9llo", StringUtil.cleanCharset("h\u00e9llo", "ISO-8859-1"));
    assertEquals("it\\'s", StringUtil.escapeJavaScriptString("it's"));
    // Line ends and the start of a closing tag can't stand in a script string
    assertEquals("a\\u000Ab\\u000D\\u2028\\u003C/script>", StringUtil.escapeJavaScriptString("a\nb\r\u2028</script>"));
    assertEquals("0A", StringUtil.hexNumber(10, 2).toUpperCase());
    try {
      StringUtil.parseLong("0xZZ");
      fail();
    } catch (NumberFormatException expected) {
    }
  }

  @Test
  public void iso8601WithOffsets() throws Exception {
    long utc = 1058349701000L; // 2003-07-16T10:01:41Z
    assertEquals(utc, DateFormatter.parseISO8601Date("2003-07-16T10:01:41Z").getTime());
    assertEquals(utc - 41400000L, DateFormatter.parseISO8601Date("2003-07-16T10:01:41+11:30").getTime());
    assertEquals(utc + 28800000L, DateFormatter.parseISO8601Date("2003-07-16T10:01:41-08:00").getTime());
    assertEquals(utc - 36000000L, DateFormatter.parseISO8601Timestamp("20030716T100141+1000").getTime());
    // Fractional seconds and a zone of hours alone keep the zone
    assertEquals(utc + 500, DateFormatter.parseISO8601Date("2003-07-16T10:01:41.5Z").getTime());
    assertEquals(utc - 36000000L + 123, DateFormatter.parseISO8601Date("20030716T100141,1239+1000").getTime());
    assertEquals(utc - 36000000L, DateFormatter.parseISO8601Date("2003-07-16T10:01:41+10").getTime());

    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT-03:30"));
    cal.setTimeInMillis(utc);
    assertEquals("2003-07-16T06:31:41-03:30", DateFormatter.formatISO8601(cal));
    assertEquals(utc, DateFormatter.parseISO8601Date(DateFormatter.formatISO8601(cal)).getTime());
    assertNull(DateFormatter.parseISO8601("not-a-date-at-all"));
    try {
      DateFormatter.parseISO8601("2003-07-16Tab:cd:ef");
      fail();
    } catch (ParseException expected) {
    }
    try {
      DateFormatter.parseISO8601("2003-07-16T10:01:41+1");
      fail();
    } catch (ParseException expected) {
    }
  }

  @Test
  public void dateFormatterMainPrintsParsedDates() throws Exception {
    assertTrue(MainOutput.of(DateFormatter.class, new String[0]).contains("2003-07-16T10:01:41+11:30"));
  }

  @Test
  public void copiesAndBcd() throws Exception {
    byte[] data = new byte[20000];
    Arrays.fill(data, (byte)'x');
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    assertEquals(10000L, IOUtil.copy(new ByteArrayInputStream(data), out, 10000));
    assertEquals(10000, out.size());
    assertEquals(20000L, IOUtil.copy(new ByteArrayInputStream(data), new ByteArrayOutputStream(), -1));

    ByteArrayOutputStream bcd = new ByteArrayOutputStream();
    IOUtil.writeBCD("12345", bcd, false);
    assertArrayEquals(new byte[] { 0x01, 0x23, 0x45 }, bcd.toByteArray());
    assertEquals("12345", IOUtil.readBCD(5, new ByteArrayInputStream(bcd.toByteArray())));
    // A stream that hands over one byte a read, as a socket may
    assertEquals("12345", IOUtil.readBCD(5, new FilterInputStream(new ByteArrayInputStream(bcd.toByteArray())) {
      public int read(byte[] b, int off, int len) throws IOException {
        return super.read(b, off, Math.min(len, 1));
      }
    }));
    bcd.reset();
    IOUtil.writeBCD("1A2F", bcd, true);
    assertEquals("1A2F", IOUtil.readBCD(4, new ByteArrayInputStream(bcd.toByteArray())));

    ByteArrayOutputStream be = new ByteArrayOutputStream();
    IOUtil.writeBE(be, 0x01020304L);
    assertArrayEquals(new byte[] { 1, 2, 3, 4 }, be.toByteArray());
    try {
      IOUtil.readFully(new ByteArrayInputStream(new byte[3]), new byte[4]);
      fail();
    } catch (EOFException expected) {
    }
  }

  @Test
  public void luhnCheck() {
    assertTrue(CardUtil.isValidCardNumber("4111111111111111"));
    assertFalse(CardUtil.isValidCardNumber("4111111111111112"));
    assertEquals(3, CardUtil.calculateCheckDigit("79927398710"));
    assertEquals(-1, CardUtil.calculateCheckDigit("12a4"));
    assertFalse(CardUtil.isValidCardNumber(""));
    // Only numbers that pass the check are masked
    assertEquals("card 411111.......111", CardUtil.stripCardNumbers("card 4111-1111-1111-1111"));
    assertEquals("card 4111111111111112", CardUtil.stripCardNumbers("card 4111111111111112"));
    assertEquals("card 411111.......111, ref 4111111111111112",
        CardUtil.stripCardNumbers("card 4111 1111 1111 1111, ref 4111111111111112"));
  }
}
