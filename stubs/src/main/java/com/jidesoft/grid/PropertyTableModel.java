/*
 * Stand-in for the JIDE Grids type of the same name (commercial part of JIDE, not in jide-oss and not
 * served by any registry): the rows of a property table: for each category (in order of first use) a category row followed
 * by its properties; properties without a category come first.
 */
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

public class PropertyTableModel extends AbstractTableModel {

    private final List originalProperties;
    private final List<Property> rows = new ArrayList<Property>();

    public PropertyTableModel(List properties) {
        this.originalProperties = properties != null ? properties : new ArrayList();
        buildRows();
    }

    /** The list given to the model; change it, then call {@link #refresh()}. */
    public List getOriginalProperties() {
        return originalProperties;
    }

    /** The rows shown, category rows included. */
    public List getProperties() {
        return new ArrayList<Property>(rows);
    }

    public Property getPropertyAt(int row) {
        return (row >= 0 && row < rows.size()) ? rows.get(row) : null;
    }

    public int getPropertyRow(Property property) {
        return rows.indexOf(property);
    }

    /** Rebuilds the rows from the original properties. */
    public void refresh() {
        buildRows();
        fireTableDataChanged();
    }

    public void reloadProperties() {
        refresh();
    }

    private void buildRows() {
        rows.clear();
        Map<String, List<Property>> byCategory = new LinkedHashMap<String, List<Property>>();
        for (Object o : originalProperties) {
            Property p = (Property) o;
            if (p.getCategory() == null) {
                rows.add(p);
            } else {
                List<Property> members = byCategory.get(p.getCategory());
                if (members == null) {
                    members = new ArrayList<Property>();
                    byCategory.put(p.getCategory(), members);
                }
                members.add(p);
            }
        }
        for (Map.Entry<String, List<Property>> e : byCategory.entrySet()) {
            rows.add(new CategoryRow(e.getKey()));
            rows.addAll(e.getValue());
        }
    }

    public int getRowCount() {
        return rows.size();
    }

    public int getColumnCount() {
        return 2;
    }

    public String getColumnName(int column) {
        return column == 0 ? "Name" : "Value";
    }

    public Object getValueAt(int row, int column) {
        Property p = rows.get(row);
        if (column == 0) {
            return p.getDisplayName();
        }
        return p.isCategoryRow() ? null : p.getValue();
    }

    public boolean isCellEditable(int row, int column) {
        Property p = rows.get(row);
        return column == 1 && !p.isCategoryRow() && p.isEditable();
    }

    public void setValueAt(Object value, int row, int column) {
        if (isCellEditable(row, column)) {
            rows.get(row).setValue(value);
            fireTableCellUpdated(row, column);
        }
    }

    /** The heading row of a category. */
    private static final class CategoryRow extends Property {
        CategoryRow(String category) {
            super(category);
            setCategory(category);
            setEditable(false);
        }

        public boolean isCategoryRow() {
            return true;
        }

        public Object getValue() {
            return null;
        }

        public void setValue(Object value) {
        }

        public boolean hasValue() {
            return false;
        }
    }
}
