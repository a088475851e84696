package com.melsaro.opal.javaprobe.setupModule;

import com.melsaro.opal.javaprobe.utilitiesV5.SetupUtilities;

import java.io.File;

/**
 * Static agent directory paths, filled in by setJavaAgentLocations before the others are read.
 */
public class SetupModuleLocations {

    //fundamental properties set from discovery methods below 
    public static String diagnosticsAgentHome = null;
    public static String diagnosticsAgentEtc  = null;
    public static String diagnosticsAgentBin  = null;
    public static String diagnosticsAgentLib = null;
    public static String diagnosticsAgentSetupModule = null;
    public static final boolean TV_FILE = true;
    public static final boolean DIAG_FILE = false;

    public static boolean validDir(String inDir) {
		boolean isValid=true;
		// A path that exists but is a plain file still counts as valid.
		if ( (inDir == null)  ||  !(new File(inDir)).exists() ) {
			isValid = false;
		}
		return isValid;

	}

    /**
     * Discovers the Java Agent home and its etc, bin, lib and setupModule directories
     * @param callerInstance
     * @return boolean
     * @throws Exception
     */
    public static boolean setJavaAgentLocations(Object callerInstance) throws Exception
    {
        //Get the Java Agent home
        diagnosticsAgentHome = System.getProperty("com.hp.javaagent.diagnostics.home");
        // Lookup order is the system property, then the environment variable, then the location of
        // the launching jar; the first existing path wins.
        if (!validDir(diagnosticsAgentHome)) {
            diagnosticsAgentHome = System.getenv("JAVA_AGENT_DIAGNOSTICS_HOME");
        }
        if (!validDir(diagnosticsAgentHome) && callerInstance != null) {
            diagnosticsAgentHome = findJavaAgentHomeFromInstance(callerInstance);
        }
		if (!validDir(diagnosticsAgentHome)) {
            throw new Exception("AppPulse Trace Agent Home directory " + 
                diagnosticsAgentHome + " has not been defined or does not exist...");
        }

        // Subdirectories are resolved under build when that exists, otherwise under the home
        // itself, and they are not checked for existence.
        diagnosticsAgentEtc = discoverDiagnosticsAgentDir(
                "etc");

        diagnosticsAgentBin = discoverDiagnosticsAgentDir(
                "bin");

        diagnosticsAgentLib = discoverDiagnosticsAgentDir(
                "lib");

        diagnosticsAgentSetupModule = discoverDiagnosticsAgentDir(
                "setupModule");

        return true;
    }

    /**
     * Accessor Method for the Java Agent Home
     */
    public static String getDiagnosticsAgentHome()
    {
        return diagnosticsAgentHome;
    }

    public static String getPropertyPath() {
        return diagnosticsAgentEtc + File.separator;
    }

    public static String discoverDiagnosticsAgentDir(String add) {
        return SetupUtilities.createFilePath(new String[] {discoverDiagnosticsAgentHome(), add});
    }

    // Prefers the "build" subdirectory of the agent home if it exists
	private static String discoverDiagnosticsAgentHome() {
        
        String path = SetupUtilities.createFilePath(new String[] 
                {getDiagnosticsAgentHome(), "build"});
        
        // If home/build exists, all etc, bin, lib and setupModule paths are taken from it.
        if (new File(path).exists()) return path;
        
		return SetupUtilities.createFilePath(new String[] 
                {getDiagnosticsAgentHome()});
	}
    
    // Derives the agent home from the location of the jar the instance was launched from
	public static String findJavaAgentHomeFromInstance(Object instance) {
        try {
          String jar = SetupUtilities.getLaunchJarFileName(instance);
            if (jar == null) return null;
            File jarFile = new File(jar);
            String shouldBeLib = jarFile.getParent();
            // Only a jar in a directory whose path ends with "lib" is accepted, by string suffix,
            // so a name such as "mylib" also passes.
            if (!shouldBeLib.endsWith("lib")) return null;
            String couldBeBuild = jarFile.getParentFile().getParent();
            if (! couldBeBuild.endsWith("build"))
                return couldBeBuild; // jar in <home>/lib
            else
                return jarFile.getParentFile().getParentFile().getParent(); // jar in <home>/build/lib
             
        } catch (Exception e) {
            // Any failure, such as a jar at the file system root with no parent, is reported only
            // as a null result.
            e.printStackTrace();
            return null;
        }
	}    
}
