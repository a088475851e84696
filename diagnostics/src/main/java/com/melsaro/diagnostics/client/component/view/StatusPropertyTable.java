/*
 * Shows a property table with its own look for category rows. getCellRenderer gives every category
 * row one shared CategoryPropertyRenderer and leaves other rows to the inherited choice. That
 * renderer colours the left margin of the category panel: red for preferred properties, yellow for
 * expert ones, and otherwise the panel's first seen margin colour.
 */
package com.melsaro.diagnostics.client.component.view;

import com.jidesoft.grid.ExpandablePanel;
import com.jidesoft.grid.Property;
import com.jidesoft.grid.PropertyTableCellRenderer;
import com.jidesoft.grid.PropertyTableModel;
import com.melsaro.diagnostics.client.component.helpers.MultiLineToolTipPropertyTable;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class StatusPropertyTable extends MultiLineToolTipPropertyTable {

    private final CategoryPropertyRenderer categoryRenderer;

    public StatusPropertyTable() {
        categoryRenderer = new CategoryPropertyRenderer();
        // Sets the inherited non-editable display option to SHOW_NONEDITABLE_NEITHER.
        setShowNonEditable(SHOW_NONEDITABLE_NEITHER);
        // Empties the inherited map of default editors keyed by column class.
        defaultEditorsByColumnClass.clear();
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        PropertyTableModel model = (PropertyTableModel) getModel();
        Property prop = model.getPropertyAt(row);
        TableCellRenderer renderer;

        if (prop.isCategoryRow()) {
            // The model is set again on each call, so the renderer looks up rows in the model the
            // table holds now.
            categoryRenderer.setModel(model);
            renderer = categoryRenderer;
        } else {
            renderer = super.getCellRenderer(row, column);
        }
        return renderer;
    }

    /**
     * One instance serves every category row. It keeps the model and a saved colour between calls.
     */
    private static class CategoryPropertyRenderer extends PropertyTableCellRenderer {
        private Color defaultMarginBackground;
        private PropertyTableModel propertyModel;

        void setModel(PropertyTableModel model) {
            propertyModel = model;
        }

        /*
         * Chooses the cell-rendering component.
         *
         * @param table     table to render in
         * @param value     object to render
         * @param isSelected selected or not
         * @param hasFocus  has focus or not
         * @param row       current row
         * @param column    current column
         * @return component to use for rendering
         */
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column) {
            Object prop = propertyModel.getPropertyAt(row);
            Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            if (!(prop instanceof Property)) {
                return comp;
            }
            if (!(comp instanceof ExpandablePanel)) {
                return comp;
            }

            Property jProp = (Property) prop;

            ExpandablePanel ep = (ExpandablePanel) comp;
            // Saves the margin colour of the first panel rendered. Later rows that are neither
            // preferred nor expert are set back to it.
            if (null == defaultMarginBackground) {
                defaultMarginBackground = ep.getMarginBackground();
            }
            // Preferred is tested first, so a property that is both preferred and expert gets red.
            if (jProp.isPreferred()) {
                ep.setMarginBackground(Color.RED);
                ep.setPaintMarginBackground(true);
            } else if (jProp.isExpert()) {
                ep.setMarginBackground(Color.YELLOW);
                ep.setPaintMarginBackground(true);
            } else {
                // Painting of the margin background is turned on in every branch, not only the
                // coloured ones.
                ep.setMarginBackground(defaultMarginBackground);
                ep.setPaintMarginBackground(true);
            }
            return comp;
        }
    }
}
