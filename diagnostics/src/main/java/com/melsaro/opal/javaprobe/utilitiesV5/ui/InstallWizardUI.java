/*
 * Builds one Swing dialog per registered panel and drives back, next, finish and cancel navigation
 * over them, handing each step to an IInstallWizardUICaller. Calls must come in order:
 * createWizardUIDialog once per panel in display order, then initWizardUIDialogs, which builds the
 * dialogs, runs the caller's init per dialog and shows the start dialog. NavListen turns a clicked
 * button label into a button index, and setActiveDialog switches dialogs and recomputes button
 * states from the enabled flags through nextPrev and nextNext. The index-parallel arrays
 * wizardDialogs and wizardDialogEnabled, together with activeWizardDialog, are the state every
 * method shares. Finish saves the enabled dialogs and then the main part, cancel asks for
 * confirmation, and both end with a thread that may call beforeExit before System.exit(0).
 */
package com.melsaro.opal.javaprobe.utilitiesV5.ui;

import com.melsaro.opal.javaprobe.resource.IResourceManager;
import com.melsaro.opal.javaprobe.setupModule.SetupModule;
import com.melsaro.opal.javaprobe.utilitiesV5.ExtUIUtilities;
import com.melsaro.opal.javaprobe.utilitiesV5.SetupUtilities;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

/** This class displays a Diagnostics Install Wizard UI. <BR><BR>
 *  This class sets up an interface based on a list of panels. The order of the panels in the list is the order of display.<BR>
 *  Each panel is shown in its own dialog.<BR>
 *  Each dialog is set up for backward/forward/finish/cancel navigation with:
 *  <ul>
 *	 <li>					The backward/forward button display based on the first panel always having backward disabled and the last panel always having forward disabled
 *	 <li>				The backward/forward button enable/disable depending on which panels are enabled
 *	 <li>				The finish button enabled based on the callback due to the certainty of the dialog state.
 *	 <li>				The window close button will be disabled and handled as if the cancel button were pressed.
 *	</ul>
 *  The caller class should implement the methods in the signature of IInstallWizardUICaller.<BR>  
 *  The user of this class has the responsibility to create all the required panels and pass them as InstallWizardUIPanels to this class.<BR>
 *  
 */
public class InstallWizardUI {
	
	// Nav button names

	private final String[] navButtonOptions;

	/**
	 * Passed to getExitPanel alongside navButtonOptions; it has no entries.
	 */
	private final String[] navButtonIcons = new String[0];
	
	// enums and objects
	public static final int BACK_BUTTON = 0;
	/**
	 * These indexes follow the order of navButtonOptions and are used both as positions in each
	 * dialog's navButtons and as the values NavListen switches on.
	 */
	public static final int NEXT_BUTTON = 1;
	public static final int FINISH_BUTTON = 2;
	public static final int CANCEL_BUTTON = 3;
	public static final int HELP_BUTTON = 4;
	/**
	 * A single listener serves the buttons of every dialog; it works because it acts on
	 * activeWizardDialog rather than on the dialog whose button was clicked.
	 */
	public NavListen navListener = new NavListen();
	
	public static final boolean PANEL_ON = true;
	public static final boolean PANEL_OFF = false;
	
	// fields
	public int activeWizardDialog = -1;
	/**
	 * Both arrays are created in initWizardUIDialogs with one slot per registered panel and stay
	 * null until then, so navigation and status methods need that call first.
	 */
	public InstallWizardUIDialog[] wizardDialogs = null;
	boolean[] wizardDialogEnabled = null;
	IInstallWizardUICaller wizardCaller = null;
	JFrame parentFrame = null;
	/**
	 * Set to this in initWizardUIDialogs; the close listeners and NavListen reach
	 * exitRequestedByButtonClick through it.
	 */
	InstallWizardUI myInstance = null;
    /**
     * Optional; when set, it receives progress notes during registration and init, and
     * initWizardUIDialogs waits on it before showing a dialog.
     */
    Object initMonitor;	
    /**
     * When false, the exit thread skips wizardCaller.beforeExit; it is cleared by -skipBeforeExit
     * or by a confirmed cancel.
     */
    boolean doBeforeExit = true;
    
    private final IResourceManager resourceManager;

