package com.melsaro.diagnostics.client.feature.metrics;

import com.melsaro.diagnostics.client.component.helpers.FixedHistoryDataSet;
import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.IMetricTrendRecord;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.Trend;
import com.melsaro.diagnostics.common.data.graph.impl_oo.AppCriticMetricTrendRecord;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import ilog.views.chart.data.IlvDefaultDataSet;

import java.text.NumberFormat;
import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * The metric node in the metric tree model, with min, max and average value nodes beneath it.
 */
public class MetricTreeNode extends DefaultMutableTreeNode {

    /**
     * Shared by every node; NumberFormat is not thread safe, so it should only be used on the
     * Swing thread.
     */
    private static final NumberFormat format = NumberFormat.getInstance();

    private static final String KEY_PREFIX = "profiler.metric_tree_node";

    private final IResourceManager resourceManager;

    private FixedHistoryDataSet dataset;
    private long last = 0;
    /**
     * Trial mode keeps 5 minutes, 300000 ms, of history; otherwise 3 hours, 10800000 ms.
     */
    private long historyIfTrialMode = 5 * 60 * 1000L;
    private long historyIfNotTrialMode = 3 * 60 * 60 * 1000L;

    /**
     * Constructs a new tree node for a metric. The metric is stored in the node as its user object.
     *
     * @param trend The metric.
     * @param resourceManager A resource manager to get i18n messages for stat labels.
     */
    public MetricTreeNode(IMetricTrendRecord trend, IResourceManager resourceManager) {
        super(trend);
        this.resourceManager = resourceManager;
        // The three value children must stay in this order; their index chooses min, max and avg.
        add(new MetricValueTreeNode());
        add(new MetricValueTreeNode());
        add(new MetricValueTreeNode());
        // Every new node sets this shared format again: at most 2 decimals, with grouping.
        format.setMaximumFractionDigits(2);
        format.setGroupingUsed(true);
    }

    // Returns the string to appear in the metric name column
    public String toString() {
        IMetricTrendRecord trendRecord = (IMetricTrendRecord) getUserObject();
        return trendRecord.getData().getDisplayName();
    }

    public void setUserObject(Object ob) {
        super.setUserObject(ob);
        // Dataset will be null during tree construction. After a dataset is queried need to update it as new stuff 
        // comes in.
        if (null != dataset) {
            updateDataSet();
        }
    }

    // pick up the dataset from the trend, if it hasn't been set yet
    public IlvDefaultDataSet getDataSet(int historyLimit) {
        // Only the first call builds the dataset. The historyLimit argument is unused; history
        // length depends on acTrial at that moment.
        if (null == dataset) {
            IRecord record = (IRecord) getUserObject();
            if (MetricTreeModel.acTrial) {
                dataset = new FixedHistoryDataSet(record.getData().getDisplayName(), historyIfTrialMode);  
            } else {
                dataset = new FixedHistoryDataSet(record.getData().getDisplayName(), historyIfNotTrialMode);                
            }
            updateDataSet();
        }
        return dataset;
    }

    private void updateDataSet() {
        // Needs a MetricTrendRecord, which is more specific than the IMetricTrendRecord the
        // constructor accepts.
        AppCriticMetricTrendRecord record = (AppCriticMetricTrendRecord) getUserObject();

        // Use the trend to populate the whole dataset, since this code may get called after some samples have 
        // already been added.
        Trend trend = record.getTrend();
        // The last point reuses the previous gap; -1 stays if no earlier point was added.
        long prevDuration = -1;
        for (int i = 0; i < trend.getNumberOfPoints(); i++) {
            double value = trend.getPointValue(i);
            if (!Double.isNaN(value)) {
                long pointTime = trend.getPointTime(i);

                long msUntilNext = -1;

                // Example: times 1000, 2000, 3000 give gaps of 1000, and the last point also gets
                // 1000.
                if (i == trend.getNumberOfPoints() - 1) {
                    msUntilNext = prevDuration;
                } else {
                    msUntilNext = trend.getPointTime(i + 1) - pointTime;
                }

                // Loading stops at the first backward step and also at a last point with no
                // earlier gap, so points before stay loaded.
                if (msUntilNext < 0) {
                    // The point times went backwards, stop loading data.
                    return;
                }

                // Only points with a time are added.
                if (pointTime > 0) {
                    // addOrUpdateData lets a full reload of the trend add the same points again.
                    dataset.addOrUpdateData(pointTime, trend.getPointValue(i));
                    prevDuration = msUntilNext;
                }
            }
        }
    }

    /**
     * A labeled value node under the metric (e.g. "Avg: ").
     */
    class MetricValueTreeNode implements MutableTreeNode {
        private DefaultMutableTreeNode parent;

        public String toString() {
            // The value is taken from the parent's record, chosen by this node's position.
            if (null == parent) {
                return resourceManager.getString(KEY_PREFIX + ".null_parent");
            }
            IAggregateRecord record = (IAggregateRecord) parent.getUserObject();
            // The position under the parent chooses the stat: 0 min, 1 max, 2 average.
            int index = parent.getIndex(this);
            switch (index) {
                case 0:
                    return resourceManager.getFormattedString(KEY_PREFIX + ".min_label",
                        new String[] { format.format(record.getMinimum()) });
                case 1:
                    return resourceManager.getFormattedString(KEY_PREFIX + ".max_label",
                        new String[] { format.format(record.getMaximum()) });
                case 2:
                    return resourceManager.getFormattedString(KEY_PREFIX + ".avg_label",
                        new String[] { format.format(record.getAverage()) });
                default:
                    return resourceManager.getString(KEY_PREFIX + ".unknown_label");
            }
        }

        /**
         * ************************************* Tree node overrides. ******************************************
         */

        public TreeNode getParent() {
            return parent;
        }

        public void setParent(MutableTreeNode parent) {
            // The parent must be a DefaultMutableTreeNode, since toString reads its user object
            // and index.
            this.parent = (DefaultMutableTreeNode) parent;
        }

        public void insert(MutableTreeNode child, int index) {
            throw new UnsupportedOperationException();
        }

        public void remove(int index) {
            throw new UnsupportedOperationException();
        }

        public void remove(MutableTreeNode node) {
            throw new UnsupportedOperationException();
        }

        public void removeFromParent() {
            if (null != parent) {
                parent.remove(this);
            }
        }

        public void setUserObject(Object object) {
            // intentionally blank, the node never has a user object
        }

        public boolean isLeaf() {
            return true;
        }
        
        /**
         * ****************************************** Leaf node, no children. *******************************************
         */

        public Enumeration children() {
            // Returns null, not an empty enumeration; callers must check getChildCount or isLeaf
            // first.
            return null;
        }

        public boolean getAllowsChildren() {
            return false;
        }

        public TreeNode getChildAt(int index) {
            return null;
        }

        public int getChildCount() {
            return 0;
        }

        public int getIndex(TreeNode node) {
            return -1;
        }
    }
}
