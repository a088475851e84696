package com.melsaro.diagnostics.common.net.registrar;

import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.logging.TimestampedEvent;
import com.melsaro.diagnostics.common.net.registrar.health.IKeepAliveInfo;
import com.melsaro.diagnostics.common.net.registrar.health.IRegistrationInfo;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.ReflectionHelper;
import com.melsaro.diagnostics.common.util.StringHelper;
import com.melsaro.diagnostics.common.util.XmlOutput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import mercury.picocontainer.PicoContainer;

import org.eclipse.jetty.util.security.B64Code;
import org.w3c.dom.Element;

/**
 * This is the abstract base class of a component entry in the registry. Every component that is managed by the registrar
 * is represented by an extension to this class. Generally these objects are treated much like a struct would be in C,
 * therefore their are getters and setters for all fields.
 */
@SuppressWarnings("unchecked")
public abstract class RegistrarData implements Comparable<RegistrarData>
{
	// --- Constants
	/** used for the XML, Classname of this type */
	public static final String REGISTRARDATA_TAG = "RegistrarData";
	/** used for the XML, hostname stored for this components' registration data */
	public static final String HOST_ATTRIBUTE = "host";
	/** used for the XML, port stored for this components' registration data */
	public static final String PORT_ATTRIBUTE = "port";
	/** how the constructor is to be populated through reflection */
	private static final Class[] COMPONENT_CONSTRUCTOR_ARG_TYPES =
	{
		PicoContainer.class, String.class
	};

	// --- Private Properties
	/** descriptive name for the component */
	private String objectName = "unset";
	/** unique ID for the component */
	private String objectID = "unset";
	/** cached concatenation of the object id and the component type */
	private String cachedOID;
	/** name of the server this component runs on */
	private String objectHost = "unset";
	/** flag to check if the host is in IPv6 format */
	private boolean objectHostIsIPv6;
	/** name of the group that this component resides in */
	private String lanID = "unset";
	/** name of the group that the component resided in when it was created */
	private String createdWithLanID;
	/** port number that the component is available on */
	private int objectPort;
	/** list of unique run ids that are using this component */
	private ArrayList<String> objectUsage;
	/** flag indicating if this component is active or is waiting for a renewal of its time */
	private boolean isActive;
	/** time stamp of last successful got key alive response from the component */
	private long lastKeepAlive;
	/** flag indicating if this component sends a keep alive */
	private boolean sendsKeepAlive;
	/** type of component */
	private String componentType;
	/** protocol used to get to this object */
	private String protocol = "http";
	/** proxy information required to communicate with the remote host. */
	protected ProxyData proxy;
	/**
	 * This flag forces retrieval of the proxy even if the proxy is on the same lan as the
	 * component. By default a component would not use a proxy if it is on the same lan.
	 */
	protected boolean forceProxyUsage;
	/** holds arbitrary data associated with the component registation */
	private IRegistrationInfo customRegistrarInfo;
	/** holds the latest keep alive information */
	private IKeepAliveInfo latestKeepAliveInfo;
	/** A list of Errors most recent (0 -> n) has occurred for the given ProbeAggregator. */
	private LinkedList<TimestampedEvent> errors = new LinkedList<TimestampedEvent>();
	/** A list of Warnings most recent (0 -> n) has occurred for the given ProbeAggregator. */
	private LinkedList<TimestampedEvent> warnings = new LinkedList<TimestampedEvent>();
	/** Advanced option prop name for error stack  size. */
	private static final String ERROR_CACHE_SIZE_PROP = "com.melsaro.opal.common.io.registrar.error_cache_size";
	/** Advanced option prop name for warning stack size. */
	private static final String WARNING_CACHE_SIZE_PROP = "com.melsaro.opal.common.io.registrar.warning_cache_size";
	/** The setting of the registrar's error cache size. */
	public static final int errorStackSize;
	/** The setting of the registrar's warning cache size. */
	public static final int warningStackSize;
    /** The setting of the registrar's error cache size as a string. */
    public static final String errorStackSizeString;
    /** The setting of the registrar's warning cache size as a string. */
    public static final String warningStackSizeString;
    /**
     * Each cache size is read once per class load; a later change to the system property has no
     * effect.
     */
    static
	{
        String localErrorStackSizeString = null;
        String localWarningStackSizeString = null;
        try
		{
			// A security manager may refuse property access, or a value may be non-numeric; the
			// RuntimeException branch then falls back to 5.
			localErrorStackSizeString = System.getProperty(ERROR_CACHE_SIZE_PROP, "5");
			localWarningStackSizeString = System.getProperty(WARNING_CACHE_SIZE_PROP, "5");
			Integer.parseInt(localErrorStackSizeString);
			Integer.parseInt(localWarningStackSizeString);
		}
		catch (RuntimeException e)
		{
            localErrorStackSizeString = "5";
            localWarningStackSizeString = "5";
		}
		finally
		{
            errorStackSizeString = localErrorStackSizeString;
            warningStackSizeString = localWarningStackSizeString;
			// Zero or a negative value turns off collecting in addError/addWarning.
			errorStackSize = Integer.parseInt(errorStackSizeString);
			warningStackSize = Integer.parseInt(warningStackSizeString);
		}
	}
    /** defines the url prefix of the component */
    protected String urlPathPrefix;
	// --- Constructor