    // constructors
    public InstallWizardUI(IResourceManager resourceManager) {
    	parentFrame = ExtUIUtilities.getFrame(true, "not used", "logo.gif");

    	this.resourceManager = resourceManager;

        // The resource lookups happen once here, and the label order must match BACK_BUTTON
        // through HELP_BUTTON because clicks are mapped back to an index through this array.
        navButtonOptions = new String[]{resourceManager.getString("btn_back"), resourceManager.getString("btn_next"),
                resourceManager.getString("btn_finish"), resourceManager.getString("btn_cancel"),
                resourceManager.getString("btn_help")};
    }

  	public InstallWizardUI(String[] args, IResourceManager resourceManager) {
  		this(resourceManager);
  		// The flag is matched case-insensitively at any position, and all other arguments are
  		// ignored.
  		for (int i=0; i<args.length; i++) {
  			if (args[i].equalsIgnoreCase("-skipBeforeExit")) {
  				doBeforeExit = false;
  			}
  		}
  	}
  	
  	public void setInitMonitor(Object theMonitor) {
  		initMonitor = theMonitor;
  	}
  	
	/**
	 * Holds what is registered for one panel until initWizardUIDialogs turns it into a dialog.
	 */
	private class WizardDialogObject
	{
	    String[] descripLines;
	    String dialogTitle;
	    String panelTitle;
	    InstallWizardUIPanel wizardPanel;
	}
	
	/**
	 * The list order is the display order, and it is copied to wizardDialogObjects when the
	 * dialogs are built.
	 */
	ArrayList<WizardDialogObject> wizardDialogList = new ArrayList<WizardDialogObject>(); 
	WizardDialogObject[] wizardDialogObjects = null; 
	
