/*
 * Forwards a probe's registrar calls to the remote mediator and streams the reply back. Register
 * calls are rewritten before they are forwarded. handle finds the mediator and calls
 * handleRequest, which has createCommand build the command and the shared executor dispatch it.
 * For a register URL, createCommand decodes the body (JSON or binary), adds the tenant id and
 * application name, re-encodes it as a short type code followed by the serialized info, and asks
 * the registrar for a mediator URL before forwarding. The registrationInfo field links
 * modifyRequestBody to getMediator, so the two must run in that order within one createCommand
 * call.
 */
package com.melsaro.diagnostics.probeservice.registrar;

import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.net.InternalCommSecurityManager;
import com.melsaro.diagnostics.common.net.httpProxy.AbstractProxyHandler;
import com.melsaro.diagnostics.common.net.httpProxy.HttpCommand;
import com.melsaro.diagnostics.common.net.httpProxy.HttpResultHeader;
import com.melsaro.diagnostics.common.net.httpProxy.api.HttpResultHandler;
import com.melsaro.diagnostics.common.net.httpProxy.rclient.HttpCommandExecutor;
import com.melsaro.diagnostics.common.net.httpProxy.rserver.HasState;
import com.melsaro.diagnostics.common.net.registrar.ProxyData;
import com.melsaro.diagnostics.common.net.registrar.RegistrarException;
import com.melsaro.diagnostics.common.net.registrar.RemoteRegistrar;
import com.melsaro.diagnostics.common.net.registrar.health.IRegistrarInfo;
import com.melsaro.diagnostics.common.net.registrar.health.IRegistrationInfo;
import com.melsaro.diagnostics.common.net.registrar.health.ParseJSONRegistrarInfoService;
import com.melsaro.diagnostics.common.net.registrar.health.ProbeRegistrationInfo;
import com.melsaro.diagnostics.common.net.registrar.health.RegistrationInfo;
import com.melsaro.diagnostics.common.net.server.RemoteServer;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.StringHelper;
import com.melsaro.diagnostics.common.util.json.org.JSONException;
import com.melsaro.diagnostics.common.util.json.org.JSONObject;
import com.melsaro.diagnostics.probe.ProbeId;
import com.melsaro.diagnostics.probe.enterprise.ServerCommunicationHelper;
import com.melsaro.diagnostics.probeservice.ProbeAggregatorServerCommunication;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

/**
 * Proxy handler for registrar requests coming from <code>ProbeAggregatorServerCommunication</code>.
 * @see ProbeAggregatorServerCommunication
 *
 */
public class RegistrarForwardHandler extends AbstractProxyHandler {
    
    
	private static final long serialVersionUID = -5400963759610949647L;

	/*
     * Constants 
     */
	
	private final String APPLICATION_OCTET_STREAM = "application/octet-stream"; 
	/**
	 * Compared with the request's content type to choose between JSON and binary decoding of a
	 * register body.
	 */
	private final String APPLICATION_JSON = "application/json";
	private final String CONTENT_TYPE = "Content-Type"; 
	private final String CONTENT_LENGTH = "Content-Length"; 
	
	/**
	 * Every message logged by this handler starts with this prefix, so registrar and permissions
	 * failures can be told apart in the logs.
	 */
	private static final String FAILURE_PREFIX = "Cannot forward probe's registration request: ";
	
	/**
	 * Static, so one executor dispatches the commands of every handler instance.
	 */
	private static final HttpCommandExecutor executor = new HttpCommandExecutor();
    
    private final ProbeAggregatorServerCommunication serverComm;
    
    /**
     * Set by modifyRequestBody to the decoded registration and read by getMediator afterwards. The
     * field lives on the handler rather than on the request.
     */
    private IRegistrationInfo registrationInfo;
    
