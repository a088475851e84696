/*
 * Runs a script file as an operating-system process in the script directory and collects its
 * stdout and stderr. createProcessBuilder chooses the command line. On Windows, .cmd/.bat,
 * .js/.vbs and .ps1 files get a fixed interpreter; any other script is started directly or through
 * the interpreter named on its "#!" line. run starts the process once, closes its stdin, then
 * reads both streams until the process has exited or a stream reports an error, polling exitValue
 * at a growing interval. stop destroys the process, and terminate also interrupts the thread
 * executing run.
 */
package com.melsaro.diagnostics.common.scripting.exec;

import com.melsaro.diagnostics.common.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class ProcessExecutor extends ScriptExecutor {
    
    /**
     * Read once when the class loads; a prefix of "Windows" selects the Windows command forms and
     * allows drive-letter interpreters in getShell.
     */
    private static final String OS_NAME = System.getProperty("os.name");

    private final File scriptDir;
    private final String scriptExt;
    private final String[] args;
    private final Map<String, String> envMods;
    
    private Process process;
    private Thread thread;
    private StreamBuffer stdout;
    private StreamBuffer stderr;
    
    private volatile int exitCode = -1;
    private volatile boolean destroyed = false;
    /**
     * These three fields are written by the thread executing run and read by other threads through
     * the getters, stop and terminate.
     */
    private volatile boolean hasCompleted = false;

    ProcessExecutor(File scriptDir, String scriptName, String scriptExt, String[] args,
                    Map<String, String> envMods, Logger logger) {

        super(scriptName, logger);
        this.scriptDir = scriptDir;
        this.scriptExt = scriptExt;
        this.args = args;
        this.envMods = envMods;
    }
    
    private ProcessBuilder createProcessBuilder() throws IOException {
        
        File scriptFile = new File(scriptDir, scriptName);
        String scriptPath = getScriptPath(scriptFile);
        ProcessBuilder pb = null;
        
        if (OS_NAME.startsWith("Windows"))
            pb = createWindowsScriptProcessBuilder(scriptPath);
        
        // Reached on non-Windows systems and for Windows scripts whose extension has no fixed
        // interpreter.
        if (pb == null) {
            // The command is the optional shell, the script name, then the arguments; a file
            // starting "#!/bin/sh" run with argument "a" gives "/bin/sh", "check.sh", "a".
            List<String> command = new ArrayList<String>(args.length + 2);
            String shell = getShell(scriptFile);
            
            if (shell != null)
                command.add(shell);
            
            // The bare name resolves because start sets the working directory to scriptDir and
            // prependPathWithDot puts "." first on the path.
            command.add(scriptName);
            Collections.addAll(command, args);
            pb = new ProcessBuilder(command);
            Map<String, String> env = pb.environment();
            prependPathWithDot(env);
            env.putAll(envMods);
        }
        
        return pb;
    }
    
    private ProcessBuilder createWindowsScriptProcessBuilder(String scriptPath) {
        
        List<String> command;
        
        // cmd.exe /D skips AutoRun commands and /C runs the script and then exits; the name is
        // found through the working directory.
        if (scriptExt.equals(".cmd") || scriptExt.equals(".bat")) {
            command = new ArrayList<String>(args.length + 5);
            command.add("cmd.exe");
            command.add("/D");
            command.add("/C");
            command.add(scriptName);
        } else if (scriptExt.equals(".js") || scriptExt.equals(".vbs")) {
            command = new ArrayList<String>(args.length + 4);
            command.add("cscript.exe");
            command.add("//Nologo");
            command.add(scriptPath);
        } else if (scriptExt.equals(".ps1")) {
            // PowerShell starts without a banner, prompts or profile scripts, writes text output,
            // and -File runs the script at the given path.
            command = new ArrayList<String>(args.length + 9);
            command.add("PowerShell.exe");
            command.add("-NoLogo");
            command.add("-NonInteractive");
            command.add("-NoProfile");
            command.add("-OutputFormat");
            command.add("Text");
            command.add("-File");
            command.add(scriptPath);
        } else
            return null;
        
        Collections.addAll(command, args);
        ProcessBuilder pb = new ProcessBuilder(command);
        Map<String, String> env = pb.environment();
        // Windows scripts get system-root directories ahead of "." on the path, instead of the
        // plain "." prefix used by prependPathWithDot.
        moveSystemRootDirsToTheFrontOfThePath(env);
        env.putAll(envMods);
        
        return pb;
    }
    
    /**
     * Rebuilds the path as: entries under the system root (compared ignoring case), then ".", then
     * the other entries in their original order. With SystemRoot "C:\Windows" and Path
     * "D:\tools;C:\Windows\system32" it becomes "C:\Windows\system32;.;D:\tools". Both a path
     * variable and a system-root variable must be present in one of the spellings checked.
     */
    private static void moveSystemRootDirsToTheFrontOfThePath(Map<String, String> env) {

        String pathName = "PATH";
        String path = env.get("PATH");
        String systemRoot = env.get("SystemRoot");
        
        // Tries "PATH" first and then "Path", and writes the result back under whichever name was
        // found.
        if (path == null) {
            pathName = "Path";
            path = env.get("Path");
        }
        if (systemRoot == null)
            systemRoot = env.get("SYSTEMROOT");
        
        systemRoot = systemRoot.toLowerCase();
        String[] pathParts = path.split(File.pathSeparator);
        List<String> all = new ArrayList<String>(pathParts.length + 1);
        List<String> back = new ArrayList<String>(pathParts.length);
        // len sums each entry plus one separator to size the buffer; the extra 5 leaves room for
        // "." and its separator.
        int len = 0;
        
        for (String part : pathParts) {
            (part.toLowerCase().startsWith(systemRoot) ? all : back).add(part);
            len += part.length() + 1;
        }
        
        all.add(".");
        all.addAll(back);
        StringBuilder buf = new StringBuilder(len + 5);
        boolean first = true;
        
        for (String part : all) {
            if (first == false)
                buf.append(File.pathSeparatorChar);
            else 
                first = false;
            buf.append(part);
        }
        
        env.put(pathName, buf.toString());
    }
    
    /**
     * The canonical form resolves "." and ".." parts; if it cannot be computed, the absolute path
     * is used instead.
     */
    private static String getScriptPath(File scriptFile) {
        try {
            return scriptFile.getCanonicalPath();
        } catch (IOException ioe) {
            return scriptFile.getAbsolutePath();
        }
    }
    
    /**
     * Returns the rest of the first line after "#!", trimmed, with any arguments kept in the same
     * string. It returns null when the file does not start with "#!" or the interpreter is not
     * absolute: "/" is accepted on any system, a letter followed by ":" only on Windows. One space
     * after "#!" is skipped, so "#! /usr/bin/env python" gives "/usr/bin/env python". A missing
     * file throws FileNotFoundException.
     */
    private static String getShell(File scriptFile) throws IOException {
        
        FileInputStream input = new FileInputStream(scriptFile);
       
        try {
            if (input.read() != '#' || input.read() != '!')
                return null;
            
            int ch = input.read();
            
            if (ch == ' ') 
                ch = input.read();
            
            if (ch != '/' && (OS_NAME.startsWith("Windows") == false || Character.isLetter(ch) == false))
                return null;
            
            int nextCh = input.read();
            
            // After "/" any character may follow; after a drive letter it must be ":", so
            // "#!C:\Perl\bin\perl.exe" gives "C:\Perl\bin\perl.exe".
            if (ch != '/' && nextCh != ':') 
                return null;
            
            StringBuilder buf = new StringBuilder();
            
            buf.append((char)ch).append((char)nextCh);
            
            for (ch = input.read();
                ch != '\n' && ch != '\r' && ch != -1;
                ch = input.read()) {
                
                buf.append((char)ch);
            }
            
            return buf.toString().trim();
        } finally {
            input.close();
        }
    }
    
    /**
     * Only the first name found is changed, "PATH" before "Path"; with neither present the
     * environment is left as it is. On a Unix-like system "/usr/bin" becomes ".:/usr/bin".
     */
    private void prependPathWithDot(Map<String, String> env) {
        
        for (String pathName : new String[] { "PATH", "Path" }) {
            String path = env.get(pathName);
            
            if (path != null) {
                env.put(pathName, "." + File.pathSeparatorChar + path);
                break;
            }
        }
    }
    
    /**
     * The null check is repeated inside the lock, so concurrent calls start at most one process.
     * Failures are logged through logException, leaving process null and the result false.
     */
    private boolean start() {

        if (process == null) {
            synchronized (this) {
                try {
                    if (process == null) {
                        ProcessBuilder pb = createProcessBuilder();
                        // The working directory must be the script directory, since the bare
                        // script names and "." on the path are resolved against it.
                        pb.directory(scriptDir);
                        // Recorded before the process starts so terminate can interrupt this
                        // thread.
                        thread = Thread.currentThread();
                        process = pb.start();
                    }
                }
                catch (FileNotFoundException fnfe) { logException("FileNotFoundException", fnfe); }
                catch (IOException ioe) { logException("IOException", ioe); }
                catch (SecurityException se) { logException("SecurityException", se); }
            }
         }
         
         return process != null;
    }
    
    /**
     * Implements the Runnable interface to read the process's stdout and stderr buffers
     */

    public void run() {

        try {
            if (start()) {
                stderr = new StreamBuffer(scriptName, "stderr", process.getErrorStream(), logger);
                stdout = new StreamBuffer(scriptName, "stdout", process.getInputStream(), logger);
                // Closing stdin means a script that reads input sees end of stream at once instead
                // of waiting.
                process.getOutputStream().close();
                
                try {
                    // Stays -1 unless processHasCompleted obtains a real exit value.
                    exitCode = -1;

                    while (processHasCompleted() == false &&
                           (stderr.error() || stdout.error()) == false) {
                    
                        stderr.readInput();
                        stdout.readInput();
                    }
                } finally {
                    // The buffers are closed even when the loop throws, for example an
                    // InterruptedException from the sleep after terminate.
                    stderr.close();
                    stdout.close();
                }

                logPostScriptMessages();
            }
        }
        catch(Exception ex) {
            exception = ex;
            logger.severe("Exception while processing: " + scriptName, ex);
        }
        finally {
            // False when the loop ended on a stream error or an exception, so the process is
            // destroyed rather than left running.
            if (hasCompleted == false)
                stop();
            
        }

        hasCompleted = true;
    }

    /**
     * Exit polling state. lastExitCheckTime of 0 makes the first check immediate; each check that
     * finds the process still running adds 100 ms, from 100 up to 1000, and waits in between sleep
     * checkInterval/10 ms, 10 to 100 ms.
     */
    private long checkInterval = 100;
    private long lastExitCheckTime = 0;

    /**
     * Exit is checked only while neither stream has data ready, so pending output is read before
     * completion is recognised.
     */
    private boolean processHasCompleted() throws InterruptedException {
        
        if (stderr.ready() == false && stdout.ready() == false) {
            long now = System.currentTimeMillis();
            
            if (now - lastExitCheckTime < checkInterval) {
                Thread.sleep(checkInterval / 10);
                return false;
            }
            
            try {
                // exitValue throws IllegalThreadStateException while the process is still running,
                // which the catch below treats as "not yet".
                exitCode = process.exitValue();
                hasCompleted = true;
                return true;
            }
            catch (IllegalThreadStateException itse) {
                lastExitCheckTime = System.currentTimeMillis();
                
                if (checkInterval < 1000)
                    checkInterval += 100;
            }
        }
        
        return false;
    }
    
    /**
     * Return the errors and output generated by the script execution.
     */
    @Override
    public List<String> getErrors() {
        
        return stderr != null ? stderr.getLines() : Collections.<String>emptyList();
    }
    
    @Override
    public int getExitCode() { return exitCode == 143 ? 1 : exitCode; }
    
    @Override
    public List<String> getOutput() {
        
        return stdout != null ? stdout.getLines() : Collections.<String>emptyList();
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
     * Stops execution by destroying the process. Does *not* interrupt the executing thread.
     */
    
    public void stop() {

        // Checking again inside the lock ensures the process is destroyed at most once even if
        // stop is called from several threads.
        if (destroyed == false && process != null) {
            // Guard against the chance that start fails.
               
            synchronized (this) {
                if (destroyed == false && process != null) {
                    process.destroy();
                    destroyed = true;
                }
            }

            Thread.yield();
        }
    }
    
    @Override
    public void terminate() {

        stop();
        
        // Interrupting wakes the run thread from its polling sleep; run then stores the
        // InterruptedException as the exception and logs it as severe.
        if (hasCompleted == false && thread != null && thread.isInterrupted() == false) {
        
            thread.interrupt();
            Thread.yield();
        }
    }
}
