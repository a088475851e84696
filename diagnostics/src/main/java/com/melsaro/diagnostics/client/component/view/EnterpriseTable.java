package com.melsaro.diagnostics.client.component.view;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.HierarchicalTable;
import com.jidesoft.grid.SortableTableModel;
import com.melsaro.diagnostics.client.component.control.RecordColumnTableModel;
import com.melsaro.diagnostics.client.component.helpers.DiagnosticsTableUI;
import com.melsaro.diagnostics.client.gui.swing.table.ColumnFitAdapter;
import com.melsaro.diagnostics.client.gui.swing.util.SwingEventListenable;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * The full-up enterprise-style table implementation.  This table implements
 * min/max settings, column styling and the single-click and
 * double-click support.
 */
public class EnterpriseTable extends HierarchicalTable implements DiagnosticsView {

    protected SwingEventListenable<Listener> listenable;

    /**
     * Creates a new instance of EnterpriseTable
     */
    public EnterpriseTable() {
        super();
        setOpaque(false);
        setBackground(ColorsAndBorders.WHITE_WASH);
        setDisabledBackground(ColorsAndBorders.TRANSPARENT_BG_COLOR);

        createEventListenable();
    }


    public void build() {
    	// Call build once after construction; calling it again adds another mouse listener and
    	// another ColumnFitAdapter.
    	setUI(new DiagnosticsTableUI());
    	getTableHeader().setReorderingAllowed(false);
        setupMouseListener();
        getTableHeader().addMouseListener(new ColumnFitAdapter());
    }

    public String getTitle() {
        return null;
    }

    public String toXML() {
        return null;
    }

    protected void createEventListenable() {
        listenable = new SwingEventListenable(Listener.class, 0);
    }

    public void addListener(Listener listener) {
        listenable.addListener(listener);
    }

    public void removeListener(Listener listener) {
        listenable.removeListener(listener);
    }

    protected void setupMouseListener() {
        //add the listener for subclasses
        this.addMouseListener(new MouseAdapter() {

            // Clicked, pressed and released all funnel into the same handler, so a single click
            // can reach _mouseClicked up to three times with the same click count.
            public void mouseClicked(MouseEvent mouseEvent) {
                handleMouse(mouseEvent);
            }

            public void mousePressed(MouseEvent mouseEvent) {
                handleMouse(mouseEvent);
            }

            public void mouseReleased(MouseEvent mouseEvent) {
                handleMouse(mouseEvent);
            }

            private void handleMouse(MouseEvent mouseEvent) {
                int row = EnterpriseTable.this.rowAtPoint(mouseEvent.getPoint());
                // rowAtPoint returns -1 when the point lies below the last row, so clicks on empty
                // table area are dropped here.
                if (row >= 0 && row < EnterpriseTable.this.getRowCount()) {
                    SortableTableModel stm = ((SortableTableModel)EnterpriseTable.this.getModel());
                    // The clicked row is reported by the value in the record column, which the
                    // actual model names; the table model must be a SortableTableModel over a
                    // RecordColumnTableModel, or these casts throw.
                    int importantColumn = ((RecordColumnTableModel)stm.getActualModel()).getRecordColumnIndex();
                    Object selectedRowValue = EnterpriseTable.this.getValueAt(row, importantColumn);
                    EnterpriseTable.this._mouseClicked(selectedRowValue, mouseEvent);                    
                }
            }
        });
    }

    /**
     * Protected method for subclasses to perform mouse click processing with.
     *
     * @param selectedRowValue - the object value of the clicked row.
     * @param clickEvent - the MouseEvent for the click event.
     */
    protected void _mouseClicked(Object selectedRowValue, MouseEvent clickEvent) {
        int clickCount = clickEvent.getClickCount();

        // Click counts above two, such as a triple click, notify no listener.
        if (clickCount == 1) {
            listenable.getInputListener().viewClicked(
                    selectedRowValue, clickEvent);
        }
        else if (clickCount == 2) {
            listenable.getInputListener().viewDoubleClicked(
                    selectedRowValue, clickEvent);
        }
    }