	/**
	 * Default constructor.
	 */
	public RegistrarData()
	{
	}

	/**
	 * Constructor for simple proxy.
	 *
	 * @param proxy
	 *    The proxy data.
	 */
	public RegistrarData(ProxyData proxy)
	{
		this.proxy = proxy;
	}

	/**
	 * This is the normal constructor. The the fields are set up and
	 * filtered before being set into this object.
	 *
	 * @param objectID
	 *    unique ID for this component
	 * @param lanID
	 *    LAN this component resides in
	 * @param objectName
	 *    descriptive name of this component
	 * @param objectHost
	 *    host that this component resides on
	 * @param objectPort
	 *    port this component uses
	 */
	public RegistrarData(String objectID, String lanID, String objectName, String objectHost, int objectPort)
	{
		setObjectID(objectID);
		// Component type starts null, so getOID gives "id::null" until setComponentType is called.
		componentType = null;
		setLanID(lanID);
		setObjectName(objectName);
		setObjectHost(objectHost);
		this.objectPort = objectPort;
		this.proxy = null;
		// Keeps the original LAN so later setLanID calls can be compared against where the
		// component first registered.
		this.createdWithLanID = lanID;
		this.isActive = true;
		this.sendsKeepAlive = false;
		this.objectUsage = new ArrayList<String>();
		this.setProtocol("http");
	}

	// --- Constructor (Special)

	/**
	 * Constructor used by the proxy data derivative.
	 *
	 * @param objectID object ID
	 * @param lanID LAN id
	 * @param objectName object name
	 * @param objectHost host name
	 * @param objectPort port number
	 * @param protocol protocol to be used
	 */
	public RegistrarData(String objectID, String lanID, String objectName, String objectHost, int objectPort,
			String protocol)
    {
        setObjectID(objectID);
        this.componentType = null;
        setLanID(lanID);
        setObjectName(objectName);
        setObjectHost(objectHost);
        this.objectPort = objectPort;
        setProtocol(protocol);
        this.proxy = null;
        this.createdWithLanID = lanID;
        this.isActive = true;
        this.sendsKeepAlive = false;
        this.objectUsage = new ArrayList<String>();
	}

	// --- Behavior

	/**
	 * Set the proxy to be used to communicate with this component, if the proxy is on the same lan.
	 * @param proxy The proxy to associate with this data
	 */
	public synchronized void setProxy(ProxyData proxy)
	{
		setProxy(proxy, false);
	}

	/**
	 * Set the proxy to be used to communicate with this data.
	 * @param proxy The proxy to associate with this data
	 */
	public synchronized void setProxy(ProxyData proxy, boolean forceProxyUsage)
	{
		this.proxy = proxy;
		this.forceProxyUsage = forceProxyUsage;
	}

	/**
	 * Get the proxy to be proviously set with the given registrar data, if the proxy is not on the same LAN as this probe.
	 *
	 * @return The proxy.
	 */
	public synchronized ProxyData getProxy()
	{
		// A stored proxy is not always handed out: without force usage, a proxy with no local LAN
		// or one on the same LAN (compared case-insensitively) yields null.
		if (proxy != null)
		{
			if (forceProxyUsage)
			{
				return proxy;
			}
			else if (proxy.getLocalLanID() != null && !proxy.getLocalLanID().equalsIgnoreCase(this.getLanID()))
			{
				return proxy;
			}
		}

		return null;
	}

