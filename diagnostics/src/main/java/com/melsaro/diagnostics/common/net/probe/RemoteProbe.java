/*
 * Client-side handle for a remote probe reached over HTTP, either directly or relayed through a
 * mediator when the caller passes one. Starting and stopping a capture send requests to the
 * probe's status paths, and every failure is wrapped in CommandException. Mode, VM description,
 * metadata and owning application are loaded from registration info or from a persisted XML entry,
 * and persistEntry writes them back out. The protocol version sent with a start request comes from
 * the ProbeRegistrationInfo given to setCustomRegistrationInfo, so that call must happen before
 * startCapturing.
 */
package com.melsaro.diagnostics.common.net.probe;

import com.melsaro.diagnostics.common.net.mediator.RemoteMediatorFacade;
import com.melsaro.diagnostics.common.net.registrar.IRegistrar;
import com.melsaro.diagnostics.common.net.registrar.RemoteHttpComponentWithNoName;
import com.melsaro.diagnostics.common.net.registrar.health.IRegistrationInfo;
import com.melsaro.diagnostics.common.net.registrar.health.ProbeRegistrationInfo;
import com.melsaro.diagnostics.common.util.StringByteEncoder;
import com.melsaro.diagnostics.common.util.HtmlHelper;
import com.melsaro.diagnostics.common.util.StringHelper;
import com.melsaro.diagnostics.common.util.XmlOutput;
import com.melsaro.diagnostics.common.util.exceptions.CommandException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;

import mercury.picocontainer.PicoContainer;

import org.w3c.dom.Element;

public class RemoteProbe extends RemoteHttpComponentWithNoName implements IProbe {
	
	public static final String SUCCESS_RESPONSE = "success";
	public static final String MEDIATOR_SET_TAG = "MediatorSet";
	public static final String PROBE_TAG = "Probe";

	public static final int INITIAL_VERSION = 1;

	public static final int ADDED_COLORING_PCT = 2;

	public static final int BETTER_URLS = 3;

	public static final int ENTERPRISE_MODE_ADDED = 4;
	
	public static final int SELECTION_ALGORITHM = 5;
	
	/**
	 * Both limits equal SELECTION_ALGORITHM (5), so getRemoteProtocolVersion rejects any probe
	 * that reports a version below 5.
	 */
	public static final int MINIMUM_SUPPORTED_VERSION = SELECTION_ALGORITHM;

	public static final int PROTOCOL_VERSION = SELECTION_ALGORITHM;

    private String mode = "Enterprise";
    private String vm = "";                  //initially - empty string (not null) because this property is persisted to xml
    private String metadata = "";            //initially - empty string (not null) because this property is persisted to xml
    private String belongsToApplication = "";
	/**
	 * Null means no version was given at construction, and getReleaseVersion then reports 0.
	 */
	private Byte releaseVersion = null;
	
	public RemoteProbe(PicoContainer pico, String objectID, String lanID,
			String objectName, String objectHost, int objectPort) {
		super(pico, objectID, lanID, objectName, objectHost, objectPort);
	}

	public RemoteProbe(PicoContainer pico, String objectID, String lanID,
			String objectName, String objectHost, int objectPort, String accessProtocol, Byte releaseVersion) {
		super(pico, objectID, lanID, objectName, objectHost, objectPort, accessProtocol);
		this.releaseVersion = releaseVersion;
	}

	public RemoteProbe(PicoContainer pico, String objectID, String lanID,
			String objectName, String objectHost, int objectPort, String accessProtocol, String belongsToApplication, Byte releaseVersion) {
		super(pico, objectID, lanID, objectName, objectHost, objectPort, accessProtocol);
		this.belongsToApplication = belongsToApplication;
		this.releaseVersion = releaseVersion;
	}
	
	public RemoteProbe(PicoContainer pico, String baseUrl) {
		super(pico, baseUrl);
	}

	@Override
    public void xmlSerialize(XmlOutput xmlOutput)	{
            // Only host and port go into this element; mode, vm, metadata and application are
            // written by persistEntry instead.
            xmlOutput.addAttribute("host", getObjectHost());
            xmlOutput.addAttribute("port", Integer.toString(getObjectPort()));
            xmlOutput.emitStart("Probe", true, true);
	}

