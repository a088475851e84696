package com.melsaro.diagnostics.common.net.registrar.health;

import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.json.org.JSONException;
import com.melsaro.diagnostics.common.util.json.org.JSONObject;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Registration record for one component. Its stream block follows the base class block and starts
 * with its own version short.
 */
public class RegistrationInfo extends RegistrarInfo implements IRegistrationInfo {
    /**
     * Hides the base constant. The base still writes its own BASE_VERSION first, then this class
     * writes this one.
     */
    private static short BASE_VERSION = 1;
    private String componentID = "";
    private String name = "";
    private String host = "";
    private int port = -1;
    private String type = "";
    private String lanID = "";
    private String protocol = "";
    private String systemDescription = "";
    private List<String> logFiles;
    private String installDir = "";
    private String componentVersion = "";
    private long uptime = -1L;
    private String saasVipUrl = "";
    private String technology = "";
    private String saasAlias = "";
    /**
     * Defaults to 1200 unless a constructor or setter changes it. keepAliveIntervalSeconds,
     * probeIdentifier, technology, saasVipUrl and saasAlias are not written by writeObject, so a
     * copy read back from a stream keeps these defaults.
     */
    private int keepAliveIntervalSeconds = 1200;
    private long probeIdentifier = 0L;
    
    /**
     * Default constructor.  This method is needed for reading the object from a stream
     */
    public RegistrationInfo() {
        super();
        logFiles = new ArrayList<String>();
    }
    
    /**
     * Constructor which defaults the protocol to http
     * @param newComponentID the unique ID for this component
     * @param newName the name of this component
     * @param newHost the host this component is running on
     * @param newPort the port this component is listening on
     * @param newType the type (category) of this component
     * @param newLanID the DC the component is running one
     */
    public RegistrationInfo(String newComponentID, String newName, String newHost, int newPort, String newType, String newLanID) {
        // Delegates with protocol "http". Keep-alive, probe identifier and technology stay at
        // their field defaults.
        this (newComponentID, newName, newHost, newPort, newType, newLanID, "http");
    }
    
    /**
     * Constructor which defaults the protocol to http
     * @param newComponentID the unique ID for this component
     * @param newName the name of this component
     * @param newHost the host this component is running on
     * @param newPort the port this component is listening on
     * @param newType the type (category) of this component
     * @param newLanID the DC the component is running one
     * @param keepAliveInterval interval
     * @param probeIdentifier probeIdentifier
     * @param technology technology
     */
    public RegistrationInfo(String newComponentID, String newName, String newHost, int newPort, String newType, String newLanID, int keepAliveInterval, Long probeIdentifier, String technology) {
        // A null probeIdentifier unboxes into the long parameter and throws NullPointerException.
        this(newComponentID, newName, newHost, newPort, newType, newLanID, "http", keepAliveInterval, probeIdentifier, technology);
    }
    
    
    /**
     * RegistrationInfo constructor
     * @param newComponentID the unique ID for this component
     * @param newName the name of this component
     * @param newHost the host this component is running on
     * @param newPort the port this component is listening on
     * @param newType the type (category) of this component
     * @param newLanID the DC the component is running one
     * @param newProtocol the protocol to use to talk to this component
     */
    public RegistrationInfo(String newComponentID, String newName, String newHost, int newPort, String newType, String newLanID, String newProtocol) {
        super();
        logFiles = new ArrayList<String>();
        
        componentID = newComponentID;
        name = newName;
        host = newHost;
        port = newPort;
        type = newType;
        lanID = newLanID;
        protocol = newProtocol;
    }
    
    /**
     * RegistrationInfo constructor
     * @param newComponentID the unique ID for this component
     * @param newName the name of this component
     * @param newHost the host this component is running on
     * @param newPort the port this component is listening on
     * @param newType the type (category) of this component
     * @param newLanID the DC the component is running one
     * @param newProtocol the protocol to use to talk to this component
     * @param keepAliveInterval keepAliveInterval
     * @param probeIdentifier probeIdentifier
     * @param technology technology
     */
    public RegistrationInfo(String newComponentID, String newName, String newHost, int newPort, String newType, String newLanID, String newProtocol, int keepAliveInterval, long probeIdentifier, String technology) {
        super();
        logFiles = new ArrayList<String>();
        
        componentID = newComponentID;
        name = newName;
        host = newHost;
        port = newPort;
        type = newType;
        lanID = newLanID;
        protocol = newProtocol;
        keepAliveIntervalSeconds = keepAliveInterval;
        this.probeIdentifier = probeIdentifier;
        this.technology = technology;
    }
    
