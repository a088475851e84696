/*
 * Hands out event objects for the capture stream from one fixed set of instances, one per event
 * type, created when the stream is constructed. Every factory call for a given type returns that
 * same object, not a new one. A caller must finish with an event before the next request of the
 * same type, because that request gets the same object back. Holders of the stream share these
 * objects, so concurrent use of one type by several threads would see each other's writes.
 */
package com.melsaro.diagnostics.common.data.captureevents;

/**
 * The instances are final fields, so a stream keeps the same objects for its whole life; a new
 * stream must be constructed to get a different set.
 */
public class SingletonCaptureEventStream extends CaptureEventStream {
	/**
	 * Each field is built eagerly with its type's StandardImpl, so a stream allocates one object
	 * per event type on creation even if some types are never requested.
	 */
	protected final IBeginSmokeTestEvent beginSmokeTestEvent = new IBeginSmokeTestEvent.StandardImpl();
	protected final IObjectData objectData = new IObjectData.StandardImpl();
	protected final IArgReturnData argReturnData = new IArgReturnData.StandardImpl();
	protected final IMethodStartEvent methodStartEvent = new IMethodStartEvent.StandardImpl();
	protected final IMethodEndEvent methodEndEvent = new IMethodEndEvent.StandardImpl();
	protected final IHttpFragmentStartEvent httpFragmentStartEvent = new IHttpFragmentStartEvent.StandardImpl();
	protected final IHttpFragmentEndEvent httpFragmentEndEvent = new IHttpFragmentEndEvent.StandardImpl();
	protected final IDeallocationEvent deallocationEvent = new IDeallocationEvent.StandardImpl();
	protected final IMonitorAcquiredEvent monitorAcquiredEvent = new IMonitorAcquiredEvent.StandardImpl();
	protected final IMonitorReleasingEvent monitorReleasingEvent = new IMonitorReleasingEvent.StandardImpl();
	protected final IHttpJavaMappingEvent httpJavaMappingEvent = new IHttpJavaMappingEvent.StandardImpl();
	protected final ICachedSQLContext cachedSQLContext = new ICachedSQLContext.StandardImpl();
	protected final IJVMHeapEvent jVMHeapEvent = new IJVMHeapEvent.StandardImpl();
	protected final ILWMDSampleEvent lWMDSampleEvent = new ILWMDSampleEvent.StandardImpl();
	protected final ILWMDEndSamplesEvent lWMDEndSamplesEvent = new ILWMDEndSamplesEvent.StandardImpl();
	protected final IRMIBeforeEvent rMIBeforeEvent = new IRMIBeforeEvent.StandardImpl();
	protected final IRMIAfterEvent rMIAfterEvent = new IRMIAfterEvent.StandardImpl();
	protected final IRemoteFragmentStartEvent remoteFragmentStartEvent = new IRemoteFragmentStartEvent.StandardImpl();
	protected final IRemoteFragmentEndEvent remoteFragmentEndEvent = new IRemoteFragmentEndEvent.StandardImpl();
	protected final IRemoteMethodStartEvent remoteMethodStartEvent = new IRemoteMethodStartEvent.StandardImpl();
	protected final IRemoteMethodEndEvent remoteMethodEndEvent = new IRemoteMethodEndEvent.StandardImpl();
	protected final IApplicationDiscoveryEvent applicationDiscoveryEvent = new IApplicationDiscoveryEvent.StandardImpl();
	protected final IFragmentSOAPFaultEvent fragmentSOAPFaultEvent = new IFragmentSOAPFaultEvent.StandardImpl();
	protected final IFragmentAttributeEvent fragmentAttributeEvent = new IFragmentAttributeEvent.StandardImpl();
	protected final IThreadSampleEvent threadSampleEvent = new IThreadSampleEvent.StandardImpl();
	protected final IInvocationAttributeEvent nodeAttributeEvent = new IInvocationAttributeEvent.StandardImpl();

