package com.melsaro.opal.javaprobe.jreInstrumenter;

import com.melsaro.opal.capture.patch.SimplePatchingTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Represents a Java Virtual Machine and information about it.
 * See <code>isValid</code> to determine whether the object
 * represents a valid JVM.
 * 
 */
class JVM implements java.io.Serializable {

	static final long serialVersionUID = 528577241075162934L;

	/** Targeted directory for instrumentation */
	protected static File instrumentationDir;
	
	/**
	 * Shared by every JVM instance; it must be set before instrument or getCommandLineArguments,
	 * which resolve paths against it.
	 */
	public static void setInstrumentationDir(File instrumentationDir) {
		JVM.instrumentationDir = instrumentationDir;
	}
	
	/**
	 * With useBootDirectory the output always goes to "boot", overwriting any earlier location;
	 * otherwise an earlier location is reused, or a fresh vendor/version directory is picked.
	 */
	public void instrument(boolean useBootDirectory) {
		File targetDir = instrumentationLocation;
		if (useBootDirectory) {
			targetDir = new File("boot");
		}
		File absoluteTarget;
		if (targetDir != null) {
			// targetDir stays relative to instrumentationDir so the persisted location remains a
			// short child name.
			absoluteTarget = new File(instrumentationDir, targetDir.getPath());
		} else {
			// Try to find a directory that is not already used
			// or has no contents
			targetDir = findNewFileName(
				instrumentationDir,
				vendor + File.separator + version);
			// "Allocate" the directory
			absoluteTarget = new File(instrumentationDir, targetDir.getPath());
			// Creating the directory at once reserves the name, so the next findNewFileName call
			// skips it.
			absoluteTarget.mkdirs();
		}
		try {
			SimplePatchingTool patch = 
				new SimplePatchingTool(
					absoluteTarget.getAbsolutePath(),
					rtJar.getAbsolutePath());
			// instrumentationLocation is only updated after patching succeeds, so a failed patch
			// leaves isReady unchanged; the fresh directory may still exist empty.
			patch.patchClassLoader(classLoader);
			// Now that we know it patched OK, update the instrumentationLocation
			// and write out a details file
			instrumentationLocation = targetDir;
			File details = new File(absoluteTarget, "details.properties");
			Properties detailProperties = new Properties();
			detailProperties.setProperty("version", version);
			detailProperties.setProperty("vendor", vendor);
			detailProperties.setProperty("location", location.getAbsolutePath());
			try {
				// A failure writing details.properties is only printed; the JVM still counts as
				// instrumented.
				detailProperties.store(
					new FileOutputStream(details),
					"Details on instrumented JVM");
			} catch (IOException e) {
				e.printStackTrace(); // TODO: Make something more visible
			}
		} catch (Exception e) {
			e.printStackTrace(); // TODO: Put something more visible here.
		}
	}

	/// Uses baseChildName as stem to construct a childName that is not used.
	private File findNewFileName(File root, String baseChildName) {
		// Tries the stem first, then stem__1, stem__2 and so on until a child of root does not
		// exist, e.g. Sun/1.4.2__2; returns the name relative to root.
		String childName = baseChildName;
		int counter = 0;
		while (true) {
			File newFile = new File(root, childName);
			if (!newFile.exists()) {
				return new File(childName);
			}
			childName = baseChildName + "__" + (++counter);
		}
	}
	
	   /** Return suggested command-line arguments to include for
     * best use of this probe. 
     */
	public ArrayList getCommandLineArguments(File probeLocation) {
		// A null instrumentationLocation gives the text "null" in this path, so call this only
		// after instrument succeeded.
		String prependOne = 
			instrumentationDir + File.separator + instrumentationLocation;
		String prependTwo =
			probeLocation
				+ File.separator 
				+ "classes" 
				+ File.separator 
				+ "boot";
		ArrayList lSunArguments = new ArrayList();
		// When the patched directory is the probe's own classes/boot it is listed once, not twice.
		if (prependOne.equals(prependTwo)) {
			lSunArguments.add(
				"\"-Xbootclasspath/p:" + prependOne + "\"");
		} else {
			lSunArguments.add(
				"\"-Xbootclasspath/p:"
					+ prependOne
					+ File.pathSeparator
					+ prependTwo
					+ "\"");
		}
		return lSunArguments;
	}
	