	/** 	 
	this method registers a panel for a wizard dialog. The dialogs themselves are built later by initWizardUIDialogs
	@param propPrefix		Prefix for .desc, .title and .header resource property names
	@param	wizardPanel		The panel the user created for the dialog
	 */
	public void createWizardUIDialog(String propPrefix, InstallWizardUIPanel wizardPanel) {
	    // The note counts the panel being registered, so the third call reports 3.
	    if (initMonitor != null) {
	        ExtUIUtilities.setMonitorNote(
	                initMonitor, resourceManager.getFormattedString("monitor_note.create",
                                new String[]{String.valueOf(wizardDialogList.size()+1)})); 
	    }
	    final WizardDialogObject wizDO = new WizardDialogObject();
	    final String descr = resourceManager.getString(propPrefix + ".desc");
	    if (descr != null) {
	        // Splitting on '-' gives the lines for the notes panel, for example "A-B" becomes two
	        // lines; a null lookup gives one null line instead.
	        wizDO.descripLines = descr.split("-");
	    } else {
	        wizDO.descripLines = new String[]{null};
	    }
	    wizDO.dialogTitle = resourceManager.getString(propPrefix + ".title");
	    wizDO.panelTitle = resourceManager.getString(propPrefix + ".header");
	    wizDO.wizardPanel = wizardPanel;
	    wizardDialogList.add(wizDO);

	}
	/**
	 * Returns false only when an exception escapes the outer block. A failure in the caller's
	 * initWizardUIDialog is shown and the loop moves on, and its boolean result is ignored. A
	 * negative start builds every dialog but shows none.
	 */
	public boolean initWizardUIDialogs(int start, IInstallWizardUICaller wizardCaller, int width, int height) {
		try {
			myInstance = this;
			this.wizardCaller = wizardCaller;
			// This snapshot fixes the dialog count, so panels registered after this call get no
			// dialog.
			wizardDialogObjects = wizardDialogList.toArray(new WizardDialogObject[0]);
			wizardDialogs = new InstallWizardUIDialog[wizardDialogObjects.length];
			wizardDialogEnabled = new boolean[wizardDialogObjects.length];
			for (int i=0; i<wizardDialogObjects.length; i++) {
			    if (initMonitor != null) {
	                ExtUIUtilities.setMonitorNote(
	                        initMonitor, "Initializing Dialog "+(i+1)); 
			    }
				// Every dialog starts enabled; only the start handling below or
				// enableDisableDialog turns one off.
				wizardDialogs[i] = getInstallWizardUIDialog(width, height, wizardDialogObjects[i]);
				wizardDialogs[i].setResizable(false);
				wizardDialogEnabled[i] = true;
				SetupUtilities.logMessage(resourceManager.getString("log_init"),
						resourceManager.getFormattedString("log_init.dialog", new String[]{wizardDialogObjects[i].panelTitle}));
				// The window close button is routed to the cancel path.
				setCloseListener(wizardDialogs[i]);
				try {
				    wizardCaller.initWizardUIDialog(wizardDialogs[i],i);
				} catch (Exception e) {
	                // The monitor is closed before the error dialog is shown, and later iterations
	                // still call setMonitorNote on it.
	                ExtUIUtilities.closeMonitor(initMonitor);
				    e.printStackTrace();
		            SetupUtilities.displayOkMessage(
		                    resourceManager.getFormattedString("dialog.wizard.init.error.message.2param",
		                            new String[]{wizardDialogObjects[i].panelTitle, e.toString()}),
	                        resourceManager.getString("dialog.wizard.init.error.title"), JOptionPane.ERROR_MESSAGE);
				}
			}
		    if (initMonitor != null) {
		        ExtUIUtilities.setMonitorNote(initMonitor, resourceManager.getString("monitor_note.reading")); 
		    }
	        // If waitOnMonitor returns false, the process ends with status 0 before any wizard
	        // dialog is shown.
	        if ((initMonitor!=null) && ExtUIUtilities.waitOnMonitor(initMonitor)==false) {
					System.exit(0);
	        }
			if (start >= 0) {
				// Dialogs before start are run through the dialog's own init and exit methods, not
				// the caller's, and then disabled so back navigation, progress and save all skip
				// them. For start 2, dialogs 0 and 1 are disabled and dialog 2 opens with Back
				// off.
				for (int i=0; i<start; i++) {
					wizardDialogs[i].initWizardUIDialog();
					wizardDialogs[i].exitWizardUIDialog();
					wizardDialogEnabled[i] = false;
				}
				setActiveDialog(start);
			}
			return true;
		}
		catch (Exception e) {
		    e.printStackTrace();
            SetupUtilities.displayOkMessage(
                    resourceManager.getFormattedString("dialog.wizard.init.error.message.1param",
                            new String[]{e.toString()}),
                    resourceManager.getString("dialog.wizard.init.error.title"),
                                    JOptionPane.ERROR_MESSAGE);
		}
		return false;
	}
	
