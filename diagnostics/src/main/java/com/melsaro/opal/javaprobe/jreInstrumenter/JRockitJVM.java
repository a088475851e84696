/*
 * JVM variant created for vendor strings containing "bea": it always reports itself ready, whether
 * or not it was instrumented, and suggests JRockit-specific launch arguments.
 */
package com.melsaro.opal.javaprobe.jreInstrumenter;

import java.io.File;
import java.util.ArrayList;

class JRockitJVM extends JVM {

	static final long serialVersionUID = -4025719277712865632L;
	
	public boolean isReady() {
		return true;
	}

	public ArrayList getCommandLineArguments(File probeLocation) {
		ArrayList lRockitArguments = new ArrayList();
		lRockitArguments.add("-Xmanagement:class=com.melsaro.opal.capture.proxy.JRockitManagement");
		// Appends rather than prepends to the boot path, quoted for paths with spaces; for
		// example, probe location /opt/probe gives "-Xbootclasspath/a:/opt/probe/classes/boot".
		lRockitArguments.add("\"-Xbootclasspath/a:" + probeLocation + File.separator + "classes" + File.separator + "boot\"");
		return lRockitArguments;
	}

	public void instrument(boolean useBootDirectory) {
	}

}