	public boolean isReady() {
		return instrumentationLocation != null; // TODO: Is this the proper condition?
	}
	
	public String getWarning() {
		return warning;
	}
	
	/** 
	 * @return true if this is the JVM we think it is. 
	 */
	public boolean isValid() {
		return true;
	}
	
	/**
	 * Portion of the root path to get into runtime jar from the vendors base
	 * installation.
	 */
	private static final String RT_JAR = 
		"lib" + File.separator + "rt.jar";
	/**
	 * Portion of the root path to get into runtime jar from the vendors base
	 * installation.
	 */
	private static final String CORE_JAR = 
		"lib" + File.separator + "core.jar";

	// Object members
	private String version;
	private String vendor;
	private File location;
	/**
	 * The <code>File</code> where we instrument it.
	 * If this is <code>null</code>, then the JVM is either not a candidate
	 * for instrumentation or has not yet been instrumented.
	 */
	protected File instrumentationLocation;
	/** ClassName for the class loader to instrument for JRE with appropriate one inserted/appended. */
	protected String classLoader;
	/** Warning to be issued before offering instrumentation. */
	protected String warning;
	/**
	 * Either lib/rt.jar or lib/core.jar under location, whichever scanDirectory found.
	 */
	private File rtJar;

    /**
     * Search for JVMs under the <code>root</code> file object and report
     * each one found to the <code>listener</code>.
     */
    public static void scanForJVMs(File root, final JVMScanningListener listener, boolean recursive) {
        if (recursive) {
            FileFilter ff = new FileFilter() {
                public boolean accept(File pathname) {
                    return pathname.isDirectory();
                }
            };
            // Recursion descends into every subdirectory, so each level is also checked for a JVM,
            // not only the root.
            scanRecursively(root, ff, listener);
        } else {
            scanDirectory(root, listener);
        }
    }

    private static void scanRecursively(File root, FileFilter fileFilter, JVMScanningListener listener) {
        // The listener sees scanningDirectory before any jvmFound for that directory and
        // scannedDirectory after all of its subtree.
        listener.scanningDirectory(root);
        scanDirectory(root, listener);
        File[] files = root.listFiles(fileFilter);
        if (files != null) {
            for (int i = 0; i < files.length; ++i) {
                File file = files[i];
                scanRecursively(file, fileFilter, listener);
            }
        }
        listener.scannedDirectory(root);
    }

    private static void scanDirectory(File root, JVMScanningListener listener) {
        // rt.jar wins; core.jar is only looked for when rt.jar is absent, and a directory with
        // neither is skipped.
        if (!(new File(root, RT_JAR)).exists()) {
            if ((new File(root, CORE_JAR)).exists()) {
                JVM jvm = createJVM(root,(new File(root, CORE_JAR)));
                if (jvm != null) {
                    listener.jvmFound(jvm);
                }
            }           
        } else {
            JVM jvm = createJVM(root,(new File(root, RT_JAR)));
            if (jvm != null) {
                listener.jvmFound(jvm);
            }
        }
    }

