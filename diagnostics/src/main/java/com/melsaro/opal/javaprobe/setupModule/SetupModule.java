/*
 * Runs the probe setup tool from the command line. main picks help, console or silent mode from
 * the first argument, and _launchSetupModule then reads switches into static fields, loads
 * localized strings and resolves the agent directories. From there it either runs one snap-in tool
 * and exits, or hands off to the connectivity-test, silent or console flow. The flows share static
 * state: validationBuffer gathers result lines that beforeExit shows and logs, and the
 * DIAG_*_PROP_FILE names choose which property files are read and rewritten. Accessors read values
 * through SetupUtilities.getProperty and stage edits with modifyLoadedPropertyFileText, and
 * saveWizardMainPart writes the staged text to disk.
 */
package com.melsaro.opal.javaprobe.setupModule;

import com.melsaro.diagnostics.common.modules.security.UserInfo;
import com.melsaro.diagnostics.common.util.DynamicPropertiesUtil;
import com.melsaro.diagnostics.common.util.SHA2PasswordEncryptor;
import com.melsaro.diagnostics.common.util.StringHelper;
import com.melsaro.diagnostics.common.util.security.CertificateUtils;
import com.melsaro.opal.javaprobe.resource.IResourceManager;
import com.melsaro.opal.javaprobe.resource.ResourceManager;
import com.melsaro.opal.javaprobe.utilitiesV5.BaseInstallWizardCaller;
import com.melsaro.opal.javaprobe.utilitiesV5.ExtUIUtilities;
import com.melsaro.opal.javaprobe.utilitiesV5.InstallWizardLaunch;
import com.melsaro.opal.javaprobe.utilitiesV5.SetupUtilities;
import com.melsaro.opal.javaprobe.utilitiesV5.console.InstallWizardConsole;
import com.melsaro.opal.javaprobe.utilitiesV5.ui.InstallWizardUI;
import com.melsaro.opal.javaprobe.validator.ProbeProperties;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * Static methods such as deployProbe reach this class's resources through the static setupModule
 * field, which _launchSetupModule assigns, so one instance drives the whole run.
 */
public class SetupModule extends BaseInstallWizardCaller
{  	
  private static final String CLIENT_MONITORING_ENABLED = "client.monitoring.enabled";
  /**
   * Property keys: the probe id is read from and written to the onboarding file, and the group to
   * the probe property file.
   */
  private final String PROBE_ID="agent.name";
  private final String PROBE_GROUP="tier.name";
  
  //main window for the wizard
  InstallWizardUI wizardUIHandle = null;
  /**
   * Created in launchConsole and used there to build the console panels and wait for user input.
   */
  InstallWizardConsole wizardConsoleHandle = null;
    
  //internal variables
  static StringBuffer 		validationBuffer 					= new StringBuffer();    
  /**
   * Set by -skipProbeConf; getStartPanel then starts the console at SKIP_PROBE_CONF_START_PANEL
   * unless validate-only or SaaS mode takes precedence.
   */
  static boolean				        skipProbeConf 				= false;
  /**
   * Set by any argument starting with -probeaggregator (case-insensitive). It remaps three
   * property file names, forces https in getProtocol and changes what getAdminPassword returns.
   */
  public  static boolean			    probeAggregatorEnabled		= false;
  /**
   * Holds the text after the colon in a "-probeaggregator:secret" argument ("secret" here); it
   * stays null when no colon follows the switch.
   */
  static String				        probeAggregatorPassword		= null;
  //console panels
  final static int			SKIP_COMP_CONF_START_PANEL 			= 1;
  /**
   * Console start panel indices used by getStartPanel; the component-skip and SaaS
   * license-accepted cases both start at index 1.
   */
  final static int			SKIP_PROBE_CONF_START_PANEL			= 2;
  final static int			LWSAAS_LICENSE_ACCEPTED_START_PANEL	= 1;
  
  //Booleans used to control program flow
  static boolean				createBackups 						= false;
  /**
   * Each of these flags is set by its own command-line switch, in _launchSetupModule or
   * preProcessArguments. The snap-in flags make the launcher run a single tool and exit.
   */
  static boolean				modifyShortcuts 					= false;
  static boolean				ismp 								= false;
  static boolean				regexUtil 							= false;
  static boolean				expressionUtil 						= false;
  static boolean        defTransportConfig          = false;
  static boolean        portScanner                 = false;
  static boolean        sonicValidation             = false;
  static boolean        codeSnippet                 = false;
  static boolean				removeShortcuts 					= false;
  static boolean				reviewLog 							= false;
  static boolean 				verbose 							= false;
  public  static boolean		      			bypassFileChecks 	      = false;
  public  static String	     		classScannerPath 					= null;
  static String[]				importJarPath 						= null;
  static String[]				importJarList 						= null;
  static String[]				importClassPath 					= null;
  static String				globalLog 							= null;
  static Object				myMonitor 							= null;
  static boolean				    pointsScanner 			      = false;
  static boolean				    propertyScanner       			= false;
  static boolean        customerSnapshot            = false;
  static boolean        loadJavaAgent               = false;
  static boolean        accessJavaAgentURL          = false;
  static boolean        analyzeJavaVerbose          = false;
  /**
   * Becomes true when SaaS mode is off in the dispatcher file and the onboarding probe id is still
   * a placeholder. It makes getAdminPassword return an empty field and lets setSaasMode write
   * first-time tuning defaults.
   */
  public  static boolean			        isFirstTime			    		      = false;
  static String[]				snapinJars							= null;
  static String				snapinClass							= null;
  static boolean        analyzeRules        = false;
  /**
   * Set only after the console dialogs have started successfully in launchConsole.
   */
  static boolean        initialized         = false;
  /**
   * Assigned during launch from SetupModuleLocations. Most property reads in this class use it as
   * their directory, so none of them may run before _launchSetupModule sets it.
   */
  static String diagAgentPropDir  = null;
  static String diagAgentLibDir   = null;
  
  //default size of the UI
  static int INSTALL_WIZARD_WIDTH     = 620;
  static int INSTALL_WIZARD_HEIGHT    = 520;

  //Internal handle to support centralized locale strings
  private IResourceManager 					resourceManager 					= null;
  //handle to the main class
  private static SetupModule 				setupModule 						= null;
  //handle to the monitor property file
  private static DynamicPropertiesUtil		userInfoPropsUtil 					= null;
  /**
   * Built in _launchSetupModule from the password file entry, or from the default string when the
   * entry is absent. It supplies privileges and roles when addUser rewrites an entry.
   */
  private static UserInfo					adminUserInfo 						= null;
  private static UserInfo					mercuryUserInfo 					= null;
  //UI consts
  static        boolean			 			showPwd 							= false;
  /**
   * Shown in place of a stored password. setAdminPassword takes receiving exactly this text back
   * as "unchanged" and writes nothing.
   */
  final static  String		PASSWORD_MASK 	= "**********";
  //users
  private static final String				ADMIN_USERNAME 						= "admin";
  private static final String				MERCURY_USERNAME 					= "mercury";
  /**
   * Fallback entry values passed to UserInfo when the password file has no entry for the user.
   */
  private static final String				DEFAULT_ADMIN_USER_INFO 			= "Vc3TBN0P/ab8k,view,change,execute";
  private static final String				DEFAULT_MERCURY_USER_INFO 			= "De0QPi1T6H8cw,system";
  //default server values and constants
  static final String DEFUALT_SERVER     = "localhost";
  /**
   * Host and port that getServerNameAndPort returns when the registration URL cannot be parsed.
   */
  static final int    DEFAULT_PORT       = 2006;
  static final String DEFUALT_SAAS_SERVER= "";
  /**
   * When a SaaS registration URL uses https on this port, or has no port, getSaaSServerURL returns
   * the bare host.
   */
  static final int    DEFAULT_SAAS_PORT  = 443;
  static final String DEFAULT_SAAS_PROTOCOL = "https";
  
  /**
   * Set by -saas. It picks the console start header and decides which accessor pair may be called:
   * the SaaS URL methods throw IllegalStateException when this is false, and the host/port methods
   * throw when it is true.
   */
  public static boolean                 lwSaaS                              = false;
  
  /**
   * Replaced by the list that deployProbe gets back from ProbeDeployer; it holds one entry per
   * application server status that the deployer returns.
   */
  public static ArrayList<ApplicationServerDeploymentStatus> autoDeploymentStatus = new ArrayList<ApplicationServerDeploymentStatus>();
  /**
   * True after deployProbe finds at least one fully successful deployment; launchSilent checks it
   * before it verifies registration.
   */
  public static boolean deploymentSucceeded = false;
  
//Variables used to control access to validation and post-validation flow 
  public static boolean dropConnectivityVerification = false;
  /**
   * Set when deployment fails because the deployer returned no status entries at all, as opposed
   * to entries that all failed.
   */
  public static boolean deploymentFailedNoAutoDeploy = false;
  /**
   * Result of the latest validateRegistrationUrl call: true only for an HTTP code from 200 to 399.
   */
  public static boolean connectivityVerifiedSuccessfully = false;
  
/**
 * Appended after the tenant id when isServerConnectionValid builds the tenant test URL.
 */
private final static String SAAS_TEST_URL = "registrar/test";
  
  //our main launch point    
    public static void main(String[] args)
    {
        // Every failure, including errors rather than exceptions, is caught so that the process
        // still reaches System.exit.
        try
        {
            // With no arguments the tool shows help; the launch still runs, so locale and snap-in
            // switches are not available in this case.
            if (args.length == 0)
            {
            	SetupUtilities.setHelpMode();
            }
            else if ("setup".equals(args[0]))
            {
            	// Only exactly "setup -interactive" selects console mode. Any other argument list
            	// starting with "setup" is silent; for example "setup /opt/server" is silent and
            	// launchSilent takes /opt/server as the server home.
            	if (args.length == 2 && "-interactive".equals(args[1]))
                    SetupUtilities.setConsoleMode();
                else
                	SetupUtilities.setSilentMode();
            }
            else
            {
            	SetupUtilities.setHelpMode();
            }
            // A new instance is created for each run; _launchSetupModule stores it in the static
            // setupModule field.
            new SetupModule().launchSetupModule(args);
        } 
        catch (Throwable e)
        {
        	// Throwables are printed for the user rather than rethrown, so the exit code below
        	// stays zero even after a failure.
        	InstallWizardLaunch.printError(e);
        }
				
        // Ends the JVM explicitly so that any threads the wizard left running do not keep the
        // process alive.
        System.exit(0);        
    }
   
  /** 
   * This method attempts to launch the SetupModule and in the case of an exception
   * it dumps the stack trace to the log and prints that stack trace as a message so
   * that it is not hidden from the user.
   */
  public void launchSetupModule(String[] args)
  {  
    try
    {
      // The log marker is written before any argument handling so that each run is separated in
      // the log file.
      SetupUtilities.logMessage("*", "****************************** Beginning of log ******************************");
      _launchSetupModule(args);
    }
    catch (Exception e)
    {
      // Verbose logging is turned on before the failure is logged so that the full stack trace
      // reaches the log file.
      SetupUtilities.setVerboseLogging(true);
      SetupUtilities.logMessage   (resourceManager.getString("log_launch.heading"),e.toString() + resourceManager.getString("log_error.heading") + ": " + SetupUtilities.getStackTrace(e));       
    }   
  }
  
