package com.melsaro.diagnostics.client.component.view;

import com.melsaro.diagnostics.client.component.properties.FilterList;
import com.melsaro.diagnostics.client.component.view.chart.data.DataSet;
import com.melsaro.diagnostics.client.component.view.chart.data.InstanceTreeDataSet;
import com.melsaro.diagnostics.client.component.view.chart.data.TrendDataSet;
import com.melsaro.diagnostics.client.resources.ResourceManagerKey;
import com.melsaro.diagnostics.client.util.ClientStringUtil;
import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.TreeSummary;
import com.melsaro.diagnostics.common.data.graph.Trend;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.graph.node.IndexData;
import com.melsaro.diagnostics.common.data.graph.node.TreeData;
import com.melsaro.diagnostics.common.format.Formatting;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.ReflectionHelper;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;

import ilog.views.chart.IlvDisplayPoint;
import ilog.views.chart.IlvScale;

import java.util.LinkedHashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Builds tool tips that are used throughout the ui.
 */
public class ToolTipBuilder {


    /**
     * The prefix used to get a tooltip key for node data from the resource
     * manager.
     */
    public static final String ENTITY_KEY_PREFIX = "entity.tool_tip.";
    /**
     * Resource keys for the start/end time rows and the metric title are built by appending a
     * suffix to this prefix.
     */
    private static final String CHART_KEY_PREFIX = "chart.tool_tip.";

    private static final IResourceManager RESOURCE_MANAGER = ResourceManager.getResourceManager(ResourceManagerKey.class);
    /**
     * Shared by every tooltip; the chart metric label and the formatted point value both come from
     * here.
     */
    private static final Formatting FORMATTING = new Formatting(new PropertiesUtil(), RESOURCE_MANAGER, null);
    /**
     * Resolved once at class load, so these labels do not follow a later change of resource
     * bundle.
     */
    private static final String INSTANCE_TREE_HEADER =
            RESOURCE_MANAGER.getString(ENTITY_KEY_PREFIX + "instance.header");
    private static final String DEFAULT_HEADER =
            RESOURCE_MANAGER.getString(ENTITY_KEY_PREFIX + "default.header");
    private static final String INSTANCE_TREE_TYPE_LABEL =
            RESOURCE_MANAGER.getString(ENTITY_KEY_PREFIX + "instance.type");
    /**
     * Maximum length of a tooltip line before the value is wrapped.
     */
    public static final int MAX_TOOLTIP_STR_LEN = 120;

    /**
     * Only static builders; no instances.
     */
    private ToolTipBuilder() {
    }


    /**
     * Builds a tool tip that displays the key that was passed in.
     *
     * @param key the node's unique key
     * @return the formatted tool tip
     */
    public static String buildToolTipFromUniqueKey(EntityKey key, FilterList excludedList) {
        // A null key yields a null tooltip rather than an empty table.
        if (null == key) {
            return null;
        }
        StringBuffer buffer = new StringBuffer();
        INodeData nodeData = key.getLast();
        // Header key is the prefix, the node's class name and ".header"; the class name is not
        // validated.
        String header = RESOURCE_MANAGER.getString(ENTITY_KEY_PREFIX +
                ReflectionHelper.getClassName(nodeData.getClass()) + ".header");
        buildTableTop(buffer, header);
        // Path rows come before the node's own detail rows, so the display name shown in the path
        // is skipped in the details.
        buildPathDetails(buffer, key);
        buildNodeDetails(buffer, nodeData, excludedList);
        buildTableBottom(buffer);
        return buffer.toString();
    }

    /**
     * Builds a tool tip for the node data.
     *
     * @param nodeData as title and details of the tool tip
     * @return the formatted tool tip
     */
    public static String buildNodeDataToolTip(INodeData nodeData, FilterList excludedList) {
        StringBuffer buffer = new StringBuffer();
        String entityKey = ENTITY_KEY_PREFIX +
                ReflectionHelper.getClassName(nodeData.getClass());
        buildTableTop(buffer, RESOURCE_MANAGER.getString(entityKey + ".header"));
        // Uses the bare class key (no ".header") as the row label for the node's display name.
        buildRow(buffer, RESOURCE_MANAGER.getString(entityKey), nodeData.getDisplayName());
        buildNodeDetails(buffer, nodeData, excludedList);
        buildTableBottom(buffer);
        return buffer.toString();
    }

