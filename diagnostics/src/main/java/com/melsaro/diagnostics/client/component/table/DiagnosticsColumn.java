package com.melsaro.diagnostics.client.component.table;

import com.melsaro.diagnostics.client.component.properties.ComponentProperties;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.format.Formatting;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.rc.retroweaver.runtime.ClassLiteral;

import java.util.Comparator;

import javax.swing.table.TableColumn;

public class DiagnosticsColumn extends TableColumn {
	
	private static final IResourceManager RESOURCES =
	      ResourceManager.getResourceManager(ClassLiteral.getClass("com/melsaro/diagnostics/client/resources/ResourceManagerKey"));
	  private static final String METRIC_CONTRIB_TO_TOOLTIP_KEY =
	      "metric.type.tooltip.contribTo_";
	  private static final String VALUE_OVER_THRESHOLD_TOOLTIP_KEY =
	      "value_over_threshold.tooltip";
	  private static final String METRIC_COLUMN_KEY =
	      "metric.name.column.label.";

	  private final Metric metric;
	  private final String columnId;
	  private final String title;
	  private final Class<? extends INodeData> nodeDataClass;
	  private final String valueKey;

	  /**
	   * Built on first request and cached; a null result is recomputed on every call.
	   */
	  private String toolTip; // late intiialized
	  private String resourceKey;
	  private final Formatting formatting;
	  private final ComponentProperties componentProperties;

	  public DiagnosticsColumn(String columnId,
	                           String displayNameKey,
	                           Formatting formatting,
	                           ComponentProperties componentProperties) {
	    this(null, columnId, displayNameKey, formatting, componentProperties);
	  }

	  public DiagnosticsColumn(Metric metric,
	                           Formatting formatting,
	                           ComponentProperties componentProperties) {
	    this(metric, Metric.getPropertyFromMetric(metric), null, formatting,
	         componentProperties);
	  }

	  /**
	   * Either a metric or a column ID is required. Column-ID columns try to resolve a metric
	   * first; if that throws, the column is not a metric column.
	   */
	  private DiagnosticsColumn(Metric metric, String columnId,
	                            String displayNameKey,
	                            Formatting formatting,
	                            ComponentProperties componentProperties) {

	    if (null == metric && null == columnId) {
	      throw new IllegalArgumentException(
	          "Must supply either a metric or column ID to DiagnosticsColumn constructor");
	    }

	    this.columnId = columnId;
	    String tmpTitle = null;
	    try {
	      if (null == metric) {
	        // throws illegal arg exception if no such property is found
	        metric = Metric.getMetricFromProperty(columnId);
	      }
	      tmpTitle = formatting.getMetricLabel(metric,
	                                           METRIC_COLUMN_KEY);
	    }
	    catch (IllegalArgumentException iae) {
	      // not a metric column
	    }
	    finally {
	      // Runs even when resolution throws, so the final field is always assigned, possibly to
	      // null.
	      this.metric = metric;
	    }

	    // figure out resourceKey
	    if (null != displayNameKey && columnId.equals("displayName")) {
	      resourceKey = displayNameKey + ".column";
	    }
	    else {
	      resourceKey = columnId.replaceAll(" ", ".");
	    }

	    // fall back to a recognizing node data
	    if (null == tmpTitle) {
	      tmpTitle = RESOURCES.getString(resourceKey + ".title.short");
	    }

	    // A missing title is logged with a stack trace but not rejected, so the title and toString
	    // may be null.
	    if (null == tmpTitle) {
	      Loggers.USER_INTERFACE.severe("Null column title for resourceKey: " +
	                                    resourceKey, new Exception());
	    }

	    this.title = tmpTitle;

	    this.formatting = formatting;

	    this.componentProperties = componentProperties;

	    // Order matters: the value key depends on the node data class found here.
	    nodeDataClass = discoverNodeDataClass();
	    valueKey = discoverValueKey();
	  }

	  /**
	   * Returns the metric for this column. This will be null when this column
	   * represents node data rather than a metric
	   * <p/>
	   * Hint: use the isMetric method to determine a column's representation
	   * @return metric that column represents or null if no metric
	   * @see #isMetric
	   */
	  public Metric getMetric() {
	    return metric;
	  }

	  /**
	   * Returns true if this column represents a metric
	   * @return true when a metric column
	   */
	  public boolean isMetric() {
	    return null != metric;
	  }

	  /**
	   * Returns true if this column represents node data
	   * @return true when a node data column
	   */
	  public boolean isNodeData() {
	    return null != nodeDataClass;
	  }

	  /**
	   * The class object of the node data that this column represents. This will
	   * be null if this column doesn't represent node data.
	   * @return type of node data when node data column
	   */
	  public Class<? extends INodeData> getNodeDataClass() {
	    return nodeDataClass;
	  }

