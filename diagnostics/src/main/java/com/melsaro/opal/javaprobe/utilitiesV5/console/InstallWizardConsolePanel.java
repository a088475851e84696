/*
 * Gives default panel behavior: entering and exiting both report NEXT_BUTTON, and init, save and
 * cancel succeed without doing anything, so a subclass overrides only what it needs.
 */
package com.melsaro.opal.javaprobe.utilitiesV5.console;

public class InstallWizardConsolePanel
{
    //
    //  This is the base utility class
    //
    public void createWizardConsolePanel(InstallWizardConsole wizardConsoleHandle)
    {
        // Registers this panel as savable, with an empty description and "default" titles.
        wizardConsoleHandle.createWizardConsoleDialog(new String[0], "default", "default", this);
    }
    //
    public int exitWizardConsolePanel()
    {
        return InstallWizardConsole.NEXT_BUTTON;
    }
    //
    public int enterWizardConsolePanel()
    {
        return InstallWizardConsole.NEXT_BUTTON;
    }
    //
    public boolean initWizardConsolePanel() throws Exception
    {
        return true;
    }
    //
    public boolean saveWizardConsolePanel() throws Exception
    {
        return true;
    }
    //
    public boolean cancelWizardConsolePanel()
    {
        return true;
    }
}
