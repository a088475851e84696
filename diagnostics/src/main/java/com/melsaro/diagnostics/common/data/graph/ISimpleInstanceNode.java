package com.melsaro.diagnostics.common.data.graph;

/**
 * Allows for viewing only the instance fields which need to be accessed outside of the powertrace profiler.
 */
public interface ISimpleInstanceNode extends IInstanceSelection {
    /**
     * CPU figures are given together with their sample count because CPU data can be missing.
     */
    public long getCpuTime();

    public long getCpuTimeCount();

    public boolean didTimeOut();

    public boolean wasExceptionThrown();

    public boolean isForAggregationOnly();
}
