/*
 * Compiles a Groovy source file with a GroovyClassLoader whose parent is this class's loader. It
 * then creates an instance through the no-argument constructor and invokes its run method with no
 * arguments. main does this for the first command-line argument, prints the stack trace of any
 * failure, and does nothing when no argument is given.
 */
package com.melsaro.diagnostics.common.scripting.groovy;

import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyObject;

import java.io.File;
import java.io.IOException;

import org.codehaus.groovy.control.CompilationFailedException;

public class ScriptExec {

	public static void runscript(String name) throws CompilationFailedException, IOException,
			InstantiationException, IllegalAccessException {
		final ClassLoader parent = ScriptExec.class.getClassLoader();
		final GroovyClassLoader loader = new GroovyClassLoader(parent);
		final Class<?> groovyClass = loader.parseClass(new File(name));

		// let's call some method on an instance
		GroovyObject groovyObject = (GroovyObject) groovyClass.newInstance();
		Object[] args = {};
		groovyObject.invokeMethod("run", args);

	}

	public static void main(String[] args) {
		if (args.length > 0)
			try {
				runscript(args[0]);
			} catch (CompilationFailedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
	}
}