	  /**
	   * The value key identifies the column value within a node object. Only
	   * columns for which {@link #isNodeData()} returns true will have a
	   * property key, all others return null
	   * @return key used to obtain column value from node data
	   */
	  String getValueKey() {
	    return valueKey;
	  }

	  private String discoverValueKey() {
	    String key;
	    if (isNodeData()) {
	      int space = columnId.indexOf(" ");
	      // For IDs of the form "ClassName key" the text after the first space is the key; a bare
	      // class name defaults to "displayName".
	      key = (-1 == space) ? "displayName" : columnId.substring(space + 1);
	    }
	    else {
	      key = null;
	    }

	    return key;
	  }

	  public String getTitle() {
	    return title;
	  }

	  public String getColumnId() {
	    return columnId;
	  }

	  public String getToolTip() {
	    if (null == toolTip) {
	      toolTip = formatToolTip();
	    }
	    return toolTip;
	  }

	  public Metric.Type getMetricType() {
	    if (metric != null) {
	      return metric.getType();
	    }
	    return null;
	  }

	  public String toString() {
	    return getTitle();
	  }

	  private String formatToolTip() {
	    // allow the value over threshold metric type to override the tip
	    String tmpToolTip = null;
	    if (null != metric &&
	        Metric.Type.VALUE_OVER_THRESHOLD.equals(metric.type)) {
	      String metricName = formatting.getMetricName(metric.getNameCategory());
	      tmpToolTip = RESOURCES.getFormattedString(VALUE_OVER_THRESHOLD_TOOLTIP_KEY,
	          new String[] {metricName});
	    }

	    if (null == tmpToolTip) {
	      tmpToolTip = RESOURCES.getString(resourceKey + ".tooltip");
	    }

	    if (null != tmpToolTip) {
	      // A contribTo property replaces every "{contrib}" placeholder with its resource text;
	      // the tip is left unchanged when either lookup is missing.
	      String contribToKey = componentProperties.getProperty("contribTo");
	      if (null != contribToKey) {
	        String contribTo =
	            RESOURCES.getString(METRIC_CONTRIB_TO_TOOLTIP_KEY + contribToKey);
	        if (null != contribTo) {
	          tmpToolTip = tmpToolTip.replaceAll("\\{contrib\\}", contribTo);
	        }
	      }
	    }
	    return tmpToolTip;
	  }

	  private Class<? extends INodeData> discoverNodeDataClass() {
	    Class <? extends INodeData>dataClass = null;
	    try {
	      int space = columnId.indexOf(" ");
	      String className = (-1 == space) ? columnId : columnId.substring(0, space);
	      // The text before the first space is loaded as a class name; unknown classes leave the
	      // column without node data.
	      dataClass = (Class <? extends INodeData>) Class.forName(className);
	      // A class loads but is rejected unless a short title resource exists for it.
	      if (!isSupportedNodeDataClass(className)) {
	        Loggers.USER_INTERFACE.warning("Unsupported node data column: " +
	                                       columnId);
	        dataClass = null;
	      }
	    }
	    catch (ClassNotFoundException cnfe) { //ignore
	    }
	    catch (ClassCastException cce) { //ignore
	    }
	    return dataClass;
	  }

	  /**
	   * A null argument throws NullPointerException instead of returning false.
	   */
	  public static boolean isSupportedNodeData(INodeData nodeData) {
	    if (nodeData == null) {
	      throw new NullPointerException();
	    }
	    return isSupportedNodeDataClass(nodeData.getClass().getName());

	  }

	  private static boolean isSupportedNodeDataClass(String nodeDataClassName) {
	    // supported node data classes have a short title resource
	    return RESOURCES.getString(nodeDataClassName + ".title.short") != null;
	  }

	  public static class ColumnComparator
	      implements Comparator<DiagnosticsColumn> {

	    /**
	     * Compares metric columns by name with metric type used as a secondary
	     * sort. Non metric columns are sorted by column ID.
	     * @param col1 column to compare
	     * @param col2 column to compare
	     * @return 0 if equal else negative or positive based on order
	     */
	    public int compare(DiagnosticsColumn col1, DiagnosticsColumn col2) {
	      // Null arguments compare equal to anything, so this order is not consistent when nulls
	      // are present.
	      int order = 0;
	      if (col1 != null && col2 != null) {
	        // only sort metrics
	        if (col1.metric == null && col2.metric == null) {
	          order = col1.columnId.compareToIgnoreCase(col2.columnId);
	        }
	        else if (col1.metric == null) { // non metrics go first
	          order = -1;
	        }
	        else if (col2.metric == null) {
	          order = 1;
	        }
	        else {
	          order = col1.metric.getName().compareTo(col2.metric.getName());
	          if (0 == order) { // then metric type
	            order = col1.metric.type.getKey().compareTo(col2.metric.type.getKey());
	          }
	        }
	      }
	      return order;
	    }
	  }
}
