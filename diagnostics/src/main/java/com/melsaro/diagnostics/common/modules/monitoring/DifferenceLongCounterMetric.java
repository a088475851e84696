/*
 * Reports metric1 minus metric2 on each read, taking the two values one after the other rather
 * than together; clear throws, while clearAll resets both inputs.
 */
package com.melsaro.diagnostics.common.modules.monitoring;

public class DifferenceLongCounterMetric extends AbstractMonitorMetric {

    private LongCounterMetric metric1;
    private LongCounterMetric metric2;


    public DifferenceLongCounterMetric( String name, String type,
                                        String description,
                                        LongCounterMetric metric1, LongCounterMetric metric2 ) {
        super( name, type, description );
        this.metric1 = metric1;
        this.metric2 = metric2;
    }

    public Number getValue() {
        return longValue();
    }

    public long longValue() {
        // Example: values 10 and 7 give 3; the result is negative when metric2 is larger.
        return metric1.longValue() - metric2.longValue();
    }

    public void clear() {
        throw new UnsupportedOperationException( "can't clear compound metrics" );
    }

    public void clearAll() {
        metric1.clear();
        metric2.clear();
    }

}
