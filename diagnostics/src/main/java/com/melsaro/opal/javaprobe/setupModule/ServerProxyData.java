/*
 * Holds one proxy's server name, port, protocol, user name and password, all set once in a
 * constructor and read back through getters. The port is kept both as the given string and as its
 * parsed int.
 */
package com.melsaro.opal.javaprobe.setupModule;

import com.melsaro.opal.javaprobe.utilitiesV5.SetupUtilities;

public class ServerProxyData {
	
	private final String serverName;
	private final String serverPort;
	private final int port;
	private final String protocol;
	private final String username;
	private final String password;
        
	/**
	 * Uses "http" as the protocol.
	 */
	public ServerProxyData(String serverName, String serverPort, String username, String password){
		this(serverName, serverPort, "http", username, password);
        }
	
	public ServerProxyData(String serverName, String serverPort, String protocol, String username, String password){
		
		// The string is checked with SetupUtilities.isValidPort before Integer.parseInt runs. A
		// rejected port throws IllegalArgumentException and no object is built. A string that
		// passes but is not a decimal int would raise NumberFormatException from parseInt.
		if (!SetupUtilities.isValidPort(serverPort))
			throw new IllegalArgumentException("serverPort not valid:"+serverPort);
		
		this.serverName = serverName;
		this.serverPort = serverPort;
		this.port = Integer.parseInt(this.serverPort);
		this.protocol = protocol;
		this.username = username;
		this.password = password;
	}

	public String getServerName() {
		return serverName;
	}

	public String getServerPort() {
		return serverPort;
	}

	public int getPort() {
		return port;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}        
}
