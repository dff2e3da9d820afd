package com.obveza.system;

import com.obveza.util.CardUtil;
import com.obveza.util.HexUtil;
import com.obveza.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Allows logging of messages to an associated log file.
 *
 */
public class Log implements Serializable {
  /**
   * Default maximum log size (8MB).
   */
  public static final long MAX_LOG_SIZE = 0x800000L;

  /**
   * Constant to specify a size based rollover of the log.
   */
  public static final long SIZE_ROLLOVER = 0x0001;

  /**
   * Constant to specify a daily rollover of the log.
   */
  public static final long DAILY_ROLLOVER = 0x0002;

  /**
   * Constant to specify the default rollover of the log.
   */
  public static final long DEFAULT_ROLLOVER = DAILY_ROLLOVER | SIZE_ROLLOVER;

  /**
   * Default maximum backups (3 months worth of daily logs).
   */
  public static final int DEFAULT_MAX_BACKUPS = 90;

  /**
   * Constant to specify a fatal error message.
   */
  public static final long FATAL = 0x0001;

  /**
   * Constant to specify an error message.
   */
  public static final long ERROR = 0x0002;

  /**
   * Constant to specify a warning message.
   */
  public static final long WARNING = 0x0004;

  /**
   * Constant to specify an informational message.
   */
  public static final long INFO = 0x0008;

  /**
   * Constant to specify a trace message.
   */
  public static final long TRACE = 0x0010;

  /**
   * Constant to specify a debug message.
   */
  public static final long DEBUG = 0x0020;

  /**
   * A bitmask for fetching the severity of a log message.
   */
  public static final long SEVERITY_MASK = 0x00FF;

  /**
   * A bitmask for fetching the type of a log message.
   */
  public static final long TYPE_MASK = 0xFF00;

  /**
  * A bitmask for fetching all types of log messages,
  * up to but not including debug level messages.
  */
  public static final long ALL_MESSAGES = 0xFFDF;

  /**
  * A bitmask for fetching all types of log messages,
  * including debug level messages.
  */
  public static final long ALL_DEBUG_MESSAGES = 0xFFFF;

  /**
  * A bitmask for fetching all types of log messages,
  * excluding trace level messages.
  */
  public static final long NO_TRACE = ALL_MESSAGES & ~TRACE;

  /**
  * A bitmask for fetching all bits except 0x0080.
  */
  public static final long NO_INFO = 0xFF7F;

  /**
   * Strings representing the various log levels
   */
  public static final String LEVEL_ALL = "ALL";
  public static final String LEVEL_DEBUG = "DEBUG";
  public static final String LEVEL_TRACE = "TRACE";
  public static final String LEVEL_INFO = "INFO";
  public static final String LEVEL_WARN = "WARN";
  public static final String LEVEL_ERROR = "ERROR";
  public static final String LEVEL_FATAL = "FATAL";
  public static final String LEVEL_NONE = "NONE";

  /**
  * Convenient string for when the cause of an error is not material.
  */
  public static final String UNEXPECTED = "An unexpected exception has been thrown!";

  /**
   * Given a mask, return the severity code for the log item.
   *
   * @param in_orMask the BIT set OR mask for any values that need to be
   *   strippped before transformation
   * @return the severity code (0x1, 0x2, 0x4, 0x8, 0x10 or 0x20)
   */
  public static final long getSeverity(long in_orMask) {
    // Keeps only the low byte, so any type bits in 0xFF00 are dropped. For example, 0x0108 gives
    // 0x08.
    return (in_orMask & SEVERITY_MASK);
  }