	/**
	 * XML Serialization of the registrar data as a node carrying the host and port attributes.
	 *
	 * @param xmlOutput
	 *    xmlarray
	 * @see XmlOutput
	 */
	public void xmlSerialize(XmlOutput xmlOutput)
	{
		// set the host and port no attributes
		xmlOutput.addAttribute(HOST_ATTRIBUTE, this.getObjectHost());
		// The proxy is not written here; an XML round trip loses it.
		xmlOutput.addAttribute(PORT_ATTRIBUTE, Integer.toString(this.getObjectPort()));
		// note that the |proxy| won't be XML'ed!
		xmlOutput.emitStart(REGISTRARDATA_TAG, true, true);
	}

	/**
	 * Get the lanID that this object was created with.
	 *
	 * @return the name of the lan this object was created in
	 */
	public String getCreatedWithLanID()
	{
		return this.createdWithLanID;
	}

	/**
	 * Get the component type of this registrar data.
	 *
	 * @return The component type for this data element.
	 */
	public String getComponentType()
	{
		return componentType;
	}

	/**
	 * Get the component description for this registrar data.
	 *
	 * @return the component type (same as {@link #getComponentType()}.
	 */
	public String getComponentDesc()
	{
		return componentType;
	}

	/**
	 * Set the component type for this RegistrarData.
	 *
	 * @param componentType
	 *    The type of component.
	 */
	public void setComponentType(String componentType)
	{
		// A null type is stored as the string "null" by set(), and the cached OID is cleared so it
		// is rebuilt with the new type.
		this.componentType = set("componentType", componentType);
		cachedOID = null;
	}

	/**
	 * Return the OID, a concatenation of the object id and the component type
	 * in the form __id__::__type__.
	 *
	 * @return the OID of this component
	 */
	public String getOID()
	{
		// Lazy cache; every setter of objectID or componentType must clear cachedOID or the OID
		// goes stale.
		return ((cachedOID == null) ? (cachedOID = objectID + "::" + componentType) : cachedOID);
	}

	/**
	 * Get the object's unique id.
	 *
	 * @return String Object ID.
	 */
	public String getObjectID()
	{
		return objectID;
	}

	/**
	 * Set the unique id for this object.
	 *
	 * @param objectID
	 */
	public void setObjectID(String objectID)
	{
		this.objectID = set("objectID", objectID);
		cachedOID = null;
	}

	/**
	 * Returns the LAN Id this RegistrarData is created in.
	 * @return String the LAN Id.
	 * 
	 * @see #getLanID()
	 */
	public String getProbeGroup()
	{
		return lanID;
	}
	
	/**
	 * Returns the LAN Id this RegistrarData is created in.
	 * @return String the LAN Id.
	 * 
	 * @see #getProbeGroup()
	 */
	public String getLanID()
	{
		return lanID;
	}

	/**
	 * Set the LAN ID name of this component.
	 *
	 * @param lanID will be set to LAN id field
	 */
	public void setLanID(String lanID)
	{
		this.lanID = set("lanID", lanID);
	}

	/**
	 * Get the human readable name of this component.
	 * @return String object name.
	 */
	public String getObjectName()
	{
		return objectName;
	}

	/**
	 * Set the object name. This is the name of the component that can be used by an operator to more easily identify
	 * the given component.
	 * @param objectName The name to use.
	 */
	public void setObjectName(String objectName)
	{
		this.objectName = set("objectName", objectName);
	}

	/**
	 * Get the host that this component is running on.
	 * @return hostname
	 */
	public String getObjectHost()
	{
		return objectHost;
	}

	/**
	 * Set the host that this component is running on.
	 * @param objectHost component hostname
	 */
	public void setObjectHost(String objectHost)
	{
		this.objectHost = set("objectHost", objectHost);
		// Any colon marks the host as IPv6, e.g. "fe80::1" becomes "[fe80::1]" in URLs; "host:80"
		// would be bracketed too.
		objectHostIsIPv6 = (this.objectHost.indexOf(':') != -1);
	}

	/**
	 * Get the port number the component is running on and can be contacted by.
	 * @return port number of this object.
	 */
	public int getObjectPort()
	{
		return objectPort;
	}

	/**
	 * Set the component's port number.
	 * @param objectPort port number to use.
	 */
	public void setObjectPort(int objectPort)
	{
		this.objectPort = objectPort;
	}

	/**
	 * Return the objects usage. This is a list of unique run names that have been set up to use this component.
	 *
	 * @return the list of that is useing this components service
	 */
	public ArrayList<String> getObjectUsage()
	{
		// Returns the live list; callers that change it change this component's usage. It is null
		// after the default or proxy-only constructor.
		return objectUsage;
	}

