package com.melsaro.opal.capture;

import com.melsaro.diagnostics.common.loader.LoaderNotInitializedException;
import com.melsaro.diagnostics.common.loader.ModuleClassLoader;
import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.loader.ModuleLoaderSingletonFactory;
import com.melsaro.diagnostics.common.logging.LogFactory;
import com.melsaro.diagnostics.common.logging.Logger;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

/**
 * Main entry point into the Probe.
 */
public final class JavaProbe {

	/** When set, the JavaProbe is in zero instrumentation mode. */
	private static volatile boolean inZeroMode = false;

	//the Instrumentation interface for the JVM.
	private static Instrumentation instHandle = null;
	
	/** 
	 * The time when the JavaProbe is first loaded in memory.
	 */
	public static final long startupTime = System.currentTimeMillis();
	
	public static Instrumentation getInstHandle()
	{
		return instHandle;
	}
	
	public static void setInstHandle(Instrumentation inst)
	{
		// Not volatile, so a handle set on one thread is not guaranteed to be visible on another
		// without other synchronization.
		instHandle = inst;
	}
	
	/**
	 * Put the JavaProbe in / take it out of zero instrumentation mode.
	 */
	public static void setInZeroMode(boolean zeroMode) {
		// The field is volatile, so a change here is seen at once by threads that call
		// isInZeroMode.
		inZeroMode = zeroMode;
	}

	/**
	 * Returns a boolean that indicates whether the JavaProbe is instrumenting 
	 * classes or not.
	 */
	public static boolean isInZeroMode() {
		return inZeroMode;
	}
	
	// Due to the singleFactory being instantiated on a different thread we determine if a different thread needs to sleep
	//or if it has already been initialized so we don't delay other threads which have already blocked on us
	private static Thread initializingThread;

	/** The Probe module loader factory. */
	private static final ModuleLoaderSingletonFactory singletonFactory = 
		new ModuleLoaderSingletonFactory("Mercury Java Probe", "lib/probe.jar");

	/**
	 * Zero until setProbeThreadDelay is called, which turns the extra sleep off.
	 */
	private static int probeDelayMs;
	
	// Used for filtering out problematic versions
	public static final String[] problematicJavaVersions = {"IBM Corporation1.8.0"};
	
	/**
	 * Records the calling thread as the initializing one, which is exempt from the delay in
	 * waitUntilFullyInitialized. A later call replaces both the thread and the delay.
	 */
	public static void setProbeThreadDelay(int probeThreadDelay) {
		initializingThread = Thread.currentThread();
		probeDelayMs = probeThreadDelay;
	}

	/**
	 * Get the ModuleLoader, or throw if the Probe is not started.
	 */
	public static ModuleLoader getModuleLoader()
	throws LoaderNotInitializedException {
		return singletonFactory.getModuleLoader();
	}
	
	/**
	 * Wait for the initialization of the Probe.
	 * 
	 * @see ModuleLoaderSingletonFactory#waitUntilInitialized()
	 */
	public static void waitUntilInitialized() {
		singletonFactory.waitUntilInitialized();
	}
	
	/**
	 * Waits for the module loader, then sleeps probeDelayMs more. A delay of zero or below skips
	 * the sleep entirely.
	 */
	public static void waitUntilFullyInitialized(){
		waitUntilInitialized();
		if (probeDelayMs > 0) {
			if (Thread.currentThread() != initializingThread) {
				try {
					// Only threads other than the one that called setProbeThreadDelay sleep, so
					// the initializing thread is never held back by its own delay. The interrupt
					// is swallowed and the wait just ends early.
					Thread.sleep(probeDelayMs);
				} catch (InterruptedException ie) {
				}
			}
		}
	}

	/**
	 * Get the 'capture' core module's install directory.
	 */
	public static File getInstallDir() {
		// Calls the factory directly, so unlike getModuleLoader no checked exception is declared
		// here.
		return singletonFactory.getModuleLoader().getInstallDir();
	}

	/**
	 * Get a configuration file within the 'capture' core module.
	 */
	public static File getConfigFile(String fileName) {
		return singletonFactory.getModuleLoader().getConfigFile(fileName);
	}

	/**
	 * Get the JavaProbe's log factory.
	 */
	public static LogFactory getLogFactory() {
		return singletonFactory.getModuleLoader().getLogFactory();
	}

	/**
	 * Get a Logger instance from the JavaProbe's log factory.
	 * 
	 * @see LogFactory#getLog(Object)
	 */
	public static Logger getLog(Object category) {
		return getLogFactory().getLog(category);
	}

	public static void main(String[] args) {
		boolean sleep = false;
		if (args.length > 0) {
			// Any argument other than "true" (case ignored) leaves sleep false, and the process
			// exits after loading.
			sleep = new Boolean(args[0]).booleanValue();
		}
		
		// This is just a simple and silly test to force the Loader jar to be loaded
		getModuleLoader();
		
		// With sleep true this loops forever, so the process stays alive for as long as the JVM
		// runs.
		while (sleep) {
			try {
				Thread.sleep(Long.MAX_VALUE);
			} catch (InterruptedException ex) {
				// Ignore;
			}
		}
	}
	
	public static boolean canInstrumentClassLoader(ClassLoader cl) {
		// Only a ModuleClassLoader can refuse instrumentation; every other loader, null included,
		// is reported as instrumentable.
		if ( cl instanceof ModuleClassLoader) {		
			return ((ModuleClassLoader)cl).canInstrument();
		}
		
		return true;
	}
	
	/**
	 * as stated in the name returns the (reasonably) guessed process id.
	 * @return process id or 0 if guessing is not reliable.
	 */
	public static int guessProcessId() {
		try{
			// On a matching vendor and version the MXBean is never queried, and 0 is returned
			// straight away.
			if ( isJavaVersionProblematic()){
				System.err.println("WARN JavaProbe [guessProcessId] Could not preform guessing of ProcessId, returning 0.");
				return 0;
			}else{
				RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
		        String nameOfRunningVM = runtimeMXBean.getName();
		        int p = nameOfRunningVM.indexOf('@');
		        // The runtime name is read as "pid@host". With no '@', indexOf gives -1, substring
		        // throws, and the catch returns 0.
		        String pid = nameOfRunningVM.substring(0, p);
		        return Integer.parseInt(pid);
			}
		}catch (Throwable t) {
			System.err.println("WARN JavaProbe [guessProcessId] Could not preform guessing of ProcessId, returning 0. "+ t.getMessage());
			return 0;
		}
	}

	public static boolean isJavaVersionProblematic() {
		boolean res  = false;
		StringBuilder sb = new StringBuilder();
		// Vendor and version are joined with no separator, so entries in problematicJavaVersions
		// must be written the same way. A missing property appends "null".
		sb.append(System.getProperty("java.vendor"));
		sb.append(System.getProperty("java.version"));
		String javaVersion = sb.toString();
		for( String ver : problematicJavaVersions){
			if ( ver.equals(javaVersion) ){
				res = true;
				break;
			}
		}
		return res;
	}
	

}