  /**
   * Given a mask, return the severity name for the log item.
   *
   * @param in_orMask the BIT set OR mask for any values that need to be
   *   strippped before transformation
   * @return the severity name ("FATAL", "ERROR", "WARN ", "INFO ", "TRACE", "DEBUG" or "???")
   */
  public static final String getSeverityName(long in_orMask) {
    // Only a single severity bit maps to a name. A mask with several bits, such as FATAL | ERROR =
    // 0x03, falls through to "???".
    switch ((int)getSeverity(in_orMask)) {
      case (int)FATAL: return "FATAL";
      case (int)ERROR: return "ERROR";
      // WARN and INFO are padded to five characters so that every name has the same width.
      case (int)WARNING: return "WARN ";
      case (int)INFO: return "INFO ";
      case (int)TRACE: return "TRACE";
      case (int)DEBUG: return "DEBUG";
      default: return "???";
    }
  }

  /**
   * Given a mask, return the type code for the log item.
   *
   * @param in_orMask the BIT set OR mask for any values that need to be
   *   strippped before transformation
   * @return the type code
   */
  public static final long getType(long in_orMask) {
    // For example, 0x0108 gives type 0x0100, and the severity part is ignored.
    return (in_orMask & TYPE_MASK);
  }

  /** Returns the path or the empty string for the given file.
  * @param in_file the file to get the path (parent) for
  * @return the path or the empty string
  */
  public static String getParentPath(File in_file) {
    String path = in_file.getParent();

    // A bare name such as "app.log" has no parent, which gives "". "logs/app.log" gives "logs"
    // plus the separator.
    if (path == null) {
      path = "";
    }
    else {
      path += File.separator;
    }

    return (path);
  }

  protected boolean m_systemOut;
  protected final long m_rollover;
  protected final Log m_parent;
  protected long m_maxLogSize;
  protected int m_entries;

  protected LogNamer m_namer;
  protected LogFormatter m_formatter;
  protected LogOutput m_output;
  protected long m_mask;

  /** Maximum number of historical log files to keep.
  */
  protected int m_maxBackups;

  /**
  * This collection contains all of the valid wrapped logs that exist for this jvm that are associated
  * with a file (that is they have a fully qualified filename associated with them.)
  */
  private static Map s_wrappedLogs = new HashMap();

  /**
   * The log that all logging is delegated to (if we are using a wrapped log),
   * otherwise null.
   */
  protected Log m_wrappedLog;

  /**
   * Configures the log with the desired output pattern layout if necessary
   * @param in_name is the name of the context parameter that is necessary
   * @param in_value is the value of the context parameter that is necessary
   */
  public void setContextParameter(String in_name, String in_value) {
    /* Does nothing */
  }

  /**
   * Removes a context parameter from the log.
   * @param in_name is the name of the context parameter that is necessary
   */
  public void removeContextParameter(String in_name) {
    /* Does nothing */
  }

  /**
   * Get the output mask used by this group of log levels.
   *
   * @return the log mask
   */
  public long getMask() {
    return (m_mask);
  }

  /**
  * Sets the level for this log
  *
  * @param in_mask is the mask to apply to this log
  *
  */
  public void setMask(long in_mask) {
    m_mask = in_mask;
    return;
  }

  /**
  * Sets the level for this log
  *
  * @param in_level is the name of the level to apply to this log
  *
  */
  public void setLevel(String in_level) {
    // equalsIgnoreCase is false for null, so a null or unknown level leaves m_mask unchanged.
    if (LEVEL_DEBUG.equalsIgnoreCase(in_level)) {
      m_mask = ALL_DEBUG_MESSAGES;
    }
    else if (LEVEL_ALL.equalsIgnoreCase(in_level)) {
      // ALL and TRACE give the same mask, 0xFFDF. That is every bit in the low 16 except DEBUG
      // (0x20).
      m_mask = ALL_MESSAGES;
    }
    else if (LEVEL_TRACE.equalsIgnoreCase(in_level)) {
      m_mask = ALL_MESSAGES;
    }
    else if (LEVEL_INFO.equalsIgnoreCase(in_level)) {
      // 0xFFDF & ~0x10 = 0xFFCF.
      m_mask = (ALL_MESSAGES & NO_TRACE);
    }
    else if (LEVEL_WARN.equalsIgnoreCase(in_level)) {
      // 0xFFDF & ~0x18 = 0xFFC7. The type bits 0xFF00 stay set at every level except NONE. Because
      // the mask test passes on any shared bit, a message carrying a type bit is logged whatever
      // its severity.
      m_mask = (ALL_MESSAGES & ~(TRACE | INFO));
    }
    else if (LEVEL_ERROR.equalsIgnoreCase(in_level)) {
      // 0xFFDF & ~0x1C = 0xFFC3.
      m_mask = (ALL_MESSAGES & ~(TRACE | INFO | WARNING));
    }
    else if (LEVEL_FATAL.equalsIgnoreCase(in_level)) {
      // 0xFFDF & ~0x1E = 0xFFC1.
      m_mask = (ALL_MESSAGES & ~(TRACE | INFO | WARNING | ERROR));
    }
    else if (LEVEL_NONE.equalsIgnoreCase(in_level)) {
      m_mask = 0;
    }
    return;
  }

