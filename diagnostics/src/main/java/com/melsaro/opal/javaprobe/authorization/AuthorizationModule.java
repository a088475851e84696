package com.melsaro.opal.javaprobe.authorization;

import com.melsaro.diagnostics.common.logging.DefaultLogFactory;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.DynamicPropertiesUtil;
import com.melsaro.diagnostics.common.util.SHA2PasswordEncryptor;
import com.melsaro.opal.javaprobe.resource.IResourceManager;
import com.melsaro.opal.javaprobe.resource.ResourceManager;
import com.melsaro.opal.javaprobe.setupModule.SetupModuleLocations;
import com.melsaro.opal.javaprobe.utilitiesV5.BaseInstallWizardCaller;
import com.melsaro.opal.javaprobe.utilitiesV5.InstallWizardLaunch;
import com.melsaro.opal.javaprobe.utilitiesV5.SetupUtilities;
import com.melsaro.opal.javaprobe.utilitiesV5.console.InstallWizardConsole;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Launches the console wizard for admin user management or password obfuscation.
 *
 */
public class AuthorizationModule extends BaseInstallWizardCaller {

	/**
	 * wizardConsoleHandle represents a Install Wizard Console object.
	 */
	InstallWizardConsole wizardConsoleHandle = null;

	/**
	 * The resource Manager
	 */
	private IResourceManager resourceManager;

	/**
	 * The User Information password file.
	 */
	private static DynamicPropertiesUtil userInfoPropsUtil = null;

	/**
	 * The Admin Roles.
	 */
	private final static String ADMIN_USER_INFO = "view,change,execute";

	/**
	 * Password properties file name
	 */
	private final static String DIAG_PASSWORD_PROP_FILE = ".htaccess";

	public static void main(String[] args) {
		try {
			AuthorizationModule authorizationModule = new AuthorizationModule();

			SetupUtilities.setConsoleMode();

			if(args.length == 0) {
				InstallWizardLaunch.launchHelp("");
			} else if ("security".equals(args[0])) {
				authorizationModule.setUpResourcesAndLocations();
				if(args.length == 2 && "-admin".equals(args[1])) {
					authorizationModule.launchAdminManagement(args);
				}else {
					authorizationModule.launchPasswordObfuscation(args);
				}
			}else {
				// The first argument must be "security"; otherwise show the help.
				InstallWizardLaunch.launchHelp("Missing arguments...");
			}
		} catch(Throwable t) {
			// Any Throwable, including errors, is printed here instead of escaping, and the process
			// exits with status 1.
			InstallWizardLaunch.printError(t);
			System.exit(1);
		}

		// Exits with status 0 only when no error occurred. This also ends any non-daemon threads
		// left by the wizard console.
		System.exit(0);
	}

	/**
	 * Launches the Authorization module.
	 *
	 * This wraps a call to _launchAuthorizationModule() where all the functionality is carried out.
	 */
	public void launchAuthorizationModule(String[] args) {
		try{
			_launchAuthorizationModule(args);
		} catch (Exception e) {
			SetupUtilities.setVerboseLogging(true);
			SetupUtilities.logMessage(resourceManager.getString("log_launch.heading"), e.toString() + resourceManager.getString("log_error.heading") + ": " + SetupUtilities.getStackTrace(e));
		}
	}

	/**
	 * This method does a majority of the Setup Module initialization.
	 * It gets the resourceManager, sets up all the paths etc and launches console.
	 */
	public void _launchAuthorizationModule(String[] args) throws Exception {
		setUpResourcesAndLocations();

		try {
			if (args.length == 2 && "-admin".equals(args[1])) {
				launchAdminManagement(args);
			} else {
				launchPasswordObfuscation(args);
			}
		} catch (Exception e) {
			SetupUtilities.displayOkMessage(e.toString(), resourceManager.getString("log_error_occured.heading"), 0);
		}
	}

	/**
	 * Sets the resource manager and the Java Agent locations.
	 */
	private void setUpResourcesAndLocations() throws Exception {
		// Initialize the resourceManager with the default locale.
		String currentLocale = System.getProperty("user.language", "en");
		// Takes the locale from the JVM properties. If they are absent, it defaults to en/US.
		String currentCountry = System.getProperty("user.country", "US");

		// The resource manager must be set before any launch method runs, because every prompt and
		// message text comes from it.
		resourceManager = ResourceManager.getResourceManager("com.melsaro.opal.javaprobe.setupModule.resource", "Resource", new Locale(currentLocale, currentCountry));

		SetupModuleLocations.setJavaAgentLocations(this);
	}

