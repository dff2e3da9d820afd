package com.obveza.system;

import java.util.HashMap;
import java.util.Map;

/**
 * This class provides an interface for accessing a set of static default
 * logging objects.
 * 
 * @see Log
 */
public class DefaultLog {

	/**
	 * A mapping of channels to Loggers.
	 * 
	 * @link aggregation
	 * @clientCardinality 1
	 * @supplierCardinality *
	 * @label channels
	 * @shapeType PatternLink
	 * @stereotype singleton
	 */
	private static Map s_channels = new HashMap();

	/**
	 * A cache of channels.
	 */
	private static Map s_channelCache = new HashMap();

	/**
	 * Context log - this is the default log to use when a log is not given
	 * explicitly.
	 */
	private static ThreadLocal s_contextLog = new ThreadLocal();

	/**
	 * Default log channel.
	 */
	public static final String DEFAULT_CHANNEL = "com.obveza.core.framework";

	/**
	 * Default channel for just-in-time monitoring of datasource leaks, based on
	 * slow connection acquisition.
	 */
	public static final String DATASOURCE_LEAK_CHANNEL = "com.obveza.core.datasource.connectionLeak";

	/**
	 * Default channel for logging timing information for key datasource
	 * operations.
	 */
	public static final String DATASOURCE_TIMING_CHANNEL = "com.obveza.core.datasource.timing";

	/**
	 * Default channel for logging audit information.
	 */
	public static final String AUDIT_CHANNEL = "com.qvalent.audit";

	/**
	 * Declare default log. The log should already be open. This will change the
	 * default log associated with the default log channel.
	 * 
	 * @param log The new default log.
	 */
	public static synchronized void setDefaultLog(Log log) {
		// Only the declared entry changes; cached lookups that resolved to the previous default
		// log keep returning it until clearChannelCache() is called.
		s_channels.put(DEFAULT_CHANNEL, log);
	}

	/**
	 * Get default log. If the default log is <code>null</code>, one will be
	 * created with a <code>null</code> output destination. This could cause an
	 * error if an attempt is made to write to it. You must either create a log
	 * with a <code>null</code> destination and open it with a valid
	 * <code>OutputStream</code> or create the log with a valid file name and
	 * call <code>open()</code> on the log.
	 * 
	 * @return The default log.
	 */
	public static synchronized Log getDefaultLog() {

		Log log = (Log) s_channels.get(DEFAULT_CHANNEL);

		// If the default log is not declared, just create it.

		if (log == null) {
			// The new log is registered, so later calls return this same instance and this method
			// never returns null.
			log = new Log();
			s_channels.put(DEFAULT_CHANNEL, log);
		}

		return log;
	}

	/**
	 * This is the central method for resolving log channels. A log channel is a
	 * string identifier used to reference a particular logger object. Logger
	 * objects can be registered to a particular log channel using the
	 * <code>setChannel()</code> method.
	 * <p>
	 * <code>getChannel()</code> first looks for a declared log channel object.
	 * If the channel is not found in the central channel directory, the channel
	 * name is truncated as follows: The channel is truncated at the last
	 * occurrence of a period. This is repeated until either an entry is found
	 * in the channel directory or the channel name contains no more periods.
	 * Results of this parsing are cached.
	 * <p>
	 * If an entry is still not found, the default log is simply returned as if
	 * <code>getDefaultLog()</code> was called. In this case, the output
	 * destination of the returned log will be <code>null</code> unless this
	 * has been changed using <code>setDefaultLog()</code>. This output
	 * destination should be a valid one and should have been opened prior to
	 * calling <code>setDefaultLog()</code> with this log.
	 * <p>
	 * An application should use channels to isolate areas of the code based on
	 * the associated logging output destination, the log level, or other log
	 * control options. Many appliations should have a single Log per channel.
	 * However, it is possible for the same application to have multiple Log
	 * objects with exactly the same parameters associated with the same channel.
	 * In practise, this would result in a bloated logging system as there is no
	 * way to share a single Log among multiple channels.
	 * <p>
	 * Resolved channels are cached. If the declared channels are changed
	 * afterwards, the changes will not be reflected in later calls to
	 * <code>getChannel()</code> until the cache is cleared.
	 * 
	 * @param channel The channel name.
	 * @return The appropriate log.
	 * @see #setChannel
	 * @see #getDefaultLog
	 * @see #setDefaultLog
	 * @see #clearChannelCache
	 */
	public static synchronized Log getChannel(String channel) {

		// An exact declaration is returned before the cache is consulted, so setChannel() on this
		// exact name takes effect without clearing the cache.
		Log log = (Log) s_channels.get(channel);
		if (log != null) return log;
		String logName = channel;

		// Search for the closest available parent block name.

		while (logName != null && log == null) {

			// At each prefix, declared channels are checked before cached results. For example,
			// "a.b.c" tries "a.b.c", then "a.b", then "a".
			log = (Log) s_channels.get(logName);
			if (log == null) log = (Log) s_channelCache.get(logName);

			// A name without a period ends the search after one lookup. A leading period yields
			// the empty prefix "", which is still looked up once.
			if (logName.lastIndexOf('.') != -1) {
				logName = logName.substring(0, logName.lastIndexOf('.'));
			} else {
				logName = null;
			}
		}

		// If all else fails, assume the default application log.

		if (log == null) log = getDefaultLog();
		// The result is cached under the full requested name, fallbacks to the default log
		// included. A channel declared later for a parent prefix is not seen until
		// clearChannelCache(). A null channel skips the search and caches the default log under
		// the null key.
		s_channelCache.put(channel, log);
		return log;
	}

