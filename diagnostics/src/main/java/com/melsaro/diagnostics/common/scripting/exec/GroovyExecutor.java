/*
 * Runs a Groovy script in the calling thread through a GroovyScriptEngine that is cached per
 * script directory. start fills a Binding with the arguments, the environment entries, the
 * caller's objects and three script-visible properties: "out" and "err" writers that collect
 * lines, and a mutable exit code. run calls start, logs a summary when the script finishes and
 * marks completion. stop and terminate both interrupt the thread that is running the script.
 */
package com.melsaro.diagnostics.common.scripting.exec;

import com.melsaro.diagnostics.common.logging.Logger;

import groovy.lang.Binding;
import groovy.lang.Script;
import groovy.util.GroovyScriptEngine;
import groovy.util.ResourceException;
import groovy.util.ScriptException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class GroovyExecutor extends ScriptExecutor {
    
    private static final String OUTPUT = "out";
    private static final String ERRORS = "err";
    private static final String EXIT_CODE = "exitCode";

    /**
     * Shared by all instances and keyed by the directory path the Factory passes, so scripts in
     * the same directory reuse one engine.
     */
    private static Map<String,GroovyScriptEngine> gseMap =
            new ConcurrentHashMap<String,GroovyScriptEngine>();

    private final String scriptDir;
    private final String[] args;
    private final Map<String, String> envMods;
    private final Map<String,Object> objects;
    
    private GroovyScriptEngine gse = null;
    private Script script;
    private Thread thread;

    private StringListWriter output;
    private StringListWriter errors;
    /**
     * Starts at -1 (see ExitCode), so a script that never calls set reports -1, which
     * logPostScriptMessages treats as non-zero and logs.
     */
    private ExitCode exitCode = new ExitCode();
    
    /**
     * volatile so that callers on other threads, and stop, see the value written by the thread
     * executing run.
     */
    private volatile boolean hasCompleted = false;

    GroovyExecutor(String scriptDir, String scriptName, String[] args,
                   Map<String, String> envMods, Map<String,Object> objects, Logger logger) {
        super(scriptName, logger);
        this.scriptDir = scriptDir;
        this.args = args;
        this.envMods = envMods;
        this.objects = objects;
    }
    
    private final GroovyScriptEngine getGroovyScriptEngine(String scriptDir) throws IOException {
        
        // Assigns the instance field as well as returning it, so later calls on this instance skip
        // the map lookup.
        if ((gse = gseMap.get(scriptDir)) == null) {
            gse = new GroovyScriptEngine(new String[]{scriptDir});
            gseMap.put(scriptDir, gse);
        }
        
        return gse;
    }
    
    private final boolean start() {

        try {
            errors = new StringListWriter();
            output = new StringListWriter();
            PrintWriter err = new PrintWriter(errors);
            PrintWriter out = new PrintWriter(output);
            // Binding(String[]) exposes the arguments to the script as the variable args.
            Binding binding = new Binding(args);
            
            for (Map.Entry<String, String> entry : envMods.entrySet())
                binding.setVariable(entry.getKey(), entry.getValue());
            
            // Objects are set after the environment entries, so an object with the same name
            // replaces that environment value.
            for (Map.Entry<String, Object> object : objects.entrySet())
                binding.setVariable(object.getKey(), object.getValue());
            
            binding.setProperty(ERRORS, err);
            binding.setProperty(OUTPUT, out);
            binding.setProperty(EXIT_CODE, exitCode);
            
            if (gse == null)
               gse = getGroovyScriptEngine(scriptDir);
            
            // The engine may be shared with other instances for the same directory, so script
            // creation is serialised on it; only script.run executes outside the lock.
            synchronized (gse) {
                script = gse.createScript(scriptName, binding);
            }
            
            // Recorded just before script.run so stop can interrupt the script thread; a stop
            // before this point finds thread null and does nothing.
            thread = Thread.currentThread();
            script.run();
            return true;
        }
        catch (IOException ioe) { logException("IOException", ioe); }
        catch (ResourceException re) { logException("ResourceException", re); }
        catch (ScriptException se) { logException("ScriptException", se); }
        // After one of these exceptions has been recorded by logException, run skips the
        // post-script summary.
        return false;
    }
    
    /**
     * Implement the Runnable interface to perform async execution
     */

    public void run() {

        try {
            if (start()) {
                hasCompleted = true;
                logPostScriptMessages();
            }
        } catch(Exception ex) {
            // An interrupt that surfaces as InterruptedException counts as completion with exit
            // code 1 and is not stored as the exception.
            if (ex instanceof InterruptedException) {
                hasCompleted = true;
                exitCode.set(1);
                
            } else {
                exception = ex;
                logger.severe("Exception while processing: " + scriptName, ex);
            }
        }
        finally {
            // Still false only when start failed or a non-interrupt exception occurred. stop then
            // interrupts the recorded thread, which is this same thread, leaving its interrupt
            // flag set.
            if (hasCompleted == false) {
                stop();
           }
        }

        // Set on every path, so a caller polling hasCompleted sees true once run returns, even
        // after a failure.
        hasCompleted = true;
    }
    
    /**
     * Return the errors and output generated by the script execution.
     */

    @Override
    public List<String> getErrors() {
        
        // Before start creates the writers, callers get an empty list instead of null.
        return errors != null ? errors.getLines() : Collections.emptyList();
    }
    
    @Override
    public int getExitCode() { return exitCode.get(); }
    
    @Override
    public List<String> getOutput() {
        
        return output != null ? output.getLines() : Collections.emptyList();
    }
    
    @Override
    public String getScriptName() { return scriptName; }
    
    /**
     * Returns true if execution has completed. Also returns true if the execution completed
     * due to an exception.
     */

    @Override
    public boolean hasCompleted() { return hasCompleted; }
        
    /**
     * Stops execution by interrupting the executing thread, if it has not completed yet.
     */
    
    public void stop() {
        
        // Does nothing once the script has completed, before the thread is recorded, or when the
        // thread is already interrupted.
        if (hasCompleted == false && thread != null && thread.isInterrupted() == false) {
            thread.interrupt();
            Thread.yield();
        }
    }
    
    // Same as stop().
    @Override
    public void terminate() {

        stop();
    }
    
    /**
     * Mutable holder bound as exitCode so the script can call set; volatile because getExitCode
     * may read it from another thread.
     */
    public static class ExitCode {
        
        private volatile int exitCode;

        public ExitCode() { this.exitCode = -1; }

        public void set(int exitCode) { this.exitCode = exitCode; }
        public int  get() { return exitCode; }
        public String toString() { return Integer.toString(exitCode); }
    }
}
