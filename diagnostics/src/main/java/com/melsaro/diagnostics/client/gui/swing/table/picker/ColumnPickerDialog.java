package com.melsaro.diagnostics.client.gui.swing.table.picker;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.melsaro.diagnostics.client.gui.swing.OkCancelPanel;
import com.melsaro.diagnostics.client.gui.swing.PDialog;
import com.melsaro.diagnostics.client.gui.swing.POptionPane;
import com.melsaro.diagnostics.client.gui.swing.util.SwingEventListenable;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.table.TableColumn;

/**
 * This dialog is used to select columns in a table. Two lists are presented to the user - one for columns that are
 * currently visible (and therefore one can bump up or down), and another for hidden columns. They can be shuttled back
 * and forth between these lists.
 */
public class ColumnPickerDialog extends PDialog implements ActionListener
{

  private final ColumnPickerPanel columnPicker;

  private final SwingEventListenable<ColumnPickerDialogListener> listenable;

  private final JButton okayButton;

  private final JButton cancelButton;

  private final IResourceManager resourceManager;

  private final ComponentListener resizeListener;

  private int minWidth;

  private int minHeight;

  private final ColumnPickerPanel.ColumnChangeListener columnListener;

  private static final String COLUMN_PICKER_TITLE_KEY = "column_picker.title";
  private static final String COLUMN_PICKER_SELECT_ONE_KEY = "column_picker.select_one";

  /**
   * Create a ColumnPickerDialog with a given parent frame and resource manager. Two lists are created - one of visible
   * columns and another for hidden columns.
   *
   * @param owner           The frame which this PDialog belongs to.
   * @param resourceManager contains translations of text to display in the GUI.
   */
  public ColumnPickerDialog(Frame owner, IResourceManager resourceManager)
  {
    super(owner, resourceManager.getString(COLUMN_PICKER_TITLE_KEY), true);
    this.resourceManager = resourceManager;
    this.listenable =
    new SwingEventListenable<ColumnPickerDialogListener>(ColumnPickerDialogListener.class, 0);

    Container contentPane = getContentPane();

    FormLayout contentLayout = new FormLayout("4dlu, fill:pref:grow, 4dlu", "4dlu, fill:pref:grow, 4dlu, min, 4dlu");
    contentPane.setLayout(contentLayout);

    FormLayout mainLayout = new FormLayout("4dlu, fill:pref:grow, 4dlu", "4dlu, fill:pref:grow, 12dlu");
    JPanel mainPanel = new JPanel(mainLayout);
    mainPanel.setBorder(new EtchedBorder(EtchedBorder.LOWERED));

    CellConstraints cc = new CellConstraints();

    this.columnPicker = new ColumnPickerPanel(resourceManager);

    mainPanel.add(columnPicker, cc.xy(2, 2));

    OkCancelPanel buttonPanel = new OkCancelPanel();
    this.okayButton = buttonPanel.getButton(1);
    this.okayButton.addActionListener(this);
    this.cancelButton = buttonPanel.getButton(2);
    this.cancelButton.addActionListener(this);

    contentPane.add(mainPanel, cc.xy(2, 2));
    contentPane.add(buttonPanel, cc.xy(2, 4, CellConstraints.RIGHT, CellConstraints.BOTTOM));

    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    setEscapeHidesDialog();

    columnListener = new ColumnPickerPanel.ColumnChangeListener()
    {
      public void visibleListChanged(int size)
      {
        // OK is enabled only while at least one column is visible.
        okayButton.setEnabled(size > 0);
      }
    };

    columnPicker.addColumnListener(columnListener);

    resizeListener = new ComponentAdapter()
    {
      /**
       * Set the dialog's size upon resizing (only in case the size is too small)
       *
       * @param ce ComponentEvent whose interpretation is to set the size.
       */
      public void componentResized(ComponentEvent ce)
      {
        // The listener removes itself while resizing so the setSize call below does not re-enter
        // this handler.
        removeComponentListener(this);
        // Clamps each dimension up to the packed size recorded in setVisible; a larger size is
        // kept as is.
        ColumnPickerDialog.this.setSize(Math.max(getSize().width, minWidth), Math.max(getSize().height, minHeight));
        addComponentListener(this);
        validate();
        repaint();
      }
    };

    addComponentListener(resizeListener);
  }

  /**
   * Removes listeners and resources associated with this object.
   */
  public void dispose()
  {
    // Undoes the listeners added in the constructor before the window is released.
    removeComponentListener(resizeListener);
    columnPicker.cleanUpListeners();
    super.dispose();
  }

  /**
   * @return The column picker panel containing the two column lists and buttons to transfer between them.
   */
  private ColumnPickerPanel getSelector()
  {
    return columnPicker;
  }

