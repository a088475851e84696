package com.melsaro.diagnostics.common.logging;

/**
 * A wrapper for a LogFactory that returns only CachingLoggers
 *
 */
public class CachingLogFactory implements LogFactory {
	
	//the real Log Factory we're wrapping
	private LogFactory logFactory = null;
	/**
	 * Not read by any method here.
	 */
	private Logger logger = null;

	/**
	 *Constructor
	 */
	public CachingLogFactory(LogFactory newFactory) {
		logFactory = newFactory;
	}

	public Logger getLog(Object category) {
		
		// Each call makes a new adaptor, but they all share one static cache.
		return new CachingLoggerAdaptor(logFactory.getLog(category));		
	}

}
