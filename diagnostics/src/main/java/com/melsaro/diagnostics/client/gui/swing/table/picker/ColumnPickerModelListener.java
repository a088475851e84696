package com.melsaro.diagnostics.client.gui.swing.table.picker;

/**
 * Interface to listen for events originating in the ColumnPickerModel object(s).
 */
public interface ColumnPickerModelListener
{

  /**
   * Invoked when a new selected ColumnPickerModel is selected.
   */
  void selectModelSet(ColumnPickerModelEvent e);

  /**
   * Invoked when the selected ColumnPickerModel is unselected.
   */
  void unselectModelSet(ColumnPickerModelEvent e);

  /**
   * Invoked when the selected ColumnPickerModel's active column is moved up.
   */
  void selectedObjectMovedUp(ColumnPickerModelEvent e);

  /**
   * Invoked when a new selected ColumnPickerModel's active column is moved down.
   */
  void selectedObjectMovedDown(ColumnPickerModelEvent e);

  /**
   * Invoked when a column is moved from the hidden model to the selected model.
   */
  void objectMadeVisible(ColumnPickerModelEvent e);

  /**
   * Invoked when a column is moved from the selected model to the hidden model.
   */
  void objectMadeHidden(ColumnPickerModelEvent e);
}
