package com.melsaro.diagnostics.common.util;

import com.melsaro.diagnostics.common.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/** <p><p>This abstraction allows clients to get one and only one of the following things:</p>
 * <ol>
 * <li> a logger that used to log infrequently
 * <li> a logger that only logs once.
 * <li> a logger that used to log infrequently and waits until an unrelated condition occurs before starting to log infrequently.
 * <li> a logger that only logs once and waits until an unrelated condition occurs before starting to log infrequently.
 * It is important to only get at one of these per logging keys, or the system cannot return the correct logger to the client.
 * NOTE: these loggers are dropped once their timeout has elapsed since they last logged.
 * </p>
*/

public abstract class InfrequentLogger implements Logger
{
	/**Every half hour*/
	public static long EVERY30M = 1000 * 60 * 30;
	/**Once an hour*/
	public static long HOURLY = 1000 * 60 * 60;
	/**Once a day*/
	public static long DAILY = 24 * HOURLY;

	public static boolean forceLogging = false;
	private final static Map<String, LoggerImpl> keyToLoggerMap = new HashMap<String, LoggerImpl>();
	private final static Logger nullLoger = new NullLogger();

	private static LoggingProperyWatcher loggingProperyWatcher;

	static 
	{
		// Removes expired loggers every 30 minutes (1800 seconds) on the shared scheduler thread.
		InfrequentEventScheduler.getSharedInstance().addEvent(Cleaner.CLEANER, 1800);
	}

	/**
	 * OK, don't use this constructor.
	 */
	protected InfrequentLogger() {}

	/**
	 * Get each current logger.
	 * @return the map
	 */
	public static Map<String, Logger> getAllLoggers()
	{
		// The comparator reads keyToLoggerMap by key, so it only works for keys already in that
		// map; putAll runs under the map lock for that reason.
		TreeMap<String, Logger> map = new TreeMap(new LoggerImpl(null, null, 0, false));
		synchronized (keyToLoggerMap)
		{
			map.putAll(keyToLoggerMap);
			return map;
		}
	}

	/**
	 * Get a logger that only logs every so often.
	 *
	 * @param logger to wrap. 
	 * @param loggingKey a key that uniquely ties this logging to other logging of the same type.
	 * @param timeoutMillis how many milliseconds before another logging event is allowed
	 * @return the logger (will implement <code>Comparator&lt;String&gt;</code>).
	 */
	public static InfrequentLogger getInfrequentLogger(Logger logger, String loggingKey, long timeoutMillis)
	{
		return getInfrequentLogger(logger, loggingKey, null, timeoutMillis, true, false);
	}

	/**
	 * Get a logger that only logs every so often and, each time it logs, resets the logger
	 * registered under the reset key so that one may log again right away.
	 *
	 * @param logger to wrap. 
	 * @param loggingKey a key that uniquely ties this logging to other logging of the same type.
	 * @param resetKey the key of the logger to reset whenever this logger logs.
	 * @param timeoutMillis how many milliseconds before another logging event is allowed
	 * @return the logger (will implement <code>Comparator&lt;String&gt;</code>).
	 */
	public static InfrequentLogger getInfrequentLogger(Logger logger, String loggingKey, String resetKey, long timeoutMillis)
	{
		return getInfrequentLogger(logger, loggingKey, resetKey, timeoutMillis, true, false);
	}

	/**
	 * Get a logger that only logs every so often.
	 *
	 * @param logger to wrap. 
	 * @param loggingKey a key that uniquely ties this logging to other logging of the same type.
	 * @param timeoutMillis how many milliseconds before another logging event is allowed
	 * @param skipFirst if true, always skip the first log message past the time out.
	 * @return the logger (will implement <code>Comparator&lt;String&gt;</code>).
	 */
	public static InfrequentLogger getInfrequentLogger(Logger logger, String loggingKey, long timeoutMillis, boolean skipFirst)
	{
		return getInfrequentLogger(logger, loggingKey, null, timeoutMillis, true, skipFirst);
	}

	/**
	 * Get a logger that only logs once.
	 *
	 * @param logger to wrap. 
	 * @param loggingKey a key that uniquely ties this logging to other logging of the same type.
	 * @return the logger
	 */
	public static InfrequentLogger getOnceAndOnlyOnceLogger(Logger logger, String loggingKey)
	{
		return getInfrequentLogger(logger, loggingKey, null, Long.MAX_VALUE, true, false);
	}

	private static LoggerImpl getInfrequentLogger(Logger logger, String loggingKey, String resetKey, long timeoutMillis, boolean create, boolean skipFirst)
	{
		synchronized (keyToLoggerMap)
		{
			LoggerImpl loggerImpl = keyToLoggerMap.get(loggingKey);
			// The first caller for a key fixes its wrapped logger, reset key and timeout; later
			// calls with other settings get the existing logger unchanged.
			if (create && null == loggerImpl)
			{
				loggerImpl = new LoggerImpl(logger, resetKey, timeoutMillis, skipFirst);
				keyToLoggerMap.put(loggingKey, loggerImpl);
			}
			return loggerImpl;
		}
	}

