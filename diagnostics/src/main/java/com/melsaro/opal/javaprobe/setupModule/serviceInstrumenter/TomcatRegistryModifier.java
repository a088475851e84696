package com.melsaro.opal.javaprobe.setupModule.serviceInstrumenter;

import com.melsaro.opal.javaprobe.setupModule.RegistryModifier;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class is responsible to handle the Tomcat Registry, mainly using the TomcatRegistryAccessor implementation in order to isolate implementation of the registry access
 *
 */
public class TomcatRegistryModifier implements RegistryModifier {

	TomcatRegistryAccessor tomcatRegistryAccessor;
	
	//Tomcat home dir, used so monitoring of Tomcat instances located in this directory.
	File serverHomeDir = null;
	
	/**
	 * Constructor
	 * @param tomcatRegistryAccessor a registry accessor implementation, that must not be null
	 * @param serverHomeDir
	 * @throws Exception 
	 */
	public TomcatRegistryModifier(TomcatRegistryAccessor tomcatRegistryAccessor,
			File serverHomeDir) throws Exception {
		// A null accessor is rejected here, so every method can call it without a null check.
		if (null == tomcatRegistryAccessor) { // no logging, just throw
			throw new Exception("No implementation of  TomcatRegistryAccessor was given");
		}
		this.tomcatRegistryAccessor = tomcatRegistryAccessor;
		this.serverHomeDir = serverHomeDir;
	}

	/* (non-Javadoc)
	 * @see com.melsaro.opal.javaprobe.setupModule.RegistryModifier#getAllServices()
	 */
	@Override
	public List<String> getAllServices() {
		// Filters the Procrun subkeys down to those that look like Tomcat services.
		String[] potentialTomcatServices = tomcatRegistryAccessor.getPotentialServicesNames();
		List<String> tomcatServicesNames = new ArrayList<String>();
		for (String potentialServiceName : potentialTomcatServices) {
			if(isTomcatService(potentialServiceName)){
				tomcatServicesNames.add(potentialServiceName);
			}
		}
		
		return tomcatServicesNames;
	}

	/* (non-Javadoc)
	 * @see com.melsaro.opal.javaprobe.setupModule.RegistryModifier#getAllServicesForInstance(java.io.File)
	 */
	@Override
	public List<String> getAllServicesForInstance(File tomcatServerDir) {
		List<String> allTomcatServices = getAllServices();
		if (tomcatServerDir == null) {
			return allTomcatServices;
		}
		// With no directory, or one with no usable path, every Tomcat service is returned
		// unfiltered.
		String tomcatPath = fetchOptimalPath(tomcatServerDir);
		if (null == tomcatPath) {
			return allTomcatServices;
		}
		List<String> servicesForInstance = new ArrayList<String>();
		for (String service : allTomcatServices) {
			// Paths are compared canonically and case-insensitively, which matches Windows path
			// rules. Services whose home cannot be found are skipped.
			String serviceHomeDir = fetchOptimalPath(tomcatRegistryAccessor.getTomcatHomeForService(service));
			if (null == serviceHomeDir) {
				continue;
			}
			if (tomcatPath.equalsIgnoreCase(serviceHomeDir)) {
				servicesForInstance.add(service);
			}
		}
		return servicesForInstance;
	}
	
	/**
	 * @param file
	 * @return fetches the canonical path, if cannot fetch, then returns the absolute path
	 */
	private String fetchOptimalPath(File file) {
		String path = null;
		if (null == file) {
			return path;
		}
		try {
			path = file.getCanonicalPath();
		}
		catch (IOException ioe) {
			path = file.getAbsolutePath();
		}
		return path;
	}
	
	/**
	 * @param originalPath
	 * @return fetches the canonical path, if cannot fetch, then returns the absolute path (or null if the given path is null)
	 */
	private String fetchOptimalPath(String originalPath) {
		if (null == originalPath) {
			return null;
		}
		return fetchOptimalPath(new File(originalPath));
	}
	
	/* (non-Javadoc)
	 * @see com.melsaro.opal.javaprobe.setupModule.RegistryModifier#getAllServicesForInstance()
	 */
	@Override
	public List<String> getAllServicesForInstance() {
		return getAllServicesForInstance(this.serverHomeDir);
	}
	
	/**
	 * Retrieves the java params for a specific service in s String array format
	 * @param tomcatServiceName
	 * @return Windows registry corresponding array value or an empty array in case of issue reading the value.
	 */
	private String[] getTomcatServiceJavaParams(String tomcatServiceName) {
		return tomcatRegistryAccessor.getServiceJavaOptionsValues(tomcatServiceName);
	}
	
