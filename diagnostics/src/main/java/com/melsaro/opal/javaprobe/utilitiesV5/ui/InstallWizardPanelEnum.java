package com.melsaro.opal.javaprobe.utilitiesV5.ui;

/**
 * This enum defines the available panels in the install wizard.
 */
public enum InstallWizardPanelEnum {
    /**
     * Constant order defines the ordinal values, so reordering changes any ordinal-based lookup.
     */
    ComponentConfigurePanel,
    ProbeNameGroupPanel,
    DiagComponentConfigServerPanel,
    RumCmConfigServerPanel;
}
