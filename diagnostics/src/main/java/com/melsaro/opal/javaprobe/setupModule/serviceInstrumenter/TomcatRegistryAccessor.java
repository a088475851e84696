package com.melsaro.opal.javaprobe.setupModule.serviceInstrumenter;

import static com.melsaro.opal.javaprobe.setupModule.serviceInstrumenter.TomcatServiceMonitorResources.TOMCAT_CLASSPATH_JAR;
import static com.melsaro.opal.javaprobe.setupModule.serviceInstrumenter.TomcatServiceMonitorResources.TOMCAT_HOME_REGEX;
import static com.melsaro.opal.javaprobe.setupModule.serviceInstrumenter.TomcatServiceMonitorResources.TOMCAT_REG_JAVA_CLASSPATH;
import static com.melsaro.opal.javaprobe.setupModule.serviceInstrumenter.TomcatServiceMonitorResources.TOMCAT_REG_JAVA_LOCATION;
import static com.melsaro.opal.javaprobe.setupModule.serviceInstrumenter.TomcatServiceMonitorResources.TOMCAT_REG_JAVA_OPTIONS;
import static com.melsaro.opal.javaprobe.setupModule.serviceInstrumenter.TomcatServiceMonitorResources.TOMCAT_REG_JVM;
import static com.melsaro.opal.javaprobe.setupModule.serviceInstrumenter.TomcatServiceMonitorResources.TOMCAT_REG_LOG_LOCATION;
import static com.melsaro.opal.javaprobe.setupModule.serviceInstrumenter.TomcatServiceMonitorResources.TOMCAT_REG_LOG_PATH;
import static com.melsaro.opal.javaprobe.setupModule.serviceInstrumenter.TomcatServiceMonitorResources.TOMCAT_REG_START_CLASS;
import static com.melsaro.opal.javaprobe.setupModule.serviceInstrumenter.TomcatServiceMonitorResources.TOMCAT_REG_START_LOCATION;

import com.melsaro.opal.javaprobe.setupModule.serviceInstrumenter.TomcatServiceMonitorResources.REG_ROOT;
import com.melsaro.opal.javaprobe.setupModule.serviceInstrumenter.TomcatServiceMonitorResources.TOMCAT_REG_KEY;
import com.melsaro.opal.javaprobe.utilitiesV5.SetupUtilities;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Class for accessing/modifying the Windows Registry in order to retrieve Tomcat services and/or modify them.
 * 
 *
 */
public abstract class TomcatRegistryAccessor {

	TOMCAT_REG_KEY tomcatRegKey;
	REG_ROOT tomcatRoot;
	
	/**
	 * Throws UnsupportedOperationException on non-Windows systems. Every accessor reads from
	 * HKEY_LOCAL_MACHINE.
	 */
	public TomcatRegistryAccessor() throws Exception {
	    tomcatRegKey = determineRegistryKeyLocation();
	    tomcatRoot = REG_ROOT.HKEY_LOCAL_MACHINE;
	
	}
	
	
	/**
	 * Determines which Apache Tomcat reg key suffix to access, by determining the machine OS architecture (32/64 bit)
	 * @return suffix for the Apache Tomacat registry key
	 * @throws UnsupportedOperationException thrown if the OS is not windows OS
	 */
	TOMCAT_REG_KEY determineRegistryKeyLocation() throws UnsupportedOperationException {
		// The 64-bit variant points at the Wow6432Node branch.
		if (SetupUtilities.isWindows()) {
			return SetupUtilities.isWin64Arch() ? TOMCAT_REG_KEY.WIN64_REG_KEY : TOMCAT_REG_KEY.WIN32_REG_KEY;
		} else {
			throw new UnsupportedOperationException("Current OS is not windows");
		}
	}
	
	/**
	 * Returns the potential services names, which are retrieved as the sub keys of the appropriate registry key
	 * @return String[] containing servie names as written in the Windows Registry.
	 */
	public String[] getPotentialServicesNames() {
		return registryGetSubKeys(tomcatRoot, tomcatRegKey.getValue());
	}
	