    /**
     * Explicitly resets the column widths for this table.  Other
     * implications of this method are that the table column headers have
     * been built.
     */
    public void resetColumnWidths() {
        Font font = getTableHeader().getFont();
        // getGraphics returns null before the header is displayable, in which case no widths
        // change at all.
        Graphics2D graphics = (Graphics2D)getTableHeader().getGraphics();

        if (null != graphics) {
            SortableTableModel stm = (SortableTableModel)getModel();
            RecordColumnTableModel dtm = (RecordColumnTableModel)stm.getActualModel();
            int recordIndex = dtm.getRecordColumnIndex();
            
            TableColumnModel columns = getColumnModel();
            for (int colIndex = 0 ; colIndex < getColumnModel().getColumnCount() ; ++colIndex) {
                TableColumn column = columns.getColumn(colIndex);
                // The record column gets a wide resizable default; other columns are either left
                // free or pinned to their header text width.
                if (recordIndex == colIndex) {
                    column.setPreferredWidth(300);
                    column.setResizable(true);
                }
                else if (! isFittedResizableColumn(colIndex)) {
                    column.setMaxWidth(Integer.MAX_VALUE);
                    column.setResizable(true);
                }
                else {
                    String text = column.getHeaderValue().toString();
                    // The extra "X" pads the measured header text by one character so the title is
                    // not clipped at exactly its width.
                    Rectangle2D stringBounds = font.getStringBounds("X" + text,
                            graphics.getFontRenderContext());
                    // Setting min, preferred and max to the same value fixes the width; the cast
                    // truncates, e.g. 57.8 becomes 57.
                    column.setMinWidth((int)stringBounds.getWidth());
                    column.setPreferredWidth((int)stringBounds.getWidth());
                    column.setMaxWidth((int)stringBounds.getWidth());

                    column.setResizable(false);
                }
            }
        }
    }

    /**
     * Identifies if the column at colIndex is fitted to its header width
     * (and then not resizable).  Simply defaults to true.
     * @param colIndex - the column index to identify.
     * @return - true for this implementation.  There are no non-sized columns
     *           here.  Subclasses can/should override this implementation.
     */
    public boolean isFittedResizableColumn(int colIndex) {
        return true;
    }

    protected JTableHeader createDefaultTableHeader() {
        JTableHeader header = new JTableHeader(columnModel);
        Font oldFont = header.getFont();
        // The header font is one and a half points smaller than the default header font, e.g. 12
        // becomes 10.5.
        header.setFont(oldFont.deriveFont(oldFont.getSize() - 1.5f));

        return header;
    }

    // ==================== Table Row Style Class ====================

    /**
     * Specific implementation of a TableModel that allows for the
     * implementation of getCellStyleAt(...).
     */
    public static class AltRowStyledSortingModel extends SortableTableModel {
        private static final CellStyle ODD_ROW_STYLE;
        private static final CellStyle EVEN_ROW_STYLE;

        static {
            ODD_ROW_STYLE = new CellStyle();
            ODD_ROW_STYLE.setBackground(ColorsAndBorders.BLUE_WASH);

            EVEN_ROW_STYLE = new CellStyle();
            EVEN_ROW_STYLE.setBackground(ColorsAndBorders.WHITE_WASH);
        }

        /** Creates a new instance of EnterpriseTable.AltRowStyledSortingModel
         */
        public AltRowStyledSortingModel(TableModel tableModel) {
            super(tableModel);
        }

        public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {
            // Row 0 is an even row, so the first row gets the white wash and rows then alternate
            // with the blue wash.
            if (0 == (rowIndex % 2)) {
                return EVEN_ROW_STYLE;
            }

            //guarantees alternating.
            return ODD_ROW_STYLE;
        }

        public boolean isCellStyleOn() {
            return true;
        }
    }
}
