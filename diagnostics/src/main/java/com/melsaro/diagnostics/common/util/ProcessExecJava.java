package com.melsaro.diagnostics.common.util;

import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;

/**
 * Runs an external process and gives access to its standard streams.
 */
public class ProcessExecJava {
    /** process completed ok */
    public final static String OK = "0";

    /** process completed failed */
    public final static String FAILED = "-1";

    /** process timed out */
    public final static int TIMEOUT = -3;

    static final String EMPTY = "";
        
    
    private Process process = null;
    private boolean isCancelled = false;
    private int exitVal = 0;
    private String[] commandArray;

    private BufferedReader processStderr;
    private BufferedReader processStdout;
    private Writer         processStdin;

    /**
     * Creates an instance of {@code ProcessExecJava}
     * based on the specified exec command.
     *
     * @param commandLine An array of strings representing the commandline to exec.
     * The
     *        process will not be started until startRunning() is called.
     */
    public ProcessExecJava(String[] commandLine) {
        commandArray = commandLine;
    }

    /**
     * Returns the command as passed in originally, unmodified.
     *
     * @return the command array
     */
    public String[] getCommand() {
        return commandArray;
    }

    /**
     * Initialize the process by forking its execution. Subclasses may
     * override this method to start the process differently.
     *
     * @param command An array of strings representing the commandline to exec.
     * @throws IOException
     */
    protected void initExecution(String[] command) throws IOException
    {
        // Runtime.exec with an array passes each element as one argument, so no shell splitting or
        // quoting applies.
        process = Runtime.getRuntime().exec(command);
    }

    /**
     * Subclass should override this if you want to do something special
     * after the process is started.
     */
    protected void processStarted()
    {
        this.processStderr = new BufferedReader
            (new InputStreamReader(process.getErrorStream()));

        this.processStdout = new BufferedReader
            (new InputStreamReader(process.getInputStream()));

        this.processStdin  =  new OutputStreamWriter
            (process.getOutputStream());
        // The writer uses the platform default encoding; the debug line records which one, and
        // commandArray[0] must exist here.
        LoggerManager.debug(ProcessExecJava.class,
                            "Using encoding \"" +
                            ((OutputStreamWriter)this.processStdin).
                            getEncoding() + "\" to run the process \"" +
                            this.commandArray[0] + "\"");
    }

    /**
     * Start running the process.
     *
     * If the process is currently running, this method is a no-op and does NOT restart the process.
     *
     * @throws IOException
     */
    public final void startRunning() throws IOException {
		// A fresh instance has no process, so processFinished() is true and the first call starts
		// it; a later call starts a new process only after the previous one has exited.
		if (!processFinished()) {
		    return;
		}
        
		// The streams must be wrapped only after initExecution has set process, since
		// processStarted reads its streams.
		initExecution(this.commandArray);
        
		processStarted();
    }

    /**
     * Stop running the process.
     */
    public void stopRunning() {
        // processFinished() also records the exit value and drops the process reference, so a
        // process that already exited is neither destroyed nor marked cancelled.
        if (processFinished()) {
		    return;
		}
        
		// Closing the streams first releases the pipes; a close failure is ignored so destroy()
		// still runs.
		try {
		    this. processStderr.close();
		    this. processStdout.close();
		    this. processStdin.close();
		}
		catch (IOException ioe) {
		}
        
		process.destroy();
		// Only this path sets isCancelled, and runNativeExecutable relies on it to turn a zero
		// exit code into FAILED.
		isCancelled = true;
    }

    /**
     * Return the process object.
     *
     * @return the Process object, or null.
     */
    public Process getProcess() {
        return process;
    }

    /**
     * Check stderr for this process - reads the next line and returns it,
     * or null if there are no lines available.
     *
     * @return contents of next line, or null if no lines are of std error
     *         are currently available.
     * @throws IOException
     */
    public String checkStderr() throws IOException {
        // ready() keeps this from blocking, but readLine() may still wait if only part of a line
        // has arrived.
        if (null != this. processStderr &&
            this. processStderr.ready()) {
            return (this. processStderr.readLine());
        }
		
        return (null);
    } 
    /**
     * Check stdout for this process - reads the next line and returns it,
     * or null if there are no lines available.
     *
     * @return contents of next line, or null if no lines are of std out
     *         are currently available.
     * @throws IOException
     */
    public String checkStdout() throws IOException {
        if (null != this. processStdout &&
            this. processStdout.ready()) {
            return (this. processStdout.readLine());
        }
		
        return (null);
    } 

