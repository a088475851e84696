/*
 * Reports the live size of a wrapped java.util.Map on each read; clear always throws
 * UnsupportedOperationException.
 */
package com.melsaro.diagnostics.common.modules.monitoring;

import java.util.Map;

public class MapMetric extends AbstractMonitorMetric {
    /**
     * Held by reference, so entries added elsewhere are counted.
     */
    private Map map;

    public MapMetric( String name, String type, String description, Map map ) {
        super(name, type, description);
        this.map = map;
    }

    public Number getValue() {
        return longValue();
    }

    public long longValue() {
        return map.size();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }
}
