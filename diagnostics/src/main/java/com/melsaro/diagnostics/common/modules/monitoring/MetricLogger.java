/*
 * Each round logs an empty marker line, then one line per provider and metric pair: provider name,
 * metric name and type, followed by what the metric prints.
 */
package com.melsaro.diagnostics.common.modules.monitoring;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.StringBufferOutputStream;

import java.io.IOException;

public class MetricLogger extends AbstractMetricLogger {
    public static final String METRICLOGGER_CAT = "com.melsaro.opal.common.monitoring.MetricLogger";

    public MetricLogger( Monitor monitor, long loggingInterval ) {
        super( monitor, loggingInterval );
    }

    public void logMetrics() {
        final StringBufferOutputStream sb = new StringBufferOutputStream();
        Loggers.METRIC.info( "" );
        monitor.forEachMetric(new IProviderMetricPairProcedure() {
            public boolean apply(IMetricProvider provider, IMonitorMetric metric) {
                    // The buffer is shared across the walk, so it is emptied before each metric.
                    sb.reset();
                    try {
                        sb.writeUTF( provider.getMetricProviderName() + ": " + metric.getName() +
                                                 " " + metric.getType() + " " );
                        metric.print( sb );
                        Loggers.METRIC.info( sb.toString() );
                    } catch (IOException ioe) {
                        // An IOException is logged as a warning and the walk continues, so
                        // logMetrics itself never throws it.
                        Loggers.METRIC.warning( ioe.getClass() + " " + ioe.getMessage() );
                    }
                return true;
            }
        } );
    }

}
