package com.melsaro.opal.capture.jdk15.agent;

import com.melsaro.diagnostics.common.io.StreamCopier;
import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.opal.capture.JavaProbe;
import com.melsaro.opal.capture.inst.hook.URLClassLoaderHook;
import com.melsaro.opal.capture.proxy.IInstrumenter;
import com.melsaro.opal.capture.proxy.IReInstrumentControl;
import com.melsaro.opal.capture.proxy.InstrumenterProxy;
import com.melsaro.opal.capture.proxy.ProbeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Proxy;
import java.net.URLClassLoader;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * This class intercepts all classes and instruments them so that we can capture Java data.
 */
public class ProbeClassFileTransformer implements ClassFileTransformer, IReInstrumentControl {

	private static final boolean JREINSTRUMENTER_ENABLED = false;

	final Instrumentation jdk15inst;

	ProbeClassFileTransformer(Instrumentation inst) {
		// This is stored before the module loading below because patchClassLoaders and
		// patchStandardJREClasses need it to redefine classes.
		this.jdk15inst = inst;

		// We need to disable instrumentation here because the Module Loader
		// may load modules that defineClass, which would come back into here.
		long start = System.currentTimeMillis();
		// The module loader may define classes, which would re-enter transform; instrumentation
		// stays off only for the getModuleLoader call.
		InstrumenterProxy.disableInstrumentation(); // disable temporarily
		ModuleLoader loader = JavaProbe.getModuleLoader(); // get the modules loaded
		InstrumenterProxy.enableInstrumentation(); // enable ASAP
		long duration = System.currentTimeMillis() - start;
		JavaProbe.getLog("capture.inst").info("Probe loaded by -javaagent in " + duration + "ms");

		PropertiesUtil props = loader.getModule("inst").getModuleProperties();
		// By default we'll try to use JREinstrumenter. The user can force the probe to use the JVM instrument hooks.
		boolean useJVMhooks = props.getProperty("force.jvm.instrumentation.hooks", false);
		// This is set before usingJVMcallbacks is read at the end of this constructor and again in
		// premain.
		ProbeEnvironment.forceUseOfJVMInstrumentationHooks = useJVMhooks;

		IInstrumenter classInstrumenter = (IInstrumenter) loader.getComponentInstanceOfType(IInstrumenter.class);

		// Enable re-instrument capability if available
		if (jdk15inst.isRedefineClassesSupported()) { // I can re-instrument.
			// Re-instrumentation is offered to the instrumenter only when the JVM can redefine
			// classes.
			classInstrumenter.setReinstrumentControl(this);
			JavaProbe.getLog("capture.inst").info("Activated re-instrumentation");

			// Patch the base ClassLoader unless it is already patched
			// or the JVM hooks are forced.
			if ((ProbeEnvironment.classLoaderPatchLevel == 0) && !useJVMhooks) {
				// patchClassLoaders raises the level to 1 on success; level 2 only comes from the
				// JREinstrumenter check in premain.
				patchClassLoaders();
			}
			// The socket and file stream classes are patched whatever the ClassLoader patch level
			// is.
			patchStandardJREClasses(); // Needed regardless
		}
		// if re-instrument not supported
		else {
			if (ProbeEnvironment.classLoaderPatchLevel == 0) {
				// Without redefinition and without an instrumented ClassLoader, JVM callbacks are
				// the only way to instrument classes.
				ProbeEnvironment.forceUseOfJVMInstrumentationHooks = true;
				JavaProbe
						.getLog("capture")
						.warning(
								"JREinstrumenter has not been run or -Xbootclasspath is not set correctly, instrumentation capabilities are limited");
			}
			JavaProbe.getLog("capture.inst").warning("RedefineClasses not supported by JVM");
		}

		if (ProbeEnvironment.usingJVMcallbacks()) {
			JavaProbe.getLog("capture.inst").info("The probe will use JVM hooks to instrument classes");
		} else {
			JavaProbe.getLog("capture.inst").info("The probe will use ClassLoader hooks to instrument classes");
		}
	}

