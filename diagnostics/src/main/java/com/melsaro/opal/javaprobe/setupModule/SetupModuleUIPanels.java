package com.melsaro.opal.javaprobe.setupModule;

import com.melsaro.opal.javaprobe.resource.IResourceManager;
import com.melsaro.opal.javaprobe.utilitiesV5.ExtUIUtilities;
import com.melsaro.opal.javaprobe.utilitiesV5.SetupUtilities;
import com.melsaro.opal.javaprobe.utilitiesV5.ui.InstallWizardPanelEnum;
import com.melsaro.opal.javaprobe.utilitiesV5.ui.InstallWizardUI;
import com.melsaro.opal.javaprobe.utilitiesV5.ui.InstallWizardUIDialog;
import com.melsaro.opal.javaprobe.utilitiesV5.ui.InstallWizardUIPanel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Represents the container and methods for the setup wizard UI panels. 
 */
public class SetupModuleUIPanels {
	/**
	 * Used for the various server name, port fields.
	 */
	private static final int TEXT_FIELD_SIZE = 30;
	
	/**
	 * Reference to the parent setup instance.
	 */
	private final SetupModule parentSetup;
	
	/**
	 * Wrapper for the set of UI panels/dialogs.
	 */
	private final InstallWizardUI wizardUIHandle;

	/**
	 * Reference to the resource bundle manager.
	 */
	private final IResourceManager resourceManager;
	
	/**
	 * The border to use for any field with input conditions that are incorrect
	 */
	private final Border failureBorder = BorderFactory.createEtchedBorder(Color.RED, Color.PINK);
	
	/**
	 * The default border to use for any field with input conditions that are correct
	 */
	private final Border defaultBorder = BorderFactory.createEtchedBorder(Color.WHITE, Color.GRAY);
		
	/**
	 * Constructs the instance.
	 * 
	 * @param parentSetup parent instance reference
	 * @param wizardUIHandle panel set handle
	 * @param resourceManager resource management handler
	 */
	public SetupModuleUIPanels(SetupModule parentSetup, InstallWizardUI wizardUIHandle,
			IResourceManager resourceManager) {
		this.parentSetup = parentSetup;
		this.wizardUIHandle = wizardUIHandle;
		this.resourceManager = resourceManager;
	}
	
	/**
	 * Creates the available UI panels for the setup module.
	 */
	public void createPanels() {
		// Panels are created in this order, and panel 0 later enables or disables the others by
		// their enum position.
		new ComponentConfigureUIPanel().createWizardUIPanel(wizardUIHandle);
		new ProbeNameGroupUIPanel().createWizardUIPanel(wizardUIHandle);
		new DiagComponentConfigServerUIPanel().createWizardUIPanel(wizardUIHandle);
		new RumCmConfigServerUIPanel().createWizardUIPanel(wizardUIHandle);
	}

	/**
	 * The component configuration panel. Allows user to determine various
	 * setup features by setting checkboxes.
	 */
	private class ComponentConfigureUIPanel extends InstallWizardUIPanel {
		/**
		 * The first profiler component feature.
		 */
		private JRadioButton[] profComponentButtons = null;

		/**
		 * The first application deployment feature.
		 */
		private JRadioButton[] adComponentButtons = null;

		/**
		 * The enterprise product components.
		 */
		private JCheckBox[] entComponentButtons = null;
		
		/**
		 * The diagnostics button.
		 */
		private JRadioButton entButton = null;

		/**
		 * The profiler panel.
		 */
		private JPanel profPanel = null;

		/**
		 * The application delivery panel.
		 */
		private JPanel adPanel = null;

		/**
		 * The diagnostics panel.
		 */
		private JPanel entPanel = null;

		/**
		 * The diagnostics server panel.
		 */
		private JPanel entServerPanel = null;

		@Override
		public void createWizardUIPanel(InstallWizardUI wizardUIHandle) {
			

			ActionListener productUseListener = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					syncDeploymentOptions(ae.getSource());
				}
			};
			