    /**
     * Builds a tool tip for the chart or table data point.
     *
     * @param xScale    to determine the time value
     * @param dataSet   the data for the trend for this point
     * @return the formatted tool tip
     */
    public static String buildChartToolTip(IlvDisplayPoint displayPoint, IlvScale xScale, DataSet dataSet) {
        StringBuffer buffer = new StringBuffer();
        // get the key and node data to build the header
        EntityKey key = dataSet.getTrendKey();
        // Header and path both come from the last node of the trend key.
        INodeData nodeData = key.getLast();
        // get the header, if this is an instance graph, use it's type, otherwise use the
        // node data.
        boolean isInstanceTree = dataSet instanceof InstanceTreeDataSet;
        String header;
        if (isInstanceTree) {
            header = INSTANCE_TREE_HEADER;
        } else {
            header = RESOURCE_MANAGER.getString(ENTITY_KEY_PREFIX +
                    ReflectionHelper.getClassName(nodeData.getClass()) + ".header");
        }
        // get the default header, if no header was found above
        if (null == header) {
            // Covers a resource lookup returning null, for either the instance header or a
            // per-class header.
            header = DEFAULT_HEADER;
        }
        //build the tooltip
        buildTableTop(buffer, header);
        // if this is an instance graph, build the top row then the metric details
        if (isInstanceTree) {
            // The instance type row has to go right after the header so that it comes before the
            // path rows.
            buildInstanceTreeTypeRow(buffer, (InstanceTreeDataSet) dataSet);
        }
        buildPathDetails(buffer, key);
        buildChartDetails(buffer, displayPoint, xScale, dataSet);
        buildTableBottom(buffer);
        return buffer.toString();
    }


    /**
     * Builds a tool tip for a table column
     *
     * @param columnName tooltip header
     * @param columnTip  tooltip body
     */
    public static String buildTableColumnToolTip(String columnName, String columnTip) {

        StringBuffer buffer = new StringBuffer();

        buildTableTop(buffer, columnName);
        // A null key makes buildRow write a single value cell with no label column.
        buildRow(buffer, null, columnTip);
        buildTableBottom(buffer);

        return buffer.toString();
    }

    public static String buildToolTip(String header, LinkedHashMap<String, String> entryMap) {
        if (entryMap == null) {
            // With no entries, the raw header is returned as is, not wrapped in HTML.
            return header;
        }

        StringBuffer buffer = new StringBuffer();

        buildTableTop(buffer, header);
        for (Map.Entry<String, String> e : entryMap.entrySet()) {
            String key = e.getKey();
            if (key == null) {
                // Every row needs a label; a null key aborts the whole tooltip, even after earlier
                // rows were written.
                throw new IllegalArgumentException();
            }
            buildRow(buffer, key, e.getValue());
        }
        buildTableBottom(buffer);
        return buffer.toString();
    }

    public static String buildToolTip(String header, String body) {
        StringBuffer buffer = new StringBuffer();
        buildTableTop(buffer, header);
        // The body is appended unescaped and not wrapped, so callers may pass HTML markup.
        buildRow(buffer, null, body, false);
        buildTableBottom(buffer);
        return buffer.toString();
    }

    /**
     * Builds the instance tree type row for a detailed tooltip
     *
     * @param buffer the buffer to write to
     */
    private static void buildInstanceTreeTypeRow(StringBuffer buffer, InstanceTreeDataSet dataSet) {
        TreeSummary treeSummary = dataSet.getTreeSummary();
        // Assumes the tree summary always carries TreeData; any other type throws
        // ClassCastException.
        TreeData treeData = (TreeData) treeSummary.getData();
        String metricKey = treeData.getType().getKey();
        String formattedMetric = RESOURCE_MANAGER.getString(
                "instance_tree." + metricKey);
        buildRow(buffer, INSTANCE_TREE_TYPE_LABEL, formattedMetric);
    }