  /**
   * Constructor to create the object.
   *
   * @param in_filename the filename to log to (NULL= log to screen)
   * @param in_mask the BIT set OR mask for control which messages to log
   * @param in_rollover the mode of log rollover
   * @param in_echo true if to echo logging data to System.out
   * @param in_parentLog if non-NULL, use as the parent log object
   */
  public Log(String in_filename, long in_mask, long in_rollover,
      boolean in_echo, Log in_parentLog) {
    if ((in_parentLog != null) && (in_parentLog == this)) {
      throw new RuntimeException("A log cannot be used as it's own parent!");
    }
    m_mask = in_mask;
    m_rollover = in_rollover;
    m_systemOut = in_echo;
    m_parent = in_parentLog;
    m_output = new DefaultLogOutput();
    m_maxLogSize = MAX_LOG_SIZE; /** Defaults to 8MB */
    m_entries = 0;

    // When a context log exists, this log delegates to it. No namer or file is set up here, so
    // m_namer stays null.
    m_wrappedLog = DefaultLog.getContextLog();
    if (m_wrappedLog == null) {
      LogNamer namer = new DefaultLogNamer();
      // The namer must be set before setFileName, because setFileName ends by passing the name to
      // m_namer.
      setNamer(namer);
      setFileName(in_filename);
    }
    m_maxBackups = DEFAULT_MAX_BACKUPS;
    return;
  }

  /**
   * Constructor to create the object with all defaults.  The defaults are as
   * follows:
   *   - in_mask = ALL_MESSAGES
   *   - in_rollover = SIZE | DAILY
   *   - in_echo = false
   *
   * @see com.obveza.system.Log#Log
   */
  public Log(String in_filename) {
    this(in_filename, ALL_MESSAGES, DEFAULT_ROLLOVER, false, null);
  }

  /**
   * Constructor to create the object with a parent log.
   *
   * @param in_parent is a Log class parent
   * @see com.obveza.system.Log#Log(String)
   */
  public Log(String in_filename, Log in_parent) {
    this(in_filename, ALL_MESSAGES, DEFAULT_ROLLOVER, false, in_parent);
  }

  /**
   * Simple Constructor to create the object with all defaults, except
   * echo to System.out is ON.
   *
   * @see com.obveza.system.Log#Log
   */
  public Log() {
    // This log has no file name, so it writes only to System.out.
    this(null, ALL_MESSAGES, DEFAULT_ROLLOVER, true, null);
  }

  /**
   * Return the name of the log file.
   *
   * @return the name of the log file
   */
  public final String getFileName() {
    return (m_namer.getFileName());
  }

