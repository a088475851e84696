package com.melsaro.diagnostics.common.net.registrar.health;

import com.melsaro.diagnostics.common.util.json.org.JSONException;
import com.melsaro.diagnostics.common.util.json.org.JSONObject;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;

/**
 * An <code>IRegistrarInfo</code> structure provides a way to monitor the health of a Diagnostics server.
 * The information contained in this class is used by the registrar to provide up to the minute data about
 * LoadRunner agents, Topaz collectors, and Diag sga monitors.  This real time information is used in the
 * health button displayed in the load generator for controllers.
 * <p>
 * At a minimum, implementors of this interface must also provide a way to read and write their data in a
 * UDP datagram payload, expressed as a DataInput/DataOutput byte stream.  Any other transmission
 * requirements also come into play here such as serialization, compression, etc. These streams do not
 * need to implement versioning unless their data is to be persisted into files for later use.
 *<p>
 * An IRegistrarInfo must contain the CurrentVersion of the payload that can be read out to
 * identify the structure of the stream.  If persistence is not needed this number should be ignored when
 * reading the streams.
 * <p>
 * Every time we add health monitoring information to Diagnostics components we add implement the
 * IRegistrarInfo to send and receive it.  When the RegistrarService receives the data/message it will
 * update the registrar health tree.<p>
 * <p>
 * Note: Many of the values (integers, longs, and strings) used in subclass implementations (probably
 * all of them) use one or more of the UNINITIALIZED constants as field defaults. This is done intentionally
 * to provide a means to know if a specific field has been changed from it's default value to some
 * actual value and must be used instead of a value such as zero. Some of these values may be less than zero there
 * may be applications where some actual value in that range might be provided. They also double as
 * sentinel values when reading all of the complex types.
 * 
 */
public interface IRegistrarInfo {
    
    // Info type values
    static final short INVALID_INFO_TYPE            = -1;
    /**
     * Codes returned by getInfoType to say which implementation built a record; KeepAliveInfo
     * returns KEEP_ALIVE_INFO_TYPE (2) and MediatorKeepAliveInfo returns
     * MEDIATOR_KEEP_ALIVE_INFO_TYPE (3). Each number must stay distinct and keep its value,
     * because records marked for persistence may be read back from earlier files and a reused
     * number would be read as the wrong type.
     */
    static final short REGISTRATION_INFO_TYPE       = 0;
    static final short PROBE_REGISTRATION_INFO_TYPE = 1;    // retain for persistence
    static final short KEEP_ALIVE_INFO_TYPE         = 2;
    static final short MEDIATOR_KEEP_ALIVE_INFO_TYPE= 3;
    static final short PROBE_KEEP_ALIVE_INFO_TYPE   = 4;    // retain for persistence
    static final short PROBE_AGGREGATOR_KEEP_ALIVE_TYPE = 5;   // retain for persistence

    // Field default values.  
    static final short UNINITIALIZED_SHORT      = -1;
    /**
     * Sentinel field defaults. KeepAliveInfo and MediatorKeepAliveInfo start every numeric field
     * at -1 and send it unchanged if no setter ran, so a receiver sees -1 as "not reported". Zero
     * cannot serve this role because it is a real count. A genuine -1 cannot be told apart from
     * unset, and readers of the complex types also stop on these values.
     */
    static final int UNINITIALIZED_INT          = -1;
    static final long UNINITIALIZED_LONG        = -1;
    static final String UNINITIALIZED_STRING    = "";
    /**
     * Returned by getStringAttributeNamed in place of null when an attribute exists but no real
     * value could be found, so callers do not need a null check.
     */
    static final String UNKNOWN_STRING    		= "<unknown>";

    // destination flags
    static final int PROBE_FLAG_LWMD_ENABLED        = 1;
    /**
     * Destination flags are single bits (1, 2, 4) so several fit in one int: 1|2|4 = 7 means all
     * three are enabled. Test one with (flags & FLAG) == FLAG, as MediatorKeepAliveInfo does for
     * MEDIATOR_TIME_SYNCH. The next flag in this set must be 8. MEDIATOR_TIME_SYNCH and
     * RE_REGISTRATION also use the value 1, so a bit only has meaning within its own flag set and
     * must not be tested against another set's field.
     */
    static final int LATENCY_THROTTLING_ENABLED     = 2;
    static final int LOCATION_THROTTLING_ENABLED    = 4;
    
