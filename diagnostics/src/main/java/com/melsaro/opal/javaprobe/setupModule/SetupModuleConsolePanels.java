/*
 * Runs the text-mode setup panel that asks for the application server directory and optional proxy
 * settings, then deploys the probe and prints next-step summaries. createPanels registers one
 * SetupConsolePanel with the InstallWizardConsole, and the panel overrides the console's init,
 * enter, exit and save callbacks. enter and exit dereference proxyData, which
 * initWizardConsolePanel takes from the parent SetupModule, so init must run before either of
 * them. The two static displaySummaryDialog overloads choose their messages from static status
 * held on SetupModule.
 */
package com.melsaro.opal.javaprobe.setupModule;

import com.melsaro.opal.javaprobe.resource.IResourceManager;
import com.melsaro.opal.javaprobe.utilitiesV5.SetupUtilities;
import com.melsaro.opal.javaprobe.utilitiesV5.console.InstallWizardConsole;
import com.melsaro.opal.javaprobe.utilitiesV5.console.InstallWizardConsolePanel;

import java.io.File;

public class SetupModuleConsolePanels {
        private SetupModule parentSetup=null;
        private com.melsaro.opal.javaprobe.utilitiesV5.console.InstallWizardConsole wizardConsoleHandle = null;
        /**
         * Last navigation code from InstallWizardConsole.getNavCode for a prompt answer. It is -1
         * until enterWizardConsolePanel runs, and any value of 0 or more makes that method return
         * it at once.
         */
        private int currentCode=-1;
        private final IResourceManager resourceManager;
        /**
         * Localized deployment choice labels read once in the constructor: three entries here, one
         * each for the prof and ad arrays.
         */
        private final String[] entDeployChoices;
        private final String[] profDeployChoices;
        private final String[] adDeployChoices;
        
        /**
         * The resource strings are looked up here, so resourceManager must be non-null when the
         * object is built.
         */
        public SetupModuleConsolePanels(SetupModule parentSetup, com.melsaro.opal.javaprobe.utilitiesV5.console.InstallWizardConsole wizardConsoleHandle, IResourceManager resourceManager)
        {
            this.parentSetup  = parentSetup;
            this.wizardConsoleHandle = wizardConsoleHandle;
            this.resourceManager = resourceManager;
            
            entDeployChoices = new String[] {
                resourceManager.getString("console.deployment.ent.choices1.message"),
                resourceManager.getString("console.deployment.ent.choices2.message"),
                resourceManager.getString("console.deployment.ent.choices4.message")};
        
            profDeployChoices = new String[] { resourceManager.getString("console.deployment.prof.choices1.message")};
        
            adDeployChoices = new String[] {resourceManager.getString("console.deployment.ad.choices1.message")};
        }
        
        public void createPanels()
        {
            // A new panel is made on each call, so appServerHome and proxyIsSelected start from
            // null and false every time.
            new SetupConsolePanel().createWizardConsolePanel(wizardConsoleHandle);
        }       
        
        /**
         * Holds the answers of one pass through the panel. proxyData starts as the parent's
         * settings and is replaced only when all proxy answers have been given.
         */
        private class SetupConsolePanel extends com.melsaro.opal.javaprobe.utilitiesV5.console.InstallWizardConsolePanel {
            
            private String appServerHome = null;
            private boolean proxyIsSelected = false;
            private com.melsaro.opal.javaprobe.setupModule.ServerProxyData proxyData = null;

            
            @Override
            public boolean saveWizardConsolePanel() throws Exception
            {
                // Repeats the exit check, so a negative code returns false before anything is
                // deployed or stored.
                int result = exitWizardConsolePanel();
                if (result < 0) return false;

                // The probe is deployed with the chosen home first. The proxy is then stored on
                // the parent, as null when it was declined even if proxyData holds values.
                // validateRegistrationUrl is called last.
                SetupModule.deployProbe(appServerHome, true);
                parentSetup.setProxyData(proxyIsSelected ? proxyData : null);
                parentSetup.validateRegistrationUrl();                
                return true;
            }
            
            @Override
            public int exitWizardConsolePanel()
            {
                // Checks the port of proxyData whether or not the proxy was selected.
                // getServerPort already returns a String, so String.valueOf passes it through
                // unchanged.
                if(!SetupUtilities.isValidPort(String.valueOf(proxyData.getServerPort())))
                    return -1;
                    
                // Any value of 0 or more counts as success in saveWizardConsolePanel.
                return  3;
            }