  /**
   * This is the launch point for the Setup Module functionality.  Any snapDotIn added
   * here must run to completion and call System.Exit(0).  Otherwise the setup wizard will
   * launch.
   * 
   * NOTE: all Snap-in code should happen AFTER the getManager methods are called, since this
   * will load the managed resources.
   *   
   */   
  public void _launchSetupModule(String[] args) throws Exception
  {  
	  // Locale and country default to the JVM settings; -locale and -country later in the argument
	  // list replace them before the resource bundle is loaded.
	  String currentLocale  = System.getProperty("user.language", "en");
	  String currentCountry = System.getProperty("user.country",  "US");
	    
	  //parse locale args so that the rest of the arguments will log in the correct language
    args = appendArgs(args);
    // This first pass reads only the switches needed before resources load, and value switches
    // take the following argument. Environment and property arguments come last, so a later
    // "-locale de" beats an earlier "-locale en". -probeaggregator remaps the property file names
    // at once, before any file is read.
    for (int i=0;i<args.length;i++)
    {
      // -doNotRun and -removeShortcutsOnly exit from inside the loop, so switches that come after
      // them are never read. -cleanUp exits the same way on every system but removes shortcuts
      // only on Linux.
      if      (args[i].equalsIgnoreCase("-doNotRun"))                         System.exit(0);
      else if (args[i].equalsIgnoreCase("-removeShortcutsOnly"))    { removeDesktopShortcuts(); System.exit(0); }
      else if (args[i].equalsIgnoreCase("-saas"))                   {
            // Only sets the flag; it controls the console header and which server URL accessors
            // may be used.
            lwSaaS = true;
      }
      else if (args[i].equalsIgnoreCase("-cleanUp"))                { if (System.getProperty("os.name").contains("Linux")) removeDesktopShortcutsForLinux(); System.exit(0); }
      else if (args[i].equalsIgnoreCase("-ismp"))                   ismp                  = true;
      else if (args[i].equalsIgnoreCase("-locale"))                 currentLocale         = args[i+1];
      else if (args[i].equalsIgnoreCase("-country"))                currentCountry        = args[i+1];
      else if (args[i].toLowerCase().startsWith("-probeaggregator"))  { probeAggregatorEnabled = true; mapPropertyFilestoProbeAggregator(); String pwd = args[i].substring("-probeaggregator".length()); if (pwd.startsWith(":")) probeAggregatorPassword = pwd.substring(1);}
      else if (args[i].equalsIgnoreCase("-skipProbeConf"))                skipProbeConf         = true;
      else if (args[i].equalsIgnoreCase("-regexUtil"))              regexUtil             = true;
      else if (args[i].equalsIgnoreCase("-expressionUtil"))         expressionUtil        = true;
      else if (args[i].equalsIgnoreCase("-codeSnippet"))            codeSnippet           = true;
      else if (args[i].equalsIgnoreCase("-portScanner"))            portScanner           = true;
      else if (args[i].equalsIgnoreCase("-sonicValidator"))         sonicValidation       = true;
      else if (args[i].equalsIgnoreCase("-analyzeRules"))           analyzeRules          = true;
      else if (args[i].equalsIgnoreCase("-loadJavaAgent"))          loadJavaAgent         = true;
      else if (args[i].equalsIgnoreCase("-accessJavaAgentURL"))     accessJavaAgentURL    = true;
      else if (args[i].equalsIgnoreCase("-classScanner"))           classScannerPath      = args[i+1];
      else if (args[i].equalsIgnoreCase("-defaultTransportConfig")) defTransportConfig    = true;
      else if (args[i].equalsIgnoreCase("-pointsScanner"))          pointsScanner         = true;
      else if (args[i].equalsIgnoreCase("-analyzeJavaVerbose"))     analyzeJavaVerbose    = true;
      else if (args[i].equalsIgnoreCase("-propertyScanner"))        propertyScanner       = true;      
      else if (args[i].equalsIgnoreCase("-customerSnapshot"))       customerSnapshot      = true;      
      else if (args[i].equalsIgnoreCase("-SnapinJars"))             snapinJars            = args[i+1].split(",");
      else if (args[i].equalsIgnoreCase("-SnapinClass"))            snapinClass           = args[i+1];
      else if (args[i].equalsIgnoreCase("-showPwd"))                showPwd               = true;            
    }     
            
    // Must be set before deployProbe or CertificateSet run, because they read resources through
    // this static handle.
    setupModule       = this;
    // Resource strings are loaded only after the first argument pass, so messages logged earlier
    // cannot use localized text.
    resourceManager   = ResourceManager.getResourceManager("com.melsaro.opal.javaprobe.setupModule.resource", "Resource",new Locale(currentLocale,currentCountry));

    // A tool that is not a V5 installation shows a version message and stops without exiting, and
    // main then exits.
    if (!SetupUtilities.isV5())
    {
      SetupUtilities.displayOkMessage (resourceManager.getString("version.msg"), resourceManager.getString("version.title"), 0);
      return;
    }
        
    // Locations must be resolved first; the log path and property directories below all derive
    // from them.
    SetupModuleLocations.setJavaAgentLocations(this);
    // The log file lives in the agent bin directory and is reused by -reviewLog to display the
    // log.
    globalLog = SetupModuleLocations.diagnosticsAgentBin + File.separator + "setupModule.log";
    SetupUtilities.setGlobalLog(globalLog);
    
    SetupUtilities.logMessage(resourceManager.getString("log_startup.heading"),resourceManager.getString("beginning.log.separator"));
    SetupUtilities.logMessage(resourceManager.getString("log_startup.heading"),resourceManager.getString("log_startup.message"));    
    SetupUtilities.logMessage(resourceManager.getString("log_agentlocations.heading"),resourceManager.getString("log_agentlocations.diag.message") + ": " + SetupModuleLocations.getDiagnosticsAgentHome());     
     
    // Property directory used by every getProperty call in this class.
    diagAgentPropDir = SetupModuleLocations.getPropertyPath();
    // The import switches are applied before any snap-in runs, so snap-ins can use the imported
    // jars and classes. Only the first set snap-in flag runs, in the order checked, and each one
    // exits the process when it finishes.
    diagAgentLibDir  = SetupModuleLocations.discoverDiagnosticsAgentDir("lib" + File.separator);
    
    //modify the classpath by adding in passed in jars and/or classes
    modifyClasspath(args);

    //create the snapindot for running
    if (regexUtil)                            { new SetupModuleSnapins(args,resourceManager).regexTestHarnessSnapin();                  System.exit(0);
    } else if (expressionUtil)                { new SetupModuleSnapins(args,resourceManager).expressionTestHarnessSnapin();             System.exit(0);
    } else if (pointsScanner)                 { new SetupModuleSnapins(args,resourceManager).pointsScannerSnapin();                     System.exit(0);
    } else if (propertyScanner)               { new SetupModuleSnapins(args,resourceManager).propertyScannerSnapin();                   System.exit(0);
    } else if (codeSnippet)                   { new SetupModuleSnapins(args,resourceManager).codeSnippetSnapin();                       System.exit(0);
    } else if (analyzeRules)                  { new SetupModuleSnapins(args,resourceManager).analyzeRulesSnapin();                      System.exit(0);
    } else if (loadJavaAgent)                 { new SetupModuleSnapins(args,resourceManager).loadJavaAgentSnapin();                     System.exit(0);
    } else if (accessJavaAgentURL)            { new SetupModuleSnapins(args,resourceManager).accessJavaAgentURLSnapin();                System.exit(0);
    } else if (classScannerPath != null)      { new SetupModuleSnapins(args,resourceManager).classScannerSnapin(classScannerPath);       System.exit(0);
    } else if (portScanner)                   { new SetupModuleSnapins(args,resourceManager).portScannerSnapin();                       System.exit(0);
    } else if (customerSnapshot)              { new SetupModuleSnapins(args,resourceManager).customerSnapshotSnapin();                  System.exit(0);
    } else if (snapinJars != null)            { new SetupModuleSnapins(args,resourceManager).loadAndExecuteSnapin(SetupModuleLocations.diagnosticsAgentHome,snapinClass,snapinJars); System.exit(0);
    } else if (analyzeJavaVerbose)            { new SetupModuleSnapins(args,resourceManager).analyzeJavaVerboseListing();               System.exit(0);
    }
 
    //
    //Before we check if the user has modified the tags, check to see if we are running in first time mode.
    //
    try
    {
      // Onboarding mode is only used the first time.
      if(isLicenseAccepted())
      {
         // License acceptance is equated with SaaS mode being enabled in the dispatcher file, and
         // in that case the run is never first-time.
         isFirstTime = false;
      }
      else
      {
        // The onboarding probe id is read from the etc directory here, not from diagAgentPropDir
        // like the other reads.
        String id = SetupUtilities.getProperty(SetupModuleLocations.diagnosticsAgentEtc + File.separator, DIAG_PROBE_ONBOARD_PROP_FILE, PROBE_ID, null);
        // A placeholder id such as "ProbeName" or "ProbeAggregatorName" anywhere in the value
        // marks the probe as never configured.
        isFirstTime = id.contains("ProbeName") || id.contains("ProbeAggregatorName");
      }
    }
    catch (Exception neverHappen){}

        	
    // The password file sits in the property directory; its helper is kept statically because
    // addUser writes to it later.
    userInfoPropsUtil = DynamicPropertiesUtil.createDynamicPropertiesUtil(new File(diagAgentPropDir, DIAG_PASSWORD_PROP_FILE));

    // When a user is missing from the file, the matching default entry is used so that UserInfo
    // always gets a value.
    String adminInfo = userInfoPropsUtil.getProperty(ADMIN_USERNAME, DEFAULT_ADMIN_USER_INFO);
    String mercuryInfo = userInfoPropsUtil.getProperty(MERCURY_USERNAME, DEFAULT_MERCURY_USER_INFO);    
    // These objects hold the privileges and roles that addUser copies into new entries.
    adminUserInfo = new UserInfo(ADMIN_USERNAME, adminInfo);
    mercuryUserInfo = new UserInfo(MERCURY_USERNAME, mercuryInfo);
    
    //pre-load files so we don't experience slow down in the processing of the wizard
    preloadPropertyFiles();

    // Failures in the chosen flow are shown in a dialog here, so launchSetupModule's handler only
    // sees failures from the steps above.
    try
    { 

      // Connectivity-test mode is checked before silent and console modes, so it takes precedence
      // if several are set.
      if (SetupUtilities.isConnectivityTestMode())
      {
        launchConnectivityTest();
      }
      else if (SetupUtilities.isSilentMode())
         launchSilent(args);
      else if (SetupUtilities.isConsoleMode())
      {
        // The -ismp switch combined with console mode only logs a message and exits.
        if (ismp)
        {
           SetupUtilities.logMessage (resourceManager.getString("log_startup.message"), resourceManager.getString("log_setup.ismp.console.message"));
           System.exit(0);
        }
        // The lwSaaS flag is passed in so the console chooses the SaaS or the standard startup
        // message.
        launchConsole(args, lwSaaS);
      }
      else if (SetupUtilities.isHelpMode())
         InstallWizardLaunch.launchHelp("");
      else
         InstallWizardLaunch.launchHelp("Missing arguments...");

    }
    catch (Exception e)
    {
      // The exception text becomes the dialog message, and the localized error heading becomes the
      // title.
      SetupUtilities.displayOkMessage(e.toString(), resourceManager.getString("log_error_occured.heading"), 0);
    }
     
  }

