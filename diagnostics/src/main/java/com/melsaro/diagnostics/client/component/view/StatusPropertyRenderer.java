package com.melsaro.diagnostics.client.component.view;

import com.jidesoft.grid.PropertyTableCellRenderer;
import com.jidesoft.grid.PropertyTableModel;
import com.melsaro.diagnostics.client.resources.Icons;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.LineBorder;
import javax.swing.table.TableCellRenderer;

/**
 * Renderer performs fancy handling for values, such as when thresholds values have been set.
 */
public class StatusPropertyRenderer extends PropertyTableCellRenderer {

    private PropertyTableModel propertyModel;

    public StatusPropertyRenderer(PropertyTableModel model) {
        this.propertyModel = model;
    }

    /**
     * Tells table to use this renderer instead of the PropertyTableCellRenderer.
     *
     * @return this
     */
    public TableCellRenderer getActualCellRenderer() {
        return this;
    }

    /**
     * Know when to decorate.
     *
     * @param table    table
     * @param value    value object
     * @param isSelected  is selected row
     * @param hasFocus has focus
     * @param row      row in question
     * @param column   column in question
     * @return this cell component for rendering
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // The property is fetched by table row, so the renderer assumes table rows and model rows
        // line up.
        Object prop = propertyModel.getPropertyAt(row);
        Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        if (prop instanceof DiagnosticsInspector.DiagnosticsProperty) {
            JLabel label = (JLabel) comp;
            // value is dereferenced here, so a null value for a DiagnosticsProperty row would
            // throw.
            label.setToolTipText(value.toString());
            DiagnosticsInspector.DiagnosticsProperty dProp = (DiagnosticsInspector.DiagnosticsProperty) propertyModel.getPropertyAt(row);
            int status = dProp.getStatus();

            // Both low status bits set give a yellow border; bit 4 gives red only when those are
            // not both set.
            if ((status & 3) == 3) {
                label.setBorder(new LineBorder(Color.YELLOW, 2));
            }
            else if ((status & 4) == 4) {
                label.setBorder(new LineBorder(Color.RED, 2));
            }

            // The icon is cleared when there is no threshold, because this same renderer instance
            // is reused for other rows.
            if (dProp.hasThreshold()) {
                label.setIcon(Icons.CAN_SET_THRESHOLD);
                label.setHorizontalTextPosition(JLabel.LEFT);
            }
            else {
                label.setIcon(null);
            }
        }
        // Returns this renderer, so the label decorated above is assumed to be this component.
        return this;
    }
}
