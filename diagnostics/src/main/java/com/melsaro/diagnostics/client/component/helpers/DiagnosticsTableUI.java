/*
 * Table UI that changes right-button presses. A right press selects only the row under the pointer
 * when that row is not already selected, and the press is not passed to the default handler, so a
 * selection that already contains the row is kept. Other buttons get the default behavior.
 */
package com.melsaro.diagnostics.client.component.helpers;

import com.jidesoft.plaf.basic.BasicHierarchicalTableUI;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputListener;
import javax.swing.plaf.basic.BasicTableUI;

public class DiagnosticsTableUI extends BasicHierarchicalTableUI {
  protected MouseInputListener createMouseInputListener() {
    return new BasicTableUI.MouseInputHandler() {
      public void mousePressed(MouseEvent e) {
        if (SwingUtilities.isRightMouseButton(e)) {
          final int row = table.rowAtPoint(e.getPoint());

          if (!table.getSelectionModel().isSelectedIndex(row)) {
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