    public RegistrarForwardHandler(ProbeAggregatorServerCommunication serverComm, String componentName) {
        // The prefix passed to the superclass is "/" + componentName, for example "/commander"
        // when built by RegistrarForwardService.
        super("/" + componentName);
        this.serverComm = serverComm;
    }
       
   
    @Override
    public void handle(String pathInContext, Request baseRequest, HttpServletRequest request, HttpServletResponse response) 
    						throws IOException, ServletException {
        
        try {
        	// The mediator is looked up on every request, so a mediator that becomes available
        	// later is used without rebuilding the handler.
        	RemoteServer remoteServer = serverComm.getMediator();
            if (remoteServer != null) {
            	handleRequest(baseRequest, request, response, remoteServer);
            } else {
            	failureResponse(baseRequest, request, response, 
            			FAILURE_PREFIX + "Remote mediator unavailable.", null);
            }
        } catch (final ServletException ex) { 
        	// The exception's message goes into the log text. The exception is then rethrown, and
        	// no "failure" body is written.
        	logFailure(request, FAILURE_PREFIX + "Caught ServletException (message=" + ex.getMessage()+") while attempting to do so.", ex);
        	throw ex; 
        } catch (final IOException ex) { 
        	// This branch also catches the IOExceptions from createCommand: an unallocated
        	// mediator, an unknown registration type, or a wrapped JSONException. Those cases are
        	// logged and rethrown rather than answered with "failure".
        	logFailure(request, FAILURE_PREFIX + "Caught IOException while attempting to do so.", ex);
        	throw ex; 
        } catch (final Exception ex) {
        	// Any other exception, runtime ones included, is turned into a logged "failure" text
        	// response and is not rethrown.
        	failureResponse(baseRequest, request, response, 
        			FAILURE_PREFIX + "Caught Exception while attempting to do so.", ex);
        }
        
    }



    private void handleRequest(final Request baseRequest, HttpServletRequest request, 
    		final HttpServletResponse response, RemoteServer remoteServer) throws ServletException, IOException {
        // The registrar's reply is written asynchronously by the result handler, as it came.
        final HttpCommand regPrbCmd = createCommand(baseRequest, response);
        // Logging goes to the REGISTRAR logger. The anonymous handler passes the original request,
        // response and command to processReply once the mediator answers.
        executor.dispatch(regPrbCmd, remoteServer, Loggers.REGISTRAR, HttpCommandExecutor.NO_OP_HAS_STATE, new HttpResultHandler() {
            public void handle(HttpResultHeader result, HasState describer, InputStream inputStream) throws IOException {
                processReply(baseRequest, response, regPrbCmd, result, rawPath, describer, inputStream);
            }
        });
        
    }
    
    /**
     * Each requester IP gets its own logger, keyed "regPrbCmd" + IP, with an interval of 15 * 60 *
     * 1000 = 900000 ms.
     */
    private static final void logFailure(HttpServletRequest request, String message, Exception ex) {
    	String requesterIP = request.getRemoteAddr();
    	Logger infrLogger = InfrequentLogger.getInfrequentLogger(Loggers.REGISTRAR, 
    			"regPrbCmd" + requesterIP, null, 15 * 60 * 1000);
        String msg = message + " (probe's ip address: "+requesterIP+") ";
        if (ex == null) {
        	infrLogger.severe(msg);
        } else {
        	infrLogger.severe(msg, ex);
        }
    }
    
    /**
     * The failure is logged before any reply is sent. If writing the "failure" body fails, that is
     * logged and rethrown.
     */
    private static final void failureResponse(final Request baseRequest, HttpServletRequest request, final HttpServletResponse response, 
    		String message, Exception ex) throws IOException {
    	logFailure(request, message, ex);
    	try {
			AbstractWebServerModule.sendTextResponse("failure", baseRequest, response);
		} catch (IOException ioe) {
			logFailure(request, "Unable to send HTTP text response.", ioe);
			throw ioe;
		}
    }

