/*
 * Registrar record for a remote web server component, adding the server's version, SOAP port and
 * context root to the inherited host, port and protocol. Those values arrive from parseXMLEntry,
 * which reads child elements of a stored entry, or from setCustomRegistrationInfo. persistEntry
 * writes the non-empty ones back as the same elements. getTime sends a time-sync request under the
 * context root, and isHostPortCompatible and getRegisteredBacServer treat the part of an object
 * name from its first '-' as the distinguishing suffix.
 */
package com.melsaro.diagnostics.common.net.bac;

import com.melsaro.diagnostics.common.modules.timemanager.BacTimeParser;
import com.melsaro.diagnostics.common.net.registrar.IRegistrar;
import com.melsaro.diagnostics.common.net.registrar.ProxyData;
import com.melsaro.diagnostics.common.net.registrar.RegistrarData;
import com.melsaro.diagnostics.common.net.registrar.RemoteHttpComponentWithNoName;
import com.melsaro.diagnostics.common.net.registrar.health.IRegistrationInfo;
import com.melsaro.diagnostics.common.net.registrar.health.RegistrationInfo;
import com.melsaro.diagnostics.common.util.XmlOutput;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;

import mercury.picocontainer.PicoContainer;

import org.w3c.dom.Element;

public class RemoteTopazWebServer extends RemoteHttpComponentWithNoName
{
	public static final String TOPAZ_WEB_SERVER_TAG	= "TopazWebServer";
	/**
	 * An empty string means the value is unknown; persistEntry skips empty fields.
	 */
	private String version = "";
	private String soapPort = "";
	private String contextRoot = "";
	/**
	 * The soapPort and contextRoot tags double as keys in the generic string attributes, while the
	 * version travels through setComponentVersion instead.
	 */
	private String XML_TAG_VERSION = "version";
	private String XML_TAG_SOAP_PORT = "soapPort";
	private String XML_TAG_CONTEXT_ROOT = "contextRoot";

	public RemoteTopazWebServer(PicoContainer pico, String baseUrl)
	{
		super(pico, baseUrl);
	}

	public RemoteTopazWebServer(PicoContainer pico, ProxyData proxy, String baseUrl)
	{
		super(pico, proxy, baseUrl);
	}

	public RemoteTopazWebServer(PicoContainer pico, String objectID, String lanID, String objectName, String objectHost, int objectPort)
	{
		super(pico, objectID, lanID, objectName, objectHost, objectPort);
	}


	public RemoteTopazWebServer(PicoContainer pico, String objectID, String lanID, String objectName, String objectHost, int objectPort, String protocol)
	{
		super(pico, objectID, lanID, objectName, objectHost, objectPort, protocol);
	}
	
   @Override
	public void xmlSerialize(XmlOutput xmlOutput)
	{
      // Attributes are queued before emitStart so they belong to the element it opens.
      xmlOutput.addAttribute("host", getObjectHost());
      xmlOutput.addAttribute("port", Integer.toString(getObjectPort()));
		xmlOutput.emitStart(TOPAZ_WEB_SERVER_TAG, true, true);
	}


	@Override
	public String getComponentDesc() {
		String type = getComponentType();
		return type;
	}


	public HttpURLConnection getConnection(String path,
			String args) throws IOException {
		return super.getConnection(path, args);
	}
	
	public long getTime() throws IOException {
		// contextRoot is prepended with no separator, so it must be empty or end with '/': bac/
		// gives bac/topaz/diagnostics/timesync, but /bac would give
		// /bactopaz/diagnostics/timesync.
		byte[] response = sendRequest(1, contextRoot + "topaz/diagnostics/timesync", getQueryString(new String[]{"action"}, new String[]{"current_time_in_millis"}), null, null);
		long time = BacTimeParser.parseTimeQuery(response);
		// The parser signals failure with -1, so that value can never be returned as a time.
		if (time == -1)
			throw new IOException("failed to update time skew based on time sync data");
		return time;
	}

	@Override
	public boolean isHostPortCompatible(RegistrarData other) {
		boolean ret = true;
        // Objects of any other type keep ret true.
        if (other instanceof RemoteTopazWebServer) {
        	//Interpret string to determine namespace.
        	
			int myCustIdx = getObjectName().indexOf('-');
			int otherCustIdx = other.getObjectName().indexOf('-');
			
			if((-1 == myCustIdx)&&(-1 == otherCustIdx))
				return(false);						// Both unique
			else
			{
				if((-1 != myCustIdx)&&(-1 != otherCustIdx))
				{
					String myCust = getObjectName().substring(myCustIdx);
					String otherCust = other.getObjectName().substring(otherCustIdx);
					ret = !myCust.equals(otherCust);
				}
			}
        }
        return ret;
	}
    
