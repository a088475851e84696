/*
 * Holds one log message event as plain mutable fields behind the LogMessage interface. Each getter
 * returns its field as stored, and each setter assigns its field and returns this object so calls
 * can be chained. Every field starts null, so a getter answers null until its setter has run.
 * equals and hashCode read the same seventeen fields with matching null handling, so two instances
 * that compare equal also hash alike, and toString renders a bracketed key=value list for logging.
 */
package com.melsaro.diagnostics.common.data;

public class LogMessageDTO implements LogMessage {
	/**
	 * Every field is protected, so subclasses and other classes in this package can read and write
	 * it directly without going through the setters.
	 */
	protected String instanceID;
	protected String message;
	/**
	 * Stored as given; equality and hashing of the whole message depend on the Severity
	 * implementation's own equals and hashCode.
	 */
	protected LogMessage.Severity severity;
	protected String serviceRequest;
	protected String correlationToken;
	/**
	 * Boxed so that an unset timestamp reads as null; setLogMessageTimestamp takes a primitive
	 * long, so once set it cannot be put back to null through the setter.
	 */
	protected Long timestamp;
	protected Integer method;
	protected String stack;
	protected String loggerName;
	protected String appenderName;
	/**
	 * methodOrder, instrumentationLocationId and instrumentationLineNumber follow the same
	 * pattern: Integer fields filled from int setter arguments by autoboxing, null only until
	 * first set.
	 */
	protected Integer methodOrder;
	protected String methodOrderID;
	protected Integer instrumentationLocationId;
	protected String instrumentationClass;
	protected String instrumentationMethod;
	protected Integer instrumentationLineNumber;
	/**
	 * probeID is the one numeric field whose setter takes a boxed Long, so it alone can be reset
	 * to null after being set.
	 */
	protected Long probeID;

	
	@Override
	public String getInstanceID() {
		return instanceID;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public Severity getSeverity() {
		return severity;
	}

	@Override
	public String getServiceRequest() {
		return serviceRequest;
	}

	@Override
	public String getCorrelationToken() {
		return correlationToken;
	}

	@Override
	public Long getLogMessageTimestamp() {
		return timestamp;
	}

	@Override
	public String getStack() {
		return stack;
	}

	@Override
	public Long getProbeID() {
		return probeID;
	}
	
	/**
	 * Returns this typed as LogMessage, so a chain such as new
	 * LogMessageDTO().setProbeID(7L).setMessage("m") keeps going through the interface type rather
	 * than the DTO type.
	 */
	@Override
	public LogMessage setProbeID(final Long value) {
		this.probeID = value;
		return this;
	}

	@Override
	public LogMessage setInstanceID(final String value) {
		this.instanceID = value;
		return this;
	}

	@Override
	public LogMessage setMessage(final String value) {
		this.message = value;
		return this;
	}

	@Override
	public LogMessage setSeverity(final LogMessage.Severity value) {
		this.severity = value;
		return this;
	}

	@Override
	public LogMessage setServiceRequest(final String value) {
		this.serviceRequest = value;
		return this;
	}

	@Override
	public LogMessage setCorrelationToken(final String value) {
		this.correlationToken = value;
		return this;
	}

	/**
	 * The long argument is autoboxed into the Long field; passing 0 stores a Long of 0, not null.
	 */
	@Override
	public LogMessage setLogMessageTimestamp(final long value) {
		this.timestamp = value;
		return this;
	}

	@Override
	public LogMessage setStack(final String value) {
		this.stack = value;
		return this;
	}

	@Override
	public Integer getMethodOrder() {
		return methodOrder;
	}

	@Override
	public LogMessage setMethodOrder(final int value) {
		this.methodOrder = value;
		return this;
	}

	@Override
	public String getMethodOrderID() {
		return methodOrderID;
	}

	@Override
	public LogMessage setMethodOrderID(final String value) {
		this.methodOrderID = value;
		return this;
	}

	@Override
	public Integer getInstrumentationLocationId() {
		return instrumentationLocationId;
	}

	@Override
	public LogMessage setInstrumentationLocationId(final int value) {
		this.instrumentationLocationId = value;
		return this;
	}

	@Override
	public String getInstrumentationClass() {
		return instrumentationClass;
	}

	@Override
	public LogMessage setInstrumentationClass(final String value) {
		this.instrumentationClass = value;
		return this;
	}

	@Override
	public String getInstrumentationMethod() {
		return instrumentationMethod;
	}

	@Override
	public LogMessage setInstrumentationMethod(final String value) {
		this.instrumentationMethod = value;
		return this;
	}

	@Override
	public Integer getInstrumentationLineNumber() {
		return instrumentationLineNumber;
	}

	@Override
	public LogMessage setInstrumentationLineNumber(final  int value) {
		this.instrumentationLineNumber = value;
		return this;
	}

	@Override
	public String getLoggerName() {
		return this.loggerName;
	}

	@Override
	public LogMessage setLoggerName(final String value) {
		this.loggerName = value;
		return this;
	}

	@Override
	public String getAppenderName() {
		return this.appenderName;
	}

	@Override
	public LogMessage setAppenderName(final String value) {
		this.appenderName = value;
		return this;
	}

	/**
	 * Two messages are equal only when every field matches, comparing each with equals, counting
	 * two nulls as a match and a single null as a mismatch.
	 */
	public boolean equals(final Object o) {
		if (this == o) return true;
		// Comparing getClass rather than using instanceof means a subclass instance is never equal
		// to a plain LogMessageDTO even with identical fields, which keeps equals symmetric across
		// the hierarchy.
		if (o == null || getClass() != o.getClass()) return false;

		// The cast cannot fail because the class check above has already passed.
		LogMessageDTO that = (LogMessageDTO) o;

		if (instanceID != null ? !instanceID.equals(that.instanceID) : that.instanceID != null) return false;
		if (message != null ? !message.equals(that.message) : that.message != null) return false;
		if (severity != null ? !severity.equals(that.severity) : that.severity != null) return false;
		if (serviceRequest != null ? !serviceRequest.equals(that.serviceRequest) : that.serviceRequest != null)
			return false;
		if (correlationToken != null ? !correlationToken.equals(that.correlationToken) : that.correlationToken != null)
			return false;
		if (timestamp != null ? !timestamp.equals(that.timestamp) : that.timestamp != null) return false;
		if (method != null ? !method.equals(that.method) : that.method != null) return false;
		if (stack != null ? !stack.equals(that.stack) : that.stack != null) return false;
		if (loggerName != null ? !loggerName.equals(that.loggerName) : that.loggerName != null) return false;
		if (appenderName != null ? !appenderName.equals(that.appenderName) : that.appenderName != null) return false;
		if (methodOrder != null ? !methodOrder.equals(that.methodOrder) : that.methodOrder != null) return false;
		if (methodOrderID != null ? !methodOrderID.equals(that.methodOrderID) : that.methodOrderID != null)
			return false;
		if (instrumentationLocationId != null ? !instrumentationLocationId.equals(that.instrumentationLocationId) : that.instrumentationLocationId != null)
			return false;
		if (instrumentationClass != null ? !instrumentationClass.equals(that.instrumentationClass) : that.instrumentationClass != null)
			return false;
		if (instrumentationMethod != null ? !instrumentationMethod.equals(that.instrumentationMethod) : that.instrumentationMethod != null)
			return false;
		if (probeID != null ? !probeID.equals(that.probeID) : that.probeID != null)
			return false;
		// The last field's comparison is returned directly, so reaching this line means every
		// earlier field already matched.
		return instrumentationLineNumber != null ? instrumentationLineNumber.equals(that.instrumentationLineNumber) : that.instrumentationLineNumber == null;
	}

	/**
	 * Folds the same fields that equals compares into one int, multiplying the running result by
	 * 31 before adding each field's hash, with null contributing 0; the order of these lines is
	 * part of the result, so reordering them changes every hash.
	 */
	public int hashCode() {
		int result = instanceID != null ? instanceID.hashCode() : 0;
		result = 31 * result + (message != null ? message.hashCode() : 0);
		result = 31 * result + (severity != null ? severity.hashCode() : 0);
		result = 31 * result + (serviceRequest != null ? serviceRequest.hashCode() : 0);
		result = 31 * result + (correlationToken != null ? correlationToken.hashCode() : 0);
		result = 31 * result + (timestamp != null ? timestamp.hashCode() : 0);
		result = 31 * result + (method != null ? method.hashCode() : 0);
		result = 31 * result + (stack != null ? stack.hashCode() : 0);
		result = 31 * result + (loggerName != null ? loggerName.hashCode() : 0);
		result = 31 * result + (appenderName != null ? appenderName.hashCode() : 0);
		result = 31 * result + (methodOrder != null ? methodOrder.hashCode() : 0);
		result = 31 * result + (methodOrderID != null ? methodOrderID.hashCode() : 0);
		result = 31 * result + (instrumentationLocationId != null ? instrumentationLocationId.hashCode() : 0);
		result = 31 * result + (instrumentationClass != null ? instrumentationClass.hashCode() : 0);
		result = 31 * result + (instrumentationMethod != null ? instrumentationMethod.hashCode() : 0);
		result = 31 * result + (instrumentationLineNumber != null ? instrumentationLineNumber.hashCode() : 0);
		// Example: with only probeID set to 5L, every earlier term is 0 and a Long of 5 hashes to
		// 5, so the result is 5; int overflow in the multiplications simply wraps.
		result = 31 * result + (probeID != null ? probeID.hashCode() : 0);
		return result;
	}

	/**
	 * Builds [key=value,...] with the fields in a fixed order unrelated to their declaration
	 * order; unset fields print as null and severity prints through its own toString.
	 */
	public String toString() {
		StringBuffer stringBuffer = new StringBuffer("[");
		stringBuffer.append("instanceID=").append(this.getInstanceID()).append(",");
		stringBuffer.append("methodOrderID=").append(this.getMethodOrderID()).append(",");
		stringBuffer.append("methodOrder=").append(this.getMethodOrder()).append(",");
		stringBuffer.append("correlationToken=").append(this.getCorrelationToken()).append(",");
		stringBuffer.append("serviceRequest=").append(this.getServiceRequest()).append(",");
		stringBuffer.append("timestamp=").append(this.getLogMessageTimestamp()).append(",");
		stringBuffer.append("severity=").append(this.getSeverity()).append(",");
		stringBuffer.append("message=").append(this.getMessage()).append(",");
		stringBuffer.append("stack=").append(this.getStack()).append(",");
		stringBuffer.append("instrumentationLocationId=").append(this.getInstrumentationLocationId()).append(",");
		stringBuffer.append("instrumentationLineNumber=").append(this.getInstrumentationLineNumber()).append(",");
		stringBuffer.append("instrumentationClass=").append(this.getInstrumentationClass()).append(",");
		stringBuffer.append("instrumentationMethod=").append(this.getInstrumentationMethod()).append(",");
		stringBuffer.append("loggerName=").append(this.getLoggerName()).append(",");
		stringBuffer.append("appenderName=").append(this.getAppenderName()).append(",");
		// Only this last entry closes with ] instead of a comma, so adding a field after it means
		// moving the closing bracket.
		stringBuffer.append("probeID=").append(this.getProbeID()).append("]");
		return stringBuffer.toString();
	}
}
