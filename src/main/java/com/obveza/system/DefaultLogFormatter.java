package com.obveza.system;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Default implementation of the LogFormatter interface.
 * 
 * @see Log
 * @see Log#println
 */
public class DefaultLogFormatter implements LogFormatter {

	/**
	 * The default format for dates - this is used when the date format is not
	 * specified.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss:SSS";

	/**
	 * SimpleDateFormat object for formatting dates.
	 */
	private SimpleDateFormat m_dateFormat;

	/**
	 * Date output.
	 */
	private FieldPosition m_dateField;

	/**
	 * Append the stack trace of an exception to a buffer.
	 * 
	 * @param buf The buffer.
	 * @param exception The exception.
	 */
	public static void appendStackTrace(StringBuffer buf, Throwable exception) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// The trace is written into the PrintWriter, which must be flushed before the StringWriter
		// is read.
		exception.printStackTrace(pw);
		pw.flush();
		buf.append(sw.toString());
	}

	/**
	 * Create a formatter using the default date format.
	 * 
	 * @see #DATE_FORMAT
	 */
	public DefaultLogFormatter() {
		this(DATE_FORMAT);
	}

	/**
	 * Create a formatter using the given date format.
	 * 
	 * @param dateFormat The format to use for the date.
	 */
	public DefaultLogFormatter(String dateFormat) {
		m_dateFormat = new SimpleDateFormat(dateFormat);
		// The field position only receives the offsets of the date field; the formatted text goes
		// into the buffer.
		m_dateField = new FieldPosition(SimpleDateFormat.DATE_FIELD);
	}

	/**
	 * Format an entry for a log. An entry consists of a date and time stamp, a
	 * string identifying the severity of the entry, the class and method name
	 * making the entry, and the message itself. If an Exception is passed, the
	 * exception stack is printed following the log entry.
	 * 
	 * @param log The log to which the entry is added.
	 * @param flags The flags associated with the entry.
	 * @param exception The exception for the entry, or <code>null</code> if
	 *        no exception needs to be written.
	 * @param msg The message to log, or <code>null</code> if no message is
	 *        to be added.
	 * @param className The name of the class making the entry, or
	 *        <code>null</code> if no class name is to be added.
	 * @param methodName The name of the method making the entry, or
	 *        <code>null</code> if no method name is to be added.
	 * @param systemOut Was logging to System.out?
	 */
	public String formatLogEntry(Log log, long flags, Throwable exception,
			String msg, String className, String methodName, boolean systemOut) {

		String separator = ".";
		StringBuffer buf = new StringBuffer();
		// A null message becomes empty, so the prefix and any class or method part are still
		// written.
		if (msg == null) msg = "";

		// Print out time and log severity, followed by the entry.

		buf.append(formatPrefix(log, flags));
		buf.append(msg);

		if (className != null || methodName != null) {
			// The "." appears only when both names are given. For example, "Foo" and "bar" give
			// "\tFoo.bar", while "Foo" alone gives "\tFoo".
			if (className == null || methodName == null) separator = "";
			if (className == null) className = "";
			if (methodName == null) methodName = "";
			buf.append("\t");
			buf.append(className);
			buf.append(separator);
			buf.append(methodName);
		}

		// If there's an exception, then log the exception stack to the output
		// stream.

		if (exception != null) {
			// A null exception message is appended as "null". A failure while appending is printed
			// to standard error, and the entry is still returned without the rest.
			try {
				buf.append("\r\n");
				buf.append("*** EXCEPTION *** : ");
				buf.append(exception.getMessage());
				buf.append("\r\n");
				DefaultLogFormatter.appendStackTrace(buf, exception);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Only entries not written to System.out end with CRLF; the exception block always uses
		// CRLF internally.
		if (!systemOut) buf.append("\r\n");
		return buf.toString();
	}

	/**
	 * Format the prefix for the log entry.
	 * 
	 * @param log The log to which the entry is added.
	 * @param flags The flags associated with the entry.
	 */
	public String formatPrefix(Log log, long flags) {
		// The prefix has the form "<time>\t<severity name> : ", and the message follows directly
		// after it.
		return getCurrentTime() + "\t" + Log.getSeverityName(flags) + " : ";
	}

	/**
	 * Get the current date and time. The date-time stamp for a log entry is
	 * generated with this method.
	 * 
	 * @return The current date and time as a string.
	 */
	public String getCurrentTime() {
		StringBuffer buf = new StringBuffer();
		Date now = new Date();
		// SimpleDateFormat keeps mutable state, so this lock lets one formatter be shared between
		// threads.
		synchronized (m_dateFormat) {
			m_dateFormat.format(now, buf, m_dateField);
		}
		return buf.toString();
	}
}
