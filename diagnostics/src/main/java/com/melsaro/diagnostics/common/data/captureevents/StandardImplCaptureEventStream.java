/*
 * Hands out a fresh StandardImpl event object on every factory call, so callers may hold, fill and
 * keep as many events as they like without them aliasing each other. The class keeps no fields, so
 * the shared INSTANCE can be used from any number of callers.
 */
package com.melsaro.diagnostics.common.data.captureevents;

public class StandardImplCaptureEventStream extends CaptureEventStream {

	/**
	 * Protected rather than private, so subclasses can still be made while ordinary callers go
	 * through INSTANCE.
	 */
	protected StandardImplCaptureEventStream() {
	}

	/**
	 * A single shared instance is enough because the stream carries no state between calls.
	 */
	public static final StandardImplCaptureEventStream INSTANCE = new StandardImplCaptureEventStream();

	@Override
	public IObjectData newIObjectData() {
		// A new object per call means two calls never return the same event, unlike a stream that
		// reuses preallocated events.
		return new IObjectData.StandardImpl();
	}

	@Override
	public IArgReturnData newIArgReturnData() {
		return new IArgReturnData.StandardImpl();
	}

	@Override
	public IMethodStartEvent newIMethodStartEvent() {
		// Each start event returned here is independent, so nested method starts can be held and
		// filled at once.
		return new IMethodStartEvent.StandardImpl();
	}

	@Override
	public IMethodEndEvent newIMethodEndEvent() {
		return new IMethodEndEvent.StandardImpl();
	}

	@Override
	public IHttpFragmentStartEvent newIHttpFragmentStartEvent() {
		return new IHttpFragmentStartEvent.StandardImpl();
	}

	@Override
	public IDeallocationEvent newIDeallocationEvent() {
		return new IDeallocationEvent.StandardImpl();
	}

	@Override
	public IMonitorAcquiredEvent newIMonitorAcquiredEvent() {
		return new IMonitorAcquiredEvent.StandardImpl();
	}

	@Override
	public IMonitorReleasingEvent newIMonitorReleasingEvent() {
		return new IMonitorReleasingEvent.StandardImpl();
	}

	@Override
	public IHttpJavaMappingEvent newIHttpJavaMappingEvent() {
		return new IHttpJavaMappingEvent.StandardImpl();
	}

	@Override
	public IRMIBeforeEvent newIRMIBeforeEvent() {
		return new IRMIBeforeEvent.StandardImpl();
	}

	@Override
	public IRMIAfterEvent newIRMIAfterEvent() {
		return new IRMIAfterEvent.StandardImpl();
	}

	@Override
	public IHttpFragmentEndEvent newIHttpFragmentEndEvent() {
		// Returned fresh like the start event above, so a start and its matching end never share
		// storage.
		return new IHttpFragmentEndEvent.StandardImpl();
	}

	@Override
	public ICachedSQLContext newICachedSQLContext() {
		return new ICachedSQLContext.StandardImpl();
	}

	@Override
	public IJVMHeapEvent newIJVMHeapEvent() {
		return new IJVMHeapEvent.StandardImpl();
	}

	@Override
	public ILWMDSampleEvent newILWMDSampleEvent() {
		return new ILWMDSampleEvent.StandardImpl();
	}

	@Override
	public ILWMDEndSamplesEvent newILWMDEndSamplesEvent() {
		return new ILWMDEndSamplesEvent.StandardImpl();
	}

	@Override
	public IBeginSmokeTestEvent newIBeginSmokeTestEvent() {
		return new IBeginSmokeTestEvent.StandardImpl();
	}

	@Override
	public IRemoteFragmentStartEvent newIRemoteFragmentStartEvent() {
		return new IRemoteFragmentStartEvent.StandardImpl();
	}

	@Override
	public IRemoteFragmentEndEvent newIRemoteFragmentEndEvent() {
		return new IRemoteFragmentEndEvent.StandardImpl();
	}

	@Override
	public IRemoteMethodStartEvent newIRemoteMethodStartEvent() {
		return new IRemoteMethodStartEvent.StandardImpl();
	}

	@Override
	public IRemoteMethodEndEvent newIRemoteMethodEndEvent() {
		return new IRemoteMethodEndEvent.StandardImpl();
	}

	@Override
	public IApplicationDiscoveryEvent newIApplicationDiscoveryEvent() {
		return new IApplicationDiscoveryEvent.StandardImpl();
	}

	@Override
	public IFragmentSOAPFaultEvent newIFragmentExceptionEvent() {
		// Exception-event requests are answered with a new SOAP fault event, matching the
		// overridden return type.
		return new IFragmentSOAPFaultEvent.StandardImpl();
	}

	@Override
	public IFragmentAttributeEvent newIFragmentAttributeEvent() {
		return new IFragmentAttributeEvent.StandardImpl();
	}

	@Override
	public IThreadSampleEvent newIThreadSampleEvent() {
		return new IThreadSampleEvent.StandardImpl();
	}

	@Override
	public IInvocationAttributeEvent newIInvocationAttributeEvent() {
		// As with all methods here, the caller owns the returned object outright.
		return new IInvocationAttributeEvent.StandardImpl();
	}
}
