package com.obveza.system;

/**
*
* The LogFormatter interface is used to manage how messages which are written to the log file are formatted.
*
*/
public interface LogFormatter {
  /**
  * Line feed token for inserting newlines in the log output.
  */
  static final String LINE_FEED = "\r\n";
  /**
   * Interface fields are implicitly public, static and final. Entries are split into columns with
   * a tab and end with CRLF.
   */
  static final String COLUMN_SEP = "\t";

  /**
  * Formats in_output for writing to the output stream of a logging file.
  *
  * @param in_class which is the instance of the Log which is making this call.
  * @param in_type is the a long value identifying the severity of the message eg:
  *           DEBUG=0x20L
  *           TRACE=0x10L
  *           INFO =0x08L
  *           WARN =0x04L
  *           ERROR=0x02L
  *           FATAL=0x01L
  *
  * @param in_ex is an optional exception that can be associated with this message.
  *
  * @param in_output is the actual string containg the message that will be written to the output stream
  *
  * @return a formatted string ready to be written to the log file.
  *
  */
  String formatLogEntry(Log in_class, long in_type, Throwable in_ex, String in_output, String in_callerClassName, String in_callerMethodName, boolean in_forConsole);

  /** Returns the current time as standard formatted string. */
  String getCurrentTime();
}
