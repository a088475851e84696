package com.melsaro.opal.javaprobe.utilitiesV5.ui;

import java.awt.Frame;

import javax.swing.JFrame;

/**
 * Window that forwards each wizard step (init, enter, exit, save, cancel) to one attached panel.
 * The panel's boolean result reports whether the data is valid (true) or wrong (false).
 */
public class InstallWizardUIDialog extends JFrame {

  /**
   * This must be set before any step method runs. Each step method dereferences it without a
   * check, so a null value throws NullPointerException.
   */
  public InstallWizardUIPanel attachedInstallWizardUIPanel = null;
  public javax.swing.JButton[] navButtons;
  public javax.swing.JLabel statusLabel;
  public javax.swing.JPanel callerGroupPanel;
  public String callerGroupPanelTitle;

  public InstallWizardUIDialog(Frame owner) {
    this.setIconImage(
        com.melsaro.opal.javaprobe.utilitiesV5.ExtUIUtilities.getImageIcon("logo.gif").getImage());
  }

  /**
   * Calls the panel's exitWizardUIPanel<br/>
   *
   * @return a boolean value[true-valid|false-wrong data]
   */
  public boolean exitWizardUIDialog() {
    return (attachedInstallWizardUIPanel.exitWizardUIPanel());
  }

  /**
   * Places the actions for entering the panel.<br/>
   *
   * @return a boolean value[true-valid|false-wrong data]
   * @throws Exception non specific exception
   */
  public boolean enterWizardUIDialog() throws Exception {
    return attachedInstallWizardUIPanel.enterWizardUIPanel();
  }

  public boolean initWizardUIDialog() throws Exception {

    // Passes this dialog so the panel can reach its public fields, such as navButtons, statusLabel
    // and callerGroupPanel.
    return (attachedInstallWizardUIPanel.initWizardUIPanel(this));
  }

  /**
   * @return a boolean value[true-valid|false-wrong data]
   * @throws Exception non specific exception
   */
  public boolean saveWizardUIDialog() throws Exception {
    return attachedInstallWizardUIPanel.saveWizardUIPanel();
  }

  /**
   * @return a boolean value[true-valid|false-wrong data]
   */
  public boolean cancelWizardUIDialog() throws Exception {
    return (attachedInstallWizardUIPanel.cancelWizardUIPanel());
  }

  /**
   * changes the dialog title<br/>
   *
   * @param Title The dialog title string
   */
  public void changeDialogTitle(String Title) {
    this.setTitle(Title);
  }

  /**
   * changes the caller panel Title<br/>
   * using repaint method<br/>
   *
   * @param Title The callerpanel title
   */
  public void changeCallerPanelTitle(String Title) {

    // Works on callerGroupPanel, so that field must be assigned before the title is changed.
    com.melsaro.opal.javaprobe.utilitiesV5.ExtUIUtilities.changePanelTitleWithRepaint(
        callerGroupPanel, Title);
  }

  /**
   * Convenient way to initialize a default install wizard dialog<br/>
   *
   * @return the default install wizard dialog
   */
  public static InstallWizardUIDialog getInstallWizardUIDialog(
      JFrame parentFrame, String Title, boolean isModal) {
    // The parent frame is passed as the constructor's owner argument.
    InstallWizardUIDialog MyDialog = new InstallWizardUIDialog(parentFrame);
    MyDialog.setTitle(Title);

    return MyDialog;
  }
}