	/** Apply re-instrumentation to base ClassLoader */
	private void patchClassLoaders() {
		try {
			ClassLoader system = ClassLoader.getSystemClassLoader();
			// The bytes for ClassLoader are read through the system loader as a resource, not
			// taken from the loaded class.
			boolean patched = reinstrumentClass(system, ClassLoader.class);
			if (patched) {
				ProbeEnvironment.classLoaderPatchLevel = 1;
				// We patch java.lang.reflect.Proxy only if the CL is patched, 
				// otherwise it introduces an undefined hierarchy problem.
				reinstrumentClass(system, Proxy.class);
			}
		} catch (Exception e) {
			JavaProbe.getLog("capture.inst").severe("Exception while applying re-instrumentation: " + e, e);
		}
		if (ProbeEnvironment.classLoaderPatchLevel == 0) {
			JavaProbe.getLog("capture.inst").warning(
					"Failed to patch base ClassLoader, instrumentation capabilities are limited");
		}
	}

	/** List of standard JRE class names to be patched. */
	private static String strClassNameToPatch[ ] = { "java.net.SocketInputStream", "java.net.SocketOutputStream",
					"java.io.FileInputStream", "java.io.FileOutputStream" };

	/** Apply re-instrumentation to standard Java Runtime Environment classes */
	private void patchStandardJREClasses() {
		// Same class loader will be used to load classes
		ClassLoader system = ClassLoader.getSystemClassLoader();
		for (int m = 0; m < strClassNameToPatch.length; m++) {
			try {
				// Passing a null loader with initialize set to false looks the class up on the
				// boot loader without running its static initializer.
				Class c = Class.forName(strClassNameToPatch[m], false, (ClassLoader) null);
				// Pre-load the base class and patch it
				reinstrumentClass(system, c);
			} catch (Throwable tr) {
				tr.printStackTrace();
				JavaProbe.getLog("capture.inst").severe("Failure patching " + strClassNameToPatch[m], tr);
			}
		}
	}

	public byte[ ] transform(ClassLoader loader, String className, Class classBeingRedefined,
					ProtectionDomain protectionDomain, byte[ ] classfileBuffer) throws IllegalClassFormatException {

		// If classBeingRedefined is not null, then we know this transformer is being
		// asked to instrument a preloaded class.
		// If we are re-instrumenting using the InstrumentationPackage, we will re-instrument
		// using InstrumenterProxy.instrument and not rely on the following code. Therefore
		// we will always return null here.
		if (classBeingRedefined != null) {
			// Redefinitions are driven by instrumentAndReplace, which already passes instrumented
			// bytes, so returning null here leaves them unchanged.
			return null;
		}

		// This code will hook new ClassLoaders to we instrument them
		if ((loader instanceof URLClassLoader)
						&& JavaProbe.canInstrumentClassLoader(loader)) {
			// Every URLClassLoader that defines a class is hooked here, so that classes it loads
			// later can be instrumented.
			URLClassLoaderHook.hookURLClassLoader((URLClassLoader)loader);
		}

		// Test the class names to be instrumented
		if (loader == null) {

			// Boot classes are never instrumented here; they are only queued for the review
			// thread, and only when that test is enabled.
			if (checkBootClassSanityTest > 0) {
				if (!excludedBootClasses(className)) {
					// Keys are stored dot-separated, for example "a/b/C" becomes "a.b.C", and
					// reviewBootClasses uses them in that form.
					classToBytes.put(className.replace('/', '.'), classfileBuffer);
				}
			}
			return null;
		}

		// The first class from a non-boot loader starts the diagnostic threads; the flag is not
		// synchronized, so a race could start them twice.
		if (!haveLaunchedTests) {

			if (checkDeadLockSanityTest > 0) {
				checkForDeadlockThreads();
			}
			if (checkBootClassSanityTest > 0) {
				checkForBootClasses();
			}
			haveLaunchedTests = true;
		}

		// A null result tells the JVM to keep the original bytes.
		byte[ ] result = InstrumenterProxy.instrument(className, loader, classfileBuffer, 0, classfileBuffer.length,
						false, false);

		return (result);
	}

	public Object getReinstrumentHandle(Class currentClass, byte[ ] newBytes) {
		return new ClassDefinition(currentClass, newBytes);
	}

