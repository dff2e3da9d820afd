package com.obveza.system;

import com.obveza.util.DateFormatter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

/**
 * Default implementation of the LogNamer interface.
 * 
 * @see Log
 * @see Log#getActualFileName
 */
public class DefaultLogNamer implements LogNamer {

	/**
	 * Basis file name.
	 */
	private String m_fileName;

	/**
	 * Log object managed by this namer.
	 */
	private Log m_log;

	/**
	 * Open the given log.
	 * 
	 * @param log The new log.
	 */
	public void openLog(Log log) {
		m_log = log;
	}

	/**
	 * Set the basis log file name.
	 * 
	 * @param fileName The file name of the log.
	 */
	public void setFileName(String fileName) {
		m_fileName = fileName;
	}

	/**
	 * Get the basis file name.
	 * 
	 * @return The name of the file.
	 */
	public String getFileName() {
		return m_fileName;
	}

	/**
	 * Get actual file name of log. If the log is set to multiple log files on a
	 * daily basis, this will generate the name of the log for the current
	 * date. If the log is set to roll over by size and the current file is too
	 * large, it is renamed to a backup and a new file is created. Otherwise,
	 * the pure file name will always be used.
	 * 
	 * @return The name of the file for logging.
	 */
	public String getActualFileName() {

		String actual = null;

		// Both rollover checks read settings from the log, so openLog() must be called first.
		if (m_log == null) throw new RuntimeException("No log object!");

		// If log rollovers by days are enabled, then creates a new log file for
		// a new date of the log.

		if (m_fileName != null && (m_log.getRollover() & Log.DAILY_ROLLOVER) > 0L) {
			try {

				File f = new File(m_fileName);
				// The daily name puts "log_", the date and "_" before the base name in the same
				// directory. For example, "app.log" becomes "log_<date>_app.log".
				File daily = new File(Log.getParentPath(f) + "log_"
						+ DateFormatter.YYMD(new Date()) + "_" + f.getName());
				actual = daily.getCanonicalPath();
				// Backups are pruned only when the day's file does not exist yet, that is, on the
				// first call for a new date.
				if (!daily.exists()) checkRollovers();
			} catch (IOException ioe) {
				if (m_log.getParentLog() != null) m_log.getParentLog().logException(ioe, getClass().getName(), "getActualFileName()");
				System.out.println("Unexpected IOException thrown!");
				ioe.printStackTrace();
				// Log to the file name as it was given
				actual = m_fileName;
			}
		} else {
			actual = m_fileName;
		}

		// The size check measures the actual file, daily or plain. The backup name comes from the
		// log's basis file name and the file's last-modified time.
		File actualFile = new File(actual);

		// If log rollover by size is enabled and the current log size has
		// exceeded the maximum, create a new log file and backup the previous
		// one.

		if ((m_log.getRollover() & Log.SIZE_ROLLOVER) > 0L && actualFile.length() > m_log.getMaxLogSize()) {

			File base = new File(m_log.getFileName());
			File backupFile = new File(Log.getParentPath(base) + "log_"
					+ DateFormatter.YYMDHMS(actualFile.lastModified()) + "_"
					+ base.getName());

			try {

				m_log.printlnToParent("Log file " + actual + " size " + actualFile.length() + " exceeded, renaming to " + backupFile.getCanonicalPath() + " ...");
				actualFile.renameTo(backupFile);
				actualFile = new File(actual);
				boolean created = actualFile.createNewFile();
				m_log.printlnToParent("Log file " + actual + " " + (created ? "created" : "truncated"));
				// Pruning runs after the backup is created, so the new backup counts toward the
				// limit.
				checkRollovers();

			} catch (IOException ioe) {
				/* ignore */
			}
		}

		return actual;
	}

	/**
	 * Check the number of backup log files. If it exceeds the maximum number
	 * of backups, the oldest ones are deleted.
	 */
	private void checkRollovers() {
		try {

			int maxBackups = m_log.getMaxBackups();
			final File base = new File(m_log.getFileName());
			final String baseName = "_" + base.getName();

			// (a name without a directory has its backups in the working directory)
			File[] logList = base.getAbsoluteFile().getParentFile().listFiles(
					new FilenameFilter() {
						public boolean accept(File file, String name) {
							// Both daily files and size backups match, because both start with
							// "log_" and end with "_" plus the base name.
							return (name.startsWith("log_") && name.endsWith(baseName));
						}
					});

			if (logList != null && logList.length > 0) {

				Arrays.sort(logList);

				// The last maxBackups entries of the sorted list are kept. For example, 7 files
				// with maxBackups 5 delete the first 2; maxBackups 0 deletes all of them.
				for (int counter = 0, numLogs = logList.length; numLogs - counter > maxBackups; counter++) {
					logList[counter].delete();
				}
			}

		} catch (Exception e) {
			/* ignore */
		}
	}
}