  /**
   * Sets the columns to be displayed in the visible column list. The originals are removed first.
   *
   * @param columns	List of columns to be displayed.
   */
  public void setVisibleColumns(List<? extends TableColumn> columns)
  {
    DefaultListModel listModel = columnPicker.getPickerModel().getVisibleModel();
    // Previous contents are cleared even when the new list is null or empty.
    listModel.clear();
    if (columns != null && columns.size() > 0)
    {
      for (int colInd = 0; colInd < columns.size(); colInd++)
      {
        listModel.addElement(columns.get(colInd));
      }
    }
  }

  /**
   * Gets the columns displayed in the visible column list or null if none.
   *
   * @return List	List of columns to be displayed or null if none.
   */
  public List<? extends TableColumn> getVisibleColumns()
  {
    // Returns null rather than an empty list when no column is visible.
    List<TableColumn> columns = null;
    DefaultListModel listModel = columnPicker.getPickerModel().getVisibleModel();
    if (listModel.size() > 0)
    {
      columns = new ArrayList<TableColumn>();
      for (int colInd = 0; colInd < listModel.getSize(); colInd++)
      {
        columns.add((TableColumn) listModel.get(colInd));
      }
    }

    return columns;
  }

  /**
   * Sets the columns to be displayed in the hidden column list. The originals are removed first.
   *
   * @param columns	List of columns to be displayed.
   */
  public void setHiddenColumns(List<? extends TableColumn> columns)
  {
    DefaultListModel listModel = columnPicker.getPickerModel().getHiddenModel();
    // Previous contents are cleared even when the new list is null or empty.
    listModel.clear();
    if (columns != null && columns.size() > 0)
    {
      for (int colInd = 0; colInd < columns.size(); colInd++)
      {
        listModel.addElement(columns.get(colInd));
      }
    }
  }

  /**
   * Gets the columns displayed in the hidden column list or null if none.
   *
   * @return List	List of columns to be displayed or null if none.
   */
  public List<TableColumn> getHiddenColumns()
  {
    // Returns null rather than an empty list when no column is hidden.
    List<TableColumn> columns = null;
    DefaultListModel listModel = columnPicker.getPickerModel().getHiddenModel();
    if (listModel.size() > 0)
    {
      columns = new ArrayList<TableColumn>();
      for (int colInd = 0; colInd < listModel.getSize(); colInd++)
      {
        columns.add((TableColumn) listModel.get(colInd));
      }
    }

    return columns;
  }

  /**
   * Sets the initial visibility state of this dialog. The size is set for the smallest acceptable size.
   *
   * @param show	Dialog is shown if true or hidden if false.
   */
  public void setVisible(boolean show)
  {
    if (show)
    {
      // pack must run before the size is read, otherwise the minimum would be the previous size.
      pack();
      // The packed size becomes the floor used by the resize listener, so it is captured on every
      // show.
      minWidth = getWidth();
      minHeight = getHeight();
    }
    super.setVisible(show);
  }

  /**
   * Add a listener for events from this dialog.
   *
   * @param l ColumnPickerDialogListener
   */
  public void addTableColumnPickerListener(ColumnPickerDialogListener l)
  {
    listenable.addListener(l);
  }

  /**
   * Remove a listener for events from this dialog.
   *
   * @param l ColumnPickerDialogListener
   */
  public void removeTableColumnPickerListener(ColumnPickerDialogListener l)
  {
    listenable.removeListener(l);
  }

  /**
   * Handle okay and cancel button clicks.
   *
   * @param a_evt ActionEvent generated by a button click.
   */
  public void actionPerformed(ActionEvent a_evt)
  { 
    // Only buttons are registered with this listener, so the cast holds for events it receives.
    JButton actionButton = (JButton) a_evt.getSource();
    if (actionButton == this.okayButton)
    {
      ColumnPickerPanel pselector = getSelector();
      // Rechecks the visible list even though OK is disabled when empty, and shows an error
      // instead of closing.
      if (pselector.getVisibleList().getModel().getSize() > 0)
      {
        listenable.getInputListener().okaySelected();
        // After OK or cancel the buttons stop reaching this dialog, so a second click does
        // nothing.
        cleanupListeners();
      }
      else
      {
          POptionPane.showMessageDialog(this, resourceManager.getString(COLUMN_PICKER_SELECT_ONE_KEY), 
              resourceManager.getString(COLUMN_PICKER_TITLE_KEY), JOptionPane.ERROR_MESSAGE); 
      }
    }
    else if (actionButton == this.cancelButton)
    {
      listenable.getInputListener().cancelSelected();
      cleanupListeners();
    }
  }
  
  private void cleanupListeners()
  {
	okayButton.removeActionListener(this);
    cancelButton.removeActionListener(this);
    columnPicker.removeColumnListener(columnListener);
  }
}