	/**
	 * Set the object usage.
	 * @param runId Unique Run ID to use.
	 */
	public void setObjectUsage(String runId)
	{
		// Duplicates are kept; remove() drops only one occurrence, so a run id added twice needs
		// two removals.
		objectUsage.add(runId);
	}

	/**
	 * Removes the run id from the object usage list.
	 * @param runId The event to list objects for.
	 */
	public void unsetObjectUsage(String runId)
	{
		objectUsage.remove(runId);
	}

	/**
	 * Check to see if this component is in use.
	 * @return true if it is in use.
	 */
	public boolean inUse()
	{
		return ((objectUsage != null) && (objectUsage.size() > 0));
	}

	/**
	 * True if this component is active and has not been marked for deletion.
	 * @return true for active.
	 */
	public boolean isActive()
	{
		return this.isActive;
	}

	/**
	 * Set the component's active state to the given state.
	 * @param state The state to set active to.
	 */
	public void setIsActive(boolean state)
	{
		isActive = state;
	}

	/**
	 * Ping this component to check its current status. Implementors of this method
	 * are should make best efforts in their implementations.
	 *
	 * @return true if this component is alive.
	 */
	public abstract boolean ping();

	/**
	 * Set the registrar data's last successful keep alive. The last keep alive
	 * is specified as a raw time in milliseconds (as in
	 * |System.currentTimeMillis()|. It is up to the registrar implementation to
	 * interpret other entries (like lastKeepAlive=0).
	 *
	 * @param time
	 *    the last successful keep alive timestamp corresponding to
	 *    |System.currentTimeMillis()|
	 * @see System#currentTimeMillis()
	 */
	public void setLastKeepAlive(long time)
	{
		lastKeepAlive = time;
	}

	/**
	 * Get the most recent time a keep-alive response was successfully received.
	 *
	 * @return the last successful keep alive timestamp corresponding to
	 *         |System.currentTimeMillis()|
	 * @see System#currentTimeMillis()
	 */
	public long getLastKeepAlive()
	{
		return lastKeepAlive;
	}

	/**
	 * Return if this component sends keep alives.
	 *
	 * @return true if I wish to have my keep alive times checked
	 */
	public boolean sendsKeepAlive()
	{
		return sendsKeepAlive;
	}

	/**
	 * Turns if this component sends keep alives or not.
	 * @param sendsKeepAlive boolean for the setting.
	 */
	public void setSendsKeepAlive(boolean sendsKeepAlive)
	{
		this.sendsKeepAlive = sendsKeepAlive;
	}

	/**
	 * Sets the protocol to be used to contact the described component.
	 *
	 * @param protocol
	 *    String representing the protocol, case insensitive.
	 */
	public void setProtocol(String protocol)
	{
		this.protocol = set("protocol", protocol);
	}

	/**
	 * Returns the protocol to be used for connection to the described component.
	 *
	 * @return protocol to be used.
	 */
	public String getProtocol()
	{
		return protocol;
	}

	// --- Pretty Printing

	/**
	 * Prints out the component name, host, port and object id.
	 *
	 * @return descriptive name of this component
	 */
	public String toString()
	{
		// Uses the bracketed host so the printed "host:port" is unambiguous for IPv6.
		return objectName + " on [" + this.getIPv6EscapedObjectHost() + ":" + objectPort + "]" + " with id : "
				+ objectID;
	}

	/**
	 * Gets the URL of this component including the component specific path.
	 *
	 * @return String the component URL.
	 */
	public String getComponentUrl()
	{
		return this.getComponentUrl(true);
	}

	/**
	 * Get this component's URL formed from the protocol, host and port.
	 *
	 * @param prependComponentToPath
	 *            append a component based specific path to the URL.
	 * @return component URL
	 */
	public String getComponentUrl(boolean prependComponentToPath)
	{
        StringBuilder buf = new StringBuilder(protocol);
        buf.append("://"); //$NON-NLS-1$
        buf.append(getIPv6EscapedObjectHost());
        if (-1 != objectPort)
        {
            buf.append(':').append(objectPort);
        }
        //if the path prefix is set add it
        if (urlPathPrefix != null)
        {
            buf.append(urlPathPrefix);
        }
        //add the additional parth for specific components
        if (prependComponentToPath)
        {
            // Always adds a slash, so a null or empty name gives "…/null" or a trailing "/".
            buf.append('/').append(this.getComponentPrependPath());
        }
        return buf.toString();
	}