	/**
	 * Retrieves all the Java Options for a specified tomcat service in an array format
	 * @param tomcatServiceName service name to check
	 * @return may return an empty array in case the value is empty.
	 */
	public String[] getServiceJavaOptionsValues(String tomcatServiceName) {
		// Never returns null. A missing name or value yields an empty array.
		if(tomcatServiceName==null||"".equals(tomcatServiceName))
				return new String[0];
		
		String regKey = getServiceJavaOptionsKey(tomcatServiceName); 
		String[] result = registryGetStringArray(tomcatRoot, regKey, TOMCAT_REG_JAVA_OPTIONS);
		
		if (result==null)
			result = new String[0];
		
		return  result;
	}

	
	/**
	 * Retrieves the full service start class name of the given service
	 * @param tomcatServiceName service name to check
	 */
	public String getServiceStartClassValue(String tomcatServiceName){
		// An empty name yields an empty string, which isTomcatService treats as not Tomcat. A
		// missing registry value yields null.
		if(tomcatServiceName==null||"".equals(tomcatServiceName))
			return "";	
		
		String regKey = getServiceStartClassKey(tomcatServiceName); 
		
		return registryGetStringValue(tomcatRoot, regKey, TOMCAT_REG_START_CLASS);
	}
	
	
	/**
	 * Updates the Java Options value in the registry to have the given tomcatServiceJavaParams
	 * @param serviceName service name which required to be updated with new java options
	 * @param tomcatServiceJavaParams new java options to set
	 * @return true in case of success, false otherwise
	 */
	public boolean updateServiceJavaOptionsValues(String serviceName,
			String[] tomcatServiceJavaParams) {
		if((serviceName==null)||(tomcatServiceJavaParams==null))
				return false;
			
		String regEntry = getServiceJavaOptionsKey(serviceName);
		
		return registrySetStringArray(tomcatRoot, regEntry, TOMCAT_REG_JAVA_OPTIONS, tomcatServiceJavaParams);
	}
	
	
	public boolean isTomcatService(String serviceName) {
		String startClassFullName = getServiceStartClassValue(serviceName);
		if(startClassFullName==null)
			return false;
		
		//if the start class belongs to the catalina package, then it's most likely a tomcat service.
	    return startClassFullName.contains("org.apache.catalina");

	}
	
	/**
	 * This method fetches the JRE location for the given WIndows service, using the Jvm value in the registry
	 * @param serviceName
	 * @return Windows Tomcat Server JRE directory
	 * @throws FileNotFoundException
	 */
	public String getServiceWinJreLocation(String serviceName) throws FileNotFoundException {
		if (serviceName==null || "".equals(serviceName)) {
			throw new IllegalArgumentException("service name is null or empty");
		}
		
		if (!isTomcatService(serviceName)) {
			throw new IllegalArgumentException("Service " + serviceName + " is not a valid tomcat service");	
		}
		
		// Jvm is read from the Parameters\Java key, the same key that holds Options.
		String jvmValue = registryGetStringValue(tomcatRoot,getServiceJavaOptionsKey(serviceName), TOMCAT_REG_JVM);
		
		if (jvmValue != null) {
			File jvmFile = new File(jvmValue);
			
			if (jvmFile.exists()) {
				// Climbs three levels from the jvm file. For example C:\jre\bin\server\jvm.dll
				// yields C:\jre.
				File jreDir = jvmFile.getParentFile().getParentFile().getParentFile();
				
				return jreDir.getAbsolutePath();
			}
			else {
				throw new FileNotFoundException("JVM path " + jvmValue + " does not exist");
			}
		} 
		else {
			throw new FileNotFoundException("no JVM path for service name: " + serviceName);
		}
	}
	
	/**
	 * Retrieves the Tomcat Service Home directory
	 * @param serviceName
	 * @return
	 */
	public String getTomcatHomeForService(String serviceName){
		// The home directory is resolved in order: catalina.home option, then log path, then
		// classpath. The first non-null result wins.
		if((serviceName==null)||("".equals(serviceName)))
			throw new IllegalArgumentException("given parameter is empty");
			
		String tomcatHome = getTomcatHomeFromCatalinaHome(serviceName);
		if (null != tomcatHome) {
			return tomcatHome;
		}
		tomcatHome = getTomcatHomeFromServiceLog(serviceName);
		if (null != tomcatHome) {
			return tomcatHome;
		}
		return getTomcatHomeFromServiceClasspath(serviceName);
	}
	
	protected abstract String[] registryGetStringArray(REG_ROOT rt,String regKey, String regValue);
	
	protected abstract boolean registrySetStringArray(REG_ROOT rt, String regKey, String regValue, String[] strings);
	
