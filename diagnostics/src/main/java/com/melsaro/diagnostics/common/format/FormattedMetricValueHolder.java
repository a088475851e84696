package com.melsaro.diagnostics.common.format;

import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.MetricValueHolder;
import com.melsaro.diagnostics.common.logging.Loggers;

import java.text.ParseException;

/**
 * Instances of this class provide the ability to convert a formatted value to a (unformatted) double
 * metric value.
 */
public class FormattedMetricValueHolder implements MetricValueHolder {

    private final Metric metric;
    private final Metric.Units units;
    private final String formattedValue;
    private final Formatting formatting;

    FormattedMetricValueHolder(Metric metric, Metric.Units units, String formattedValue, Formatting formatting) {
        this.metric = metric;
        this.units = units;
        this.formattedValue = formattedValue;
        this.formatting = formatting;
    }


    /**
     * Gets the units in which this metric value is expressed.
     *
     * @return The units in which this metric value is expressed.
     */
    @Override
    public Metric.Units getMetricUnits(){
        return units;
    }

    /**
     * Gets the formatted value to which this object refers.
     * @return The formatted value to which this object refers.
     */
    public String getFormattedValue(){
        return formattedValue;
    }

    @Override
    public double getMetricValue() {
        // NaN is returned when the formatted value cannot be parsed, so callers must check for NaN
        // rather than expect an exception.
        double value = Double.NaN;

        try {
            // The value is parsed again on every call, and nothing is cached between calls.
            value = formatting.unformatValue(formattedValue, metric);
        }
        catch( ParseException exc ){
            Loggers.COMMON.severe("FormattedMetricValueHolider.getMetricValue: Unable to parse value: " +
                                  formattedValue);
        }
        return value;
    }
}
