package com.melsaro.opal.javaprobe.utilitiesV5.ui;

import javax.swing.JPanel;

/**
 * Default wizard page whose step methods all return true, so every step is reported as valid
 * unless a subclass overrides it.
 */
public class InstallWizardUIPanel extends JPanel {

  public InstallWizardUIPanel() {

    // Make the default panel always have grid layout
    com.melsaro.opal.javaprobe.utilitiesV5.ExtUIUtilities.applyGrid(this);
  }

  public void createWizardUIPanel(InstallWizardUI wizardUIHandle) {
    // Registers this panel with the given wizard handle under the name "default".
    wizardUIHandle.createWizardUIDialog("default", this);
  }

  /**
   * Place the code to exit the dialog here<br/>
   * This method MUST return a boolean value<br/>
   *
   * @return a boolean value[true-valid|false-wrong data]
   */
  public boolean exitWizardUIPanel() {

    // True reports valid data; an override returns false to report wrong data.
    return true;
  }

  /**
   * Places the actions for entering the panel.<br>
   *
   * @return a boolean value[true-valid|false-wrong data]
   */
  public boolean enterWizardUIPanel() {
    // intialize here all the GUI
    return true;
  }

  /**
   * @param parentDialog a parent handle the InstallWizardUIDialog parent dialog<br>
   * @return a boolean value[true-valid|false-wrong data]
   * @throws Exception a non-specific exception
   */
  public boolean initWizardUIPanel(InstallWizardUIDialog parentDialog) throws Exception {
    // Do any work here before the dialog gets loaded

    return true;
  }

  /**
   * @return a boolean value[true-valid|false-wrong data]
   * @throws Exception a non specific exception
   */
  public boolean saveWizardUIPanel() throws Exception {
    // Do any work here before saving this dialog

    return true;
  }

  /**
   * @return a boolean value[true-valid|false-wrong data]
   */
  public boolean cancelWizardUIPanel() {
    // Do any work here before cancel this dialog

    return true;
  }

  /** Creates a default panel with grid layout. */
  public static InstallWizardUIPanel getInstallWizardUIPanel() {

    InstallWizardUIPanel ThePanel = new InstallWizardUIPanel();

    // The constructor has already applied the grid layout, and this call applies it again to the
    // same panel.
    com.melsaro.opal.javaprobe.utilitiesV5.ExtUIUtilities.applyGrid(ThePanel);

    return ThePanel;
  }
}