	/**Checks if a given service is a tomcat service or not.
	 * We do that so we have a fast way to determine if the service is a tomcat service or not before checking if it's monitored or unmonitored
	 * In addition we check the start class of the service
	 * @param serviceName
	 * @return true if it's a tomcat service, false otherwise
	 */
	private boolean isTomcatService(String serviceName) {
		
		if((serviceName==null)||(serviceName.trim().length()==0))
			return false;
		
		// A name starting with "Tomcat" is accepted without a registry lookup. Other names fall
		// back to the start-class check.
		return serviceName.startsWith("Tomcat") || tomcatRegistryAccessor.isTomcatService(serviceName);	
	}
	

	/* (non-Javadoc)
	 * @see com.melsaro.opal.javaprobe.setupModule.RegistryModifier#monitorService(java.lang.String, java.lang.String)
	 */
	@Override
	public boolean monitorService(String serviceName,String diagHomeDir) {
		
		if ((serviceName==null)||("".equals(serviceName)))
			return false;
		
		//firstly, check if it is already monitored or not
		if(isServiceMonitored(serviceName))
			return false;
		
		String[] javaOpts = tomcatRegistryAccessor.getServiceJavaOptionsValues(serviceName);
		if (javaOpts==null)
			return false;
		
		ArrayList<String> updatedJavaOpts = new ArrayList<String>(
				javaOpts.length+TomcatServiceMonitorResources.instrumentation_lines_to_add.length);
		
		// Agent lines are placed before the existing options, with the install-directory
		// placeholder replaced by diagHomeDir.
		for (String lineToAdd : TomcatServiceMonitorResources.instrumentation_lines_to_add) {
			//lineToAdd : from static const String[] instrumentation_lines_to_add
			
			if(lineToAdd.contains(TomcatServiceMonitorResources.AGENT_DIR_PATTERN_TO_REPLACE))
				lineToAdd = lineToAdd.replace(TomcatServiceMonitorResources.AGENT_DIR_PATTERN_TO_REPLACE, diagHomeDir);
			
			updatedJavaOpts.add(lineToAdd);
			
		}
		updatedJavaOpts.addAll(Arrays.asList(javaOpts));
		return tomcatRegistryAccessor.updateServiceJavaOptionsValues(serviceName,updatedJavaOpts.toArray(new String[0]));
	}

	/* (non-Javadoc)
	 * @see com.melsaro.opal.javaprobe.setupModule.RegistryModifier#isServiceMonitored(java.lang.String)
	 */
	@Override
	public boolean isServiceMonitored(String serviceName) {

		String[] tomcatJavaOpts = tomcatRegistryAccessor.getServiceJavaOptionsValues(serviceName);
		
		boolean isMonitored = false;
		
		for (int i = 0; i < tomcatJavaOpts.length && !isMonitored ; i++) {
			// Only the first removal pattern, -javaagent, is checked. Any javaagent counts as
			// monitored, not just this probe's agent.
			if(tomcatJavaOpts[i].contains(TomcatServiceMonitorResources.instrumentation_patterns_to_remove[0])){
				isMonitored = true;
			}
		}
		
		return isMonitored;
	}

	/* (non-Javadoc)
	 * @see com.melsaro.opal.javaprobe.setupModule.RegistryModifier#unMonitorService(java.lang.String)
	 */
	@Override
	public boolean unMonitorService(String serviceName) {
		// Returns true when nothing needs removing, so un-monitoring is idempotent.
		if(!isServiceMonitored(serviceName))
			return true;
		
		String[] patterns = TomcatServiceMonitorResources.instrumentation_patterns_to_remove;
		
		String[] javaOptsValues = getTomcatServiceJavaParams(serviceName);
		ArrayList<String> updatedValues = new ArrayList<String>();
		//now loop through the java params, to remove all lines that contain agent params
		for (String value : javaOptsValues) {
			boolean patternFound = false;
			for (int i = 0; i < patterns.length && !patternFound; i++) {
				if(value.contains(patterns[i])){
					patternFound = true;
				}
			}
			//fill the new updated java values array as well
			if (!patternFound) {
				updatedValues.add(value);
			}
		}
	
		//return status of the java value update registry key
		return tomcatRegistryAccessor.
		updateServiceJavaOptionsValues(serviceName,updatedValues.toArray(new String[0]));
	}
	
	/* (non-Javadoc)
	 * @see com.melsaro.opal.javaprobe.setupModule.RegistryModifier#getJreLocationForService(java.lang.String)
	 */
	@Override
	public String getJreLocationForService(String serviceName)
			throws FileNotFoundException {
		if (serviceName==null || "".equals(serviceName)) {
			return "";
		}
		
		//fetching the Java location is done only in case it's a tomcat service
		if (!isTomcatService(serviceName)) {
			return "";
		}
		
		return tomcatRegistryAccessor.getServiceWinJreLocation(serviceName);
		
	}

	/* (non-Javadoc)
	 * @see com.melsaro.opal.javaprobe.setupModule.RegistryModifier#getInstanceName()
	 */
	@Override
	public String getInstanceName() {
		// This assumes a server home directory was supplied at construction.
		return serverHomeDir.getAbsolutePath();
	}
	
	
	public static void main(String[] args) {
	}

}