  /**
   * Reads a dummy key "none" from each file only to make SetupUtilities load it early; each read
   * has its own try so that one missing file does not stop the rest.
   */
  private void preloadPropertyFiles()
  {
  
      try
       {
         SetupUtilities.getProperty(diagAgentPropDir,DIAG_PROBE_PROP_FILE,"none","");
       }
       catch (Exception e) {} 
       try
       {
         SetupUtilities.getProperty(diagAgentPropDir,DIAG_DYNAMIC_PROP_FILE,"none","");
       }
       catch (Exception e) {} 
       try
       {
         SetupUtilities.getProperty(diagAgentPropDir,DIAG_DISPATCHER_PROP_FILE,"none","");
       }
       catch (Exception e) {} 
       try
       {
         SetupUtilities.getProperty(diagAgentPropDir,DIAG_SECURITY_PROP_FILE,"none","");
       }  
       catch (Exception e) {} 
       try
       {
         SetupUtilities.getProperty(diagAgentPropDir,DIAG_CAPTURE_PROP_FILE,"none","");
       }                                                                       
       catch (Exception e) {} 
       try
       {
         // In aggregator mode the probe, dispatcher and capture reads above all refer to this same
         // file, so it is loaded again here.
         SetupUtilities.getProperty(diagAgentPropDir,DIAG_PROBE_AGGREGATOR_PROP_FILE,"none","");
       }                                                                       
       catch (Exception e) {} 
       try
       {
         SetupUtilities.getProperty(diagAgentPropDir,DIAG_PROBE_ONBOARD_PROP_FILE,"none","");
       }                                                                       
       catch (Exception e) {} 
  }
  
  /**
   * Points the probe, dispatcher and capture file names at the aggregator file, so later reads and
   * the writes in saveWizardMainPart use it. It must run before any of those files is read, which
   * is why the first argument pass calls it.
   */
  private static void mapPropertyFilestoProbeAggregator()
  {
      DIAG_PROBE_PROP_FILE = DIAG_PROBE_AGGREGATOR_PROP_FILE;
      DIAG_DISPATCHER_PROP_FILE = DIAG_PROBE_AGGREGATOR_PROP_FILE;
      DIAG_CAPTURE_PROP_FILE = DIAG_PROBE_AGGREGATOR_PROP_FILE;
  }
  /**
   * Returns args array and appended with any parameters found in the following areas
   * HP_JAVA_AGENT_SETUP environment variable
   * hp.java.agent.setup system property
   * 
   * @param inArgs
   * @return
   */
  public String[] appendArgs(String[] inArgs)
  {
  	// The resulting order is command-line arguments, then those from the environment variable,
  	// then those from the system property. Loops that overwrite a field therefore keep the last
  	// occurrence: "-locale en" on the command line and "-locale de" in the environment gives "de".
  	ArrayList<String> argList = new ArrayList<String>();
  	String fromEnv = System.getenv("HP_JAVA_AGENT_SETUP");
  	String fromProp = System.getProperty("hp.java.agent.setup");
  	
  	Collections.addAll(argList, inArgs);
    // Each source is split into separate arguments by SetupUtilities.processRawArguments and
    // appended only when it is set.
    if (fromEnv!=null)
    	SetupUtilities.processRawArguments(argList, fromEnv);    	
    if (fromProp!=null)
    	SetupUtilities.processRawArguments(argList, fromProp);
  	
  	// The original array is not changed; callers must use the returned array.
  	return argList.toArray(new String[argList.size()]);
  }

  /**
   * Handle any arguments that effect startup of the dialog
   * @param args
   * @throws Exception
   */
  public void preProcessArguments(String[] args) throws Exception
  {
    //parse arguments so that they appear in the log file in the proper order and order doesn't matter for some    
    for (int i=0;i<args.length;i++)
    {
      // A switch that needs a value but is last in the list makes args[i+1] throw; the catch below
      // turns that into an error naming the switch.
      try
      {
        if      (args[i].equalsIgnoreCase("-recordFile"))    
        { 
          // The file name is stored before the mode check, so the exception still leaves
          // recordFile set.
          recordFile  = args[i+1];if (!SetupUtilities.isConsoleMode())throw new Exception(resourceManager.getString("log_error.args.rec_only_in_console_mode")); 
        }
        else if (args[i].equalsIgnoreCase("-installFile"))    
        {
          installFile = args[i+1];if (!SetupUtilities.isConsoleMode())throw new Exception(resourceManager.getString("log_error.args.silent_only_in_console_mode")); 
        }
        else if (args[i].equalsIgnoreCase("-verbose"))    
        {
          // Verbose logging takes effect straight away, so the remaining arguments are logged in
          // detail.
          verbose = true;SetupUtilities.setVerboseLogging(true);  
        }
        else if (args[i].equalsIgnoreCase("-traceRecordFile"))   
           SetupUtilities.setRecordFileTrace(true);                 
        else if (args[i].equalsIgnoreCase("-validateOnly"))       
           validateOnly        = true;                            
        else if (args[i].equalsIgnoreCase("-bypassFileChecks"))  
           bypassFileChecks   = true;                                 
        else if (args[i].equalsIgnoreCase("-reviewLog"))          
        { 
           // Showing the log is for UI mode only; the log editor opens after the monitor is
           // closed, and the process exits without running setup.
           reviewLog           = true;if (SetupUtilities.isConsoleMode())throw new Exception(resourceManager.getString("log_error.args.log_review_only_in_ui_mode"));
           ExtUIUtilities.closeMonitor(myMonitor);
           ExtUIUtilities.displayEditorDialog(resourceManager.getString("log_agent.logfile"),SetupUtilities.readFromFile(globalLog),840,440);
           System.exit(0);
        }
        else if (args[i].equalsIgnoreCase("-modifyShortcuts"))    modifyShortcuts   = true;
        else if (args[i].equalsIgnoreCase("-removeShortcuts"))    removeShortcuts   =true;
        else if (args[i].equalsIgnoreCase("-createBackups"))      createBackups     = true;
        
        // Every argument, recognized or not, is logged with its 1-based position unless an earlier
        // branch threw or exited.
        SetupUtilities.logMessage("Argument " +  (i +1), args[i]);
      }
      catch (ArrayIndexOutOfBoundsException e) {throw new Exception(resourceManager.getString("log_error.args.missing_argument") + args[i]);}
    }
  }  
  
  /**
   * Command line options kept as static state.
   */
  public static boolean validateOnly = false;
  /**
   * Filled in by preProcessArguments and passed to SetupUtilities by launchConsole. In SaaS mode
   * either one also makes getStartPanel skip the license panel.
   */
  public static String recordFile = null;
  public static String installFile = null;
    
  /**
   * Applies the -importJarsFrom, -importJarList and -importClassPath switches. The last occurrence
   * of each switch wins, and loading happens only after the whole list has been scanned.
   */
  public void modifyClasspath(String[] args) throws Exception
  {
    //for now we just apply these runtime
    for (int i=0;i<args.length;i++)
    {
      if (args[i].equalsIgnoreCase("-importJarsFrom"))
      {
        String jarPaths = args[i+1];        
        jarPaths = SetupUtilities.replaceString (jarPaths, "*DIAG*", SetupModuleLocations.getDiagnosticsAgentHome());
        jarPaths = SetupUtilities.makeNativePath(jarPaths);
        SetupUtilities.logMessage   (resourceManager.getString("log_import.jar.message"),resourceManager.getString("log_import.jar_path.message") + ": " + jarPaths);         
        importJarPath  = jarPaths.split(",");
      }
      // The names in the jar list are loaded from the directories given with -importJarsFrom; the
      // list is not resolved here.
      if (args[i].equalsIgnoreCase("-importJarList"))
      {
        String jarList = args[i+1];                
        SetupUtilities.logMessage   (resourceManager.getString("log_import.jar.message"),resourceManager.getString("log_import.jar_list.message") + ": " + jarList);         
        importJarList      = jarList.split(",");        
      }
      // Class path entries are split at commas and loaded before any jars.
      if (args[i].equalsIgnoreCase("-importClassPath"))
      {
        String classPath = args[i+1];                
        SetupUtilities.logMessage   (resourceManager.getString("log_import.cp.message"), resourceManager.getString("log_import.class_path.message") + ": " + classPath);         
        importClassPath = classPath.split(",");             
      }
    }
    
    //modify classpath - this must happen after args are parsed to cover all contingencies
    if (importClassPath != null)
      SetupUtilities.loadClassPath(importClassPath);        
    
    // Jars load only when a jar list was given; importJarPath may still be null if -importJarsFrom
    // was not passed.
    if (importJarList != null)
        SetupUtilities.loadJarsFromPath(importJarList,importJarPath);
    
  }              
    
  
  