	/**
	 * The master panel stacks five grid rows: header, caller group panel, notes, buttons and
	 * status. Only the group panel row has a vertical weight of 1.0, so it takes any extra height.
	 */
	public InstallWizardUIDialog getInstallWizardUIDialog(int width, int height, WizardDialogObject wizardDialogObject)
	{
	    final InstallWizardUIDialog newWizardDialog = InstallWizardUIDialog.getInstallWizardUIDialog(parentFrame, wizardDialogObject.dialogTitle,false);
	    newWizardDialog.setLayout(new BorderLayout());
		JPanel masterPanel = ExtUIUtilities.getMasterPanel();
        
	    // add the header
	    int row=0;
	    GridBagConstraints itemConstraints = new GridBagConstraints(
                0, row++,
                1, 1,
                1.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(0,0,0,0),
                0,0);
		masterPanel.add(ExtUIUtilities.getHeaderPanel(resourceManager), itemConstraints);
	
		// add the group panel for the caller
		newWizardDialog.callerGroupPanel = ExtUIUtilities.getGroupPanel(wizardDialogObject.panelTitle, false);
		newWizardDialog.callerGroupPanel.setLayout(new BorderLayout());
        // The caller's panel is wrapped in a scroll pane built with the width and height given to
        // initWizardUIDialogs.
        JScrollPane callerPanelScroller = ExtUIUtilities.attachScrollPane
        (
                wizardDialogObject.wizardPanel, width, height
        );
		newWizardDialog.callerGroupPanel.add(callerPanelScroller, BorderLayout.CENTER);
	
        itemConstraints = new GridBagConstraints(
                0, row++,
                1, 1,
                1.0, 1.0,
                GridBagConstraints.WEST,
                GridBagConstraints.BOTH,
                new Insets(0,0,0,0),
                0,0);
		masterPanel.add(newWizardDialog.callerGroupPanel, itemConstraints);
		// The dialog keeps its panel and title; _saveWizardDialogs later uses
		// callerGroupPanelTitle in its log and error messages.
		newWizardDialog.attachedInstallWizardUIPanel = wizardDialogObject.wizardPanel;
		newWizardDialog.callerGroupPanelTitle = wizardDialogObject.panelTitle;
		
		// add the notes
		itemConstraints = new GridBagConstraints(
                0, row++,
                1, 1,
                1.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(0,0,0,0),
                0,0);
		masterPanel.add(ExtUIUtilities.getNotesPanel(resourceManager, wizardDialogObject.descripLines), itemConstraints);
	
		// save the buttons
		ArrayList<JButton> myButtonList = new ArrayList<JButton>();
		// getExitPanel fills myButtonList, and the button constants index into the resulting
		// array.
		ExtUIUtilities.getExitPanel(masterPanel, myButtonList, 0, row++, navButtonOptions, navButtonIcons, navListener);
		newWizardDialog.navButtons = myButtonList.toArray(new JButton[0]);
		// Only the button is hidden; NavListen still handles the help index.
		newWizardDialog.navButtons[HELP_BUTTON].setVisible(false);
	
		// save the status label and add to the GUI 
		itemConstraints = new GridBagConstraints(
			    0, row++,
			    0, 0,
			    1.0, 0.0,
			    GridBagConstraints.WEST,
			    GridBagConstraints.HORIZONTAL,
			    new Insets(0,0,0,0),
			    0,0);
		// The status text starts as the current date; element 0 is the label kept for
		// writeStatusLabel and element 1 is the component placed in the grid.
		ArrayList<JComponent> statusComponentList = ExtUIUtilities.getStatusPanel(new Date().toString());
		masterPanel.add(statusComponentList.get(1),itemConstraints);
		newWizardDialog.statusLabel = (JLabel)statusComponentList.get(0);
	
		// display the dialog contents and return the dialog
		ExtUIUtilities.displayFrameLater(newWizardDialog, masterPanel);
		return newWizardDialog;
	}
	/**
	 * The caller's enter callback runs before the dialog is shown, and the new dialog takes the
	 * old one's screen position. Back is enabled if any enabled dialog lies before this one. Next
	 * needs hasDefaults and a later enabled dialog, while Finish needs hasDefaults and no later
	 * one. The caller's exit callback is then asked as a probe, and a false result turns Finish
	 * off unless the probe aggregator is enabled. A false hasDefaults always leaves Finish off.
	 */
	public void setActiveDialog(int num) throws Exception {
		Point location = null;
		if (activeWizardDialog >= 0) {
			wizardDialogs[activeWizardDialog].setVisible(false);
			location = wizardDialogs[activeWizardDialog].getLocation();
		}
		boolean hasDefaults = wizardCaller.enterWizardUIDialog(wizardDialogs[num], num);
		wizardDialogs[num].setVisible(true);
		activeWizardDialog = num;
		if (location != null) {wizardDialogs[activeWizardDialog].setLocation(location);}
		JButton[] navButtonsForDialog = wizardDialogs[activeWizardDialog].navButtons;
		navButtonsForDialog[BACK_BUTTON].setEnabled(nextPrev() >=0);
		int nextPageIndex = nextNext();
		navButtonsForDialog[NEXT_BUTTON].setEnabled(hasDefaults && (nextPageIndex >= 0));
		navButtonsForDialog[FINISH_BUTTON].setEnabled(hasDefaults && (nextPageIndex < 0));
		boolean mayExit = wizardCaller.exitWizardUIDialog(wizardDialogs[num], num);

        if (((mayExit==false) && SetupModule.probeAggregatorEnabled==false) || hasDefaults==false) {
		    navButtonsForDialog[FINISH_BUTTON].setEnabled(false);
        }
	}
	
	/**
	 * This only sets the flag; buttons and progress change the next time setActiveDialog,
	 * setNavigationEnabled or calcProgress runs, and disabled dialogs are skipped when saving.
	 */
	public void enableDisableDialog(int num, boolean enabled) {
	    wizardDialogEnabled[num] = enabled;
	}
	