    /**
     * The request body holds three UTF-8 lines, each ended by the platform line separator: run id,
     * coloring percent and a literal 0. For example, runID "r7" and 20 give "r7", "20", "0".
     */
    public String startCapturing(RemoteMediatorFacade mediator, String runID, int serverRequestColorPercent) throws CommandException {
		try
		{
			// Runs first so that a missing or unsupported registration fails before anything is
			// sent. Its IllegalStateException is caught below and becomes a CommandException.
			int probeProtocolVersion = getRemoteProtocolVersion();
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			boolean autoflush = false;
			PrintStream writer = new PrintStream(bas, autoflush, "UTF-8");
			writer.println(runID);
			writer.println(Integer.toString(serverRequestColorPercent));
			writer.println('0');
			// Pushes any remaining encoded text into bas before toByteArray reads it.
			writer.flush();
			String path = STATUS_START_RUN;
			String args = getQueryString(new String[]{"protocolversion"}, new String[]{String.valueOf(probeProtocolVersion)});
			byte[] response;
			// A mediator relays the request to this probe; without one, the request goes straight
			// to the probe.
			if (null != mediator) { 
				response = mediator.sendRequestToProbe(this, 1, path, args, "text/plain", bas.toByteArray());
			} else {
                response = sendRequest(1, path, args, "text/plain", bas.toByteArray());
			}

			BufferedReader buf = new BufferedReader(new StringReader(StringByteEncoder.getStringFromUtf8Bytes(response)));
			// An empty response makes readLine return null, so the equals call throws, and the
			// Throwable handler reports that as a failed start.
			String responseString = buf.readLine();
			if (!responseString.equals(SUCCESS_RESPONSE))
			{
				// Any first line other than "success" becomes the exception message.
				throw new CommandException(responseString);
			}
			// The second response line is the result; it is null when the probe sent only the
			// status line.
			return buf.readLine();
		}
		catch (IOException ioe)
		{
			throw new CommandException("start capture failed", ioe);
		}
		catch (Throwable t)
		{
			throw new CommandException("start capture failed", t);
		}
	}

	/**
	 * Sends no body and no content type. Unlike startCapturing, the whole decoded response must
	 * equal "success", so extra text such as a trailing newline counts as failure.
	 */
	public void stopCapturing(RemoteMediatorFacade mediator) throws CommandException {
		try {
			String path = STATUS_STOP_RUN;
			String args = null;
			byte[] response;
			if (null != mediator) { 
				response = mediator.sendRequestToProbe(this, 1, path, args, null, null);
			} else {
                response = sendRequest(1, path, args, null, null);
			}
			String responseString = StringByteEncoder.getStringFromUtf8Bytes(response);
			if (!responseString.equals(SUCCESS_RESPONSE))
				throw new CommandException(responseString);
		}
		catch (IOException ioe) {
			throw new CommandException("stop capture failed", ioe);
		} catch (Throwable t) {
			throw new CommandException("stop capture failed", t);
		}
	}

	public long getCurrentTime() throws CommandException {
		try {
			// Always goes to the probe directly, ignoring any mediator. The body must be a bare
			// decimal long, and anything else makes parseLong throw, which is wrapped as a
			// CommandException.
			byte[] response = sendDirectRequest(0, STATUS_CURRENT_TIME, null, null, null);
			String responseString = StringByteEncoder.getStringFromUtf8Bytes(response);
			return Long.parseLong(responseString);
		}
		catch (IOException ioe) {
			throw new CommandException("get time failed", ioe);
		} catch(Throwable t) {
			throw new CommandException("get time failed", t);
		}
	}

	public byte getReleaseVersion(RemoteMediatorFacade mediator) throws CommandException {
	
		// Answers from the value given at construction without sending any request; null gives 0.
		return releaseVersion == null ? 0 : releaseVersion.byteValue();
	}

	@Override
	public boolean sendsKeepAlive() {
		return true;
	}
    
    /**
     * Reads each child element on its own. A missing or empty element makes item(0) or
     * getFirstChild return null, and the exception resets only that field to its default. For
     * example, an entry with <mode>Profiler</mode> and no <vm> gives mode "Profiler" and vm "".
     */
    public void parseXMLEntry(Element entry) {
        try{
            mode = entry.getElementsByTagName("mode").item(0).getFirstChild().getNodeValue();            
        } catch (NullPointerException e){
            mode = "Enterprise";
        }
        
        try {
            vm = entry.getElementsByTagName("vm").item(0).getFirstChild().getNodeValue();            
        } catch (Exception e){
            vm = "";
        }
        try {
                metadata = entry.getElementsByTagName("metadata").item(0).getFirstChild().getNodeValue();
        } catch (Exception e) {
                metadata = "";
        }
        try {
                belongsToApplication = entry.getElementsByTagName("belongsToApplication").item(0).getFirstChild().getNodeValue();
        } catch (Exception e) {
                belongsToApplication = "";
        }
        
    }
 