  /**
   * This method does the work of making the registration server connection and recording the results
   */
  public void validateRegistrationUrl()
  {
    // Tests the stored registration URL, sets connectivityVerifiedSuccessfully, logs localized
    // detail and adds a short pass/fail line to validationBuffer.
    SetupUtilities.HttpResponse response = null;
    String url = null;
    String message;
    try
    {
      // A proxy is used only when the stored proxy host is not empty; otherwise checkURL receives
      // null and connects directly.
      ServerProxyData proxyData = getProxyData();
      // The probe registration path is appended to the stored registration URL exactly as stored.
      url = SetupUtilities.getProperty(diagAgentPropDir,DIAG_PROBE_ONBOARD_PROP_FILE, "registration.url", "") + "/probe_registration";
      response = SetupUtilities.checkURL(url, "".equals(proxyData.getServerName()) ? null : proxyData);
      message = response.getResponse();
    }
    catch (Exception e)
    {
      // Any failure, for example in reading the file or in connecting, leaves response null, so
      // the check below reports failure with the exception text.
      message = e.getLocalizedMessage();
    }
    
    // Codes from 200 to 399 count as success: a 302 redirect passes, while a 404 fails.
    connectivityVerifiedSuccessfully = (response != null) && (response.getCode() >= 200 && response.getCode() < 400);
    String resultText = connectivityVerifiedSuccessfully ? 
          resourceManager.getString("validation.success"):resourceManager.getString("validation.failure");
    
    String totalText  =  resultText + " " + resourceManager.getString("console.deployment.regist.validation.message") + " (" + 
              url + ") " + (message == null ? "" : ": " + message); 
    SetupUtilities.logMessage(resourceManager.getString("panel.2.svr_connect.title"), totalText);
    
    // The buffer line is fixed English text, while the log above carries the localized result, the
    // URL and the server response.
    addValidationMessage(resourceManager, connectivityVerifiedSuccessfully, validationBuffer,"Connectivity test - " + (connectivityVerifiedSuccessfully ? "SUCCEEDED" : "FAILED"));
  } 
  
  
  /**
   * This method does the connectivity testing in UNIX style.
   * @throws Exception
   */
  public void launchConnectivityTest() throws Exception
  {
      // Used when SetupUtilities reports connectivity-test mode: it checks the registration URL
      // and then shows and logs the summary.
      validateRegistrationUrl();
      beforeExit();
  }
  
  
  /**
   * This method does the silent install in UNIX style
   * @throws Exception
   */
  public void launchSilent(String[] args) throws Exception
  {
      String appServerHomeFolder = null;
      // A final argument that is not a switch is taken as the application server home: "setup
      // /opt/tomcat" uses /opt/tomcat, while "setup -x" falls back to the agent home.
      if (args.length > 1 && !args[args.length - 1].startsWith("-"))
      {
          appServerHomeFolder = args[args.length - 1];
      }
      if (appServerHomeFolder == null)
      {
          appServerHomeFolder = SetupModuleLocations.diagnosticsAgentHome;
      }
      // Passing true lets the deployer search for a valid server home under the given folder.
      deployProbe(appServerHomeFolder, true);

      // Registration is checked only after at least one server deployed fully and the check was
      // not turned off.
      if (deploymentSucceeded && !dropConnectivityVerification)
      {
          validateRegistrationUrl();
      }
      // Shows and logs the summary and closes the record file; the process then exits through
      // main.
      beforeExit();
  }

  
  /**
   * This method does the console install
   * @throws Exception
   */
  public void launchConsole(String[] args, boolean isSaaS) throws Exception 
  {
    boolean status;
    
    // The banner is printed twice before the startup message.
    SetupUtilities.outputBanner();
    SetupUtilities.outputBanner();
    if(isSaaS)
    {
        // SaaS runs show a separate startup message; the flag comes from the -saas switch.
        SetupUtilities.writeConsoleMessage(resourceManager.getString("console.startup.header"), resourceManager.getString("console.startup.message.saas"), SetupUtilities.INFO_M);
    }
    else
    {
        SetupUtilities.writeConsoleMessage(resourceManager.getString("console.startup.header"),resourceManager.getString("console.startup.setup.message") , SetupUtilities.INFO_M);
    }
      // Console launch mode        
    wizardConsoleHandle = new InstallWizardConsole(resourceManager,args);
    
    // Console switches are parsed after the console handle exists, so a bad switch throws before
    // any panel is built.
    preProcessArguments(args);
    
    //Set the record/install files              
    if (recordFile != null) SetupUtilities.setConsoleRecordFile  (recordFile);
    // Both files must be registered before the panels run so that answers can be recorded or
    // replayed.
    if (installFile != null)SetupUtilities.setConsoleInstallFile (installFile);
    
    //create the panels for the console UI mode - order doesn't matter since they are just added to list
    SetupUtilities.writeConsoleMessage(resourceManager.getString("log_init"), resourceManager.getString("log_init.initializing"), SetupUtilities.INFO_M);
    // The panels call back into this instance for property access, so setup state must already be
    // loaded.
    new SetupModuleConsolePanels(this,wizardConsoleHandle, resourceManager).createPanels();
    
    
    SetupUtilities.writeConsoleMessage(resourceManager.getString("log_init"), resourceManager.getString("log_init.initializing_complete"), SetupUtilities.INFO_M);
    
    SetupUtilities.writeConsoleMessage(resourceManager.getString("console.option.header"),resourceManager.getString("console.option.message"), SetupUtilities.INFO_M);
     
    // The start panel depends on recordFile, installFile and validateOnly, so it has to be
    // computed after preProcessArguments.
    int startPanel = getStartPanel();
    
    //make sure they answer the yes/no message
    status = wizardConsoleHandle.initWizardConsoleDialogs(startPanel,this);
    // A false status from the first dialogs ends the console flow without waiting, and main then
    // exits.
    if (!status)return;  
    
    //if in validate only mode, exit when dialog returns
    if (validateOnly) wizardConsoleHandle.exitRequestedByConsoleInput(true);

    // Marks the console as fully started; from here the process is ended by the beforeExit path.
    initialized = true;

    //hang out forever - once exit button pressed beforeExit method below is responsible for
    //killing process
    wizardConsoleHandle.waitForever();
  }
  
  
  /**
   * License acceptance has no property of its own here; it is read as the SaaS mode flag in the
   * dispatcher file.
   */
  private boolean isLicenseAccepted()
  {
    return getSaaSModeEnabled();
  }

  
  /**
   * Returns the index of the console panel to start from
   * @return
   */
  private int getStartPanel()
  {
    // Validate-only mode returns -1 so that the console walks the panel list from the very
    // beginning.
    if (validateOnly)    return -1; //start at the beginning of the list of panels always in validate only mode
      
    // In SaaS mode the license panel (0) is shown only when SaaS is not yet enabled and no record
    // or install file is in use; otherwise the run starts at panel 1. SaaS mode takes precedence
    // over the flags below.
    if(lwSaaS)
    {
     if(!isLicenseAccepted() && recordFile == null && installFile == null)
     {
      return 0;
     }
     else
     {
    return LWSAAS_LICENSE_ACCEPTED_START_PANEL;
     }
    }
    // skipProbeConf takes precedence over aggregator mode; with neither set the console starts at
    // panel 0.
    if (skipProbeConf)       return SKIP_PROBE_CONF_START_PANEL;
    if (probeAggregatorEnabled)        return SKIP_COMP_CONF_START_PANEL;
    else                     return 0;                     //default mode
    
  }
  
  public void handleDesktopShortcuts()
  {
	  // Shortcuts are changed only outside console mode.
	  if (!SetupUtilities.isConsoleMode())
	    {
	    	try
	    	{
		    	// On Windows the three program-group shortcuts are set to start minimized.
		    	if (SetupUtilities.isWindows())
		    	{
		        	SetupUtilities.logMessage(resourceManager.getString("log_setup.win.shortcut_mod.heading"),resourceManager.getString("log_setup.win.shortcut_mod.message"));
		        	SetupUtilities.minimizeWindowsShortcut("HP Java Agent","Setup.lnk");
		        	SetupUtilities.minimizeWindowsShortcut("HP Java Agent","JRE Instrumenter.lnk");
		        	SetupUtilities.minimizeWindowsShortcut("HP Java Agent","AppPulse Trace Profiler for Java.lnk");
		    	}
		    	else if (System.getProperty("os.name").contains("Linux"))
		    	{
		    	    // On Linux five shortcuts are created from the same generic template directory
		    	    // and icon; the names must match those in removeDesktopShortcutsForLinux.
		    	    SetupUtilities.logMessage(resourceManager.getString("log_setup.nix.shortcut_mod.heading"),resourceManager.getString("log_setup.nix.shortcut_mod.message"));
		    	    //if running on linux
	                //create the setup shortcut
	                SetupUtilities.createUnixShortcut("HP Setup Module",SetupModuleLocations.diagnosticsAgentSetupModule + File.separator + "LinuxGenericShortcut", "setup.sh",                SetupModuleLocations.diagnosticsAgentBin,ExtUIUtilities.defaultImageDir + File.separator + "logo.ico");
                    //create the JRE instrumenter shortcut
                    SetupUtilities.createUnixShortcut("HP JRE Instrumenter",SetupModuleLocations.diagnosticsAgentSetupModule + File.separator + "LinuxGenericShortcut", "jreinstrumenter.sh",  SetupModuleLocations.diagnosticsAgentBin,ExtUIUtilities.defaultImageDir + File.separator + "logo.ico");
	                //create AppPulse Trace Profiler for Java shortcut
	                SetupUtilities.createUnixShortcut("HP AppPulse Trace Profiler",SetupModuleLocations.diagnosticsAgentSetupModule + File.separator + "LinuxGenericShortcut", "profiler.sh",                SetupModuleLocations.diagnosticsAgentBin,ExtUIUtilities.defaultImageDir + File.separator + "logo.ico");
	                //create the Probe quickstart document shortcut
	                SetupUtilities.createUnixShortcut("HP QuickStart",SetupModuleLocations.diagnosticsAgentSetupModule + File.separator + "LinuxGenericShortcut", "J2EE_Probe_QuickStart.pdf",   SetupModuleLocations.diagnosticsAgentHome + File.separator + "docs",ExtUIUtilities.defaultImageDir + File.separator + "logo.ico");
	                SetupUtilities.createUnixShortcut("HP Uninstaller",SetupModuleLocations.diagnosticsAgentSetupModule + File.separator + "LinuxGenericShortcut", "uninstaller.bin",       SetupModuleLocations.diagnosticsAgentHome + File.separator + ".." + File.separator + "_uninst",ExtUIUtilities.defaultImageDir + File.separator + "logo.ico");
		        }
	    	}
	    	catch (Exception e)
	    	{
	    		// Shortcut failures are logged and do not stop the setup.
	    		SetupUtilities.logMessage(resourceManager.getString("log_setup.error.hortcut_mod.heading"),resourceManager.getString("log_setup.error.hortcut_mod.message") + e.toString());			
	    	}
	    }    
  }
  
  /**
   * Static and free of resource strings so that -cleanUp can call it before the resource manager
   * is loaded; the names match the Linux shortcuts made in handleDesktopShortcuts.
   */
  public static void removeDesktopShortcutsForLinux()
  {
      SetupUtilities.removeUnixShortcut("HP Setup Module");
      SetupUtilities.removeUnixShortcut("HP JRE Instrumenter");
      SetupUtilities.removeUnixShortcut("HP AppPulse Trace Profiler");
      SetupUtilities.removeUnixShortcut("HP QuickStart");
      SetupUtilities.removeUnixShortcut("HP Uninstaller");
  }
  
  /**
   * On Windows the whole shortcut folder is removed; on Linux the shortcuts are removed one by
   * one, and other systems are left alone.
   */
  public void removeDesktopShortcuts()
  {
    try
    {
      if (SetupUtilities.isWindows())
      {
          SetupUtilities.removeWindowsShortcutDir("HP Java Agent");
      }
      else if (System.getProperty("os.name").contains("Linux"))
      {
          removeDesktopShortcutsForLinux();
      }
    }
    catch (Exception e)
    {
        SetupUtilities.logMessage(resourceManager.getString("log_setup.error.hortcut_mod.heading"),resourceManager.getString("log_setup.error.hortcut_mod.message") + e.toString());
    }
  }
  
  /**
   * This is the main meat of this module - the rest is just plumbing. This method is
   * called after the panels are traversed to write the values.
   * 
   * @throws Exception
   */
  @Override
  public boolean saveWizardMainPart () throws Exception
  {

    // Only console and silent runs print the saving message here.
    if (!SetupUtilities.isUIMode())
      SetupUtilities.writeConsoleMessage( resourceManager.getString("property_save.title"),resourceManager.getString("property_save.message") , SetupUtilities.INFO_M);
    
    // Writes the staged text of each property file, backing it up first when -createBackups was
    // given. In aggregator mode the probe, dispatcher and capture names all refer to the
    // aggregator file.
    SetupUtilities.writeModifiedPropertyFileText(createBackups,DIAG_PROBE_PROP_FILE);
    SetupUtilities.writeModifiedPropertyFileText(createBackups,DIAG_DYNAMIC_PROP_FILE);
    SetupUtilities.writeModifiedPropertyFileText(createBackups,DIAG_CM_PROP_FILE);
    SetupUtilities.writeModifiedPropertyFileText(createBackups,DIAG_DISPATCHER_PROP_FILE);
    SetupUtilities.writeModifiedPropertyFileText(createBackups,DIAG_SECURITY_PROP_FILE);
    SetupUtilities.writeModifiedPropertyFileText(createBackups,DIAG_MODULES_PROP_FILE);
    SetupUtilities.writeModifiedPropertyFileText(createBackups,DIAG_CAPTURE_PROP_FILE);
    SetupUtilities.writeModifiedPropertyFileText(createBackups,DIAG_PROBE_ONBOARD_PROP_FILE);   
    
    // Ensure that the log directory exists with global write permission
    
    String theDefaultDiagLogDir = SetupModuleLocations.getDiagnosticsAgentHome() + File.separator + "log";
    // The log directory is created if missing; on systems other than Windows it is then opened
    // recursively to all users.
    new File(theDefaultDiagLogDir).mkdirs();
    if (!SetupUtilities.isWindows())	
    	SetupUtilities.launchProcess("chmod 777 -R " + theDefaultDiagLogDir, true, null);
    
    // Runs the profile checks after the files are written; their result goes only to the log.
    addProfilesValidationMessage(resourceManager);
    
    return true;
  }
  