    private static JVM createJVM(File location, File rtJar) {
        Runtime runtime = Runtime.getRuntime();
        File bin = new File(location, "bin");
        // java.exe is tried first, then plain java; without either launcher no JVM is reported.
        File javaExe = new File(bin, "java.exe");
        if (!javaExe.exists()) {
            javaExe = new File(bin, "java");
        }
        if (!javaExe.exists()) {
            return null;
        }
        String version = "unknown";
        String vendor = "unknown";
        try {
			// Runs the found java on this tool's own class path so PropertyPrinter can report that
			// JVM's properties on stderr.
			Process process = runtime.exec(new String[] {
                javaExe.getAbsolutePath(),
		        "-classpath",
		        System.getProperty("java.class.path"),
		        "com.melsaro.opal.javaprobe.jreInstrumenter.PropertyPrinter"
		    });
		    InputStream errorStream = process.getErrorStream();
		    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(errorStream));
		    String line;
		    while ((line = bufferedReader.readLine()) != null) {
		        if (line.startsWith("vendor")) {
		            // Takes the text after the last '=', e.g. "version=1.4.2" gives "1.4.2"; lines
		            // not starting with vendor or version are ignored.
		            vendor = line.substring(line.lastIndexOf('=') + 1);
		        } else if (line.startsWith("version")) {
		        	version = line.substring(line.lastIndexOf('=') + 1);
		        }
		    }
		    try {
				process.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			// If the JVM cannot be started its version is "unknown", which later keeps it out of
			// the JDK50 branch.
			version = "unknown";
		}	
        String lowerVendor = vendor.toLowerCase();
		// Matching is by substring of the lowercased vendor, checked in this order, so a vendor
		// containing both "bea" and "sun" becomes JRockit.
		if (lowerVendor.indexOf("bea") >= 0) {
			vendor = "JRockit";
		} else if (lowerVendor.indexOf("sun") >= 0) {
			vendor = "Sun";
		} else if (lowerVendor.indexOf("ibm") >= 0) {
			vendor = "IBM";
		} else if (lowerVendor.indexOf("hewlett-packard") >= 0) {
			vendor = "HP";
		} else if (lowerVendor.indexOf("sap") >= 0) {
			vendor = "SAP";
		} else {
			vendor = "Unknown";
		}
		
		JVM jvm;
		// Versions are compared as strings, so "1.10" sorts below "1.5"; "unknown" compares above
		// "1.5", hence the explicit check in the JDK50 branch.
		if (vendor.equals("SAP") && version.compareTo("1.5") >= 0)
			jvm = new SAP50();
		else if (!version.equals("unknown") && version.compareTo("1.5") >= 0)
		    jvm = new JDK50();
		else if (vendor.equals("JRockit"))
			jvm = new JRockitJVM();
		else
			jvm = new JVM();
		
		jvm.location = location;
		jvm.version = version;
		jvm.vendor = vendor;
		jvm.rtJar = rtJar;
		return jvm;
    }

    
    /**
     * Identity is the install location only; two scans of the same directory give equal JVMs
     * whatever the detected version.
     */
    public boolean equals(Object other) {
        if (other instanceof JVM) {
            JVM otherJVM = (JVM) other;
            return location.equals(otherJVM.location);
        } else {
            return false;
        }
    }
    
    public int hashCode() {
        return location.hashCode();
    }
    
    public String toString() {
        return vendor + " " + version + " (" + location + ")";
    }

    public File getLocation() {
        return location;
    }

    public String getVendor() {
        return vendor;
    }

    public String getVersion() {
        return version;
    }
    /**
     * @return the File where teh instrumentation was written, or null if
     * the JVM has not been instrumented.
     */
    public File getInstrumentationLocation() {
    	return instrumentationLocation;
    }
    
	/**
	 * Reads an array of JVMs written by <code>persistJVMs</code>.
	 * @return the JVMs, or null if a class could not be found
	 */
	public static JVM[] loadPersistedJVMs(InputStream in) throws IOException {
	    // The stream is not closed here; the caller owns it.
	    ObjectInputStream objectInput = new ObjectInputStream(in);
		try {
			return (JVM[]) objectInput.readObject();
		} catch (ClassNotFoundException e) {
		    e.printStackTrace(); // TODO: handle this
		}
	    // Returns null when a stored class is missing, which callers must check before using the
	    // array.
	    return null;
	}

	/**
	 * Writes the array of JVMs to <code>out</code>.
	 */
	public static void persistJVMs(JVM[] jvms, OutputStream out) throws IOException {
		// Writes one array object; loadPersistedJVMs must read it back with classes of the same
		// serialVersionUID.
		ObjectOutputStream objectOutput = new ObjectOutputStream(out);
		objectOutput.writeObject(jvms);
	}
}
