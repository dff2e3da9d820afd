package com.obveza.system;

import java.io.IOException;
import java.io.OutputStream;

/**
*
* The LogOutput interface is used for any class which writes the messages
* that are written to the log.
*/
public interface LogOutput {
  /**
  * Opens a log for the given Log instance.
  * This method should only called once for a given output
  * before opening, writing to or closing any kind of stream.
  *
  * @param in_class a Log instance building this output.
  * @throws IOException per standard java.io usage
  *
  */
  void openLog(Log in_class) throws IOException;

  /**
  * Opens an output stream to write to.  Every call to this
  * method must be closed by a call to closeOutputStream by
  * using the output stream object reference.
  * @return a stream to write to
  * @throws IOException per standard java.io usage
  */
  OutputStream openOutputStream() throws IOException;

  /**
  * Writes a log entry to the output stream.
  * @param in_os the open stream that was returned from a prior call to openOutputStream()
  * @param in_type is the a long value identifying the severity of the message eg:
  *           DEBUG=0x20L
  *           TRACE=0x10L
  *           INFO =0x08L
  *           WARN =0x04L
  *           ERROR=0x02L
  *           FATAL=0x01L
  * @param in_output is the actual string containg the message to log
  * @throws IOException per standard java.io usage
  */
  void writeLogEntry(OutputStream in_os, long in_type, String in_output) throws IOException;

  /**
  * Closes the provided output stream.
  * @param in_os the open stream that was returned from a prior call to openOutputStream()
  * @throws IOException per standard java.io usage
  */
  void closeOutputStream(OutputStream in_os) throws IOException;

  /**
  * Called to close the log object.  This should only be called
  * once a logging session has completed.
  *
  * @throws IOException per standard java.io usage
  *
  */
  void closeLog() throws IOException;
}
