/*
 * Declares one visit method per capture event interface, so code handling decoded events can
 * branch by event class. The nested DefaultToUnsupported gives every method except
 * visitJVMHeapEvent and visitThreadSampleEvent a body that routes to visitUnhandledEvent, which
 * throws, so a consumer overrides only what it handles and must still implement those two.
 */
package com.melsaro.diagnostics.common.data.captureevents;

/**
 * Visitor over capture events.
 * 
 * DefaultToUnsupported is strict and throws an UnsupportedOperationException if a visit method
 * is called that hasn't been overridden, so a consumer only needs to implement handling for the
 * events that it cares about.
 * 
 */
public interface CaptureEventVisitor {
  
  /**
   * Abstract because visitJVMHeapEvent and visitThreadSampleEvent have no body here; a concrete
   * subclass must supply them, while any other event it does not override raises
   * UnsupportedOperationException at visit time instead of being ignored.
   */
  public abstract class DefaultToUnsupported implements CaptureEventVisitor {
    /**
     * Single point every default visit passes through; overriding it, for example with an empty
     * body, turns the strict default into one that skips unhandled events. The message gives the
     * numeric type, such as 6 for a deallocation event, and the runtime subclass.
     */
    protected void visitUnhandledEvent(final ICaptureEvent evt) {
      throw new UnsupportedOperationException("event type " + evt.getEventType() + " not handled by " + getClass());
    }
    
    public void visitMethodStartEvent(IMethodStartEvent event) {
      visitUnhandledEvent(event);
    }

    public void visitMethodEndEvent(IMethodEndEvent event) {
      visitUnhandledEvent(event);
    }

    public void visitDeallocationEvent(IDeallocationEvent event) {
      visitUnhandledEvent(event);
    }

    public void visitMonitorAcquiredEvent(IMonitorAcquiredEvent event) {
      visitUnhandledEvent(event);
    }

    public void visitMonitorReleasingEvent(IMonitorReleasingEvent event) {
      visitUnhandledEvent(event);
    }

    public void visitHttpJavaMappingEvent(IHttpJavaMappingEvent event) {
      visitUnhandledEvent(event);
    }

    public void visitRMIBeforeEvent(IRMIBeforeEvent event) {
      visitUnhandledEvent(event);
    }

    public void visitRMIAfterEvent(IRMIAfterEvent event) {
      visitUnhandledEvent(event);
    }

    public void visitLWMDSampleEvent(final ILWMDSampleEvent event) {
      visitUnhandledEvent(event);
    }
    
    public void visitLWMDEndSamplesEvent(final ILWMDEndSamplesEvent event) {
      visitUnhandledEvent(event);
    }

    public void visitHttpFragmentEndEvent(IHttpFragmentEndEvent event) {
      visitUnhandledEvent(event);
    }
    
    public void visitCachedSQLContext(ICachedSQLContext event) {  
      visitUnhandledEvent(event);
    }

    public void visitBeginSmokeTest(IBeginSmokeTestEvent event) {
      visitUnhandledEvent(event);
    }

    public void visitHttpFragmentStartEvent(IHttpFragmentStartEvent event) {
      visitUnhandledEvent(event);
    }

    public void visitRemoteFragmentStartEvent(IRemoteFragmentStartEvent event) {
      visitUnhandledEvent(event);
    }

    public void visitRemoteFragmentEndEvent(IRemoteFragmentEndEvent event) {
      visitUnhandledEvent(event);
    }

    public void visitRemoteMethodStartEvent(IRemoteMethodStartEvent event) {
      visitUnhandledEvent(event);
    }

    public void visitRemoteMethodEndEvent(IRemoteMethodEndEvent event) {
      visitUnhandledEvent(event);
    }

    /**
     * The method name is spelled exactly as declared in the interface; an override must match that
     * spelling or it will not replace this default.
     */
    public void visitAppliationDiscoveryEvent(IApplicationDiscoveryEvent event) {
      visitUnhandledEvent(event);
    }

    /**
     * Receives the events built for FRAGMENT_EXCEPTION (27), whose factory returns
     * IFragmentSOAPFaultEvent.
     */
    public void visitFragmentSOAPFaultEvent(IFragmentSOAPFaultEvent event) {
      visitUnhandledEvent(event);
    }
    
    public void visitFragmentAttributeEvent(IFragmentAttributeEvent event) {
      visitUnhandledEvent(event);
    }
    
    public void visitInvocationAttributeEvent(IInvocationAttributeEvent event) {
      visitUnhandledEvent(event);
    }
  }

  /**
   * Each method takes the event interface produced by the matching CaptureEventStream factory; for
   * example, METHOD_START (1) yields an IMethodStartEvent, which is handled by
   * visitMethodStartEvent.
   */
  public void visitMethodStartEvent(IMethodStartEvent event);

  public void visitMethodEndEvent(IMethodEndEvent event) ;

  public void visitHttpFragmentStartEvent(IHttpFragmentStartEvent event);

  public void visitHttpFragmentEndEvent(IHttpFragmentEndEvent event);

  public void visitRemoteFragmentStartEvent(IRemoteFragmentStartEvent event);

  public void visitRemoteFragmentEndEvent(IRemoteFragmentEndEvent event);
  
  public void visitRemoteMethodStartEvent(IRemoteMethodStartEvent event);
  
  public void visitRemoteMethodEndEvent(IRemoteMethodEndEvent event);

  public void visitDeallocationEvent(IDeallocationEvent event) ;

  public void visitMonitorAcquiredEvent(IMonitorAcquiredEvent event);

  public void visitMonitorReleasingEvent(IMonitorReleasingEvent event) ;

  public void visitHttpJavaMappingEvent(IHttpJavaMappingEvent event) ;

  public void visitRMIBeforeEvent(IRMIBeforeEvent event) ;

  public void visitRMIAfterEvent(IRMIAfterEvent event) ;

  public void visitJVMHeapEvent(IJVMHeapEvent event);

  public void visitLWMDSampleEvent(ILWMDSampleEvent event);

  public void visitLWMDEndSamplesEvent(ILWMDEndSamplesEvent event) ;

  public void visitCachedSQLContext(ICachedSQLContext event);

  public void visitAppliationDiscoveryEvent(IApplicationDiscoveryEvent event);
  
  public void visitFragmentSOAPFaultEvent(IFragmentSOAPFaultEvent event);
  
  public void visitFragmentAttributeEvent(IFragmentAttributeEvent event);
  
  public void visitInvocationAttributeEvent(IInvocationAttributeEvent event);
  
  public void visitThreadSampleEvent(IThreadSampleEvent e);

  public void visitBeginSmokeTest(IBeginSmokeTestEvent event);
}