  /**
   * Sets the path/file name of this logger.
   * This performs canonical, de-duplication of wrapper objects based on the identity
   * of the fully-qualified name of the file, and performs the following test:
   *
   *   If a wrapper utility has been assigned to this log instance
   *     just return, as the wrapper utility is now responsible for
   *     the log and it's health.
   *
   *   else If the desired filename is not configured on any other wrapper utilities
   *     set this log file name, and add to the map of valid wrapper utilities.
   *
   *   else If the desired filename has already been configured on a log file, then
   *     switch to that existing log and report all log activity to it.
   *
   * @param in_filename the path and/or name of the file to log to (NULL= log to screen)
   */
  public void setFileName(String in_filename) {
    /*
     * If we have a wrapper utility that has been assigned to this log instance
     * just return, as the wrapper utility is now responsible for the log and it's health.
     */
    if (m_wrappedLog != null) {
      // Once this log wraps another, its file name can no longer be changed.
      return;
    }

    /*
     * If the desired filename has already been configured on a log file, then
     * switch to that existing log and report all log activity to it.
     */
    if (in_filename != null) {
      /** Get the true fully qualified path of the file. */
      File temp = new File(in_filename);
      String logFile = in_filename;
      try {
        // The canonical path lets different spellings of the same file share one registered log.
        // If it cannot be resolved, the name is used as given.
        logFile = temp.getCanonicalPath();
      }
      catch (Exception e) {
        /** Do nothing to change the filename reference */
      }

      // The registry is a static HashMap shared by every Log in the JVM, so every lookup and put
      // happens under its lock.
      synchronized (s_wrappedLogs) {
        /** Look for an existing wrapper for this file. */
        m_wrappedLog = (Log)s_wrappedLogs.get(logFile);
        /** This log may be the one registered for the file already: it does not wrap itself. */
        if (m_wrappedLog == this) m_wrappedLog = null;

        // The first Log to name a file becomes the owner of that file. Later Logs naming the same
        // file delegate all output to the owner.
        if (m_wrappedLog == null) {
          /** First reference to this file in this JVM, so add it to our list of valid, active wrappers. */
          s_wrappedLogs.put(logFile, this);
        }
        else {
          /** A log for this file already exists, so just wrap any calls that get made to this object. */
          m_wrappedLog.log(INFO, "<Log> Using wrapper for log file " + in_filename);
        }
      }
    }

    // The name is recorded even when this log delegates, so getFileName still reports it. A null
    // name registers nothing and leaves only console output.
    m_namer.setFileName(in_filename);

    return;
  }

  public String getActualFileName() {
    return m_namer.getActualFileName();
  }

  /**
   * Return the rollover mode of the log file.
   *
   * @return the rollover mode of the log file
   */
  public final long getRollover() {
    return (m_rollover);
  }

  /**
   * Returns the maximum log size (in bytes).
   * @return The maximum log size.
   */
  public final long getMaxLogSize() {
    return m_maxLogSize;
  }

  /**
   * Sets the maximum log size (in bytes).
   * @param in_maxLogSize The size of the maximum log size.
   */
  public final void setMaxLogSize(long in_maxLogSize) {
    m_maxLogSize = in_maxLogSize;
    return;
  }
  /** The maximum number of historical log files we should keep.
  * @return the maximum number of historical log files we should keep
  */
  public final int getMaxBackups() {
    return m_maxBackups;
  }

  /** The maximum number of historical log files we should keep.
  * @param in_maxBackups the new maximum number of historical log files we should keep
  */
  public final void setMaxBackups(int in_maxBackups) {
    m_maxBackups = in_maxBackups;
    return;
  }

  /**
   * Turns the boolean flag to the System.out stream ON/OFF for this log instance.
   * @param in_value, a boolean flag that is true if this logger should use the log file and System.out streams
   */
  public final void setEchoToSystemOut(boolean in_value) {
    /** Set this log instances value to ths given flag. */
    m_systemOut = in_value;
    // The flag is also pushed to the wrapped log, so it changes console echo for every Log sharing
    // that file.
    if (m_wrappedLog != null) {
      /**
       * If this log wraps another log, propagate the flag to it as well.
       */
      m_wrappedLog.setEchoToSystemOut(in_value);
    }
    return;
  }