	public static Class getLoggingImplementationClass()
	{
		return LoggerImpl.class;
	}

	/**
	 * Get an infrequent logger only if a logger already exists under the reset key;
	 * otherwise returns a {@link NullLogger}.
	 *
	 * @param logger to wrap. 
	 * @param loggingKey a key that uniquely ties this logging to other logging of the same type.
	 * @param resetKey the key of the logger that must already exist.
	 * @param timeoutMillis how many milliseconds before another logging event is allowed
	 * @return the logger
	 */
	public static Logger getInfrequentLoggerIfResetExists(Logger logger, String loggingKey, String resetKey, long timeoutMillis)
	{
		synchronized (keyToLoggerMap)
		{
			// The check and the creation happen under one lock, so the reset logger cannot be
			// removed in between.
			if (null != keyToLoggerMap.get(resetKey))
			{
				return getInfrequentLogger(logger, loggingKey, resetKey, timeoutMillis, true, false);
			}
			return nullLoger;
		}
	}

	protected static class Cleaner implements Runnable
	{
		public static Cleaner CLEANER = new Cleaner();

		private Cleaner()
		{
		}

		/**
		 * To alleviate memory pressure, we will clean out any loggers whose timeout
		 * has elapsed since they last logged.
		 */
		
		public void run()
		{
			synchronized (keyToLoggerMap)
			{
				long currentTime = System.currentTimeMillis();
				Iterator<Map.Entry<String, LoggerImpl>> entries = keyToLoggerMap.entrySet().iterator();
				while (entries.hasNext())
				{
					Map.Entry<String, LoggerImpl> entry = entries.next();
					LoggerImpl logger = entry.getValue();
					// Once-only loggers (timeout Long.MAX_VALUE) are never removed, so they keep
					// their "already logged" state.
					if (logger.isLoggerDisposable(currentTime))
						entries.remove();
				}
			}
		}
	}
	
	
	/**
	 * Logging properties file watcher to turn on and off logging from an external property file. 
	 */
	public static class LoggingProperyWatcher implements DynamicPropertiesUtil.Listener
	{
		private static final String INFREQUENTLOGGER_DISABLE = "infrequentlogger.disable";

		/** Cyclical Setup */
		private DynamicPropertiesUtil fileWatcher;

		private void setPropertyFileListener(String loggingPropertyFileName)
		{
			File loggingPropFile = new File(loggingPropertyFileName);
			try
			{
				fileWatcher = DynamicPropertiesUtil.createDynamicPropertiesUtil(loggingPropFile);
				fileWatcher.addListenerWithImmediateCallback(this, 15);
			}
			catch (IOException e)
			{
				// Do nothing
			}
		}

		/**
		 * @see DynamicPropertiesUtil.Listener#propertiesScanned(DynamicPropertiesUtil)
		 */
		public void propertiesScanned(DynamicPropertiesUtil properties)
		{
		}

		/**
		 * @see DynamicPropertiesUtil.Listener#propertiesChanged(DynamicPropertiesUtil)
		 */
		public void propertiesChanged(DynamicPropertiesUtil properties)
		{
			// The property is called disable, but setting it true makes every message log,
			// bypassing the rate limit.
			forceLogging = properties.getProperty(INFREQUENTLOGGER_DISABLE, false);
		}
	}
	
	public static void setupLoggingProperyWatcher(String loggingPropertyFileName)
	{
		// Not synchronized, so concurrent first calls may each create a watcher.
		if (null == loggingProperyWatcher)
		{
			loggingProperyWatcher = new LoggingProperyWatcher();
			loggingProperyWatcher.setPropertyFileListener(loggingPropertyFileName);
		}
	}


	public static class LoggerImpl extends InfrequentLogger implements Comparator<String>
	{
		private final Logger logger;
		private final String resetKey;
		private final long timeoutMillis;
		private long lastLogMillis;
		private final boolean skipFirst;
		private boolean skipped = false;
		/**timestamp of the first logging event*/
		private long timeOfFirstLogCall = Long.MIN_VALUE;
		/**timestamp of the last logging event*/
		private long timeOfLastUpdateLogStatus = Long.MIN_VALUE;
		
		/**total number of calls we have seen thus far*/
		private long totalNumberOfCalls = 0;
		
		public String getTimeSinceFirst()
		{
			if(Long.MIN_VALUE == timeOfFirstLogCall) {
				return "Never";
			}
			
			long now = System.currentTimeMillis();
			return TimeFormat.formatValue(now - timeOfFirstLogCall);
		}

		public String getLastMessageTime()
		{
			if(Long.MIN_VALUE == timeOfLastUpdateLogStatus) {
				return "Never";
			}

			long now = System.currentTimeMillis();
			return TimeFormat.formatValue(now - timeOfLastUpdateLogStatus) + " ago";
		}
		