    /**
     * Returns null when the URI lies outside rawPath, or after writing a 301 redirect. Otherwise
     * it returns a command whose body and headers may have been rewritten for the mediator.
     */
    @Override
    protected HttpCommand createCommand(Request baseRequest, HttpServletResponse httpResponse) throws ServletException, IOException {
        
        String uri = baseRequest.getRequestURI().toString();
        if(uri == null || !uri.startsWith(rawPath)) {
        	return null;
        }
        
        // Only the part after the prefix is forwarded. With a rawPath of "/commander", the URI
        // "/commander/registrar/register" gives the query "/registrar/register".
        String query = uri.substring(rawPath.length());
        // A URI equal to the prefix, such as "/commander", gives an empty query. The probe is then
        // redirected with 301 to the same URL with "/" appended.
        if(query.length() == 0) {
            httpResponse.setHeader("Location", baseRequest.getRequestURL().append("/").toString());
            AbstractWebServerModule.sendResponse(HttpServletResponse.SC_MOVED_PERMANENTLY, "Trailing / required", baseRequest, httpResponse);
            return null;
        }
        byte[] requestBody;
        // only the /register command gets its body rewritten and a mediator allocated
        String url = baseRequest.getRequestURL().toString();
        // Of the three mapped paths, only "/registrar/register" contains "/register".
        // "/registrar/keepalive" and "/registrar/unregister" do not, so their bodies are forwarded
        // unchanged.
        if(url.contains("/register")) {
        	// modifyRequestBody must run first because it sets registrationInfo, which getMediator
        	// reads on the next line.
        	requestBody = modifyRequestBody(baseRequest);
        	String returnCode = getMediator();
        	// A register call is forwarded only if the registrar returned a mediator URL. An empty
        	// value, "notAvailable" or "NotSupported" aborts with an IOException, which handle
        	// logs and rethrows.
        	if(StringHelper.isEmpty(returnCode) || "notAvailable".equals(returnCode) || "NotSupported".equals(returnCode)) {
        		throw new IOException("Probe Controller wasn't able to allocate mediator. Return string: " + returnCode);
        	}
        }
        else {
        	requestBody = readFully(baseRequest);
        }

        HashMap<String,String> fields = getFieldsFromRequest(baseRequest);
        // The rewritten register body is binary, so the content type is set to octet-stream even
        // when the probe sent JSON. Content-Length is recomputed because rewriting changes the
        // body's size.
        fields.put(CONTENT_TYPE, APPLICATION_OCTET_STREAM);
        fields.put(CONTENT_LENGTH, String.valueOf(requestBody.length));
        
        // add Dynamic Authorization value
        fields.put("Authorization", InternalCommSecurityManager.getDynamicAuthorizationValue());

        return new HttpCommand(query, baseRequest.getMethod(), requestBody, fields);
    }
    
    /**
     * Method reads JSON object from request.
     * @param request
     * @return JSONObject
     * @throws JSONException
     * @throws IOException
     */
    @SuppressWarnings("deprecation")
	protected JSONObject readContentAsJson(Request request) throws JSONException, IOException {
    	// Reads the whole stream in 4096-byte chunks. An empty body yields an empty JSONObject
    	// instead of a parse error.
    	InputStream in = request.getInputStream();
    	ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    	byte[] chunk = new byte[4096];
    	int n;
    	while ((n = in.read(chunk)) != -1) {
    		buffer.write(chunk, 0, n);
    	}
    	if (buffer.size() != 0) { 
    		// The String constructor used here decodes the bytes with the platform's default
    		// charset.
    		String requestBody = new String(buffer.toByteArray());
    		return new JSONObject(requestBody);
    	}
    	else {
    		return new JSONObject();
    	}
    }
    
