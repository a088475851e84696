/*
 * Holds the constants the Tomcat service code shares: the Procrun registry key for each
 * architecture, the value names under each service's Parameters subkeys, the agent option template
 * whose placeholder is replaced by the install directory, the pattern that marks an instrumented
 * service, hive names, and the markers used to derive the Tomcat home.
 */
package com.melsaro.opal.javaprobe.setupModule.serviceInstrumenter;

/**
 * This class contains all resources that we need to deal with in order to monitor services properly
 *  
 */
public class TomcatServiceMonitorResources {

	 enum TOMCAT_REG_KEY {
    	/**
    	 * Chosen when SetupUtilities reports a 64-bit Windows; the other constant is used
    	 * otherwise.
    	 */
    	WIN64_REG_KEY("SOFTWARE\\Wow6432Node\\Apache Software Foundation\\Procrun 2.0"), 
    	WIN32_REG_KEY("SOFTWARE\\Apache Software Foundation\\Procrun 2.0");
    	
		private String value;

		public String getValue() {
			return value;
		}

		TOMCAT_REG_KEY(String value) {
			this.value = value;
		}
	};
	 
	static final String TOMCAT_REG_JAVA_LOCATION = "Parameters\\Java";
	static final String TOMCAT_REG_JAVA_OPTIONS = "Options";
	static final String TOMCAT_REG_JAVA_CLASSPATH = "Classpath";
	static final String TOMCAT_REG_START_LOCATION = "Parameters\\Start";//this key holds the main java class that starts the tomcat
	static final String TOMCAT_REG_START_CLASS = "Class";
	static final String TOMCAT_REG_LOG_LOCATION = "Parameters\\Log";
	static final String TOMCAT_REG_LOG_PATH = "Path";
	static final String TOMCAT_REG_JVM = "Jvm";
	
	
	
	static final String AGENT_DIR_PATTERN_TO_REPLACE = "<agent_install_dir>";
	static final String PROBE_ID_PATTERN = "<probe_id>";
	/**
	 * monitorService replaces the placeholder, so a diagHomeDir of C:\diag gives
	 * -javaagent:C:\diag\lib\probeagent.jar, placed before the existing options.
	 */
	static final String[] instrumentation_lines_to_add = 
		new String[]{
			  "-javaagent:"+AGENT_DIR_PATTERN_TO_REPLACE +"\\lib\\probeagent.jar"
		};
	
	/**
	 * Only the first entry is checked by isServiceMonitored; unMonitorService drops every option
	 * containing any entry.
	 */
	static final String[] instrumentation_patterns_to_remove = 
		new String[]{
			"-javaagent"
	};
	
	enum REG_ROOT{
		HKEY_LOCAL_MACHINE("HKEY_LOCAL_MACHINE"),
		HKEY_CURRENT_USER("HKEY_CURRENT_USER");
		
		private String value;
		public String getValue() {
			return value;
		}
		
		REG_ROOT(String value){
			this.value = value;
		}
	}
	
	static final String TOMCAT_HOME_PROPERTY = "catalina.home";
	static final String TOMCAT_HOME_REGEX = "-Dcatalina.home=";
	/**
	 * The classpath entry text before this suffix is the home, so C:\tomcat\bin\bootstrap.jar
	 * gives C:\tomcat.
	 */
	static final String TOMCAT_CLASSPATH_JAR = "\\bin\\bootstrap.jar";
}