    /**
     * mode and vm are always written. metadata and belongsToApplication are written only when
     * non-empty, which parseXMLEntry reads back as "", so a round trip keeps the same values.
     */
    public void persistEntry(PrintWriter output){
        output.print("    <mode>");
        output.print(HtmlHelper.encode(String.valueOf(mode)));
        output.print("</mode>\n");
        output.print("    <vm>"+HtmlHelper.encode(String.valueOf(vm))+"</vm>\n");
        if(!"".equals(metadata)){
            output.print("    <metadata>");
            output.print(HtmlHelper.encode(String.valueOf(metadata)));
            output.print("</metadata>\n");
        }
        if(!"".equals(belongsToApplication)){
            output.print("    <belongsToApplication>");
            output.print(HtmlHelper.encode(String.valueOf(belongsToApplication)));
            output.print("</belongsToApplication>\n");
        }
    }

	/**
	 * Any Throwable from the base ping becomes false, so callers only see whether the probe is
	 * reachable.
	 */
	public boolean ping() {
		try {
			return super.ping();
		} catch (Throwable t) {
			return false;
		}
	}
	
	@Override
	public void setCustomRegistrationInfo(IRegistrationInfo registrationInfo) {
		super.setCustomRegistrationInfo(registrationInfo);
		// The cast needs a ProbeRegistrationInfo. Any other type throws ClassCastException after
		// the base class has already stored the info.
		ProbeRegistrationInfo probeRegistrationInfo = (ProbeRegistrationInfo)registrationInfo;
		
		mode = probeRegistrationInfo.getMode();
        vm = probeRegistrationInfo.getJvmDescription();
        metadata = registrationInfo.getStringAttributeNamed("Metadata");
        // Values that StringHelper.isEmptyWhenTrimmed accepts are stored as "", so persistEntry
        // leaves them out.
        if(StringHelper.isEmptyWhenTrimmed(metadata)){
            metadata = "";
        }
        belongsToApplication = registrationInfo.getStringAttributeNamed("Application");
        if(StringHelper.isEmptyWhenTrimmed(belongsToApplication)){
            belongsToApplication = "";
        }
	}

    @Override
    public void registered(IRegistrar registrar) {
        super.registered(registrar);
        // After the base registration, calls removeMediatorProbeUsage with this probe's OID.
        registrar.removeMediatorProbeUsage(getOID());
    }	
	
    public String getMode(){
        return mode;
    }
    
    public String getVM(){
        return vm;
    }

	/**
	 * Returns the version the probe reported at registration. For example, a reported 4 throws
	 * because it is below 5, while 6 is returned as 6. Null or non-probe registration info fails
	 * the instanceof test and also throws.
	 */
	public int getRemoteProtocolVersion() throws IllegalStateException {
		int version = PROTOCOL_VERSION;
		IRegistrationInfo registrationInfo = getCustomRegistrationInfo();
		
		if (registrationInfo instanceof ProbeRegistrationInfo) {
			ProbeRegistrationInfo probeInfo = (ProbeRegistrationInfo)registrationInfo;
			byte probeVer = probeInfo.getProtocolVersion();
			
			if (probeVer < MINIMUM_SUPPORTED_VERSION) {
				throw new IllegalStateException(
						"The probe protocol version [" + probeVer +
						"] is no longer supported by the server (" + probeInfo.getName() +
						")");
			}
			version = probeVer;
		} else {
			throw new IllegalStateException("Unknown protocol version: " + "registrationInfo=" + registrationInfo); 
		}

		return version;
	}

	public boolean isProbeAggregator() {
		IRegistrationInfo customRegistrationInfo = getCustomRegistrationInfo();
        if (customRegistrationInfo == null) {
            return false;
        }
        
        // Boolean.valueOf gives true only for "true" in any letter case; a null or other attribute
        // gives false.
        return Boolean.valueOf(customRegistrationInfo.getStringAttributeNamed("IsProbeAggregator"));
    }
}