            @Override
            public int enterWizardConsolePanel()
            {
                // The agent home is offered as the default. The loop asks again only while the
                // answer is non-empty and not an existing directory, so an empty or null answer
                // leaves the loop without any directory check.
                String tempAppServerHome = SetupUtilities.getConsoleInput(resourceManager.getString("panel.new.appSvrHome.desc"), SetupModuleLocations.diagnosticsAgentHome, true, false);
                while ((tempAppServerHome != null) && (tempAppServerHome.length() > 0))
                {
                    File dir = new File(tempAppServerHome);
                    if (dir.isDirectory()) break;
                    tempAppServerHome = SetupUtilities.getConsoleInput(resourceManager.getString("panel.new.directory.invalid"), "", true, false);
                }
                // The navigation check comes before the answer is stored, so moving away keeps the
                // previous appServerHome. A null answer also keeps it, while an empty one replaces
                // it.
                currentCode = com.melsaro.opal.javaprobe.utilitiesV5.console.InstallWizardConsole.getNavCode(tempAppServerHome);    
                if (currentCode >= 0) return currentCode;
                if (tempAppServerHome != null) appServerHome = tempAppServerHome;

                // The default answer is yes when the current proxy's server name is not "",
                // including when it is null.
                String proxyChoice = SetupUtilities.getConsoleInputBool(resourceManager.getString("panel.new.add_options.enable_proxy"), SetupUtilities.inputForBool(!"".equals(proxyData.getServerName())));
                currentCode = com.melsaro.opal.javaprobe.utilitiesV5.console.InstallWizardConsole.getNavCode(proxyChoice);
                if (currentCode >= 0) return currentCode;
                proxyIsSelected = SetupUtilities.isYesAnswer(proxyChoice);
                
                // If the user navigates away at any prompt below, the method returns with
                // proxyIsSelected already updated but proxyData still holding the old values.
                if (proxyIsSelected){
                    String host = SetupUtilities.getConsoleInput(resourceManager.getString("panel.new.proxy_options.svr_name"), proxyData.getServerName());
                    currentCode = com.melsaro.opal.javaprobe.utilitiesV5.console.InstallWizardConsole.getNavCode(host); 
                    if (currentCode >= 0) return currentCode;

                    String port = SetupUtilities.getConsoleInput(resourceManager.getString("panel.new.proxy_options.svr_port"), proxyData.getServerPort());
                    currentCode = com.melsaro.opal.javaprobe.utilitiesV5.console.InstallWizardConsole.getNavCode(port); 
                    if (currentCode >= 0) return currentCode;
                    // Asks again until the port is a number in the valid port range, which the
                    // ServerProxyData constructor requires.
                    while(!SetupUtilities.isValidPort(port))
                    {
                        port = SetupUtilities.getConsoleInput(resourceManager.getString("panel.new.proxy_options.svr_port.invalid"), proxyData.getServerPort());
                        currentCode = com.melsaro.opal.javaprobe.utilitiesV5.console.InstallWizardConsole.getNavCode(port); 
                        if (currentCode >= 0) return currentCode;
                    }

                    //username and password may be left empty
                    String username = SetupUtilities.getConsoleInput(resourceManager.getString("panel.new.proxy_options.username"), proxyData.getUsername(), true, false).trim();
                    currentCode = com.melsaro.opal.javaprobe.utilitiesV5.console.InstallWizardConsole.getNavCode(username);
                    if (currentCode >= 0) return currentCode;
                    String password = SetupUtilities.getConsoleInput(resourceManager.getString("panel.new.proxy_options.password"), proxyData.getPassword(), true, false).trim();
                    currentCode = com.melsaro.opal.javaprobe.utilitiesV5.console.InstallWizardConsole.getNavCode(password);
                    if (currentCode >= 0) return currentCode;

                    // Replaces the whole proxy object; if the proxy is not selected, it is kept only
                    // as the defaults shown here and the proxy is turned off on save.
                    proxyData = new ServerProxyData(host, port, username, password);
                }
                
                return exitWizardConsolePanel();
            }

            @Override
            public void createWizardConsolePanel(com.melsaro.opal.javaprobe.utilitiesV5.console.InstallWizardConsole wizardConsoleHandle)
            {
                // Registers this panel with the console, together with the localized description,
                // title and header.
                String[] desc = {resourceManager.getString("panel.new.desc")};
		wizardConsoleHandle.createWizardConsoleDialog(desc, resourceManager.getString("panel.new.title"), 
                    resourceManager.getString("panel.new.header"), this);
            }

            @Override
            public boolean initWizardConsolePanel() throws Exception
            {
                // enterWizardConsolePanel and exitWizardConsolePanel use proxyData without a null
                // check, so the parent must supply an object here.
                proxyData = parentSetup.getProxyData();
                return true;
            }            
        }
        
