package com.melsaro.diagnostics.common.modules.webserver;

import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.security.SSLManager;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.Platform;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.regex.PatternSyntaxException;

import javax.net.ssl.SSLServerSocket;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

/**
 * Returns a configured {@link org.eclipse.jetty.server.nio.SelectChannelConnector SelectChannelConnector}
 * that will attempt to bind on a port within a set range.
 * <p>
 * This class is a factory to return a configured Connector that is ready to be added to
 * a {@link org.eclipse.jetty.server.Server Server} object.
 */
public class RangeSocketListener
{
	private static final String CIPHER_SUITE_FILTERS_PROPNAME = "cipher.suite.filters";
	private static final String CIPHER_SUITE_LOG_PROPNAME = "log.cipher.suites";
	private static final String SECURED_CONNECTION_DISABLED_PROTOCOLS = "secured.connection.disabled.protocols";

	/**
	 * maxPort is initialPort plus the configured offset; with an offset of 0 only initialPort is
	 * tried.
	 */
	private final int initialPort, maxPort;
	private final boolean logPortToStdOut;
	private final String[] cipherSuiteFilters;
	private final boolean logCipherSuites;
	private final Set<String> securedConnectionDisabledProtocols;
	/**
	 * Static, so it records the last successful bind across all listeners, as the bound port minus
	 * that listener's initialPort.
	 */
	private static int portOffset = 0;

	private RangeSocketListener(PropertiesUtil props, boolean useSSL)
	{
		// Only the SSL branch reads cipher filters and disabled protocols; the plain listener
		// leaves both null, which later skips protocol and cipher handling.
		if (useSSL)
		{
			initialPort = getResolvedProperty(props, "jetty.ssl.port", 8443);
			maxPort = initialPort + props.getProperty_nolog("jetty.max.ssl.port.offset", 0);
			cipherSuiteFilters = props.getPropertyList(CIPHER_SUITE_FILTERS_PROPNAME, (String[])null);
			final String[] securedConnectionDisabledProtocolsArray = props.getPropertyList(SECURED_CONNECTION_DISABLED_PROTOCOLS, (String[])null);
			
			if(securedConnectionDisabledProtocolsArray == null)
			{
				securedConnectionDisabledProtocols = null;
			} else {
				securedConnectionDisabledProtocols = new HashSet<String>(Arrays.asList(securedConnectionDisabledProtocolsArray));
			}
		} else {
			initialPort = getResolvedProperty(props, "jetty.port", 8080);
			maxPort = initialPort + props.getProperty_nolog("jetty.max.port.offset", 0);
			cipherSuiteFilters = null;
			securedConnectionDisabledProtocols = null;
		}
		logPortToStdOut = props.getProperty("jetty.log.listen.port.stdout", true);
		logCipherSuites = props.getProperty(CIPHER_SUITE_LOG_PROPNAME, false);
	}
	
	
	/**
	 * The value may contain variables and "+", for example "${base}+2" resolving to "8000+2" gives
	 * 8002; a non-number falls back to def.
	 */
	private static int getResolvedProperty( PropertiesUtil props, String key, int def )
	{
		// get the value
		String val = props.getProperty_nolog( key, null );
		if( val == null ){
			return def;
		}
		
		// resolve any variables
		try {
			val = props.resolveVariables(val);
			
			// compute math
			return evaluateExpression(val);
		} catch ( NumberFormatException nfe ){
			System.err.println("Malformed property value [" + val + "] for key '" + key +"' using default of " + def );
		}
		
		// fall back is to default
		return def;
	}
	
	/**
	 * This method only supports addition of numbers.
	 */
	private static int evaluateExpression( String expr ) throws NumberFormatException
	{
		// Splits on the first '+' and recurses on the rest, so "8000+1+2" gives 8003; an empty
		// left term counts as 0, so "+5" gives 5. Terms are not trimmed, so "8000 + 1" throws
		// NumberFormatException.
		int ix = expr.indexOf('+');
		if( ix >= 0 ){
			
			String term1 = expr.substring(0, ix);
			String term2 = expr.substring( ix+1 );
			
			int val = (term1.length() == 0)? 0 : Integer.valueOf(term1);
			return val + evaluateExpression(term2 );
		}

		return Integer.valueOf(expr);
	}


