package com.melsaro.opal.javaprobe.utilitiesV5.console;

import com.melsaro.opal.javaprobe.resource.IResourceManager;
import com.melsaro.opal.javaprobe.utilitiesV5.SetupUtilities;

import java.util.ArrayList;

/**
 * Console wizard driver: dialogs are registered with createWizardConsoleDialog, built by
 * initWizardConsoleDialogs, then driven by setActiveDialog, which loops until a valid navigation
 * code is chosen and then hands off to navigate.
 */
public class InstallWizardConsole
{
    //
    //  Code to allow for pick of navigation button in floating panel.
    //
    //      Note: depends on the order of the navbutton options matching the
    //            order of the static labels provided below.
    public static final String navButtonOptions[] = {"-","c","f","+"};
    /**
     * These codes are indexes into navButtonOptions, so getNavCode maps "-" to 0 (back), "c" to 1
     * (cancel), "f" to 2 (finish) and "+" to 3 (next); reordering either side breaks the mapping.
     */
    public static final int    BACK_BUTTON = 0;
    public static final int    CANCEL_BUTTON = 1;
    public static final int    FINISH_BUTTON = 2;
    public static final int    NEXT_BUTTON = 3;
    public static final boolean PANEL_ON = true;
    public static final boolean PANEL_OFF = false;

    //   The current dialog.
    public int activeWizardDialog = -1;
    //   array of Dialogs
    InstallWizardConsoleDialog wizardDialogs[] = null;
    /**
     * Parallel to wizardDialogs; a disabled dialog is skipped by back/next, left out of progress
     * and not saved.
     */
    boolean wizardDialogEnabled[] = null;
    //   Pieces of the "controller" or "glue" layer, that do all the real work
    IInstallWizardConsoleCaller wizardCaller = null;
    InstallWizardConsole myInstance = null;
    /**
     * Cleared only by the "-skipBeforeExit" argument (any case); when false, exit goes straight to
     * System.exit without calling beforeExit.
     */
    boolean doBeforeExit = true;

    private final IResourceManager resourceManager;

    public InstallWizardConsole(IResourceManager resourceManager)
    {
        this.resourceManager = resourceManager;
    }

    public InstallWizardConsole(IResourceManager resourceManager, String[]argv)
    {
        this(resourceManager);
        // A null argv throws here; the plain constructor avoids that.
        for (int k=0; k < argv.length; k++)
        {
            if (argv[k].equalsIgnoreCase("-skipBeforeExit"))
            {
                //
                //   skip the beforeExit callback on exit
                //
                doBeforeExit = false;
            }
        }
    }
    //
    //   This array is a list of the passed in parameters
    //
    ArrayList wizardDialogList = new ArrayList();

    private class WizardDialogObject
    {
        String[] descripLines;
        String dialogTitle;
        String panelTitle;
        boolean isSavable;
        InstallWizardConsolePanel wizardPanel;
    }
    //
    //   This array is the actual objects that drive processing
    //
    WizardDialogObject[] wizardDialogObjects = null;