	/**
	 * Writes to the active dialog's label, so a dialog must already be active.
	 */
	public void writeStatusLabel(boolean isNormal, String message) {
		ExtUIUtilities.writeStatusLabel(isNormal, message, 
				wizardDialogs[activeWizardDialog].statusLabel);
	}
    
	public void writeStatusLabel(boolean isNormal, int num, String message) {
		ExtUIUtilities.writeStatusLabel(isNormal, message, wizardDialogs[num].statusLabel);
	}
	
	/**
	 * Next also needs a later enabled dialog, Finish follows b wherever the dialog sits, and Back
	 * is left unchanged.
	 */
	public void setNavigationEnabled(boolean b) {
		JButton[] buttons = wizardDialogs[activeWizardDialog].navButtons;
		boolean next = b && (nextNext() >= 0);
		buttons[NEXT_BUTTON].setEnabled(next);
		buttons[FINISH_BUTTON].setEnabled(b);
	}
	
        /**
         * Scans downward from the active dialog for the nearest enabled one and expects
         * activeWizardDialog to be 0 or more. With flags [T,F,F,T] and active 3 it checks 2, then
         * 1, then returns 0; with all earlier dialogs disabled it returns -1.
         */
        public int nextPrev() {
    		int nextPos = activeWizardDialog;
    		if (nextPos == 0) return -1;
    		while (true) {
    			nextPos--;
    			if ((nextPos >= 0) && wizardDialogEnabled[nextPos]) return nextPos;
    			if (nextPos == 0) return -1;
    		}
        }
        
        /**
         * Scans upward for the nearest enabled dialog. With flags [T,T,F,F] and active 1 it checks
         * 2 and then 3, which is the last, and returns -1.
         */
        public int nextNext() {
        	int nextPos = activeWizardDialog;
        	if (nextPos == wizardDialogs.length - 1) return -1;
        	while (true) {
        		nextPos++;
        		if ((nextPos <= wizardDialogs.length-1) && wizardDialogEnabled[nextPos]) return nextPos;
        		if (nextPos == wizardDialogs.length - 1) return -1;
        	}
        }

    public class NavListen implements ActionListener {

        public void actionPerformed(ActionEvent ae) {
            try {
                // The action command is the button label, so it is looked up in navButtonOptions
                // to get the index.
                int index = SetupUtilities.getIndexFromSelection(ae.getActionCommand(), navButtonOptions);	
                switch (index) {
                    case BACK_BUTTON:
                    	int nextPos = nextPrev();
                    	if (nextPos >= 0) {setActiveDialog(nextPos);}
                    	calcProgress();
                        break;
                    case NEXT_BUTTON: // next
						// Leaving through Next requires the caller's exit callback to accept the
						// current dialog; otherwise the user stays and the status label shows the
						// invalid-option message.
						if ((activeWizardDialog < 0) || (wizardCaller.exitWizardUIDialog(wizardDialogs[activeWizardDialog], activeWizardDialog))) {
						    nextPos = nextNext();
	                    	if (nextPos >= 0) {setActiveDialog(nextPos);}
	                    	calcProgress();
						} else {
							ExtUIUtilities.writeStatusLabel(false, resourceManager.getString("dialog.invalid_option.message"), 
									wizardDialogs[activeWizardDialog].statusLabel);
						}
                        break;
                    case FINISH_BUTTON: // finish
                    	// Finish saves and Cancel confirms, both through
                    	// exitRequestedByButtonClick.
                    	myInstance.exitRequestedByButtonClick(true);
                        break;
                    case CANCEL_BUTTON: // cancel
                    	myInstance.exitRequestedByButtonClick(false);
                        break;
                    case HELP_BUTTON: // help
        		        SetupUtilities.displayOkMessageNoLog("Sorry, can't help you", "Sorry, can't help you", JOptionPane.INFORMATION_MESSAGE);
                        break;
                }
            }
	    catch (Exception e) {
	        // A failure partway through leaves whatever dialog and button state was reached, and
	        // the error is only reported.
	        e.printStackTrace();
            SetupUtilities.displayOkMessage(resourceManager.getString("dialog.wizard.navigation.error.message") + e.toString(),
                    resourceManager.getString("dialog.wizard.navigation.error.title"), JOptionPane.ERROR_MESSAGE);
	    }
        }

    }
    