	public static SelectChannelConnector createListener( PropertiesUtil props, SSLManager sslManager, Server server)
		throws IOException
	{
		return createListener( props, sslManager, null, server);
	}
	
	/**
	 * Configures a new server connector listener based on a set of properties.
	 * 
	 * @param props The set of properties to configure with.
	 * @param sslManager The SSLManager if SSL security is to be enabled.
	 * @param host The network interface host to bind on. (can be <code>null</code>)
	 * @param server The associated jetty server object.
	 * @return a new listener.
	 * @throws IOException if something went wrong.
	 */
	public static SelectChannelConnector createListener( PropertiesUtil props, SSLManager sslManager, String host, Server server)
		throws IOException
	{
		SelectChannelConnector scc = null;
		
		RangeSocketListener rsl = null;
		// Only the non-SSL case builds a connector here; if SSL is enabled scc and rsl stay null
		// and the later setHost call dereferences null.
		if(sslManager == null || !sslManager.serverSSLEnabled())
		{
			rsl = new RangeSocketListener(props, false);
			scc = new _SocketListener(rsl);
		}

		QueuedThreadPool threadPool = (QueuedThreadPool)server.getThreadPool();
		threadPool.setDaemon(props.getProperty("jetty.listener.isDaemon", false));

		if( host != null ){
			scc.setHost(host);
		} else {
			scc.setHost( props.getProperty("jetty.listen.host", "0.0.0.0"));
		}
		
		threadPool.setMinThreads( props.getProperty("jetty.threads.min", 1 ));
		threadPool.setMaxIdleTimeMs(props.getProperty("jetty.idle_time.max", 10000));
		scc.setConfidentialPort(props.getProperty("jetty.port.confidential", 8443));
		threadPool.setName(props.getProperty("jetty.pool.name", "RangeSocketListener"));
		scc.setAcceptQueueSize(props.getProperty("jetty.accept_queue_size", 0));
		
		// Linger time is applied only when the property is present at all; the default of 30 then
		// applies only if the value cannot be read.
		if (props.getProperty("jetty.linger_time") != null)
		{
			scc.setSoLingerTime( props.getProperty("jetty.linger_time", 30));
		}
		// Starts at initialPort; open() advances the port through the range until a bind succeeds.
		scc.setPort( rsl.initialPort );		
		server.manage( server.getThreadPool() );

		return scc;
	}

	/**
	 * Gets the offset from the initial port to the port that was actually bound.
	 * <p>
	 * This allows clients to possible update their configurations.
	 * 
	 * @return the port offset
	 */
	public static int getPortOffset() {
		return portOffset;
	}

	
	/**
	 * Gets range specific port info from the Connector based listener.
	 * 
	 * @param c the listener.
	 * @return the initial port of the requested range of <code>-1</code>
	 */
	public static int getInitialPort(Connector c)
	{
		if(c == null)
		{
			return -1;
		} else if(c instanceof RangeListener)
		{
			return ((RangeListener)c).getInitialPort();
		} else {
			return c.getPort();
		}
	}
	
	/**
	 * Gets range specific port info from the Connector based listener.
	 * 
	 * @param c the listener.
	 * @return the maxPort port of the requested range or <code>-1</code>
	 */
	public static int getMaxPort(Connector c)
	{
		if(c == null)
		{
			return -1;
		} else if(c instanceof RangeListener)
		{
			return ((RangeListener)c).getMaxPort();
		} else {
			return c.getPort();
		}
	}

	/**
	 * Where the platform allows direct binding, the probes are skipped. Otherwise a successful
	 * client connect means something already listens there, and a failed test bind means the port
	 * is unavailable.
	 */
	private boolean shouldTryBindingSocket(InetSocketAddress address) {
		if(Platform.SELF.isSafeForSocketBinding())
			return true;

		boolean couldConnect = false;
		// we now check to see if the server socket is already bound
		try
		{
			//try to connect to the port via a socket.
			Socket socket = new Socket(address.getAddress(), address.getPort()); 
			socket.close();
			couldConnect = true;
		} catch(Throwable t) {
			couldConnect = false;
			// ignore.
		}

		if(!couldConnect)
		{
			try
			{
				//try to bind a server socket to the port.
				ServerSocket serverSocket = new ServerSocket();
				serverSocket.bind(address);
				serverSocket.close();
				return true;
			} catch(IOException e) {
			}

		}

		LoggerManager.getLogger("webserver").info("Web Server skipping already bound " + address);

		return false;
	}