    //
    //   Automation support methods.
    //
    public void createWizardConsoleDialog(Object descripObject, String dialogTitle, String panelTitle, InstallWizardConsolePanel wizardPanel)
    {
        createWizardConsoleDialog(descripObject, dialogTitle, panelTitle, true, wizardPanel);
    }
    public void createWizardConsoleDialog(Object descripObject, String dialogTitle, String panelTitle, boolean isSavable, InstallWizardConsolePanel wizardPanel)
    {
        WizardDialogObject wizDO = new WizardDialogObject();
        // The cast throws ClassCastException unless descripObject is a String array or null.
        wizDO.descripLines = (String[]) descripObject;
        wizDO.dialogTitle = dialogTitle;
        wizDO.panelTitle = panelTitle;
        wizDO.isSavable = isSavable;
        wizDO.wizardPanel = wizardPanel;
        wizardDialogList.add(wizDO);
    }
    //
    //   Initialization of the wizard
    //
    public boolean initWizardConsoleDialogs(int start, IInstallWizardConsoleCaller wizardCaller)
    {
        //
        //   set things up to call back to console.
        //
        int lastPanel = -1;
        // Any failure outside the per-panel init is shown once and makes the whole init return
        // false.
        try
        {
            myInstance = this;
            this.wizardCaller = wizardCaller;
            //
            //   Get the dialog list of "WizardDialogObject"(s).
            //
            wizardDialogObjects = (WizardDialogObject[])wizardDialogList.toArray(new WizardDialogObject[0]);
            //
            wizardDialogs = new InstallWizardConsoleDialog[wizardDialogObjects.length];
            wizardDialogEnabled = new boolean[wizardDialogObjects.length];
            //
            for (int i=0; i < wizardDialogObjects.length; i++)
            {
                //
                //   Pass through the list of dialogs and init them
                //
                wizardDialogs[i] = getInstallWizardConsoleDialog(wizardDialogObjects[i]);
                wizardDialogEnabled[i] = true;
                //
                //   Attach the "InstallWizardConsolePanel" and set "savable" as requested.
                //
                wizardDialogs[i].attachedInstallWizardConsolePanel = wizardDialogObjects[i].wizardPanel;
                wizardDialogs[i].setSavable(wizardDialogObjects[i].isSavable);
                //
                SetupUtilities.logMessage(resourceManager.getString("log_init"),
                           resourceManager.getFormattedString("log_init.dialog", new String[]{wizardDialogObjects[i].panelTitle}));
                //
                //   Init the panel; errors are reported and initialization goes on
                //      with the next panel.
                //
                try
                {
                    // A failing init is reported and the dialog stays enabled, so it still takes
                    // part in navigation and saving.
                    wizardCaller.initWizardConsoleDialog(wizardDialogs[i], i);
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                    SetupUtilities.displayOkMessage(resourceManager.getFormattedString("dialog.wizard.init.error.message.2param", new String[]{wizardDialogObjects[i].panelTitle, ex.toString()}),
                                     resourceManager.getString("dialog.wizard.init.error.title"), 0);
                }
            }
            // A negative start sets up the dialogs but shows none, leaving activeWizardDialog at
            // -1.
            if (start >= 0)
            {
                //
                //   If they want to start at some point in the middle then init all the panels,
                //       then jump to middle.
                //
                for (int i=0; i < start; i++)
                {
                    wizardDialogs[i].initWizardConsoleDialog();
                    wizardDialogs[i].exitWizardConsoleDialog();
                    wizardDialogEnabled[i] = false;
                }
                // start must be below the dialog count, or an ArrayIndexOutOfBoundsException ends
                // up in the outer catch.
                setActiveDialog(start);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            SetupUtilities.displayOkMessage(resourceManager.getFormattedString("dialog.wizard.init.error.message.1param", new String[]{ex.toString()}),
                             resourceManager.getString("dialog.wizard.init.error.title"), 0);
            return false;
        }
        return true;
    }
    public InstallWizardConsoleDialog getInstallWizardConsoleDialog(WizardDialogObject wizardDialogObject)
    {
        return InstallWizardConsoleDialog.getInstallWizardConsoleDialog(wizardDialogObject.dialogTitle);
    }

    //
    //   Navigation methods.
    //
    public void setActiveDialog(int num) throws Exception
    {
        // Set before the prompt so calcProgress and navigate see the new position.
        activeWizardDialog = num;
        //
        //   Make the chosen dialog the active dialog.
        //
        int next = 0;
        //
        //   Show screen details relative to the focus, then ask
        //   again until a valid navigation code is chosen.
        //
        while (true)
        {
            SetupUtilities.outputBanner();
            calcProgress();
            System.out.println(wizardDialogObjects[num].dialogTitle);
            System.out.println("Focus: " + wizardDialogObjects[num].panelTitle);
            System.out.println("Progress: " + activeDoneCount + " of " + activeCount);
            SetupUtilities.outputBanner();
            //
            //   Dispatch to the dialog to pick control selection, rendering control to the console
            //   where the control code is done from a system terminal window.
            //
            next = wizardCaller.enterWizardConsoleDialog(wizardDialogs[num], num);
            // Only non-negative codes leave the loop; codes above 3 match no case in navigate and
            // silently return.
            if (next >= 0)
            {
                // navigate calls setActiveDialog again for the following screen, so each step of
                // the session deepens the call stack rather than looping.
                navigate(next);
                return;
            }
            SetupUtilities.writeConsoleMessage(resourceManager.getString("dialog.invalid_option.title"),
                                resourceManager.getString("dialog.invalid_option.message.tryagain"), SetupUtilities.ERROR_M);
        }
    }

    //
    //   enable/disable for back/next navigation.
    //
    public void enableDisableDialog(int num, boolean enabled)
    {
        wizardDialogEnabled[num] = enabled;
    }

    public static int getNavCode(String inString)
    {
        return SetupUtilities.getIndexFromSelection(inString, navButtonOptions);
    }
    //
    //  Next and previous transitions as described by the "enabled" flag.
    //
    public int nextPrev()
    {
        // Returns the nearest enabled dialog before the active one, or -1 if there is none. From
        // index 3 with dialog 2 disabled and dialog 1 enabled, the result is 1.
        int nextPos = activeWizardDialog;
        if (nextPos == 0)
        {
            return -1;
        }
        do
        {
            nextPos--;
            if (nextPos >= 0)
            {
                if (wizardDialogEnabled[nextPos])
                {
                    return nextPos;
                }
            }
            //
        } while (nextPos != 0);
        return -1;
    }
    //
    //   If we are at the end check if it is ok to exit with saving...
    //
    public void checkEnd()
    {
        // Option 0 is taken as "yes"; any other answer returns -1 and leaves the user on the last
        // dialog.
        int option = SetupUtilities.confirmIt
        (
            resourceManager.getString("prompt.exit.savechangesnow"),
            resourceManager.getString("prompt.exit.title"), "Y"
        );
        if (option == 0)
        {
            //
            try
            {
                myInstance.exitRequestedByConsoleInput(true);
            }
            catch(Exception e){}
        }
        return;
    }
    public int nextNext()
    {
        // Mirrors nextPrev going forward, but running past the last enabled dialog offers to save
        // and exit instead.
        int nextPos = activeWizardDialog;
        if (nextPos == (wizardDialogs.length-1))
        {
            checkEnd();
            return -1;
        }
        do
        {
            nextPos++;
            if (nextPos <= (wizardDialogs.length-1))
            {
                if (wizardDialogEnabled[nextPos])
                {
                    return nextPos;
                }
            }
            //
        } while (nextPos != (wizardDialogs.length-1));
        checkEnd();
        return -1;
    }
    //
    public void navigate(int index)
    {
        try
        {
            switch(index)
            {
                //
                //   do switch...
                //
                case BACK_BUTTON:
                {
                    if (activeWizardDialog >= 0)
                    {
                        // A negative result from the caller vetoes leaving the dialog; the same
                        // dialog is then shown again.
                        if (wizardCaller.exitWizardConsoleDialog(wizardDialogs[activeWizardDialog], activeWizardDialog) < 0)
                        {
                            SetupUtilities.writeConsoleMessage(resourceManager.getString("dialog.invalid_option.title"),
                                                resourceManager.getString("dialog.invalid_option.message"), SetupUtilities.ERROR_M);
                            setActiveDialog(activeWizardDialog);
                            break;
                        }
                    }
                    int nextPos = nextPrev();
                    if (nextPos < 0)
                    {
                        // With no earlier enabled dialog, the current one is redisplayed.
                        nextPos = activeWizardDialog;
                    }
                    if (nextPos >= 0)
                        setActiveDialog(nextPos);
                    break;
                }
                case CANCEL_BUTTON:
                {
                    //
                    myInstance.exitRequestedByConsoleInput(false);
                    setActiveDialog(activeWizardDialog);
                    break;
                }
                case FINISH_BUTTON:
                {
                    // A failed save also returns here, and the same dialog is shown again.
                    myInstance.exitRequestedByConsoleInput(true);
                    setActiveDialog(activeWizardDialog);
                    break;
                }
                case NEXT_BUTTON:
                {
                    if (activeWizardDialog >= 0)
                    {
                        if (wizardCaller.exitWizardConsoleDialog(wizardDialogs[activeWizardDialog], activeWizardDialog) < 0)
                        {
                            SetupUtilities.writeConsoleMessage(resourceManager.getString("dialog.invalid_option.title"),
                                                resourceManager.getString("dialog.invalid_option.message"), SetupUtilities.ERROR_M);
                            setActiveDialog(activeWizardDialog);
                            break;
                        }
                    }
                    int nextPos = nextNext();
                    if (nextPos < 0)
                    {
                        nextPos = activeWizardDialog;
                    }
                    if (nextPos >= 0)
                        setActiveDialog(nextPos);
                    break;
                }
            }
        }
        catch(Exception ex)
        {
            // Any exception from a callback or a nested dialog ends up here, where it is shown and
            // navigation stops.
            ex.printStackTrace();
            SetupUtilities.displayOkMessage(resourceManager.getString("dialog.wizard.navigation.error.message") +
                                    ex.toString(),
                             resourceManager.getString("dialog.wizard.navigation.error.title"), 0);
        }
    }
    //
    //   Progress
    //
    public int activeDoneCount = 0;
    public int activeCount = 0;
    /**
     * activeDoneCount counts enabled dialogs up to and including the active one. With dialogs 0–3
     * enabled except 1 and dialog 2 active, the result is 2 of 3.
     */
    public void calcProgress()
    {
        boolean haveFound = false;
        activeCount = 0;
        activeDoneCount = 0;
        for (int i=0; i < wizardDialogs.length; i++)
        {
            if (wizardDialogEnabled[i])
            {
                activeCount++;
                if (!haveFound)
                    activeDoneCount++;
                if (i == activeWizardDialog)
                    haveFound = true;
            }
        }
    }
    //
    //   Exit methods.
    //
    public boolean canExit = false;
    public void setCanExit(boolean trueFalse)
    {
        canExit = trueFalse;
    }
    //
    public void exitRequestedByConsoleInput(boolean isSave) throws Exception
    {
        //
        //   If wizard issues a request to save, then check to
        //   see if any wizard dialog configuration data needs
        //   to be persisted.
        //
        Object saveWaitDialog = null;
        // Cancel must be confirmed (option 0) and cancelWizardDialogs must return true; declining
        // either returns without exiting.
        if (isSave == false)
        {
            //
            //   They hit cancel... let them confirm it.
            //
            int option = SetupUtilities.confirmIt
            (
                resourceManager.getString("console.save.confirm.message"),
                resourceManager.getString("console.save.confirm.title"),
                resourceManager.getString("console.save.confirm.default")
            );
            if (option != 0)
            {
                return;
            }
            if (cancelWizardDialogs()== false)
            {
                return;
            }
            setCanExit(true);
        }
        else
        {
            // A failed save returns without exiting; saveWizardDialogs has already reported why.
            if (saveWizardDialogs() == false)
            {
                return;
            }
        }
        //
        //   Let the caller do its work before the program exits.
        //
        if (doBeforeExit)
            wizardCaller.beforeExit();
        //
        System.exit(0);
    }
    //
    public void waitForever()
    {
        //
        //   Max out in "hang" mode.
        //
        while (true)
        {
            try{Thread.sleep(1000);}
            catch(Exception e){}
        }
    }
    //
    //   Exit from wizard handler - save the wizard.
    //
    public boolean saveWizardDialogs()
    {
        try
        {
            // Converts any exception from the save chain into a message box and a false result.
            return _saveWizardDialogs();
        }
        catch(Exception ex)
        {
            SetupUtilities.displayOkMessage(resourceManager.getFormattedString("dialog.wizard.save.error.message",
                                new String[]{ex.toString()}),
                             resourceManager.getString("dialog.wizard.save.error.title"), 0);
            return false;
        }
    }
    //
    //   Exit from wizard handler - save the wizard.
    //
    public boolean _saveWizardDialogs() throws Exception
    {
        //
        //   Note: if overridden, then call the parent _saveWizardDialogs
        //           or else nothing will happen.  _saveWizardDialogs will
        //           call "saveWizardMainPart".
        //
        //   First spin thru and save the individual dialogs.
        //
        for (int i=0; i < wizardDialogs.length; i++)
        {
            // Dialogs are saved in order, and the first one to fail stops the rest and
            // saveWizardMainPart; dialogs saved before it are not rolled back.
            if (wizardDialogEnabled[i] && wizardDialogs[i].isSavable())
            {
                //
                //   Call back and save the current dialog.
                //
                SetupUtilities.logMessage(resourceManager.getString("console.save.title"), resourceManager.getFormattedString("console.save.dialog.message", new String[]{wizardDialogObjects[i].panelTitle}));
                SetupUtilities.writeConsoleMessage(resourceManager.getString("console.save.title"), resourceManager.getFormattedString("console.save.dialog.message", new String[]{wizardDialogObjects[i].panelTitle}), SetupUtilities.INFO_M);
                if (wizardCaller.saveWizardConsoleDialog(wizardDialogs[i], i)==false)
                {
                    SetupUtilities.displayOkMessage
                    (
                        resourceManager.getFormattedString("console.save.dialog.okmsg", new String[]{wizardDialogObjects[i].panelTitle}),
                        resourceManager.getString("console.save.error.title"), 0
                    );
                    return false;
                }
            }
        }
        // Reached only when every enabled savable dialog has been saved.
        if (wizardCaller.saveWizardMainPart()==false)
        {
            SetupUtilities.displayOkMessage(resourceManager.getString("dialog.wizard.save.error.cannot_save_enter"),
                             resourceManager.getString("console.save.error.title"), 0);
            return false;
        }
        //
        //   Finally log that the remaining changes are being saved.
        //
        try
        {
            SetupUtilities.logMessage(resourceManager.getString("console.save.title"), resourceManager.getString("console.save.thread.msg"));
        }
        catch(Exception ex)
        {
            SetupUtilities.displayOkMessage(resourceManager.getString("console.save.error.remainingchanges") + ex.toString() +"\n" +
                                    SetupUtilities.getStackTrace(ex),
                             resourceManager.getString("console.save.error.title"), 0);
            return false;
        }
        // canExit becomes true only after every step has succeeded.
        setCanExit(true);
        return true;
    }
    //
    //   Exit from wizard handler - cancel the wizard.
    //
    public boolean cancelWizardDialogs() throws Exception
    {
        //
        //   Note: if overridden, then do "super" call first.
        //
        return true;
    }
    //
}
