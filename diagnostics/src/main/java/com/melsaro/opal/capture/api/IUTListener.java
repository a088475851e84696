package com.melsaro.opal.capture.api;

/**
 * This interface is the abstract at the origin of all kinds of event listeners 
 * that may be implemented and registered.
 * 
 */
public interface IUTListener {
	
	/** The event that occurs before the invocation of an instrumented method */	
	public static final int BEFORE_INVOCATION = 1;
	
	/** The event that occurs after the invocation of an instrumented method */
	public static final int AFTER_INVOCATION = 2;
	
	/** The event that occurs after intercepting an HTTP request/response */
	public static final int UPDATE_HTTP_CONTEXT = 3;
	
	/** The event that occurs after a request/response has been fully layered */
	public static final int REMOVE_HTTP_CONTEXT = 4;
	
	/** The event that occurs right before a monitor is entered */
	public static final int MONITOR_ENTERED = 5;
	
	/** The event that occurs right after the normal acquisition of a monitor */
	public static final int MONITOR_ACQUIRED = 6;
	
	/** The event that occurs right before the releasing of a monitor */
	public static final int MONITOR_RELEASING = 7;
	
	/** The event that occurs before the execution of wait() or notify() */
	public static final int MONITOR_WAIT = 8;
	
	/** The event that occurs before a remote invocation */	
	public static final int REMOTE_BEFORE_CLIENT = 9;
	
	/** The event that occurs after a remote invocation */	
	public static final int REMOTE_AFTER_CLIENT = 10;
	
	/** The event that occurs before a remote invocation */	
	public static final int REMOTE_BEFORE_SERVER = 11;
	
	/** The event that occurs after a remote invocation */	
	public static final int REMOTE_AFTER_SERVER = 12;
	
	/** The event that occurs after intercepting an SQL statement */	
	public static final int UPDATE_SQL_CONTEXT = 13;
	
	/** The event that occurs after a 'prepare..' operation */	
	public static final int UPDATE_PREPARE_CONTEXT = 14;
	
	/** The maximum event index */
	public static final int MAX_EVENT_INDEX = 15;
	
	/** The name of the events used for debugging purposes */
	public static final String[] EVENT_NAMES = {
		null,
		"BeforeInvocation     ",
		"AfterInvocation      ",
		"UpdateHttpContext    ",
		"RemoveHttpContext    ",
		"MonitorEntered       ",
		"MonitorAcquired      ",		
		"MonitorReleasing     ",		
		"MonitorWait          ",		
		"RemoteBeforeClient   ",	
		"RemoteAfterClient    ",		
		"RemoteBeforeServer   ",	
		"RemoteAfterServer    ",		
		"UpdateSQLContext     ",			
		"UpdatePrepareContext ",	
	};
	
	/**
	 * Clears all internal event counters.  
	 */
	public void clear();
	
	/**
	 * Notifies the listener that an event has occurred. This method 
	 * is generally called by the instrumented code.
	 */
	public void event(int eventIndex);
	
	/**
	 * Returns the internal event counter associated with the specified 
	 * event index.
	 *
	 * @param eventIndex The index of the event as defined in this interface.
	 *
	 * @return The value of the requested internal counter or -1 if no
	 *         counter exists for the specified index.
	 * 
	 * @see #BEFORE_INVOCATION
	 * @see #AFTER_INVOCATION
	 * @see #UPDATE_HTTP_CONTEXT
	 * @see #REMOVE_HTTP_CONTEXT
	 * @see #MONITOR_ENTERED 
	 * @see #MONITOR_ACQUIRED
	 * @see #MONITOR_RELEASING
	 * @see #MONITOR_WAIT
	 * @see #REMOTE_BEFORE_CLIENT
	 * @see #REMOTE_AFTER_CLIENT
	 * @see #REMOTE_BEFORE_SERVER
	 * @see #REMOTE_AFTER_SERVER
	 * @see #UPDATE_SQL_CONTEXT
	 * @see #UPDATE_PREPARE_CONTEXT
	 */
	public int getEventCount(int eventIndex);
}
