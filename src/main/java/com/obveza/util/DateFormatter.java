/*
 * Converts dates to and from text in three ways: static helpers build fixed digit layouts from
 * Calendar fields in the default time zone, static ISO 8601 methods format a Calendar with its own
 * offset and parse basic or extended strings back into a Calendar, and instances wrap one
 * SimpleDateFormat pattern. The field-based helpers each take a fresh clone of a shared two-digit
 * NumberFormat from get02d. parseISO8601Date and parseISO8601Timestamp only convert the Calendar
 * returned by parseISO8601, passing its null through for unrecognised layouts. Instance methods
 * share one DateFormat and are synchronized on the instance.
 */
package com.obveza.util;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * DateFormatter translates dates between different representations. Adds
 * support to ISO 8601 for date objects and timestamp objects.
 */
public class DateFormatter {
	/**
	 * Lazily built template for zero-padded integers; only get02d reads or writes it, and it does
	 * so under the class lock.
	 */
	private static NumberFormat s_f02 = null;

	private static synchronized NumberFormat get02d() {
		if (s_f02 == null) {
			s_f02 = NumberFormat.getInstance();
			// Grouping is off so four-digit years print without a separator; the two-digit minimum
			// turns 7 into "07" while 123 stays "123".
			s_f02.setGroupingUsed(false);
			s_f02.setMinimumIntegerDigits(2);
		}
		// A NumberFormat is not thread safe: each caller formats with its own copy
		return (NumberFormat) s_f02.clone();
	}

	// NAME -> "dd/mm/yyyy hh:mm:ss"
	public static String timestamp(java.util.Date time) {
		NumberFormat f02 = get02d();
		Calendar cal = Calendar.getInstance();
		cal.setTime(time);
		// Calendar.MONTH is zero-based, hence the +1. For example, day 5, month index 2 and time
		// 14:07:09 give "05/03/yyyy 14:07:09" in the default time zone.
		return f02.format(cal.get(Calendar.DATE)) + "/"
				+ f02.format((cal.get(Calendar.MONTH) + 1)) + "/"
				+ f02.format(cal.get(Calendar.YEAR)) + " "
				+ f02.format(cal.get(Calendar.HOUR_OF_DAY)) + ":"
				+ f02.format(cal.get(Calendar.MINUTE)) + ":"
				+ f02.format(cal.get(Calendar.SECOND));
	}

	// NAME -> "YYYYMMDD"
	public static String YYMD(java.util.Date time) {
		NumberFormat f02 = get02d();
		Calendar cal = Calendar.getInstance();
		cal.setTime(time);
		// The year is not padded, while month and day are two digits each, giving 8 characters for
		// a four-digit year.
		return "" + cal.get(Calendar.YEAR)
				+ f02.format((cal.get(Calendar.MONTH) + 1))
				+ f02.format(cal.get(Calendar.DATE));
	}

	// NAME -> "MM/YYYY"
	public static String MMYY(java.util.Date time) {
		NumberFormat f02 = get02d();
		Calendar cal = Calendar.getInstance();
		cal.setTime(time);
		// Month then full year, e.g. month index 11 gives "12/" followed by the year.
		return f02.format((cal.get(Calendar.MONTH) + 1)) + "/"
				+ f02.format(cal.get(Calendar.YEAR));
	}

	public static String YYMDHMS(Date time) {
		NumberFormat f02 = get02d();
		Calendar cal = Calendar.getInstance();
		cal.setTime(time);
		// Same digits as YYMD followed by the 24-hour hour, minute and second, each two digits,
		// with no separators: 14 characters for a four-digit year.
		return "" + cal.get(Calendar.YEAR)
				+ f02.format((cal.get(Calendar.MONTH) + 1))
				+ f02.format(cal.get(Calendar.DATE))
				+ f02.format(cal.get(Calendar.HOUR_OF_DAY))
				+ f02.format(cal.get(Calendar.MINUTE))
				+ f02.format(cal.get(Calendar.SECOND));
	}