		public String getNumberOfCalls() {
			return Long.toString(totalNumberOfCalls);
		}
		
		public String loggedAgainString() {
			if(timeoutMillis == Long.MAX_VALUE) {
				return "Never";
			}
			return TimeFormat.formatValue(timeoutMillis);
		}
		

		// very simple comparision... does it's best to compare dates as longs, 
		// by getting the associated logger.
		public int compare(String s1, String s2)
		{
			LoggerImpl log1 = keyToLoggerMap.get(s1);
			LoggerImpl log2 = keyToLoggerMap.get(s2);
			
			long t1 = log1.timeOfFirstLogCall;
			long t2 = log2.timeOfFirstLogCall;
			// Orders by first log time, then by key; unknown keys throw NullPointerException, and
			// loggers that never logged share Long.MIN_VALUE and fall back to the key order.
			return (t1 < t2) ? -1 : (t1 == t2) ? s1.compareTo(s2) : 1;
		}
		
		LoggerImpl(Logger logger, String resetKey, long timeoutMillis, boolean skipFirst)
		{
			this.logger = logger;
			this.resetKey = resetKey;
			this.timeoutMillis = timeoutMillis;
			lastLogMillis = Long.MIN_VALUE;
			this.skipFirst = skipFirst;
		}

		public boolean isLoggerDisposable(long currentTimeMillis)
		{
			// lastLogMillis of Long.MIN_VALUE plus the timeout stays very negative, so a logger
			// that never logged is always disposable.
			return ((Long.MAX_VALUE != timeoutMillis) && (currentTimeMillis >= lastLogMillis + timeoutMillis));
		}

		private synchronized boolean _updateLogStatus()
		{
			timeOfLastUpdateLogStatus = System.currentTimeMillis();
			
			totalNumberOfCalls++;
			
			boolean shouldLog;
			if (Long.MAX_VALUE == timeoutMillis)
			{
				// A once-only logger logs only while lastLogMillis still holds its initial
				// Long.MIN_VALUE.
				shouldLog = (Long.MIN_VALUE == lastLogMillis) ? true : false;
			}
			else
			{
				// For an unlogged logger, Long.MIN_VALUE plus a positive timeout cannot overflow
				// and is far in the past, so the first call logs.
				shouldLog = ((timeOfLastUpdateLogStatus >= (lastLogMillis + timeoutMillis)));
			}

			if (shouldLog)
			{
				//set the timestamp if this is the first time
				if(Long.MIN_VALUE == timeOfFirstLogCall) {
					timeOfFirstLogCall = System.currentTimeMillis();
				}
				
				if (skipFirst && !skipped)
				{
					skipped = true;
					// The skipped message leaves lastLogMillis unset, so the very next call logs;
					// skipping happens again after each successful log.
					lastLogMillis = Long.MIN_VALUE;
					return false;
				}
				skipped = false;

				if (null != resetKey)
				{
					// Passing create=false means a missing reset logger is left absent rather than
					// created.
					LoggerImpl reset = InfrequentLogger.getInfrequentLogger(null, resetKey, null, 0, false, false);
					if (null != reset)
						reset.reset();
				}

				lastLogMillis = timeOfLastUpdateLogStatus;
			}
			return shouldLog;
		}

		private boolean updateLogStatus()
		{
			if (null != resetKey)
			{
				// Loggers with a reset key also reset another logger, so they serialize on the class lock.
				synchronized (InfrequentLogger.class)
				{
					return _updateLogStatus();
				}
			}
			else
			{
				return _updateLogStatus();
			}
		}

		private synchronized void reset()
		{
			lastLogMillis = Long.MIN_VALUE;
		}

		// LOGGER METHODS.
		
		public void log(int level, Object message, Throwable t)
		{
			log(level, message, t, true);
		}

		public void log(int level, Object message)
		{
			log(level, message, null, false);
		}

		private void log(int level, Object message, Throwable t, boolean useThrowable)
		{
			if (forceLogging || updateLogStatus())
			{
				if (useThrowable)
					logger.log(level, message, t);
				else
					logger.log(level, message);
			}
		}

		public void severe(Object message)
		{
			log(1, message);
		}

		public void severe(Object message, Throwable t)
		{
			log(1, message, t);
		}

		public void warning(Object message)
		{
			log(2, message);
		}

		public void warning(Object message, Throwable t)
		{
			log(2, message, t);
		}

		public void info(Object message)
		{
			log(3, message);
		}

		public void io(Object message)
		{
			log(4, message);
		}

		public void debug(Object message)
		{
			log(5, message);
		}

		public void debug(Object message, Throwable t)
		{
			log(5, message, t);
		}

		public void dev(Object message)
		{
			log(6, message);
		}
		
		public boolean isEnabledFor(int logLvl)
		{
			return logger.isEnabledFor(logLvl);
		}
	}
}
