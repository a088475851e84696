/*
 * Reports the live size of a wrapped java.util.Collection on every read; clear always throws
 * UnsupportedOperationException.
 */
package com.melsaro.diagnostics.common.modules.monitoring;

import java.util.Collection;

public class CollectionMetric extends AbstractMonitorMetric {
    /**
     * Held by reference, so additions and removals made elsewhere show up in the next reading.
     */
    private Collection collection;

    public CollectionMetric( String name, String type, String description, Collection collection ) {
        super(name, type, description);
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