	@Override
	public IObjectData newIObjectData() {
		// Returns the shared object, so any data a previous caller put in it is still there unless
		// that caller or the event type clears it.
		return objectData;
	}

	@Override
	public IArgReturnData newIArgReturnData() {
		return argReturnData;
	}

	@Override
	public IMethodStartEvent newIMethodStartEvent() {
		// Method start and end events each have their own field, so a start and an end can be held
		// at the same time, but not two starts.
		return methodStartEvent;
	}

	@Override
	public IMethodEndEvent newIMethodEndEvent() {
		return methodEndEvent;
	}

	@Override
	public IHttpFragmentStartEvent newIHttpFragmentStartEvent() {
		return httpFragmentStartEvent;
	}

	@Override
	public IHttpFragmentEndEvent newIHttpFragmentEndEvent() {
		return httpFragmentEndEvent;
	}

	@Override
	public IDeallocationEvent newIDeallocationEvent() {
		return deallocationEvent;
	}

	@Override
	public IMonitorAcquiredEvent newIMonitorAcquiredEvent() {
		return monitorAcquiredEvent;
	}

	@Override
	public IMonitorReleasingEvent newIMonitorReleasingEvent() {
		return monitorReleasingEvent;
	}

	@Override
	public IHttpJavaMappingEvent newIHttpJavaMappingEvent() {
		return httpJavaMappingEvent;
	}

	@Override
	public IRMIBeforeEvent newIRMIBeforeEvent() {
		// The before and after RMI events are separate objects, so holding one while requesting
		// the other does not alias them.
		return rMIBeforeEvent;
	}

	@Override
	public IRMIAfterEvent newIRMIAfterEvent() {
		return rMIAfterEvent;
	}

	@Override
	public ICachedSQLContext newICachedSQLContext() {
		return cachedSQLContext;
	}

	@Override
	public IJVMHeapEvent newIJVMHeapEvent() {
		return jVMHeapEvent;
	}

	@Override
	public ILWMDSampleEvent newILWMDSampleEvent() {
		return lWMDSampleEvent;
	}

	@Override
	public ILWMDEndSamplesEvent newILWMDEndSamplesEvent() {
		return lWMDEndSamplesEvent;
	}

	@Override
	public IBeginSmokeTestEvent newIBeginSmokeTestEvent() {
		return beginSmokeTestEvent;
	}

	@Override
	public IRemoteFragmentStartEvent newIRemoteFragmentStartEvent() {
		return remoteFragmentStartEvent;
	}

	@Override
	public IRemoteFragmentEndEvent newIRemoteFragmentEndEvent() {
		return remoteFragmentEndEvent;
	}

	@Override
	public IRemoteMethodStartEvent newIRemoteMethodStartEvent() {
		return remoteMethodStartEvent;
	}

	@Override
	public IRemoteMethodEndEvent newIRemoteMethodEndEvent() {
		return remoteMethodEndEvent;
	}

	@Override
	public IApplicationDiscoveryEvent newIApplicationDiscoveryEvent() {
		return applicationDiscoveryEvent;
	}

	@Override
	public IFragmentSOAPFaultEvent newIFragmentExceptionEvent() {
		// Requests under the exception-event name are answered with the SOAP fault field, as the
		// return type in the overridden signature requires.
		return fragmentSOAPFaultEvent;
	}

	@Override
	public IFragmentAttributeEvent newIFragmentAttributeEvent() {
		return fragmentAttributeEvent;
	}

	@Override
	public IInvocationAttributeEvent newIInvocationAttributeEvent() {
		// The invocation attribute event is kept in the field named nodeAttributeEvent; this is
		// the only method that returns it.
		return nodeAttributeEvent;
	}

	@Override
	public IThreadSampleEvent newIThreadSampleEvent() {
		// Like every other method here, repeated calls yield the identical thread sample object.
		return threadSampleEvent;
	}

}