    // flags
    static final int MEDIATOR_TIME_SYNCH            = 1;
    
    // datagram flags
    static final int RE_REGISTRATION = 1;

    /**
     * Write the state of the IRegistrar so it can be transmitted to
     * the RegistrarService and Registrar client machines.
     *
     * @param out Stream to write to send to the RegistrarService.
     * @exception IOException if an error occurs.
     */
    void writeObject(DataOutput out) throws IOException;

    /**
     * Read the state of the IRegistrar so it can be passed into the Registrar Service and
     * managed by the registrar.
     *
     * @param in Stream to read the state of the IRegistrar.
     * @exception IOException if an error occurs.
     */
    void readObject(DataInput in) throws IOException;
    
    /**
     * Load the IRegistrarInfo variables from a previous persisted about of the IRegistrar
     *
     * @param jo the JSON encoded object
     * @exception JSONException if an error occurs.
     */
    void readObject(JSONObject jo) throws JSONException;

    /**
     * Get the type of this info structure
     *
     * @return one of the info type values
     */
    short getInfoType();

    /**
     * Return a Map that can be used to transmit this object's data or part of its data.
     * This map can then be used to populate an object implementing the JAVAX CompositData interface.
     * This map must used String keys and the values must be one of:
     * <UL>
     * <LI> Number (including the primitive types Integer, Long, etc)
     * <LI> String
     * <LI> boolean
     * <LI> or a composite type that fits the requirements specified by the JMX JAVAX interface.
     * </UL>
     * @return Map of the object's data
     */
    Map getInfoMap();
    
    /** 
     * Get a mapping of all key=value pairs for string values that can converted to a CompositeData object
     * according to the rules of the JMX specification
     */
    Map<String,String> getGenericStringAttributes();
    
    /**
     * Get the value of a specified string attribute defined in getGenericStringAttributes().
     * Since Maps can have null values, returning null here can be confusing. Therefore
     * when we are unable to return a real value we return the {@link #UNINITIALIZED_STRING} or
     * {@link #UNKNOWN_STRING}.  Unfortunately
     * some implementations return a null literal or null string instead of a string representation
     * of null.
     * @param key The key to specified in getGenericStringAttributes()
     * @return The value of the string attribute. The value will equal the key value if the key is not recognized.
     */
    String getStringAttributeNamed(String key);

    /**
     * Get the value of a specified numeric attribute defined in getGenericNumericAttributes(). To handle cases
     * where a value uninitialized or set to an unknown value the return value must be a Number object. Since
     * these methods are used only in the limited number of cases where a Number value is needed the overhead
     * of an Object should be acceptable. If this changes it may be possible to avoid or postpone the object
     * boxing. Note the return value must match the type specified in getGenericNumericAttributes().
     *
     * @param key specified in getGenericNumericAttributes()
     * @return The Number value of the attribute. Uninitialized values are indicated by the standard uninitialized
     * and unknown constants.
     */
    Object getNumericAttributeNamed(String key);

    /**
     * Get a mapping of all key=value pairs for numeric values that can converted to a CompositeData object
     * according to the rules of the JMX specification. All values must be primitive Java numeric types (e.g.
     * <code>long</code> and <code>float</code>) and
     * all keys must match the names used in {@link #getNumericAttributeNamed(String)}.
     * 
     * Note that this 
     * similar to the data available via getInfoMap() and the two methods must be consistent. One should be
     * removed if the distinction between the two is no longer useful.
     * 
     * @see #getNumericAttributeNamed(String)
     */
    
    Map<String, Long> getGenericNumericAttributes();
     
    
    /**
     * Returns the structure version number allowing us to control revisions to the structure.
     * @return the version number
     */
    short getVersion();
    
    /**
     * Get the flags for the registration value
     * @return the flags value
     */
    public int getFlags();

    /**
     * Mark the record so that mediators will ignore it as a probe
     */
    public void disable();
    
    /**
     * Mark the record so that mediators will treat it as an active probe
     */
    public void enable();
    
    /**
     * Get the disable state.  This is part of the probe record part of the mediator keep-alive
     * @return true if the probe is disabled
     */
    public boolean isDisabled();
}