    /**
     * Builds the path details for a detailed tooltip.  This walks backwards through
     * the path to get the granular nodes (not summary and not grouping nodes).
     *
     * @param buffer the buffer to write to.
     * @param key    the key to the last node in the path
     */
    private static void buildPathDetails(StringBuffer buffer, EntityKey key) {
        // Starting the iterator at size() and walking back lists the last node first and the root
        // last.
        ListIterator<INodeData> iterator = key.getNodeDataPath().listIterator(key.getNodeDataPath().size());
        while (iterator.hasPrevious()) {
            INodeData node = iterator.previous();
            // we don't display grouping (attach, detach or method) or index nodes.
            if ((!(node instanceof GroupBy)) && (!(node instanceof IndexData))) {
                String label = RESOURCE_MANAGER.getString(ENTITY_KEY_PREFIX +
                        ReflectionHelper.getClassName(node.getClass()));
                buildRow(buffer, label, node.getDisplayName());
            }
        }
    }

    /**
     * Builds the chart details for a detailed tooltip
     *
     * @param buffer       the buffer to write to.
     * @param displayPoint the point representing the chosen value
     * @param xScale       the scale used to generate the times
     * @param dataSet      the data for the trend for this point, used to get the metric
     */
    private static void buildChartDetails(StringBuffer buffer, IlvDisplayPoint displayPoint,
                                          IlvScale xScale, DataSet dataSet) {
        // first handle the correct times for the start and end
        if (dataSet instanceof TrendDataSet) {
            Trend trend = ((TrendDataSet) dataSet).getTrend();
            // the interval length is taken from the first two points of the trend
            if (trend.getNumberOfPoints() > 1) {
                // Example: point times 1000 and 61000 give dur 60000, so a point at x=120000 shows
                // 120000 to 180000. The spacing of the first two points is assumed for every
                // point.
                double begin = trend.getPointTime(0);
                double end = trend.getPointTime(1);
                double dur = end - begin;
                double curX = displayPoint.getXData();
                double rangeEnd = curX + dur;
                String startTime = xScale.computeLabel(curX);
                String endTime = xScale.computeLabel(rangeEnd);

                buildRow(buffer, RESOURCE_MANAGER.getString(CHART_KEY_PREFIX + "start_time"), startTime);
                buildRow(buffer, RESOURCE_MANAGER.getString(CHART_KEY_PREFIX + "end_time"), endTime);
            }
        } else if (dataSet instanceof InstanceTreeDataSet) {
            double startTimeValue = ((InstanceTreeDataSet) dataSet).getStartTimeInMillis();
            String startTime = xScale.computeLabel(startTimeValue);
            buildRow(buffer, RESOURCE_MANAGER.getString(CHART_KEY_PREFIX + "start_time"), startTime);

            double endTimeValue = ((InstanceTreeDataSet) dataSet).getEndTimeInMillis();
            String endTime = xScale.computeLabel(endTimeValue);
            buildRow(buffer, RESOURCE_MANAGER.getString(CHART_KEY_PREFIX + "end_time"), endTime);
        } else {
            // Only trend and instance tree data sets are supported; any other type fails here
            // before any metric row is written.
            throw new IllegalArgumentException("Unknown dataset: " + dataSet);
        }
        // now write the metric details
        Metric metric = dataSet.getMetric();
        if (null != metric) {
            String metricLabel;
            if (dataSet instanceof InstanceTreeDataSet) {
                // Instance trees use a fixed title; other charts use the metric's own label with a
                // colon appended.
                metricLabel = RESOURCE_MANAGER.getString("instance_tree.tool_tip.metric_title");
            } else {
                metricLabel = FORMATTING.getMetricLabel(metric) + ":";
            }

            // The y value is formatted using the metric, with the flag passed as true.
            String metricValue = FORMATTING.formatValue(displayPoint.getYData(), metric,
                    true);
            buildRow(buffer, metricLabel, metricValue);
        }
    }


