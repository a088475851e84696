package com.melsaro.diagnostics.common.util;

/**
 * Provide a way for customer to specify custom hostname resolution
 * either manually or by plugging into jdk provided services.
 *
 */
public interface LocalHostNameProvider
{
	/**
	 * Method to provides the IP address.
	 * @param configuredIPAddress the user configured IP address. If this value
	 * is non-null or non-empty, it is expected to be returned as the IP
	 * address.
	 * @return String the resolved IP address.
	 */
	String provideIPAddress(String configuredIPAddress);

	/**
	 * Method to provides the host name.
	 * @param configuredHostName the user configured hostname. If this value is
	 * non-null or non-empty, it is expected to be returned as the host name.
	 * @return String the resolved host name.
	 */
	String provideHostName(String configuredHostName);
}
