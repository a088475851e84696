package com.melsaro.opal.javaprobe.setupModule;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public interface RegistryModifier {

	public List<String> getAllServices();
	/**
	 * This lists the services registered for the given instance folder.
	 */
	public List<String> getAllServicesForInstance(File instanceFolder);
	public List<String> getAllServicesForInstance();
	
	public boolean isServiceMonitored(String serviceName);
	/**
	 * Stops monitoring the given service with the probe.
	 * @param serviceName
	 * @return whether the service was changed successfully
	 */
	public boolean unMonitorService(String serviceName);
	/**
	 * Starts monitoring the given service with the probe.
	 * @param serviceName
	 * @param jre
	 * @return whether the service was changed successfully
	 */
	public boolean monitorService(String serviceName, String jre);
	
	/**
	 * Throws FileNotFoundException when no JRE location can be found for the service.
	 */
	public String getJreLocationForService(String serviceName) throws FileNotFoundException; 
	
	/**
	 * @return the name of the service instance
	 */
	public String getInstanceName();
}
