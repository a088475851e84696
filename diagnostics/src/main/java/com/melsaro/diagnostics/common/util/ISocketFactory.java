/*
 * Abstracts socket creation so callers can connect by host name or resolved address through any
 * implementation.
 */
package com.melsaro.diagnostics.common.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Creates sockets.
 *
 */
public interface ISocketFactory
{
	public Socket createSocket( String host, int port ) throws IOException;
	public Socket createSocket( InetAddress address, int port ) throws IOException;		
}
