/*
 * Default implementation of both wizard caller interfaces, where each UI and console callback
 * forwards to the same-named method on the dialog it is given and returns that result, while the
 * three wizard-level hooks do nothing and return true. The stateMachineWizardItem argument is
 * never read here, so a subclass that needs step-specific behaviour must override the matching
 * callback.
 */
package com.melsaro.opal.javaprobe.utilitiesV5;

import com.melsaro.opal.javaprobe.utilitiesV5.console.IInstallWizardConsoleCaller;
import com.melsaro.opal.javaprobe.utilitiesV5.console.InstallWizardConsoleDialog;
import com.melsaro.opal.javaprobe.utilitiesV5.ui.IInstallWizardUICaller;
import com.melsaro.opal.javaprobe.utilitiesV5.ui.InstallWizardUIDialog;

public class BaseInstallWizardCaller implements IInstallWizardUICaller, IInstallWizardConsoleCaller
{
	
	/**
	 * The result comes only from the dialog; the wizard item number plays no part in it.
	 */
	public boolean exitWizardUIDialog(InstallWizardUIDialog wizardDialog, 
									  int  stateMachineWizardItem)
	{
		return wizardDialog.exitWizardUIDialog();
	}
	
	public boolean enterWizardUIDialog(InstallWizardUIDialog wizardDialog, 
									   int  stateMachineWizardItem)
			throws Exception
	{
		return wizardDialog.enterWizardUIDialog();
	}
	
	public boolean initWizardUIDialog(InstallWizardUIDialog wizardDialog,
									  int              stateMachineWizardItem)
			throws Exception
	{
		return wizardDialog.initWizardUIDialog();
	}


	public boolean saveWizardUIDialog(InstallWizardUIDialog wizardDialog,
									  int			stateMachineWizardItem)
			throws Exception
	{
		return wizardDialog.saveWizardUIDialog();
	}

	
	public boolean cancelWizardUIDialog(InstallWizardUIDialog wizardDialog,
										int			  stateMachineWizardItem)
			throws Exception
	{
		return wizardDialog.cancelWizardUIDialog();
	}


	
	/**
	 * The console enter and exit callbacks pass through the int the dialog returns, while the
	 * other callbacks pass through a boolean.
	 */
	public int exitWizardConsoleDialog(InstallWizardConsoleDialog wizardDialog,
										int						  stateMachineWizardItem)
			throws Exception
	{
		return wizardDialog.exitWizardConsoleDialog();
	}

	
	public int enterWizardConsoleDialog(InstallWizardConsoleDialog wizardDialog,
										int						  stateMachineWizardItem)
			throws Exception
	{
		return wizardDialog.enterWizardConsoleDialog();
	}


	public boolean initWizardConsoleDialog(InstallWizardConsoleDialog wizardDialog,
										int						  stateMachineWizardItem)
		throws Exception
	{
		return wizardDialog.initWizardConsoleDialog();
	}



	public boolean saveWizardConsoleDialog(InstallWizardConsoleDialog wizardDialog,
			  							   int						  stateMachineWizardItem)
			throws Exception
	{
		return wizardDialog.saveWizardConsoleDialog();
	}

	
	public boolean cancelWizardConsoleDialog(InstallWizardConsoleDialog wizardDialog,
											 int						stateMachineWizardItem)
			throws Exception
	{
		return wizardDialog.cancelWizardConsoleDialog();
	}
	
	
	/**
	 * Saves nothing and always returns true, so this default never stops the wizard's save step.
	 */
	public boolean saveWizardMainPart() 
			throws Exception
	{
		return true;
	}
	
	
	public boolean cancelWizard() 
			throws Exception
	{
		return true;
	}

	/**
	 * Unlike the other hooks, this one declares no checked exception; it returns true with no side
	 * effect.
	 */
	public boolean beforeExit()
	{
		return true;
	}

}