	private void launchAdminManagement(String[] args) throws Exception {
		LoggerManager.installLogFactory(new DefaultLogFactory(3));
		// Loads the .htaccess file from the property path into the static field. This must happen
		// before the panels are created, because createAdminUser writes through it.
		userInfoPropsUtil = DynamicPropertiesUtil.createDynamicPropertiesUtil(new File(SetupModuleLocations.getPropertyPath(), DIAG_PASSWORD_PROP_FILE));
		//Display the Wizard banner
		SetupUtilities.outputBanner();
		SetupUtilities.outputBanner();
		SetupUtilities.writeConsoleMessage(resourceManager.getString("console.startup.header"),
				resourceManager.getString("console.startup.authorization.message"), SetupUtilities.INFO_M);
		//Initialize the console wizard object
		wizardConsoleHandle = new InstallWizardConsole(resourceManager, args);

		SetupUtilities.writeConsoleMessage(resourceManager.getString("log_init"), resourceManager.getString("log_init.initializing"), SetupUtilities.INFO_M);

		AdministrationConsolePanels adminPanels = new AdministrationConsolePanels(this, wizardConsoleHandle, resourceManager);
		adminPanels.createPanels(AdministrationConsolePanels.PanelType.ADMIN_USER_PANEL);

		SetupUtilities.writeConsoleMessage(resourceManager.getString("log_init"), resourceManager.getString("log_init.initializing_complete"), SetupUtilities.INFO_M);

		SetupUtilities.writeConsoleMessage(resourceManager.getString("console.option.header"), resourceManager.getString("console.option.message"), SetupUtilities.INFO_M);

		//Initialize all the panels
		if (wizardConsoleHandle.initWizardConsoleDialogs(0, this) == false){
			return;
		}

		//Launch the UI
		wizardConsoleHandle.waitForever();
	}

	/**
	 * Stores one entry keyed by username, with the value "<SHA-2 crypt hash>,view,change,execute".
	 * Because setProperty keys on the username, an existing user with the same name gets that
	 * value. Returns false, after logging, only if saving the file throws an IOException.
	 */
	public boolean createAdminUser(String username, String password) {

		// The plain password is not stored, only the output of
		// SHA2PasswordEncryptor.getSaltedCryptPassword.
		String encryptedPassword = SHA2PasswordEncryptor.getSaltedCryptPassword(password);
		StringBuilder value = new StringBuilder(encryptedPassword).append(",").append(ADMIN_USER_INFO);
		userInfoPropsUtil.setProperty(username, value.toString());
		try {
			userInfoPropsUtil.save();
			return true;
		} catch (IOException e) {
			SetupUtilities.logMessage(resourceManager.getString("authorization.panel.save.failure"), e.getLocalizedMessage());
		}

		return false;
	}

	private void launchPasswordObfuscation(String[] args) {
		SetupUtilities.outputBanner();
		SetupUtilities.outputBanner();
		SetupUtilities.writeConsoleMessage(resourceManager.getString("console.startup.header"),
				resourceManager.getString("console.startup.authorization.message"), SetupUtilities.INFO_M);

		//Initialize the console wizard object
		wizardConsoleHandle = new InstallWizardConsole(resourceManager, args);

		SetupUtilities.writeConsoleMessage(resourceManager.getString("log_init"), resourceManager.getString("log_init.initializing"), SetupUtilities.INFO_M);

		AdministrationConsolePanels adminPanels = new AdministrationConsolePanels(this, wizardConsoleHandle, resourceManager);
		adminPanels.createPanels(AdministrationConsolePanels.PanelType.OBFUSCATION_PANEL);

		SetupUtilities.writeConsoleMessage(resourceManager.getString("log_init"), resourceManager.getString("log_init.initializing_complete"), SetupUtilities.INFO_M);

		SetupUtilities.writeConsoleMessage(resourceManager.getString("console.option.header"), resourceManager.getString("console.option.message"), SetupUtilities.INFO_M);

		//Initialize all the panels
		if (wizardConsoleHandle.initWizardConsoleDialogs(0, this) == false){
			return;
		}

		// Blocks here while the wizard console handles the panel.
		wizardConsoleHandle.waitForever();
	}
}
