package com.melsaro.diagnostics.client.gui.swing.table.picker;

/**
 * Interface for listening to column picker dialog events.
 */
public interface ColumnPickerDialogListener
{
  /**
   * Generates an event that the user hit the "okay" button.
   */
  void okaySelected();

  /**
   * Generates an event that the user hit the "cancel" button.
   */
  void cancelSelected();
}