  /**
   * Indicates whether logging data will also be sent to System.out.
   * @return boolean flag that is true if this logger should use the log file and System.out streams
   * for the purposes of testing "on the glass"
   */
  public final boolean getEchoToSystemOut() {
    return m_systemOut;
  }

  /**
   * Gets the parent log or null.
   * @return The parent log or null.
   */
  public final Log getParentLog() {
    return m_parent;
  }

  /**
   * Simple support for hierarchical groups of log files for tracing purposes
   * @param in_msg the string to print through to the parent log
   */
  public final void printlnToParent(String in_msg) {
    // The parent logs this at TRACE, and the parent's own mask decides whether it appears.
    if (m_parent != null)
      m_parent.println(in_msg);
    return;
  }

  /**
   * Sets the formatter.
   * @param in_formatter the formatter to set
   */
  public final void setFormatter(LogFormatter in_formatter) {
    m_formatter = in_formatter;
  }

  /**
   * Sets the logfile namer.
   * @param in_namer the namer to set
   */
  public final void setNamer(LogNamer in_namer) {
    // The current file name is carried over, so swapping namers does not lose it. The new namer is
    // opened before it receives the name.
    String fileName = (m_namer == null ? null : m_namer.getFileName());
    m_namer = in_namer;
    m_namer.openLog(this);
    if (fileName != null) {
      m_namer.setFileName(fileName);
    }
  }

  /**
   * Sets the log output.
   * @param in_output the output to set
   */
  public final void setOutput(LogOutput in_output) {
    m_output = in_output;
    // Resetting the count makes the next entry call openLog on the new output.
    m_entries = 0;
  }

  /** Returns the log output.
   * @return the log output.
   */
  public final LogOutput getOutput() {
    return (m_output);
  }

  /**
   * Returns the log formatter, creates it if it has not yet been assigned.
   */
  public final LogFormatter getFormatter() {
    // Lazily creates the formatter, so callers never see null unless setFormatter(null) was called
    // after it was created.
    if (m_formatter == null) {
      m_formatter = new DefaultLogFormatter();
    }
    return (m_formatter);
  }

  /**
   * Return whether any of the specified bits are set in the log mask.
   *
   * @param in_orMask the BIT set OR mask for any values that need to be
   *   strippped before transformation
   * @return whether or not the log level in the orMask is enabled
   */
  public boolean isLogLevelEnabled(long in_orMask) {
    /**
     * If this object is a wrapper for some other log instance, then return the test
     * on the behalf of the log instance that this class is wrapping.
     */
    if (m_wrappedLog != null) {
      // The owner's mask answers, not this log's own m_mask.
      return m_wrappedLog.isLogLevelEnabled(in_orMask);
    }
    /**
    * Otherwise, return the test that this log has been configured for.
    */
    return ((m_mask & in_orMask) != 0);
  }

  /**
   * Removes nonprintable characters from the message and logs it.
   *
   * @param in_type is the log level to use for formatting
   * @param in_ex the exception to use as a source of the call
   * @param in_msg the message to log
   * @param in_callerClassName the name of the calling class
   * @param in_callerMethodName the name of the calling method
   */
  public void log(long in_type, Throwable in_ex, String in_msg, String in_callerClassName, String in_callerMethodName) {
    // Nonprintable characters are removed only on this path. Direct calls to logWithoutCleansing
    // skip that step, though card numbers are still stripped there.
    logWithoutCleansing(in_type, in_ex, StringUtil.removeNonprintableCharacters(in_msg), in_callerClassName, in_callerMethodName);
    return;
  }

