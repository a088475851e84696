package com.melsaro.diagnostics.client.gui.swing.table.picker;

import javax.swing.DefaultListModel;

/**
 * Information for populating a ColumnPickerPanel.
 */
public interface ColumnPickerModel
{

  /**
   * Returns the list model for visible objects.
   */
  DefaultListModel getVisibleModel();

  /**
   * Sets the list model for visible objects.
   */
  void setVisibleModel(DefaultListModel model);

  /**
   * Returns the list model for hidden objects.
   */
  DefaultListModel getHiddenModel();

  /**
   * Sets the list model for hidden objects.
   */
  void setHiddenModel(DefaultListModel model);

  /**
   * Move a column up in the visible columns list.
   */
  void moveVisibleObjectUp(Object object);

  /**
   * Move a column down in the visible columns list.
   */
  void moveVisibleObjectDown(Object object);

  /**
   * Make a column visible.
   */
  void makeObjectVisible(Object object);

  /**
   * Make a column hidden.
   */
  void makeObjectHidden(Object object);

  /**
   * Adds a ColumnPickerModelListener.
   */
  void addColumnPickerModelListener(ColumnPickerModelListener l);

  /**
   * Removes a ColumnPickerModelListener.
   */
  void removeColumnPickerModelListener(ColumnPickerModelListener l);
}
