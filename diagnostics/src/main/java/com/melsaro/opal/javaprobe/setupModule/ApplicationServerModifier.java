/*
 * Drives instrumentation of one application server. update() backs up and instruments the startup
 * script through the FileModifier, then re-registers each registry service of the instance through
 * the RegistryModifier, and gathers both results in an ApplicationServerDeploymentStatus. Either
 * modifier may be absent: the two-argument constructor leaves the registry modifier null, so only
 * the script is handled. A null file modifier skips the script step and selects message keys
 * containing "noscript". Log and console text comes from the resource manager and is written
 * through SetupUtilities.
 */
package com.melsaro.opal.javaprobe.setupModule;

import com.melsaro.opal.javaprobe.resource.IResourceManager;
import com.melsaro.opal.javaprobe.utilitiesV5.SetupUtilities;

import java.util.ArrayList;

/**
 * Helper class to manage the instrumentation of an Application Server.
 * Modifies the server's startup script and registers the services.
 */
public class ApplicationServerModifier {
    /**
     * Null when there is no script to change; update() then records only registry results and the
     * status stays NO_SCRIPT.
     */
    private FileModifier fileModifier = null;
    /**
     * Null when no registry instance was found, and always null after the two-argument
     * constructor; update() then returns right after the script step.
     */
    private RegistryModifier registryModifier = null;
    /**
     * Per-service outcomes gathered by the loop in update() and copied into the returned status at
     * its end.
     */
    private ArrayList<String> serviceNamesSucceeded = new ArrayList<>();
    private ArrayList<String> serviceNamesFailed = new ArrayList<>();
    private IResourceManager resourceManager;

    /**
     * Initialize the data members.
     * @param resourceManager  Provides the log and console messages
     * @param fileModifier  Modifies the Application Server script file
     * @param registryModifier  Apply instrumentation settings to registry
     */
    public ApplicationServerModifier(IResourceManager resourceManager,
                                     FileModifier fileModifier,
                                     RegistryModifier registryModifier) {
        this.fileModifier = fileModifier;
        this.registryModifier = registryModifier;
        this.resourceManager = resourceManager;
    }

    public ApplicationServerModifier(IResourceManager resourceManager,
                                     FileModifier fileModifier) {
        this.fileModifier = fileModifier;
        this.resourceManager = resourceManager;
    }

    /**
     * Retrieves the FileModifier object
     * @return the FileModifier used for the script file
     */
    public FileModifier getFileModifier() {
        return fileModifier;
    }

