package com.melsaro.diagnostics.client.gui.diagram.api;

import com.melsaro.diagnostics.client.gui.diagram.properties.api.IVisualModifierConfig;

import java.io.Serializable;

/**
 * Configures the visual modifiers of a diagram with the time range its data covers.
 */
public class TimeRangeConfig implements IVisualModifierConfig, Serializable {
    static final long serialVersionUID = 4410563280218617352L;

    private final long startTime;
    private final long endTime;

    /**
     * @param startTime the start of the range, in milliseconds since the epoch
     * @param endTime the end of the range, in milliseconds since the epoch
     */
    public TimeRangeConfig(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