    /**
     * calcProgress already writes the label, and this then writes the same text again from the
     * fresh counts.
     */
    public void refreshStatus() {
			calcProgress();
			if (activeCount == activeDoneCount) {
				writeStatusLabel(false, resourceManager.getString("status.label.last"));
			} else {
				writeStatusLabel(true, resourceManager.getFormattedString("status.label.postion",
                        new String[]{String.valueOf(activeDoneCount), String.valueOf(activeCount)}));
			}    	
    }
    /**
     * Both counts are recomputed from scratch by each calcProgress call.
     */
    int activeCount = 0;
    int activeDoneCount = 0;
    /**
     * activeCount counts the enabled dialogs, and activeDoneCount counts the enabled dialogs up to
     * and including the active one. With flags [F,T,T,T] and active 2 the counts are 3 and 2,
     * giving a position of 2 of 3. When they are equal, the active dialog is the last enabled one,
     * so the exit callback is probed and Finish may be turned on here but never off.
     */
    public void calcProgress() {
        activeCount = 0;
        activeDoneCount = 0;
		boolean haveFound = false;
		for (int i=0; i<wizardDialogs.length; i++) {
		    if (wizardDialogEnabled[i]) {
		        activeCount++;
		        if (haveFound == false) activeDoneCount++;
				if (i == activeWizardDialog) haveFound = true;
		    }
		}
		if (activeCount == activeDoneCount) {
			writeStatusLabel(false, resourceManager.getString("status.label.last"));
			JButton[] tempNavButtonsForDialog = wizardDialogs[activeWizardDialog].navButtons;
            boolean mayExit = wizardCaller.exitWizardUIDialog(wizardDialogs[activeWizardDialog], activeWizardDialog);
	        if ((mayExit==true) && (SetupModule.probeAggregatorEnabled==false))  {
        		tempNavButtonsForDialog[FINISH_BUTTON].setEnabled(true);
	        }
		} else {
			writeStatusLabel(true, resourceManager.getFormattedString("status.label.postion",
                    new String[]{String.valueOf(activeDoneCount), String.valueOf(activeCount)}));
		}
    }
    /**
     * Set true after a successful save or a confirmed cancel.
     */
    public boolean canExit = false;
    public void setCanExit(boolean trueFalse){ canExit = trueFalse; }

	public void exitRequestedByButtonClick(boolean isSave)
	throws Exception
	{
	    // always hide it in order to display the confirmation dialog
	    wizardDialogs[activeWizardDialog].setVisible(false);
	    
	    // The dialog is shown again only when the exit did not go ahead.
	    if( !_exitRequestedByButtonClick(isSave) )
	    {
	        wizardDialogs[activeWizardDialog].setVisible(true);
	    }
	}
	
	/**
	 * On cancel, only option 0 of the confirmation dialog continues, and doBeforeExit is cleared
	 * so beforeExit is not called. On finish, every save step must succeed. Either way this
	 * returns true right after starting the exit thread.
	 */
	public boolean _exitRequestedByButtonClick(boolean isSave)
	throws Exception
	{
	    if (isSave == false) {
    		int option = ExtUIUtilities.getConfirmDialog(resourceManager.getString("prompt.exit.message"),
                    resourceManager.getString("prompt.exit.title"));
    		if (option != 0) return false;
    		if (cancelWizardDialogs() == false) return false;
    		setCanExit(true);
    		doBeforeExit = false;
	    } else {
			if (saveWizardDialogs() == false) return false;
		}
		// beforeExit and System.exit run on a new thread, so this method returns before the
		// process ends and the hidden dialog stays hidden.
		new Thread()
		{
		    public void run()
		    {
		        if( doBeforeExit )
		        {
		            wizardCaller.beforeExit();
		        }
		        
		        System.exit(0);
		    }
		}
		.start();
		
		return true;
	}