	/** Re-instrument all classes whose name is @param className */
	public Result rerunInstrumentation(String className) {
		int matchCount = 0;
		int instrCount = 0;
		Class[ ] classes = jdk15inst.getAllLoadedClasses();
		for (int k = 0; k < classes.length; k++) {
			Class c = classes[k];
			// Several loaders can each define a class with the same name, so every non-array match
			// is tried.
			if (!c.isArray() && c.getName().equals(className)) {
				matchCount++;
				ClassLoader cl = null;
				try {
					cl = c.getClassLoader();
				} catch (SecurityException se) {
					JavaProbe.getLog("capture")
									.warning("Could not get class loader while trying to re-instrument " + className);
					continue;
				}
				// Boot classes have a null loader and are never redefined through this path.
				if (cl != null && JavaProbe.canInstrumentClassLoader(cl)) {
					if (reinstrumentClass(cl, c)) { // Actually re-instrument this class
						instrCount++;
					}
				} else {
					JavaProbe.getLog("capture.inst").warning(
									"ClassLoader is "
													+ ((cl == null) ? "null"
																	: cl.toString()) + ", cannot re-instrument "
													+ className);
				}
			}
		}
		JavaProbe.getLog("capture.inst").info(
						"Redefined " + instrCount + "/" + matchCount + " class(es) for name " + className);
		// The instrumented count can be lower than the match count when loaders are refused or
		// there is nothing to instrument.
		return new Result(instrCount, matchCount);
	}

