package com.melsaro.opal.capture.proxy;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.opal.capture.JavaProbe;

/**
 * Delegates to the consumer configuration module and re-acquires it when contextAgentChanged is
 * set.
 */
public class ConsumerConfigProxy extends AnyProxy {

  private static final Logger LOG = JavaProbe.getLogFactory().getLog("consumer");

	/**
	 * Each level is the ASCII code of a digit character, e.g. LOOK_HEADER is 48 and DUMP_PAYLOAD
	 * is 57.
	 */
	public final static int LOOK_HEADER = (byte)'0';
	public final static int LOOK_BODY = (byte)'1';
	public final static int LOOK_PART = (byte)'2';
	public final static int LOOK_ENVELOPE = (byte)'3';
	public final static int LOOK_EVERYWHERE = (byte)'4';
	public final static int DUMP_PAYLOAD = (byte)'9';
	
	private static IConsumerConfig agent;
	/**
	 * Is cleared only after a successful re-acquisition; if re-acquisition fails, the flag stays
	 * set and the next call tries again.
	 */
	public static boolean contextAgentChanged = false;
	
	static {
		acquireImplementation();
	}
	
	private static synchronized void acquireImplementation() {
		try {
			agent = (IConsumerConfig) getModuleObject("capture", "consumerConfig");
			contextAgentChanged = false;
		} catch (Throwable t) {
			JavaProbe.getLog("capture.proxy").severe("Error acquiring proxy implementation", t);
		}

	}
	
	public static String getVariableFieldName(String uri) {
		/**
		 * Only the re-acquisition of the implementation class is synchronized.
		 * If the context agent is not available, no variable field name
		 * is captured.
		 */
		if (agent == null) {
			return null;	
		} else if (contextAgentChanged) {
			acquireImplementation();
		}
		// The field is read without locking, so a concurrent re-acquisition may be seen late.
		return (agent.getVariableFieldName(uri));
	}

	public static String getSOAPFieldName(String serviceInfo) {
		return(getSOAPFieldNameForService(serviceInfo));
	}
	
	public static int getSearchLevel() {
	  /**
	   * Only the re-acquisition of the implementation class is synchronized.
	   * If the context agent is not available, the consumer search
	   * is turned off via the level of zero.
	   */
	  if (agent == null) {
	    // A search level of 0 disables the consumer search when no agent is present.
	    return(0);
	  } else if (contextAgentChanged) {
	    acquireImplementation();
	  }
	  return(agent.getSearchLevel());
	}
	
  /**
   * Fetch the correct field for capturing SOAP related tokens for
   * a provided service.
   *
   * @param sigInfo the service name
   * @return the proper name of the field from which to color, null if not to be used
   */
  private static String getSOAPFieldNameForService(String sigInfo) {
  	// A missing agent is checked before the service name, so a null name produces a warning only
  	// when an agent exists.
  	if (agent == null) {
  		return(null);
  	}
    if (sigInfo == null) {
      LOG.warning("Null service name for consumer id capture");
      return null;
    }
    if(contextAgentChanged) {
  		acquireImplementation();
  	}
    return(agent.getSOAPFieldName(sigInfo));
  }
  
  public static void dumpPayload(String payload) {
    LOG.info("[PAYLOAD]: " + payload);
  }
}
