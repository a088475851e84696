package com.melsaro.diagnostics.client.gui.swing;

import com.melsaro.diagnostics.client.gui.swing.table.CheckRenderer;
import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.EventObject;
import java.util.HashSet;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * Table that adds some functionality to JTable: tracking of the selection
 * when rows are inserted or deleted, centering on the selection, tooltips
 * for cell text, check box rendering of boolean cells and a read only cell
 * editor for cells that are not editable.
 */
public class PTable extends JTable {
	private TableModelListener mTableModelListener;
	private boolean mRemoved;
	private ReadOnlyCellEditor mReadOnlyCellEditor;
	private boolean mAutoCenterOnSelection;

	/**
	 * Create an empty PTable with an empty DefaultTableModel and auto
	 * create columns.
	 */
	public PTable() {
		this(null, true);
	}

	/**
	 * Create a PTable with the given TableModel using auto create columns.
	 * @param model TableModel to use for the model.
	 */
	public PTable(TableModel model) {
		this(model, true);
	}

	/**
	 * Create a PTable with the given TableModel and choice of auto create columns.
	 * @param model TableModel to use for the model.
	 * @param autoColumns True if auto create columns should be used, false if not.
	 */
	public PTable(TableModel model, boolean autoColumns) {
		this(model, autoColumns, true);
	}

	/**
	 * Create a PTable with the given TableModel and choice of auto create
	 * columns and whether or not the selection is being tracked by the PTable,
	 * @param model TableModel to use for the model.
	 * @param autoColumns True if auto create columns should be used, false if not.
	 * @param trackModelSelection True if PTable should track the selection of the TableModel, false if it
	 * should not.  If the latter, then the developer is responsible for updating the selection of the PTable
	 * in order for the PTable to be aware of what row is selected.
	 */
	public PTable(TableModel model, boolean autoColumns, boolean trackModelSelection) {
		this(model, autoColumns, trackModelSelection, true);
	}

