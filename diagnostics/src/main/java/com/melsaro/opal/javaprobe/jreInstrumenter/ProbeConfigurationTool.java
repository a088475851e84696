package com.melsaro.opal.javaprobe.jreInstrumenter;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;

import javax.swing.JFrame;

/**
 * The model of our app, and its command-line entry point.
 */
public class ProbeConfigurationTool {

    /** Map of jvms we know about keyed on the Absolute JVM <code>File</code>. */ 
    Map knownJVMs = Collections.synchronizedMap(new LinkedHashMap());
    /** the home directory of this distribution.*/  
    File homeDir;
    
    
    /** Cached class object of this class. */
    private static Class probeConfigurationToolClass;
       
    /**
     * Persists our list of known JVMs and the instrumentation associated 
     * therewith to the <code>File</code> f. 
     */
    public void persistState(File f) throws IOException {
    	FileOutputStream out = new FileOutputStream(f);
    	// Grab the JVMs
    	JVM.persistJVMs((JVM[])knownJVMs.values().toArray(new JVM[0]), out);
    }
    
    /**
     * Loads persisted state of the files we know about.
     * 
     * @param f jreinstrumenter.persist located in the log directory of the probe home
     */
    public void loadPersistedState(File f) throws IOException {
        InputStream in = new FileInputStream(f);
		// loadPersistedJVMs returns null on a missing class, in which case nothing is loaded.
		JVM[] jvms = JVM.loadPersistedJVMs(in);
		if (jvms == null) {
			return;
		}
		for (int i = 0; i < jvms.length; i++) {
			JVM jvm = jvms[i];
			// Loaded entries replace any already known at the same location.
			knownJVMs.put(jvm.getLocation(), jvm);
		}
	}
    
    /**
     * Returns the <code>Map</code> of the <code>JVM</code> objects
     * we know about, keyed on their location.
     */
    public Map getKnownJVMs() {
        return knownJVMs;
    }

    /**
     * Scans for JVMs under <code>root</code>, remembers the new ones and
     * forwards the events to <code>scanningListener</code> if it is not null.
     */
    public void scanForJVMsUnder(File root, final JVMScanningListener scanningListener, boolean recursive) {
        // The wrapper records a JVM only when its location is not yet known, so repeat scans
        // forward each location to scanningListener at most once.
        JVM.scanForJVMs(root, new JVMScanningListener() {
            public void jvmFound(JVM jvm) {
                Object location = jvm.getLocation();
                // Lookup and put are separate calls on the synchronized map, so two scans at once
                // could both add the same location.
                if (ProbeConfigurationTool.this.knownJVMs.get(location) == null) {
                    ProbeConfigurationTool.this.knownJVMs.put(jvm.getLocation(), jvm);
                    if (scanningListener != null) {
                        scanningListener.jvmFound(jvm);
                    }
                }
            }

            public void scanningDirectory(File scannedDir) {
                if (scanningListener != null) {
                    scanningListener.scanningDirectory(scannedDir);
                }
            }

            public void scannedDirectory(File scannedDir) {
                if (scanningListener != null) {
                    scanningListener.scannedDirectory(scannedDir);
                }
            }
        }, recursive);
    }

  	/**
	 * This is the <code>main</code> point of execution. If any command line
	 * arguments are passed they are run as commands, otherwise a GUI is
	 * launched.
	 */
    public static void main(String[] args) {
        Properties properties = new Properties();
        try {
            // Caches the class object in a static field so later lookups, such as the version in
            // the window title, reuse it.
            ClassLoader cl =
                (probeConfigurationToolClass != null ? probeConfigurationToolClass : 
                    (probeConfigurationToolClass = loadClass("com.melsaro.opal.javaprobe.jreInstrumenter.ProbeConfigurationTool"))).getClassLoader();
            URL jreInstrumenterPropertiesResource = cl.getResource("jreinstrumenter.properties");
            if (jreInstrumenterPropertiesResource != null) {
                InputStream jreInstrumenterPropertiesStream = jreInstrumenterPropertiesResource.openStream();
                properties.load(jreInstrumenterPropertiesStream);
            }
            // Without probe.home the properties file is assumed two levels below the home, e.g.
            // HOME/classes/jreinstrumenter.properties gives HOME. This works only for a file: URL;
            // a resource inside a jar fails to convert.
            if (properties.getProperty("probe.home") == null && jreInstrumenterPropertiesResource != null) {
                try {
                    URI jreInstrumenterPropertiesResourceURI = new URI(jreInstrumenterPropertiesResource.toExternalForm());
                    File homeDir = new File(jreInstrumenterPropertiesResourceURI);
                    properties.setProperty("probe.home", homeDir.getParentFile().getParentFile().getAbsolutePath());
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    // Not a file: URI; the working directory fallback is used instead.
                }
            }
        } catch (IOException ioe) {
        }
        
      ProbeConfigurationTool pct = new ProbeConfigurationTool(properties);
      // Check to see if we have persistent JVM data
	  File persistence =
	      new File(pct.getProbeHomeDir(),
	          "log" + File.separator + "jreinstrumenter.persist");
      try {
	      if (persistence.exists()) {
	          pct.loadPersistedState(persistence);
	      }
      } catch (IOException e) {
	      e.printStackTrace(); // TODO: Handle this
      }
      // Add some default JVM possibilities
      pct.searchWellKnownLocations();
      // Persist at shutdown
      Runtime.getRuntime().addShutdownHook(new PersistStateHook(persistence, pct));

      // Check the command line for some hints
      if (args.length >= 1) {
          commandLineRun(pct, args);
        } else {
            // With no arguments and no display, usage is printed and the run exits with status 1.
            if (GraphicsEnvironment.isHeadless()) {
            usage();
            System.exit(1);
            }
            try {
	            JREInstrumenterPanel panel = new JREInstrumenterPanel(pct);
	            String version = 
                (probeConfigurationToolClass != null ? probeConfigurationToolClass : 
                   (probeConfigurationToolClass = loadClass("com.melsaro.opal.javaprobe.jreInstrumenter.ProbeConfigurationTool"))).getPackage().getImplementationVersion();
	            JFrame frame = new JFrame("Mercury JRE instrumentation tool (" + version + ")");
	            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                // Escape exits the whole program, which also runs the persistence hook.
                frame.addKeyListener(new KeyAdapter() {
                    public void keyPressed(KeyEvent e) {
                        if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
                            System.exit(0);
                    }   
                });
	            frame.getContentPane().setLayout(new BorderLayout());
	            frame.getContentPane().add(panel, BorderLayout.CENTER);
	            frame.setResizable(true);
	            frame.pack();
	            frame.show();
	            frame.toFront();
            } catch (NoClassDefFoundError ncdfe) {
                System.err.println("Cannot initialize graphical enviroment.");
                System.err.print("For Commandline ");
                usage();
            }
        }
  	}

