package com.melsaro.diagnostics.client.component.view.chart;

/**
 * Represents a type which can safely be cleaned up
 */
public interface DisposableLegendItem {

    /**
     * Permits cleanup of the item to prevent resource leakage
     */
    public void dispose();
}
