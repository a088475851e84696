package com.melsaro.diagnostics.client.component.table;

import com.melsaro.diagnostics.client.gui.swing.table.EpochDateCellRenderer;
import com.melsaro.diagnostics.client.gui.swing.table.MetaDataCellRenderer;
import com.melsaro.diagnostics.client.gui.swing.table.StatusCellRenderer;
import com.melsaro.diagnostics.client.resources.ResourceManagerKey;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.MetricValueHolder;
import com.melsaro.diagnostics.common.data.graph.query.EntityKeyHolder;
import com.melsaro.diagnostics.common.format.Formatting;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;

import java.awt.Component;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * The kinds of table columns and the renderer each kind gets unless the table names another.
 */
public final class TableRendering {

    /** The kinds of values a table column holds. */
    public enum ColumnType {
        /** Plain text. */
        LABEL,
        /** An {@link EntityKeyHolder}, shown by the display name of its key's last element. */
        ENTITY_KEY_HOLDER,
        /** Milliseconds since the epoch. */
        TIMESTAMP,
        /** A status byte, shown as a status icon. */
        STATUS,
        /** A {@link MetricValueHolder}, shown in its units. */
        METRIC_VALUE_HOLDER,
        /** A value of the metric of the column. */
        METRIC,
        /** A record, shown by its data's display name. */
        IRECORD,
        /** A check box. */
        BOOLEAN,
        /** A check box the user may change. */
        EDITABLE_BOOLEAN,
        /** Meta data flags, shown as icons. */
        METADATA,
        /** Node data of a node-data column. */
        INODE_DATA,
        /** An average latency in microseconds. */
        US_AVG_LATENCY,
        /** A total latency in microseconds. */
        US_TOTAL_LATENCY
    }

    private static final Map<ColumnType, TableCellRenderer> DEFAULT_RENDERERS =
            new EnumMap<ColumnType, TableCellRenderer>(ColumnType.class);

    static {
        DEFAULT_RENDERERS.put(ColumnType.LABEL, new DefaultTableCellRenderer());
        DEFAULT_RENDERERS.put(ColumnType.ENTITY_KEY_HOLDER, new TextRenderer(SwingConstants.LEADING));
        DEFAULT_RENDERERS.put(ColumnType.TIMESTAMP, new EpochDateCellRenderer());
        DEFAULT_RENDERERS.put(ColumnType.STATUS, new StatusCellRenderer());
        DEFAULT_RENDERERS.put(ColumnType.METRIC_VALUE_HOLDER, new TextRenderer(SwingConstants.TRAILING));
        DEFAULT_RENDERERS.put(ColumnType.METRIC, new MetricCellRenderer());
        DEFAULT_RENDERERS.put(ColumnType.IRECORD, new TextRenderer(SwingConstants.LEADING));
        DEFAULT_RENDERERS.put(ColumnType.BOOLEAN, new BooleanRenderer());
        DEFAULT_RENDERERS.put(ColumnType.EDITABLE_BOOLEAN, new BooleanRenderer());
        DEFAULT_RENDERERS.put(ColumnType.METADATA, new MetaDataCellRenderer());
        DEFAULT_RENDERERS.put(ColumnType.INODE_DATA, new TextRenderer(SwingConstants.LEADING));
        DEFAULT_RENDERERS.put(ColumnType.US_AVG_LATENCY, new TextRenderer(SwingConstants.TRAILING));
        DEFAULT_RENDERERS.put(ColumnType.US_TOTAL_LATENCY, new TextRenderer(SwingConstants.TRAILING));
    }

    private TableRendering() {
    }

    /** The renderer used for a column of that kind when the table names none. */
    public static TableCellRenderer getDefaultRenderer(ColumnType columnType) {
        return DEFAULT_RENDERERS.get(columnType);
    }

    /** The kind of a column of values of <code>metric</code>. */
    public static ColumnType getColumnTypeForMetric(Metric metric) {
        if (Metric.Type.STATUS == metric.getType()) {
            return ColumnType.STATUS;
        }
        return ColumnType.METRIC;
    }

    /**
     * The text of a value in a column of the given kind: display names for holders, records and
     * node data, latencies promoted from microseconds, holder values in their own units.
     */
    static String toText(ColumnType columnType, Object value) {
        if (null == value) {
            return "";
        }
        switch (columnType) {
        case ENTITY_KEY_HOLDER:
            if (value instanceof EntityKeyHolder && null != ((EntityKeyHolder) value).getEntityKey()) {
                return ((EntityKeyHolder) value).getEntityKey().getLast().getDisplayName();
            }
            break;
        case IRECORD:
            if (value instanceof IRecord && null != ((IRecord) value).getData()) {
                return ((IRecord) value).getData().getDisplayName();
            }
            break;
        case INODE_DATA:
            if (value instanceof NodeDataCell) {
                return ((NodeDataCell) value).getValue();
            }
            if (value instanceof INodeData) {
                return ((INodeData) value).getDisplayName();
            }
            break;
        case METRIC_VALUE_HOLDER:
            if (value instanceof MetricValueHolder) {
                MetricValueHolder holder = (MetricValueHolder) value;
                return formatting().promoteValue(holder.getMetricUnits(), holder.getMetricValue(), true);
            }
            break;
        case US_AVG_LATENCY:
        case US_TOTAL_LATENCY:
            if (value instanceof Number) {
                return formatting().promoteValue(Metric.Units.MICROSECONDS, ((Number) value).doubleValue(), true);
            }
            break;
        default:
            break;
        }
        return value.toString();
    }

    private static Formatting formatting;

    private static synchronized Formatting formatting() {
        if (null == formatting) {
            formatting = new Formatting(ResourceManager.getResourceManager(ResourceManagerKey.class));
        }
        return formatting;
    }

    /** Shows the text of a value of one column kind, found from the table's column types. */
    private static class TextRenderer extends DefaultTableCellRenderer {
        private final int alignment;

        TextRenderer(int alignment) {
            this.alignment = alignment;
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                       boolean hasFocus, int row, int column) {
            ColumnType kind = kindOf(this);
            super.getTableCellRendererComponent(table, toText(kind, value), isSelected, hasFocus, row, column);
            setHorizontalAlignment(alignment);
            return this;
        }
    }

    private static ColumnType kindOf(TableCellRenderer renderer) {
        for (Map.Entry<ColumnType, TableCellRenderer> e : DEFAULT_RENDERERS.entrySet()) {
            if (e.getValue() == renderer) {
                return e.getKey();
            }
        }
        return ColumnType.LABEL;
    }

    /** A centred check box showing a Boolean. */
    private static class BooleanRenderer extends JCheckBox implements TableCellRenderer {
        BooleanRenderer() {
            setHorizontalAlignment(SwingConstants.CENTER);
            setBorderPainted(true);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                       boolean hasFocus, int row, int column) {
            setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
            setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            setSelected(Boolean.TRUE.equals(value));
            setBorder(hasFocus ? UIManager.getBorder("Table.focusCellHighlightBorder") : null);
            return this;
        }
    }
}