			ActionListener diagUseListener = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					mutualExclusiveDiagSelection(e.getSource());
				}
				
			};

			// Each group is built on its own grid panel so a whole group can be enabled or
			// disabled as one.
			profPanel = ExtUIUtilities.getGridPanel();
			profComponentButtons = new JRadioButton[1];
			profComponentButtons[0] = ExtUIUtilities.getRadioButton(profPanel,
					resourceManager.getString("panel.0.configure_as_profiler"),
					0/*featureIdentifierLabel*/, productUseListener);

			adPanel = ExtUIUtilities.getGridPanel();
			adComponentButtons = new JRadioButton[1];
			adComponentButtons[0] = ExtUIUtilities.getRadioButton(adPanel,
					resourceManager.getString("panel.0.configure_as_ad"),
					0/*featureIdentifierLabel*/, productUseListener);

			// This index also serves as the draw row for the three checkboxes, so it must count 0,
			// 1, 2 in step with the array slots.
			int componentButtonIndex = 0;
			
			entPanel = ExtUIUtilities.getGridPanel();
			entButton = ExtUIUtilities.getRadioButton(entPanel, 
					resourceManager.getString("panel.0.configure_as_a"),
					componentButtonIndex/*featureIdentifierLabel*/, productUseListener);
			
			entServerPanel = ExtUIUtilities.getGridPanel();
			entComponentButtons = new JCheckBox[3];

			entComponentButtons[componentButtonIndex] = ExtUIUtilities.getCheckBox(entServerPanel,
					resourceManager.getString("panel.0.ja_config_option1"),
					0/*featureIdentifierLabel*/, componentButtonIndex/*row to draw on */);
			componentButtonIndex++;
			entComponentButtons[componentButtonIndex] = ExtUIUtilities.getCheckBox(entServerPanel,
					resourceManager.getString("panel.0.ja_config_option1saas"),
					0/*featureIdentifierLabel*/, componentButtonIndex/*row to draw on */);
			componentButtonIndex++;
			entComponentButtons[componentButtonIndex] = ExtUIUtilities.getCheckBox(entServerPanel,
					resourceManager.getString("panel.0.ja_config_option1rumcm"),
					0/*featureIdentifierLabel*/, componentButtonIndex/*row to draw on */);

			// Put the diagnostics panels into the main panel
			entPanel.add(entServerPanel, ExtUIUtilities.applyGridCoordFillHV(0, 1));
			
			// Only the enterprise checkboxes get the mutual-exclusion listener; the radios use
			// productUseListener.
			entComponentButtons[0].addActionListener(diagUseListener);
			entComponentButtons[1].addActionListener(diagUseListener);
			entComponentButtons[2].addActionListener(diagUseListener);

			// Bind all the panels together
			add(profPanel, ExtUIUtilities.applyGridCoordFillHV(0, 0));
			add(adPanel, ExtUIUtilities.applyGridCoordFillHV(0, 1));
			add(entPanel, ExtUIUtilities.applyGridCoordFillHV(0, 2));
			
			ExtUIUtilities.insertFillerPanel(this);
			wizardUIHandle.createWizardUIDialog("panel.0",
					this);
		}
		
		
		
		/** 
		 * Handles the enterprise-only checkbox selection
		 */
		private void mutualExclusiveDiagSelection(Object source) {
			// Checkboxes 0 and 1 exclude each other, and only the one just turned on clears the
			// other, so unticking one never changes its partner.
			if((source == entComponentButtons[0]) && entComponentButtons[0].isSelected())
				entComponentButtons[1].setSelected(false);
			else if((source == entComponentButtons[1]) && entComponentButtons[1].isSelected())
				entComponentButtons[0].setSelected(false);
			
			// RUM (checkbox 2) depends on 0 or 1, so once both are off it is forced off as well.
			if (entComponentButtons[0].isSelected() || entComponentButtons[1].isSelected()) {
				// No change
			} else {
				entComponentButtons[2].setSelected(false);	// Force off RUM checkbox
			}
		}
		
		/**
		 * Handles the mutually exclusive selection of the AD/C and AD options
		 * @param setSource the source of the incoming action
		 */
		public void syncDeploymentOptions(Object setSource) {
			if ((setSource == profComponentButtons[0])
					|| (setSource == adComponentButtons[0])) {
				
				// Picking profiler or AD clears every enterprise checkbox before the radios are
				// brought back into line.
				if (profComponentButtons[0].isSelected() || adComponentButtons[0].isSelected()) {
					for(int ii=0; ii<entComponentButtons.length; ii++)
						entComponentButtons[ii].setSelected(false); // Clear all enterprise features if profiler specified
				}

				// Profiler and AD stay opposite each other: setting one flips the other, so at
				// most one of them is on.
				if (setSource == profComponentButtons[0])
					adComponentButtons[0].setSelected(!profComponentButtons[0].isSelected());
				if (setSource == adComponentButtons[0])
					profComponentButtons[0].setSelected(!adComponentButtons[0].isSelected());
				// The diagnostics radio and its checkbox panel are active only when neither
				// profiler nor AD is chosen.
				entButton.setSelected(!profComponentButtons[0].isSelected() && !adComponentButtons[0].isSelected());
				ExtUIUtilities.disableEnableContainer(
						entServerPanel,
						!profComponentButtons[0].isSelected() && !adComponentButtons[0].isSelected());

			} else if (setSource == entButton) {
				// Turning diagnostics off clears its checkboxes and falls back to profiler, so
				// some product always stays chosen.
				if (!entButton.isSelected()) {
					for(int ii=0; ii<entComponentButtons.length; ii++)
						entComponentButtons[ii].setSelected(false); // Clear all enterprise features if not enterprise
					profComponentButtons[0].setSelected(true);	// Default to Profiler
					adComponentButtons[0].setSelected(false);
				}
				else {
					profComponentButtons[0].setSelected(false);	
					adComponentButtons[0].setSelected(false);
				}
				ExtUIUtilities.disableEnableContainer(
						entServerPanel,
						entButton.isSelected());
			}
		}

		@Override
		public boolean saveWizardUIPanel() throws Exception {
			// Nothing is written to the parent unless the exit check passes; that check also
			// copies the selection flags the setters below read.
			if (!exitWizardUIPanel())
				return false;

			parentSetup.setActiveProducts();
			parentSetup.setSaasMode();
			parentSetup.setRumCmFlag();
			return true;
		}

		@Override
		public boolean exitWizardUIPanel() {
			// Refuses to leave while no product at all is chosen; otherwise the flags below would
			// describe an empty setup.
			if(!ExtUIUtilities.anythingSelected(entComponentButtons) && !ExtUIUtilities.anythingSelected(adComponentButtons)
					&& !ExtUIUtilities.anythingSelected(profComponentButtons))
				return false;

			parentSetup.profilerSelected = profComponentButtons[0].isSelected();
			// The probe name/group panel is disabled whenever the profiler is chosen.
			wizardUIHandle.enableDisableDialog(InstallWizardPanelEnum.ProbeNameGroupPanel.ordinal(),
					!parentSetup.profilerSelected);

			parentSetup.adSelected = adComponentButtons[0].isSelected();
			parentSetup.diagSaasModeEnabled = entComponentButtons[1].isSelected();
			// SaaS mode counts as diagnostics too, so choosing either checkbox 0 or checkbox 1
			// enables the server panel below.
			parentSetup.diagSelected = entComponentButtons[0].isSelected() || parentSetup.diagSaasModeEnabled;
			// The RUM/CM flag is kept only while checkbox 0 or 1 is also on; a stray RUM tick with
			// neither is dropped here.
			parentSetup.rumCmModeEnabled = entComponentButtons[2].isSelected() && (parentSetup.diagSaasModeEnabled ||
					parentSetup.diagSelected);	// RUM only supports LW SaaS and in-house 
			wizardUIHandle.enableDisableDialog(InstallWizardPanelEnum.DiagComponentConfigServerPanel.ordinal(),
					parentSetup.diagSelected || parentSetup.adSelected);
			
			wizardUIHandle.enableDisableDialog(InstallWizardPanelEnum.RumCmConfigServerPanel.ordinal(),
					parentSetup.rumCmModeEnabled);
			
			return true;
		}

		@Override
		public boolean enterWizardUIPanel() {
			return true; // Never prevent this panel from being activated
		}

		@Override
		public boolean initWizardUIPanel(InstallWizardUIDialog parentDialog)
				throws Exception {

			boolean productsOn[] = parentSetup.getActiveProducts();
			boolean sassEnabled = parentSetup.getSaaSModeEnabled();
			// The stored on-premise flag is put back on the SaaS checkbox (1) or the in-house
			// checkbox (0), whichever mode was saved; the other is left as it is.
			int buttonId = ((sassEnabled) ? 1 : 0);
			entComponentButtons[buttonId].setSelected(productsOn[0]); // On-premise selected?
			entComponentButtons[2].setSelected(parentSetup.getRumCmEnabled()); // RUM/CM checkbox
			profComponentButtons[0].setSelected(productsOn[2]); // Profiler selected?
			// productsOn[0] or productsOn[1] turns on the diagnostics radio; productsOn[2] drives
			// the profiler button above.
			entButton.setSelected(productsOn[0] || productsOn[1]);
			// Replays the change through the same handler a click uses, so the enterprise panel's
			// enabled state and the profiler/AD pair match the loaded values.
			syncDeploymentOptions(entButton.isSelected() ? entButton
					: profComponentButtons[0]);	// Make sure everything is coordinated

			return true;
		}
	}

	/**
	 * Represents the probe name and group panel, with the optional
	 * application server home used to deploy the probe.
	 */
	private class ProbeNameGroupUIPanel extends InstallWizardUIPanel {
		/**
		 * Probe name.
		 */
		private JTextField probeNameF = null;

		/**
		 * Probe group.
		 */
		private JTextField probeGroupF = null;
		
		/**
		 * Optional path to app server home (used to deploy the probe)
		 */
		private JTextField appServerHome = null;
		
		/**
		 * Describes the meaning of appServerHome, and optional field.
		 */
		private JTextArea appServerLabel = null;
		
		@Override
		public void createWizardUIPanel(InstallWizardUI wizardUIHandle) {
			JPanel probePanel = ExtUIUtilities
					.getGroupPanel(resourceManager
							.getString("panel.1.header"));
			probeNameF = ExtUIUtilities
					.getTextField(TEXT_FIELD_SIZE,
							probePanel,
							resourceManager
									.getString("panel.1.ja_name") + ":",
							0/*row to draw on */);
			probeGroupF = ExtUIUtilities.getTextField(TEXT_FIELD_SIZE, probePanel,
					resourceManager.getString("panel.1.ja_group") + ":",
					1/*row to draw on */);

			// app server path UI field
			if (!SetupModule.probeAggregatorEnabled) {
				// The app server home field exists only without the probe aggregator; every use of
				// it checks the same flag.
				appServerHome = new JTextField(50);
				JLabel appHomeLabel = new JLabel(resourceManager.getString("panel.1.appSvrHome.desc"));
				JPanel appSvrHomePanel = ExtUIUtilities.getGroupPanel(resourceManager.getString("panel.1.appSvrHome"));
				appSvrHomePanel.add(appHomeLabel, ExtUIUtilities.applyGridCoordFillHV(0, 1));
				appSvrHomePanel.add(ExtUIUtilities.getDirBrowsePanel(resourceManager,appServerHome),
					ExtUIUtilities.applyGridCoordFillHV(0, 2));
				add(appSvrHomePanel,ExtUIUtilities.applyGridCoordFillHV(0, 1));
			}
			
			// Add the probe panel to g.b.c.
			add(probePanel, ExtUIUtilities.applyGridCoordFillHV(0, 0));

			// At least one filler panel is required
			ExtUIUtilities.insertFillerPanel(this);
			wizardUIHandle.createWizardUIDialog("panel.1", this);
		}

		@Override
		public boolean saveWizardUIPanel() throws Exception {
			if (!exitWizardUIPanel())
				return false;

			// process app server deployment steps
			if (!SetupModule.probeAggregatorEnabled) {
				String serverHome = appServerHome.getText();
				// An empty app server home skips deployment, so the field is optional.
				if ((serverHome != null) && (serverHome.length() > 0)) {
					// Deployment runs before the probe id and group are stored, so it happens even
					// if the store after it returns false.
					SetupModule.deployProbe(serverHome, false);
				}
			}

			return parentSetup.setProbeIdAndGroup(probeNameF.getText(),
					probeGroupF.getText());
		}

		@Override
		public boolean exitWizardUIPanel() {
			if (ExtUIUtilities.isEmpty(probeNameF))
				return false;

			// The probe name may not contain a dot or a space, and the group may not contain a
			// space; either field empty also blocks exit.
			if (probeNameF.getText().indexOf(".") >= 0)
				return false;

			if (ExtUIUtilities.isEmpty(probeGroupF))
				return false;

			if (probeNameF.getText().indexOf(' ') >= 0)
				return false;

			if (probeGroupF.getText().indexOf(' ') >= 0)
				return false;
			
			return true;
		}

		@Override
		public boolean enterWizardUIPanel() {
			return true; // Never require enforcing
		}

		@Override
		public boolean initWizardUIPanel(InstallWizardUIDialog parentDialog)
				throws Exception {

			String out[] = parentSetup.getProbeIdAndGroup();
			probeNameF.setText(out[0]);
			probeGroupF.setText(out[1]);
			return true;
		}
	}

	/**
	 * Represents panel that captures the diagnostics server name, port number,
	 * and encryption flag to be used for Diagnostics client.
	 */
	private class DiagComponentConfigServerUIPanel extends
			InstallWizardUIPanel {
		/**
		 * Diagnostics server name.
		 */
		private JTextField diagServerF = null;

		/**
		 * Diagnostics port.
		 */
		private JTextField diagPortF = null;

		/**
		 * SSL redirection option
		 */
		private JCheckBox sslOptionBox = null;
		
		/**
		 * Certificate file name.
		 */
		private JTextField certificateFileName = null;

		/**
		 * Netweaver redirection option
		 */
		private JCheckBox netWeaverOptionBox = null;

		/**
		 * GZIP option
		 */
		private JCheckBox gzipOptionBox = null;

		/**
		 * HTTP Server option
		 */
		private JCheckBox proxyServerOptionBox = null;

		/**
		 * HTTP Server
		 */
		private JTextField proxyHost = null;

		/**
		 * HTTP Port
		 */
		private JTextField proxyPort = null;

		/**
		 * HTTP Username
		 */
		private JTextField proxyUsername = null;

		/**
		 * HTTP Passoword
		 */
		private JTextField proxyPassword = null;
		
		/**
		 * Admin user's password
		 */
		private JTextField adminPasswordF = null;
		
		/**
		 * Listener added to each key field that will check the state and trigger navigation update.
		 */
		private final KeyListener navigationKeyListener = new KeyListener() {
			/**
			 * Task to submit to update after the Swing thread has finished
			 * processing the key pressed event
			 */
			private final Runnable navigationUpdateTask = new Runnable() {
				@Override
				public void run() {
					updateNavigation();
				}
			};

			@Override
			public void keyTyped(KeyEvent e) {
				// Deferred so the check sees the field text after the typed key has been applied;
				// run straight away it would see the text before the key.
				SwingUtilities.invokeLater(navigationUpdateTask);
			}

			@Override
			public void keyPressed(KeyEvent e) {
			}

			@Override
			public void keyReleased(KeyEvent e) {
			}
		};
		
		@Override
		public void createWizardUIPanel(InstallWizardUI wizardUIHandle) {
			JPanel serverPanel = ExtUIUtilities.getGroupPanel(
					resourceManager.getString("panel.2.svr_connect.title"));

			diagServerF = ExtUIUtilities
					.getTextField(TEXT_FIELD_SIZE,
							serverPanel,
							resourceManager
									.getString("panel.2.svr_connect.svr_name")
									+ ":", 0/*row to draw on */);
			diagServerF.addKeyListener(navigationKeyListener);
			diagPortF = ExtUIUtilities
					.getTextField(TEXT_FIELD_SIZE,
							serverPanel,
							resourceManager
									.getString("panel.2.svr_connect.svr_port")
									+ ":", 1/*row to draw on */);
			diagPortF.addKeyListener(navigationKeyListener);
			
			// Infrastructure settings panel
			JPanel optionsPanel = ExtUIUtilities.getGroupPanel(resourceManager.getString("panel.2.add_options.title"));
			netWeaverOptionBox = ExtUIUtilities
						.getCheckBox(
								optionsPanel,
								resourceManager
										.getString("panel.2.add_options.sap_nw"),
								0/* row to draw on */);
			// These options are hidden for the aggregator but still read on save.
			netWeaverOptionBox.setVisible(!SetupModule.probeAggregatorEnabled);
			
			gzipOptionBox = ExtUIUtilities
					.getCheckBox(
							optionsPanel,
							resourceManager
									.getString("panel.2.add_options.enable_gzip"),
							2/* row to draw on */);
			gzipOptionBox.setVisible(!SetupModule.probeAggregatorEnabled);
			
			sslOptionBox = ExtUIUtilities
				.getCheckBox(
						optionsPanel, resourceManager.getString("panel.2.add_options.svr_ssl_enable"),
						3/* row to draw on */);
			sslOptionBox.setVisible(!SetupModule.probeAggregatorEnabled);

			proxyServerOptionBox = ExtUIUtilities
				.getCheckBox(
						optionsPanel,
						resourceManager
							.getString("panel.2.add_options.enable_proxy"),
						4/* row to draw on */);
			proxyServerOptionBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					setProxyPanelEnabled(proxyServerOptionBox.isSelected());
				}
			});
			
			JPanel proxyPanel = ExtUIUtilities.getGroupPanel(resourceManager.getString("panel.2.proxy_options.title"));

			proxyHost = ExtUIUtilities.getTextField(TEXT_FIELD_SIZE, proxyPanel,
				resourceManager.getString("panel.2.proxy_options.svr_name") + ":", 0);

			proxyPort = ExtUIUtilities.getTextField(TEXT_FIELD_SIZE, proxyPanel,
				resourceManager.getString("panel.2.proxy_options.svr_port") + ":", 1);
			
			proxyUsername = ExtUIUtilities.getTextField(TEXT_FIELD_SIZE, proxyPanel,
				resourceManager.getString("panel.2.proxy_options.username") + ":", 2);
			
			proxyPassword = ExtUIUtilities.getTextField(TEXT_FIELD_SIZE, proxyPanel,
					resourceManager.getString("panel.2.proxy_options.password") + ":", 3);
			
			optionsPanel.add(proxyPanel, ExtUIUtilities.applyGridCoordFillHV(0, 5));
			
			// The password panel title depends on whether the probe aggregator is enabled.
			String passwordRequest;
			passwordRequest = (SetupModule.probeAggregatorEnabled) ? "panel.2.admin.password_pa.title" :
				"panel.2.admin.password.title";
			JPanel adminPasswordPanel = ExtUIUtilities.getGroupPanel(
					resourceManager.getString(passwordRequest));
			
				adminPasswordF = ExtUIUtilities
						.getTextField(TEXT_FIELD_SIZE,
								adminPasswordPanel,
								resourceManager
										.getString("panel.2.admin.password")
										+ ":", 0/*row to draw on */);
				
				// When the aggregator password is already known the panel is hidden, yet the field
				// is still checked for emptiness on exit, so its value must come from init.
				if (SetupModule.probeAggregatorEnabled && (SetupModule.probeAggregatorPassword != null)) {
					// The aggregator password is already known, so don't ask for it again.
					adminPasswordPanel.setVisible(false);
				} else {
					adminPasswordF.addKeyListener(navigationKeyListener);
				}

			// Add the panels
			add(serverPanel, ExtUIUtilities.applyGridCoordFillHV(0, 0));
			add(optionsPanel, ExtUIUtilities.applyGridCoordFillHV(0, 1));
			add(adminPasswordPanel, ExtUIUtilities.applyGridCoordFillHV(0, 2));
			ExtUIUtilities.insertFillerPanel(this);
			wizardUIHandle.createWizardUIDialog("panel.2", this);
		}
		
		/**
		 * Enables and disables of the proxy settings
		 * fields depending on the flag passed in.
		 * 
		 * @param enabled whether to enable or disable the panel
		 */
		private void setProxyPanelEnabled(boolean enabled) {
			proxyHost.setEnabled(enabled);
			proxyPort.setEnabled(enabled);
			proxyUsername.setEnabled(enabled);
			proxyPassword.setEnabled(enabled);
		}

		@Override
		public boolean saveWizardUIPanel() throws Exception {
			if (!exitWizardUIPanel())
				return false;

			parentSetup.setNetweaverSet(false, netWeaverOptionBox.isSelected());
			parentSetup.setGZipSet(gzipOptionBox.isSelected());

			parentSetup.setSSLenabled(sslOptionBox.isSelected());
			
			// Proxy data stays null unless the option is ticked, which tells the parent not to use
			// a proxy.
			ServerProxyData proxyData = null;
			if (proxyServerOptionBox.isSelected()) {
				proxyData = new ServerProxyData(proxyHost.getText(),
						proxyPort.getText(), "http", proxyUsername
								.getText(), proxyPassword.getText());
			}

			parentSetup.setServerNameAndPort(diagServerF.getText(), diagPortF
					.getText(), proxyData);

			String password = adminPasswordF.getText();
			parentSetup.setAdminPassword(password);
			return true;
		}
		
		/**
		 * Enables or disables the navigation control. When RUM CM mode is enabled and
		 * the input is valid, NEXT is enabled and FINISH is disabled so that the user
		 * advances to the RUM CM panel.
		 */
		public void updateNavigation() {
			// When RUM/CM is on, a valid page turns on NEXT (button 1) and turns off FINISH
			// (button 2) so the user goes on to the RUM/CM panel.
			boolean canExit = exitWizardUIPanel();
			if (canExit && parentSetup.rumCmModeEnabled) {
				// Enable next, disable finish
				JButton navButtonsForDialog[] =
					wizardUIHandle.wizardDialogs[InstallWizardPanelEnum.DiagComponentConfigServerPanel.ordinal()].navButtons;
				navButtonsForDialog[1].setEnabled(true);
				navButtonsForDialog[2].setEnabled(false);
				
			} else {
				wizardUIHandle.setNavigationEnabled(canExit);
			}
		}

		@Override
		public boolean exitWizardUIPanel() {
			boolean ret = true;
		
			// Check the fields individually and mark the text field border to gather attention from the user
			if (ExtUIUtilities.isEmpty(diagServerF)) {
				diagServerF.setBorder(failureBorder);
				ret = false;
			} else {
				diagServerF.setBorder(defaultBorder);
			}
			
			// The port check below sets the border again, so its result decides the port's final
			// border.
			if (ExtUIUtilities.isEmpty(diagPortF)) {
				diagPortF.setBorder(failureBorder);
				ret = false;
			} else {
				diagPortF.setBorder(defaultBorder);
			}
			
			if (!SetupUtilities.isValidPort(diagPortF.getText())) {
				diagPortF.setBorder(failureBorder);
				ret = false;
			} else {
				diagPortF.setBorder(defaultBorder);
			}
			
			// A bad proxy port blocks exit but leaves the borders unchanged, and only counts while
			// the proxy option is ticked.
			if (proxyServerOptionBox.isSelected() &&
					!SetupUtilities.isValidPort(proxyPort.getText())) {
				ret = false;
			}
			
			if (ExtUIUtilities.isEmpty(adminPasswordF)) {
				adminPasswordF.setBorder(failureBorder);
				ret = false;
			} else {
				adminPasswordF.setBorder(defaultBorder);
			}
			
			return ret;
		}
				
		@Override
		public boolean enterWizardUIPanel() {
			// SaaS or aggregator mode always turns GZIP on and fixes SSL on, hiding the box so it
			// cannot be cleared.
			gzipOptionBox.setSelected(parentSetup.gZipWasSelected || parentSetup.diagSaasModeEnabled || SetupModule.probeAggregatorEnabled);
			if (parentSetup.diagSaasModeEnabled || SetupModule.probeAggregatorEnabled) {
				sslOptionBox.setSelected(true);
				sslOptionBox.setVisible(false);
				// Swaps the port only while it still holds exactly "2006"; any other port the user
				// typed is left alone.
				if (diagPortF.getText().equals("2006")) {
					diagPortF.setText("443");	// The protocol is SSL and the default port is 443
				}
			} else {
				sslOptionBox.setVisible(true);
			}
			return true; // Never prevent this panel from being entered into
		}

		@Override
		public boolean initWizardUIPanel(InstallWizardUIDialog parentDialog)
				throws Exception {
			String out[] = parentSetup.getServerNameAndPort();

			netWeaverOptionBox.setSelected(parentSetup.getNetweaverSet());
			gzipOptionBox.setSelected(parentSetup.getGZipSet());
			// The proxy box starts ticked only when a proxy host is stored; the stored proxy
			// values are loaded into its fields either way.
			proxyServerOptionBox.setSelected(!"".equals(parentSetup.getProxyData().getServerName()));
			setProxyPanelEnabled(proxyServerOptionBox
					.isSelected());

			ServerProxyData proxy = parentSetup.getProxyData();
			proxyHost.setText(proxy.getServerName());
			proxyPort.setText(proxy.getServerPort());
			proxyUsername.setText(proxy.getUsername());
			proxyPassword.setText(proxy.getPassword());
		
			diagServerF.setText(out[0]);
			diagPortF.setText(out[1]);

			sslOptionBox.setSelected(parentSetup.getSSLenabled());
			
			String adminPassword = parentSetup.getAdminPassword();
			adminPasswordF.setText(adminPassword);
			// An empty stored password is flagged at once, before the user types anything.
			if (adminPassword.length() < 1)
				adminPasswordF.setBorder(failureBorder);
		
			return true;
		}
	}
	
	/**
	 * Represents panel that captures RUM CM server and other server options.
	 */
	private class RumCmConfigServerUIPanel extends InstallWizardUIPanel {

		/**
		 * RUM Cm Snippet File
		 */
		private JTextField rumCmSnippetFile = null;
		private JTextField rumHttpUrl = null;
		private JTextField rumHttpsUrl = null;
		
		/**
		 * Listener added to each field that will check the state and trigger navigation update.
		 */
		private final KeyListener navigationKeyListener = new KeyListener() {
			/**
			 * Task to submit to update after the Swing thread has finished
			 * processing the key pressed event
			 */
			private final Runnable navigationUpdateTask = new Runnable() {
				@Override
				public void run() {
					boolean canExit = exitWizardUIPanel();
					wizardUIHandle.setNavigationEnabled(canExit);
				}
			};

			@Override
			public void keyTyped(KeyEvent e) {
				SwingUtilities.invokeLater(navigationUpdateTask);
			}

			@Override
			public void keyPressed(KeyEvent e) {
			}

			@Override
			public void keyReleased(KeyEvent e) {
			}
		};
		
		@Override
		public void createWizardUIPanel(InstallWizardUI wizardUIHandle) {
			JPanel serverPanel = ExtUIUtilities.getGroupPanel(
					resourceManager.getString("panel.9.svr_connect.title"));

			rumCmSnippetFile = ExtUIUtilities.getTextField(TEXT_FIELD_SIZE, 
							serverPanel,
							resourceManager.getString("panel.9.rum_cm.rum_cm_file")
									+ ":", 0);
			rumHttpUrl = ExtUIUtilities.getTextField(TEXT_FIELD_SIZE, 
							serverPanel,
							resourceManager.getString("panel.9.rum_cm.rum_http_url")
									+ ":", 1);
			rumHttpsUrl = ExtUIUtilities.getTextField(TEXT_FIELD_SIZE, 
							serverPanel,
							resourceManager.getString("panel.9.rum_cm.rum_https_url")
									+ ":", 2);
			// These sample URLs fill the fields at start; exit passes only once both hold URLs
			// that isValidURL accepts.
			rumHttpUrl.setText("http://[RUM CM probe URL]:8080/hpclientmon/data");
			rumHttpsUrl.setText("https://[RUM CM probe URL]:2021/hpclientmon/data");
			rumCmSnippetFile.addKeyListener(navigationKeyListener);
			rumHttpUrl.addKeyListener(navigationKeyListener);
			rumHttpsUrl.addKeyListener(navigationKeyListener);
			
			// Add the panels
			add(serverPanel, ExtUIUtilities.applyGridCoordFillHV(0, 0));
			ExtUIUtilities.insertFillerPanel(this);
			wizardUIHandle.createWizardUIDialog("panel.9", this);
			}
		
		@Override
		public boolean saveWizardUIPanel() throws Exception {
			if (!exitWizardUIPanel())
				return false;
			
			return true;
		}
		
		@Override
		public boolean exitWizardUIPanel() {
			// All three fields must be non-empty; only the two URLs are also checked for format.
			if (rumCmSnippetFile.getText() == null || rumCmSnippetFile.getText().equals("")
					|| rumHttpUrl.getText() == null || rumHttpsUrl.getText() == null
					|| rumHttpUrl.getText().equals("") || rumHttpsUrl.getText().equals("")) {
				return false;
			}
			return
				SetupModuleUtils.isValidURL(rumHttpUrl.getText()) &&
				SetupModuleUtils.isValidURL(rumHttpsUrl.getText());
		}
		
		
		@Override
		public boolean enterWizardUIPanel() {
			return true; // Never prevent this panel from being entered into
		}

		@Override
		public boolean initWizardUIPanel(InstallWizardUIDialog parentDialog)
				throws Exception {				
			return true;
		}
	}

	/**
	 * Displays the setup summary as read-only information.
	 * 
	 * @param Title the dialog title text
	 * @param HTMLText the information to display in the panel
	 */
	public static void displaySummaryDialog(SetupModule parentSetup, String Title, String HTMLText,
			int width, int height, IResourceManager resourceManager) {
		// The frame is not centred on screen.
		JFrame editDialog = ExtUIUtilities.getFrame(false, Title, "logo.gif"); /* do not center this frame */
		JPanel masterPanel = ExtUIUtilities.getGroupPanel("");
		
		JPanel assessPanel = ExtUIUtilities.getGroupPanel(resourceManager.getString("validation_assesment.title"));
		JEditorPane myEditorPane = new JEditorPane();
		HTMLEditorKit kit = new HTMLEditorKit();
		myEditorPane.setEditable(false);
		myEditorPane.setEditorKit(kit);
		myEditorPane.setText(HTMLText);
		JScrollPane contentScrollPane = ExtUIUtilities.attachScrollPane(myEditorPane, width,
				height);
		assessPanel.add(contentScrollPane, ExtUIUtilities.applyGridCoordFillHV(0, 0));
		
		JPanel cmPanel = ExtUIUtilities.getGroupPanel(resourceManager.getString("next.step.title"));
		boolean autoDeployedSucceeded = false;
		// Stops at the first successful deployment; an empty status list leaves the flag false and
		// picks the no-auto-deploy wording.
		for (int ii=0; ii<SetupModule.autoDeploymentStatus.size();ii++) {
			if (autoDeployedSucceeded = SetupModule.autoDeploymentStatus.get(ii).
					isDeploymentSuccessful())
				break;
		}
		JLabel cmReminder1, cmReminder2;
		if (autoDeployedSucceeded) {
			cmReminder1 = new JLabel(resourceManager.getString("next.step.auto.deploy1"));
			cmReminder2 = new JLabel(resourceManager.getString("next.step.auto.deploy2"));
		} else {
			cmReminder1 = new JLabel(resourceManager.getString("next.step.no.auto.deploy1"));
			cmReminder2 = new JLabel(resourceManager.getString("next.step.no.auto.deploy2"));
		}
		cmPanel.add(cmReminder1, ExtUIUtilities.applyGridCoordFillHV(0, 2));
		cmPanel.add(cmReminder2, ExtUIUtilities.applyGridCoordFillHV(0, 3));
		// If deploying to the aggregator, hide the cmPanel reminders
		cmPanel.setVisible(!SetupModule.probeAggregatorEnabled && !SetupModule.lwSaaS);
		masterPanel.add(assessPanel, ExtUIUtilities.applyGridCoordFillHV(0, 0));
		masterPanel.add(cmPanel, ExtUIUtilities.applyGridCoordFillHV(0, 1));
		
		// Reuses the variable for a second panel; the first one was already added to the master
		// panel at row 1.
		cmPanel = ExtUIUtilities.getGroupPanel(resourceManager.getString("client.monitoring.title"));
		cmReminder2 = new JLabel(resourceManager.getString("client.monitoring.reminder2"));
		// With RUM/CM on, only the second reminder is shown, moved up to row 2.
		if (!parentSetup.rumCmModeEnabled) {
			cmReminder1 = new JLabel(resourceManager.getString("client.monitoring.reminder1"));
			cmPanel.add(cmReminder1, ExtUIUtilities.applyGridCoordFillHV(0, 2));
			cmPanel.add(cmReminder2, ExtUIUtilities.applyGridCoordFillHV(0, 3));
		} else {
			cmPanel.add(cmReminder2, ExtUIUtilities.applyGridCoordFillHV(0, 2));
		}
		// Hide this if deploying with Profiler or AD
		cmPanel.setVisible(!SetupModule.probeAggregatorEnabled && !SetupModule.lwSaaS
				&& !parentSetup.profilerSelected && !parentSetup.adSelected);
		// Adds assessPanel to the master panel a second time; Swing moves a component that is
		// added again to the same parent.
		masterPanel.add(assessPanel, ExtUIUtilities.applyGridCoordFillHV(0, 0));
		masterPanel.add(cmPanel, ExtUIUtilities.applyGridCoordFillHV(0, 2));
		
		String buttonLabels[] = { resourceManager.getString("btn_ok")};
		ActionListener exitListener = ExtUIUtilities.getCloseListener(
				editDialog, resourceManager.getString("btn_ok"));
		ExtUIUtilities.getExitPanel(
					masterPanel,
					null/*existing panel to draw on */, 0/*row in panel to draw onto */, 3/*total number of columns in this panel */, 
					buttonLabels, null/*tool tips */,
					exitListener);
		ExtUIUtilities.displayFrame(editDialog, masterPanel);
	}
}