  /**
   * This method does the majority of the logging work.  It will output the
   * message to the log configured by this class and to System.out if
   * necessary.
   *
   * @param in_type is the log level to use for formatting
   * @param in_ex the exception to use as a source of the call
   * @param in_msg the message to log
   * @param in_callerClassName the name of the calling class
   * @param in_callerMethodName the name of the calling method
   */
  public synchronized void logWithoutCleansing(long in_type, Throwable in_ex, String in_msg, String in_callerClassName, String in_callerMethodName) {
    /** Only log it if we need to show this message */
    if ((m_mask & in_type) == 0) {
      // This log's own mask is checked before any delegation. A delegating log therefore passes a
      // message on only when both its mask and the owner's mask allow it.
      return;
    }

    /**
     * Strip credit card numbers before the message goes to the log.
     */
    in_msg = CardUtil.stripCardNumbers(in_msg);

    /** If this logging object is not the actual log, this delegates and returns */
    if (m_wrappedLog != null) {
      // The owner strips nonprintable characters and card numbers again on the already-cleaned
      // message, under its own lock.
      m_wrappedLog.log(in_type, in_ex, in_msg, in_callerClassName, in_callerMethodName);
      return;
    }

    try {
      /** Write to system out if we've been told to do it */
      if (getEchoToSystemOut()) {
        // The console copy is formatted separately with in_forConsole true, so it can differ from
        // the file entry.
        String entry = getFormatter().formatLogEntry(this, in_type, in_ex, in_msg, in_callerClassName, in_callerMethodName, true);
        System.out.println(entry);
      }

      /**
       * Do not write to the log until the log file has been set.
       */
      if (getFileName() != null) {
        /** Open the log if we've had no log messages to this point */
        if (m_entries == 0) {
          // openLog runs only for the first entry after construction, setOutput or close.
          m_output.openLog(this);
        }

        /** Write to the log */
        OutputStream os = m_output.openOutputStream();
        if (os != null) {
          String entry = getFormatter().formatLogEntry(this, in_type, in_ex, in_msg, in_callerClassName, in_callerMethodName, false);
          m_output.writeLogEntry(os, in_type, entry);
          m_output.closeOutputStream(os);
        }
      }

      // The count only rises when nothing above throws. Any exception is printed to stderr and
      // never reaches the caller.
      m_entries++;
    }
    catch (Exception e) {
      /** Safety.  Can't do much about this now as it's very unusual */
      e.printStackTrace();
    }

    return;
  }

  /**
   * Log the string passed in.
   *
   * @param in_type is the log level to use for formatting
   * @param in_msg the message to log
   * @param in_callerClassName the name of the calling class
   * @param in_callerMethodName the name of the calling method
   */
  public void log(long in_type, String in_msg, String in_callerClassName, String in_callerMethodName) {
    log(in_type, null, in_msg, in_callerClassName, in_callerMethodName);
    return;
  }

  /**
   * Log the string passed in.
   *
   * @param in_type is the log level to use for formatting
   * @param in_msg the message to log
   */
  public void log(long in_type, String in_msg) {
    /** Log the string */
    log(in_type, null, in_msg, null, null);
    return;
  }

  public void logException(long in_level, Throwable in_exception, String in_msg, String in_callerClassName, String in_callerMethodName) {
    log(in_level, in_exception, in_msg, in_callerClassName, in_callerMethodName);
    return;
  }

  /**
   * Logs the exception at error level.
   *
   * @param in_msg the message to log
   * @param e the exception being logged
   * @param in_callerClassName the name of the calling class
   * @param in_callerMethodName the name of the calling method
   */
  public void logException(String in_msg, Throwable e, String in_callerClassName, String in_callerMethodName) {
    /** Log the exception */
    logException(ERROR, e, in_msg, in_callerClassName, in_callerMethodName);
    return;
  }

  public void logException(Throwable in_e, String in_callerClassName, String in_callerMethodName) {
    // This is the ERROR-level form for callers that supply no message of their own.
    logException(ERROR, in_e, UNEXPECTED, in_callerClassName, in_callerMethodName);
    return;
  }

  /**
   * Print a trace message to the log.
   *
   * @param in_msg the message to print
   */
  public void println(String in_msg) {
    // TRACE is included in the default mask ALL_MESSAGES.
    log(TRACE, in_msg, null, null);
    return;
  }