	/**
	 * Gets the path to be prepended to the component URL.  This method base
	 * implementation assumes the object name.
	 *
	 * @return The path to be prepended to the component URL.
	 */
	protected String getComponentPrependPath()
	{
		return objectName;
	}

	/**
	 * Add IPv6 escaping to the object host, if it is an IPv6 form and not already escaped.
	 * @return the escaped host.
	 */
	private String getIPv6EscapedObjectHost()
	{
		String result = objectHost;
		// A host that is already bracketed is left as is, so wrapping does not happen twice.
		if (objectHostIsIPv6 && !objectHost.startsWith("["))
		{
			result = "[" + objectHost + "]";
		}
		return result;
	}

	// --- Component Registration Mediator Compatibility

	/**
	 * If this component is compatible with the given registrar data.  This method is used when
	 * associating one component with another.
	 *
	 * @param registrarData
	 *    The registrar data to check compatibility.
	 * @return true if the give registrar data is compatible for association.
	 */
	public boolean isHostPortCompatible(RegistrarData registrarData)
	{
		return false;
	}

	// --- Registration Information

	/**
	 * Sets custom data associated with the current registration.
	 * @param registrationInfo The custom data.
	 */
	public void setCustomRegistrationInfo(IRegistrationInfo registrationInfo)
	{
		this.customRegistrarInfo = registrationInfo;
	}

	/**
	 * Gets custom data associated with the current registration for this component.
	 * <p>
	 * Note that this may be null.
	 *
	 * @return IRegistrationInfo the custom data associated with the current registration.
	 */
	public IRegistrationInfo getCustomRegistrationInfo()
	{
		return this.customRegistrarInfo;
	}

	/**
	 * Sets the latest custom keep alive information.
	 * @param keepAliveInfo the custom data.
	 */
	public void setLatestKeepAliveInfo(IKeepAliveInfo keepAliveInfo)
	{
		this.latestKeepAliveInfo = keepAliveInfo;
	}

	/**
	 * Gets the latest custom keep alive information.
	 * <p>
	 * Note that this may be null.
	 *
	 * @return the latest custom data.
	 */
	public IKeepAliveInfo getLatestKeepAliveInfo()
	{
		return this.latestKeepAliveInfo;
	}

	// --- Errors and Warnings

	/**
	 * Add an error to the registrar data.
	 *
	 * @param error
	 *    Custom error data.
	 */
	public void addError(TimestampedEvent error)
	{
		// Bounded queue: with size 5 the sixth add drops the oldest entry. Null events are
		// ignored.
		if (errorStackSize > 0 && error != null)
		{
			errors.add(error);
			if (errors.size() > errorStackSize)
			{
				errors.removeFirst();
			}
		}
	}

	/**
	 * Get the errors list of the ProbeAggregator.
	 * @return <code>LinkedList</code> of errors for this ProbeAggregator.
	 */
	public LinkedList<TimestampedEvent> getErrors()
	{
		return this.errors;
	}

    /**
     * Set the errors list.
     *
     * @param newErrors The new error list to use.
     */
	public void setErrors(LinkedList<TimestampedEvent> newErrors)
	{
		// Replaces the list by reference; the lists are not copied, so two components can end up
		// sharing one list.
		this.errors = newErrors;
	}

	/**
	 * Add a warning to the registrar data.
	 *
	 * @param warning
	 *    Custom warning data.
	 */
	public void addWarning(TimestampedEvent warning)
	{
		if (warningStackSize > 0 && warning != null)
		{
			warnings.add(warning);
			if (warnings.size() > warningStackSize)
			{
				warnings.removeFirst();
			}
		}
	}

	/**
	 * Get the warnings list of the ProbeAggregator.
	 * @return <code>LinkedList</code> of warnings for this ProbeAggregator.
	 */
	public LinkedList<TimestampedEvent> getWarnings()
	{
		return this.warnings;
	}

    /**
     * sets the warnings list
     *
     * @param newWarnings list of warnings to be used
     */
	public void setWarnings(LinkedList<TimestampedEvent> newWarnings)
	{
		this.warnings = newWarnings;
	}

    /**
     * Parses the XML element given to it.
     * @param entry XML entry
     */
	public void parseXMLEntry( Element entry )
    {
    }

    /**
     * persists the entry to the given PrintWriter.
     * @param output PrintWriter to write out to
     */
	public void persistEntry( PrintWriter output )
    {
    }

    /**
     * Callback for a registered component.
     * @param registrar The registrar from which this event came.
     */
    public void registered( IRegistrar registrar )
    {
    }