	/**
	 * Create a PTable with the given TableModel and choice of auto create
	 * columns and whether or not the selection is being tracked by the PTable,
	 * @param model TableModel to use for the model.
	 * @param autoColumns True if auto create columns should be used, false if not.
	 * @param trackModelSelection True if PTable should track the selection of the TableModel, false if it
	 * should not.  If the latter, then the developer is responsible for updating the selection of the PTable
	 * in order for the PTable to be aware of what row is selected.
	 * @param autoCenterOnSelection True if the table should center on the selection when the model data
	 * is updated.
	 */
	public PTable(TableModel model, boolean autoColumns, boolean trackModelSelection, boolean autoCenterOnSelection) {
		super(model);

		//  set whether or not the PTable should be center on selection
		setAutoCenterOnSelectionEnabled(autoCenterOnSelection);

		//  change the focus traversal keys to tab and shift-tab
		HashSet forwardkeyset = new HashSet();
		forwardkeyset.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0));
		HashSet backwardkeyset = new HashSet();
		backwardkeyset.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_MASK));

		// Tab and shift-tab move focus out of the table instead of between cells.
		setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, forwardkeyset);
		setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, backwardkeyset);

		// set the auto create columns to be what the user has provided
		setAutoCreateColumnsFromModel(autoColumns);
		setAutoscrolls(true);

		// Selects the first row only when one exists, since setRowSelectionInterval(0, 0) on an
		// empty table throws.
		if(getModel().getRowCount() > 0) {
			//  set the selection interval to an interval that is valid.
			setRowSelectionInterval(0, 0);
		}

		//  determine if tracking model selection
		if (trackModelSelection) {
			//  the table model listener provides a means for mirroring the user selection in the table for the model
			mTableModelListener = new PTableModelListener();

			//  add the table model listener to the table model
			getModel().addTableModelListener(mTableModelListener);
		}

		//  provides a hook to determine when the table has been removed.
		mRemoved = false;

		//  show the text of each cell as its tooltip
		setDefaultRenderer(Object.class, new TableCellWithTooltipRenderer());

		//  set the default renderer and the default editor for boolean columns
		setDefaultRenderer(Boolean.class, new BooleanRenderer());
		setDefaultEditor(Boolean.class, new BooleanEditor());

		//  increase the height of the rows
		setRowHeight(getRowHeight() + 3);

		//  use the read only cell editor
		setReadOnlyCellEditor(buildReadOnlyCellEditor());
	}

	/**
	 * Set the auto center on selection enabled flag.
	 * @param autoCenterOnSelection True for enabled, false for disabled.
	 */
	private void setAutoCenterOnSelectionEnabled(boolean autoCenterOnSelection) {
		mAutoCenterOnSelection = autoCenterOnSelection;
	}

	/**
	 * Get the auto center on selection flag.
	 * @return True if enabled, false otherwise.
	 */
	private boolean isAutoCenterOnSelectionEnabled() {
		return mAutoCenterOnSelection;
	}

	/**
	 * Set the read only cell editor.  This cell editor is used when the cell is not editable and
	 * allows the user to view the data for the cell.
	 * @param readOnlyCellEditor Cell editor to view cell data.
	 */
	private void setReadOnlyCellEditor(ReadOnlyCellEditor readOnlyCellEditor) {
		mReadOnlyCellEditor = readOnlyCellEditor;
	}

	/**
	 * Get the read only cell editor.  This cell editor is used when the cell is not editable and
	 * allows the user to view the data for the cell.
	 * @return Cell editor to view cell data.
	 */
	private ReadOnlyCellEditor getReadOnlyCellEditor() {
		return mReadOnlyCellEditor;
	}

	/**
	 * Build the read only cell editor for use.
	 * @return ReadOnlyCellEditor instance.
	 */
	private ReadOnlyCellEditor buildReadOnlyCellEditor() {
		JTextField editorTxtFld = new JTextField();
		editorTxtFld.setBorder(new LineBorder(Color.black));
		return new ReadOnlyCellEditor(editorTxtFld);
	}

	/**
	 * Get the optimal height of the table, given that the preferred row height of each row
	 * has been calculated.
	 * @return The optimal height of the table.
	 */
	public int getOptimalHeight() {
		int rowCount = getRowCount();

		//  if no rows, then set the optimal height to be 0
		if (rowCount == 0)
			return 0;

		//  determine the height of each row and also determine the height of the header
		int totalHeight = 0;
		// The first row's height plus 5 stands in for the header height; every row is read from
		// column 0, so with rows of height 16 and 3 rows the result is 16*3 + 21 = 69.
		int tableHeaderHeight = getCellRect(0,0,true).height + 5;
		for (int i = 0; i < rowCount; i++) {
			totalHeight += getCellRect(i, 0, true).height;
		}
		totalHeight += tableHeaderHeight;

		//  return the total height to the caller
		return totalHeight;
	}

	/**
	 * Override setModel to move the table model listener to the new model.
	 * @param tableModel TableModel to set.
	 */
	public void setModel(TableModel tableModel) {
		// Setting the same model again does nothing, so the listener is never added twice.
		if (getModel() != tableModel) {
			//  make sure that there was already a table model listener
			if (null != mTableModelListener)
				getModel().removeTableModelListener(mTableModelListener);

			super.setModel(tableModel);

			//  make sure that if there was a table model listener, then there will still be one now
			if (null != mTableModelListener)
				getModel().addTableModelListener(mTableModelListener);

			//  set selection interval to be first row so long as there rows to select
			if(getModel().getRowCount() > 0) {
				setRowSelectionInterval(0, 0);
			}

			//  center the table on the last row if auto center is enabled and there are rows
			if (null != mTableModelListener && isAutoCenterOnSelectionEnabled()
					&& getModel().getRowCount() > 0) {
				// After a model swap the view centers on the last row, not the selected first row.
				centerOnRow(getModel().getRowCount() - 1, false);
			}
		}
	}

	/**
	 * The table has been added to the hierarchy.
	 */
	public void addNotify() {
		super.addNotify();

		//  add the table model listener and reinstall the UI if the table was removed previously
		if (mRemoved) {
			getModel().addTableModelListener(mTableModelListener);
			updateUI();
		}
	}

	/**
	 * The table is being removed from the hierarchy.
	 */
	public void removeNotify() {
		//  remove the table model listener that supports model selection tracking
		getModel().removeTableModelListener(mTableModelListener);

		//  remove the UI from the table
		setUI(null);

		//  set that the table has been removed from the hierarchy
		mRemoved = true;

		//  notify the superclass
		super.removeNotify();
	}

	public void columnMarginChanged(ChangeEvent chgEvt) {
		// Pending edits are committed before column width or order changes, so the editor is not
		// left at its old bounds.
		if (isEditing()) {
			getCellEditor().stopCellEditing();
		}
		super.columnMarginChanged(chgEvt);
	}

	public void columnMoved(TableColumnModelEvent colEvt) {
		if (isEditing()) {
			getCellEditor().stopCellEditing();
		}
		super.columnMoved(colEvt);
	}

	/**
	 * Overridden to show non-editable String and Object cells in the read only cell editor.
	 * @param row Row of cell.
	 * @param col Column of cell.
	 * @param evtObj Event that caused edit.
	 * @return True if editing was started, false otherwise.
	 */
	public boolean editCellAt(int row, int col, EventObject evtObj) {
		boolean startedEdit = false;

        if (row < 0 || row >= getRowCount() || col < 0 || col >= getColumnCount())
			return startedEdit;

		//  check if the column is not a string class
		Class colClass = getModel().getColumnClass(col);
		// Editable cells and any column whose class is not String or Object take the normal JTable
		// path; only non-editable String and Object cells get the read only viewer.
		if (isCellEditable(row, col) || ((colClass != String.class) && (colClass != Object.class))) {
			startedEdit = super.editCellAt(row, col, evtObj);
		} else {
			//  get the current cell editor
			TableCellEditor tableCellEditor = getCellEditor();

			// A current editor that refuses to stop blocks the read only viewer; the bounds check
			// is repeated here because stopping the old editor can change the model.
			if ((tableCellEditor == null || tableCellEditor.stopCellEditing()) && (row >= 0 && row < getRowCount()
					&& col >= 0 && col < getColumnCount())) {
				//  get the read only cell editor instance
				ReadOnlyCellEditor readOnlyCellEditor = getReadOnlyCellEditor();

				//  if there is a cell editor and the editor for the cell is enabled
				if (readOnlyCellEditor != null && readOnlyCellEditor.isCellEditable(evtObj)) {
					//  prepare the editor for the cell, but make sure it is not enabled,
					//  because prepare editor can make it editable
					readOnlyCellEditor.setEnabled(false);
					// The filter is disabled only while prepareEditor loads the cell value into
					// the text field, then re-enabled so keystrokes cannot change the text
					// afterwards.
					editorComp = prepareEditor(readOnlyCellEditor, row, col);
					readOnlyCellEditor.setEnabled(true);
					// A null component leaves no editor to show, so any partial editor state is
					// cleared and false is returned.
					if (editorComp == null) {
						removeEditor();

						return startedEdit;
					}
					editorComp.setBounds(getCellRect(row, col, false));
					add(editorComp);
					editorComp.validate();

					//  set the cell editor to be the read only cell editor
					setCellEditor(readOnlyCellEditor);
					setEditingRow(row);
					setEditingColumn(col);
					// Registering the table as listener lets the cancel from
					// ReadOnlyCellEditor.stopCellEditing remove the editor component again.
					readOnlyCellEditor.addCellEditorListener(this);

					startedEdit = true;
				}
			}
		}

		return startedEdit;
	}

	/**
	 * Center the table on the given row if possible.
	 * @param row Row to attempt to center on.
	 * @param selectRow True if the row should be selected, false otherwise.
	 */
	public void centerOnRow(int row, boolean selectRow) {
		Container parent = getParent();
		if (row >= 0 && row < getRowCount() && parent instanceof JViewport) {
			//  attempt to determine the visible rows in the viewport
			Rectangle rowRect = getCellRect(row, 0, true);
			// A zero row height would divide by zero below, so centering is skipped.
			if (rowRect.height <= 0)
				return;

			//  determine the number of visible rows
			JViewport viewport = (JViewport)parent;
			// Assumes the viewport sits in a JScrollPane; any other viewport parent makes this
			// cast throw ClassCastException.
			JScrollPane scrollPane = (JScrollPane)viewport.getParent();
			int viewHeight = scrollPane.getHeight();
			int numVisibleRows = viewHeight / rowRect.height;
			int numRows = getRowCount();

			//  get the bottom row to begin display and the top row
			int firstRow = row + (numVisibleRows / 2);
			int lastRow = row -  (numVisibleRows / 2);

			//  ensure the rows are within a valid range
			if (firstRow >= numRows)
				firstRow = numRows - 1;
			if (lastRow < 0)
				lastRow = 0;

			//  create a rect for the row
			Rectangle firstRowRect = getCellRect(firstRow, 0, true);
			Rectangle lastRowRect = getCellRect(lastRow, 0, true);

			//  take the union of the two rectangles (the rectangles are rectangles for the rows)
			Rectangle visibleRect = firstRowRect.union(lastRowRect);

			//  scroll the pane to the visible rectangle
			scrollRectToVisible(visibleRect);

			//  set the row selection to be the center row if requested
			if (selectRow)
				setRowSelectionInterval(row, row);
		}
	}

	/**
	 * Listener for table model events that moves the selection to the inserted or deleted rows.
	 */
	class PTableModelListener implements TableModelListener {
		public void tableChanged(final TableModelEvent modelEvt) {
			if (modelEvt.getType() == TableModelEvent.INSERT) {
				// Selection is deferred until the table has processed the same event, so
				// getRowCount reflects the new rows when it runs.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (getRowCount() > 0) {
							//  select the last row of the event, or the last row of the table
							if (getRowCount() > modelEvt.getLastRow()) {
								setRowSelectionInterval(modelEvt.getLastRow(),
										modelEvt.getLastRow());
								if (isAutoCenterOnSelectionEnabled())
									centerOnRow(modelEvt.getLastRow(), false);
							} else {
								setRowSelectionInterval(getRowCount() - 1,
									getRowCount() - 1);
								if (isAutoCenterOnSelectionEnabled()) {
									centerOnRow(getRowCount() - 1, false);
								}
							}
						}
					}
				});
			} else if (modelEvt.getType() == TableModelEvent.DELETE && getModel().getRowCount() > 0) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (getRowCount() > 0) {
							//  select the last row of the event, or the last row of the table
							if (getRowCount() > modelEvt.getLastRow()) {
								setRowSelectionInterval(modelEvt.getLastRow(),
										modelEvt.getLastRow());
								if (isAutoCenterOnSelectionEnabled())
									centerOnRow(modelEvt.getLastRow(), false);
							} else {
								setRowSelectionInterval(getRowCount() - 1,
									getRowCount() - 1);
								if (isAutoCenterOnSelectionEnabled()) {
									centerOnRow(getRowCount() - 1, false);
								}
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Renderer that displays the text of a cell along with a tooltip of the text.
	 */
	private static class TableCellWithTooltipRenderer extends DefaultTableCellRenderer {
		//  over-ridden to provide tooltip
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			Component realRenderer = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			if (realRenderer instanceof JComponent) {
				if (null != value) {
					((JComponent) realRenderer).setToolTipText(value.toString());
				}
			}

			return realRenderer;
		}
	}

	/**
	 * This class provided the boolean editor capability for PTable.
	 */
	private static class BooleanEditor extends DefaultCellEditor {
		//  edit with a centered check box with a flat border
		public BooleanEditor() {
			super(new JCheckBox());
			JCheckBox checkBox = (JCheckBox)getComponent();
			checkBox.setHorizontalAlignment(JCheckBox.CENTER);
			checkBox.setBorderPaintedFlat(true);
		}
	}

	/**
	 * This class provides the boolean capability for PTable.
	 */
	private static class BooleanRenderer extends JCheckBox implements TableCellRenderer {
		private static final CheckRenderer readOnlyRenderer = new CheckRenderer();

		public BooleanRenderer() {
			setHorizontalAlignment(JCheckBox.CENTER);
			setBorderPaintedFlat(true);
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		    Component renderer = null;
		    // Editable cells use this check box; non-editable cells are drawn by the shared
		    // CheckRenderer.
		    if (table.isCellEditable(row, column)) {
		        if (isSelected) {
					setForeground(table.getSelectionForeground());
					super.setBackground(table.getSelectionBackground());
				} else {
					setForeground(table.getForeground());
					setBackground(table.getBackground());
				}

				// A null value leaves the previous selected state, since this single component is
				// reused for every cell.
				if (null != value) {
				    Boolean shouldSelect;
				    if (value instanceof Boolean)
				        shouldSelect = (Boolean) value;
				    else
				        shouldSelect = Boolean.valueOf(value.toString());
					setSelected(shouldSelect.booleanValue());
				}

				renderer = this;
		    } else {
		        // The cell is disabled, so use our special static renderer
		        renderer = readOnlyRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		    }

			return renderer;
		}

		/**
		 * Overridden to be fast.
		 */
		public void validate() {
		}
		/**
		  * Overridden to be fast.
		  */
		public void revalidate() {
		}

		/**
		 * Overridden to be fast.
		 */
		public void repaint(long time, int x, int y, int width, int height) {
		}

		/**
		 * Overridden to be fast.
		 */
		public void repaint(Rectangle r) {
		}

		/**
		 * Overridden to only fire changes of the text property.
		 */
		protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
			// Identity comparison relies on the property name being the interned literal "text".
			if (propertyName == "text") {
				super.firePropertyChange(propertyName, oldValue, newValue);
			}
		}

		/**
		 * Overridden to fire nothing.
		 */
		public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
		}
	}

	/**
	 * Read only cell editor that is intended to make sure that the user cannot modify the selected cell through
	 * keystrokes.  This is really for use in PTable.editCellAt() when the cell is disabled and the user does not
	 * want the text to be changed.
	 */
	private static class ReadOnlyCellEditor extends DefaultCellEditor {
		private ReadOnlyDocumentFilter mReadOnlyDocFilter;

		/**
		 * Constructor to create a read only cell editor.
		 */
		public ReadOnlyCellEditor()	{
			this(new JTextField());
		}

		/**
		 * Alternate constructor that allows for the text field to be specified.
		 * @param txtFld Text field for the editor.
		 */
		public ReadOnlyCellEditor(JTextField txtFld) {
			super(txtFld);

			//  set the document to be an abstract document
			AbstractDocument absDoc = null;
			Document txtDoc = txtFld.getDocument();
			// A document filter needs an AbstractDocument, so other documents are copied into a
			// PlainDocument first.
			if (!(txtDoc instanceof AbstractDocument)) {
				absDoc = new PlainDocument();
				try {
					//  insert the original contents into the new plain document and set the document
					absDoc.insertString(0, txtDoc.getText(0, txtDoc.getLength()), null);
					txtFld.setDocument(absDoc);
				} catch (BadLocationException badLocExc) {
					LoggerManager.severe("com.performant.gui.swing", badLocExc);
				}
			} else {
				absDoc = (AbstractDocument) txtDoc;
			}

			//  set the document filter for the abstract document to be read only
			setReadOnlyDocumentFilter(new ReadOnlyDocumentFilter());
			absDoc.setDocumentFilter(getReadOnlyDocumentFilter());
		}

		/**
		 * Override when the cell editing is stopped so that we don't actually stop cell editing rather we cancel
		 * the editing.
		 * @return True if editing was stopped / canceled.
		 */
		public boolean stopCellEditing() {
			//  Don't stop cell editing; just cancel it.
			super.cancelCellEditing();

			//  return true to fool whoever called this method
			return true;
		}

		private void setReadOnlyDocumentFilter(ReadOnlyDocumentFilter readOnlyDocFilter) {
			mReadOnlyDocFilter = readOnlyDocFilter;
		}

		private ReadOnlyDocumentFilter getReadOnlyDocumentFilter() {
			return mReadOnlyDocFilter;
		}

		//  enables or disables changes to the text through the document filter
		public void setEnabled(boolean enabled) {
			mReadOnlyDocFilter.setEnabled(enabled);
		}

		//  queries the document filter whether changes to the text are enabled
		public boolean isEnabled() {
			return mReadOnlyDocFilter.isEnabled();
		}
	}
}
