package com.melsaro.diagnostics.common.net.registrar.health;

import java.util.List;

/**
 * An <code>IRegistrationInfo</code> structure provides a way to monitor the health of a Diagnostics server.
 * The information contained in this class is used by the registrar to provide up to the minute data about
 * LoadRunner agents, Topaz collectors, and Diag sga monitors.  This real time information is used in the
 * health button displayed in the load generator for controllers.
 * <p>
 * At a minimum, implementors of this interface must also provide a way to read and write their data in a
 * UDP datagram payload, expressed as a DataInput/DataOutput byte stream.  Any other transmission
 * requirements also come into play here such as serialization, compression, etc.
 * <p>
 * Every time we add health monitoring information to Diagnostics components we add implement the
 * IRegistrar to send and receive it.  When the RegistrarService receives the data/message it will
 * update the registrar health tree.
 * 
 */
public interface IRegistrationInfo extends IRegistrarInfo {
    /**
     * This array has a name for the particular registration protocol error.
     * The index of the name corresponds to the error constant.
     */
    public static final String[] errorCodes = {
        "register requires componentId",
        "register requires name",
        "register requires host",
        "register requires lanId",
        "register requires type",
        "invalid port argument (port): " 
    };
    /* error codes */ 
    static final int NOCOMPONENTID = 0;
    /**
     * Each error constant is an index into errorCodes; NONAME = 1 selects "register requires
     * name". A new code needs its message inserted at the same position in the array, or the
     * lookup picks the wrong text or runs past the end. Fields declared without "public", such as
     * NOCOMPONENTID, are still public in an interface.
     */
    public static final int NONAME = 1;
    public static final int NOHOST = 2;
    public static final int NOLANID = 3;
    public static final int NOTYPE = 4;
    /**
     * The BADPORT message ends with ": " so the offending port value can be appended directly
     * after it.
     */
    public static final int BADPORT = 5;
    /**
     * SUCCESS_RESPONSE, REGISTRATION_SUCCESS and IKeepAliveInfo.KEEP_ALIVE_SUCCESS all hold the
     * text "success", so equals cannot tell them apart.
     */
    public static final String FAILED_RESPONSE = "<failed>";
    public static final String SUCCESS_RESPONSE = "success";
    public static final String DISABLED_RESPONSE = "disabled";
    public static final String REGISTRATION_SUCCESS = "success";


    /**
     * Get the Component ID attribute of this IRegistrar
     *
     * @return the componentID value of this IRegistrar.
     */
    public String getComponentID();

    /**
     * Get the Name attribute of this IRegistrar
     *
     * @return the Name value of this IRegistrar.
     */
    public String getName();

    /**
     * Get the Host attribute of this IRegistrar
     *
     * @return the host value of this IRegistrar.
     */
    public String getHost();

    /**
     * Get the Port attribute of this IRegistrar
     *
     * @return the Port value of this IRegistrar.
     */
    public int getPort();

    /**
     * Get the type attribute of this IRegistrar
     *
     * @return the type value of this IRegistrar.
     */
    public String getType();

    /**
     * Get the LanID attribute of this IRegistrar
     *
     * @return the lanID value of this IRegistrar.
     */
    public String getLanID();

    /**
     * Get the protocol attribute of this IRegistrar
     *
     * @return the protocol value of this IRegistrar.
     */
    public String getProtocol();

    /**
     * Get the ComponentVersion attribute of this IRegistrar
     *
     * @return the ComponentVersion value of this IRegistrar.
     */
    public String getComponentVersion();

    /**
     * Validate the registration attributes.
     * @return A list of error conditions or null to indicate valid data.
     */
    public List<String> validate();
}