  /**
   * Do cleanup before exit program.
   *
   * Shows the validation summary, logs it and closes the console record file.
   * 
   * @return
   */
  @Override
  public boolean beforeExit()
  {
    // Show the validation summary
    if (SetupUtilities.isUIMode()) SetupModuleUIPanels.displaySummaryDialog(this, resourceManager.getString("post_config_sumamry"), ExtUIUtilities.wrapInHtml(validationBuffer.toString()),400,300,resourceManager);
    else                           SetupModuleConsolePanels.displaySummaryDialog(validationBuffer.toString(),resourceManager);
    
    // The same summary shown to the user is also written to the log file.
    SetupUtilities.logMessage(resourceManager.getString("log_validation"), validationBuffer.toString());
    
    // Failure to close the record file is ignored so that the exit path always returns true.
    try                { SetupUtilities.closeConsoleRecordFile();}
    catch (Exception e){ }
    
    return true;
  }
    

  /**
   * Static because the panels and launchSilent call it. It relies on setupModule, so it needs
   * _launchSetupModule to have run first.
   */
  public static void deployProbe(String serverHome, boolean searchForValidServerHome)
  {
      // A null or empty home returns at once and leaves the deployment flags and messages
      // unchanged.
      if (serverHome == null || serverHome.length() == 0)
      {
          return;
      }
      
      // The deployer receives the home as a File together with the search flag, and its status
      // list replaces autoDeploymentStatus.
      ProbeDeployer pd = new ProbeDeployer(new File(serverHome), setupModule.resourceManager, searchForValidServerHome);
      autoDeploymentStatus = pd.deploy();
      
      // Counts only the servers whose deployment was fully successful; partial results do not
      // count.
      int fullySuccessCount = 0;
      for (ApplicationServerDeploymentStatus status : autoDeploymentStatus)
      {
          if (status.isDeploymentFullySuccessful())
          {
              fullySuccessCount++;
          }
      }
      
      // With 3 statuses and 2 full successes the result is "PARTIALLY SUCCEEDED"; with all 3 it is
      // "SUCCEEDED"; with 0 it is "FAILED". Any full success sets deploymentSucceeded.
      if (fullySuccessCount > 0)
      {
          if (fullySuccessCount < autoDeploymentStatus.size())
          {
              addValidationMessage(setupModule.resourceManager, true, validationBuffer, "Configuration - PARTIALLY SUCCEEDED. We were not able to update all the relevant files.");
          }
          else
          {
              addValidationMessage(setupModule.resourceManager, true, validationBuffer, "Configuration - SUCCEEDED");
          }
          deploymentSucceeded = true;
      }
      else
      {
          addValidationMessage(setupModule.resourceManager, true, validationBuffer, "Configuration - FAILED");
          deploymentSucceeded = false;
          // An empty status list means the deployer returned no server statuses at all.
          deploymentFailedNoAutoDeploy = autoDeploymentStatus.isEmpty();
      }
      
      // Messages from each server are appended last; an empty text adds nothing because
      // addValidationMessage ignores it.
      addValidationMessage(setupModule.resourceManager, true, validationBuffer, pd.getSpecificPerASMessages());
  }
  
  
  /**
   * Checks the server connection and adds the result to the validation buffer
   * 
   * @param resourceManager
   * @param text
   * @param host
   * @param port
   * @param protocol
   * @param proxy
   * @param path
   */
  public static void addServerValidationMessage(IResourceManager resourceManager, String text, String host, String port, String protocol, ServerProxyData proxy, String path)
  {      
    // Logs the start and end of the check, and records the result in validationBuffer with the URL
    // and any error text.
    SetupUtilities.logMessage  (resourceManager.getString("validation.start.title"), resourceManager.getFormattedString("validation.start.message",new String[]{host,port}));

    // The port string is parsed here, so a value that is not numeric throws NumberFormatException
    // to the caller. A null result from checkServerConnection means success.
    String result = SetupUtilities.checkServerConnection(host, Integer.parseInt(port), protocol, proxy, path);
    String resultText = result == null ? 
        resourceManager.getString("validation.success"):resourceManager.getString("validation.failure");
    
    String totalText  =  resultText + " (" + protocol + "://" + host + ":" + port + path + ") " + text + (result == null ? "" : "\n"+result); 
    
    SetupUtilities.logMessage  (resourceManager.getString("validation.end.title"),   resourceManager.getFormattedString("validation.end.message",  new String[]{host,port}));
    addValidationMessage (resourceManager,result == null,validationBuffer,totalText);
  }
  
  /**
   * Validates the profile settings and logs the result.
   * 
   * @param resourceManager the resource manager
   */
  public static void addProfilesValidationMessage(IResourceManager resourceManager)
  {
    // Runs three checks on the .settings profiles under the defaults folder and logs a single
    // combined result.
    ProbeProperties probeProperties = new ProbeProperties(new File(diagAgentPropDir));
    List<String> messages = new ArrayList<String>();

    // Check:
    //  - All the settings from all the profiles are existing
    //  - The "enabledFlag" is monotonic on all the profiles
    //  - All the settings are allowed
    File configurationPath = new File(diagAgentPropDir + File.separator + "defaults");
    String etcDefaultLocation;
    try
    {
      // The canonical path is used when it can be resolved, and the absolute path otherwise.
      etcDefaultLocation = configurationPath.getCanonicalPath();
    }
    catch (IOException e)
    {
      etcDefaultLocation = configurationPath.getAbsolutePath();
    }
    messages.add(resourceManager.getString("configuration.files.location") + " " + etcDefaultLocation);


    // Each check appends its findings to the shared message list and returns its own pass/fail
    // result.
    boolean areSameSettings = probeProperties.validateSameSettingsNamesExistence(configurationPath, ".settings", messages);

    // The list size is saved so that a blank separator line is added only when the trend check
    // actually added messages.
    int messagesSizeAfterPreviousCall = messages.size();
    if(messages.size() > 0)
      messages.add("");
    boolean areSettingsMonotonic = probeProperties.validateSettingsTrend(configurationPath, ".settings", messages);

    if(messages.size() > messagesSizeAfterPreviousCall)
      messages.add("");
    boolean areAllSettingsAllowed = probeProperties.validateExcludedSettings(configurationPath, messages);

    // The result passes only when all three checks pass.
    boolean result = areSameSettings && areSettingsMonotonic && areAllSettingsAllowed;
    String resultText = result ?
            resourceManager.getString("validation.profiles.settings.success") : resourceManager.getString("validation.profiles.settings.failure");
    // On failure each message is added as an indented HTML line, and tabs become four non-breaking
    // spaces.
    if(!result)
    {
      StringBuilder wholeMessage = new StringBuilder(resultText);
      for(String message : messages)
      {
        message = message.replaceAll("\t", "&nbsp;&nbsp;&nbsp;&nbsp;");
        wholeMessage.append("<br/>&nbsp;&nbsp;&nbsp;&nbsp;").append(message);
      }
      resultText = wholeMessage.toString();
    }

    // The result goes only to the log, not to validationBuffer, so the summary dialog does not
    // show it.
    SetupUtilities.logMessage  (resourceManager.getString("auto.deploy.module.name"), resultText);
  }

  public static void addValidationMessage(IResourceManager resourceManager, boolean result, StringBuffer buffer, String totalText)
  {
	// Callers may pass an empty text, for example the per-server deployment messages, and nothing
	// is appended in that case.
	if (totalText.isEmpty())
		return;
		
    // Each message starts with a line break suited to the mode, <br> in the UI and a newline
    // elsewhere, so entries never run together.
    String theLF = (SetupUtilities.isUIMode() ? "<br>" : "\n");
    totalText = theLF + totalText;
    // Only the UI colours messages: green for success and red for failure. The plain text keeps no
    // marker.
    if(SetupUtilities.isUIMode())
    {
      if(!result)
        totalText = ExtUIUtilities.createFontColorString(totalText, "red");
      else
        totalText = ExtUIUtilities.createFontColorString(totalText, "green");
    }
    buffer.append(totalText);
  }
  
  
    
  /**
   *  Common names, options and constants (also required by the UI)
   */
  
  public boolean 				netWeaverWasSelected 				= false;
  /**
   * Parallel arrays: entry i of SAPParamNames takes forSAP[i] when NetWeaver is selected and
   * standard[i] when the SAP tuning is reverted.
   */
  public static String[]  	    SAPParamNames	 					= new String[] { "event_buffer.size"       ,"event_buffer.flush.level"};
  public static String[]    	forSAP								= new String[] { "10000"                   ,"1000"};
  public static String[]        standard    						= new String[] { "4000"                    ,"500"};
  public boolean                gZipWasSelected                     = false;
  /**
   * Set by getServerNameAndPort from the stored URL or by setSSLenabled, and read by getProtocol.
   */
  boolean  	               	  sslWasSelected                      = false;
  boolean  					  diagSelected              	   	  = false;    
  boolean					  diagSaasModeEnabled				  = false;
  boolean					  rumCmModeEnabled				      = false;
  boolean  					  profilerSelected            		  = false;
  boolean  					  adSelected                     	  = false;

  /**
   * Product names are matched as case-insensitive substrings of active.products and written back
   * by setActiveProducts.
   */
  public static final String	DIAG_PRODUCT_NAME 					= "Enterprise";
  public static final String	PROFILER_PRODUCT_NAME 				= "PRO";
  public static final String	AD_PRODUCT_NAME 					= "AD";

  /**
   * Indices of the product choices as used by the UI panels.
   */
  public final static int		DIAG_BUTTON 						= 0;
  public final static int		DIAG_SASS_BUTTON 					= 1;
  public final static int		DIAG_RUM_CM_BUTTON 					= 2;

  public final static int		PROFILER_BUTTON 					= 0;

  public final static int		AD_BUTTON 							= 0;
  /**
   * Not final because mapPropertyFilestoProbeAggregator redirects it to the aggregator file;
   * DIAG_DISPATCHER_PROP_FILE and DIAG_CAPTURE_PROP_FILE are handled the same way.
   */
  public static   		  String  DIAG_PROBE_PROP_FILE 	  		  = "probe.properties";

  public static final String  DIAG_DYNAMIC_PROP_FILE			= "dynamic.properties";
  public static final String  DIAG_CM_PROP_FILE					= "client-monitor.properties";

  public static   String      DIAG_DISPATCHER_PROP_FILE       	= "dispatcher.properties";	  

  public final static String  DIAG_SECURITY_PROP_FILE	   	  	= "security.properties";
  public final static String  DIAG_MODULES_PROP_FILE	   	  	= "modules.properties";

  public static   String      DIAG_CAPTURE_PROP_FILE            = "capture.properties";				
  /**
   * Password file read into userInfoPropsUtil at launch and rewritten by addUser.
   */
  public final static String  DIAG_PASSWORD_PROP_FILE           = ".htaccess";
  public final static String  DIAG_PROBE_AGGREGATOR_PROP_FILE   = "probeaggregator.properties";
  
  public static   String      DIAG_PROBE_ONBOARD_PROP_FILE      = "app-pulse-agent.properties";

    /**************************************************************************************************
   *   
   *   These methods access the underlying property file settings in such a way that the UI adapters
   *   can have UI views that are independent of the underlying implementations.
   *   
   *   These methods, are in turn called by SetupModuleUIPanels or SetupModuleConsolePanels 
   *   
   *   Any function using UI components should be coded in the UI panels. Only generic functionality
   *   should be placed here.
   *
   ***************************************************************************************************/   
  