	/**
	 * This is a convenience form of the method <code>getChannel(String)</code>.
	 * The name of the class is first passed through a translation table to get
	 * the new qualified channel name from the old one. This allows the new
	 * obvezaCore package to match log channels for classes which are part of
	 * the legacy packages.
	 * 
	 * @param cls The class whose name is used as the channel.
	 * @return The appropriate logging object.
	 * @see #getChannel(String)
	 */
	public static Log getChannel(Class cls) {
		// Only the first matching legacy prefix is rewritten. For example, this class's own name
		// "com.obveza.system.DefaultLog" resolves as "com.obveza.core.system.DefaultLog".
		String className = cls.getName();
		if (className.startsWith("com.obveza.xml.")) {
			className = "com.obveza.core.xml."
					+ className.substring("com.obveza.xml.".length());
		} else if (className.startsWith("com.obveza.util.")) {
			className = "com.obveza.core.util."
					+ className.substring("com.obveza.util.".length());
		} else if(className.startsWith("com.obveza.system.")) {
			className = "com.obveza.core.system."
				+ className.substring("com.obveza.system.".length());		
		} else if (className.startsWith("com.obveza.edi.")) {
			className = "com.obveza.exchange.edi."
					+ className.substring("com.obveza.edi.".length());
		}
		return getChannel(className);
	}

	/**
	 * {@label channels} This is the method responsible for creating supplies
	 * for the channels of centralized logging. A <code>null</code> log
	 * removes the channel.
	 * 
	 * @param channel The channel name.
	 * @param log The log.
	 */
	public static synchronized void setChannel(String channel, Log log) {
		// The cache is not cleared here, so names already resolved through this channel keep their
		// old log.
		if (log == null) {
			s_channels.remove(channel);
		} else {
			s_channels.put(channel, log);
		}
	}

	/**
	 * Remove the logging channel.
	 * 
	 * @param channel The logging channel.
	 */
	public static synchronized void removeChannel(String channel) {
		// Has the same effect as setChannel(channel, null).
		s_channels.remove(channel);
	}

	/**
	 * Set the context log for the current thread.
	 * 
	 * @param log The log for the context.
	 */
	public static void setContextLog(Log log) {
		// Each thread sees only its own value; getContextLog() returns null on a thread that never
		// set one.
		s_contextLog.set(log);
	}

	/**
	 * Get the context log of the current thread.
	 * 
	 * @return The current context log.
	 */
	public static Log getContextLog() {
		return (Log) s_contextLog.get();
	}

	/**
	 * Clear the cache of channels. This will flush the cache and force the
	 * lookup of all channels to be reparsed. If all channels were previously
	 * declared, there is no need to call this method.
	 */
	public static synchronized void clearChannelCache() {
		// Only cached resolutions are dropped; declared channels stay.
		s_channelCache.clear();
	}

	/**
	 * Quick access to <code>Log.println()</code> for the default application
	 * log.
	 * 
	 * @param msg The message to print.
	 */
	public static void println(String msg) {
		Log log = getDefaultLog();
		if (log != null) log.println(msg);
	}

	/**
	 * Quick way to log an exception.
	 * 
	 * @param msg The message.
	 * @param e The exception.
	 * @param className The name of the class where the error occurred.
	 * @param methodName The name of the method where the error occurred.
	 */
	public static void logException(String msg, Throwable e, String className,
			String methodName) {
		Log log = getDefaultLog();
		if (log != null) log.logException(msg, e, className, methodName);
	}

	/**
	 * Quick way to log an exception.
	 * 
	 * @param e The exception.
	 * @param className The name of the class where the error occurred.
	 * @param methodName The name of the method where the error occurred.
	 */
	public static void logException(Throwable e, String className,
			String methodName) {
		logException(null, e, className, methodName);
	}

	/**
	 * Quick way to log an exception.
	 * 
	 * @param e The exception.
	 */
	public static void logException(Throwable e) {
		logException(null, e, null, null);
	}

	/**
	 * Test method - writes a few messages to the default log, after setting
	 * the default log to a log on the file named by the first argument.
	 */
	public static void main(String[] args) {
		try {
			// Goes to the lazily created default log, whose destination is null unless one was
			// already set.
			println("Hello!");
			// Needs a file name as the first argument; without one the index exception is caught
			// and printed below.
			setDefaultLog(new Log(args[0]));
			getDefaultLog().println("Hello again!");
			// Resolves to the log just set, because the exact channel is looked up directly.
			getChannel(DEFAULT_CHANNEL).println("Hello for the third time!");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