    /**
     * Takes over the errors, warnings and object usage of the old registration
     * data when the custom registration info flags request it.
     *
     * @param oldData The old data that was provided to registration.
     */
    public void preserveRegistrationData( RegistrarData oldData )
    {
        if (this.getCustomRegistrationInfo() != null)
        {
            int flags = this.getCustomRegistrationInfo().getFlags();
            // Bit 0 of the flags asks for preservation; the old lists are adopted by reference,
            // not copied.
            if ((flags & 1) == 1)
            {
                LoggerManager.log("com.melsaro.opal.common.io.registrar.RegistrarData", 3, "Preserving registration data for OID: " + this.getOID());
                this.setErrors(oldData.getErrors());
                this.setWarnings(oldData.getWarnings());
                this.objectUsage = oldData.getObjectUsage();
            }
        }
    }

    /**
     * Encode the registrar data so it can be sent remotely.
     *
     * @param retval
     *   string buffer
     * @param index
     *   an id of this registrardata, or -1 to not add one
     */
    public void encodeRegistrarData(StringBuffer retval, int index)
    {
        // With index 3 the keys become "Type3=", "url3=", …; this must match the suffix used in
        // decodeRegistrarData.
        String sep = "=";

        if (index >= 0)
        {
            sep = index + sep;
        }
        // Values are not escaped; a newline inside a value would break the one-entry-per-line
        // format.
        retval.append("Type").append(sep).append(getComponentType()).append('\n');
        retval.append("url").append(sep).append(getComponentUrl()).append('\n');
        retval.append("lanid").append(sep).append(getLanID()).append('\n');
        retval.append("Host").append(sep).append(getObjectHost()).append('\n');
        retval.append("Port").append(sep).append(getObjectPort()).append('\n');
        retval.append("Name").append(sep).append(getObjectName()).append('\n');
        retval.append("ID").append(sep).append(getObjectID()).append('\n');

        if (null != customRegistrarInfo)
        {
            // The class name is sent so the receiver can create it by reflection; that class needs
            // a public no-argument constructor.
            retval.append("CustomInfoClassName").append(sep).append(customRegistrarInfo.getClass().getName()).append('\n');

            try
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(baos);
                customRegistrarInfo.writeObject(out);
                char[] encoded = B64Code.encode(baos.toByteArray());
                retval.append("CustomInfo").append(sep).append(encoded).append('\n');
            }
            catch (IOException ioe)
            {
                // When serialization fails the class name is already written but CustomInfo is
                // not, and decoding that entry will fail.
                LoggerManager.severe("com.melsaro.opal.common.io.registrar", "Error serializing registration info", ioe);
            }
        }

