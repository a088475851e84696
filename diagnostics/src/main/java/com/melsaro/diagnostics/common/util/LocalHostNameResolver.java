package com.melsaro.diagnostics.common.util;

import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class LocalHostNameResolver implements LocalHostNameProvider
{
	public String provideIPAddress(String configuredIPAddress)
	{
		String tmpIPAddress = null;
		// A configured value goes through PropertiesUtil resolution under a temporary key, so any
		// placeholders it holds are expanded the same way property values are.
		if (configuredIPAddress != null && configuredIPAddress.length()>0)
		{
			LoggerManager.getLogger("common").info("Host IP address manually configured to: " + 
				configuredIPAddress);
			PropertiesUtil prop = new PropertiesUtil();
			prop.setProperty("key",configuredIPAddress);
			tmpIPAddress = prop.getResolvedProperty("key", null);

		}
		else
		{
			try
			{
				// The loopback default is only used when lookup succeeds but finds nothing. On
				// IOException the method returns null.
				tmpIPAddress = getFirstNonLoopbackIPAddress();
				if(tmpIPAddress == null)
				{
					tmpIPAddress = "127.0.0.1";//if nothing was found, default to 127.0.0.1
				}

			}
			catch(IOException e)
			{
				LoggerManager.getLogger("common").warning("Unable to resolve IP Address", e);
			}
		}

		return tmpIPAddress;
	}
	
	//InetAddress.getLocalHost() may return a loopback address, in which case the
	//first address of an enabled non-loopback adapter is used instead.
	public static String getFirstNonLoopbackIPAddress() throws SocketException, UnknownHostException
	{
		String nonLoopBackAddress = null;
		//add first address from InetAddress.getLocalHost()
		InetAddress localhost = InetAddress.getLocalHost();
		if(!localhost.isLoopbackAddress())
		{
			nonLoopBackAddress = localhost.getHostAddress();
		}
		else
		{
			//find first non loopback available address for enabled adapter
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while(interfaces.hasMoreElements())
			{
				NetworkInterface iface = interfaces.nextElement();
				if(!iface.isLoopback() && iface.isUp())
				{

					Enumeration<InetAddress> addresses = iface.getInetAddresses();
					// Only an interface's first address is taken, which may be IPv4 or IPv6
					// depending on enumeration order.
					if(addresses.hasMoreElements())
					{
						InetAddress address = addresses.nextElement();
						nonLoopBackAddress = address.getHostAddress();
						break;
					}
				}
			}
		}

		return nonLoopBackAddress;
	}

	public String provideHostName(String configuredHostName)
	{
		if (configuredHostName != null && configuredHostName.length()>0)
		{
			LoggerManager.getLogger("common").info("Host name manually configured to: " + configuredHostName);

			PropertiesUtil prop = new PropertiesUtil();
			prop.setProperty("key",configuredHostName);
			return prop.getResolvedProperty("key", null);
		}
		else
		{
			String tmpHostName = null;
			try
			{
				// Returns null when the host cannot be resolved.
				tmpHostName = resolveLocalHostName();
			}
			catch (UnknownHostException uhe)
			{
				LoggerManager.getLogger("common").warning("Unable to resolve local host name.", uhe);
			}
			return tmpHostName;
		}
	}

	/**
	 * Resolves the local host name, a potentially time intensive operation.
	 * @return the canonical host name of the local host.
	 * @throws UnknownHostException if the local host cannot be resolved.
	 */
	public static String resolveLocalHostName() throws UnknownHostException
	{
		InetAddress localhost = InetAddress.getLocalHost();
		return CanonicalHostName.getCanonicalHostName(localhost);
	}
}
