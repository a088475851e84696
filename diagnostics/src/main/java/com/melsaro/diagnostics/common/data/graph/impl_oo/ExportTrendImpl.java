/*
 * Extends a trend with a secondary trend and the MetricData of the exported metric, serialized
 * after the base trend data. The reading constructor reads the base trend, the secondary trend and
 * the metric data in that order, and write emits them in the same order. The other constructors
 * leave secondaryTrend null, and the copy constructor also leaves metricData null, so write needs
 * the setters called first.
 */
package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;

public class ExportTrendImpl extends TrendImpl
{

    private static final long       serialVersionUID = 7836734733829437090L;
    MetricData metricData;
    TrendImpl       secondaryTrend;

    public ExportTrendImpl(IWritable.DataIn input) throws IOException
    {
        super(input);
        secondaryTrend = new TrendImpl(input);
        metricData = new MetricData( input );
    }

    /**
     * trendData must be a MetricData, or the cast throws ClassCastException.
     */
    public ExportTrendImpl(INodeData data, INodeData trendData, Metric.Type type, long trendResolution)
    {
        super(data, trendData, type, trendResolution);
        metricData = (MetricData)trendData;
    }

    public ExportTrendImpl(TrendImpl toCopy)
    {
        super(toCopy);
    }
    
    /**
     * Uses data both as node data and as trend data, so data must itself be a MetricData.
     */
    public ExportTrendImpl(NodeDataPathKey nodeDataPathKey, INodeData data, Metric.Type type, long trendResolution)
    {
        super(data, data, type, trendResolution);
        metricData = (MetricData) data;
    }

    @Override
    public void write(final IWritable.DataOut output) throws IOException
    {
        super.write(output);
        secondaryTrend.write( output );
        metricData.write( output );
    }

    public MetricData getMetricData()
    {
        return metricData;
    }

    public void setMetricData( MetricData metricData )
    {
        this.metricData = metricData;
    }

    public TrendImpl getSecondaryTrend()
    {
        return secondaryTrend;
    }

    public void setSecondaryTrend( TrendImpl secondaryTrend )
    {
        this.secondaryTrend = secondaryTrend;
    }

}
