package com.melsaro.diagnostics.client.feature.metrics;

import com.melsaro.appcritic.io.ProbeStatus;
import com.melsaro.diagnostics.client.datasource.DataListener;
import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.client.gui.swing.util.SwingRunnable;
import com.melsaro.diagnostics.client.gui.swing.util.SwingThreader;
import com.melsaro.diagnostics.common.data.graph.IMetricTrendRecord;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * The tree model for metrics. <p/> This class translates the metrics from the underlying collector data into a
 * tree of metrics that can be displayed. Modifications are made on the Swing EDT.
 */
public class MetricTreeModel extends DefaultTreeModel {
    private DataListener dataListener;
    private final IResourceManager resourceManager;
    /**
     * A map from the collector name to the node representing the collector.
     */
    private Map<String, DefaultMutableTreeNode> collectorNodes = new HashMap<String, DefaultMutableTreeNode>();
    /**
     * A map from the category name (plus the collector) to the node representing the category.
     */
    private Map<String, DefaultMutableTreeNode> categoryNodes = new HashMap<String, DefaultMutableTreeNode>();
    /**
     * A map from the metric data to the node representing the metric.
     */
    private Map<Object, MetricTreeNode> metricNodes = new HashMap<Object, MetricTreeNode>();

    /**
     * Static, so one probe status decides the trial mode for every tree model and every new metric
     * dataset.
     */
    public static boolean acTrial = false;

    /**
     * Constructs new MetricTreeModel, hooked up to a data control.
     *
     * @param control Controls the data stream coming from the agent.
     * @param resourceManager Provides message resources for user-facing strings.
     */
    public MetricTreeModel(DataSource control, IResourceManager resourceManager) {
        // The root is an empty node; LinkedTreePanel hides it.
        super(new DefaultMutableTreeNode());
        this.resourceManager = resourceManager;
        dataListener = new MyDataListener();
        // From here on the listener can call updateModel, so every field must be set up first.
        control.addListener(dataListener);
    }

    // get a node, creating it if necessary
    private DefaultMutableTreeNode getCollectorNode(String collector) {
        // check to see if the node exists
        DefaultMutableTreeNode ret = collectorNodes.get(collector);
        if (ret == null) {
            // it doesn't yet exist, so add its node
            ret = new DefaultMutableTreeNode(collector);
            collectorNodes.put(collector, ret);
            DefaultMutableTreeNode root = (DefaultMutableTreeNode) getRoot();
            root.add(ret);
            // Each new node sends a structure change for its parent; the view must not see added
            // nodes unannounced.
            nodeStructureChanged(root);
        }
        return ret;
    }

    // get a category node, creating it if necessary
    private DefaultMutableTreeNode getCategoryNode(String category, DefaultMutableTreeNode collector) {
        // The collector node's user object must be a String, as created by getCollectorNode.
        String key = getCategoryKey(category, (String) collector.getUserObject());
        // check to see if the node exists
        DefaultMutableTreeNode ret = categoryNodes.get(key);
        if (ret == null) {
            // it doesn't yet exist, so add its node
            ret = new DefaultMutableTreeNode(category);
            categoryNodes.put(key, ret);
            collector.add(ret);
            nodeStructureChanged(collector);
        }
        return ret;
    }

    // add or update the one metric node
    private void updateMetricNode(DefaultMutableTreeNode parent, IMetricTrendRecord record) {
        Object key = record.getData();
        MetricTreeNode metricNode = metricNodes.get(key);
        if (null == metricNode) {
            // it doesn't yet exist, so add its node
            metricNode = new MetricTreeNode(record, resourceManager);
            metricNodes.put(key, metricNode);
            parent.add(metricNode);
            nodeStructureChanged(parent);
        } else {
            // it already exists, so update the data
            metricNode.setUserObject(record);
        }
    }

