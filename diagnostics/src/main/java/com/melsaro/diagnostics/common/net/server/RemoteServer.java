/*
 * Represents a remote server reached over HTTP and sends data to it. sendData streams a writable
 * over one connection and reports the bytes written, while postSample and postGeneric hand byte
 * arrays to the inherited sendRequest. isRemote compares the server's host and port with the local
 * Jetty ports and keeps its first answer in cachedIsRemote for the life of the instance.
 * xmlSerialize writes host and port as attributes of a Loader element.
 */
package com.melsaro.diagnostics.common.net.server;

import com.melsaro.diagnostics.common.io.ByteBufferDataOutputStream;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.IWritableReader;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.webserver.JettyWebServer;
import com.melsaro.diagnostics.common.net.registrar.ProxyData;
import com.melsaro.diagnostics.common.net.registrar.RegistrarData;
import com.melsaro.diagnostics.common.net.registrar.RemoteHttpComponentWithNoName;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.XmlOutput;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.channels.Channels;

import mercury.picocontainer.PicoContainer;

public class RemoteServer extends RemoteHttpComponentWithNoName {
    public static final String LOG_CAT = "com.melsaro.opal.common.io.opalserver";
    public static final String ROCK_WEB_SERVER_TAG = "Loader";
    /**
     * Null until isRemote first runs; afterwards it holds that result for every later call.
     */
    private Boolean cachedIsRemote = null;
    

    public RemoteServer(PicoContainer pico, String baseUrl) {
        super(pico, baseUrl);
    }

    public RemoteServer(PicoContainer pico, ProxyData proxy, String baseUrl) {
        super(pico, proxy, baseUrl);
    }

    public RemoteServer(PicoContainer pico, String objectID, String lanID, String objectName, String objectHost, int objectPort) {
        super(pico, objectID, lanID, objectName, objectHost, objectPort);
    }

    public RemoteServer(PicoContainer pico, String objectID, String lanID, String objectName, String objectHost, int objectPort, String protocol) {
        super(pico, objectID, lanID, objectName, objectHost, objectPort, protocol);
    }

    public void xmlSerialize(XmlOutput xmlOutput) {
    	xmlOutput.addAttribute("host", getObjectHost());
    	xmlOutput.addAttribute("port", Integer.toString(getObjectPort()));
    	xmlOutput.emitStart(ROCK_WEB_SERVER_TAG, true, true);
    }

    /**
     * By default we assume this RemoteComponent is compatible if it is a different component but is running on the same host/port.
     */
    public boolean isHostPortCompatible(RegistrarData other) {
       // A matching component type means not compatible; any other type counts as compatible, with
       // no host or port comparison made here.
       if (getComponentType().equals(other.getComponentType())) {
           return false;
       }
       return true;
   }

    public long sendData(String url, String args, IWritableReader writableReader) throws IOException {
        HttpURLConnection connection = getConnection(url, args);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        // Writes straight into the connection's output stream through a channel, with the reader's
        // tokenizer used by the writer.
        ByteBufferDataOutputStream output = new ByteBufferDataOutputStream(Channels.newChannel(connection.getOutputStream()));
        IWritable.DataOut.Impl dataout = new IWritable.DataOut.Impl(output, writableReader.getTokenizer());
        writableReader.write(dataout);
        output.flush();
        // Closing the output ends the request body; getResponseCode then waits for the reply.
        connection.getOutputStream().close();

        int responseCode = connection.getResponseCode();
        String responseText = connection.getResponseMessage();

        // Codes of 400 and up expose their body only through getErrorStream, which may be null;
        // either stream is closed unread.
        if (responseCode >= 400){
            InputStream errorStream = connection.getErrorStream();
            if (errorStream != null) {
                errorStream.close();
            }
        } else {
            connection.getInputStream().close();
        }

        if (LoggerManager.isEnabledFor(LOG_CAT, 5)) {
            LoggerManager.debug(LOG_CAT, "  response: " + responseCode + " -- " + responseText);
        }

        // Any code other than 200 fails, for example 204 or a redirect, with an IOException naming
        // the URL, code and message.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            throw new IOException(connection.getURL().toString() + ": " + responseCode + ": " + responseText);
        }
        // Returns the number of bytes written through the output stream, not the size of any
        // response.
        return output.byteCounter.longValue();
    }

    public void postSample(String url, String queryArgs, byte[] sample, boolean gzip) throws IOException {
        // Same call as postGeneric, except that the returned bytes are discarded.
        sendRequest(1, url, queryArgs, "application/octet-stream", sample, gzip);
    }

    public byte[] postGeneric(String url, String queryArgs, byte[] model, boolean gzip) throws IOException {
        return sendRequest(1, url, queryArgs, "application/octet-stream", model, gzip);
    }
    
    /*
     * Method that determines whether the commander or agent is the same container as the mediator
     */
	public boolean isRemote() {
		if(cachedIsRemote!= null) {
			return cachedIsRemote;
		}
		// Starts as remote and turns false only when a host match coincides with one of the Jetty
		// ports.
		boolean ret = true;
		
		PropertiesUtil props = ((JettyWebServer) getContainer().getComponentInstanceOfType(JettyWebServer.class)).getModuleProperties();
		// An unset port property reads as -1.
		int myPort = props.getProperty_nolog("jetty.port", -1);
		int mySecurePort = props.getProperty_nolog("jetty.ssl.port", -1);
		
		// Example: host localhost and object port 8096 with jetty.port 8096 gives false.
		if(getObjectHost().equals("localhost")) {
			if((myPort== getObjectPort()) || (mySecurePort == getObjectPort())) {
				ret = false;
			}
		}
		
		// An UnknownHostException from any lookup ends these checks and leaves the result as it
		// stood.
		try {
			InetAddress [] server = InetAddress.getAllByName(getObjectHost());
			// Compares every resolved address with the local host address, stopping once the
			// result is already false.
			for(int x=0; (x < server.length) && (ret == true); x++) {
				if(server[x].getHostAddress().equals(InetAddress.getLocalHost().getHostAddress()) &&
						((myPort == getObjectPort()) || (mySecurePort == getObjectPort()))){
					ret = false;
				}
			}
			
			// Also catches a host given as the local machine name instead of an address.
			if(getObjectHost().equals(InetAddress.getLocalHost().getHostName())) {
				if((myPort== getObjectPort()) || (mySecurePort == getObjectPort())) {
					ret = false;
				}
			}
			
		} 
		catch(UnknownHostException e) {
			//nothing to do...
		}
		
		// When set, it replaces the computed result: "true" in any case makes it remote, any other
		// value makes it local.
		String force = System.getProperty("force_commanding_local", null);
		if(force != null) {
			ret = Boolean.valueOf(force);
		}
	
		// Cached even when forced, so the system property is read only on the first call.
		cachedIsRemote = new Boolean(ret);
		return ret;
	}
}
