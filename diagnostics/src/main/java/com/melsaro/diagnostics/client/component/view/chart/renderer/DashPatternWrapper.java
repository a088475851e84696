/*
 * Holds a dash pattern as a map value for DashPatterns, returning the array it was given.
 */
package com.melsaro.diagnostics.client.component.view.chart.renderer;

public final class DashPatternWrapper {
    private final float[] dashes;

    public DashPatternWrapper(float[] pattern) {
        dashes = pattern;
    }

    public float[] getPattern() {
        return dashes;
    }
}
