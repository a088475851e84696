package com.melsaro.diagnostics.common.scripting.groovy;

import com.melsaro.diagnostics.common.logging.Loggers;

import groovy.lang.Binding;
import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyObject;
import groovy.util.GroovyScriptEngine;
import groovy.util.ResourceConnector;
import groovy.util.ResourceException;
import groovy.util.ScriptException;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.groovy.control.CompilationFailedException;

/**
 * Runs Groovy scripts with a shared binding that is first initialised by a framework script. The result and error
 * lists of the last execution are read back from the binding.
 */
public class FrameworkExec {

	/**
	 * The same binding is reused across all executions, so properties set earlier stay visible to
	 * later scripts.
	 */
	final Binding binding = new Binding();
	final String[] roots;

	public FrameworkExec(String frameworkScript, String[] roots) throws CompilationFailedException, IOException,
			InstantiationException, IllegalAccessException {
		this.roots = roots;
		final ClassLoader parent = this.getClass().getClassLoader();
		final GroovyClassLoader loader = new GroovyClassLoader(parent);
		final Class<?> groovyClass = loader.parseClass(new File(frameworkScript));

		// let the framework script initialise the binding
		GroovyObject groovyObject = (GroovyObject) groovyClass.newInstance();
		Object[] args = { binding };
		// The framework script must define init taking the binding. It runs once, before any
		// execute call.
		groovyObject.invokeMethod("init", args);
	}

	/**
	 * Prepare a property for transfer to the script.
	 * 
	 * @param name
	 *            Name of the property.
	 * @param value
	 *            Value of the property.
	 */
	public void setProperty(String name, Object value) {
		binding.setProperty(name, value);
	}

	/**
	 * Execute a script.
	 * 
	 * @param scriptName
	 *            Name of the script.
	 */
	public void execute(String scriptName) throws IOException, MalformedURLException {
		// Fresh lists on each run, so getResult and getErrors reflect only the latest execution.
		binding.setProperty("errors", new ArrayList<String>());
		binding.setProperty("result", new ArrayList<String>());
		GroovyScriptEngine gse = null;
		if (roots != null && roots.length > 0)
			gse = new GroovyScriptEngine(roots);
		else {
			// Without roots, script names are resolved as absolute file paths through a file URL.
			final ResourceConnector rc = new ResourceConnector() {

				public URLConnection getResourceConnection(String arg) throws ResourceException {
					URL u;
					try {
						u = new URL("file:///" + arg);
						return u.openConnection();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// A failed connection yields null here instead of a ResourceException.
					return null;
				}
			};
			gse = new GroovyScriptEngine(rc);
		}
		try {
			// Missing or failing scripts are logged, not thrown, so callers must inspect getErrors
			// or getResult.
			gse.run(scriptName, binding);
		} catch (ResourceException e) {
			Loggers.MEDIATOR.severe("Can't find script " + scriptName, e);
			getErrors().add("Can't find script " + scriptName + ": " + e.getMessage());
		} catch (ScriptException e) {
			Loggers.MEDIATOR.severe("Unable to execute script " + scriptName, e);
			getErrors().add("Unable to execute script " + scriptName + ": " + e.getMessage());
		}
	}

	public List<String> getResult() {
		// The cast is unchecked. A script that replaces "result" with a non-list value fails here
		// with ClassCastException.
		return (List<String>) binding.getProperty("result");
	}

	public List<String> getErrors() {
		return (List<String>) binding.getProperty("errors");
	}

}
