package com.melsaro.opal.javaprobe.utilitiesV5.ui;

/** This interface is used to set up an interface for callers of the InstallWizardUI class.<BR><BR>
 *  The methods in this interface will contain all the logic of the wizard, and will be called back for each step
 *	of the navigation.<BR>
 *  First the instance will call the initWizardUIDialog callback to initialize each dialog.<BR>
 *  Then the active dialog will be called with enterWizardUIDialog and presented using the InstallWizardUIDialog.setVisible() method.<BR> 
 *  Then, based on the user behaviour, the exitWizardUIDialog and enterWizardUIDialog methods will be called.<BR>
 *  Then, when the finish button is clicked, the instance will call the saveWizardUIDialog callback for each enabled dialog.<BR>
 *  
 */
public interface IInstallWizardUICaller {

	/**  This callback method is called when the user leaves the dialog with the next button, and to decide whether finishing is allowed <BR>
	 * @param WizardUIDialog		The dialog being refreshed
	 * @param dialogIndex			The dialog's index number (starting with 0)
	 * @return false				If the exit is not allowed
	 */
	public boolean exitWizardUIDialog (InstallWizardUIDialog WizardUIDialog, int dialogIndex);
	
	/**  This callback method is called when the user first enters the dialog or upon returning from another dialog <BR>
	 * @param WizardUIDialog		The dialog being refreshed
	 * @param dialogIndex			The dialog's index number (starting with 0)
	 * @return false				If there are no items defaulted yet. This forces a subsequent navigation to be blocked. 
	 */
	public boolean enterWizardUIDialog(InstallWizardUIDialog WizardUIDialog, int dialogIndex) throws Exception;
	
	/**  This callback method is called once for each dialog when the wizard dialogs are initialized <BR>
	 * @param WizardUIDialog		The dialog being initialized
	 * @param dialogIndex			The dialog's index number (starting with 0)
	 * @return false				If the initialization failed
	 */
	public boolean initWizardUIDialog(InstallWizardUIDialog WizardUIDialog, int dialogIndex) throws Exception;

	/**  This callback method is called when the user exits the dialog after clicking on the save button <BR>
	 * @param WizardUIDialog		The dialog being refreshed
	 * @param dialogIndex			The dialog's index number (starting with 0)
	 * @return false				If the save failed for some reason.
	 */
	public boolean saveWizardUIDialog(InstallWizardUIDialog WizardUIDialog, int dialogIndex) throws Exception;
	
	/**  This callback method is called when the user exits the dialog by clicking on the cancel button <BR>
	 * @param WizardUIDialog		The dialog being refreshed
	 * @param dialogIndex			The dialog's index number (starting with 0)
	 * @return false				If the cancel failed for some reason.
	 */
	public boolean cancelWizardUIDialog(InstallWizardUIDialog WizardUIDialog, int dialogIndex) throws Exception;
	
	/**  This callback method is called right before the wizard terminates the application <BR>
	 * @return false				If the exit failed for some reason.
	 */
	public boolean beforeExit();    

	/**  This callback method is called when a save occurs after saving each dialog in the wizard <BR>
	 * @return true				If the save is successful
	 */
	public boolean saveWizardMainPart() throws Exception;

	/**
	 * Cancels the wizard.
     */
	public boolean cancelWizard() throws Exception;
}