    /**
	 * This method returns up to size characters currently available from the reader.
	 */
    private String getOutputAsString(int size, BufferedReader reader) 
        throws IOException
    {
        // The buffer is sized to size on every call, so size must be zero or more; a zero size
        // always yields the empty string.
        char cbuf[] = new char[size];
        if (null != reader && reader.ready()) 
            {
                int rc = reader.read(cbuf,0,cbuf.length);
                if (rc > 0) 
                    {
                        return (String.valueOf(cbuf,0,rc));
                    }
                // An empty string rather than null, so callers can concatenate the result
                // directly.
                return (EMPTY);
            }
		
        return (EMPTY);
	}

    /**
     * Appends to text one read of up to size characters from the reader and, if the process has
     * exited, further reads until no more output is available.
     */
    private String readRemainingOutput(String text, BufferedReader reader, int size, boolean exited)
        throws IOException
    {
        String chunk;
        do {
            chunk = getOutputAsString(size, reader);
            text += chunk;
        } while (exited && chunk.length() > 0);
        return text;
    }

/**
 * This method reads a String of up to size characters, if available.
 * @param size : max number of characters to try reading
 * @return String read from the buffered stream, or the empty String if none
 * available, or the process is not being executed.
 */
    public String checkStderr (int size) throws IOException
	{
        return (getOutputAsString(size, processStderr));
	}

/**
 * This method reads a String of up to size characters, if available.
 * @param size : max number of characters to try reading
 * @return String read from the buffered stream, or the empty String if none
 * available, or the process is not being executed.
 */
    public String checkStdout (int size) throws IOException
	{
        return (getOutputAsString(size, processStdout));
	}

    /**
     * Check stdout for this process.  Polls for the next line until one is
     * available or maxWait has elapsed. The caller should use this with care,
     * because if the process does not produce a new line, and the
     * timeout value is set high, then the caller will wait for the
     * duration of the timeout.
     *
     * @param maxWait time to wait for process output.
     * @param interval time to wait for each check of the process output.
     *
     * @return next available stdout line, or null if none arrived in time
     * or the wait was interrupted.
     * @throws IOException
     */
    public String checkStdout(int maxWait, int interval) throws IOException {
        int i = 0;
        // Integer division sets the number of polls: maxWait 1000 and interval 300 give 3 polls,
        // about 900 ms. An interval of 0 throws ArithmeticException, and maxWait below interval
        // gives no poll at all.
        while (i < maxWait / interval) {
            String stdout = checkStdout();
            if (null != stdout) {
                return(stdout);
            }
            try {
			
                Thread.sleep(interval);
                i++;
            }
            catch (InterruptedException ie) {
                // An interrupt ends the wait early and the method returns null, the same as a
                // timeout.
                break;
            }
        }
        return(null);
    }

    /**
     * Writes a new String to the process.
     *
     * @param what  String to write
     * @exception IOException If an I/O error has occurred
     */
    public void writeToStdin(String what) throws IOException {
        if (null != processStdin) {
            processStdin.write(what, 0, what.length());
            processStdin.flush();
        }
    }

    /**
     * Returns true if the process has completed (OK or with an error).
     *
     * @return true if the process has completed, false if the process is running.
     */
    public boolean processFinished() {
        // once the process has completed, the reference to it is dropped
        if (null != this. process) {
            try {
                // exitValue() throws IllegalThreadStateException while the process is still
                // running, which is the normal "not yet" signal here.
                exitVal = this. process.exitValue();
                this. process = null;
            }
            catch(IllegalThreadStateException itse) {
                // the process is not finished, leave the value null
            }
        }
        return (null == this. process);
    }
    
    /**
     * Returns the process's exit value if the process is complete, otherwise
     * the exit value returned is undefined.
     *
     * @return the process's exit value.
     */
    public int getExitValue() {
        // Still 0 before the first completion is seen, so a 0 alone does not prove the process
        // succeeded.
        return(exitVal);
    }

    /**
     * Return the 'is cancelled' flag for this process -
     * true if this object was cancelled by the user.
     *
     * @return true if this was cancelled
     */
    public boolean getIsCancelled () {
        return isCancelled;
    }

