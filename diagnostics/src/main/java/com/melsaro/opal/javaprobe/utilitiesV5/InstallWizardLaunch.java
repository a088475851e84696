/*
 * Command-line entry point that picks a tool from the arguments and runs it by reflection through
 * SetupUtilities. When the STACKATO_APP_ROOT environment variable is set, the arguments are
 * ignored and ProbeDeployer runs instead. Otherwise doLaunch sets a setup or console mode in
 * SetupUtilities and then names the class and method to invoke. Any Throwable escaping either path
 * is printed with its full stack and ends the process with status 1.
 */
package com.melsaro.opal.javaprobe.utilitiesV5;

import com.melsaro.opal.javaprobe.setupModule.ProbeDeployer;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

public class InstallWizardLaunch 
{
	public static void main(String[] args) 
	{
		try 
		{
			String stackatoAppRoot = System.getenv("STACKATO_APP_ROOT");
			if (stackatoAppRoot != null)
			{
				// Only the presence of the variable matters; its value is not read.
				ProbeDeployer.main(null);
			}
			else
			{
				doLaunch(args);
			}
		} 
		catch (Throwable e) 
		{
			printError(e);
			System.exit(1);
		}
		
		// The process exits with status 0 only when no fatal error occurred.
		System.exit(0);
	}

	public static void printError(Throwable e)
	{
		// The report goes to standard output, not standard error.
		System.out.println("FATAL error occurred: " + e.toString() + "\nFull Stack: " + getStackTrace(e));
	}

	
	public static void doLaunch(String[] args)
			throws Exception
	{
		String launchClass = null;
		String launchMethod = null;
		boolean isConsole = false;
		boolean isSecurity = false;
		boolean isSetup = false;
		boolean isConnectivityTest = false;

		// Every argument is checked, and the keywords match case-insensitively at any position, so
		// {"SETUP", "-interactive"} sets both isSetup and isConsole.
		for (int i = 0; i < args.length; i++)
		{
			if (args[i].equalsIgnoreCase("setup"))
				isSetup = true;
			
			if (args[i].equalsIgnoreCase("security"))
				isSecurity = true;
			
			if (args[i].equalsIgnoreCase("-interactive"))
				isConsole = true;
			else if (args[i].equalsIgnoreCase("-connectivity-test"))
				isConnectivityTest = true;
		}

		// Setup wins over security when both words appear. Within setup, -interactive wins over
		// -connectivity-test, and when neither option is given the setup runs silent.
		if (isSetup)
		{
			launchClass = "com.melsaro.opal.javaprobe.setupModule.SetupModule";
			launchMethod = "launchSetupModule";
			if (isConsole)
				SetupUtilities.setConsoleMode();
			else if (isConnectivityTest)
				SetupUtilities.setConnectivityTestMode();
			else
				SetupUtilities.setSilentMode();
		}
		else if (isSecurity)
		{
			launchClass = "com.melsaro.opal.javaprobe.authorization.AuthorizationModule";
			launchMethod = "launchAuthorizationModule";
			SetupUtilities.setConsoleMode();
		}
		else
		{
			// No command word was found, as with just {"-interactive"}, so usage is printed and
			// nothing is launched; the empty prefix prints only a newline.
			launchHelp("");
			return;
		}

		boolean isConsoleService = false;
		// The whole argument array, command words and options included, is passed on as the single
		// String[] argument of the chosen method.
		SetupUtilities.executeLaunchClass(isConsoleService, launchClass, launchMethod, new Class[] {args.getClass()}, new Object[] { args });
	}



	public static void launchHelp(String startsWith)
        throws Exception
	{
		// A null prefix skips the leading line.
		if (startsWith != null)
			SetupUtilities.writeLineToConsole(startsWith + "\n");

		SetupUtilities.writeLineToConsole("\nNAME\n");
		SetupUtilities.writeLineToConsole("\tAppPulseAgent.jar - HPE AppPulse Trace Java Agent command line utility\n");

		SetupUtilities.writeLineToConsole("\nSYNOPSIS\n");
		SetupUtilities.writeLineToConsole("\tjava -jar AppPulseAgent.jar [COMMAND] [OPTION] [application_server_home]\n");
		
		SetupUtilities.writeLineToConsole("\nDESCRIPTION \n");
		SetupUtilities.writeLineToConsole("\tThe HPE AppPulse Trace Java Agent utility deploys the Agent on an\n\tapplication server and provides security services. \n");
		
		SetupUtilities.writeLineToConsole("\nCOMMAND\n");
		SetupUtilities.writeLineToConsole("\tIf no command is passed, usage (this message) is implied.\n");

		SetupUtilities.writeLineToConsole("\n\tsetup\n");
		SetupUtilities.writeLineToConsole("\t\tDeploy The HPE AppPulse Trace Java Agent on an application server.\n");
		SetupUtilities.writeLineToConsole("\t\tIf the deployment fails, repetitively attempt deploying in the\n\t\tparent directory.\n");

		SetupUtilities.writeLineToConsole("\n\tOPTIONS\n");
		SetupUtilities.writeLineToConsole("\t\tIf no options are specified, run a silent (non-interactive)\n\t\tdeployment. \n");
		SetupUtilities.writeLineToConsole("\n\t\tIf an application_server_name is specified, try deploying in the\n\t\tinput folder. Otherwise, try deploying in the current folder.\n");
		
		SetupUtilities.writeLineToConsole("\t\t-interactive:\n");
		SetupUtilities.writeLineToConsole("\t\t\tRun an interactive deployment.\n");

		SetupUtilities.writeLineToConsole("\n\tsecurity\n");
		SetupUtilities.writeLineToConsole("\t\tProvide the HPE AppPulse Trace Java Agent security services,\n\t\tsuch as creating a new user or obfuscating passwords. \n");

		SetupUtilities.writeLineToConsole("\n\tOPTIONS\n");
		SetupUtilities.writeLineToConsole("\t\tIf no options are specified, run password obfuscation. \n");
		
		SetupUtilities.writeLineToConsole("\t\t-admin:\n");
		SetupUtilities.writeLineToConsole("\t\t\tCreate a new user with administration privileges,\n\t\t\tor change the password for an existing user.\n");
		
		SetupUtilities.writeLineToConsole("\nNOTES\n");
		SetupUtilities.writeLineToConsole("Alternatively, you can manually add the following parameter to a Java process\n" +
				"startup script:");
		// The agent path shown is the current working directory plus probeagent.jar, not the
		// location of the running jar.
		SetupUtilities.writeLineToConsole("-javaagent:" + System.getProperty("user.dir") + File.separator + "probeagent.jar");
	}
	
	

	public static String getStackTrace(Throwable e)
	{
		// The printStackTrace output, including any causes, is captured into a string for
		// printError.
		StringWriter errors = new StringWriter();
		PrintWriter writeErrors = new PrintWriter(errors);
        e.printStackTrace(writeErrors);
        return errors.getBuffer().toString();
	}

}
