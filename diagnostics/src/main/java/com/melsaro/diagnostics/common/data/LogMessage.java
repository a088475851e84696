package com.melsaro.diagnostics.common.data;

/**
 * Getters return boxed types, so a field that was never set reads as null.
 */
public interface LogMessage {
	/**
	 * Provides the instance LD assigned
	 */
	public String getInstanceID();
	/**
	 * Provides the static text of the log message
	 */
	public String getMessage();
	/**
	 * Provides an interface to the severity object.
	 */
	public Severity getSeverity();

	/**
	 * Provides the unique service request associated with the dynamic event.
	 */
	public String getServiceRequest();
	/**
	 * Provides the correlation token assigned to this correlated group of events.
	 */
	public String getCorrelationToken();
	/**
	 * Provides the timestamp generated at LD detection time for the execution of the logging statement.
	 */
	public Long getLogMessageTimestamp();
	/**
	 * Provides a descriptor of the call stack associated with the event.
	 */
	public String getStack();
	/**
	 * Provides the name of the associated logger file name or org.slf4j.Logger name. 
	 */
	public String getLoggerName();
	/**
	 * Provides a string containing the appender name real or the one assigned to the class name by the LD instrumentation engine. 
	 */
	public String getAppenderName();
	/**
	 * Provides the unique order of the log message event according to the associated method execution.
	 */
	public Integer getMethodOrder();
	/**
	 * Provides the unique method order identifier for this execution context. 
	 */
	public String getMethodOrderID();
	/**
	 * Provides the assigned instrumentation (probe-local) identifier for the source stack point of the logging call.
	 */
	public Integer getInstrumentationLocationId();
	/**
	 * Provides the interpreted class name for the source of the logging call.
	 */
	public String getInstrumentationClass();
	/**
	 * Provides the interpreted method name for the source of the logging call.
	 */
	public String getInstrumentationMethod();
	/**
	 * Provides the top-level line number source of the specific logging call.
	 */
	public Integer getInstrumentationLineNumber();
	/**
	 * Provides the associated probe identifier that originated the log message.
	 */
	public Long getProbeID();
	
	/* setters */
	public LogMessage setProbeID(final Long value);
	/**
	 * Every setter returns this LogMessage, so calls can be chained.
	 */
	public LogMessage setInstanceID(final String value);
	public LogMessage setMessage(final String value);
	public LogMessage setSeverity(final Severity value);
	public LogMessage setServiceRequest(final String value);
	public LogMessage setCorrelationToken(final String value);
	/**
	 * Takes a primitive, so a timestamp that has been set can never be null. Only one that was
	 * never set reads as null.
	 */
	public LogMessage setLogMessageTimestamp(final long value);
	public LogMessage setStack(final String value);
	public LogMessage setLoggerName(final String value);
	public LogMessage setAppenderName(final String value);
	/**
	 * Takes a primitive int while the getter returns Integer. The same holds for
	 * setInstrumentationLocationId and setInstrumentationLineNumber.
	 */
	public LogMessage setMethodOrder(final int value);
	public LogMessage setMethodOrderID(final String value);
	public LogMessage setInstrumentationLocationId(final int value);
	public LogMessage setInstrumentationClass(final String value);
	public LogMessage setInstrumentationMethod(final String value);
	public LogMessage setInstrumentationLineNumber(final int value);
	
	
	/* Internal classes */
	public interface Severity {
		/**
		 * 
		 * @return the enumerated (normalized) severity short integer
		 */
		public Short getValue();
		/**
		 * 
		 * @return the text String with the specific LD recognized severity string
		 */
		public String getText();
		/**
		 * Sets the enumerated (normalized) severity short integer
		 * @param value
		 */
		public Severity setValue(short value);
		/**
		 * Sets the specific LD recognized severity string
		 * @param value
		 */
		public Severity setText(String value);
	}
}