    /**
     * Runs an executable and reads its standard output.
     * @param executable the native to run and read output from
     * @return output of the executed bit, or null if none.
     */
    public static String runNativeExecutable(String executable)
    {
        String outputText = null;
        try 
            {
                // This overload passes a single string to exec, which splits it on whitespace;
                // stderr is read and discarded on a separate thread.
                Process proc = Runtime.getRuntime().exec(executable);
                final InputStream stderrStream = proc.getErrorStream();
                Thread stderrDrain = new Thread() {
                    public void run() {
                        try {
                            while (stderrStream.read() != -1) {
                            }
                        }
                        catch (IOException ignored) {
                        }
                    }
                };
                stderrDrain.setDaemon(true);
                stderrDrain.start();
                InputStream stdoutStream =
                    new BufferedInputStream(proc.getInputStream());

                StringBuilder buffer = new StringBuilder();
                // Reads byte by byte until end of stream, so this blocks until the process closes
                // stdout; each byte becomes one char, so multi-byte text is not decoded.
                for (;;) 
                    {
                        int ch = stdoutStream.read();
                        if (ch == -1) 
                            {
                                break;
                            }
                        buffer.append((char)ch);
                    }
                
                outputText = buffer.toString();
                stdoutStream.close();
                // Reached only after stdout hit end of stream; on an exception the process is left
                // as is and null is returned.
                proc.destroy();
            }
        catch (SecurityException ex) 
            {
                LoggerManager.warning(
                                      ProcessExecJava.class,
                                      "A security exception occured while attempting to run "
                                      + executable + " " + ex);
            } 
        catch (IOException ex) 
            {
                LoggerManager.warning(
                                      ProcessExecJava.class,
                                      "An I/O exception occured while attempting to run and read the output of "
                                      + executable + " " + ex);
            }

        return outputText;
    }

    
    /**
     * Runs a command, periodically reading its output, until it finishes
     * or the timeout elapses. A process still running at the timeout is stopped.
     *
     * @param cmd       the command to run
     * @param sleepInt  sleep interval between checks for read output of process.
     * @param timeout   the amount of time to let the command run.
     * @return String[] which contains the return code from the process - [0], then stderror output [1],
     *                  and stdoutput [2];
     *
     */
    public static String[] runNativeExecutable(String[] cmd, int sleepInt, int timeout) {
        ProcessExecJava pej = new ProcessExecJava(cmd);
        try {
            pej.startRunning();
        }
        catch (IOException ioe) {
            // Result layout is always {exit code, stderr text, stdout text}; start failures put
            // the message in the stderr slot.
            return new String[]{FAILED,
                                "IOException starting " + Arrays.toString(cmd) + ": " + ioe,
                                EMPTY};
        }

        long runTimeMs = 0;
        long startTimeMs = System.currentTimeMillis();
        String stdErrString = EMPTY;
        String stdOutString = EMPTY;
        
        do {
            // Wait each time - give it a chance to complete on it's own.
            try {
                // Sleeping before each read gives short commands a chance to finish before the
                // first check.
                Thread.sleep(sleepInt);

                // do a check of output to avoid filling up of a buffer (if any)
                stdErrString += pej.checkStderr(1000);
                stdOutString += pej.checkStdout(4000);
            }
            catch (InterruptedException e) {
            }
            catch (IOException ioe) {
                return new String[]{FAILED,
                                    "IOException checking output of command : " + ioe,
                                    EMPTY};

            }
            // Elapsed time is measured from start, so the loop can run up to one sleepInt past
            // timeout.
            runTimeMs = System.currentTimeMillis() - startTimeMs;
        } while (!pej.processFinished() && (runTimeMs < timeout));

        
        //
        // The task has either ended or we've timed it out.
        //
        int rc = pej.getExitValue();
        boolean exited = pej.processFinished();
        String execStdOut;
        try {
            // One last read picks up output written between the final pass and exit; once the
            // process has exited, reading continues until no more output is available.
            execStdOut = pej.readRemainingOutput(stdOutString, pej.processStdout, 4000, exited);
        }
        catch (IOException ioe) {
            return new String[]{FAILED,
                                "IOException checking stdout of command: " + ioe,
                                EMPTY};              
        }
        
        if (execStdOut == null) { execStdOut = EMPTY; }

        String execStdErr;
        try {
            execStdErr = pej.readRemainingOutput(stdErrString, pej.processStderr, 1000, exited);
        }
        catch (IOException ioe) {
            return new String[]{FAILED,
                                "IOException checking stderr of command: " + ioe,
                                execStdOut};
        }

        if (execStdErr == null) { execStdErr = EMPTY; }
        
        // The loop stopped on timeout, so the process may still be running and is destroyed here.
        if (runTimeMs >= timeout) {
            pej.stopRunning();

            // rc==TIMEOUT means original rc was ok 
            if (rc == 0) {
                rc = TIMEOUT; // timed out
                String command = EMPTY;
                for (String aCmd: cmd) {
                    command += aCmd + " ";
                }

                execStdErr = command + '\n' + execStdErr;
            }
        }

        String exitValue;
        // A zero code still becomes FAILED if the process was cancelled or wrote anything to
        // stderr.
        if ((rc == 0) && (pej.getIsCancelled() || 
                           !(null == execStdErr || // got rc==0 but got stderr?
                             execStdErr.length() == 0))) { 
		
            exitValue = FAILED;
        }
        else {
            exitValue = String.valueOf(rc);
        }

        return new String[]{exitValue, execStdErr, execStdOut};
    }
}