  /**
   * 
   * Sets the probe name and group in the same call
   * 
   * @param name
   * @param group
   * @return true if the probe id and probe group were applied without error.
   * @throws Exception
   */
  public boolean setProbeIdAndGroup (String name, String group) throws Exception 
  {
  	// A null name is derived from the stored id. "ProbeName" becomes the host name with dots
  	// replaced, so web01.corp becomes web01_corp; "ProbeAggregatorName" becomes "PA_web01_corp";
  	// any other value is kept.
  	if(null == name)
  	{
  		String currentProbeID = SetupUtilities.getProperty(diagAgentPropDir,DIAG_PROBE_ONBOARD_PROP_FILE, PROBE_ID, "");

  		if(currentProbeID.equalsIgnoreCase("ProbeName"))
  		{
  		  name = InetAddress.getLocalHost().getHostName().replace('.', '_');
  		}
        else if (currentProbeID.equalsIgnoreCase("ProbeAggregatorName"))
        {
            name = "PA_" + InetAddress.getLocalHost().getHostName().replace('.', '_');
        }
  		else
      name = currentProbeID;
  	}
  	// The edit is only staged; it reaches disk when saveWizardMainPart writes the onboarding file.
  	SetupUtilities.modifyLoadedPropertyFileText(DIAG_PROBE_ONBOARD_PROP_FILE,PROBE_ID,name);
  	
  	// A null group leaves the stored group unchanged.
  	if(null != group)
  	{
  	  SetupUtilities.modifyLoadedPropertyFileText(DIAG_PROBE_PROP_FILE,PROBE_GROUP,group);
  	}
  	
  	return true;
  }

  /**
   * Gets the current values of the probe id and group
   *  
   * @return
   * @throws Exception
   */
  public String[] getProbeIdAndGroup () throws Exception
  {
  	// Index 0 holds the id as resolved by getProbeId and index 1 the group, or an empty string
  	// when the group is not set.
  	String [] out = new String [2];
  	
  	out[0] = getProbeId();
    out[1] = SetupUtilities.getProperty(diagAgentPropDir,DIAG_PROBE_PROP_FILE,PROBE_GROUP, "");
    
    return out;
  }

	
	/**
	 * Gets the current values of the probe id String 
	 * 
	 * @return
	 * @throws Exception
	 */
	public String getProbeId () throws Exception
	{
		String probeId = SetupUtilities.getProperty(diagAgentPropDir,DIAG_PROBE_ONBOARD_PROP_FILE, PROBE_ID, "");
		
		// Only the "ProbeName" placeholder is replaced by the host name here; any other stored
		// value, including "ProbeAggregatorName", is returned unchanged.
		if(probeId.equalsIgnoreCase("ProbeName"))
  		{
  		  probeId = InetAddress.getLocalHost().getHostName().replace('.', '_');
  		}

		return probeId;		
	}
  
  /**
   * Gets the array of active product settings.
   * 
   * @return
   * @throws Exception
   */
	public boolean[] getActiveProducts () throws Exception
	{
		boolean [] productOn = new boolean [4];
		
		// An empty or missing active.products value leaves every entry false.
		String products = SetupUtilities.getProperty(diagAgentPropDir,DIAG_PROBE_PROP_FILE, "active.products", "");
		
		productOn[DIAG_BUTTON] = SetupUtilities.indexOfNoCase(products, DIAG_PRODUCT_NAME) >= 0;
		productOn[PROFILER_BUTTON+2] = SetupUtilities.indexOfNoCase(products, PROFILER_PRODUCT_NAME) >= 0;
		productOn[AD_BUTTON+3] = SetupUtilities.indexOfNoCase(products, AD_PRODUCT_NAME) >= 0;
		
		return productOn;
	}
 
  
  /**
   * Sets the appropricate value and products enabled
   * 
   * @throws Exception
   */
  public void setActiveProducts () throws Exception
  {
      // Profiler takes precedence over AD, and AD over Enterprise, and only one product name is
      // written. Enterprise is written only when diagSelected is set, so an empty value is
      // possible.
      StringBuilder newActiveProducts = new StringBuilder();
      
      if (profilerSelected)
      {
    	  newActiveProducts.append(PROFILER_PRODUCT_NAME);
    	  addValidationMessage(resourceManager, true, validationBuffer, resourceManager.getString("console.deployment.prof.profiler_selected.message"));
      }
      else if (adSelected)
      {
    	  addValidationMessage(resourceManager, true, validationBuffer, resourceManager.getString("console.deployment.prof.ad_selected.message"));
    	  newActiveProducts.append(AD_PRODUCT_NAME);
      }
      else
      {
    	  addValidationMessage(resourceManager, true, validationBuffer, resourceManager.getString("console.deployment.prof.ent_selected.message"));
    	  if (diagSelected) newActiveProducts.append(DIAG_PRODUCT_NAME);
      }
     
      // Staged in the probe file and written by saveWizardMainPart.
      SetupUtilities.modifyLoadedPropertyFileText(DIAG_PROBE_PROP_FILE,"active.products", newActiveProducts.toString() );
  }
  
  /**
   * Gets the configured SaaS Mode information
   * 
   * @return
   */
  public boolean getSaaSModeEnabled()
  {
	// Any failure to read the dispatcher file gives false; parseBoolean returns true only for
	// "true" in any case.
	try 
	{
		String sassEnabled = SetupUtilities.getProperty(diagAgentPropDir, DIAG_DISPATCHER_PROP_FILE, "jasm.saas.mode.enabled", "");
		return Boolean.parseBoolean(sassEnabled);
	}
	catch (Exception e)
	{
	}

	return false;

  }
  
   /**
   * Sets the configured RUM/C&M flag
   * 
   * @throws Exception
   */
  public void setRumCmFlag() throws Exception
  {
    // Both monitoring switches take the same value, stored as the text "true" or "false".
    SetupUtilities.modifyLoadedPropertyFileText(DIAG_CM_PROP_FILE,CLIENT_MONITORING_ENABLED,"" + rumCmModeEnabled);
    SetupUtilities.modifyLoadedPropertyFileText(DIAG_CM_PROP_FILE,"web.monitor.enabled",""+rumCmModeEnabled);
    if (rumCmModeEnabled)
    {
      // Sampling is set to 100 percent only when monitoring is turned on; turning it off leaves
      // the stored percentage unchanged.
      SetupUtilities.modifyLoadedPropertyFileText(DIAG_CM_PROP_FILE,"client.monitoring.sampling.percent","100.0");
    }
  }
  
  /**
   * Sets the configured SaaS Mode if enabled 
   * 
   * @throws Exception
   */
  public void setSaasMode() throws Exception
  {
      getSaaSModeEnabled();
      // Stores the current diagSaasModeEnabled field as the dispatcher SaaS flag.
      SetupUtilities.modifyLoadedPropertyFileText(DIAG_DISPATCHER_PROP_FILE, "jasm.saas.mode.enabled", String.valueOf(diagSaasModeEnabled));
      
      // Tuning defaults are written only on a first-time run so that later runs keep values edited
      // by hand. With SaaS on: 20s resolution, services disabled, 3 path segments; with it off:
      // 5s, services enabled, -1.
      if (isFirstTime)
      {
    	  SetupUtilities.modifyLoadedPropertyFileText(DIAG_DISPATCHER_PROP_FILE, "cache.trend.point.resolution", diagSaasModeEnabled?"20s":"5s");

    	  SetupUtilities.modifyLoadedPropertyFileText(DIAG_DISPATCHER_PROP_FILE, "enable.services", diagSaasModeEnabled?"false":"true");
    	  SetupUtilities.modifyLoadedPropertyFileText(DIAG_DISPATCHER_PROP_FILE, "enable.services.by_consumer_id", diagSaasModeEnabled?"false":"true");
    	  SetupUtilities.modifyLoadedPropertyFileText(DIAG_DISPATCHER_PROP_FILE, "enable.services.outbound_calls", diagSaasModeEnabled?"false":"true");
    	  SetupUtilities.modifyLoadedPropertyFileText(DIAG_DISPATCHER_PROP_FILE, "enable.services.topology", diagSaasModeEnabled?"false":"true");
    	  
          // The value read is discarded; the call only makes sure the capture file is loaded
          // before its text is modified.
          SetupUtilities.getProperty(diagAgentPropDir,DIAG_CAPTURE_PROP_FILE,"maximum.uri.pathsegments", "");
          SetupUtilities.modifyLoadedPropertyFileText(DIAG_CAPTURE_PROP_FILE,"maximum.uri.pathsegments",diagSaasModeEnabled?String.valueOf(3):String.valueOf(-1));
      }
  }
  
  /**
   * Returns base certificate name value (default jasm_server)
   * @return
   * @throws Exception
   */
  public static String getCertificateFileName() throws Exception
  {
	  // Names of exported certificate files start with this base, for example jasm_server0.cer.
	  return SetupUtilities.getProperty(diagAgentPropDir, DIAG_SECURITY_PROP_FILE, "jasm.server.certificate.base_name", "jasm_server");
  }

  
  /**
   * getSaaSServerURL, function to return server info for SaaS environment
   * 
   * @return
   * @throws Exception
   */
  
  public String getSaaSServerURL() throws Exception
  {
	  // Valid only in SaaS mode.
	  if(!lwSaaS)
	  {
	    throw new IllegalStateException("Non-Saas Mode should call getServerNameAndPort instead");
	  }
	  
	  String theURLString = SetupUtilities.getProperty(diagAgentPropDir, DIAG_PROBE_ONBOARD_PROP_FILE, "registration.url", "");
	  try
	  {
		  URL theURL     = new URL(theURLString);
		  String host    = theURL.getHost();
		  String protocol= theURL.getProtocol();
		  int port       = theURL.getPort();
		  if(DEFAULT_SAAS_PROTOCOL.equals(protocol) && (DEFAULT_SAAS_PORT == port || -1 == port))
		  {
		      return host;
		  }
		  else
		  {
		      return SetupUtilities.createURLString(protocol, host, port);
		  }
	  }
	  catch (Exception e)
	  {
		  // A stored URL that cannot be parsed falls back to the default SaaS server value.
		  return DEFUALT_SAAS_SERVER;
	  }
  }
  
  
  /**
   * Gets the String[] of length 2 containg Server host name and port
   * 
   * @return
   * @throws Exception
   */
  
  public String[] getServerNameAndPort () throws Exception
  {
  	// Valid only outside SaaS mode.
  	if(lwSaaS)
  	{
  	  throw new IllegalStateException("Saas Mode should call getSaaSServerURL instead");
  	}
    
  	String [] out = new String [2];
  	String theURLString = SetupUtilities.getProperty(diagAgentPropDir, DIAG_PROBE_ONBOARD_PROP_FILE, "registration.url", "");
  	
  	try
  	{
  		URL theURL = new URL(theURLString);
  		
  		out[0] = theURL.getHost();
		int port = theURL.getPort();
  		
		String protocol = theURL.getProtocol();
		if ( -1 == port)
		{
		    if("http".equals(protocol))
		    {
		        port = 80;
		    }
		    else if("https".equals(protocol))
		    {
		        port = 443;
		    }
		}
  		out[1] = Integer.toString(port);
  		
  		// Sets sslWasSelected as a side effect; with the fallback below it is reset to false and
  		// localhost:2006 is returned.
  		sslWasSelected = protocol.equals("https");
    }
  	catch (Exception e)
  	{
  		out[0] = DEFUALT_SERVER;
  		out[1] = String.valueOf(DEFAULT_PORT);
  		sslWasSelected = false;
  	}
  	
  	return out;
  	
  }
    
