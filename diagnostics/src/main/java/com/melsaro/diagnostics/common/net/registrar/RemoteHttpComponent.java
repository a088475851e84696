package com.melsaro.diagnostics.common.net.registrar;

import com.melsaro.diagnostics.common.io.CloseTrackingHttpURLConnection;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.security.SSLManager;
import com.melsaro.diagnostics.common.modules.security.SecurityModule;
import com.melsaro.diagnostics.common.net.InternalCommSecurityManager;
import com.melsaro.diagnostics.common.net.ReverseExecutionManager;
import com.melsaro.diagnostics.common.net.SerializedDataTransporter;
import com.melsaro.diagnostics.common.net.query.SimpleQuerySecurity;
import com.melsaro.diagnostics.common.net.registrar.health.IRegistrarInfo;
import com.melsaro.diagnostics.common.util.B64Code;
import com.melsaro.diagnostics.common.util.DiagProperties;
import com.melsaro.diagnostics.common.util.HttpURLConnectionAttributes;
import com.melsaro.diagnostics.common.util.HttpUrlConnectionHelper;
import com.melsaro.diagnostics.common.util.StringHelper;
import com.melsaro.diagnostics.common.util.XmlOutput;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import mercury.picocontainer.PicoContainer;

/**
 * Provides a generic interface for communicating with remote components that
 * respond over HTTP.
 */

