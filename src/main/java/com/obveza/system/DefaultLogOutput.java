package com.obveza.system;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Default implementation of the LogOutput interface. An output stream is
 * returned for a given log and written to directly. Specifying a
 * <code>null</code> value for the file name of the log will result in a
 * <code>null</code> output stream for the log.
 * 
 * @see Log
 * @see Log#writeLogEntry
 */
public class DefaultLogOutput implements LogOutput {

	/**
	 * Log object for output.
	 */
	private Log m_log;

	/**
	 * Open a log for output. This will remember the log and notify the
	 * parent.
	 * 
	 * @param log The log.
	 * @exception IOException Thrown if there is an exception opening the log.
	 */
	public void openLog(Log log) throws IOException {
		m_log = log;
		m_log.printlnToParent("Log file " + m_log.getActualFileName() + " opened.");
	}

	/**
	 * Write a log entry to the output stream. This simple implementation simply
	 * writes the byte stream of the entry to the output stream.
	 * 
	 * @param out The output stream.
	 * @param flags The entry flags.
	 * @param entry The entry to write.
	 * @exception IOException Thrown if there is an exception writing to the
	 *            log.
	 */
	public void writeLogEntry(OutputStream out, long flags, String entry) throws IOException {
		// getBytes() encodes with the platform's default charset.
		out.write(entry.getBytes());
	}

	/**
	 * Open an output stream to an underlying disk file. This will also create
	 * the underlying file on disk if this file doesn't exist. Returns
	 * <code>null</code> if the log file name is not set.
	 * 
	 * @return The output stream.
	 * @exception IOException Thrown if there is an exception opening the log.
	 */
	public OutputStream openOutputStream() throws IOException {

		// A log without a file name gets a null stream, and callers must handle that.
		if (m_log.getFileName() == null) return null;
		// The actual name is resolved again on every open rather than cached here.
		String name = m_log.getActualFileName();
		File f = new File(name);
		File dir = f.getParentFile();

		// If the parent directory doesn't already exist, create it.

		if (dir != null && !dir.exists()) {
			m_log.printlnToParent("Parent directory of " + name + " does not exist, creating...");
			dir.mkdirs();
		}

		// If the log file doesn't already exist, create it.

		if (!f.exists()) {
			m_log.printlnToParent("Log file " + name + " does not exist, creating...");
			f.createNewFile();
		}

		// Append mode keeps the existing content; the file is opened by its canonical path.
		return new FileOutputStream(f.getCanonicalPath(), true);
	}

	/**
	 * Close an output stream.
	 * 
	 * @param os The output stream to close.
	 * @exception IOException Thrown if there is an exception closing the log.
	 */
	public void closeOutputStream(OutputStream os) throws IOException {
		// Must not receive the null stream that is returned for a log without a file name.
		os.close();
	}

	/**
	 * Close the current log. This releases the reference to the log.
	 * 
	 * @exception IOException Thrown if there is an exception closing the log.
	 */
	public void closeLog() throws IOException {
		// Only the log reference is dropped; streams are closed separately through
		// closeOutputStream().
		m_log = null;
	}
}
