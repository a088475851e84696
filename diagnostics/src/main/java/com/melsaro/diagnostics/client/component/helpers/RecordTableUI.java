package com.melsaro.diagnostics.client.component.helpers;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputListener;
import javax.swing.plaf.basic.BasicTableUI;

/**
 * Implementation of BasicTableUI that traps right mouse button clicks
 * and does the required handling of row selection before the popup 
 * menu activates.   Otherwise, this UI class provides no additional
 * configuration of the table.
 *
 */
public class RecordTableUI extends BasicTableUI {


    protected MouseInputListener createMouseInputListener() {
        // On a right press the row under the pointer becomes the selection unless it is already
        // selected, keeping a multi-row selection intact for the popup. Other buttons use the
        // default handling.
        return new MouseInputHandler() {

            public void mousePressed(MouseEvent e) {
                if(SwingUtilities.isRightMouseButton(e)) {
                    // Ensure that the right click is over a selected row
                    // TODO: figure out why we can't just get a good selection on the right button click through normal means
                    int row = table.rowAtPoint(e.getPoint());
                    // rowAtPoint returns -1 outside any row; that value is passed to the selection
                    // model as is.
                    if(!table.getSelectionModel().isSelectedIndex(row)) {
                        table.getSelectionModel().setSelectionInterval(row, row);
                    }
                }
                else {
                    super.mousePressed(e);
                }
            }
        };
    }
}