    /**
     * Constructor for SaaS VIPs
     * @param newComponentID the unique ID for this component
     * @param newName the name of this component
     * @param newHost the host this component is running on
     * @param newPort the port this component is listening on
     * @param newType the type (category) of this component
     * @param newLanID the DC the component is running on
     * @param saasVipUrl the URL the SaaS Vip is managing
     * @param saasVipAlias the alias for the SaaS Vip specified by the user
     * @param saasVipProtocol the protocol in the URL (http if blank)
     */
    public RegistrationInfo(String newComponentID, String newName, String newHost, int newPort, String newType, String newLanID, String saasVipUrl, String saasVipAlias, String saasVipProtocol) {
        // The SaaS form sets the protocol to "http" unless saasVipProtocol is non-blank. Blank
        // means null, empty or only whitespace, per StringUtils.isNotBlank.
        super();
        logFiles = new ArrayList<String>();

        componentID = newComponentID;
        name = newName;
        host = newHost;
        port = newPort;
        type = newType;
        lanID = newLanID;
        this.saasVipUrl = saasVipUrl;
        this.saasAlias = saasVipAlias;
        protocol = "http";
        if (StringUtils.isNotBlank(saasVipProtocol)) {
            protocol = saasVipProtocol;
        }
    }
    
    
    
    /**
     * getInfoType() returns the type of this info
     * @return the info type of a registration
     */
    public short getInfoType() {
        return REGISTRATION_INFO_TYPE;
    }
    
    /**
     * getComponentID() gets the unique IO for this component
     * @return the unique ID for this component
     */
    public String getComponentID() {
        return componentID;
    }
    
    /**
     * getName() gets the name of this component
     * @return the name of this component
     */
    public String getName() {
        return name;
    }
    
    /**
     * getHost() gets the host this component is running on
     * @return the host this component is running on
     */
    public String getHost() {
        return host;
    }
    
    /**
     * getProtocol() gets the protocol to use to talk to this component
     * @return the protocol to use to talk to this component
     */
    public String getProtocol() {
        return protocol;
    }
    
    /**
     * getPort() gets the port this component is listening on
     * @return the port this component is listening on
     */
    public int getPort() {
        return port;
    }
    
    /**
     * getType() gets the type of this component
     * @return the category of this component
     */
    public String getType() {
        return type;
    }
    
    /**
     * getLanID() gets the DC this component is running on
     * @return the lanID this component is running one
     */
    public String getLanID() {
        return lanID;
    }
    
    /**
     * Retrieve the keep alive interval.
     * @return keepAliveInterval the amount of time between probe keep alives
     */
    public int getKeepAliveIntervalSeconds() {
        return keepAliveIntervalSeconds;
    }

    /**
     * Sets the keep alive interval
     * @param keepAliveIntervalSeconds the amount of time between probe keep alives
     */
    public void setKeepAliveIntervalSeconds(int keepAliveIntervalSeconds) {
        this.keepAliveIntervalSeconds = keepAliveIntervalSeconds;
    }
    
    /**
     * setSystemDescription() sets the description of the system in which this component runs
     * @param newSystemDescription the description of the systyem in which this component runs
     */
    public void setSystemDescription(String newSystemDescription) {
        systemDescription = newSystemDescription;
    }
    
    /**
     * getSystemDescription() gets the description of the system in which this component runs
     * @return the description of the system in which this component runs
     */
    public String getSystemDescription() {
        return systemDescription;
    }
    
    /**
     * getLogFiles() gets the log files for this component
     * @return the log files for this component
     */
    public List<String> getLogFiles() {
        // Returns the live list. Additions made through it are streamed and shown in getInfoMap.
        return logFiles;
    }
    
    /**
     * addLogFile() adds a log file to the list of log files for this component
     * @param logFile the log file to add
     */
    public void addLogFile(String logFile) {
        logFiles.add(logFile);
    }
    
    /**
     * setInstallDir() sets the install directory for this component
     * @param newInstallDir the install dir for this component
     */
    public void setInstallDir(String newInstallDir) {
        installDir = newInstallDir;
    }
    
    /**
     * getInstallDir() gets the install directory for this component
     * @return the install directory for this component
     */
    public String getInstallDir() {
        return installDir;
    }
    
    /**
     * setComponentVersion() sets the version of this component
     * @param newVersion the version of this component
     */
    public void setComponentVersion(String newVersion) {
        componentVersion = newVersion;
    }
    
    /**
     * getComponentVersion gets the version of this component
     * @return the version of this component
     */
    public String getComponentVersion() {
        return componentVersion;
    }

    /**
     * getUptime() gets the uptime of this component
     * @return the uptime of this component
     */
    public long getUptime() {
        return uptime;
    }
    
    /**
     * setUptime() sets the uptime of this component
     * @param newUptime the component's uptime
     */
    public void setUptime(long newUptime) {
        uptime = newUptime;
    }
    