	/**
	 * Scans some possible JVM locations that we do not know about yet.
	 */
	private void searchWellKnownLocations() {
		Collection wellKnownLocations = getWellKnownLocations();
		for (Iterator i = wellKnownLocations.iterator(); i.hasNext(); ) {
			File wellKnownLocation = (File) i.next();
			// Skips locations already known from persisted state; knownJVMs is keyed by File, so
			// paths must match exactly.
			if (knownJVMs.get(wellKnownLocation) != null) {
				continue; // We already know about this one
			}
			if (!wellKnownLocation.exists()) {
				continue; // Nothing to do
			}
			// Non-recursive: only the jre directory itself is checked.
			scanForJVMsUnder(wellKnownLocation, null, false);
		}
	}

	/** 
	 * This method is a very crude way of getting default directories to 
	 * search.
	 */
	private Collection getWellKnownLocations() {
	    // TODO: This is a very crude way for me to get some quickie usage for JDKs.
	    // TODO: This should be made more adaptable to the host system
		ArrayList jdkDirs = new ArrayList();
		findBeaJDKs(new File("c:\\bea"), jdkDirs);
		findBeaJDKs(new File("d:\\bea"), jdkDirs);
		return jdkDirs;
	}

	/**
	 * Adds the jre directories of the jdk and jrockit installations
	 * found directly under <code>f</code> to <code>jdkDirs</code>.
	 */
	private void findBeaJDKs(File f, ArrayList jdkDirs) {
		if (!f.exists()) {
			return;
		}
		FileFilter jdkFilter = new FileFilter() {
			public boolean accept(File pathname) {
				String name = pathname.getName();
				return name.startsWith("jdk")
					|| name.startsWith("jrockit");
			}
		};
		// Only direct children named jdk* or jrockit* count, and for each its jre subdirectory is
		// added whether or not it exists.
		File[] jdks = f.listFiles(jdkFilter);
		for (int i = 0; i < jdks.length; i++) {
			File jdk = new File(jdks[i], "jre");
			jdkDirs.add(jdk);
		}
	}


	private static void commandLineRun(ProbeConfigurationTool pct, String[] args) {
	    Iterator arguments = Arrays.asList(args).iterator();
	    boolean didSomething = false;
	    try {
	        while (arguments.hasNext()) {
	            String argument = (String) arguments.next();
	            if (
                argument.equalsIgnoreCase("-listvms")
                        || argument.equalsIgnoreCase("-l")) {
	                listVMs(pct);
	                didSomething = true;
	            } else if (
                 argument.equalsIgnoreCase("-addvms")
                        || argument.equalsIgnoreCase("-a")) {
	                // A flag missing its value makes next() throw NoSuchElementException, which
	                // prints usage and exits with 1.
	                String rootStr = (String) arguments.next();
	                scanVMs(rootStr, pct);
	                listVMs(pct);
	                didSomething = true;
	            } else if (
                    argument.equalsIgnoreCase("-instrument")
                            || argument.equalsIgnoreCase("-i")) {
	                String jvmLocation = (String) arguments.next();
	                
	                instrument(jvmLocation, pct, false);
	                listVMs(pct);
	                didSomething = true;
	            } else if (
                    argument.equalsIgnoreCase("-boot")
                        || argument.equalsIgnoreCase("-b")) {
                    String jvmLocation = (String) arguments.next();
                    instrument(jvmLocation, pct, true);
                    listVMs(pct);
                    didSomething = true;
                } 
	            else if (
                    argument.equalsIgnoreCase("-help")
                            || argument.equalsIgnoreCase("-h")) {
                        usage();
                        didSomething = true;
                }
	            
	        }
	    } catch (NoSuchElementException e1) {
	        usage();
	        System.exit(1);
	    }
	
	    // Exits with 0 when any command ran, else prints usage and exits with 1.
	    if (didSomething) {
	        System.exit(0);
	    } else {
	        usage();
	        System.exit(1);
	    }
	}