	private void disableSSLV3(SSLServerSocket sslServerSocket) {
		// Null means no protocols were configured for removal, so the socket keeps its default
		// enabled protocols.
		if(securedConnectionDisabledProtocols == null)
			return;
		final String[] protocols = sslServerSocket.getEnabledProtocols();
		final Set<String> enabledProtocolsSet = new HashSet<String>();
		for (String s : protocols) {
			if(!securedConnectionDisabledProtocols.contains(s)) {
				enabledProtocolsSet.add(s);
			}
		}
		sslServerSocket.setEnabledProtocols(enabledProtocolsSet.toArray(new String[enabledProtocolsSet.size()]));
	}

	private void processCipherSuites(SSLServerSocket socket) {
		// With no filters the default enabled suites are left unchanged and are only logged.
		if(cipherSuiteFilters == null || cipherSuiteFilters.length == 0)
		{
			if(logCipherSuites)
				logCipherSuites("Enabled by Default:", socket.getEnabledCipherSuites());
		} else {
			resetCipherSuitesBasedOnFilters(socket);
		}

	}

	private void resetCipherSuitesBasedOnFilters(SSLServerSocket socket)
	{
		final String[] supportedCipherSuites = socket.getSupportedCipherSuites();
		final List enabledCipherSuites = new ArrayList(supportedCipherSuites.length);

		if(logCipherSuites)
		{
			logCipherSuites("Supported:", supportedCipherSuites);
			logCipherSuites("Enabled Before:", socket.getEnabledCipherSuites());
			logCipherSuites("Filters Applied:", cipherSuiteFilters);
		}
		
		// create a list of enabled cipher suites.
		for (String supportedCipherSuite : supportedCipherSuites) {
			if(enableBasedOnFilter(supportedCipherSuite))
			{
				enabledCipherSuites.add(supportedCipherSuite);
			}
		}

		// An empty result is still applied, so the socket is left with no enabled cipher suites.
		if (enabledCipherSuites.isEmpty())
		{
			logCipherSuiteError("CipherSuitesEmpty", "The value specified by the " 
					+ CIPHER_SUITE_FILTERS_PROPNAME + " property resulted in NO cipher suites being selected!");
		}
		
		// set the new values onto the socket.
		String[] esfStringArray = new String[enabledCipherSuites.size()];
		enabledCipherSuites.toArray(esfStringArray);
		
		socket.setEnabledCipherSuites(esfStringArray);

		if(logCipherSuites)
		{
			logCipherSuites("Enabled After:", socket.getEnabledCipherSuites());
		}

	}

	private boolean enableBasedOnFilter(String supportedCipherSuite) {
		
		// Filters are applied in order and the first matching include or exclude decides; a suite
		// matching no filter is disabled. Each entry must look like "include:REGEX" or
		// "exclude:REGEX", and an entry without ':' throws ArrayIndexOutOfBoundsException.
		for ( final String csf : cipherSuiteFilters )
		{
			final String[] csfParts = csf.split(":");
			final String includeOrExclude = csfParts[0].trim();
			final String filterRegEx = csfParts[1].trim();
			
			try {
				if(includeOrExclude.equalsIgnoreCase("exclude"))
				{
					if(supportedCipherSuite.matches(filterRegEx))
					{
						return false;
					}
				} else if(includeOrExclude.equalsIgnoreCase("include")) {
					if(supportedCipherSuite.matches(filterRegEx))
					{
						return true;
					}
				} else {
					// invalid property value.  should have included or exclude in front
					logCipherSuiteError("Bad:" + csf, 
							"Invalid " + CIPHER_SUITE_FILTERS_PROPNAME 
							+ " property CSV part: [" + csf + "]");
				}
			} catch(PatternSyntaxException e)
			{
				logCipherSuiteError("Bad:" + csf, 
						"Invalid " + CIPHER_SUITE_FILTERS_PROPNAME 
						+ " property CSV part: [" + csf + "]" + ": PatternSyntaxException["
						+ e.getMessage()+"]");
			}
		}
		return false;
	}

