package com.melsaro.diagnostics.common.logging;

import com.melsaro.diagnostics.common.logging.simple.LoggingOutputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * This is the starting point of the logging system.  This class provides
 * static access used to get the logging system started.  The
 * difference between this class and Loggers.java (besides who is starting with
 * what) is that Loggers is for getting  things out of the logging system, but
 * this class gets things into the system.
 */
public abstract class LoggerManager {

  /** logger category for output from System.out */
  public static final String SERVER_OUT = "server_out";
  /** logger category for output from System.err */
  public static final String SERVER_ERR = "server_err";

  /**
   * Set only by installLogFactory, and never reset.
   */
  private static boolean primed = false; // flag set once a LogFactory is installed

  private LoggerManager() {
  }

  public static boolean isPrimed() {
    return primed;
  }
  
  /**
   * Get a Logger for a category.
   *
   * @param category log category.
   * @return Logger interface that can take logging messages. Debugging,Warning etc.
   */
  public static Logger getLogger(Object category) {
    // Before any install this goes to the DefaultLogFactory from the static initialiser.
    return logFactory.getLog(category);
  }

  /**
   * Name of the component that represents the server.
   */
  public static final String SERVER_COMPONENT_NAME="server";
    /**
   * Name of the jetty file
   */
  public static final String JETTY_LOG_FILE_NAME = "jetty.log";

    /**
   * This redirects the System.out and System.err streams such that the contents end
   * up in the duplicated logger.
   *
   * @param outputdir the directory to send the logs to.
   * @param componentName the component name used to name the output files.
   * @return Array with String objects for the System.out and the System.err files.
   * @throws java.io.FileNotFoundException if the directory doesn't exist or a file can't be opened.
   */
  public static String[] redirectStdStreams(File outputdir, String componentName) throws FileNotFoundException {
    // Only the directory's existence is checked; a file that cannot be opened throws from the
    // stream constructor.
    if(!(outputdir.exists())) {
          throw new FileNotFoundException("directory " + outputdir.getAbsolutePath() + " doesn't exist");
      }
      File stdOutFile = new File(outputdir,componentName + ".out");
      File stdErrFile = new File(outputdir,componentName + ".err");
      // Both files open in append mode and are opened even if a branch below does not use them.
      FileOutputStream stdOutFOS = new FileOutputStream(stdOutFile, true);
      FileOutputStream stdErrFOS = new FileOutputStream(stdErrFile, true);
      String[] retVal = {stdOutFile.getAbsolutePath(), stdErrFile.getAbsolutePath()};
    // Quiet mode writes to the files only; otherwise output also goes to the previous console
    // streams.
    if (Boolean.getBoolean("mercury.quiet_logging")) {
      //Logging has been disabled, dump everything to the output files.
      System.setOut(new PrintStream(stdOutFOS, true));
        // When the jetty category logs at level 5, stderr goes to the jetty file instead, leaving
        // the .err stream unused.
        if (isEnabledFor("jetty", 5)) {
            System.setErr(new PrintStream(getJettyFOS(outputdir, componentName), true));
        } else {
            System.setErr(new PrintStream(stdErrFOS, true));
        }
    } else {
      // The current System.out is captured before setOut, so the duplicate goes to the old stream
      // and not back into itself.
      System.setOut(new PrintStream(new DuplicatingOutputStream(stdOutFOS, System.out), true));
        if (isEnabledFor("jetty", 5)) {
            System.setErr(new PrintStream(getJettyFOS(outputdir, componentName), true));
        } else {
            System.setErr(new PrintStream(new DuplicatingOutputStream(stdErrFOS, System.err), true));
        }
    }
    return retVal;
  }

  private static FileOutputStream getJettyFOS(File outputdir, String componentName) throws FileNotFoundException {
        String logName = JETTY_LOG_FILE_NAME;
        // Example: component "probe" gives "probe-jetty.log", while "server" gives plain
        // "jetty.log".
        if (!(componentName.equals(SERVER_COMPONENT_NAME))) {
           logName = componentName + "-" + JETTY_LOG_FILE_NAME;
        }
        File jettyDebugFile = new File(outputdir, logName);
        return new FileOutputStream(jettyDebugFile, true);
    }

    public static final String JETTY_CATEGORY = "jetty";

