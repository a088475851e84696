package com.melsaro.diagnostics.common.data.graph;

/**
 * This is an interface over the bi-directional relationship between metrics and their owning nodes.
 * The relationship is often Node->Metrics (many) and/or Node->Node (feature: transform), but in the case of  metric
 * status metric labels (detectors,root causes, response times), this is Node->Node (or IRecord->IRecord).
 * An upward relation from Node->Node occurs when an ancestor node's status is aggregated from its descendants'.
 * <br><br>
 * An IGraphNode (IRecord or INode) in the graph with associated ILabel metrics may be used as the subject or
 * object of a status rule relationship. The ILabel metrics are used to store information about the operator of the
 * rule.<br><br>
 * The least required recommended ILabel is one that stores a long Object[] or ArrayList&lt;Object&gt; set, into
 * a ILabel.MapElement with AttributeName=ILabel.CPU_TIME.
 * The order of the set-set is the order in which Metric.Type's values are to be stored in the status sequence.<br><br>
 * The summary represents a re-aggregated status of its subjects.
 * When there are no further metric statuses, i.e. the IRecord behind this summary is dormant,
 * the summarized value is 0.<br><br>
 * This assumes that higher values = more important status for all metrics (detectors use floating point number
 * values like 3.5).
 */
public interface IMetricSummary {
   
   /**
    * Higher values mean a more important status; a dormant record summarises to 0.
    */
   public byte getStatus();
   public byte getStatus( Metric.Type type );

   public double getThreshold();
   public double getThreshold( Metric.Type type );

   public double getValue();
   /**
    * Value as seen for a particular status change.
    */
   public double getValue( StatusChangeEvent evt );

   /**
    * Gets the same value as getValue(), but without dividing by the Weight.
    * @return
    */
   public double getPercentOverThreshold();
   public double getPercentOverThreshold( StatusChangeEvent evt );
   
   public INode<?> getMetricNode();

}