	/**
	 * Reads a String value from the Windows Registry
	 * @param rt Registry DIR (HKEY_LOCAL_MACHINE/CURRENT_USER...)
	 * @param regKey key path in the registry to read from.
	 * @param valueName name of the registry value to read.
	 * @return String value as written in the registry. May return null.
	 */
	protected abstract String registryGetStringValue(REG_ROOT rt, String regKey,String valueName);

	/**
	 * Retrieves the sub keys of the given key path from Windows Registry.
	 * @param tomcatRoot
	 * @param key
	 * @return
	 */
	protected abstract String[] registryGetSubKeys(REG_ROOT tomcatRoot,
			String key);
	
	/**
	 * Constructs a complete registry key path of the given instance name
	 * @param tomcatServiceName the instance name to check
	 * @return Full path to the given instance name.
	 */
	private String getServiceJavaOptionsKey(String tomcatServiceName) {
		StringBuilder regKeyBuilder = new StringBuilder(); 
		regKeyBuilder.
		append(tomcatRegKey.getValue()).
		append("\\").
		append(tomcatServiceName).
		append("\\").
		append(TOMCAT_REG_JAVA_LOCATION);
		
		return regKeyBuilder.toString();
	}
	
	private String getServiceStartClassKey(String tomcatServiceName){
		StringBuilder regKeyBuilder = new StringBuilder(); 
		regKeyBuilder.
		append(tomcatRegKey.getValue()).
		append("\\").
		append(tomcatServiceName).
		append("\\").
		append(TOMCAT_REG_START_LOCATION);
		
		return regKeyBuilder.toString();

	}
	
	private String getServiceLogPathKey(String tomcatServiceName) {
		StringBuilder regKeyBuilder = new StringBuilder(); 
		regKeyBuilder.
		append(tomcatRegKey.getValue()).
		append("\\").
		append(tomcatServiceName).
		append("\\").
		append(TOMCAT_REG_LOG_LOCATION);
		
		return regKeyBuilder.toString();
	}
	
	private String getTomcatHomeFromCatalinaHome(String tomcatServiceName) {
		int tomcatHomeLocation = -1;
		String[] javaOptions = getServiceJavaOptionsValues(tomcatServiceName);
		for (int i = 0; i < javaOptions.length && (tomcatHomeLocation == -1) ; i++) {
			if (javaOptions[i] != null && javaOptions[i].startsWith(TOMCAT_HOME_REGEX)) {
				tomcatHomeLocation = i;
			}
		}
		if (tomcatHomeLocation < 0) {
			return null;
		}
		// Takes the text after the first '='. For example "-Dcatalina.home=C:\tc" yields C:\tc.
		return javaOptions[tomcatHomeLocation].split("=")[1];
	}
	
	private String getTomcatHomeFromServiceLog(String tomcatServiceName) {
		String logPath = registryGetStringValue(tomcatRoot, getServiceLogPathKey(tomcatServiceName), TOMCAT_REG_LOG_PATH);
		if (null == logPath) {
			return null;
		}
		int index = logPath.indexOf("\\logs");
		// Everything before the first "\logs" is taken as home. For example C:\tc\logs yields
		// C:\tc.
		return (index == -1) ? null : logPath.substring(0, logPath.indexOf("\\logs"));
	}
	
	private String getTomcatHomeFromServiceClasspath(String tomcatServiceName) {
		String classPath = registryGetStringValue(tomcatRoot, getServiceJavaOptionsKey(tomcatServiceName), TOMCAT_REG_JAVA_CLASSPATH);
		if (null == classPath) {
			return null;
		}
		String[] splitClassPath = classPath.split(";");
		if (null == splitClassPath || 
			splitClassPath.length == 0) {
			return null;
		}
		int tomcatHomeLocation = -1;
		int jarStartIndex = -1;
		
		// The loop stops at the first classpath entry that contains \bin\bootstrap.jar. Its prefix
		// before that jar becomes the home, so C:\tc\bin\bootstrap.jar yields C:\tc.
		for (int i = 0; i < splitClassPath.length && (jarStartIndex < 0) ; i++) {
			if (splitClassPath[i] != null) {
				jarStartIndex = splitClassPath[i].indexOf(TOMCAT_CLASSPATH_JAR);
				if (jarStartIndex >= 0) {
					tomcatHomeLocation = i;
				}
			}
		}
		if (tomcatHomeLocation < 0) {
			return null;
		}
		return splitClassPath[tomcatHomeLocation].substring(0, jarStartIndex);
	}
}
