package com.melsaro.diagnostics.client.component.view;

import com.jidesoft.grid.SortTableHeaderRenderer;
import com.melsaro.diagnostics.client.component.table.DiagnosticsColumn;
import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;

/**
 * Header renderer that wraps long column titles onto two lines and adds a per-column tooltip; it
 * reads widths and column data from the table given to the constructor, not the one passed to each
 * call.
 */
public class MultiLineTableHeaderRenderer extends SortTableHeaderRenderer {

    private final EnterpriseTable table;

    public MultiLineTableHeaderRenderer(EnterpriseTable diagnosticsTable) {
        table = diagnosticsTable;
    }

    /**
     * Data column header cell renderer for the tables. Changes the
     * header to allow multi-line headers.
     *
     * @param table    table on which to render
     * @param value    object to be rendered
     * @param selected flag for selected or not
     * @param focus    flag for focus or not
     * @param row      current row
     * @param col      current column
     */
    public Component getTableCellRendererComponent(JTable table,
                                                   Object value,
                                                   boolean selected,
                                                   boolean focus,
                                                   int row,
                                                   int col) {
        String valueString;
        // A null header value is logged with a stack trace and shown as "?" so rendering continues
        // instead of failing on toString().
        if (null == value) {
            LoggerManager.severe(getClass(),
                    "Null column header value, column: " + col + ", id: " + this.table.getColumnModel().
                    getColumn(col).getIdentifier(), new Exception());
            valueString = "?";
        } else {
            valueString = value.toString();
        }
        final JTableHeader header = this.table.getTableHeader();
        int columnWidth = header.getColumnModel().getColumn(col).getWidth();
        // Line breaks are chosen before the superclass renders, so the wrapped text is what the
        // sorting header paints.
        final String text = breakUpHeader(valueString, columnWidth, header);
        final Component renderer = super.getTableCellRendererComponent(table, text, selected, focus, row, col);

        // The column-count check keeps the column list lookup below from going out of range while
        // columns are being removed.
        if ((renderer instanceof JComponent) && this.table.getColumnModel().getColumnCount() > col) {
            final JComponent jRenderer = (JComponent) renderer;
            final String toolTip;
            if (this.table instanceof DiagnosticsTable) {
                final DiagnosticsTable diagnosticsTable = (DiagnosticsTable) this.table;
                // Assumes every entry in the column list of a DiagnosticsTable is a
                // DiagnosticsColumn at the same index as the view column.
                final DiagnosticsColumn diagnosticsColumn = diagnosticsTable.getColumnList().get(col);
                final String diagColToolTip = diagnosticsColumn.getToolTip();
                // The tooltip uses the unbroken header text, not the wrapped one.
                toolTip = ToolTipBuilder.buildTableColumnToolTip(valueString, diagColToolTip);
            } else {
                toolTip = text;
            }
            jRenderer.setToolTipText(toolTip);
            
        }
        return renderer;
    }

    /**
     * Manipulates the string with embedded line breaks depending
     * on how many space characters it has.
     *
     * @param headerString header value
     * @return string with interior line breaks
     */
    public String breakText(String headerString) {
        // Splits only at the first and last space, always giving at most two lines; e.g. "Avg
        // Response Time" becomes "Avg\nResponse Time" because "Avg" is shorter than "Time".
        int firstSpace = headerString.indexOf(" ");
        // Only strings containing a space get broken
        if (-1 != headerString.indexOf(" ")) {
            int lastSpace = headerString.lastIndexOf(" ");
            // Straight-up break
            if (firstSpace == lastSpace) {
                headerString = headerString.substring(0, firstSpace) + "\n" + headerString.substring(firstSpace + 1);
            // Three-line case
            } else {
                String firstWord = headerString.substring(0, firstSpace);
                String middleWords = headerString.substring(firstSpace + 1, lastSpace);
                String lastWord = headerString.substring(lastSpace + 1);
                
                int nextSpace = middleWords.indexOf(" ");
                // Single middle word: break beside the shorter outer word
                if (-1 == nextSpace) {
                    if (firstWord.length() > lastWord.length()) {
                        headerString = firstWord + "\n" + middleWords + " " + lastWord;
                    } else {
                        headerString = firstWord + " " + middleWords + "\n" + lastWord;
                    }
                // Must break middle substring in two
                } else {
                    int lastNextSpace = middleWords.lastIndexOf(" ");
                    // Straight split down the center
                    if (nextSpace == lastNextSpace) {
                        final String middleFirstWord = middleWords.substring(0, nextSpace);
                        final String middleLastWord = middleWords.substring(nextSpace + 1);
                        headerString = firstWord + " " + middleFirstWord + "\n" +
                                middleLastWord + " " + lastWord;
                    // Last split more appropriate
                    } else {
                        final String middleFirstWord = middleWords.substring(0, nextSpace);
                        final String middleLastWord = middleWords.substring(lastNextSpace + 1);
                        middleWords = middleWords.substring(nextSpace + 1, lastNextSpace);
                        if (middleFirstWord.length() >= middleLastWord.length()) {
                            headerString = firstWord + " " + middleFirstWord + "\n" +
                                    middleWords + " " + middleLastWord + " " + lastWord;
                        } else {
                            headerString = firstWord + " " + middleFirstWord + " " +
                                    middleWords + "\n" + middleLastWord + " " + lastWord;
                        }
                    }
                }
            }
        }
        return headerString;
    }

    /**
     * Manipulates the string with embedded line breaks depending
     * on how many space characters it has or the column's width,
     * whichever is better.
     *
     * @param headerString header value
     * @param columnWidth column's width
     * @param header      table's header
     * @return string with interior line breaks
     */
    private String breakUpHeader(String headerString, int columnWidth, JTableHeader header) {
        // Width-judgements appropriate ?
        final Graphics2D graphics = (Graphics2D) header.getGraphics();
        // getGraphics() is null until the header is displayable; then no width can be measured and
        // the text is always broken.
        if (null != graphics) {
            final Font font = header.getFont();
            final Rectangle2D bounds = font.getStringBounds(headerString, graphics.getFontRenderContext());
            // Text that fits strictly within the column stays on one line; otherwise it is broken
            // by spaces regardless of width.
            if (columnWidth > bounds.getWidth()) {
                return headerString;
            }
        }
        return breakText(headerString);
    }
}
