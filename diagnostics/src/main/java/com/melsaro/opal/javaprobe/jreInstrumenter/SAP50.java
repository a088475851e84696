package com.melsaro.opal.javaprobe.jreInstrumenter;

import java.io.File;
import java.util.ArrayList;

/**
 * JVM class for SAP 5.0
 */
@SuppressWarnings(value = { "all" })
class SAP50 extends JVM {

	/**
	 * UID
	 */
	static final long serialVersionUID = 2202265996003413591L;

	/**
	 * SAP class loader.
	 */
	private static final String SAP_SHARED_CLASSLOADER =
			"com.sap.vmc.core.impl.sapjvm.sharing.NativeSharedClassLoaderImpl";

	/**
	 * Warning string
	 */
	private static final String WARNING = "Support for JVMs that share classes across VMs is\n" +
			"experimental. If you choose to use the probe in such\n" +
			"an environment, all VMs sharing classes MUST be probed.";

	/**
	 * Gets command line arguments.
	 *
	 * @param probeLocation probe location
	 * @return the command line arguments
	 */
	@Override
	public ArrayList getCommandLineArguments(File probeLocation) {
		ArrayList arguments = new ArrayList();
		// Both arguments are wrapped in double quotes so that a probe or instrumentation path
		// containing spaces stays one token on the command line.
		arguments.add("\"-javaagent:" + probeLocation + File.separator + "lib" + File.separator + "probeagent.jar\"");
		// The -Xbootclasspath/p option prepends this directory to the boot class path, so its
		// classes are found before the JRE's own versions of them.
		arguments.add("\"-Xbootclasspath/p:" + JVM.instrumentationDir + File.separator + instrumentationLocation + "\"");
		return arguments;
	}

	/**
	 * Constructor which set the attributes
	 */
	public SAP50 () {
		super();
		// Names the class loader that shares classes across VMs, which is why every VM sharing
		// classes must be probed.
		classLoader = SAP_SHARED_CLASSLOADER;
		warning = WARNING;
	}
	
}
