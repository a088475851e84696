package com.melsaro.opal.javaprobe.utilitiesV5.console;

/******************************************************
IInstallWizardConsoleCaller is an interface used to
process the events that a user configurable program
that uses the base class "InstallWizardConsole" needs
to respond to.
******************************************************/
public interface IInstallWizardConsoleCaller
{
    /************************************************************
    exitWizardConsoleDialog tells the caller to exit from the
    current dialog.

    A return value of less than 0 causes the caller to abort
    the leaving of the current dialog.
    ************************************************************/
    public int exitWizardConsoleDialog(InstallWizardConsoleDialog fromInstallWizardConsoleDialog, int callid) throws Exception;

    /************************************************************
    enterWizardConsoleDialog tells the caller to show the current
    dialog and returns the navigation code chosen by the user.
    A negative return value reports an invalid option and the
    dialog is entered again.
    ************************************************************/
    public int enterWizardConsoleDialog(InstallWizardConsoleDialog toInstallWizardConsoleDialog, int callid) throws Exception;

    /************************************************************
    initWizardConsoleDialog tells the caller to initialize the
    current dialog.

    Return true for successful completion.  An exception is the
    preferred way to return abnormal completion; it is reported
    in a message box.
    ************************************************************/
    public boolean initWizardConsoleDialog(InstallWizardConsoleDialog toInstallWizardConsoleDialog, int callid) throws Exception;

    /************************************************************
    saveWizardConsoleDialog tells the caller to save the current
    dialog.  If a panel is savable, then this event gives the
    controlling program a chance to commit pending changes made
    to data bound to the wizard.

    Return true for success.  Return false to display a
    failure message box.  An exception is the preferred way to
    return abnormal completion.
    ************************************************************/
    public boolean saveWizardConsoleDialog(InstallWizardConsoleDialog toInstallWizardConsoleDialog, int callid) throws Exception;

    /************************************************************
    cancelWizardConsoleDialog tells the caller to perform cleanup
    operations relative to canceling all work in the dialogs for
    the instance of the controlling program.

    Return true for success.  An exception is the preferred way
    to return abnormal completion.
    ************************************************************/
    public boolean cancelWizardConsoleDialog(InstallWizardConsoleDialog toInstallWizardConsoleDialog, int callid) throws Exception;

    /************************************************************
    saveWizardMainPart tells the caller to save the "glue" code
    behind the wizard panels.  If this method is called, all
    enabled savable dialogs have been saved successfully.

    Return true for success.  Return false to display a
    failure message box.  An exception is the preferred way to
    return abnormal completion.
    ************************************************************/
    public boolean saveWizardMainPart() throws Exception;

    /************************************************************
    cancelWizard tells the caller to do any clean up necessary
    when the wizard is cancelled.
    ************************************************************/
    public boolean cancelWizard() throws Exception;

    /************************************************************
    beforeExit tells the caller to do any work prior to the program
    exiting.

    Return true for success.
    ************************************************************/
    public boolean beforeExit();

}