  /**
   * Print a debug message to the log.
   *
   * @param in_msg the message to print
   */
  public void debug(String in_msg) {
    // DEBUG (0x20) is excluded from ALL_MESSAGES, so with the default mask this writes nothing.
    log(DEBUG, in_msg, null, null);
    return;
  }

  /**
   * Log the informational message directly to the log file.
   *
   * @param in_msg the message to log
   * @param in_callerClassName the name of the calling class
   * @param in_callerMethodName the name of the calling method
   */
  public void logInfo(String in_msg, String in_callerClassName, String in_callerMethodName) {
    log(INFO, in_msg, in_callerClassName, in_callerMethodName);
    return;
  }

  /**
   * Log the informational message directly to the log file.
   *
   * @param in_msg the message to log
   */
  public void logInfo(String in_msg) {
    /** Log the message */
    log(INFO, in_msg, null, null);
    return;
  }

  /**
   * Log the warning message directly to the log file.
   *
   * @param in_msg the message to log
   */
  public void logWarn(String in_msg) {
    log(WARNING, in_msg, null, null);
  }

  /**
   * Log the warning message along with an exception.
   *
   * @param in_msg the message to log
   */
  public void logWarn(String in_msg, Throwable in_ex) {
    /** Log the message */
    log(WARNING, in_ex, in_msg, null, null);
    return;
  }

  /**
   * Log the error message directly to the log file.
   *
   * @param in_msg the message to log
   */
  public void logError(String in_msg) {
    log(ERROR, in_msg, null, null);
    return;
  }

  /**
   * Log the error message along with an exception.
   *
   * @param in_msg the message to log
   */
  public void logError(String in_msg, Throwable in_ex) {
    /** Log the message directly */
    log(ERROR, in_ex, in_msg, null, null);
    return;
  }

  /**
   * Log a fatal error message (along with an exception) to the log file.
   *
   * @param in_msg the message to log
   */
  public void logFatal(String in_msg, Throwable in_ex) {
    /** Log the message directly */
    log(FATAL, in_ex, in_msg, null, null);
    return;
  }

  /**
   * Log the supplied binary data, which is usually used to log a communication
   * session.
   * @param in_header A header to stick on.
   * @param in_data The data to log.
   * @param in_footer A footer to stick on.
   */
  public void log(String in_header, byte[] in_data, String in_footer) {
    String buffer = "";
    if (in_header != null)
      buffer += in_header + "\r\n";
    // in_data must not be null, because its length is read without a check.
    buffer += HexUtil.binaryToString(in_data, 0, in_data.length, 1, 16, 2);
    buffer += "\r\n";
    if (in_footer != null)
      buffer += in_footer;
    // The dump goes out at DEBUG, so it only appears when the mask includes 0x20, for example
    // after setLevel("DEBUG").
    debug(buffer);
    return;
  }

  /**
   * Called to close the log output.
   */
  public void close() {
    try {
      m_output.closeLog();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    // Resetting the count makes the output be reopened with openLog on the next entry.
    m_entries = 0;
    return;
  }

  /**
   * Test method for the Log hierarchy.
   */
  public static void main(String[] args) {
    try {
      /** Create parent log */
      Log out = new Log();
      out.println("Creating daily log...");

      /** Create the first log */
      Log log = new Log(args[0], out);
      log.println("Log created.");

      /** Create the second log */
      Log log2;
      log.println("Creating second log...");

      // If args[1] resolves to the same canonical file as args[0], log2 delegates to the first
      // log.
      log2 = new Log(args[1]);
      log.println("Second log " + log2.getActualFileName() + " created.");
      log2.println("Second log.");
      log2.println("First log is " + log.getActualFileName());
    }
    catch (Exception e) {
      System.out.println("*** Exception! : " + e.getMessage());
      e.printStackTrace();
    }
    return;
  }
}
