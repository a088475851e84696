/*
 * Represents one wizard step and forwards each lifecycle call (enter, exit, init, save, cancel) to
 * the attached panel, returning its result unchanged; it also carries the savable flag that the
 * wizard checks before saving. A panel must be attached before any of these calls, because none of
 * them checks the field for null.
 */
package com.melsaro.opal.javaprobe.utilitiesV5.console;

public class InstallWizardConsoleDialog
{
    private boolean savable = true;
    public InstallWizardConsolePanel attachedInstallWizardConsolePanel = null;
    //
    //   Wizard dialogs automatically let the attached panel do the work.
    //
    public int exitWizardConsoleDialog() throws Exception
    {
        return attachedInstallWizardConsolePanel.exitWizardConsolePanel();
    }
    //
    public int enterWizardConsoleDialog() throws Exception
    {
        return attachedInstallWizardConsolePanel.enterWizardConsolePanel();
    }
    //
    public boolean initWizardConsoleDialog() throws Exception
    {
        return attachedInstallWizardConsolePanel.initWizardConsolePanel();
    }
    //
    public boolean saveWizardConsoleDialog() throws Exception
    {
        return attachedInstallWizardConsolePanel.saveWizardConsolePanel();
    }
    //
    public boolean cancelWizardConsoleDialog() throws Exception
    {
        return attachedInstallWizardConsolePanel.cancelWizardConsolePanel();
    }
    //
    //   Automation support changes occur herein
    //
    public static InstallWizardConsoleDialog getInstallWizardConsoleDialog(String Title)
    {
        // The title is ignored, so each call returns a new, savable dialog with no panel attached.
        return new InstallWizardConsoleDialog();
    }

    public boolean isSavable()
    {
        return savable;
    }

    public void setSavable(boolean isSavable)
    {
        savable = isSavable;
    }
}
