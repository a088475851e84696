package com.melsaro.opal.javaprobe.authorization;

import com.melsaro.opal.javaprobe.resource.IResourceManager;
import com.melsaro.opal.javaprobe.utilitiesV5.SetupUtilities;
import com.melsaro.opal.javaprobe.utilitiesV5.console.InstallWizardConsole;
import com.melsaro.opal.javaprobe.utilitiesV5.console.InstallWizardConsolePanel;

import java.io.Console;

import org.eclipse.jetty.util.security.Password;

/**
 * This class prepares the Console user interface.
 * 
 */
public class AdministrationConsolePanels {

	/**
	 * Type of Console Panel
	 */
	public enum PanelType {
		ADMIN_USER_PANEL,
		OBFUSCATION_PANEL
	}
	
	private AuthorizationModule parentModule = null;
	private InstallWizardConsole wizardConsoleHandle = null;
	/**
	 * Holds the last result of InstallWizardConsole.getNavCode from either panel, and is -1 until
	 * a panel reads input. A value of 0 or more is returned by enterWizardConsolePanel in place of
	 * its normal result.
	 */
	private int currentCode = -1;
	
	private final IResourceManager resourceManager;
	
	public AdministrationConsolePanels(AuthorizationModule parentModule, InstallWizardConsole wizardConsoleHandle, IResourceManager resourceManager) {
		this.parentModule = parentModule;
		this.wizardConsoleHandle = wizardConsoleHandle;
		this.resourceManager = resourceManager;
	}
	
	/**
	 * Creates Administration Console Panels
	 */
	public void createPanels() {
		// Registers both panels, admin user first. AuthorizationModule uses the typed overload
		// instead, so it registers one panel per run.
		AdminUserConsolePanel adminUserConsolePanel = new AdminUserConsolePanel();
		adminUserConsolePanel.createWizardConsolePanel(wizardConsoleHandle);
		
		ObfuscationConsolePanel obfuscationConsolePanel = new ObfuscationConsolePanel();
		obfuscationConsolePanel.createWizardConsolePanel(wizardConsoleHandle);
	}
	
	/**
	 * Create Console Panels for specific type
	 */
	public void createPanels(PanelType panelType) {
		switch(panelType) {
		case ADMIN_USER_PANEL:
			AdminUserConsolePanel adminUserConsolePanel = new AdminUserConsolePanel();
			adminUserConsolePanel.createWizardConsolePanel(wizardConsoleHandle);
			break;
		case OBFUSCATION_PANEL:
			ObfuscationConsolePanel obfusctionPanel = new ObfuscationConsolePanel();
			obfusctionPanel.createWizardConsolePanel(wizardConsoleHandle);
			break;
		default:
			//Intentionally do nothing
		}
	}
	
	/**
	 * enterWizardConsolePanel keeps its input in fields that saveWizardConsolePanel reads later. A
	 * field is reset to null when the user navigates away partway, so a later save returns false
	 * rather than creating a user from partial input.
	 */
	private class AdminUserConsolePanel extends InstallWizardConsolePanel {
		
		private String username = null;
		private String password = null;
		
		@Override
		public void createWizardConsolePanel(InstallWizardConsole wizardConsoleHandle) {
			String[] description =
					{
						resourceManager.getString("authorization.admin.panel.desc")
					};
			
			wizardConsoleHandle.createWizardConsoleDialog(description, resourceManager.getString("authorization.admin.panel.title"),
					resourceManager.getString("authorization.admin.panel.header"), this);
		}

		@Override
		public boolean saveWizardConsolePanel() throws Exception {
			if (exitWizardConsolePanel() < 0) {
				return false;
			}
			
			// Both fields must be set. Otherwise the save reports false without calling the parent
			// module.
			return (username == null || password == null) ? false : parentModule.createAdminUser(username, password);
		}

		/**
		 * @see com.melsaro.opal.javaprobe.utilitiesV5.console.InstallWizardConsolePanel#exitWizardConsolePanel()
		 */
		@Override
		public int exitWizardConsolePanel() {
			return 3;
		}
		
