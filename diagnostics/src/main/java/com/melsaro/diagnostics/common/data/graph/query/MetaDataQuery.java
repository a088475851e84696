package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import com.melsaro.diagnostics.common.modules.security.SessionData;

/**
 * Supplies information associated with query data (instead of actual data), including the metricType of the query.
 * 
 */
public abstract class MetaDataQuery extends Query
{
  public final static int MODIFY_METADATA_PRIVILEGE = SessionData.EXECUTE_PRIV;
  public final static String META_DATA_PARAMETER = "metadata";
  public final static String METRIC_TYPE_PARAMETER = "metricType";
  public final static String TYPE_PARAMETER = "type";

  protected final int metricTypeOrdinal;

  protected MetaDataQuery(Map<String, String> request, QueryFactory.Param actionParameter) throws InvalidQueryException
  {
    super(request, actionParameter);
    // Only the ordinal is kept, so reordering Metric.Type changes the meaning of queries already
    // written.
    this.metricTypeOrdinal = parseMetricTypeFromRequest(request).ordinal();
  }

  /**
   * Read constructor.
   */
  protected MetaDataQuery(IWritable.DataIn input) throws IOException
  {
    super(input);
    // Read with no range check; an ordinal outside Metric.Type fails later in getMetricType.
    metricTypeOrdinal = input.readInt();
  }

  /**
   * Write method.
   */
  @Override
  public void write(IWritable.DataOut output) throws IOException
  {
    super.write(output);
    // all members now; in write order
    output.writeInt(metricTypeOrdinal, "metricTypeOrdinal");
  }

  public final Metric.Type getMetricType()
  {
    return Metric.Type.values()[metricTypeOrdinal];
  }

  /**
   * Builds the node data for each path element, skipping "bucket" elements, in path order.
   */
  public final List<INodeData> getDataPath()
  {
    List<INodeData> dataPath = new LinkedList<INodeData>();

    for (IQueryPathElement element : getPath()) {
      INodeData data = element.getNodeData();
      // Bucket elements are left out of the data path entirely.
      if (!element.getQueryKey().equals("bucket")) {
        if (data != null) {
          dataPath.add(data);
        } else {
          // a latency query path element carries no node data; the latency metric stands in for it
          if (MetricData.isLatencyQueryPathElement(element)) {
            dataPath.add(MetricData.LATENCY_METRIC);
          } else {
            // every other path element must have node data
            throw new IllegalStateException("No INodeData for query key " + element.getQueryKey() + "\n; query=" + this.toString());
          }
        }
      }
    }
    return dataPath;
  }
}