        // The proxy is sent only when getProxy returns it, which depends on the LAN rule and the
        // force flag.
        ProxyData proxy = getProxy();// may return null
        if (proxy != null)
        {
            retval.append("ProxyHost").append(sep).append(proxy.getObjectHost()).append('\n');
            retval.append("ProxyPort").append(sep).append(proxy.getObjectPort()).append('\n');
            retval.append("ProxyProtocol").append(sep).append(proxy.getProtocol()).append('\n');
            retval.append("ProxyUserId").append(sep).append(proxy.getUserId()).append('\n');
            // A null user id or password is written as the text "null", and on decoding it comes
            // back as that string.
            retval.append("ProxyPassword").append(sep).append(proxy.getPassword()).append('\n');
        }
    }

    /**
     * This method is used to set the field in this RegistrarData from
     * the given <code>Properties</code> map. Derived RegistrarData classes
     * can over ride this method if they have extended RegistrarData fields.
     * 
     * @param properties The properties set from which the fields are set.
     * @param suffix The string used in the property keys to distinguish between
     * components in the data. 
     * 
     * @see #decodeRegistrarData(java.util.Properties, String, String, int, PicoContainer)
     */
    public void setFromProperties( Properties properties, String suffix )
    {
        setLanID(properties.getProperty("lanid" + suffix));
        setObjectName(properties.getProperty("Name" + suffix));
        setObjectID(properties.getProperty("ID" + suffix));
        String hostName = properties.getProperty("Host" + suffix);
        
        // A missing or empty host keeps the previous value and is only logged.
        if(hostName!=null && hostName.length() > 0 )
            setObjectHost(hostName);
        else
            InfrequentLogger.getInfrequentLogger(
                    Loggers.REGISTRAR, 
                    "Bad remote component host", 
                    null, Long.MAX_VALUE).log(1, 
                                              "Bad remote component host value [" + hostName + "] for ObjectId value[" + this.getObjectID() + "]" );
        
        String port = properties.getProperty("Port" + suffix);
        if (port != null)
        {
            try
            {
                // A bad port keeps the previous port; the failure is logged through an infrequent
                // logger.
                setObjectPort(Integer.parseInt(port));
            }
            catch (NumberFormatException nfe)
            {
                InfrequentLogger.getInfrequentLogger(
                        Loggers.REGISTRAR, "Bad remote component port", null, Long.MAX_VALUE)
                        .log(1, "Bad remote component port", nfe);
            }
        }
    }

	/**
	 * Decode the settings for the component used for registration.
	 *
     * @param properties
     *            encoded component
     * @param localLanId
     *            the LAN id in which the component resides
     * @param id
	 *            the OID
	 * @param index
	 *            an id of this registrardata, or -1 to not add one
	 * @param pico
	 *            the PicoContainer used for resolving components to be constructed
	 * @return RegistrarData the RegistrarData that was encoded in the given string
	 * @see #encodeRegistrarData(java.lang.StringBuffer, int)
	 */
	public RegistrarData decodeRegistrarData(Properties properties, String localLanId, String id, int index, PicoContainer pico)
	{
		String suffix = "";

		if (index >= 0)
		{
			// The suffix mirrors the encoded key prefix, e.g. index 3 reads "Type3" and "url3".
			suffix = suffix + index;
		}

		String type = properties.getProperty("Type" + suffix);
		String url = properties.getProperty("url" + suffix);
		RegistrarData ret = constructRegistrarData(type, id, url, pico);
        if (null != ret)
        {
            ProxyData proxy = constructProxyData(properties, localLanId, suffix);
            if (null != proxy)
            {
                // The decoded proxy gets the caller's local LAN, so getProxy on the receiver
                // compares against that LAN.
                ret.setProxy(proxy);
            }
            IRegistrationInfo customInfo = RegistrarData.constructCustomInfo(properties, suffix);
            if (null != customInfo)
            {
                ret.setCustomRegistrationInfo(customInfo);
            }
            // Properties are applied last and may overwrite anything the reflective constructor
            // set from the URL.
            ret.setFromProperties(properties, suffix);
        }
        return ret;
    }

    /**
     * Construct a proxy data object from the given set of properties and return it.
     *
     * @param props
     *            set of properties for the proxy
     * @param localLanId
     *            LAN ID to be used for the local component needing the proxy
     * @param suffix
     *            string used to map the component to correct entry in the properties
     * @return constructed proxy data
     */
	private static ProxyData constructProxyData(Properties props, String localLanId, String suffix)
	{
		String proxyHost = props.getProperty("ProxyHost" + suffix);
		String proxyPort = props.getProperty("ProxyPort" + suffix);
		ProxyData proxy = null;

		// Both host and port are needed; a bad port is logged and no proxy is created.
		if ((proxyHost != null) && (proxyPort != null))
		{
			try
			{
				int proxyPortInt = Integer.parseInt(proxyPort);
				proxy = new ProxyData(proxyHost, proxyPortInt, localLanId, props.getProperty("ProxyProtocol" + suffix),
						props.getProperty("ProxyUserId" + suffix), props.getProperty("ProxyPassword" + suffix));
			}
			catch (NumberFormatException nfe)
			{
				InfrequentLogger.getInfrequentLogger(Loggers.REGISTRAR, "Bad proxy port", null, Long.MAX_VALUE).log(1,
						"Bad proxy port", nfe);
			}
		}

		return proxy;
	}

    /**
	 * Constructs a registrar data instance based upon the parameters given to
	 * it, if it can not be the constructed then |null| is returned.
	 *
	 * @param type
	 *    type of component
	 * @param url
	 *    url used to refer to the component
	 * @param id
	 *    unique ID of the component
	 * @param pico
	 *    pico container to help initialize objects
	 * @return the constructed component RegistrarData
	 */
	private RegistrarData constructRegistrarData(String type, String id, String url, PicoContainer pico )
	{
		if ((null == type) || (null == url))
		{
			return null;
		}

		RegistrarData ret = null;

		try
        {
            Class clazz = ObjectType.getClassForType(type);
            // Uses whatever subset of (PicoContainer, String) the class accepts, filling each
            // String slot with the url and each PicoContainer slot with pico.
            List types = ReflectionHelper.getMatchingConstructorArgs(clazz, COMPONENT_CONSTRUCTOR_ARG_TYPES);
            Object[] parameters = new Object[types.size()];
            for ( int i = 0; i < types.size(); i++ )
            {
                if ( types.get(i) == String.class )
                {
                    parameters[i] = url;
                }
                else if ( types.get(i) == PicoContainer.class )
                {
                    parameters[i] = pico;
                }
            }
            Constructor constructor = clazz.getConstructor((Class[])types.toArray( new Class[types.size()] ));
            // Any failure (unknown type, no matching constructor, a class that is not
            // RegistrarData) is logged and gives null.
            ret = (RegistrarData)constructor.newInstance(parameters);
        }
		catch (Exception exception)
        {
            LoggerManager.severe("com.melsaro.opal.common.io.registrar", "Error looking up " + id + "::" + type, exception);
        }

        return ret;
	}

	/**
	 * Construct the custom info from the given properties and return it.
	 *
	 * @param props
	 *    set of properties for the proxy
	 * @param suffix
	 *    string used to map the component to correct entry in the properties
	 * @return the IRegistrationInfo or null if not constructed
	 */
	private static IRegistrationInfo constructCustomInfo(Properties props, String suffix)
	{
		IRegistrationInfo ret = null;
		String className = props.getProperty("CustomInfoClassName" + suffix);

		try
		{
			if (null != className)
			{
				// Loads through this class's loader without initializing; the class must implement
				// IRegistrationInfo.
				Class<?> clazz = Class.forName(className, false, RegistrarData.class.getClassLoader());
				ret = clazz.asSubclass(IRegistrationInfo.class).newInstance();
				String customInfo = props.getProperty("CustomInfo" + suffix);
				// A missing CustomInfo throws NullPointerException here; it is caught, and the
				// half-built instance is still returned without its data.
				char[] customArray = customInfo.toCharArray();
				byte[] customInfoData = B64Code.decode(customArray);
				ByteArrayInputStream bais = new ByteArrayInputStream(customInfoData);
				DataInputStream in = new DataInputStream(bais);
				ret.readObject(in);
			}
		}
		catch (Exception e)
		{
			LoggerManager.severe("com.melsaro.opal.common.io.registrar",
					"Error creating custom registration info: " + className, e);
		}

		return ret;
	}

	/**
	 * Generate a standard object name and host string, constructed as
	 * "objectname::objectHost".
	 *
	 * @param name
	 *    The objectName to create a key from
	 * @param host
	 *    The objectHost to create a key from
	 * @return the key string
	 */
	public static String formatNameAndHost(String name, String host)
	{
		return name + "::" + host;
	}

	/**
	 * Sets the urlPathPrefix if it is found in the given properties.  If it is
	 * set it will be used to chain off directly to the host:port of the
	 * component, which will create the full url
	 * @param properties The properties to look for the properties to be set to
	 */
    public void setUrlPathPrefix( PropertiesUtil properties )
    {
        String propValue = properties.getProperty("url.path.prefix");
        // An empty value or "/" clears the prefix; otherwise a leading slash is ensured, e.g.
        // "diag" becomes "/diag".
        if( !(StringHelper.isEmpty(propValue) || propValue.equals("/")) )
        {
            if( propValue.charAt( 0 )=='/')
                this.urlPathPrefix = propValue;
            else
                this.urlPathPrefix = "/"+propValue;
        } else
            this.urlPathPrefix = null;
    }

	/** {@inheritDoc} */
	public int compareTo(RegistrarData obj)
	{
		// Orders by name only, so two components with the same name compare as equal.
		return objectName.compareTo(obj.objectName);
	}

	/**
	 * Returns the value and logs an error if the value is null. Note that no failure is actually produced.
	 *
	 * @param name
	 *    canonical name of the property to be set
	 * @param value
	 *    value
	 * @return the value, or "null" if the value is null
	 */
	private static String set(String name, String value)
	{
		String field;
		String message;
		
		if (null != value)
		{
			return value;
		}
		field = "RegistrarData." + name;
		message = "Attempt to set " + field + " to null!";
		// Logged once per field name, so later null sets of the same field are silent.
		InfrequentLogger.getOnceAndOnlyOnceLogger(Loggers.REGISTRAR, field).severe(message, new NullPointerException(message));
		// The string "null" is stored in place of null so later calls such as indexOf in
		// setObjectHost do not throw.
		return "null";
	}

	/**
	 * Returns <CODE>true</CODE> if this object needs to be persisted
	 * @return  boolean True if persistance is required
	 */
	public boolean needsPersist()
	{
		return false;
	}

}
