package com.melsaro.diagnostics.client.feature.debuggingSupport;

import com.melsaro.diagnostics.client.datasource.SummaryDataHandle;
import com.melsaro.diagnostics.client.feature.ExportException;
import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.feature.FeatureViewType;
import com.melsaro.diagnostics.client.feature.state.FeatureState;
import com.melsaro.diagnostics.client.feature.view.FeatureView;
import com.melsaro.diagnostics.client.gui.swing.table.AbstractTableModel;
import com.melsaro.diagnostics.client.gui.swing.table.DoubleCellRenderer;
import com.melsaro.diagnostics.client.gui.swing.table.LongCellRenderer;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.client.util.MetricMonitor;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.monitoring.IMetricProcedure;
import com.melsaro.diagnostics.common.modules.monitoring.IMetricProvider;
import com.melsaro.diagnostics.common.modules.monitoring.IMonitor;
import com.melsaro.diagnostics.common.modules.monitoring.IMonitorMetric;
import com.melsaro.diagnostics.common.modules.monitoring.IProviderProcedure;
import com.melsaro.diagnostics.common.modules.monitoring.LongCounterMetric;
import com.melsaro.diagnostics.common.modules.monitoring.RateMetric;
import com.melsaro.diagnostics.common.modules.monitoring.RatioMetric;
import com.melsaro.diagnostics.common.util.InfrequentEventScheduler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Displays all of the metric information known to this client's JVM.
 */
public class MetricViewer implements DebuggingFeature {

    /**
     * No operation.
     */
    public void activate() {
    }

    /**
     * No operation.
     */
    public void addListener(Feature.Listener listner) {
    }

    /**
     * No operation.
     */
    public void deactivate() {
    }

    /**
     * No operation.
     */
    public void dispose() {
    }

    /**
     * No operation.
     */
    public void export() throws ExportException {
    }

    /**
     * No operation.
     */
    public SummaryDataHandle getDataHandle() {
        return null;
    }

    /**
     * Returns the name of this feature.
     */
    public Feature.Description getDescription() {
        return new Feature.Description.Impl("Metric Monitor");
    }

    /**
     * Null.
     */
    public FeatureState getFeatureState() {
        return null;
    }

    /**
     * Returns the perspective of this feature as a monitored
     * collection of metrics.
     */
    public FeatureView getFeatureView(FeatureViewType viewType) {
        // Filled by the callback below; only the first entry is used.
        final ArrayList<IMetricProvider> metricProviders = new ArrayList<IMetricProvider>();
        final IMonitor metricMonitor = MetricMonitor.getMetricMonitor();
        // Only looking for a single provider at the moment...
        metricMonitor.forEachProvider(new IProviderProcedure() {
            public boolean apply(IMetricProvider provider) {
                metricProviders.add(provider);
                // Returning false from the callback ends the walk after the first provider.
                return false;
            }
        });
        // Only reached if the callback keeps going, so this warning guards a later change to the
        // callback.
        if (metricProviders.size() > 1) {
            Loggers.USER_INTERFACE.warning("MetricViewer only currently deals with a single metric provider...");
        }
        // Passes null if the monitor has no providers, so the model stays empty.
        return new MetricView(new MetricTableModel(metricMonitor, metricProviders.isEmpty() ? null : metricProviders.get(0)));
    }

    /**
     * Returns 20.
     */
    public int getPriority() {
        return 20;
    }

    /**
     * No operation.
     */
    public Target getTarget() {
        return null;
    }

    /**
     * No operation.
     */
    public boolean isExportable() {
        return false;
    }

    /**
     * No operation.
     */
    public boolean removeListener(Feature.Listener listener) {
        return false;
    }

    /**
     * No operation.
     */
    public String toXML() {
        return null;
    }

    /*
     * This model makes sure the metric provider's data is shown.
     */
    private class MetricTableModel extends AbstractTableModel {

        /** The first column index. */
        private final static int NAME_COLUMN = 0;
        /** The second column index. */
        private final static int TYPE_COLUMN = 1;
        /** The third column index. */
        private final static int VALUE_COLUMN = 2;
        /** The number of columns. */
        private final static int COLUMN_COUNT = 3;

        /** Notifies the table that the metric values changed. */
        private final Runnable eventRetrieverEvent;
        /** Cached metrics. */
        private final List<IMonitorMetric> metrics = new ArrayList<IMonitorMetric>();

        /**
         * Creates a model for the metric provider, but only if a metric provider was identified.
         * @param metricMonitor Called to find all metrics of the provider
         * @param metricProvider The metric provider to get the metrics from
         */
        public MetricTableModel(IMonitor metricMonitor, IMetricProvider metricProvider) {

            eventRetrieverEvent = new Runnable() {
                public void run() {
                    // Reports rows 0 through size-1 of the value column only; with no metrics the
                    // last row is -1.
                    TableModelEvent event = new TableModelEvent(MetricTableModel.this, 0, metrics.size() - 1, VALUE_COLUMN, 0);
                    fireTableChanged(event);
                }
            };

            // With no provider the model stays empty and nothing is scheduled, though the refresh
            // event already exists.
            if (null == metricProvider) return;

            // Inner class callback procedure to gather all of the metrics.
            metricMonitor.forEachMetric(metricProvider, new IMetricProcedure() {
                public boolean apply(IMonitorMetric metric) {
                    metrics.add(metric);
                    // Returning true keeps the walk going so every metric of the provider is
                    // collected.
                    return true;
                }
            });

            // As the metrics continue to change values, this will make sure the view renders correctly.
            InfrequentEventScheduler.getSharedInstance().addEvent(eventRetrieverEvent, 3);
        }