	public static String YYMDHMS(long time) {
		// The long is taken as milliseconds since the epoch.
		return YYMDHMS(new Date(time));
	}

	/**
	 * Accepts a Date as is, a Long as epoch milliseconds or a Calendar's instant; null or any
	 * other type falls back to the current time rather than failing.
	 */
	public static Date asDate(Object d) {
		Date date = null;
		if (d instanceof Date) {
			date = (Date) d;
		} else if (d instanceof Long) {
			date = new Date(
					((Long) d).longValue());
		} else if (d instanceof Calendar) {
			date = ((Calendar) d).getTime();
		} else {
			date = new Date();
		}
		return date;

	}

	public static final String[] MONTH_ABBREV = { "Jan", "Feb", "Mar", "Apr",
			"May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

	/*
	 * Unix "ls"-like formatted time
	 */
	public static String unixLsFormat(Object d) {
		NumberFormat f02 = get02d();
		Calendar cal = Calendar.getInstance();
		Date date = asDate(d);
		cal.setTime(date);
		// Positive when the date lies in the past; a future date gives a negative difference and
		// so takes the hour:minute branch.
		long diff = System.currentTimeMillis() - date.getTime();
		String dateBuf;

		/*
		 * If too old then show year, else show hh:mm
		 */
		if (diff > 330 * 24 * 3600 * 1000L) {
			// 330 days is 28,512,000,000 ms, beyond int range, so the 1000L literal makes the
			// product long. Older dates put two spaces before the year, so "  yyyy" has the same
			// width as " HH:mm" in the recent branch.
			dateBuf = MONTH_ABBREV[cal.get(Calendar.MONTH)] + " "
					+ f02.format(cal.get(Calendar.DAY_OF_MONTH)) + "  "
					+ cal.get(Calendar.YEAR);
		} else {
			// Recent dates: abbreviated month, two-digit day and 24-hour time, with no year.
			dateBuf = MONTH_ABBREV[cal.get(Calendar.MONTH)] + " "
					+ f02.format(cal.get(Calendar.DAY_OF_MONTH)) + " "
					+ f02.format(cal.get(Calendar.HOUR_OF_DAY)) + ":"
					+ f02.format(cal.get(Calendar.MINUTE));
		}
		return dateBuf;
	}

	/**
	 * Formats a Date into a String, according to ISO 8601.
	 * 
	 * @param date
	 *            Base Date
	 * @return ISO 8601 formatted String.
	 */
	public static String formatISO8601(Date date) {
		Calendar cal = Calendar.getInstance();
		// The instant goes into a default-time-zone Calendar, so the output carries the default
		// zone's offset for that instant.
		cal.setTime(new Date(date.getTime()));
		return formatISO8601(cal);
	}

	/**
	 * Returns an ISO 8601 combined date and time string for specified date/time
	 * according to the calendar's time zone.
	 */
	public static String formatISO8601(Calendar cal) {
		// Argument 0 is declared as a time only to reserve the slot; setFormat below replaces its
		// format with the date-time pattern. The number subformat "+00;-00" prints a sign and at
		// least two digits for the hour offset.
		MessageFormat iso8601Format = new MessageFormat(
				"{0,time}{1,number,+00;-00}:{2,number,00}");
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		// Formatting in the calendar's own zone keeps the printed local time consistent with the
		// offset appended after it.
		df.setTimeZone(cal.getTimeZone());
		iso8601Format.setFormat(0, df);
		// Zone plus daylight offset in ms, reduced to minutes next. E.g. -210 minutes gives
		// zoneHrs -3 and zoneMins -30, which is made positive, printing "-03:30".
		long zoneOff = cal.get(Calendar.ZONE_OFFSET)
				+ cal.get(Calendar.DST_OFFSET);
		zoneOff /= 60 * 1000;
		int zoneHrs = (int) (zoneOff / 60);
		int zoneMins = (int) (zoneOff % 60);
		if (zoneMins < 0) {
			zoneMins = -zoneMins;
		}
		// Seconds are the finest field printed, so the instant's milliseconds are dropped.
		return iso8601Format.format(new Object[] { cal.getTime(),
				new Integer(zoneHrs), new Integer(zoneMins) });
	}

	/**
	 * Parses an ISO 8601 formatted date or date and time string.
	 */
	public static Date parseISO8601Date(String dateString)
			throws ParseException {
		Calendar cal = parseISO8601(dateString);
		return (cal != null) ? cal.getTime() : null;
	}

	/**
	 * Parses an ISO 8601 formatted date or date and time string.
	 */
	public static Timestamp parseISO8601Timestamp(String dateString)
			throws ParseException {
		Calendar cal = parseISO8601(dateString);
		// The Timestamp keeps the millisecond part added by parseISO8601.
		return (cal != null) ? new Timestamp(cal.getTime().getTime()) : null;
	}

	/**
	 * Parses an ISO 8601 formatted date or date and time string.
	 */
	public static Calendar parseISO8601(String dateString)
			throws ParseException {
		String GMT_seperator = "GMT";
		String format = null;
		String dateOnlyString = dateString;
		String timeZoneString = "";
		//
		// Determine the date and time string format
		//
		if (dateString.length() == 8) {
			// The layout is picked by length and the position of 'T': 8 characters is a basic
			// date, 'T' at index 8 a basic date-time, 10 characters an extended date, and 'T' at
			// index 10 an extended date-time. Anything else returns null rather than throwing.
			format = "yyyyMMdd";
		}
		else if (dateString.length() > 8 && dateString.charAt(8) == 'T') {
			format = "yyyyMMdd'T'HHmmss";
			if (dateString.length() > 15) {
				// Everything after the 15-character basic date-time, i.e. fraction and zone, is
				// split off for separate handling.
				dateOnlyString = dateString.substring(0, 15);
				timeZoneString = dateString.substring(15);
			}
		}
		else if (dateString.length() == 10) {
			format = "yyyy-MM-dd";
		}
		else if (dateString.length() > 10 && dateString.charAt(10) == 'T') {
			format = "yyyy-MM-dd'T'HH:mm:ss";
			if (dateString.length() > 19) {
				// Same split after the 19-character extended date-time.
				dateOnlyString = dateString.substring(0, 19);
				timeZoneString = dateString.substring(19);
			}
		}
		else {
			return null;
		}
		//
		// Determine time zone string
		//
		String timeZoneFormat = "";
		// Fractional seconds come before the zone; they are kept to the millisecond
		int fractionEnd = 0;
		if (timeZoneString.startsWith(".") || timeZoneString.startsWith(",")) {
			fractionEnd = 1;
			while (fractionEnd < timeZoneString.length() && Character.isDigit(timeZoneString.charAt(fractionEnd))) {
				fractionEnd++;
			}
		}
		// Digits after the separator, right-padded with zeros and cut to three: ".5" gives "500"
		// and ".123456" gives "123". With no fraction, fractionEnd is 0, so min(1,0) is 0, the
		// substring is empty and the result is "000".
		String millis = (timeZoneString.substring(Math.min(1, fractionEnd), fractionEnd) + "000").substring(0, 3);
		timeZoneString = timeZoneString.substring(fractionEnd);
		if (timeZoneString.length() > 0) {
			// "Z" becomes " GMT" so the general time zone pattern " z" can read it.
			if ("Z".equals(timeZoneString)) {
				timeZoneFormat = " z";
				timeZoneString = " " + GMT_seperator;
			}
			else if (timeZoneString.length() == 5) {
				// Five characters such as "+1130" match the RFC 822 zone pattern "Z" directly.
				timeZoneFormat = "Z";
			}
			else if (timeZoneString.length() == 6 || timeZoneString.length() == 3) {
				// "+hh:mm" and "+hh" are parsed as a general time zone "GMT+hh:mm"
				timeZoneFormat = " z";
				timeZoneString = " " + GMT_seperator + timeZoneString
						+ (timeZoneString.length() == 3 ? ":00" : "");
			}
			else {
				// The error offset is where the zone text starts in the input: the prefix length
				// plus the fraction just consumed.
				throw new ParseException("Unparseable time zone: \"" + timeZoneString + "\"", dateOnlyString.length() + fractionEnd);
			}
		}
		//
		// Parse string
		//
		SimpleDateFormat sdf = new SimpleDateFormat(format+timeZoneFormat);
		// Without zone text the pattern has no zone field and the string is read in the default
		// time zone. For example, a "...T10:01:41.25+11:30" input is parsed as "...T10:01:41
		// GMT+11:30" with the pattern "yyyy-MM-dd'T'HH:mm:ss z".
		Date date = sdf.parse(dateOnlyString + timeZoneString);
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// The pattern has no millisecond field, so the kept fraction is added here, e.g. 250 for
		// ".25".
		cal.add(Calendar.MILLISECOND, Integer.parseInt(millis));
		return cal;
	}

	// ******************************************************************
	// Date formatting methods

	private DateFormat f;

	/**
	 * Creates a formatter using the given SimpleDateFormat pattern.
	 */
	public DateFormatter(String simpleFormat) {
		// Each instance owns its format; the methods below are synchronized because
		// SimpleDateFormat keeps mutable state while formatting or parsing.
		f = new SimpleDateFormat(simpleFormat);
	}

	public synchronized void setTimeZone(String timeZone) {
		// TimeZone.getTimeZone returns GMT for an unrecognised ID rather than failing.
		TimeZone tz = TimeZone.getTimeZone(timeZone);
		f.setTimeZone(tz);
	}

	public synchronized void getTimeZone(String timeZone) {
		f.getTimeZone().toString();
	}

	public synchronized String format(Date d) {
		return f.format(d);
	}

	public synchronized Date parse(String s) throws ParseException {
		return f.parse(s);
	}

	/**
	 * Test harness
	 */
	public static void main(String[] args) throws ParseException {
		Timestamp ts = null;
		String dateString = null;

		ts = new Timestamp(System.currentTimeMillis());
		System.out.println(ts);
		// Round-trips the current time; the ISO string has whole seconds, so the parsed Timestamp
		// shows the fraction dropped.
		dateString = formatISO8601(ts);
		System.out.println(dateString);
		System.out.println("\t\t\t-> " + parseISO8601Timestamp(dateString));
		dateString = "2003-07-16T10:01:41+11:30";
		System.out.println(dateString);
		System.out.println("\t\t\t-> " + parseISO8601Timestamp(dateString));
		dateString = "2003-07-16T10:01:41-08:00";
		System.out.println(dateString);
		System.out.println("\t\t\t-> " + parseISO8601Timestamp(dateString));
		dateString = "2003-07-16T10:01:41+10:00";
		System.out.println(dateString);
		System.out.println("\t\t\t-> " + parseISO8601Timestamp(dateString));
		// Basic format with a five-character "+hhmm" zone, which takes the RFC 822 path.
		dateString = "20030716T100141+1000";
		System.out.println(dateString);
		System.out.println("\t\t\t-> " + parseISO8601Timestamp(dateString));
		dateString = "2003-07-16T10:01:41Z";
		System.out.println(dateString);
		System.out.println("\t\t\t-> " + parseISO8601Timestamp(dateString));
		// No zone, so the string is parsed in the default time zone.
		dateString = "2003-07-16T10:01:41";
		System.out.println(dateString);
		System.out.println("\t\t\t-> " + parseISO8601Timestamp(dateString));
	}
}