	private void logCipherSuites(String header, String[] suites)
	{
		final String EOL = System.getProperty("line.separator");
		final StringBuffer buf = new StringBuffer(50 + 45 * suites.length);
		buf.append("Cipher Suite Information Dump");
		buf.append( EOL );
		buf.append(header);
		if(suites.length == 0)
		{
			buf.append( EOL );
			buf.append("  <empty>");
		} else {
			for ( final String suite : suites) {
				buf.append( EOL );
				buf.append("   > ");
				buf.append(suite);
			}
		}
		LoggerManager.getLogger("webserver").info(buf);
	}
	
	private void logCipherSuiteError(String key, String msg) 
	{
		// A per-key logger with a Long.MAX_VALUE interval, so each distinct error key is logged at
		// most once.
		InfrequentLogger.getInfrequentLogger(LoggerManager.getLogger("webserver"), 
				key, null, Long.MAX_VALUE).severe(msg);
	}

	protected void open( RangeListener listener ) throws IOException
	{
		// Guards against a second open on a connector that has already been opened, which would
		// rebind it.
		if(listener.isOpened()) {
			return;
		}

		IOException lastException = null;
		
		int currentPort = listener.getPort();
		final String host = listener.getHost();

		// Tries each port from the current one up to maxPort. If every attempt fails, the last
		// IOException is thrown; if every port was only skipped, lastException is still null.
		while( currentPort <= maxPort)
		{
			final InetSocketAddress address = (host == null) ? new InetSocketAddress(currentPort) : new InetSocketAddress(host, currentPort);
			try
			{
				//sleep somewhere between 0-9999 millis.
				int timeToSleep = new Random().nextInt(10000);
				try
				{
					Thread.sleep(timeToSleep);
				} catch(InterruptedException ie){
				}

				if(shouldTryBindingSocket(address))
				{
					listener._open();

					LoggerManager.getLogger("webserver").info("AppPulse Trace Web Server listening on " + address);
					if(logPortToStdOut)
					{
						System.out.println("AppPulse Trace Web Server listening on "+ address);
					}
					
					// reach into the connector's channel to be able to disable/enable the cipher suites.
					final ServerSocket socket = ((ServerSocketChannel)listener.getConnection()).socket();
					if(socket instanceof SSLServerSocket)
					{
						final SSLServerSocket sslServerSocket = (SSLServerSocket)socket;
						
						// disable the configured protocols
						disableSSLV3(sslServerSocket);
						
						// let's work with the cipher suites, then.						
						processCipherSuites(sslServerSocket);
					}

					// For example, an initial port of 8080 that binds at 8082 gives an offset of
					// 2.
					portOffset = currentPort - initialPort;
					listener.setOpened(true);
					return;
				}
			} catch(IOException ioe) {
				LoggerManager.getLogger("webserver").debug("Unable to bind Web Server to " + address );
				lastException = ioe;
			}

			// Setting the port on the listener advances it, because _open binds whatever port the
			// connector currently holds.
			listener.setPort(++currentPort);
		}

		throw lastException;

	}
	
	@SuppressWarnings( "serial" )
	private static class _SocketListener extends SelectChannelConnector implements RangeListener
	{
		final RangeSocketListener rsl;
		boolean alreadyOpened = false;

		_SocketListener( RangeSocketListener rsl ){
			this.rsl = rsl;
		}

		public int getInitialPort()
		{
			return rsl.initialPort;
		}

		public int getMaxPort()
		{
			return rsl.maxPort;
		}

		public boolean isOpened() {
			return alreadyOpened;
		}

		public void setOpened(boolean isOpened) {
			this.alreadyOpened = isOpened;
		}

		/**
		 * Jetty calls open(); it is routed through the range search, which calls _open for the
		 * real bind.
		 */
		public void open() throws IOException {
			rsl.open(this);
		}

		public void _open() throws IOException {
			super.open();
		}
	}
	
	private static interface RangeListener
	{
		public int getInitialPort();
		public int getMaxPort();
		public int getPort();
		public void setPort(int port);
		public Object getConnection();
		public String getHost();
		public boolean isOpened();
		public void setOpened(boolean isOpened);
		public void _open() throws IOException;
	}
}