  /**
   * Sets the server host name and port
   * 
   * @param serverName
   * @param portName
   * @param proxyData
   * @throws Exception
   */
  public void setServerNameAndPort (String serverName, String portName, ServerProxyData proxyData) throws Exception 
  {
  	if(lwSaaS)
  	{
  	  throw new IllegalStateException("Saas Mode should call setSaaSServerURL instead");
  	}

    // The protocol comes from getProtocol, so the SSL, SaaS and aggregator state must be set
    // before this call.
    String protocol = getProtocol();
    String url = SetupUtilities.createURLString(protocol, serverName, portName);
    // The stored value is the createURLString result followed by "/commander/registrar/".
    SetupUtilities.modifyLoadedPropertyFileText(DIAG_PROBE_ONBOARD_PROP_FILE, "registration.url", url + "/commander/registrar/");
    setProxyData(proxyData);
    
    // For https the server certificates are fetched and trusted before the connection is
    // validated.
    if(protocol.equals("https"))
    {
    	downloadCertificates(serverName, Integer.parseInt(portName), proxyData);
    }
    // Validation checks the server root path "/" and adds the result to validationBuffer.
    addServerValidationMessage(resourceManager, resourceManager.getString("console.deployment.regist.validation.message"), serverName, portName, protocol, proxyData, "/");
  }
  
  /**
   * Checks whether a connection to the proxy server can be established.
   *
   * @param proxy the proxy.
   * @return the connection response.
   */
  public static SetupUtilities.HttpResponse isProxyConnectionValid(ServerProxyData proxy)
  {
      // The proxy itself is always contacted over http at its host and port, using the proxy
      // credentials.
      String url = SetupUtilities.createURLString("http", proxy.getServerName(), proxy.getPort());
      return SetupUtilities.checkURL(url, null, proxy.getUsername(), proxy.getPassword());
  }
 
  /**
   * Validate the server connection.
   *
   * @param hostNameOrURL the server host name or the full server URL (host name and port).
   * @param proxy the proxy.
   * @param tenantId the tenant id.
   * @param password the tenant password.
   * @return null if the connection is valid; otherwise, if the connection fails, an error message describing the problem.
   */
  public String isServerConnectionValid(String hostNameOrURL, ServerProxyData proxy, String tenantId, String password)
  {
      String protocol;
      String serverName;
      int port;

      try
      {
          // Input with a protocol is parsed as a URL; text without one, such as "saas.host", fails
          // to parse and is treated as a bare host on https port 443.
          URL tempURL = new URL(hostNameOrURL);
          serverName = tempURL.getHost();
          protocol = tempURL.getProtocol();
          port = tempURL.getPort();
      }
      catch (Exception e)
      {
          protocol = DEFAULT_SAAS_PROTOCOL;
          serverName = hostNameOrURL;
          port = DEFAULT_SAAS_PORT;
      }

      // Check generic URL charactertics but no tenant-specific ones (user, password)
      String url = SetupUtilities.createURLString(protocol, serverName, port) + "/";
      // First test if the proxy can connect.
      if(proxy != null)
      {
          // The proxy is checked first; code -1 means no connection could be made, and that
          // failure is returned before the server is tried.
          SetupUtilities.HttpResponse response = isProxyConnectionValid(proxy);
          int code = response.getCode();
          String responseMessage = response.getResponse();
          if(code == -1)
          {
              return resourceManager.getString("saas.validation.invalidProxy") + "\n" + responseMessage;
          }
      }

      // Check if the SaaS server can be reached.
      SetupUtilities.HttpResponse response = SetupUtilities.checkURL(url, proxy, null, null);
      // Then the server root is checked through the proxy without credentials.
      int code = response.getCode();
      String responseMessage = response.getResponse();
      if(code == -1)
      {
          return resourceManager.getString("saas.validation.invalidServer") + "\n" + responseMessage;
      }
      // Any 5xx or a 400 marks the server as invalid and 407 marks a proxy login failure; other
      // 4xx codes such as 401 are accepted at this stage.
      if(code >= 500 || code == 400)
      {
          return resourceManager.getString("saas.validation.invalidServer") + "\n " + code + ":" + responseMessage;
      }
      if(code == 407) // Proxy authentication required
      {
          return resourceManager.getString("saas.validation.invalidProxyAuth") + "\n" + code + ":" + responseMessage;
      }

      // If the tenant is not empty, validate the tenant ID and password.
      url = StringHelper.isEmpty(tenantId) ? (url + "registrar/test") : (url + tenantId + '/' + SAAS_TEST_URL);
      // The user name is MERCURY_USERNAME with the tenant id appended, the same form that
      // addMercuryUser stores.
      response = SetupUtilities.checkURL(url, proxy, MERCURY_USERNAME + tenantId, password);
      code = response.getCode();
      responseMessage = response.getResponse();
      if(code == -1)
      {
          return resourceManager.getString("saas.validation.invalidServer") + "\n " + responseMessage;
      }
      // At this stage a 5xx is reported as a bad tenant id and any other code from 400 up as a bad
      // password.
      if(code >= 500)
      {
          return resourceManager.getString("saas.validation.invalidTenantID") + "\n " + code + ":" + responseMessage;
      }
      if(code >= 400)
      {
          return resourceManager.getString("saas.validation.invalidPassword") + "\n " + code + ":" + responseMessage;
      }
      // Null means that all checks passed.
      return null;
  }

  /**
   * setSaaSMode server URL information, including host name, proper protocol and port etc.
   * 
   * @param hostNameOrURL
   * @throws Exception
   */
  public void setSaaSServerURL (String hostNameOrURL, ServerProxyData proxyData, String tenantId, String serverPassword) throws Exception
  {
	  // Valid only in SaaS mode.
	  if(!lwSaaS)
	  {
	    throw new IllegalStateException("Non-Saas Mode should call setServerNameAndPort instead");
	  }
	  String serverName;
	  String protocol;
	  int port;
	  String url;
	  try
	  {
		  URL tempURL = new URL(hostNameOrURL);
		  serverName  = tempURL.getHost();
		  protocol    = tempURL.getProtocol();
		  port        = tempURL.getPort();
		  // A parsed URL keeps its own protocol, host and port, which may be -1 when no port is
		  // given.
		  url = SetupUtilities.createURLString(protocol, serverName, port);
	  }
	  catch(Exception e)
	  {
		  // Text that does not parse is treated as a host name on https.
		  protocol    = DEFAULT_SAAS_PROTOCOL;
		  serverName  = hostNameOrURL;
		  url = protocol + "://" + serverName;
		  port        = DEFAULT_SAAS_PORT;
	  }
	  // The value read is discarded; the call only makes sure the onboarding file is loaded before
	  // it is modified.
	  SetupUtilities.getProperty(diagAgentPropDir, DIAG_PROBE_ONBOARD_PROP_FILE, "registration.url", "");
	  String tenantURL    = url + "/" + tenantId + "/";
	  String newCommanderURL = tenantURL + "registrar/";
	  SetupUtilities.modifyLoadedPropertyFileText(DIAG_PROBE_ONBOARD_PROP_FILE, "registration.url", newCommanderURL);
	  setProxyData(proxyData);
	  // A missing port is resolved here only for logging and certificate download; the stored URL
	  // keeps no port.
	  if (-1 == port)
	  {
	      port = "http".equals(protocol) ? 80 : 443;
	  }
          // The original input is validated, not the rebuilt URL, so isServerConnectionValid
          // parses it again.
          String errorMessage = isServerConnectionValid(hostNameOrURL, proxyData, tenantId, serverPassword);
          String validationMessage;
          if (errorMessage == null)
          {
              validationMessage = resourceManager.getString("validation.success") + " (" + tenantURL + ") ";
          }
          else
          {
              // The failure detail follows a <br>, and the message is added red or green by
              // addValidationMessage.
              validationMessage = resourceManager.getString("validation.failure") + " (" + tenantURL + ") " + "<br>" + errorMessage; 
          }
          SetupUtilities.logMessage(resourceManager.getString("validation.end.title"), resourceManager.getFormattedString("validation.end.message",  new String[] {serverName, String.valueOf(port)}));
	  addValidationMessage(resourceManager, errorMessage == null, validationBuffer, validationMessage);
              // Unlike setServerNameAndPort, certificates are fetched here after validation has
              // been recorded.
              if ("https".equals(protocol))
              {
                  downloadCertificates(serverName, port, proxyData);
              }
  }
  
  /**
   * Stores the proxy settings in the onboarding property file; null turns the proxy off
   * 
   * @param proxyData
   * @throws Exception
   */
  public void setProxyData(ServerProxyData proxyData) throws Exception
  {
      // Host, port, user and password are staged in the onboarding file; getProxyData reads the
      // same keys back.
      if (null != proxyData)
      {
          SetupUtilities.modifyLoadedPropertyFileText(DIAG_PROBE_ONBOARD_PROP_FILE, "proxy.host",                      proxyData.getServerName());
          // The port is stored in its text form from getServerPort.
          SetupUtilities.modifyLoadedPropertyFileText(DIAG_PROBE_ONBOARD_PROP_FILE, "proxy.port",                      proxyData.getServerPort());
          SetupUtilities.modifyLoadedPropertyFileText(DIAG_PROBE_ONBOARD_PROP_FILE, "proxy.user",                      proxyData.getUsername());
          SetupUtilities.modifyLoadedPropertyFileText(DIAG_PROBE_ONBOARD_PROP_FILE, "proxy.password",                  proxyData.getPassword());

      }
      else
      {
          // An empty host means no proxy.
          SetupUtilities.modifyLoadedPropertyFileText(DIAG_PROBE_ONBOARD_PROP_FILE, "proxy.host",                      "");
      }
  }

        private void downloadCertificates(String serverName, int port, ServerProxyData proxyData) throws Exception
        {
            // Trust is updated only when the export returned certificates; failures have already
            // been added to validationBuffer.
            X509Certificate[] certs = exportCertificates(serverName, port, proxyData);
            // Trust the exported the SSL certificates.
            if (certs != null)
            {
                SetupUtilities.trustCertificates(certs);
            }
        }
  
  /**
   * Sets the admin password and encrypts it
   * 
   * @param password
   * @throws Exception
   */
  public void setAdminPassword(String password)  throws Exception
  {
	  // Nothing is written when the field still shows the mask or the password already matches the
	  // stored one, so an unchanged field never re-hashes the password.
	  if (!password.equals(PASSWORD_MASK) && !adminUserInfo.isValidPassword(password))
	  {
		SetupUtilities.logMessage(resourceManager.getString("log_admin.password.heading"), 
		resourceManager.getString("log_admin.password.message")); 
	    // The new entry keeps the admin user's existing privileges and roles.
	    addUser(adminUserInfo, ADMIN_USERNAME, password);
	  }
  }
  
  /**
   * Stores the tenant specific mercury user with the given password.
   */
  private void addMercuryUser(final String password, String tenantId)  throws Exception
  {
    // Each tenant gets its own entry, named MERCURY_USERNAME followed by the tenant id, with the
    // default user's privileges and roles.
    addUser(mercuryUserInfo, MERCURY_USERNAME + tenantId, password);
	}
  
  private void addUser(UserInfo userInfo, String userName, String password) throws Exception
  {
	// The password is stored as a salted hash, followed by privileges and roles separated by
	// commas; empty parts are left out.
	String encryptedPassword = SHA2PasswordEncryptor.getSaltedCryptPassword(password);
	StringBuilder value = new StringBuilder(encryptedPassword);
	String privileges = userInfo.getPrivileges();
	if (privileges.length() > 0)
	{
	  value.append(",").append(privileges);
	}
	String roles = userInfo.getRoleString();
	if (roles.length() > 0)
	{
	  value.append(",").append(roles);
	}
	// Unlike property-file edits, the password file is saved at once and not at
	// saveWizardMainPart.
	userInfoPropsUtil.setProperty(userName, value.toString());
	userInfoPropsUtil.save();
  }  
  /**
   * Fetches and saves the SSL certificates of the server specified by the host and port
   * 
   * @param serverName
   * @param port
   * @param proxyData
   */

