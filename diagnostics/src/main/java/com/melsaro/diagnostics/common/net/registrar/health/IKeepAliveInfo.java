package com.melsaro.diagnostics.common.net.registrar.health;

import com.melsaro.diagnostics.common.logging.TimestampedEvent;

import java.util.List;

/**
 * A <code>KeepAliveInfo</code> structure provides a way to monitor the health of a Diagnostics server.
 * The information contained in this class is used by the registrar to provide up to the minute data about
 * LoadRunner agents, Topaz collectors, and Diag sga monitors.  This real time information is used in the
 * health button displayed in the load generator for controllers.
 * <p>
 * A KeepAliveInfo must be able to return a unique object identifier (oid) that can be used to locate the
 * <code>Keeper</code> implementation that will do the actual keeping alive.  The container for these
 * keepers (a <code>KeepAliveGroup</code>) will use the object identifier to locate the keeper.  If no keeper
 * is found for the identifier, no keeping alive will be done.
 * <p>
 * At a minimum, implementors of this interface must also provide a way to read and write their data in a
 * UDP datagram payload, expressed as a DataInput/DataOutput byte stream.  Any other transmission
 * requirements also come into play here such as serialization, compression, etc.
 * <p>
 * Every time we add health monitoring information to Diagnostics components we should extend this
 * interface, and a corresponding implementation, to include the new information.  When the
 * KeepAliveProbe receives the new field
 * it will update the registrar health tree.
 * 
 */
public interface IKeepAliveInfo extends IRegistrarInfo {
    /**
     * Status strings returned by keep-alive exchanges; interface fields are implicitly public
     * static final. KEEP_ALIVE_SUCCESS has the same text as IRegistrationInfo.SUCCESS_RESPONSE,
     * and KEEP_ALIVE_DISABLED matches DISABLED_RESPONSE, so an equals comparison treats each pair
     * alike.
     */
    static final String KEEP_ALIVE_SUCCESS = "success";
    static final String KEEP_ALIVE_FAILURE = "failure";
    static final String KEEP_ALIVE_DISABLED = "disabled";
    static final String KEEP_ALIVE_REGISTRATION_REQUIRED = "register";
    
    /**
     * The value a KeepAliveGroup matches against its keepers; two infos with the same oid resolve
     * to the same keeper.
     */
    public String getOid();

	/**
	 * KeepAliveInfo returns read-only views of both lists; change them through refreshErrors,
	 * refreshWarnings or the clear methods.
	 */
	public List<TimestampedEvent> getErrors();
	public List<TimestampedEvent> getWarnings();

}
