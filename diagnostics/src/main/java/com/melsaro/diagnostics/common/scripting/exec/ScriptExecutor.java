/*
 * Defines the common executor API and a Factory that chooses an executor from a command string.
 * Factory.create splits the string on spaces and checks the directory and file. It then returns a
 * GroovyExecutor for ".groovy", a ProcessExecutor for other extensions, or a DummyExecutor when
 * the input is empty, a check fails or construction throws. Subclasses run the script in run,
 * record failures through logException, and call logPostScriptMessages afterwards, which reads
 * back getExitCode, getErrors and getOutput to build one log entry.
 */
package com.melsaro.diagnostics.common.scripting.exec;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.util.StringHelper;

import java.io.File;
import java.util.List;
import java.util.Map;

public abstract class ScriptExecutor implements Runnable {
    
    protected final String scriptName;
    protected final Logger logger;
    /**
     * Set by logException or by a subclass's run when execution fails; it stays null otherwise.
     */
    protected Exception exception = null;

    public abstract List<String> getErrors();
    public abstract int getExitCode();
    public abstract List<String> getOutput();
    public abstract String getScriptName();
    public abstract boolean hasCompleted();
    public abstract void stop();
    public abstract void terminate();
    
    protected ScriptExecutor(String scriptName, Logger logger) {
        
        this.scriptName = scriptName;
        this.logger = logger;
    }
    
    public Exception getException() { return exception; }
    
    /**
     * Records the exception for getException() and reports it on stderr and in the log.
     */
    protected final void logException(String exName, Exception ex) {
        
        exception = ex;
        String errorMessage = "Attempting to execute '" + scriptName + "' resulted in " + exName + ": " +
                              ex.getMessage() + '.';
        
        // Standard output is flushed first so the error line follows any output already written.
        System.out.flush();
        System.err.println(errorMessage);
        logger.warning(errorMessage, ex);
    }

    /**
     * Logs nothing when debug is off, the exit code is 0 and stderr is empty. Otherwise it logs
     * the exit code plus stderr as a warning, or adds stdout and logs at debug level when debug is
     * on. For example, exit code 0 with one stderr line and debug off gives a warning containing
     * that line.
     */
    protected final void logPostScriptMessages() {
        
        StringBuilder buf = new StringBuilder();

        // level 5 is the debug level
        boolean debug = logger.isEnabledFor(5);
        int exitCode = getExitCode();
        List<String> stderrLines = getErrors();

        if (debug || exitCode != 0 || stderrLines.isEmpty() == false) {
            buf.append("Script '").append(scriptName);
            buf.append("' exit code: ").append(getExitCode());
            
            if (exitCode != 0 || stderrLines.isEmpty() == false) {
                buf.append("\nScript Stderr:");

                appendFirstAndLast15(buf, stderrLines);
            }
            
            if (debug == false)
                logger.warning(buf.toString());
            else {
                List<String> stdoutLines = getOutput();
                
                if (stdoutLines.isEmpty() == false) {
                    buf.append("\nScript Stdout:");
                    
                    appendFirstAndLast15(buf, stdoutLines);
                }

                logger.debug(buf.toString());
            }
        }
    }
    
    private static void appendFirstAndLast15(StringBuilder buf, List<String> lines) {

        if (lines.size() <= 30) {
            for (String line : lines)
                buf.append("\n    ").append(line);
        } else {
            int upper = lines.size() - 15;
            int i = 0;
            
            for (String line : lines) {
                if (i < 15 || upper <= i)
                    buf.append("\n    ").append(line);

                if (i++ == 15)
                    buf.append("\n    ").append("...");
            }
        }
    }
    
    public static final class Factory {
        
        public static ScriptExecutor create(File scriptDir, String scriptNameAndArgs,
                                            Map<String, String> envMods,
                                            Map<String,Object> objects,
                                            Logger logger) {
            
            // Every path in create returns a new object, so callers always receive an executor and
            // learn of problems from the log or from its results.
            if (StringHelper.isEmpty(scriptNameAndArgs)) {
                logger.warning("Script name is null or empty!");
                return new DummyExecutor("empty-script-name");
            }
            
            // Splitting on single spaces turns "check.sh a  b" into the arguments "a", "", "b",
            // and quoting does not group words.
            String[]  nameAndArgs = scriptNameAndArgs.split(" ");
            String scriptName = nameAndArgs[0];
            
            if (scriptDir.isDirectory() == false) {
                String msg = "Script directory '" + scriptDir + "' does not exist or is not a directory!";
                System.err.println(msg);
                logger.warning(msg);
                return new DummyExecutor(scriptName);
            }
            
            File scriptFile = new File(scriptDir, scriptName);
            
            if (scriptFile.isFile() == false) {
                String msg = "Script file '" + scriptFile + "' does not exist or is not a file!";
                System.err.println(msg);
                logger.warning(msg);
                return new DummyExecutor(msg);
            }
            
            String scriptExt = parseExtension(scriptName);
            String[] args = new String[nameAndArgs.length - 1];
            
            System.arraycopy(nameAndArgs, 1, args, 0, args.length);
            
            try {
                if (scriptExt.equals(".groovy")) {
                    // The canonical directory path also keys the shared Groovy engine map; an
                    // IOException from it falls into the catch below.
                    String scriptPath = scriptDir.getCanonicalPath();
                    return new GroovyExecutor(scriptPath, scriptName, args, envMods, objects, logger);
                } else
                    return new ProcessExecutor(scriptDir, scriptName, scriptExt, args, envMods, logger);
            }
            catch (Exception ex) {
                logger.severe("Unable to create executor for '" + scriptFile + "'!", ex);
                return new DummyExecutor(scriptName);
            }
        }
        
        /**
         * Returns the text from the last dot, lower-cased, so "Run.PS1" gives ".ps1"; a name
         * without a dot gives "", which selects ProcessExecutor.
         */
        private static String parseExtension(String scriptName) {
            
            int dotIndex = scriptName.lastIndexOf('.');
            
            if (0 <= dotIndex && dotIndex < scriptName.length())
                return scriptName.substring(dotIndex).toLowerCase();
            else
                return "";
        }
    }
}