    /**
     * Gets the vip url this saas vip is managing, or empty if this is not a saas vip
     * @return the URL, or empty if this is not a SaaS VIP
     */
    public String getSaasVipUrl() {
        return saasVipUrl;
    }

    /**
     * Gets the alias for the saas vip as specified by the user, or empty if this is not a Saas Vip
     * @return the alias for the vip, or empty if this is not a saas vip
     */
    public String getSaasAlias() {
        return saasAlias;
    }
    
    /**
     * Get the probeIdentifier
     * @return the probeIdentifier
     */
    public long getProbeIdentifier() {
    	return probeIdentifier;
    }
    
    /**
     * Set the probeIdentifier
     * @param probeIdentifier the probeIdentifier to set
     */
    public void setProbeIdentifier(long probeIdentifier) {
    	this.probeIdentifier = probeIdentifier;
    }
    
    /**
     * Get the technology
     * @return the technology
     */
    public String getTechnology() {
    	return technology;
    }
    
    
    /*------METADATA------*/
    
    /**
     * Gets metadata that is being sent for this probe.
     * @return the metadata or "<unknown>"
     */
    public String getMetadata() {
    	// Metadata, ProbeIpToReport and Application are kept in the generic string attributes, so
    	// they travel in the base class block of the stream.
    	Object metadata = this.genericStringAttributes.get("Metadata");
    	if (metadata == null) {
    		// An absent key reads back as the literal "<unknown>". A caller cannot tell that apart
    		// from a stored "<unknown>".
    		return "<unknown>";
    	}
    	return (String)metadata;
    }
    
    /**
     * Sets the probe metadata that is sent with messages
     * @param metadata the metadata for this probe
     */
    public void setMetadata(String metadata) {
		// Null is ignored rather than removing the entry, because the Hashtable would reject a
		// null value. A value set earlier stays in place.
		if (metadata == null) {
			return;
		}
    	this.genericStringAttributes.put("Metadata", metadata);
    }
    
    public String getProbeIpToReport() {
    	Object probeIpToReport = this.genericStringAttributes.get("ProbeIpToReport");
    	if (probeIpToReport == null) {
    		return "<unknown>";
    	}
    	return (String)probeIpToReport;
    }
    
    public void setProbeIpToReport(String probeIpToReport) {
		if (probeIpToReport == null) {
			return;
		}
    	this.genericStringAttributes.put("ProbeIpToReport", probeIpToReport);
    }
    
    /**
     * Gets the application that this probe belongs to.
     * @return the application or "<unknown>"
     */
    public String getBelongsToApplication() {
    	Object belongsToApplication = this.genericStringAttributes.get("Application");
    	if (belongsToApplication == null) {
    		return "<unknown>";
    	}
    	return (String)belongsToApplication;
    }
    
    /**
     * Sets the belongsToApplication for this probe
     * @param belongsToApplication the belongsToApplication for this probe
     */
    public void setBelongsToApplication(String belongsToApplication) {
		if (belongsToApplication == null) {
			return;
		}
    	this.genericStringAttributes.put("Application", belongsToApplication);
    }
    
    
    