public abstract class RemoteHttpComponent 
	extends RegistrarData
	implements ICommanderUrlListener {
	
    /**
     * The diagnostics log category for remote component messages.
     */
    public static final String LOG_CAT = "com.melsaro.opal.common.io.registrar";
	
	private static String probeVersion = null;
	
	public static void setProbeVersion(String agentVersion) {
	    if (agentVersion.length() > 50)	{
	        agentVersion = agentVersion.substring(0,49);
	    }
	    
	    probeVersion = agentVersion;
	}
	
	/**
	 * use this constant to indicate that the GET http request method should be used
	 * in the {@link #sendRequest(int, String, String, String, byte[])} method
	 */
	public static final int GET = 0;

	/**
	 *  use this constant to indicate that the POST http request method should be used
	 * in the {@link #sendRequest(int, String, String, String, byte[])} method
	 */
	public static final int POST = 1;

	/**
	 * an empty byte array, used when sending requests without a body
	 */
	private static final byte EMPTY_BYTE_ARRAY[] = new byte[0];

	/**
	 * holds the connection attributes related with this component
	 */
	private static final HttpURLConnectionAttributes httpConnectionAttributes = new HttpURLConnectionAttributes();

	private final PicoContainer container;
	private final SecurityModule security;
	private final InternalCommSecurityManager internalCommSecurityManager;
	private final ReverseExecutionManager reverseManager;
	
	private final boolean trackHttpConnectionCloses;
	
	private static final String CONTENT_ENCODING = "Content-Encoding";
	private static final String CONTENT_LENGTH = "Content-Length";
	private static final String CONTENT_TYPE = "Content-Type";
	private static final String ENCRYPT = "encrypt";
	private static final String GZIP = "gzip";
	private static final String ORIGINAL_LENGTH = "Original-Length";
    private static final String LOG_CAT_DIAGNOSTICS = "Communication Diagnostics";
	
	
	public RemoteHttpComponent(
		final String baseUrl,
		final PicoContainer moduleLoader) {
		super();
		
		setHostAndPortFromURL(baseUrl);
		
		if (null == moduleLoader) {
		    throw new NullPointerException();
		}
		
		this.container = moduleLoader;
		this.security = (SecurityModule)this.container
			.getComponentInstanceOfType(SecurityModule.class);
		this.internalCommSecurityManager = 
			(InternalCommSecurityManager)this.container
				.getComponentInstanceOfType(InternalCommSecurityManager.class);
		this.reverseManager = (ReverseExecutionManager)this.container.getComponentInstanceOfType(ReverseExecutionManager.class);

		this.trackHttpConnectionCloses = shouldTrackHttpConnectionCloses(moduleLoader);
	}
	
	private boolean shouldTrackHttpConnectionCloses(PicoContainer moduleLoader) {
		boolean ret = false;
		final List<?> propertiesList = moduleLoader.getComponentInstancesOfType(DiagProperties.class);
		if (null != propertiesList) {
			final Iterator<?> iter = propertiesList.iterator();
			while(iter.hasNext()) {
				final DiagProperties properties = (DiagProperties) iter.next();
				ret = properties.getProperty("remote.component.http.connection.close.tracking", false);
				if (ret) {
					break;
				}
			}
		}
		return ret;
	}

	public ReverseExecutionManager getReverseExecutionManager(){
		return reverseManager;
	}

	public RemoteHttpComponent(
		final PicoContainer moduleLoader,
		final ProxyData proxy,
		final String baseUrl) {
		super(proxy);
		
		setHostAndPortFromURL(baseUrl);
		
		if (null == moduleLoader) {
		    throw new NullPointerException();
		}
		
		this.container = moduleLoader;
		this.security = (SecurityModule)this.container
			.getComponentInstanceOfType(SecurityModule.class);
		this.internalCommSecurityManager = 
			(InternalCommSecurityManager)this.container
				.getComponentInstanceOfType(InternalCommSecurityManager.class);
		this.reverseManager = (ReverseExecutionManager)this.container.getComponentInstanceOfType(ReverseExecutionManager.class);
		
		this.trackHttpConnectionCloses = shouldTrackHttpConnectionCloses(moduleLoader);
	}

	/**
	 * Constructs an instance with the specified information.
	 *
	 * @param	componentID		The ID of the component.
	 * @param	lanID			If the component is behind NAT, the ID of the component on the
	 *							local network.  If not behind NAT, null.
	 * @param	objectName		The path to the servlet on the server.
	 * @param	objectHost		The hostname of the server.
	 * @param	objectPort		The port at which the server process is running.
	 */
	public RemoteHttpComponent(
		final PicoContainer moduleLoader,
		final String componentID,
		final String lanID,
		final String objectName,
		final String objectHost,
		final int objectPort) {
		super(componentID, lanID, objectName, objectHost, objectPort);
		
		if (null == moduleLoader) {
		    throw new NullPointerException();
		}
		
		this.container = moduleLoader;
		this.security = (SecurityModule)this.container
			.getComponentInstanceOfType(SecurityModule.class);
		this.internalCommSecurityManager = 
			(InternalCommSecurityManager)this.container
				.getComponentInstanceOfType(InternalCommSecurityManager.class);
		this.reverseManager = (ReverseExecutionManager)this.container.getComponentInstanceOfType(ReverseExecutionManager.class);

		this.trackHttpConnectionCloses = shouldTrackHttpConnectionCloses(moduleLoader);
	}
	

	/**
	 * Constructs an instance with the specified information.
	 *
	 * @param	componentID		The ID of the component.
	 * @param	lanID				If the component is behind NAT, the ID of the component on the
	 *								local network.  If not behind NAT, null.
	 * @param	objectName	The path to the servlet on the server.
	 * @param	objectHost	The hostname of the server.
	 * @param	objectPort	The port at which the server process is running.
	 * @param	protocol		The protocol to use (HTTP, HTTPS, etc.).
	 */
	public RemoteHttpComponent(
		final PicoContainer moduleLoader,
		final String componentID,
		final String lanID,
		final String objectName,
		final String objectHost,
		final int objectPort,
		final String protocol) {
		super(componentID, lanID, objectName, objectHost, objectPort, protocol);
		
		if (null == moduleLoader) {
		    throw new NullPointerException();
		}
		
		this.container = moduleLoader;
		this.security = (SecurityModule)this.container
			.getComponentInstanceOfType(SecurityModule.class);
		this.internalCommSecurityManager = 
			(InternalCommSecurityManager)this.container
				.getComponentInstanceOfType(InternalCommSecurityManager.class);
		this.reverseManager = (ReverseExecutionManager)this.container.getComponentInstanceOfType(ReverseExecutionManager.class);
		
		this.trackHttpConnectionCloses = shouldTrackHttpConnectionCloses(moduleLoader);
	}

	/*
	 * @see com.melsaro.diagnostics.common.net.registrar.RegistrarData#xmlSerialize(com.melsaro.diagnostics.common.util.XmlOutput)
	 */
	@Override
	public abstract void xmlSerialize(XmlOutput stream);

	/**
	 * creates and prepares a connection to the specific servlet and path
	 *
	 * @param	path	The path within the object to embed in the request.
	 * @param	args	The query string to send to the servlet.
	 */
	public HttpURLConnection getConnection(String path, String args)
		throws IOException {
			return getConnection( path, args, true, true );
	}

	/**
	 * creates and prepares a connection to the specific servlet and path
	 *
	 * @param	path	The path within the object to embed in the request.
	 * @param	args	The query string to send to the servlet.
	 */
	public HttpURLConnection getConnection( String path, String args, String cookie )
		throws IOException {
			return getConnection( path, args, true, true, cookie );
	}

	public HttpURLConnection getConnection( String path, 
											   String args, 
											   boolean prepentComponentToPath )
		throws IOException {
			return getConnection( path, args, prepentComponentToPath, true );
	}

	public HttpURLConnection getConnection( String path, 
											String args, 
											boolean prependComponentToPath,
											boolean allowReverseConnection )
		throws IOException {
		return getConnection(path, args, prependComponentToPath, allowReverseConnection, null);
	}
	
	public HttpURLConnection getConnection( String path, 
			String args, 
			boolean prependComponentToPath,
			boolean allowReverseConnection,
			String cookie)
		throws IOException
	{
		StringBuffer urlString = new StringBuffer();
		if ( null!=getObjectID() && allowReverseConnection && null!=reverseManager && reverseManager.hasConnectionTo(getObjectID()) ) {
			urlString.append( reverseManager.getReverseURL() )
				.append(getObjectID());
			if( prependComponentToPath ){
				urlString.append( '/' ).append( getComponentPrependPath() );
			}
			
			if(urlPathPrefix != null){
				path = urlPathPrefix+path;
				
			}
		}
		else
		{
			urlString.append( getComponentUrl( prependComponentToPath ) );
		}
		return getConnection(urlString.toString(), path, args, cookie, null);
	}
	
	/**
	 * creates and prepares a connection to the specific servlet and path
	 *
	 * @param	componentUrl	base URL
	 * @param	path	The path within the object to embed in the request.
	 * @param	args	The query string to send to the servlet.
	 */
	public HttpURLConnection getConnection(String componentUrl, String path,
			String args, String cookie, String authorization)
		throws IOException {		
		StringBuffer urlString = new StringBuffer(componentUrl);
		urlString.append(path);
		if (null != args) {
			urlString.append('?');
			urlString.append(args);
		}
	
		final ProxyData proxySettings = getProxy();
		final Proxy proxyConnection = proxySettings == null ? Proxy.NO_PROXY : proxySettings.getProxyConnection();
		
		HttpURLConnection connection = null;
		URL url = new URL(urlString.toString());
		
		if ( ("https".equalsIgnoreCase(url.getProtocol()) ) && (security != null)) {  
			SSLManager manager = security.getSSLManager();
			if (manager != null) { 
				connection = manager.openConnection(url, proxyConnection);  
			}
		}
		if(connection == null) {
			connection = HttpUrlConnectionHelper.getURLConnection(url, proxyConnection, LoggerManager.getLogger(RemoteHttpComponent.LOG_CAT));
		}

		// special treatment for basic proxy authentication
		if (null != proxySettings && 
				null != proxySettings.getUserId() && !proxySettings.getUserId().isEmpty() ) {
			final String uid = proxySettings.getUserId();
			final String password = null == proxySettings.getPassword() ? "" : proxySettings.getPassword();
			Authenticator.setDefault(new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					if (getRequestorType() != Authenticator.RequestorType.PROXY) {
						return null;
					}
					return new PasswordAuthentication(uid, password.toCharArray());
				}
			});
		}

        if (trackHttpConnectionCloses) {
           connection = new CloseTrackingHttpURLConnection( connection );  // track HttpURLConnection closure
         }
		
		if (null != cookie) {
			connection.setRequestProperty("Cookie", cookie);				
		}
		
		if (authorization != null) {
			connection.setRequestProperty("Authorization", "Basic " + authorization);
		} else if (this.internalCommSecurityManager != null){
			
			this.internalCommSecurityManager.authorize(connection);
		}
		// if user proxy setting are defined, add Proxy-Authorization property to the header
		if (null != proxySettings && 
				null != proxySettings.getUserId() && !proxySettings.getUserId().equals("")) {
			String password = null == proxySettings.getPassword() ? "" : proxySettings.getPassword();
			connection.setRequestProperty("Proxy-Authorization", "Basic " + new String(B64Code.encode((proxySettings.getUserId() + ":" + password).getBytes())));
		}
		
		HttpURLConnectionAttributes.setTimeouts(connection);
		httpConnectionAttributes.setInstanceFollowRedirects(connection, false);
		httpConnectionAttributes.setUseCaches(connection, false);
		
		// add the query security headers to the connection
		SimpleQuerySecurity.makeSecure(connection);  
		
		if (security != null) {
			String tenantId = security.getModuleProperty("tenant.id", null);
			addHeader(connection, "TID", tenantId);
		}
		
		if (probeVersion != null) {
		    addHeader(connection, "PVB",probeVersion);
		}

		return connection;
	}
	
	
	private void addHeader(HttpURLConnection connection, String headerName, String headerValue) {
		if (headerValue != null) {
			connection.setRequestProperty(headerName, headerValue);
		}
		
	}
        
	/**
	 * Sends a request to the server, and returns the response as a byte array.
	 *
	 * @param	path				The path within the object to embed in the request.
	 * @param	args				The query string to send to the servlet.
	 */
	protected byte[] sendRequest(String path, String args)
		throws IOException {
		byte[] argsBytes = null;
		if( null != args ){
			argsBytes = args.getBytes();
		}
        	return sendRequest(
        		POST, // note: POST, not GET!
        		path,
        		null,
        		"application/x-www-form-urlencoded ",
        		argsBytes);
	}

	/**
	 * Sends a request to the server, and returns the response as a byte array.
	 *
	 * @param	path				The path within the object to embed in the request.
	 * @param	args				The query string to send to the servlet.
	 * @param	contentType			The type of data being sent in the body of the request.
	 */
	protected byte[] sendRequest(
		int requestMethod,
		String path,
		String args,
		String contentType,
		byte[] body)
		throws IOException {
		return sendRequest(requestMethod, path, args, contentType, body, false);
	}

	/**
	 * Sends a request to the server, and returns the response as a byte array.
	 *
	 * @param	path				The path within the object to embed in the request.
	 * @param	args				The query string to send to the servlet.
	 * @param	contentType			The type of data being sent in the body of the request.
	 */
	protected byte[] sendRequest(
		int requestMethod,
		String path,
		String args,
		String contentType,
		byte[] body,
		boolean gzip)
		throws IOException {
		return sendRequest(requestMethod, path, args, contentType, body, gzip, true);
	}

	/**
	 * Sends a request to the server, and returns the response as a byte array.
	 *
	 * @param	path				The path within the object to embed in the request.
	 * @param	args				The query string to send to the servlet.
	 * @param	contentType			The type of data being sent in the body of the request.
	 */
	protected byte[] sendRequest(
		final int requestMethod,
		final String path,
		final String args,
		final String contentType,
		final byte[] body,
		final boolean gzip,
		final boolean prependComponentToPath)
		throws IOException {
		return sendRequest(requestMethod, path, args, contentType, body, gzip, prependComponentToPath, true);
	}

	/**
	 * Sends a request to the server, and returns the response as a byte array.
	 *
	 * @param requestMethod
	 * @param path				The path within the object to embed in the request.
	 * @param args				The query string to send to the servlet.
	 * @param contentType			The type of data being sent in the body of the request.
	 * @param body
	 * @param gzip
	 * @param prependComponentToPath
	 * @param allowReverseConnection
	 * @return
	 * @throws IOException
	 */
	protected byte[] sendRequest(
			final int requestMethod,
			final String path,
			final String args,
			final String contentType,
			final byte[] body,
			final boolean gzip,
			final boolean prependComponentToPath,
			final boolean allowReverseConnection)
		throws IOException {
		HttpURLConnection connection = null;
		byte ret[] = null;
		InputStream in = null;
		try {
			connection = getConnection(path, args, prependComponentToPath, allowReverseConnection );
			if (requestMethod == POST) {
                            byte requestBody[] = body;
                            if (null == requestBody) {
                                requestBody = EMPTY_BYTE_ARRAY;
                            }
                            sendRequestContent(contentType, connection, requestBody, gzip);
			}
			int responseCode;
			try {
				responseCode = connection.getResponseCode();
			}
			catch (java.net.ConnectException ex) {
				throw new java.net.ConnectException(ex.getMessage() + " (URL: " + connection.getURL() + ")");
			}

			String responseText = connection.getResponseMessage();
			if(LoggerManager.isEnabledFor(RemoteHttpComponent.LOG_CAT, 5)){
				LoggerManager.debug(RemoteHttpComponent.LOG_CAT, connection.getURL() + "?" + args + " response: " + responseCode + " -- " + responseText);
			}
			if (responseCode != HttpURLConnection.HTTP_OK )
			{
				if (responseCode != HttpURLConnection.HTTP_MOVED_TEMP) {
					if (responseCode < 400) {
						in = connection.getInputStream();
					}
					else {
						in = connection.getErrorStream();
					}

					// add server message to the exception text, if it exists
					final String response = extendedResponseText(responseText, in);

					throw new BadResponseCodeException(responseCode,response);
				}
			}

			String contentTypeStr = connection.getContentType();
			if( null != contentTypeStr ){
				Object content = connection.getContent();
				if( content instanceof byte[] ){
					ret = (byte[])content;
				}
				else if( content instanceof InputStream ){
					ret = readContent( (InputStream)content, -1 );
				}
				else {
					ret = readContent( connection.getInputStream(), connection.getContentLength() );
				}
			}
			else
			{
				ret = readContent( connection.getInputStream(), connection.getContentLength() );
			}
		}
		finally {
			try {
				if (null!=in) in.close();
			}
			catch(Exception ex) {
			}
			try {
				if (null!=connection) connection.disconnect();
			}
			catch (Exception ex) {
			}
		}
		return ret;
	}

	private static final String extendedResponseText(String responseText, InputStream in) {
			try {
				StringBuffer buf = new StringBuffer();
				if (responseText != null) buf.append(responseText).append(":\n");

				InputStreamReader isr = new InputStreamReader(in);
				BufferedReader br = new BufferedReader(isr);
				String line;
				while (!StringHelper.isEmpty(line = br.readLine())) {
					buf.append(line).append('\n');
				}
				br.close();
				isr.close();
				return StringHelper.decodeUtf8(buf.toString());
			}
			catch (Exception ex) {
				return responseText;
			}
	}

	/**
	 * Sends a direct request to the server (not via the registrar), and returns the response as a byte array.
	 *
	 * @param	path				The path within the object to embed in the request.
	 * @param	args				The query string to send to the servlet.
	 * @param	contentType			The type of data being sent in the body of the request.
	 */
	protected byte[] sendDirectRequest(
		int requestMethod,
		String path,
		String args,
		String contentType,
		byte[] body)
		throws IOException {
		return sendRequest(
			requestMethod,
			path, args, contentType,
			body,
			false,
			false,
			false );
	}

	/**
	 * Sends a direct GET request and returns the deserialized object from the response,
	 * or null if its class cannot be found. An object of a class outside
	 * SerializedDataTransporter.PRODUCT_CLASSES throws InvalidClassException.
	 */
	public Object sendDirectUrlRequest(String path, String args)
		throws IOException {
		byte[] objectBytes = sendDirectRequest(GET, path, args, null, null);
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(objectBytes));
		ois.setObjectInputFilter(SerializedDataTransporter.PRODUCT_CLASSES);
		try {
			return ois.readObject();
		}
		catch (ClassNotFoundException e) {
			return null;
		}
	}

	/**
	 * Sends a direct GET request and returns the response as plain text.
	 */
	public String sendDirectUrlRequestPlainText(String path, String args)
		throws IOException {
		byte[] objectBytes = sendDirectRequest(GET, path, args, null, null);
		return new String(objectBytes);
	}

	/**
	 * Sends content as a byte array, optionally gzip compressed.
	 * @param	contentType		The MIME type of the request; not set if null.
	 * @param	connection		The connection to the server.
	 * @param	body			The body of the request.
	 * @param	gzip			Whether to compress the body with gzip.
	 */
	public void sendRequestContent(
		String contentType,
		HttpURLConnection connection,
		byte body[],
		boolean gzip)
		throws IOException {
		if (null != contentType)
			connection.setRequestProperty(CONTENT_TYPE, contentType);
		final String bodyLengthStr = Integer.toString(body.length);
		connection.setRequestProperty(CONTENT_LENGTH, bodyLengthStr);
		connection.setDoOutput(true);
		boolean encrypted = false;
		if (gzip) {
			connection.setRequestProperty(ORIGINAL_LENGTH, bodyLengthStr);
			connection.setRequestProperty(CONTENT_ENCODING, gzip ? GZIP : ENCRYPT);
		}
		OutputStream connOS = null;
		OutputStream ciphOS = null;
		OutputStream gzipOS = null;
		try {
			OutputStream os;
			os = connOS = connection.getOutputStream();

			if (gzip) {
				os = gzipOS = new GZIPOutputStream(os);
			}
			os.write(body);
		}
		finally {
			try { if (null != gzipOS) gzipOS.close(); } catch (Exception ex) {}
			try { if (null!=ciphOS) ciphOS.close(); } catch (Exception ex) {}
			try { if (null!=connOS) connOS.close(); } catch (Exception ex) {}
		}
	}

	/**
	 * Streams the content of an <code>IRegistrarInfo</code> object to a server through an open HTTP connection.
	 * Returns the resulting content as a byte array.
	 *
	 * @param		path				The path within the object to embed in the request.
	 * @param		dataObject			The <code>IRegistrarInfo</code> object to be streamed.
	 * @param		scriptVersion		API version sent in the "s_ver" header.
	 */
	public byte[] postRegistrarInfo(String path,IRegistrarInfo dataObject, int scriptVersion)
		throws IOException {
		if (dataObject == null)
			throw new IOException("Cannot post to registrar without valid information.");

		URLConnection connection = getConnection(path, null);
		connection.setRequestProperty(CONTENT_TYPE, "application/octet-stream");
		connection.setRequestProperty("Connection", "close");
		connection.setDoOutput(true);
		connection.setRequestProperty("s_ver", String.valueOf(scriptVersion)); // send the API version in the Http header

		DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
		try {
			dos.writeShort(dataObject.getInfoType());
			dataObject.writeObject(dos);
		}
		finally {
			dos.close();
		}

		String contentTypeStr = connection.getContentType();
		if( null != contentTypeStr ){
			Object content = connection.getContent();
			if( content instanceof byte[] ){
				return (byte[])content;
			}
			else if( content instanceof InputStream ){
				return readContent( (InputStream)content, -1 );
			}
			else {
				return readContent( connection.getInputStream(), connection.getContentLength() );
			}
		}
		else
		{
			return readContent( connection.getInputStream(), connection.getContentLength() );
		}
	}

	/**
	 * Copy an input stream to a byte array of the specified length.
	 * CLOSES THE INPUT STREAM
	 */
	private byte[] readContent(InputStream is, int contentLength ) throws IOException {
		try {
			byte responseBody[];
			if( contentLength > 0 ){
				responseBody = new byte[ contentLength ];
				int totalRead = 0;
				while( true ){
					int read = is.read( responseBody, totalRead, contentLength - totalRead );
					if( read < 0 ){
						break;
					}
					totalRead += read;
					if( totalRead >= contentLength ){
						break;
					}
				}
			}
			else
			{
				BufferedInputStream bis = new BufferedInputStream( is );
				java.io.ByteArrayOutputStream baos = new ByteArrayOutputStream( 1024 );
				while( true ){
					int b = bis.read();
					if( b == -1 ){
						break;
					}
					baos.write( b );
				}
				responseBody = baos.toByteArray();
			}
			return responseBody;
		}
		finally {
			is.close();
		}
	}

	/**
	 * Combines paired parallel arrays of names and values into a single query string,
	 * with appropriate UTF8 URL encoding.
	 */
	public static String getQueryString(String[] names, String[] values) {
		StringBuffer buf = new StringBuffer();
		for (int index = 0; index < names.length; index++) {
			if (index > 0)
				buf.append('&');
			if (values[index] != null) {
				buf.append(StringHelper.encodeUtf8(names[index]));
				buf.append("=");
				buf.append(StringHelper.encodeUtf8(values[index]));
			}
		}
		return buf.toString();
	}

	/**
	 * If there is no proxy, verifies that the server can be reached.  If
	 * there is a proxy and the proxy can be reached, returns true.
	 */
	public boolean ping() {
		boolean returnValue = true;
		Socket s = null;

		try {
			ProxyData proxyData = getProxy();
			if (proxyData == null)
				s = new Socket(getObjectHost(), getObjectPort());
			else
				s = new Socket(proxyData.getObjectHost(), proxyData.getObjectPort());
			s.close();
		}
		catch (Exception e) {
			returnValue = false;
		}

		return returnValue;
	}

	public String toString() {
		return "RemoteHttpComponent@{" + getComponentUrl() + "}";
	}

	public void notifyCommanderUrlChanged(String url) {
		setHostAndPortFromURL(url);
	}

	public void setHostAndPortFromURL(String urlString) {
		try {
			URL testUrl = new URL(urlString);
			setProtocol(testUrl.getProtocol());
			setObjectHost(testUrl.getHost());
			setObjectPort(testUrl.getPort());
			String name = testUrl.getFile();
			int l = name.length()-1;
			if (l >= 0) {
				if (name.charAt(l) == '/') name = name.substring(0, l); // delete trailing slash
                if (name.length() > 0) {
                	if (name.charAt(0) == '/') name = name.substring(1); // delete leading slash
                    if (name.length() > 0) {
                        setObjectName(name);
                    }
                }
			}
		}
		catch (MalformedURLException mue) {
			LoggerManager.warning(RemoteHttpComponent.LOG_CAT, "Invalid base URL: " + urlString, mue);
		}
	}
	
	public PicoContainer getContainer() {
		return container;
	}

	public InternalCommSecurityManager getInternalCommSecurityManager() {		
		return internalCommSecurityManager;
	}
	/**
	 * Diagnose the connection between the server and the client.
	 * Write the result through the diagnostic logs. The method sends HTTP HEAD command to the specified URL.
	 * @param logDiagnosis - write the result to the diagnostic log
	 * @return - true if a connection was established, false otherwise
	 */
	public boolean diagnoseConnection(boolean logDiagnosis) {
	    String url = getComponentUrl();
	    if (!url.endsWith("/"))
	    	url += '/';

	    return attemptConnection(url, logDiagnosis);
	}


    /**  Open HTTP connection to the component specified by the url.
     */
	private boolean attemptConnection(String url, boolean logDiagnosis) {
		HttpURLConnection connection = null;

		try {
		    connection = getConnection(url, "", null, null, null);
			connection.setUseCaches(false);
			connection.setRequestProperty("Connection", "close");
			connection.setRequestMethod("HEAD");
			connection.connect();

			int responseCode = connection.getResponseCode();
			String msg = connection.getResponseMessage();

			String log = "Connection to: " + connection.getURL() + " returned response code: " +
						 responseCode + " " + (msg == null ? "" : msg);

			if (responseCode < 200 || responseCode >= 400) {
			    if (logDiagnosis) {
				LoggerManager.warning(LOG_CAT_DIAGNOSTICS, log);
			    }

				return false;
			} else {
                if (logDiagnosis) {
                    LoggerManager.info(LOG_CAT_DIAGNOSTICS, log);
                }

				return true;
			}

		} catch (IOException e) {
		    if (logDiagnosis) {
		        String msgURL = connection == null ? url : connection.getURL().toString();
		        LoggerManager.warning(LOG_CAT_DIAGNOSTICS,
                                    "Could not establish a connection to: " + msgURL + " due to: " + e);
		    }

			return false;
		} finally {
			if (connection != null) {
			    connection.disconnect();
			}
		}
	}
}