	/**
	 * Never returns; each loop sleeps one second and ignores any exception from sleep.
	 */
	public void waitForever() {
		while (true) {
			try{ Thread.sleep(1000); }catch (Exception e){}	
		}
	}
	/**
	 * Any exception from the save steps becomes an error dialog and a false result.
	 */
	public boolean saveWizardDialogs(){
        try {
            return _saveWizardDialogs();
		}
		catch (Exception e) {
            SetupUtilities.displayOkMessage(
                    resourceManager.getFormattedString("dialog.wizard.save.error.message", new String[]{e.toString()}),
                    resourceManager.getString("dialog.wizard.save.error.title"),
                    JOptionPane.ERROR_MESSAGE);
		}
		return false;
	}
	
	/**
	 * Every dialog's title is logged, but only enabled dialogs are saved, and the first false
	 * result stops the loop with an error. The main part is saved only after all dialogs succeed.
	 */
	public boolean _saveWizardDialogs() throws Exception {
		for (int i=0; i<wizardDialogs.length; i++) {
    		SetupUtilities.logMessage(resourceManager.getString("dialog.wizard.save.heading"),
					resourceManager.getFormattedString("dialog.wizard.save.log.message",
                            new String[]{wizardDialogs[i].callerGroupPanelTitle}));
			if (wizardDialogEnabled[i]) {
				if (wizardCaller.saveWizardUIDialog(wizardDialogs[i], i) == false) {
                    SetupUtilities.displayOkMessage(
                            resourceManager.getFormattedString("dialog.wizard.save.error.message",
                                    new String[]{wizardDialogs[i].callerGroupPanelTitle}),
                            resourceManager.getString("dialog.wizard.save.error.title"), JOptionPane.ERROR_MESSAGE);
					return false;
				}
			}
		}
		if (wizardCaller.saveWizardMainPart() == false) {
            SetupUtilities.displayOkMessage(
                    resourceManager.getString("dialog.wizard.save.error.cannot_save"),
                    resourceManager.getString("dialog.wizard.save.error.title"),
                    JOptionPane.ERROR_MESSAGE);
            return false;
		}
        // A failure while logging also aborts the save, and canExit stays unchanged.
        try{
            SetupUtilities.logMessage(resourceManager.getString("dialog.wizard.save.heading"), 
                    resourceManager.getString("dialog.wizard.save.thread.message"));
        }catch(Exception e){
            SetupUtilities.displayOkMessage(
                    resourceManager.getFormattedString("dialog.wizard.save.thread.error.message",
                            new String[]{e.toString(), SetupUtilities.getStackTrace(e)}),
                    resourceManager.getString("dialog.wizard.save.error.title"),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        setCanExit(true);
		return true;
	}

	/**
	 * Always true, so a cancel goes ahead whenever the user confirms it.
	 */
	public boolean cancelWizardDialogs() throws Exception {
		return true;
	}
	
	/**
	 * DO_NOTHING_ON_CLOSE keeps the window open so that closing it goes through the cancel
	 * confirmation instead.
	 */
	public void setCloseListener(JDialog  TheDialog) {
		TheDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		TheDialog.addWindowListener(new WindowAdapter () {
			public void windowClosing(WindowEvent e) { 
				try {
					myInstance.exitRequestedByButtonClick(false);
				} catch (Exception ef) {
		            SetupUtilities.displayOkMessage(
		                    resourceManager.getFormattedString("dialog.close_listener.message",
                                    new String[]{ef.toString()}),
                            resourceManager.getString("dialog.close_listener.title"),
		                    JOptionPane.ERROR_MESSAGE);

				}				
				} 
			}
		);
	}
	/**
	 * Same close handling as the JDialog version above, applied to a JFrame.
	 */
	public void setCloseListener(JFrame  TheDialog) {
		TheDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		TheDialog.addWindowListener(new WindowAdapter () {
			public void windowClosing(WindowEvent e) { 
				try {
					myInstance.exitRequestedByButtonClick(false);
				} catch (Exception ef) {
		            SetupUtilities.displayOkMessage(
		                    resourceManager.getFormattedString("dialog.close_listener.message",
                                    new String[]{ef.toString()}),
		                    resourceManager.getString("dialog.close_listener.title"),
		                    JOptionPane.ERROR_MESSAGE);

				}				
				} 
			}
		);
	}
	
}