        /**
         * Prints Title and text, then scans SetupModule.autoDeploymentStatus and stops at the
         * first entry that reports success. Any success prints the auto.deploy message pair. An
         * empty list or no success prints the no.auto.deploy pair. Always returns 0.
         */
        public static int displaySummaryDialog(String Title, String text, IResourceManager resourceManager){
            
            com.melsaro.opal.javaprobe.utilitiesV5.SetupUtilities.writeConsoleMessage(Title, text, 1);
                    
            //Tell the user what is next
            boolean deploymentSucceeded = false;
            for (int i = 0; (i < SetupModule.autoDeploymentStatus.size()) && !deploymentSucceeded; ++i)
            {
                if (SetupModule.autoDeploymentStatus.get(i).isDeploymentSuccessful()) deploymentSucceeded = true;
            }
            
            if (deploymentSucceeded)
            {
                com.melsaro.opal.javaprobe.utilitiesV5.SetupUtilities.writeConsoleMessage(resourceManager.getString("next.step.title"), resourceManager.getString("next.step.auto.deploy1"), 1);
		com.melsaro.opal.javaprobe.utilitiesV5.SetupUtilities.writeConsoleMessage(resourceManager.getString("next.step.title"), resourceManager.getString("next.step.auto.deploy2"), 1);
            }
            else
            {
                com.melsaro.opal.javaprobe.utilitiesV5.SetupUtilities.writeConsoleMessage(resourceManager.getString("next.step.title"), resourceManager.getString("next.step.no.auto.deploy1"), 1);
                com.melsaro.opal.javaprobe.utilitiesV5.SetupUtilities.writeConsoleMessage(resourceManager.getString("next.step.title"), resourceManager.getString("next.step.no.auto.deploy2"), 1);
            }

            return 0;
        }
        /**
         * Prints text and a blank line, then at most one next-step message chosen in priority
         * order: connectivity test mode, then deploymentSucceeded, then
         * deploymentFailedNoAutoDeploy, else failure. Each message is given the documentation URL.
         * Always returns 0.
         */
        public static int displaySummaryDialog(String text, IResourceManager resourceManager){            
            com.melsaro.opal.javaprobe.utilitiesV5.SetupUtilities.writeLineToConsole(text);
            com.melsaro.opal.javaprobe.utilitiesV5.SetupUtilities.writeLineToConsole("");

            String documentationServer = SetupUtilities.getDocumentationMainUrl();
            // In test mode only a failed connectivity check adds a message; a verified check
            // prints nothing further.
            if (SetupUtilities.isConnectivityTestMode())
            {
                if (!SetupModule.connectivityVerifiedSuccessfully)
                {
                    com.melsaro.opal.javaprobe.utilitiesV5.SetupUtilities.writeLineToConsole(resourceManager.getFormattedString("next.step.no.connectivity", new String[] { documentationServer }));
                }
            }
            else if (SetupModule.deploymentSucceeded)
            {
                // Example: outside test mode, with deploymentSucceeded true,
                // dropConnectivityVerification false and connectivityVerifiedSuccessfully false,
                // control reaches the last else and prints next.step.no.connectivity.
                if (SetupModule.dropConnectivityVerification)
                {
                    com.melsaro.opal.javaprobe.utilitiesV5.SetupUtilities.writeLineToConsole(resourceManager.getFormattedString("next.step.if.previous.step.done", new String[] { documentationServer }));
                }
                else if (SetupModule.connectivityVerifiedSuccessfully)
                {
                    com.melsaro.opal.javaprobe.utilitiesV5.SetupUtilities.writeLineToConsole(resourceManager.getFormattedString("next.step.successful.deployment", new String[] { documentationServer }));
                }
                else
                {
                    com.melsaro.opal.javaprobe.utilitiesV5.SetupUtilities.writeLineToConsole(resourceManager.getFormattedString("next.step.no.connectivity", new String[] { documentationServer }));
                }
            }
            else if (SetupModule.deploymentFailedNoAutoDeploy)
            {
                // This message takes two arguments, the probeagent.jar path under
                // SetupModuleLocations.diagnosticsAgentLib and then the URL. If that field was
                // never set, the path begins with "null".
                com.melsaro.opal.javaprobe.utilitiesV5.SetupUtilities.writeLineToConsole(resourceManager.getFormattedString("next.step.no.auto.deploy", new String[] { SetupModuleLocations.diagnosticsAgentLib + File.separator + "probeagent.jar", documentationServer }));
            }
            else
            {
                com.melsaro.opal.javaprobe.utilitiesV5.SetupUtilities.writeLineToConsole(resourceManager.getFormattedString("next.step.failure", new String[] { documentationServer }));
            }

            return 0;
        }
}