    /**
     * Builds the node details for a detailed tooltip.
     * Checks the excluded list to see if the node name should be skipped.
     *
     * @param buffer       the buffer to write to.
     * @param nodeData     the last node in the path
     * @param excludedList the list of keys that should not be displayed in the excluded list.
     */
    private static void buildNodeDetails(StringBuffer buffer, INodeData nodeData, FilterList excludedList) {
        // Unchecked double cast; it assumes every display key is a String.
        Set<String> displayKeys = (Set<String>) (Set) nodeData.getDisplayKeys(0L);
        for (String key : displayKeys) {
            // exclude displayName ("name" or "method_name") when used because
            // it is already displayed by buildPathDetails.
            if (!(key.equals("name") || key.equals("displayName") || key.equals("method_name"))) {
                // exclude entries in the excludedList if present.
                if (excludedList == null || !excludedList.contains(key)) {
                    // build the row using the display and resource keys.
                    buildRow(buffer,
                            RESOURCE_MANAGER.getString(ENTITY_KEY_PREFIX + key), nodeData.getValueForKey(key));
                }
            }
        }
    }

    /**
     * This method builds the row for a generic table
     *
     * @param buffer The stringBuffer being manipulated.
     * @param key    The String describing the value in a generic table.
     * @param value  The String that represents the value in a generic table.
     */
    private static void buildRow(StringBuffer buffer, String key, String value) {
        buildRow(buffer, key, value, true);
    }

    private static void buildRow(StringBuffer buffer, String key, String value, boolean useSafeStrings) {
        // Rows with a null value are dropped completely, including their label.
        if (null == value) {
            return;
        }

        // Narrow empty side cells pad each row; all cells share the pale background.
        buffer.append("<tr><td width=2 bgcolor=FFFFDD></td>");
        if (null != key) {
            buffer.append("<td bgcolor=FFFFDD><strong>");

            if (useSafeStrings) {
                ClientStringUtil.buildHTMLSafeString(buffer, key);
            } else {
                buffer.append(key);
            }

            buffer.append("</strong></td><td width=5 bgcolor=FFFFDD></td>");
            buffer.append("<td bgcolor=FFFFDD>");
        } else {
            buffer.append("<td bgcolor=FFFFDD>");
        }

        if (useSafeStrings) {
            // wrap long values onto a second line and cut off anything beyond two lines
            if (value.length() > MAX_TOOLTIP_STR_LEN) {
                // Example with limit 120: a 300-char value keeps chars 0–119, a newline, chars
                // 120–239 and "..."; a 200-char value keeps all of it with a newline after char
                // 120.
                if (value.length() > MAX_TOOLTIP_STR_LEN * 2) {
                    value = value.substring(0, MAX_TOOLTIP_STR_LEN) + "\n"
                            + value.substring(MAX_TOOLTIP_STR_LEN, MAX_TOOLTIP_STR_LEN * 2) + "...";
                } else {
                    value = value.substring(0, MAX_TOOLTIP_STR_LEN) + "\n"
                            + value.substring(MAX_TOOLTIP_STR_LEN);
                }
            }
            // Escaping runs after wrapping, so the inserted newline and "..." are escaped too.
            ClientStringUtil.buildHTMLSafeString(buffer, value);
        } else {
            buffer.append(value);
        }
        buffer.append("</td><td width=2 bgcolor=FFFFDD></td></tr>");
    }

    private static void buildTableTop(StringBuffer buffer, String header) {
        // Opens the outer table and leaves the inner rows table open; buildTableBottom must be
        // called to close both.
        buffer.append("<html><body bgcolor=666666><table border=0 cellpadding=1 cellspacing=0>");
        buffer.append("<tr><td align=center height=20><strong><font color=white>");
        ClientStringUtil.buildHTMLSafeString(buffer, header);
        buffer.append("</font></strong></td></tr>");
        buffer.append("<tr><td><table width=100% border=0 cellpadding=0 cellspacing=0>");

    }

    /**
     * Adds the table bottom to the string buffer.
     *
     * @param buffer The stringBuffer being manipulated.
     */
    private static void buildTableBottom(StringBuffer buffer) {
        // Closes the inner table, its cell and row, then the outer table and the document opened
        // in buildTableTop.
        buffer.append("</table></td></tr></table></body></html>");
    }


}
