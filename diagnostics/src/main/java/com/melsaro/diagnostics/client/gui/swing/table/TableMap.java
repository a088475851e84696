package com.melsaro.diagnostics.client.gui.swing.table;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * A TableMap provides a mechanism to modify data coming into and out of a table model. This is useful if you expect the
 * user to process data from one column and display it in another. It implements the <code>TableModel</code> interface
 * so that it can receive messages from the <code>JTable</code> and other of the listeners you have set up. Similarly,
 * you can listen to the model for changes and pass these along as appropriate.
 */
public class TableMap extends AbstractTableModel implements TableModelListener
{
  /**
   * The underlying table model to which all the other methods will be deferred.
   */
  protected TableModel model;

  /**
   * The class returned by the underlying model or <code>Object</code> if this TableMap is empty.
   */
  public Class getColumnClass(int aColumn)
  {
    // Every query below falls back to an empty-table answer while no model is set.
    return (model == null) ? Object.class : model.getColumnClass(aColumn);
  }

  /**
   * The column count returned by the underlying model or 0 if empty.
   */
  public int getColumnCount()
  {
    return (model == null) ? 0 : model.getColumnCount();
  }

  /**
   * The column name returned by the underlying model or the empty String if empty.
   */
  public String getColumnName(int aColumn)
  {
    return (model == null) ? "" : model.getColumnName(aColumn);
  }

  /**
   * Return the underlying <code>TableModel</code>.
   */
  public TableModel getModel()
  {
    return model;
  }

  /**
   * The row count returned by the underlying model or 0 if empty.
   */
  public int getRowCount()
  {
    return (model == null) ? 0 : model.getRowCount();
  }

  /**
   * The data element returned by the underlying model or <code>null</code> if empty.
   */
  public Object getValueAt(int aRow, int aColumn)
  {
    return (model == null) ? null : model.getValueAt(aRow, aColumn);
  }

  /**
   * Returns the value returned by the underlying model or <code>false</code> if empty.
   */
  public boolean isCellEditable(int row, int column)
  {
    return (model == null) ? false : model.isCellEditable(row, column);
  }

  /**
   * Set the underlying tablemodel.
   *
   * @param model TableModel
   */
  public void setModel(TableModel model)
  {
    // Detach from the previous model first so its events stop reaching this map's listeners.
    if (null != this.model)
    {
      this.model.removeTableModelListener(this);
    }
    this.model = model;
    if (null != model)
    {
      model.addTableModelListener(this);
    }
    // Fired even when the same or a null model is set, since the column set may have changed.
    fireTableStructureChanged();
  }

  /**
   * Sets the value at a specific row and column.
   */
  public void setValueAt(Object aValue, int aRow, int aColumn)
  {
    // With no model, edits are silently dropped.
    if (model != null)
    {
      model.setValueAt(aValue, aRow, aColumn);
    }
  }

  /**
   * Forward events to listeners to the <code>TableMap</code>. We can manipulate here if we wish.
   */
  public void tableChanged(TableModelEvent e)
  {
    // Events are passed through unchanged, so their source is the underlying model's event.
    fireTableChanged(e);
  }
}