    /**
     * Writes the RegistrationInfo object to a DataOutput
     * @param out the DataOutput to write to
     */
    public void writeObject(DataOutput out) throws IOException {
        try {
            // The base block must come first. readObject(DataInput) calls super.readObject before
            // reading this class's fields.
            super.writeObject(out);     // let the base class write the data first
            
            // Everything written after this short must be read in the same order by
            // readObject(DataInput).
            out.writeShort(BASE_VERSION);
            
            // Version 0 : all data types for version 0 should be output AFTER this point
            
            out.writeUTF(componentID);
            out.writeUTF(name);
            
            out.writeUTF(host);
            out.writeInt(port);
            out.writeUTF(protocol);
            
            out.writeUTF(type);
            out.writeUTF(lanID);
            
            out.writeUTF(systemDescription);
            // The list size is written first, and the reader loops on it to read the same number
            // of strings.
            out.writeInt(logFiles.size());
            for (String nextLog : logFiles) {
                out.writeUTF(nextLog);
            }
            
            out.writeUTF(installDir);
            
            out.writeUTF(componentVersion);
            
            // Uptime is the last field written. Anything new must be appended after it and read
            // after it, so older readers stop before it.
            out.writeLong(uptime);
            
            
            /* Version 1 : all data types for version 1 should be output AFTER this point */
            
        } catch (IOException ioe) {
            throw ioe;
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }
    
    public void readObject(JSONObject jsonObject) throws JSONException{
    	// Base attributes and flags are filled before the component fields, in the same order as
    	// the binary stream.
    	super.readObject(jsonObject);
    	
        //Version 0
    	componentID = ParseJSONRegistrarInfoService.getComponentId(jsonObject);
    	name = ParseJSONRegistrarInfoService.getName(jsonObject);
    	host = ParseJSONRegistrarInfoService.getHost(jsonObject);
    	port = ParseJSONRegistrarInfoService.getPort(jsonObject);
    	protocol = ParseJSONRegistrarInfoService.getProtocol(jsonObject);
    	type = ParseJSONRegistrarInfoService.getType(jsonObject);
    	lanID = ParseJSONRegistrarInfoService.getLanID(jsonObject);
    	systemDescription = ParseJSONRegistrarInfoService.getSystemDescription(jsonObject);
    	// addAll appends to the existing list, so reading into a used instance keeps its earlier
    	// log files.
    	logFiles.addAll(ParseJSONRegistrarInfoService.getLogFiles(jsonObject));
    	installDir = ParseJSONRegistrarInfoService.getInstallDir(jsonObject);
    	componentVersion = ParseJSONRegistrarInfoService.getComponentVersion(jsonObject);
    	uptime = ParseJSONRegistrarInfoService.getUPTTime(jsonObject);
    	
    	//Version 1
    	//None.
    }

    /**
     * Reads the RegistrationInfo object from a DataInput
     * @param in the DataInput to read from
     */
    public void readObject(DataInput in) throws IOException {
        try {
            // Reads the base block first. That call also sets version to the base value, which is
            // then replaced by this class's version short.
            super.readObject(in);
            
            // below is version 0 data
            version = in.readShort();
            // A newer version is only logged. Fields are read with this layout, and any extra
            // trailing data stays unread in the stream.
            if (version > BASE_VERSION) {
                LoggerManager.debug(RegistrationInfo.class, "Version " + BASE_VERSION + " RegistrationInfo reading newer version: " + version);
            }

            componentID = in.readUTF();
            name = in.readUTF();
            
            host = in.readUTF();
            port = in.readInt();
            protocol = in.readUTF();
            
            type = in.readUTF();
            lanID = in.readUTF();
            
            systemDescription = in.readUTF();
            
            // The count comes from the stream. Entries are appended to logFiles, not replacing it.
            int numberOfLogs = in.readInt();
            for (int i = 0; i < numberOfLogs; i++) {
                logFiles.add(in.readUTF());
            }
            
            installDir = in.readUTF();
            
            componentVersion = in.readUTF();
            
            uptime = in.readLong();
        } catch (IOException ioe) {
            throw ioe;
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }
    
    /**
     * Returns an empty list when every required field is set. A null field is not reported, only
     * an empty string. A port of -1 is reported, which is the default when no port is given.
     */
    public List<String> validate() {
        ArrayList<String> errors = new ArrayList<String>();
        if ((null != componentID) && componentID.equals(""))
            errors.add(errorCodes[0]);
        if ((null != name) && name.equals(""))
            errors.add(errorCodes[1]);
        if ((null != host) && host.equals(""))
            errors.add(errorCodes[2]);
        if (port == -1)
            errors.add(errorCodes[5]);
        if ((null != type) && type.equals(""))
            errors.add(errorCodes[4]);
        if ((null != lanID) && lanID.equals(""))
            errors.add(errorCodes[3]);
        return errors;
    }

    /* (non-Javadoc)
     * @see com.melsaro.diagnostics.common.net.registrar.health.IRegistrarInfo#getInfoMap()
     */
    @Override
    public Map getInfoMap() {
        // Adds the component fields on top of the base attribute map. These fixed keys overwrite
        // any generic attribute with the same name.
        Map map = super.getInfoMap();

        map.put("Host", host);
        // Port and uptime are stored boxed as Integer and Long. A null host, protocol or other
        // string field makes Hashtable.put throw NullPointerException.
        map.put("Port", port);
        map.put("Protocol", protocol);
        map.put("Probe Group", lanID);
        map.put("System", systemDescription);
        for (int i = 0; i < logFiles.size(); i++) {
            // Log file keys are numbered from 1. For example, two files give "Log file-1" and "Log
            // file-2".
            map.put("Log file-" + (i + 1), logFiles.get(i));
        }
        map.put("Install dir", installDir);
        map.put("Version", componentVersion);
        map.put("Up time", uptime);
        
        return map;
    }

	public void setHost(String host) {
		this.host = host;
	}
	
    public String toString() {
        // The output looks like "RegistrationInfo[id name -- host : port]". Null fields print as
        // "null".
        StringBuilder buf = new StringBuilder("RegistrationInfo[");
        buf.append( getComponentID() ).append( " "); buf.append( getName() ); buf.append( " -- ");
        buf.append( getHost() ).append( " : " ); buf.append( getPort() ); buf.append( "]");
        return buf.toString();
    }
}
