/*
 * Agent entry point that registers a probe class-file transformer with the JVM and then hooks the
 * system class loaders; setup exceptions are printed, not rethrown.
 */
package com.melsaro.opal.capture.jdk15.agent;

import com.melsaro.opal.capture.inst.hook.URLClassLoaderHook;

import java.lang.instrument.Instrumentation;

public class InstrumentationAgent
{
	public static void premain( String agentArgs, Instrumentation inst )
	{
		try {
			ProbeClassFileTransformer transformer = new ProbeClassFileTransformer( inst );
			inst.addTransformer( transformer );
			URLClassLoaderHook.hookSystemClassLoaders();
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}
}
