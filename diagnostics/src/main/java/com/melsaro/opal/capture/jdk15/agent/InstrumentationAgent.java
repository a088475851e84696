package com.melsaro.opal.capture.jdk15.agent;

import com.melsaro.diagnostics.common.bootstrap.InstallUtil;
import com.melsaro.opal.capture.JavaProbe;
import com.melsaro.opal.capture.inst.hook.URLClassLoaderHook;
import com.melsaro.opal.capture.proxy.ProbeEnvironment;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;

/**
 * This class is the entry point when the probe is started using -javaagent parameter in java comand line
 */
public class InstrumentationAgent {

	private static Instrumentation instHandle = null;

	// This is used to make sure that multiple copies of the probe are not run in the same JVM.
	// There could be multiple copies if there are duplicate -javaagent options. The JVM continues
	// and nothing alerts the user.
	private static ProbeClassFileTransformer transformer = null;

	/**
	 * A second premain call in the same JVM finds the transformer already set, logs a warning and
	 * returns, so only the first -javaagent copy installs hooks.
	 */
	public static void premain(String agentArgs, Instrumentation inst) {
		if (transformer != null) {
			JavaProbe.getLog(InstrumentationAgent.class)
					.warning(
							"There must be duplicate -javaagent options of the probeagent.jar in your Java commandline to start the probe.");
			return;
		}

		try {

			// Determine if the classloader instrumentation was completed. 
			if (!isClassLoaderFullyInstrumented()) {
				// A level of 0 means ClassLoader lacks the merc_ methods, which lets the
				// transformer constructor try to patch it by redefinition.
				ProbeEnvironment.classLoaderPatchLevel = 0;
			}
			// Set isProbe to true so that we don't instrument anything that
			// has to do with merc_
			InstallUtil.isProbe.set(Boolean.TRUE);

			// Create the transformer
			transformer = new ProbeClassFileTransformer(inst);

			// If the user asked us to use inst hooks we do it here
			if (ProbeEnvironment.usingJVMcallbacks()) {
				// The transformer is registered only when JVM callbacks are in use; otherwise
				// classes are instrumented through the ClassLoader hooks.
				inst.addTransformer(transformer);
			}

			// If we are using JVM hooks, or the ClassLoader is not fully patched,
			// then we'll instrument the system classloaders
			if (ProbeEnvironment.usingJVMcallbacks() || (ProbeEnvironment.classLoaderPatchLevel != 2)) {
				// We instrument any URLClassLoader that may be in the JVM
				URLClassLoaderHook.hookSystemClassLoaders();
			}

			// Put our instrumentation into the probe
			instHandle = inst;
			// This runs last, so if any earlier step throws, neither handle is published and
			// getInstHandle keeps returning null.
			JavaProbe.setInstHandle(inst);
		} catch (Exception e) {
			// Failures are only printed, so the JVM carries on starting the application without
			// the probe.
			e.printStackTrace();
		}
	}

	/**
	 * Return the instrumentation handle that allows the probe to instrument classes.
	 */
	public static Instrumentation getInstHandle() {
		// This is null until premain has finished without an exception.
		return (instHandle);
	}

	/**
	 * Checks whether ClassLoader carries both the merc_defineClass and merc_loadClass methods added by
	 * JREinstrumenter.
	 */
	private static boolean isClassLoaderFullyInstrumented() {
		// Verify that we must come from a JREinstrumenter bootclasspath
		Class classLoaderClass = ClassLoader.class;
		// Only methods declared on ClassLoader itself are checked, not inherited ones.
		Method[] methods = classLoaderClass.getDeclaredMethods();
		boolean found_defineClass = false;
		boolean found_loadClass = false;
		for (int i = 0; i < methods.length; i++) {
			String name = methods[i].getName();
			// Both prefixes must be seen, in any order, before the loop returns true; finding only
			// one of them still gives false.
			if (name.startsWith("merc_defineClass")) {
				found_defineClass = true;
			} else if (name.startsWith("merc_loadClass")) {
				found_loadClass = true;
			}
			if (found_defineClass && found_loadClass) {
				return true;
			}
		}
		return false;
	}
}
