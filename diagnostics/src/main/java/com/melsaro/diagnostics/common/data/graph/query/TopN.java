/*
 * An immutable limit of the form top value entries ranked by metric, where a value of 0 means no
 * limit and is shown by the shared UNSPECIFIED instance. The createTopN factories reject a
 * negative value and, when building from arguments, a null metric; scaleByFactor derives a scaled
 * limit within short range.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.impl_oo.WritableReader;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.logging.Loggers;

import java.io.IOException;

public class TopN implements IWritable
{
    /**
     * Metric used when a request names none; UNSPECIFIED carries it as well.
     */
    public static final Metric DEFAULT_TOP_N_METRIC =
            Metric.getMetric(Metric.Type.VALUE_OVER_THRESHOLD,
                             "latency");

    public static final TopN UNSPECIFIED =
            new TopN((short) 0, DEFAULT_TOP_N_METRIC);

    private static final long serialVersionUID = 7467187939013485245L;

    public final short value;
    public final Metric metric;

    private TopN(short value, Metric metric)
    {
        this.value = value;
        this.metric = metric;
    }

    public boolean isSpecified()
    {
        // Only a positive count sets a limit.
        return value > 0;
    }

    public static TopN createTopN(short value, Metric metric)
    {
        if (null == metric)
            throw new IllegalArgumentException("Metric must not be null");

        if (0 > value)
            throw new IllegalArgumentException("Value cannot be negative");

        // Zero maps to the shared UNSPECIFIED instance instead of a new object.
        if (0 == value)
            return UNSPECIFIED;
        else
            return new TopN(value, metric);
    }

    public static TopN createTopN(IWritable.DataIn input) throws IOException
    {
        input.readAndCheckVersion(TopN.class);

        short value = input.readShort();

        // A stored 0 returns UNSPECIFIED without reading a metric; a positive value is paired with
        // a metric read next from the stream.
        if (UNSPECIFIED.value == value)
        {
            return UNSPECIFIED;
        }
        else if (0 > value)
        {
            throw new IllegalArgumentException("Value cannot be negative: " +
                                               value);
        }
        else
        {
            return new TopN(value, Metric.getMetric(input));
        }
    }
    
    @Override
    public Class getWritableClass()
    {
        return this.getClass();
    }

    @Override
    public void write(IWritable.DataOut output) throws IOException
    {
        // Writes the version marker, then the value, then the metric.
        output.writeVersion();
        output.writeShort(value, "value");
        WritableReader.write(output, metric, "metric");
    }

    public TopN scaleByFactor(double factor)
    {
        if (0 >= factor)
            throw new IllegalArgumentException("Factor must be positive: " + factor);
        
        // An unspecified limit is returned unchanged for any positive factor.
        if (!isSpecified())
        {
            return this;
        }
        else if (factor > (Short.MAX_VALUE / value))
        {
            Loggers.QUERY.warning("Cannot scale top " + value + " by factor " + factor);

            return this;
        }
        else
        {
            // The cast truncates, so value 7 with factor 1.5 gives 10.5, stored as 10.
            short scaledValue = (short) (factor * (double) value);

            return new TopN(scaledValue, metric);
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TopN topN = (TopN) o;

        if (value != topN.value) return false;
        if (!metric.equals(topN.metric)) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = (int) value;
        // For example, value 5 gives 155 plus the metric's hash.
        result = 31 * result + metric.hashCode();
        return result;
    }
}
