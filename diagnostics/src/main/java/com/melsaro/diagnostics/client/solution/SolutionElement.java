package com.melsaro.diagnostics.client.solution;

/**
 * Marker interface for elements <em>of</em> a {@link Solution}.
 */
public interface SolutionElement {
}
