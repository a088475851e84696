/*
 * Keeps one shared, process-wide set of string properties together with a last-change time and a
 * version number. The single instance is created lazily under a class lock. The setters and
 * property accessors themselves take no lock.
 */
package com.melsaro.diagnostics.common.util;

import java.util.Properties;

/**
 * Singleton holding the online configuration properties.
 */
public class OnlineConfiguration
{
	/**
	 * Structure holding name/value details
	 */
	Properties onlineProperties = new Properties();

	long lastChange = 0;
	int version = 0;


	/**
	 * Private instance for singleton pattern.
	 */
	private static OnlineConfiguration onlineConfiguration = null;

	/**
	 * Get the online configuration datastructure
	 */
	public static OnlineConfiguration getOnlineConfiguration(){
		// Locking on the class object on every call means the instance is created at most once,
		// even when several threads ask for it at the same moment.
		synchronized(OnlineConfiguration.class){
			if(onlineConfiguration == null){
				onlineConfiguration = new OnlineConfiguration();
			}
			return onlineConfiguration;
		}
	}

	/**
	 * Hide instantiation
	 */
	private OnlineConfiguration(){}

	public long getLastChange()
	{
		return lastChange;
	}

	public void setLastChange(long lastChange)
	{
		this.lastChange = lastChange;
	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}

	public void setProperty(String key, String value){
		if(onlineProperties.get(key) == null){
			onlineProperties.put(key, value);
		}

		onlineProperties.setProperty(key, value);
	}

	public String getProperty(String key){
		return onlineProperties.getProperty(key);
	}

	/**
	 * Returns the backing Properties object itself, so anything put through it is also seen by
	 * getProperty and setProperty.
	 */
	public Properties getProperties(){
		return onlineProperties;
	}
}