  /**
   * This is used to save the System.out and System.err output to the
   * loggers for servers that log to server.out and server.err.
   */
  public static void redirectStdStreamsToLoggers() {
     // Loggers are fetched before the streams are replaced, using whatever factory is installed at
     // that time.
     Logger serverOutLogger = getLogger(SERVER_OUT);
        Logger serverErrLogger = getLogger(SERVER_ERR);
       //for server out (or general output) log messages to info (level 3)
      System.setOut(new PrintStream(new DuplicatingOutputStream(new LoggingOutputStream(serverOutLogger, 3), 
                                                                System.out), 
                                    true));
       //for error output of the server log messages as info to make sure they get logged
       System.setErr(new PrintStream(new DuplicatingOutputStream(new LoggingOutputStream(serverErrLogger, 3), 
                                                                System.err), 
                                    true));
  }

  
  /**
   * Each call looks the logger up again through the current factory.
   */
  public static void log(Object category, int logLvl,  String message) {
    getLogger(category).log(logLvl, message);
  }

  public static void log(Object category, int logLvl, String message, Throwable t) {
    getLogger(category).log(logLvl, message, t);
  }

  /**
   * This checks with the category adaptor whether the logging
   * level, or above it, is enabled.
   *
   * @param category check the actual category which calls this logger.
   * @param logLvl logging level to be tested.
   * @return True if logging at logLvl is enabled.
   */
  public static boolean isEnabledFor(Object category, int logLvl) {
    return getLogger(category).isEnabledFor(logLvl);
  }

  /**
   * Logs at SEV1 level.
   * @param message    Message to log.
   */
  public static void severe(Object category, Object message) {
    getLogger(category).severe(message);
  }

  /**
   * Logs at SEV1 level.
   * @param message    Message to log.
   * @param t    Throwable which caused this error
   */
  public static void severe(Object category, Object message, Throwable t) {
    getLogger(category).severe(message, t);
  }

  /**
   * Logs at SEV2 level.
   * @param message    Message to log.
   */
  public static void warning(Object category, Object message){
    getLogger(category).warning(message);
  }

  /**
   * Logs at SEV2 level.
   * @param message    Message to log.
   * @param t    Throwable which caused this error
   */
  public static void warning(Object category, Object message, Throwable t){

    getLogger(category).warning(message, t);
  }

  /**
   * Logs at SEV3 level.
   * @param message    Message to log.
   */
  public static void info(Object category, Object message) {
    // Messages are turned into strings here, so a null logs as "null"; severe and warning pass the
    // object through.
    getLogger(category).info(String.valueOf(message));

  }

  /**
   * Logs at IO level.
   * @param message    Message to log.
   */

  public static void io(Object category, Object message) {
     getLogger(category).io(String.valueOf(message));
  }

  /**
   * Logs at SEV5 (Debug) level (also at all levels greater than SEV5).
   * @param message    Message to log.
   */
  public static void debug(Object category, Object message) {
      getLogger(category).debug(String.valueOf(message));
  }

  /**
   * Logs at SEV5 (Debug) level (also at all levels greater than SEV5).
   * @param message    Message to log.
   * @param t    Throwable which caused this message
   */
  public static void debug(Object category, Object message, Throwable t) {
      getLogger(category).debug(String.valueOf(message), t);
  }

  /**
   * DeveloperModeLogger.
   * @param message    Message to log.
   */
  public static void dev(Object category, Object message) {
    getLogger(category).dev(String.valueOf(message));
  }

  private static LogFactory logFactory;

  static {
    // Default factory used until one is installed; it is not wrapped in caching.
    logFactory = new DefaultLogFactory();
  }

  /**
   * Replaces the current Log factory with the given one, wrapped in a CachingLogFactory.
   *
   * @param factory   to run the logging system
   */
  public static void installLogFactory(LogFactory factory){
    // Rejects null before changing any state, so a failed call leaves the current factory in
    // place.
    if (factory == null) {
        throw new NullPointerException("Cannot install null LogFactory");
    }
    primed = true;
    // Wrapping means severe and warning messages from every later logger reach the shared cache;
    // loggers fetched earlier keep their old factory.
    logFactory = new CachingLogFactory(factory);
  }
  
  /**
   * return the current LogFactory that is being used.
   *
   * @return The LogFactory set to be used.
   */
  public static LogFactory getLogFactory(){
    return logFactory;
  }


}
