package com.melsaro.diagnostics.common.logging;

import java.util.LinkedList;

/**
 * A Logger that caches its last "severe" errors and warnings.  These can
 * then be collected via getAndClearSevereErrors() and getAndClearWarnings().
 * 
 */
public class CachingLoggerAdaptor implements Logger{
	
	//The real logger to whom this Logger sends everything        
	private Logger logger;
	//Stack for severe errors
	private static LinkedList severeErrors = new LinkedList();
	//Stack for warnings
	private static LinkedList warnings = new LinkedList();
	//number of errors to cache (configurable via --c com.melsaro.opal.common.logging.severe_cache_size=X)
	public static int errorStackSize;
	//number of warnings to cache (configurable via --c com.melsaro.opal.common.logging.warning_cache_size=X)
	public static int warningStackSize;
	/**
	 * Kept as strings so the sizes can be read back as they were given.
	 */
	public static String errorStackSizeString;
	public static String warningStackSizeString;
	
	static {		
		//check for Error/warning cache size in system properties (default to 5 entries)
		try {
			// A non-numeric value makes parseInt throw here, so the defaults below are used.
			errorStackSizeString = System.getProperty("com.melsaro.opal.common.logging.severe_cache_size", "5");
			warningStackSizeString = System.getProperty("com.melsaro.opal.common.logging.warning_cache_size", "5");
			errorStackSize = Integer.parseInt(errorStackSizeString);
			warningStackSize = Integer.parseInt(warningStackSizeString);
		}
		//protected against lack of permission to get system properties		
		catch(RuntimeException e) {
			// Falls back when reading properties is denied or a value is not a number.
			errorStackSizeString = "5";
			warningStackSizeString = "5";
			errorStackSize = 5;
			warningStackSize = 5;
		}
	}
	    
	/**
	 * Constructor
	 */
	public CachingLoggerAdaptor(Logger newLogger) {
		logger = newLogger;
	} 

	/**
	 * Saves last severe error
	 */
	private static void addSevereError(Object message) {
		// A size of zero or less turns caching off; this check sits outside the lock.
		if (errorStackSize <= 0 || message == null) 
			return;
		
		synchronized (CachingLoggerAdaptor.class) {
			// A message is skipped if it equals the last entry; that entry is a TimestampedEvent,
			// so whether this ever matches depends on its equals.
			if ( (severeErrors.isEmpty()) || 
					(!message.equals( severeErrors.getLast() ) ) ) {
				
				TimestampedEvent te = new TimestampedEvent(String.valueOf(message));
				// Add to list (and remove oldest one if necessary)
				severeErrors.add(te);
				// Drops the oldest entry. Example: with a size of 5, the sixth entry evicts the
				// first.
				if (severeErrors.size() > errorStackSize) {
					severeErrors.removeFirst();
				}				
			}
		}
	}

	/**
	 * @return The array of stored errors and clears
	 * them from the list
	 */
	synchronized public static TimestampedEvent[] getAndClearSevereErrors() {
		// Returns null, not an empty array, when nothing is cached.
		if(severeErrors.isEmpty())
			return null;
		
		// Same class lock as the add methods, so a snapshot and its clear cannot interleave with
		// an add.
		TimestampedEvent[] lastErrors =
			(TimestampedEvent[])severeErrors.toArray( new TimestampedEvent[severeErrors.size()] );
		severeErrors.clear();
		
		return lastErrors;
	}

	private static void addWarning(Object message) {
		// Same rules as addSevereError, applied to the warning cache.
		if (warningStackSize <= 0 || message == null) 
			return;

		synchronized (CachingLoggerAdaptor.class) {
			if ( (warnings.isEmpty()) || 
					(!message.equals( warnings.getLast() )) ) {
				
				TimestampedEvent te = new TimestampedEvent(String.valueOf(message));
				// Add to list (and remove oldest one if necessary)
				warnings.add(te);
				if (warnings.size() > warningStackSize) {
					warnings.removeFirst();
				}
			}
		}
	}

	/**
	 * @return The array of stored warnings and clear
	 * them from the list
	 */
	synchronized public static TimestampedEvent[] getAndClearWarnings() {
		// Returns null when empty; the list is cleared after copying.
		if (warnings.isEmpty())
			return null;
		
		TimestampedEvent[] lastWarnings =
			(TimestampedEvent[])warnings.toArray( new TimestampedEvent[warnings.size()] );
		warnings.clear();
		
		return lastWarnings;
	}

	// //Here starts the Logger implementation

	/**
	 * log
	 */
	public void log(int level, Object message, Throwable t) {
		//log it
		logger.log(level, message, t);
		
		//always check level first (1 = severe, 2 = warning)
		if (level == 1) {
			//cache if necessary
			addSevereError(message);
		} else if (level == 2) {
		    //cache if necessary
		    addWarning(message);
		}
	}
	/**
	 * log
	 */
	public void log(int level, Object message) {
		//log it
		logger.log(level, message);
		
		//always check level first (1 = severe, 2 = warning)
		if (level == 1) {
			//cache if necessary
			addSevereError(message);
		} else if (level == 2) {
		    //cache if necessary
		    addWarning(message);
		}
	}
	/**
	 * Logs at SEV1 level.
	 * @param message    Message to log.
	 */
	public void severe(Object message) {
		//log it
		logger.severe(message);				
		//cache it if necessary
		addSevereError(message);
	} 
	/**
	 * Logs at SEV1 level.
	 * @param message    Message to log.
	 * @param t    Throwable which caused this error
	 */
	public void severe(Object message, Throwable t) {
		//log it
		logger.severe(message, t);
		//cache it if necessary
		addSevereError(message);
	} 
	/**
	 * Logs at SEV2 level.
	 * @param message    Message to log.
	 */
	public void warning(Object message) {
		//log it
		logger.warning(message);
		//cache it if necessary 
		addWarning(message);			
	} 
	/**
	 * Logs at SEV2 level.
	 * @param message    Message to log.
	 * @param t    Throwable which caused this error
	 */
	public void warning(Object message, Throwable t) {
		//log it		
		logger.warning(message, t);
		//cache it if necessary		
		addWarning(message);
	} 
	/**
	 * Logs at SEV3 level.
	 * @param message    Message to log.
	 */
	public void info(Object message) {
		//send to real logger				
		logger.info(message);				
	} 
	/**
	 * Logs at IO level.
	 * @param message    Message to log.
	 */
	public void io(Object message) {
		//send to real logger				
		logger.io(message);				
	} 
	/**
	 * Logs at SEV5 (Debug) level (also at all levels greater than SEV5).
	 * @param message    Message to log.
	 */
	public void debug(Object message) {
		//send to real logger				
		logger.debug(message);				
	} 
	/**
	 * Logs at SEV5 (Debug) level (also at all levels greater than SEV5).
	 * @param message    Message to log.
	 * @param t    Throwable which caused this message
	 */
	public void debug(Object message, Throwable t) {
		//send to real logger				
		logger.debug(message, t);				
	} 
	/**
	 * DeveloperModeLogger.
	 * @param message    Message to log.
	 */
	public void dev(Object message) {
		//send to real logger
		logger.dev(message);		
	}

	/**
	 * Tests to see if the logger is enabled for the level, or above it.
	 * @param logLvl   logger level number set to the loggers.   
	 * @return True == is set to logLvl or above.
	 */
	public boolean isEnabledFor(int logLvl) {
		//send to real logger
		return logger.isEnabledFor(logLvl);	
	} 

}