    // Create from agent metrics
    private void updateModel(final List<IMetricTrendRecord> metrics) {

        // sort the metrics in place so the tree gets built in sequence
        Collections.sort(metrics, new Comparator<IMetricTrendRecord>() {
            // Records must carry MetricData; any other data type throws ClassCastException here.
            public int compare(IMetricTrendRecord record1, IMetricTrendRecord record2) {
                MetricData data1 = (MetricData) record1.getData();
                MetricData data2 = (MetricData) record2.getData();
                int collectorCompare = data1.getCollector().compareTo(data2.getCollector());
                if (0 != collectorCompare) {
                    // "system" metrics sort before metrics of other collectors
                    if (MetricData.isSystemMetric(data1)) {
                        return -1;
                    } else if (MetricData.isSystemMetric(data2)) {
                        return 1;
                    }
                }
                return collectorCompare != 0 ?
                       collectorCompare :
                       data1.getDisplayName().compareTo(data2.getDisplayName());
            }
        });

        // keep the lists of nodes we encounter
        Set<String> collectorSet = new HashSet<String>(collectorNodes.keySet());
        Set<String> categorySet = new HashSet<String>(categoryNodes.keySet());
        Set metricSet = new HashSet(metricNodes.keySet());

        // add the metrics one at a time to the tree
        Iterator<IMetricTrendRecord> i = metrics.iterator();
        while (i.hasNext()) {
            IMetricTrendRecord trendRecord = i.next();
            MetricData data = (MetricData) trendRecord.getData();

            // get the collector
            String collector = data.getCollector();
            // capitalize first letter
            collector = Character.toUpperCase(collector.charAt(0)) + collector.substring(1);

            // get the category 
            String category = data.getCategoryId();

            // whatever is left in the sets afterwards is no longer in use
            if (category != null) {
                // Must use the same capitalized collector name as getCategoryNode, or live
                // categories would be removed.
                categorySet.remove(getCategoryKey(category, collector));
            }
            collectorSet.remove(collector);
            metricSet.remove(data);

            // get the parent collector node
            DefaultMutableTreeNode collectorNode = getCollectorNode(collector);

            // if no category, put metric node directly under collector
            if (category == null) {
                updateMetricNode(collectorNode, trendRecord);
            } else {  // otherwise, place under category
                updateMetricNode(getCategoryNode(category, collectorNode), trendRecord);
            }
        }

        // notify JTree of any changes to the model
        if (collectorSet.isEmpty() && categorySet.isEmpty() && metricSet.isEmpty()) {
            // whole structure the same, just update values
            nodesChanged((TreeNode) getRoot(), null);
        } else {
            // whole structure isn't the same, remove the old nodes
            removeUnused(collectorSet, collectorNodes);
            // Categories are removed before metrics, so a removed category takes its metrics'
            // nodes out of the tree with it.
            removeUnused(categorySet, categoryNodes);
            removeUnused(metricSet, metricNodes);
            // One structure change from the root covers every removal, so removeUnused sends no
            // events itself.
            nodeStructureChanged((TreeNode) getRoot());
        }
    }

    private void removeUnused(Set unusedSet, Map nodeMap) {
        Iterator i = unusedSet.iterator();
        while (i.hasNext()) {
            Object unused = i.next();
            MutableTreeNode node = (MutableTreeNode) nodeMap.get(unused);
            // Keys with no node in the map are skipped.
            if (null != node) {
                node.removeFromParent();
                nodeMap.remove(unused);
            }
        }
    }

    private String getCategoryKey(String category, String collector) {
        return new StringBuffer().append(collector).append("/").append(category).toString();
    }

    /**
     * A data listener that forwards data metrics to the metric tree model.
     */
    private class MyDataListener extends DataListener.Adapter {
        public void metricsChanged(final List<IMetricTrendRecord> metrics) {
            // Update the tree on the swing thread
            SwingThreader.callInSwingThread(new SwingRunnable() {
                protected void doSwingWork() {
                    updateModel(metrics);
                }
            });
        }

        public void probeStatusChanged(ProbeStatus probeStatus) {
            // Later dataset creation picks its history length from this flag.
            acTrial = probeStatus.acTrialMode;
            super.probeStatusChanged(probeStatus);
        }


    }
}