        public X509Certificate[] exportCertificates(String serverName, int port, ServerProxyData proxyData)
        {
            X509Certificate[] certs = null;
            try
            {
                // Certificates are fetched directly, or through the proxy host, port and
                // credentials when proxy data is given.
                if (null == proxyData)
                    certs = CertificateUtils.getAllCertificates(serverName, port);
                else
                {
                    certs = CertificateUtils.getAllCertificates(serverName, port, proxyData.getServerName(), proxyData.getPort(), proxyData.getUsername(), proxyData.getPassword());
                }

                // Fetched certificates are exported and recorded in the security file; a null
                // result adds a failure line that names the proxy when one was used.
                if (certs != null)
                    CertificateSet.saveCertificates(resourceManager, certs);
                else
                {
                    if (null == proxyData)
                    {
                        String[] params = new String[] { serverName, String.valueOf(port) };
                        addValidationMessage(resourceManager, false, validationBuffer, resourceManager.getFormattedString("console.deployment.regist.certificate.none.message", params));
                    }
                    else
                    {
                        String[] params = new String[] { serverName, String.valueOf(port), proxyData.getServerName(), proxyData.getServerPort() };
                        addValidationMessage(resourceManager, false, validationBuffer, resourceManager.getFormattedString("console.deployment.regist.certificate.none.proxy.message", params));
                    }
                }
            }
            catch (Exception e)
            {
                // On failure the exception text is added to the summary, and the method returns
                // whatever certs holds, null if the fetch itself failed.
                if (null == proxyData)
                {
                    String[] params = new String[] { serverName, String.valueOf(port), e.getLocalizedMessage() };
                    addValidationMessage(resourceManager, false, validationBuffer, resourceManager.getFormattedString("console.deployment.regist.certificate.fail.message", params));
                }
                else
                {
                    String[] params = new String[] { serverName, String.valueOf(port), proxyData.getServerName(), proxyData.getServerPort(), e.getLocalizedMessage() };
                    addValidationMessage(resourceManager, false, validationBuffer, resourceManager.getFormattedString("console.deployment.regist.certificate.fail.proxy.message", params));
                }
            }
            return certs;
  }

  public String getTenantId() throws Exception {
	  // The tenant id is kept in the dispatcher file, while setSaaSServerURL puts it into the
	  // registration URL.
	  return SetupUtilities.getProperty(diagAgentPropDir, DIAG_DISPATCHER_PROP_FILE, "tenant_id", "");
  }  
  
  public void setTenantId(String tenantId) throws Exception {
	  SetupUtilities.modifyLoadedPropertyFileText(DIAG_DISPATCHER_PROP_FILE, "tenant_id", tenantId);
  }  

  public void setInstanceTreeCount(int min, int avg, int max) throws Exception
  {
	  // The three counts are stored as decimal text; their order is not checked.
	  SetupUtilities.modifyLoadedPropertyFileText(DIAG_DISPATCHER_PROP_FILE, "min.instance.tree.count", String.valueOf(min));
	  SetupUtilities.modifyLoadedPropertyFileText(DIAG_DISPATCHER_PROP_FILE, "average.instance.tree.count", String.valueOf(avg));
	  SetupUtilities.modifyLoadedPropertyFileText(DIAG_DISPATCHER_PROP_FILE, "max.instance.tree.count", String.valueOf(max));
  }
  
  public void setRegistrarKeepAliveTime(String keepAliveTime) throws Exception
  {
	  // Stored exactly as given, with no parsing.
	  SetupUtilities.modifyLoadedPropertyFileText(DIAG_DISPATCHER_PROP_FILE, "registrar.keepalive.time", keepAliveTime);
  }  

        private static class CertificateSet
        {
            /**
             * Static and sorted: names read from the file and new names are merged without
             * duplicates, and the set keeps growing across calls in one run.
             */
            private static final Set<String> certificateSet = new TreeSet<String>();

            private static void loadCertificateNames() throws Exception
            {
                // Splitting at commas yields an empty entry for an empty value, and the next line
                // removes it.
                String[] certificates = SetupUtilities.getProperty(diagAgentPropDir, DIAG_SECURITY_PROP_FILE, "trusted.certificate", "").split(",");
                certificateSet.addAll(Arrays.asList(certificates));
                certificateSet.remove("");
            }

            private static void addCertificateProperty(String certificateFileName)
            {
                certificateSet.add(certificateFileName);
            }

            private static void saveCertificateNames() throws Exception
            {
                // Every name is followed by a comma, so the result ends with one, for example
                // "jasm_server0.cer,jasm_server1.cer,".
                StringBuilder sb = new StringBuilder();
                for (String s : certificateSet)
                {
                    sb.append(s);
                    sb.append(",");
                }
                // Staged in the security file and written by saveWizardMainPart.
                SetupUtilities.modifyLoadedPropertyFileText(DIAG_SECURITY_PROP_FILE, "trusted.certificate", sb.toString());
            }

            public static void saveCertificates(IResourceManager resourceManager, Certificate[] cert) throws Exception
            {
                // Files are named base + index + ".cer" starting at 0, so exporting again reuses
                // the same names and overwrites them.
                String certBaseFileName = getCertificateFileName();
                CertificateSet.loadCertificateNames();
                for (int i = 0; i < cert.length; i++)
                {
                    String name = certBaseFileName + i + ".cer";
                    // The file path is the property directory string joined directly with the
                    // name.
                    CertificateUtils.export(cert[i], new File(diagAgentPropDir + name), false);
                    CertificateSet.addCertificateProperty(name);
                    String[] params = new String[] { name };
                    addValidationMessage(resourceManager, true, validationBuffer, resourceManager.getFormattedString("console.deployment.regist.certificate.pass.message", params));
                }
                CertificateSet.saveCertificateNames();
            }
        }

        /**
         * Reads a proxy data object from the property file.
         * @throws Exception
         * @return data object which includes proxy related settings
         */
        public ServerProxyData getProxyData() throws Exception
        {
            // An empty proxy host means no proxy, as in setProxyData and validateRegistrationUrl.
            String serverName = SetupUtilities.getProperty(diagAgentPropDir, DIAG_PROBE_ONBOARD_PROP_FILE, "proxy.host", "");
            String serverPort = SetupUtilities.getProperty(diagAgentPropDir, DIAG_PROBE_ONBOARD_PROP_FILE, "proxy.port", "8080");
            String username = SetupUtilities.getProperty(diagAgentPropDir, DIAG_PROBE_ONBOARD_PROP_FILE, "proxy.user", "");
            String password = SetupUtilities.getProperty(diagAgentPropDir, DIAG_PROBE_ONBOARD_PROP_FILE, "proxy.password", "");
            // A missing or invalid port falls back to 8080.
            if (!SetupUtilities.isValidPort(serverPort))
            {
                serverPort = "8080";
            }

            return new ServerProxyData(serverName, serverPort, username, password);
        }
  
  /**
   * UI logic related tweaks
   */

  public String getAdminPassword ()
  {
    // In aggregator mode the password from the switch is shown, or the mask when none was given.
    if(probeAggregatorEnabled)
        return (probeAggregatorPassword != null ? probeAggregatorPassword : PASSWORD_MASK);
    
    // Outside aggregator mode a first-time run shows an empty field and other runs show the mask,
    // which setAdminPassword treats as unchanged.
    return (isFirstTime ? "" : PASSWORD_MASK);
  }
  
  public boolean getSSLenabled ()
  {
	  return sslWasSelected;		
  }
  
  public void setSSLenabled (boolean selected)
  {
	  sslWasSelected = selected;
  }

  public boolean getRumCmEnabled() throws Exception
  {
    // Caches the stored flag in rumCmModeEnabled; a missing value counts as false.
    String rumCmEnabled = SetupUtilities.getProperty(diagAgentPropDir, DIAG_CM_PROP_FILE, CLIENT_MONITORING_ENABLED, "false");
    rumCmModeEnabled = Boolean.parseBoolean(rumCmEnabled);
    return rumCmModeEnabled;
  }

  public boolean getGZipSet() throws Exception
  {
	  String gzipParam = SetupUtilities.getProperty(diagAgentLibDir, DIAG_DISPATCHER_PROP_FILE, "rhttp.gzip.replies", "");
	  gZipWasSelected = Boolean.parseBoolean(gzipParam);
	  return gZipWasSelected;
  }
  
  public void setGZipSet(boolean selected) throws Exception
  {
	  // Stores the choice as "true" or "false".
	  SetupUtilities.modifyLoadedPropertyFileText(DIAG_DISPATCHER_PROP_FILE,"rhttp.gzip.replies", String.valueOf(selected));
  }
  
  //when de-selecting Netweaver, the user is asked before the SAP tuning values are reverted
  public boolean getNetweaverSet() throws Exception
  {
    // NetWeaver counts as selected when the first SAP key holds the SAP value 10000; the result is
    // cached for setNetweaverSet.
    String netWeaverParamCheck = SetupUtilities.getProperty(diagAgentPropDir, DIAG_CAPTURE_PROP_FILE, SAPParamNames[0],"");      
    netWeaverWasSelected  = netWeaverParamCheck.equals(forSAP[0]);
    return netWeaverWasSelected;
  }
  public void setNetweaverSet (boolean isConsole, boolean netWeaverIsSelected) throws Exception
  {
	  
	    if (netWeaverIsSelected)
	    {
	      // Selecting NetWeaver writes every SAP value without asking.
	      for (int i = 0; i < SAPParamNames.length;i++)SetupUtilities.modifyLoadedPropertyFileText (DIAG_CAPTURE_PROP_FILE,SAPParamNames[i],forSAP[i]);
	    }
	    else
	    {
	      //this is a bit trickier since there are two reasons that we could get here.  One is that the user is going directly to the upgrade
	      //panel, which means with a default configuration there is not reason to revert the netweaver settings.  The second possibility is
	      //that the user went to the netweaver panel and de-selected it.  In the first case we do not need to update, in the second we do,
	      //and we need throw a warning.
	      if (netWeaverWasSelected)
	      {
	        // The console prompt defaults to "N". A reply of 0 from either prompt means yes, and
	        // only then are the standard values written back.
	        int doUpdate = isConsole ? SetupUtilities.confirmIt(resourceManager.getString("sap.tuningremoved.message"), resourceManager.getString("sap.tuningremoved.title"),"N") : 
	            ExtUIUtilities.getConfirmDialog(resourceManager.getString("sap.tuningremoved.message"), resourceManager.getString("sap.tuningremoved.title"));
	        if (doUpdate == 0)
	        {      
	        	// Writes the standard values in place of the SAP ones, for example 10000 becomes
	        	// 4000 for the buffer size.
	        	for (int i = 0; i < SAPParamNames.length;i++)  SetupUtilities.modifyLoadedPropertyFileText (DIAG_CAPTURE_PROP_FILE,SAPParamNames[i],standard[i]);
	        }
	      }
	    }
	  }      
  

  //The other getters/setters handled directly by the UI
  
  /*
   * Returns https when SSL, SaaS mode or the probe aggregator is enabled, otherwise http
   */
  public String getProtocol()
  {
  	// Any one of the three flags gives "https"; for example aggregator mode alone gives https even
  	// without SSL selected.
  	return (sslWasSelected || diagSaasModeEnabled || probeAggregatorEnabled) ? "https" : "http";
  }
}