    /**
     * Backs up and instruments the script file, then re-monitors the
     * registry services of this instance.
     * @return Status of the deployment operation
     */
    public ApplicationServerDeploymentStatus update() {
        ApplicationServerDeploymentStatus sds =
                new ApplicationServerDeploymentStatus();

        // A system property equal to "true", ignoring case, selects a fixed agent home path;
        // otherwise the location comes from SetupModuleLocations. The same diagHome is passed to
        // both the script and the service registration.
        boolean isStackato =
                System.getProperty("Stackato", "false")
                      .equalsIgnoreCase("true");
        String diagHome;
        if(isStackato) {
            diagHome = "/app/AppPulseJavaAgent";
        } else {
            diagHome = SetupModuleLocations.getDiagnosticsAgentHome();
        }

        if (null != fileModifier) {
            sds.setScriptFile(fileModifier.fileToModify);
            // Runs before the instrumentation steps, so the copy it writes is taken before this
            // call changes the script.
            fileModifier.backupFile();
            // Set before insertInstrumentation so the instrumentation steps below can use it.
            fileModifier.setDiagHome(diagHome);
            // The && short-circuits: modifyFile runs only when insertInstrumentation returns true,
            // and a false from either marks FAILURE. The log line uses the full path, the console
            // line only the path relative to the start directory.
            if (fileModifier.insertInstrumentation() && fileModifier.modifyFile()) {
                sds.setScriptFileModified(ApplicationServerDeploymentStatus.ScriptModifyStatus.SUCCESS);
                SetupUtilities.logMessage(
                        resourceManager.getString("auto.deploy.module.name"),
                        resourceManager.getString("auto.deploy.script.success.log")
                                + " " + fileModifier.fileToModify.getPath());
                SetupUtilities.writeTextToConsole(
                        resourceManager.getFormattedString(
                                "auto.deploy.script.success.console",
                                new String[]{fileModifier.relativePath}));
            } else {
                sds.setScriptFileModified(ApplicationServerDeploymentStatus.ScriptModifyStatus.FAILURE);
                SetupUtilities.logMessage(
                        resourceManager.getString("auto.deploy.module.name"),
                        resourceManager.getString("auto.deploy.script.failure.log")
                                + " " + fileModifier.fileToModify.getPath());
                SetupUtilities.writeTextToConsole(
                        resourceManager.getFormattedString(
                                "auto.deploy.script.failure.console",
                                new String[]{fileModifier.relativePath}));
            }
        }

        // If Probe found no registry instance to work with, simply return the status
        if (null == registryModifier) {
            return sds;
        }

        // If we failed to deploy the start up script, don't attempt to modify the registry
        if (sds.getScriptFileModificationStatus() == ApplicationServerDeploymentStatus.ScriptModifyStatus.FAILURE) {
            sds.getServicesDeployFailed().addAll(
                    registryModifier.getAllServicesForInstance());
            return sds;
        }

        // Reached only with script status SUCCESS or NO_SCRIPT. Each service is handled on its
        // own, so a failure on one does not stop the others.
        for(String service : registryModifier.getAllServicesForInstance()) {
            boolean tryToMonitor = true;

            // If this service is already monitored, then un-monitor it before re-monitoring it
            if (registryModifier.isServiceMonitored(service)) {
                // If un-monitoring fails, tryToMonitor becomes false, the service is counted as
                // failed and monitorService is skipped for it.
                tryToMonitor = registryModifier.unMonitorService(service);
                if (! tryToMonitor) {
                    // We were unable to un-monitor this process
                    String logMessage;
                    // The "noscript" message keys take only the service name because there is no
                    // script path to report.
                    if(null == fileModifier) {
                        logMessage = resourceManager.getFormattedString("auto.deploy.undeploy.registry.noscript.failed",
                                                                        new String[]{service});
                    } else {
                        logMessage = resourceManager.getFormattedString("auto.deploy.undeploy.registry.failed",
                                                                        new String[]{service,
                                                                                fileModifier.fileToModify.getAbsolutePath()});
                    }
                    SetupUtilities.logMessage(
                            resourceManager.getString("auto.deploy.module.name"), logMessage);
                    serviceNamesFailed.add(service);
                } else {
                    String logMessage;
                    if(null == fileModifier) {
                        logMessage = resourceManager.getFormattedString("auto.deploy.undeploy.registry.noscript.success",
                                                                        new String[]{service});
                    } else {
                        logMessage = resourceManager.getFormattedString("auto.deploy.undeploy.registry.success",
                                                                        new String[]{service,
                                                                       fileModifier.fileToModify.getAbsolutePath()});
                    }
                    SetupUtilities.logMessage(
                            resourceManager.getString("auto.deploy.module.name"), logMessage);
                }
            }

            // True for a service that was not monitored, or for one that was un-monitored
            // successfully above.
            if (tryToMonitor) {
                // The success and failure messages name the instance, not the service, so several
                // services of one instance produce identical lines.
                if (registryModifier.monitorService(service, diagHome)) {
                    serviceNamesSucceeded.add(service);
                    String logMessage;
                    if (null != fileModifier) {
                        logMessage = resourceManager.getFormattedString("auto.deploy.registry.success",
                                new String[]{registryModifier.getInstanceName(),
                                             fileModifier.fileToModify.getPath()});
                    } else {
                        logMessage = resourceManager.getFormattedString("auto.deploy.registry.noscript.success",
                                new String[]{registryModifier.getInstanceName()});
                    }
                    SetupUtilities.logMessage(
                            resourceManager.getString("auto.deploy.module.name"),
                                                      logMessage);
                    SetupUtilities.writeTextToConsole(
                            resourceManager.getFormattedString("auto.deploy.registry.success.console",
                                    new String[]{
                                        registryModifier.getInstanceName()}));
                } else {
                    serviceNamesFailed.add(service);
                    String logMessage;
                    if(null != fileModifier) {
                        logMessage = resourceManager.getFormattedString("auto.deploy.registry.failed",
                                                                        new String[]{registryModifier.getInstanceName(),
                                                                                     fileModifier.fileToModify.getPath()
                                                                        });
                    } else {
                        logMessage = resourceManager.getFormattedString("auto.deploy.registry.noscript.failed",
                                                                        new String[]{registryModifier.getInstanceName()});
                    }
                    SetupUtilities.logMessage(
                            resourceManager.getString("auto.deploy.module.name"),
                                                          logMessage);
                    SetupUtilities.writeTextToConsole(
                            resourceManager.getFormattedString("auto.deploy.registry.failure.console",
                                    new String[]{
                                         registryModifier.getInstanceName()}));
                }
            }
        }

        // The status built at the start holds no service names until these two calls copy the
        // collected lists into it.
        sds.getServicesDeploySucceeded().addAll(serviceNamesSucceeded);
        sds.getServicesDeployFailed().addAll(serviceNamesFailed);

        return sds;
    }
}