		@Override
		public int enterWizardConsolePanel() {
			String tempUsername = null;
			String tempPassword = null;
			String errMsg = null;
			String prompt = null;
			
			tempUsername = SetupUtilities.getConsoleInput(resourceManager.getString("authorization.panel.username.desc"), "", false, false);
			// A non-negative navigation code ends the panel at once and goes back to the wizard
			// instead of being treated as a username.
			if((currentCode = InstallWizardConsole.getNavCode(tempUsername)) >= 0) {
				return currentCode;
			}
			
			// Shows the invalid-name message and prompts again until the name passes both the
			// length and username checks. A navigation code entered here also leaves the method.
			while(true) {
				if(!SetupUtilities.isValidInputLength(tempUsername) || !SetupUtilities.isValidUsername(tempUsername)) {
					errMsg = resourceManager.getString("authorization.panel.username.invalid");
					prompt = resourceManager.getString("authorization.panel.username.desc");
					tempUsername = SetupUtilities.getConsoleInput(errMsg, prompt, "", false, false);
					
					if((currentCode = InstallWizardConsole.getNavCode(tempUsername)) >= 0) {
						return currentCode;
					}
				} else {
					break;
				}
			}
			
			if(tempUsername != null) {
				username = tempUsername;
			}
			
			// get password input from console
			Console console = System.console();
			tempPassword = SetupUtilities.getConsoleInput(console, resourceManager.getString("authorization.panel.password.desc"), "",
					false, true);
			
			if((currentCode = InstallWizardConsole.getNavCode(tempPassword)) >= 0) {
				// Leaving at the password step clears the stored username so that a half-filled
				// panel cannot be saved.
				username = null;
				return currentCode;
			}
			
			while(true) {
				if(!SetupUtilities.isValidInputLength(tempPassword) || !SetupUtilities.isValidPassword(tempPassword)) {
					errMsg = resourceManager.getString("authorization.panel.password.invalid");
					prompt = resourceManager.getString("authorization.panel.password.desc");
					tempPassword = SetupUtilities.getConsoleInput(console, errMsg, prompt, "", false, true);
					
					if((currentCode = InstallWizardConsole.getNavCode(tempPassword)) < 0) {
						continue;
					} else {
						username = null;
						return currentCode;
					}
				} else {
					break;
				}
			}
			
			if(tempPassword != null) {
				password = tempPassword;	
			}
			
			// get confirm password input from console
			tempPassword = SetupUtilities.getConsoleInput(console, resourceManager.getString("authorization.panel.password.confirm.desc"),
					"", false, true);		
			
			if((currentCode = InstallWizardConsole.getNavCode(tempPassword)) >= 0) {
				password = null;
				return currentCode;
			}
			
			while(true) {
				// The confirmation must be non-empty and equal to the password stored above. For
				// example, entering abc and then abd repeats this prompt, and a navigation code
				// clears the password and returns.
				if (tempPassword == null || tempPassword.isEmpty() || !tempPassword.equals(password)) {
					errMsg = resourceManager.getString("authorization.panel.password.confirm.invalid");
					tempPassword = SetupUtilities.getConsoleInput(console, errMsg, "", false, true);
					
					if ((currentCode = InstallWizardConsole.getNavCode(tempPassword)) < 0) {
						continue;
					} else {
						password = null;
						return currentCode;
					}
				} else {
					break;
				}
			}
			
			if((currentCode = InstallWizardConsole.getNavCode(tempPassword)) >= 0) {
				password = null;
				return currentCode;
			}
			
			// Reached only after the username and password fields are both set and the
			// confirmation matched.
			return exitWizardConsolePanel();
		}

		/**
		 * @see com.melsaro.opal.javaprobe.utilitiesV5.console.InstallWizardConsolePanel#initWizardConsolePanel()
		 * 
		 * @return a <code>boolean</code> value indicating if the initialization of panel
		 * went fine
		 * @throws Exception
		 */
		@Override
		public boolean initWizardConsolePanel() throws Exception {
			return true;
		}
	}
	
	/**
	 * Reads one non-empty password and prints it with a localized title and label. Nothing is
	 * stored, so saveWizardConsolePanel always returns true.
	 */
	private class ObfuscationConsolePanel extends InstallWizardConsolePanel {

		@Override
		public void createWizardConsolePanel(InstallWizardConsole wizardConsoleHandle) {
			String[] description = { resourceManager.getString("authorization.obfuscation.panel.desc") };
			// Unlike the admin panel, this uses the dialog overload that takes an extra false
			// argument.
			wizardConsoleHandle.createWizardConsoleDialog(description,
														  resourceManager.getString("authorization.obfuscation.panel.title"),
														  resourceManager.getString("authorization.obfuscation.panel.header"),
														  false,
														  this);
		}

		@Override
		public boolean saveWizardConsolePanel() throws Exception {
			return true;
		}

		@Override
		public int exitWizardConsolePanel() {
			return 3;
		}

		@Override
		public int enterWizardConsolePanel() {
			String tempPassword = null;
			String errMsg = null;
			String prompt = resourceManager.getString("authorization.obfuscation.panel.password.desc");
			
			tempPassword = SetupUtilities.getConsoleInput(prompt, "", false, true);
			
			// Empty or null input repeats the prompt with the empty-input message. The navigation
			// check below runs only after a non-empty value has been read.
			while(tempPassword == null || tempPassword.length() == 0) {
				errMsg = resourceManager.getString("authorization.obfuscation.panel.password.empty");
				tempPassword = SetupUtilities.getConsoleInput(errMsg, "", false, true);
			}
			
			if((currentCode = InstallWizardConsole.getNavCode(tempPassword)) >= 0) {
				return currentCode;
			}
			
			if(tempPassword != null) {
				SetupUtilities.writeConsoleMessage(resourceManager.getString("authorization.obfuscation.panel.obfuscated.title"), resourceManager.getString("authorization.obfuscation.panel.obfuscated.desc") + " " + Password.obfuscate(tempPassword), SetupUtilities.INFO_M);
			}
			
			return exitWizardConsolePanel();
		}

		@Override
		public boolean initWizardConsolePanel() throws Exception {
			return true;
		}
		
	}
}