    public static String getRegisteredBacServer(String customer, String objectType, IRegistrar registrar, PicoContainer pico)
    {
        String OID = objectType;
        // Only bac_core_server gets a suffix: customer c1 gives OID bac_core_server-c1, and a null
        // customer gives bac_core_server; other types use the type itself and ignore customer.
        if("bac_core_server".equals(objectType))
        {
           if(null == customer)
            customer = "";
           else
            customer = "-"+customer;
           OID = objectType+customer;
        }
        
         RemoteTopazWebServer topaz = (RemoteTopazWebServer)registrar.get(OID,
                                                                                objectType,
                                                                                pico);
         String ret = null;
        if (null != topaz)
        {
            ret = topaz.getProtocol() + "://" + topaz.getObjectHost() + ":" + topaz.getObjectPort();
        }
        return ret;
    }
    public String getSoapPort()
	{
	    return soapPort;
	}
    public String getVersion()
	{
	    return version;
	}
    
    public String getContextRoot()
    {
        return contextRoot;
    }
    
    public void setCustomRegistrationInfo(IRegistrationInfo registrationInfo)
    {
    	// The superclass sees every call, even with null; fields here change only for non-null,
    	// non-empty values, so absent values keep what was set before.
    	super.setCustomRegistrationInfo(registrationInfo);
    	
    	if (null == registrationInfo)
    		return;
    	
    	if(null != registrationInfo.getComponentVersion() && 0 < registrationInfo.getComponentVersion().length())
    		version = registrationInfo.getComponentVersion();
    	
    	if(null != registrationInfo.getGenericStringAttributes() && 
    			null != registrationInfo.getGenericStringAttributes().get(XML_TAG_SOAP_PORT))
    		soapPort = registrationInfo.getGenericStringAttributes().get(XML_TAG_SOAP_PORT);
    	
    	if(null != registrationInfo.getGenericStringAttributes() && 
    			null != registrationInfo.getGenericStringAttributes().get(XML_TAG_CONTEXT_ROOT))
    		contextRoot = registrationInfo.getGenericStringAttributes().get(XML_TAG_CONTEXT_ROOT);
    	
    	}

	public void parseXMLEntry(Element entry)
	{
		// Each element is read in its own try, so a missing or empty element makes item(0) or
		// getFirstChild() return null, and the resulting exception resets just that field to an
		// empty string; regInfo is created only once some element is found.
		RegistrationInfo regInfo = null;
		try
		{
			version = entry.getElementsByTagName(XML_TAG_VERSION).item(0).getFirstChild().getNodeValue();
			regInfo = new RegistrationInfo();
			regInfo.setComponentVersion(version);
		}
		catch (Exception e)
		{
			version = "";
		}
		try
		{
			soapPort = entry.getElementsByTagName(XML_TAG_SOAP_PORT).item(0).getFirstChild().getNodeValue();
			if (null == regInfo)
				regInfo = new RegistrationInfo();
			regInfo.getGenericStringAttributes().put(XML_TAG_SOAP_PORT,soapPort);
		}
		catch (Exception e)
		{
			soapPort = "";
		}
		
		try
		{
			contextRoot = entry.getElementsByTagName(XML_TAG_CONTEXT_ROOT).item(0).getFirstChild().getNodeValue();
			if (null == regInfo)
				regInfo = new RegistrationInfo();
			regInfo.getGenericStringAttributes().put(XML_TAG_CONTEXT_ROOT,contextRoot);
		}
		catch (Exception e)
		{
			contextRoot = "";
		}

		// Calls the superclass setter directly, since this class's fields are already set above.
		if (null != regInfo)
			super.setCustomRegistrationInfo(regInfo);
	}
    
	@Override
	public void persistEntry(PrintWriter output)
	{				
		// Only non-empty fields are written, each as an indented element on its own line, matching
		// the tags parseXMLEntry reads back.
		if (null != version && version.length() > 0)
			output.print("    <" + XML_TAG_VERSION + ">" + version + "</" + XML_TAG_VERSION + ">\n");

		if (null != soapPort && soapPort.length() > 0)
			output.print("    <" + XML_TAG_SOAP_PORT + ">" + soapPort + "</" + XML_TAG_SOAP_PORT + ">\n");
		
		if (null != contextRoot && contextRoot.length() > 0)
			output.print("    <" + XML_TAG_CONTEXT_ROOT + ">" + contextRoot + "</" + XML_TAG_CONTEXT_ROOT + ">\n");
	}

}