        /**
         * {@inheritDoc}
         */
        @Override public String getColumnName(int columnIndex) {
            switch (columnIndex) {
                case NAME_COLUMN:
                    return "Metric Name";
                case TYPE_COLUMN:
                    return "Type";
                case VALUE_COLUMN:
                    return "Last Value";
                default:
                    return super.getColumnName(columnIndex);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Class<?> getColumnClass(int columnIndex) {
            switch (columnIndex) {
                case NAME_COLUMN:
                    // Returning the metric itself lets the table pick MetricNameTableCellRenderer
                    // for this column.
                    return IMonitorMetric.class;
                case TYPE_COLUMN:
                    return String.class;
                case VALUE_COLUMN:
                    // Number.class routes the value column to MetricValueTableCellRenderer.
                    return Number.class;
                default:
                    return super.getColumnClass(columnIndex);
            }
        }

        /**
         * {@inheritDoc}
         */
        public int getColumnCount() {
            return COLUMN_COUNT;
        }

        /**
         * {@inheritDoc}
         */
        public int getRowCount() {
            return metrics.size();
        }

        /**
         * {@inheritDoc}
         */
        public Object getValueAt(int rowIndex, int columnIndex) {
            IMonitorMetric metric = metrics.get(rowIndex);
            switch (columnIndex) {
                case NAME_COLUMN:
                    return metric;
                case TYPE_COLUMN:
                    return metric.getType();
                case VALUE_COLUMN:
                    return metric.getValue();
                default:
                    // Unknown columns return the column name, not a cell value.
                    return super.getColumnName(columnIndex);
            }
        }

        /**
         * The metric for the particular row.
         * @param rowIndex The metric finder
         * @return The metric
         */
        public IMonitorMetric getMetricAt(int rowIndex) {
            return metrics.get(rowIndex);
        }
    }


    /*
     * The feature view perspective using a JTable.
     */
    private class MetricView implements FeatureView {

        /** The table model. */
        private final MetricTableModel model;

        /**
         * Makes sure the model and view are connected to each oher.
         * @param model The supplier of the table information.
         */
        public MetricView(MetricTableModel model) {
            this.model = model;
        }

        /**
         * {@inheritDoc} @see com.melsaro.diagnostics.client.feature.view.FeatureView#getType()
         */
        public FeatureViewType getType() {
            return FeatureViewType.PRIMARY;
        }

        /**
         * {@inheritDoc} @see com.melsaro.diagnostics.client.feature.view.FeatureView#getView()
         */
        public JPanel getView() {
            // A new table is built on each call but all share the one model and its scheduled
            // refresh.
            JTable table = new JTable(model);
            table.setDefaultRenderer(IMonitorMetric.class, new MetricNameTableCellRenderer());
            table.setDefaultRenderer(Number.class, new MetricValueTableCellRenderer());
            JScrollPane scroller = new JScrollPane(table);
            JPanel view = new JPanel(new BorderLayout());
            view.add(scroller);
            return view;
        }
    }


    /*
     * Resolves the metric's name and description when the cell is drawn.
     */
    private class MetricNameTableCellRenderer extends DefaultTableCellRenderer {

        /** The metric informtion for the current row. */

        private IMonitorMetric lastKnownMetric;

        /**
         * Grab information about the metric's label and description.
         *
         * @param table The container of all of these cells
         * @param value The value of the current cell
         * @param isSelected Indicates if this is rendered as selected
         * @param hasFocus Indicates if the cell is rendered as focused
         * @param row The row of the current cell
         * @param column The column of the current cell
         * @return The component used to display the information
         */
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            MetricTableModel model = (MetricTableModel)table.getModel();
            // Remembered so the tooltip can describe the metric last rendered, since one renderer
            // draws every row.
            lastKnownMetric = model.getMetricAt(row);
            JLabel label = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // Displays the metric name instead of the metric object's string form.
            label.setText(lastKnownMetric.getName());
            return label;
        }

        /**
         * {@inheritDoc} @see javax.swing.JComponent#getToolTipText()
         */
        @Override
        public String getToolTipText() {
            // Empty until the first cell has been rendered.
            if (null != lastKnownMetric) {
                return lastKnownMetric.getDescription();
            } else return "";
        }
    }


    /*
     * Resolves the metric's value when the cell is drawn.
     */
    private class MetricValueTableCellRenderer extends DefaultTableCellRenderer {

        private final LongCellRenderer longRenderer = new LongCellRenderer();
        private final DoubleCellRenderer doubleRenderer = new DoubleCellRenderer();

        public MetricValueTableCellRenderer() {
        }

        /**
         * {@inheritDoc} @see javax.swing.table.DefaultTableCellRenderer#getTableCellRendererComponent(javax.swing.JTable,
         * java.lang.Object, boolean, boolean, int, int)
         */
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            MetricTableModel model = (MetricTableModel)table.getModel();
            IMonitorMetric metric = model.getMetricAt(row);

            // The renderer is chosen by metric type, not by the value's class, so each row formats
            // by what it measures.
            if (metric instanceof LongCounterMetric) {
                return longRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            } else if (metric instanceof RateMetric) {
                return doubleRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            } else if (metric instanceof RatioMetric) {
                return doubleRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            } else {
                // Other metric types fall back to the default renderer.
                return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            }
        }
    }
}