	/**
	 * @param cl
	 *            java.lang.ClassLoader
	 * @param c
	 *            A Class object
	 * @return true if the class was re-instrumented, false otherwise
	 */
	private boolean reinstrumentClass(ClassLoader cl, Class c) {
		// This code takes a Class "java.lang.ClassLoader" and rewrites it as "java/lang/ClassLoader"
		String jvmStyleName = c.getName().replace('.', '/');
		// The original bytes are read again from the loader, so instrumentation never stacks on
		// code that was already instrumented.
		InputStream is = cl.getResourceAsStream(jvmStyleName + ".class");
		if (is != null) { // If it worked we have a stream to get the bytecode for this class
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				StreamCopier.copy(is, baos, 4096); // We copy the class bytes into baos
				byte[ ] originalBytes = baos.toByteArray(); // This now has the unmodified bytes
				JavaProbe.getLog("capture.inst").debug(
								"About to re-instrument class " + c.getName() + " from " + cl);
				try {
					return instrumentAndReplace(cl, c, jvmStyleName, originalBytes, true);
				} catch (UnsupportedOperationException u) {
					JavaProbe.getLog("capture.inst").debug(
									"Unable to re-instrument class in restricted mode: " + c.getName()
													+ u.getMessage());
					// A restricted attempt that throws UnsupportedOperationException is retried
					// once in non-restricted mode.
					return instrumentAndReplace(cl, c, jvmStyleName, originalBytes, false);
				}
			} catch (Throwable t) {
				JavaProbe.getLog("capture.inst").warning("Exception while re-instrumenting " + jvmStyleName, t);
				return false;
			}

		} else {
			JavaProbe.getLog("capture.inst").warning(
							"Unable to get InputStream for " + c.getName() + " in "
											+ cl);
			return false;
		}
	}

	/**
	 * This actually replaces the class. It instruments the given unmodified bytecode and redefines the class with
	 * the result.
	 * 
	 * @param restrictedMode
	 *            If true, allow redefine only for classes in bootclasspath
	 * @return true if the class was redefined, false if there was nothing to instrument
	 * @throws UnsupportedOperationException
	 *             If instrumentation caused a security violation as settings do not allow it
	 */
	private boolean instrumentAndReplace(ClassLoader cl, Class c, String className, byte[ ] bytecode,
					boolean restrictedMode) throws ClassNotFoundException, IllegalClassFormatException,
					UnmodifiableClassException, UnsupportedOperationException {
		byte[ ] instrumentedBytes = InstrumenterProxy.instrument(className, cl, bytecode, 0, bytecode.length,
						restrictedMode, false);
		// A null result means there was nothing to change, and redefineClasses is skipped.
		if (instrumentedBytes != null) {
			JavaProbe.getLog("capture.inst").info(
							"Redefining (" + (restrictedMode ? "" : "non-") + "restricted) " + c.getName());
			ClassDefinition cd = new ClassDefinition(c, instrumentedBytes);
			jdk15inst.redefineClasses(new ClassDefinition[ ] { cd });
			return true;
		} else {
			JavaProbe.getLog("capture.inst").info(
							"Nothing to re-instrument in class " + c.getName() + " ("
											+ (restrictedMode ? "" : "non-") + "restricted)");
			return false;
		}
	}

	// #######################################
	// Code to check for deadlock conditions
	// #######################################
	public static boolean haveLaunchedTests = false;
	/**
	 * The value is in seconds; a value that is not a number throws NumberFormatException when this
	 * class initializes.
	 */
	public static int checkDeadLockSanityTest = System.getProperty("probeDeadlockSanityTest") != null ? Integer
					.parseInt(System.getProperty("probeDeadlockSanityTest")) : 0; // If > 0, a monitor thread will
																					// run every N seconds to print
																					// out deadlocked thread
																					// diagnostics.

	// #######################################
	// Code to check for Boot Class Loading
	// #######################################

	public static int checkBootClassSanityTest = System.getProperty("probeBootClassSanityTest") != null ? Integer
					.parseInt(System.getProperty("probeBootClassSanityTest")) : 0; // If > 0, the probe will run a thread
																					// every N seconds to reinstrument
																					// bootloaded classes.

	public static Hashtable classToBytes = new Hashtable();

	/**
	 * Method that will re-instrument the boot classes
	 */
	private static void reviewBootClasses() {
		String className = null;
		byte[ ] result = null;

		ArrayList keys = new ArrayList();

		// The keys are copied first because entries are removed while the list is walked.
		for (Enumeration enumeration = classToBytes.keys(); enumeration.hasMoreElements();) {
			keys.add((String)enumeration.nextElement());
		}

		for (int i = 0; i < keys.size(); i++) {
			className = (String)keys.get(i);

			byte[ ] classBytes = null;
			if ((classBytes = (byte[ ])classToBytes.get(className)) != null) {
				result = null;
				try {
					// The instrumented result is not used; each entry is removed whether or not
					// instrumenting it worked.
					result = InstrumenterProxy.instrument(className, ClassLoader.getSystemClassLoader(), classBytes, 0,
									classBytes.length, false, false);
				} catch (Exception e) {
					System.out.println("Crashing " + e.toString());
				}
				classToBytes.remove(className);
			}
		}
	}

	/**
	 * Method that allows to review the boot loaded classes.
	 */
	public static void checkForBootClasses() {
		Thread myThread = new Thread() {
			public void run() {

				// This loop never ends and relies on being a daemon thread, so it does not keep
				// the JVM alive.
				while (true) {

					// Wait a while, every N seconds to re-instrument classes.
					try {
						// Wait N seconds
						Thread.sleep(checkBootClassSanityTest * 1000);
					} catch (Exception e) {
					}

					// Check if we can re-instrument
					if (ProbeEnvironment.probeInitialized) {
						reviewBootClasses();
					}

				}
			}
		};
		myThread.setDaemon(true);
		myThread.start();
	}

	/**
	 * Name prefixes of boot classes that are not queued for review.
	 */
	String[ ] excludedBootClassNames = {"java/", "com/melsaro", "sun"};

	/**
	 * Returns true if the className starts with one of the excludedBootClassNames.
	 */
	public boolean excludedBootClasses(String className) {
		for (int i = 0; i < excludedBootClassNames.length; i++) {
			if (className.startsWith(excludedBootClassNames[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Ids of the deadlocked threads already reported.
	 */
	public static HashMap deadLockReportThread = new HashMap();

	/**
	 * Get the last stack routine caller
	 */
	public static String getLastStackRoutine(StackTraceElement[ ] TraceHandles) {
		// If null or empty, there is no stack trace
		if (TraceHandles == null || TraceHandles.length == 0) {
			return "No Stack Trace Available";
		}
		return getStackRoutine(TraceHandles[TraceHandles.length - 1]);
	}

	/**
	 * Get the current stack routine caller
	 */
	public static String getStackRoutine(StackTraceElement TraceHandle) {
		if (TraceHandle == null) {
			return "No Stack Trace Available";
		}
		String filename = TraceHandle.getFileName();
		String className = TraceHandle.getClassName();
		String methodName = TraceHandle.getMethodName();
		// This call has no effect on the result.
		TraceHandle.isNativeMethod();
		int line = TraceHandle.getLineNumber();

		// For example, Foo.bar in Foo.java at line 12 gives "Foo.bar,(Foo.java;12)".
		return className + "." + methodName + "," + "(" + filename + ";" + line + ")";
	}

	/**
	 * Returns thread information from a deadlocked thread.
	 */
	public static String getThreadLockInfo(ThreadMXBean ThreadHandle, long ThreadId) {

		// Integer.MAX_VALUE asks for the full stack depth.
		ThreadInfo thisThread = ThreadHandle.getThreadInfo(ThreadId, Integer.MAX_VALUE);

		StringBuffer DumpBuffer = new StringBuffer();

		StackTraceElement TraceHandle[ ] = thisThread.getStackTrace();

		DumpBuffer.append("\r\n\r\n*** Thread (" + thisThread.getThreadName() + ":" + thisThread.getThreadId() + ")");
		DumpBuffer.append(" is currently Deadlocked with another Thread...");
		DumpBuffer.append("\r\n\r\n  >>> Waiting for this lock: \r\n");

		// A negative owner id means no thread owns the lock, so the lock details are left out.
		if (thisThread.getLockOwnerId() >= 0) {
			DumpBuffer.append("\r\n    Lock Name " + thisThread.getLockName());
			DumpBuffer.append("\r\n    Lock Owner Id " + thisThread.getLockOwnerId());
			DumpBuffer.append("\r\n    Lock Owner Name " + thisThread.getLockOwnerName());
			DumpBuffer.append("\r\n    Wait Time " + thisThread.getWaitedTime());
			DumpBuffer.append("\r\n    Waiting here " + getLastStackRoutine(TraceHandle));
		}

		DumpBuffer.append("\r\n\r\n  >>> Current Stack: \r\n");

		for (int m = 0; m < TraceHandle.length; m++) {
			DumpBuffer.append("\r\n        " + getStackRoutine(TraceHandle[m]));
		}

		return DumpBuffer.toString();
	}

	/**
	 * Method that allows to find if there are deadlocks among threads, report only the new ones.
	 */
	public static void checkForDeadlockThreads() {
		Thread myThread = new Thread() {
			public void run() {

				ThreadMXBean threadBeanHandle = ManagementFactory.getThreadMXBean();
				long ThreadIds[ ];
				Long theId = null;
				int lastDeadCount = 0;

				while (true) {

					// Wait a while
					try { // Wait N seconds
						Thread.sleep(checkDeadLockSanityTest * 1000);
					} catch (Exception e) {
					}

					// Check for deadlocks
					ThreadIds = threadBeanHandle.findMonitorDeadlockedThreads();

					// The report runs only when the number of deadlocked threads changes; threads
					// seen before are skipped through deadLockReportThread.
					if (ThreadIds != null && ThreadIds.length != lastDeadCount) {
						// Report only new deadlocked threads
						for (int i = 0; i < ThreadIds.length; i++) {
							theId = new Long(ThreadIds[i]);

							if (deadLockReportThread.get(theId) == null) {
								JavaProbe.getLog("capture").info(
												"\nDEADLOCK THREAD: \n"
																+ getThreadLockInfo(threadBeanHandle, ThreadIds[i]));
								deadLockReportThread.put(new Long(ThreadIds[i]), new Long(ThreadIds[i])); // Don't
																											// report
																											// again
																											// this
																											// deadlock
																											// anymore.
							}
						}
						lastDeadCount = ThreadIds.length;
					}
				}
			}
		};
		myThread.setDaemon(true);
		myThread.start();
	}

}