	/**
	 * Instrument the JVM in the specified jvmLocation.
	 */
	private static void instrument(String jvmLocation, ProbeConfigurationTool pct, boolean useBootDirectory) {
	    File jvmLocationDir = new File(jvmLocation).getAbsoluteFile();

	    if (!jvmLocationDir.exists()) {
	        System.out.println(jvmLocation + " does not exist.");
	        return;
	    }

		String[] fileList = jvmLocationDir.list();
		if (fileList != null) {
		    for (int i = 0; i < fileList.length; ++i) {
		        // If the given directory has a child named jre in any case, that child is used, so
		        // both a JDK home and its jre can be passed.
		        if (fileList[i].equalsIgnoreCase("jre")) {
		            jvmLocationDir = new File(jvmLocationDir, fileList[i]);
		        }
		    }
		}
	    
	    pct.scanForJVMsUnder(jvmLocationDir, null, false);
	    Map jvms = pct.getKnownJVMs();
	    // The key is an absolute File, which matches only when the scan stored the same absolute
	    // path.
	    JVM jvm = (JVM) jvms.get(jvmLocationDir);
	    if (jvm == null) {
	        System.out.println(
			"Cannot find a JVM at the specified location: " + jvmLocation);
	        System.out.println("Make sure the path contains the jre directory");
	        return;
	    }
		String warning = jvm.getWarning();
		if (warning != null) {
			System.out.println(warning + "\n");
		}
	    jvm.instrument(useBootDirectory);
	    // Prints the suggested JVM options on one line separated by spaces, ready to paste into a
	    // launch command.
	    List jvmArguments = jvm.getCommandLineArguments(pct.getProbeHomeDir());
	    Iterator jvmArgumentsIterator = jvmArguments.iterator();
	    if (jvmArgumentsIterator.hasNext()) {
	        System.out.print(jvmArgumentsIterator.next());
	    }
	    for (; jvmArgumentsIterator.hasNext(); ) {
	        System.out.print(' ');
	        System.out.print(jvmArgumentsIterator.next());
	    }
	    System.out.println();
	}

	/** scans for the VMs under the given string root directory. */
	private static void scanVMs(String rootStr, ProbeConfigurationTool pct) {
	    File root = new File(rootStr);
	    pct.scanForJVMsUnder(root, null, true);
	}

	/** list out the VMs that are in the probe configuration tools store*/
	private static void listVMs(ProbeConfigurationTool pct) {
	    Map jvms = pct.getKnownJVMs();
	    for (Iterator i = jvms.values().iterator(); i.hasNext(); ) {
	        System.out.println(i.next());
	    }
	}

	/** Print a quick usage statement for the application. */
	private static void usage() {
	    System.err.println("Usage:");
	    System.err.println("   jreinstrumenter -a DIR                 look for JVMs below directory 'DIR'");
	    System.err.println("   jreinstrumenter -l                     display list of known JVMs");
	    System.err.println("   jreinstrumenter -i JVM_DIR             instrument the JVM in 'JVM_DIR'");
	    System.err.println("   jreinstrumenter -b JVM_DIR             instrument the JVM in 'JVM_DIR' and put the ClassLoader in classes/boot");
	}

	/** Get the directory location property  */
	public File getProbeHomeDir() {
	    return homeDir;
	}

		
	/**
	 * Turns a missing class into NoClassDefFoundError, which the GUI branch of main catches.
	 */
	static Class loadClass(String className) {
	    try {
	        return Class.forName(className);
	    } catch (ClassNotFoundException e) {
	        throw new NoClassDefFoundError(e.getMessage());
	    }
	}

    /**
     * Initialize the tool by setting probe home dir etc. 
     * @param properties this is generally the jreinstrumenter.properties
     * but could be another properties file for non-default behavior.
     */
	ProbeConfigurationTool(Properties properties) {
	    // Determine the home directory
	    String probeHome = properties.getProperty("probe.home");
	    if (probeHome != null) {
	        homeDir = new File(probeHome);
	    } else {
	        // Without probe.home the home is the parent of the working directory, so the tool is
	        // expected to start from a HOME subdirectory such as bin.
	        homeDir = new File(System.getProperty("user.dir")).getParentFile();
	    }
	    // Every JVM instruments under HOME/classes; this static must be set before any instrument
	    // call.
	    JVM.setInstrumentationDir(new File(homeDir, "classes"));
	}

}
