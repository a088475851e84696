package com.melsaro.diagnostics.common.modules.monitoring;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Base of the metrics: keeps the name, type and description, and derives the primitive values,
 * print and toString from getValue().  A subclass gives getValue() and clear(), and overrides the
 * primitive getter it keeps its value in.
 */
public abstract class AbstractMonitorMetric implements IMonitorMetric {

    protected String name;

    protected String type;

    protected String description;

    /**
     * @param name "pretty-name" of the metric
     * @param type suggested units of the metric
     * @param description description of the metric
     */
    public AbstractMonitorMetric(String name, String type, String description) {
        this.name = name;
        this.type = type;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public abstract Number getValue();

    public int intValue() {
        return getValue().intValue();
    }

    public long longValue() {
        return getValue().longValue();
    }

    public float floatValue() {
        return getValue().floatValue();
    }

    public double doubleValue() {
        return getValue().doubleValue();
    }

    public abstract void clear();

    /**
     * Writes the value as text.
     */
    public void print(DataOutput out) throws IOException {
        out.writeUTF(String.valueOf(getValue()));
    }

    public String toString() {
        return getValue() + " " + name + " " + type;
    }
}
