/*
 * Forwards a probe's permissions HTTP request to the remote mediator that
 * ProbeAggregatorServerCommunication supplies, and streams the mediator's reply back to the probe.
 * handle looks up the mediator and then calls handleRequest, which builds an HttpCommand with
 * createCommand and passes it to the shared executor together with a callback that copies the
 * reply through processReply. If no mediator is available, or an unexpected exception occurs,
 * failureResponse logs the problem and answers with the text "failure". ServletException and
 * IOException are logged and rethrown instead.
 */
package com.melsaro.diagnostics.probeservice.permissions;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.net.httpProxy.AbstractProxyHandler;
import com.melsaro.diagnostics.common.net.httpProxy.HttpCommand;
import com.melsaro.diagnostics.common.net.httpProxy.HttpResultHeader;
import com.melsaro.diagnostics.common.net.httpProxy.api.HttpResultHandler;
import com.melsaro.diagnostics.common.net.httpProxy.rclient.HttpCommandExecutor;
import com.melsaro.diagnostics.common.net.httpProxy.rserver.HasState;
import com.melsaro.diagnostics.common.net.server.RemoteServer;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.probeservice.ProbeAggregatorServerCommunication;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

/**
 * Proxy handler for permissions requests coming from <code>ProbeAggregatorServerCommunication</code>.
 * @see ProbeAggregatorServerCommunication
 *
 */
public class PermissionsForwardHandler extends AbstractProxyHandler {
   
    
	private static final long serialVersionUID = 7714900849110117208L;

	/**
	 * Every message logged by this handler starts with this prefix, so permissions and registrar
	 * failures can be told apart in the logs.
	 */
	private static final String FAILURE_PREFIX = "Cannot forward probe's permissions request: ";
    
    /**
     * Static, so one executor dispatches the commands of every handler instance.
     */
    private static final HttpCommandExecutor executor = new HttpCommandExecutor();
    
    private final ProbeAggregatorServerCommunication serverComm;
    
    
    /**
     * The prefix passed to the superclass is "/" + componentName, for example "/webPasswordAuth"
     * when built by PermissionsForwardService.
     */
    public PermissionsForwardHandler(ProbeAggregatorServerCommunication serverComm, String componentName) {
        super("/" + componentName);
        this.serverComm = serverComm;
    }
    
    
    public void handle(String pathInContext, Request request, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws IOException, ServletException {
    	try {
        	
        	// The mediator is looked up again on every request, so a mediator that appears or
        	// changes later is used without rebuilding the handler.
        	RemoteServer remoteServer = serverComm.getMediator();
        	if (remoteServer != null) {
        		handleRequest(request, httpServletResponse, remoteServer);
        	} else {
        		// A missing mediator is not an exception: the probe gets a "failure" body straight
        		// away.
        		failureResponse(request, httpServletRequest, httpServletResponse, FAILURE_PREFIX + "Remote mediator unavailable.", null);
        	}
        	
        	
        } catch (final ServletException ex) { 
        	// Unlike the generic branch below, no "failure" body is written here; the exception
        	// goes back to the web server after logging. An IOException from failureResponse in
        	// the try block also lands in the IOException branch and is logged a second time.
        	logFailure(request, FAILURE_PREFIX + "Caught ServletException while attempting to do so.", ex);
        	throw ex; 
        } catch (final IOException ex) { 
        	logFailure(request, FAILURE_PREFIX + "Caught IOException while attempting to do so.", ex);
        	throw ex; 
        } catch (final Exception ex) {
        	// Any other exception, including runtime ones from the dispatch, becomes a logged
        	// "failure" text response and is not rethrown.
        	failureResponse(request, httpServletRequest, httpServletResponse, 
        			FAILURE_PREFIX + "Caught Exception while attempting to do so.", ex);
        }
        
    }
    


    /**
     * The reply is not written here but later, when the executor invokes the anonymous
     * HttpResultHandler. processReply then receives the original request, response and command, so
     * it can copy the mediator's result onto the probe's response.
     */
    private void handleRequest(final Request baseRequest, final HttpServletResponse response, RemoteServer remoteServer) throws ServletException, IOException {
        final HttpCommand regPrbCmd = createCommand(baseRequest, response);
        
        executor.dispatch(regPrbCmd, remoteServer, Loggers.WEBSERVER, HttpCommandExecutor.NO_OP_HAS_STATE, new HttpResultHandler() {
            public void handle(HttpResultHeader result, HasState describer, InputStream inputStream) throws IOException {
                processReply(baseRequest, response, regPrbCmd, result, rawPath, describer, inputStream);
            }
        });
    }
    
    
    /**
     * Messages go to the SECURITY logger and carry the requester's IP address, so repeated
     * failures can be tied to one probe.
     */
    private static void logFailure(HttpServletRequest request, String message, Exception ex) {
    	String requesterIP = request.getRemoteAddr();
    	// The key "perm" + IP gives each requester its own logger. The interval is 15 * 60 * 1000
    	// = 900000 ms, i.e. 15 minutes.
    	Logger infrLogger = InfrequentLogger.getInfrequentLogger(Loggers.SECURITY, 
    			"perm" + requesterIP, null, 15 * 60 * 1000);
    	
        String msg = message + " (probe's ip address: "+requesterIP+") ";
        if (ex == null) {
        	infrLogger.severe(msg);
        } else {
        	infrLogger.severe(msg, ex);
        }
    }
    
    
    /**
     * The failure is logged before any reply is sent. If sending the reply fails, that second
     * failure is logged and rethrown to the caller.
     */
    private static void failureResponse(final Request baseRequest, HttpServletRequest request, final HttpServletResponse response, 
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
     * Returns null when the URI lies outside rawPath, or when a redirect has already been written.
     * Otherwise it returns a command carrying the URI, method, raw body and the fields taken from
     * the request.
     */
    protected HttpCommand createCommand(Request baseRequest, HttpServletResponse httpResponse) throws ServletException, IOException {
        
        String uri = baseRequest.getRequestURI();
        if(!uri.startsWith(rawPath)) {
        	return null;
        }
        // The whole request URI, prefix included, is used as the forwarded path.
        String query = uri;
        if(query.length() == 0) {
            httpResponse.setHeader("Location", baseRequest.getRequestURL().append("/").toString());
            AbstractWebServerModule.sendResponse(HttpServletResponse.SC_MOVED_PERMANENTLY, "Trailing / required", baseRequest, httpResponse);
            return null;
        }
        // The body is read in full before the fields are collected, and it is forwarded unchanged
        // as bytes.
        byte[] requestBody = readFully(baseRequest);

        HashMap<String,String> fields = getFieldsFromRequest(baseRequest);

        return new HttpCommand(query, baseRequest.getMethod(), requestBody, fields);
    }
    
}