    /**
     * This method re-encodes the registration request body, adding the tenant id and application name.
     * @param baseRequest
     * @return the registration message type followed by the serialized registration info
     */
    private byte[] modifyRequestBody(Request baseRequest) throws IOException {
    	
    	try{
    		JSONObject data = null;
    		DataInputStream dis = null;
            int infoType;
    		// The content type must equal "application/json" exactly for the body to be parsed as
    		// JSON. Anything else is read as binary, starting with a two-byte type code.
    		if(baseRequest.getContentType().equals(APPLICATION_JSON)) {
    			data = readContentAsJson(baseRequest);
    			infoType = ParseJSONRegistrarInfoService.getInfoType(data);
    		}
    		else {
    			dis = new DataInputStream(baseRequest.getInputStream());
                infoType = dis.readShort();
    		}
            // The type code picks the concrete class. Any value other than the two known types is
            // logged and rejected with an IOException.
            switch (infoType) {
	            case IRegistrarInfo.REGISTRATION_INFO_TYPE:
	                registrationInfo = new RegistrationInfo();
	                break;
	            case IRegistrarInfo.PROBE_REGISTRATION_INFO_TYPE:
	                registrationInfo = new ProbeRegistrationInfo();
	                break;
	            default:
	            	LoggerManager.log("registrar", 2, "Received unknown registration message type.");
	                throw new IOException("RegisterHandler received unknown registration message type, which will be ignored.");
            }
            // The object is filled from the same source its type was read from: the parsed JSON,
            // or the rest of the binary stream after the type short.
            if(baseRequest.getContentType().equals(APPLICATION_JSON)) {
            	registrationInfo.readObject(data);
            }
            else {
            	registrationInfo.readObject(dis);
            }
            
        	// Tag the registration with this installation's tenant id and application name.
        	String tenantID = serverComm.getTenantId();
        	String appName = serverComm.getAppName();
        	// These two attributes are written into the generic string attributes and so travel
        	// inside the re-encoded body.
        	registrationInfo.getGenericStringAttributes().put("Application", appName);
        	registrationInfo.getGenericStringAttributes().put("tenantId", tenantID);
    		
        	// According to the protocol, the first two bytes should tell the type of registration message
        	// Then the registration info is sent as byte array in the rest of the message.
        	ByteArrayOutputStream baos=new ByteArrayOutputStream(8192);
    		DataOutputStream out=new DataOutputStream(baos);
    		// The type code goes first, so the receiver can choose the class before it decodes the
    		// info that follows.
    		out.writeShort(infoType); //usual start of this protocol
        	registrationInfo.writeObject(out);
    		return baos.toByteArray();
    	}
		catch(JSONException je) {
			// A malformed JSON body is turned into an IOException, so handle treats it like the
			// other IOExceptions: logged and rethrown.
			throw new IOException(je.getMessage(), je);
		}

    }
    /**
     * Asks the remote registrar for a mediator URL for the probe described by registrationInfo.
     * Returns null when a RegistrarException is thrown, and createCommand then rejects the
     * request.
     */
    private String getMediator() {
    	
    	ModuleLoader loader = serverComm.getModuleLoader();
		PropertiesUtil properties = serverComm.getModule().getModuleProperties();
		// Proxy settings and the registration URL both come from the module's properties.
		ProxyData proxy = ServerCommunicationHelper.getProxyData(properties);
		String registrationURL = properties.getProperty("registration.url");
		RemoteRegistrar registrar = new RemoteRegistrar(loader, proxy, registrationURL, "");
		// Based on the information from the registration message,
		// build a unique ProbeId instance that identifies the probe
		String tenantID = serverComm.getTenantId();
		String appName = serverComm.getAppName();
		String paName = serverComm.getProbeAggregatorName();
		// Stays -1 unless the info is a ProbeRegistrationInfo. Cast to byte, -1 remains -1 and is
		// passed to both the ProbeId and the registrar call.
		int technologyType = -1;
		String mediatorUrl;
		try {
			
			if(registrationInfo instanceof ProbeRegistrationInfo) {
				technologyType = ((ProbeRegistrationInfo)registrationInfo).getTechnologyType();
			}
			// The ProbeId is built only to obtain its long hash, which is passed to the registrar
			// as the probe's identifier.
			ProbeId pId = new ProbeId(registrationInfo.getName(), "", "", (byte)technologyType, tenantID, appName, "");
			mediatorUrl = registrar.getMediatorURLByProbeAggregator(registrationInfo.getComponentID(), 
				registrationInfo.getName(), 
				registrationInfo.getHost(), 
				tenantID, 
				appName, 
				paName, 
				(byte)technologyType, 
				pId.getLongHash());
		}
		catch(RegistrarException e) {
			LoggerManager.log("registrar", 2, "Exception in communication with ProbeController", e);
			mediatorUrl=null;
		}
		return mediatorUrl;
    }
}
