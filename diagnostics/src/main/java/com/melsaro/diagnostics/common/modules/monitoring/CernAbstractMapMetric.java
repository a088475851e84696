/*
 * Reports the current size of a wrapped colt map as a long metric, read again on every call; clear
 * is unsupported and always throws.
 */
package com.melsaro.diagnostics.common.modules.monitoring;

import cern.colt.map.AbstractMap;

public class CernAbstractMapMetric extends AbstractMonitorMetric {

    /**
     * Kept by reference, so its size follows changes the caller makes to the map.
     */
    private AbstractMap collection;

    public CernAbstractMapMetric( String name, String type,
                                  String description,
                                  AbstractMap collection ) {
        super( name, type, description );
        this.collection = collection;
    }

    public Number getValue() {
        return longValue();
    }

    public long longValue() {
        return collection.size();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

}
