/*
 * Records the outcome of instrumenting an application server: whether its startup script was
 * modified, and which service names registered or failed. ApplicationServerModifier.update fills a
 * new instance, which starts as NO_SCRIPT with empty lists. The getters return the live lists, so
 * callers add to them directly.
 */
package com.melsaro.opal.javaprobe.setupModule;

import java.io.File;
import java.util.ArrayList;

/**
 * Contains information about whether instrumentation was successfully added to an
 * Application Server.
 */
public class ApplicationServerDeploymentStatus {
    /**
     * NO_SCRIPT is the default and means no script result was recorded, so both deployment checks
     * then fall back on the service lists.
     */
    enum ScriptModifyStatus { SUCCESS, FAILURE, NO_SCRIPT };

    File scriptFile;
    ArrayList<String> servicesDeploySucceeded;
    ArrayList<String> servicesDeployFailed;
    ScriptModifyStatus scriptFileModified;

    public ApplicationServerDeploymentStatus() {
        this(null);
    }

    public ApplicationServerDeploymentStatus(File scriptFile) {
        this.scriptFile = scriptFile;
        scriptFileModified = ScriptModifyStatus.NO_SCRIPT;
        servicesDeploySucceeded = new ArrayList<>();
        servicesDeployFailed = new ArrayList<>();
    }

    public File getScriptFile() {
        return scriptFile;
    }

    public void setScriptFile(File scriptFile) {
        this.scriptFile = scriptFile;
    }

    public ScriptModifyStatus getScriptFileModificationStatus() {
        return scriptFileModified;
    }

    public void setScriptFileModified(ScriptModifyStatus status) {
        this.scriptFileModified = status;
    }

    public ArrayList<String> getServicesDeploySucceeded() {
        return servicesDeploySucceeded;
    }

    public void setServicesDeploySucceeded(ArrayList<String> servicesDeploySucceeded) {
        this.servicesDeploySucceeded = servicesDeploySucceeded;
    }

    public ArrayList<String> getServicesDeployFailed() {
        return servicesDeployFailed;
    }

    public void setServicesDeployFailed(ArrayList<String> servicesDeployFailed) {
        this.servicesDeployFailed = servicesDeployFailed;
    }

    public boolean isDeploymentSuccessful() {
        return scriptFileModified == ScriptModifyStatus.SUCCESS ||
               (scriptFileModified == ScriptModifyStatus.NO_SCRIPT &&
                ! servicesDeploySucceeded.isEmpty());
    }

    /**
     * Unlike isDeploymentSuccessful, this also needs an empty failed list when there is no script.
     * Example: NO_SCRIPT with one succeeded and one failed service is successful but not fully
     * successful, while FAILURE is neither, whatever the lists hold.
     */
    public boolean isDeploymentFullySuccessful() {
        return scriptFileModified == ScriptModifyStatus.SUCCESS ||
               (scriptFileModified == ScriptModifyStatus.NO_SCRIPT &&
                servicesDeployFailed.isEmpty() &&
                ! servicesDeploySucceeded.isEmpty());
    }
}
