/*
 * Holds one critical/warning value pair with a threshold type, and applies it to the AVERAGE
 * metric only. Every metric-keyed query answers from the stored pair or type when given AVERAGE.
 * For any other metric it falls back to 0.0, -1, NONE_DEFAULT, ALL_UNSET or false. Both
 * constructors set the type before running Threshold.Utils.isValidThreshold, and they throw
 * IllegalArgumentException on rejection. Binary forms write the type ordinal ahead of the
 * inherited values, and iteration yields AVERAGE exactly once.
 */
package com.melsaro.diagnostics.common.data.graph.thresholds;

import com.melsaro.diagnostics.common.data.graph.JsonSerialization;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.util.json.JsonUtil;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Writer;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This is an immutable Threshold that is simply a single value pair.
 */
final public class UniThreshold extends ThresholdValues implements Threshold
{
    private static final long serialVersionUID = 353506164265407846L;

    /**
     * Stores the Threshold Type
     */
    private final Threshold.Type threshType;

    /**
     * Creates a Threshold of the given type using the passed values.
     *
     * @param threshType the type of threshold to use
     * @param values values to use
     */
    UniThreshold(Threshold.Type threshType, ThresholdValues values)
    {
        super(values);
        // The type must be assigned before validation, because the check reads it from both
        // arguments and would otherwise see null.
        this.threshType = threshType;

        // Validation runs on the fully built object, so a rejected type and value combination
        // never leaves the constructor.
        if (!Threshold.Utils.isValidThreshold(this.threshType, this))
            throw new IllegalArgumentException("Violates UniThreshold precondition.");
    }

    /**
     * Creates a Threshold of the given type using the passed values.
     *
     * @param threshType    the type of threshold to use
     * @param criticalValue the critical threshold
     * @param warningValue  the warning threshold
     */
    UniThreshold(Threshold.Type threshType, double criticalValue, double warningValue)
    {
        super(criticalValue, warningValue);
        this.threshType = threshType;

        if (!Threshold.Utils.isValidThreshold(this.threshType, this))
            throw new IllegalArgumentException("Violates UniThreshold precondition.");
    }

    /**
     * @see Threshold#containsDynamicOrCustomThresholdTypes()
     */
    public boolean containsDynamicOrCustomThresholdTypes()
    {
        // A type counts here if it is either dynamic or user-provided; the values play no part.
        return this.threshType.isDynamic() || this.threshType.isUserProvided();
    }


    /**
     * @see Threshold#hasAnyThreshold()
     */
    public final boolean hasAnyThreshold()
    {
        return threshType != null && threshType.hasThreshold();
    }

    /**
     * @see Threshold#hasThreshold(Metric.Type)
     */
    public final boolean hasThreshold(final Metric.Type metricType)
    {
        // Only AVERAGE can have a threshold here; any other metric type, including null, gives
        // false.
        return threshType != null && metricType == Metric.Type.AVERAGE &&
                threshType.hasThreshold();
    }

    /**
     * @see Threshold#isDefaultThreshold(Metric.Type)
     */
    public final boolean isDefaultThreshold(Metric.Type metricType)
    {
        // "Default" is derived as "not user-provided", so a dynamic type that is not user-provided
        // also reports true.
        return threshType != null && metricType == Metric.Type.AVERAGE &&
                !threshType.isUserProvided();
    }


    /**
     * @see Threshold#isDynamicThreshold(Metric.Type)
     */
    public final boolean isDynamicThreshold(Metric.Type metricType)
    {
        return threshType != null && metricType == Metric.Type.AVERAGE &&
                threshType.isDynamic();
    }


    /**
     * @see Threshold#isSet()
     */
    public final boolean isSet()
    {
        // Because equals compares the type as well as the values, the first test excludes only an
        // object that matches NO_THRESHOLD_VALUE in both.
        return !equals(NO_THRESHOLD_VALUE) && anyValueIsSet();
    }

    /**
     * @see Threshold#isUserProvided(Metric.Type)
     */
    public final boolean isUserProvided(final Metric.Type metricType)
    {
        return threshType != null && metricType == Metric.Type.AVERAGE &&
                threshType.isUserProvided();
    }


    /**
     * @see Threshold#isValid()
     */
    public final boolean isValid()
    {
        // Unlike isSet, this does not compare against NO_THRESHOLD_VALUE; it needs only a non-null
        // type and at least one set value.
        return threshType != null && anyValueIsSet();
    }


    /**
     * @see Threshold#getCritVal()
     */
    public double getCritVal()
    {
        return criticalValue;
    }

    /**
     * @see Threshold#getCritVal(Metric.Type)
     */
    public double getCritVal(final Metric.Type metricType)
    {
        // A non-average metric yields 0.0, so callers cannot tell it apart from a stored zero
        // without hasThreshold.
        return metricType == Metric.Type.AVERAGE ? criticalValue : 0.0;
    }


    /**
     * @see Threshold#getWarnVal()
     */
    public double getWarnVal()
    {
        return warningValue;
    }

    /**
     * @see Threshold#getWarnVal(Metric.Type)
     */
    public double getWarnVal(final Metric.Type metricType)
    {
        return metricType == Metric.Type.AVERAGE ? warningValue : 0.0;
    }


    /**
     * @see Threshold#getIndexOf(Metric.Type)
     */
    public int getIndexOf(final Metric.Type metricType)
    {
        // The single pair always sits at slot 0; -1 marks a metric this threshold does not hold.
        return metricType == Metric.Type.AVERAGE ?   0   :   -1;
    }


    /**
     * @see Threshold#getMetricTypeCount()
     */
    public int getMetricTypeCount()
    {
        return 1;
    }


    /**
     * @see Threshold#getMetricType()
     */
    public Metric.Type getMetricType()
    {
        return Metric.Type.AVERAGE;
    }


    /**
     * @see Threshold#getActionParameters(Metric.Type)
     */
    public String getActionParameters(final Metric.Type metricType)
    {
        StringBuilder buf = new StringBuilder();

        // A null metric type is accepted and treated as AVERAGE; only an explicit other type is
        // rejected.
        if (metricType != null && metricType != Metric.Type.AVERAGE)
        {
            throw new IllegalArgumentException("Invalid metric type passed to UniThreshold.appendActionParameters(): " +
                                               metricType.name());
        }

        // The value parameters are appended first and the type parameters after them, so the
        // output order is fixed.
        super.appendActionParameters(buf);
        Threshold.Utils.appendActionParameters(buf, threshType);

        return buf.toString();
    }

    /**
     * @see Threshold#getFormattedValues(com.melsaro.diagnostics.common.io.INodeData)
     */
    public String getFormattedValues(final INodeData nodeData)
    {
        StringBuilder buf = new StringBuilder();

        // Formatting is always done as AVERAGE, whatever metric the caller has in mind.
        super.appendFormattedValues(buf, nodeData, Metric.Type.AVERAGE);

        return buf.toString();
    }

    /**
     * @see Threshold#getThresholdNIInfo()
     */
    public String getThresholdNIInfo()
    {
        StringBuilder buf = new StringBuilder(16);
        // The capacity of 16 only sizes the builder; the content comes from the inherited
        // addThresholdNIInfo.
        addThresholdNIInfo(buf);
        return buf.toString();
    }


    /**
     * @see Threshold#getType()
     */
    public Type getType()
    {
        return threshType;
    }

    /**
     * @see Threshold#getType(Metric.Type)
     */
    public Type getType(final Metric.Type metricType)
    {
        // Other metrics report NONE_DEFAULT rather than null, so callers can switch on the result.
        return metricType == Metric.Type.AVERAGE ? threshType : Type.NONE_DEFAULT;
    }


    /**
     * @see Threshold#getValues()
     */
    public ThresholdValues getValues()
    {
        // The object serves as its own ThresholdValues when any value is set; otherwise callers
        // get the shared ALL_UNSET.
        return anyValueIsSet() ? this : ALL_UNSET;
    }

    /**
     * @see Threshold#getValues(Metric.Type)
     */
    public ThresholdValues getValues(final Metric.Type metricType)
    {
        return metricType == Metric.Type.AVERAGE ? getValues() : ALL_UNSET;
    }


    /**
     * @see Threshold#mergeIntoThresholds(MetricThresholdValues)
     */
    public void mergeIntoThresholds(MetricThresholdValues thresholds)
    {
        // The pair is registered under AVERAGE with this type; the passed thresholds must be
        // non-null.
        thresholds.put(Metric.Type.AVERAGE, this.threshType, this);
    }


    public void write(IWritable.DataOut out) throws IOException
    {
        // The version goes first so that a reader can check it; writeSansVersion lets an enclosing
        // writer that already wrote one embed this body.
        out.writeVersion();
        writeSansVersion(out);
    }

    public void writeJson(Writer output, JsonSerialization.Context context) throws IOException
    {
        super.writeJson(output, context);
        // The type is stored as its enum ordinal, so reordering the enum constants changes the
        // meaning of saved data.
        output.write(JsonUtil.getJsonNameValuePair("threshold_type", threshType.ordinal()));
    }

    public void write(ObjectOutputStream out) throws IOException
    {
        // A fixed leading byte comes before the ordinal and the values; a reader must consume the
        // same three parts in this order.
        out.writeByte(16);
        out.writeInt(threshType.ordinal());
        writeToObjectStream(out);
    }


    public void writeSansVersion(IWritable.DataOut out)
      throws IOException
    {
        // Type then values, the same order used after the leading byte in the object-stream form.
        out.writeInt(threshType.ordinal(), "threshold_type");
        writeToDataOut(out);
    }


    /**
     * @see Iterable#iterator()
     */
    public Iterator<Metric.Type> iterator()
    {
        return new UniIterator();
    }


    /**
     * A one-shot iterator: it yields AVERAGE once, matching getMetricTypeCount of 1.
     */
    public static class UniIterator implements Iterator<Metric.Type>
    {
        private boolean hasNext = true;

        // Prevent outside construction.
        UniIterator()
        {
        }

        public boolean hasNext()
        {
            return hasNext;
        }

        public Metric.Type next()
        {
            // After the first successful call the flag is cleared, so a second call throws
            // NoSuchElementException.
            if (hasNext())
            {
                hasNext = false;
                return Metric.Type.AVERAGE;
            }

            throw new NoSuchElementException();
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }


    @Override
    public boolean canEqual(Object obj) {
        // Accepting any UniThreshold keeps equals symmetric, since the class is final and no
        // subclass can refuse.
        return (obj != null && (obj instanceof UniThreshold));
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (canEqual(obj)) {
            UniThreshold that = (UniThreshold)obj;
            if (that.canEqual(this)) {
                // The types are compared by reference and the values by the inherited equals, so
                // both must match.
                result = ((this.threshType == that.threshType) && super.equals(that));
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // A null type hashes with 1777 in place of an ordinal. For example, ordinal 2 adds 2 + (2
        // << 13) = 16386, giving 37 * (629 + superHash) + 16386.
        int ordinal = (this.threshType == null) ? 1777 : threshType.ordinal();
        int result = 17;
        result = 37*result + super.hashCode();
        result = 37*result + ordinal + (ordinal << 13);
        return result;
    }

    public String toString() {
        String result;
        
        // Types with no threshold print "[None]" even when the values are set.
        if (this.hasAnyThreshold()) {
            StringBuilder buf = new StringBuilder(64);
            super.appendToStringBuilder(buf);
            buf.append(" [").append(threshType.displayName()).append(']');
            result = buf.toString();
        } else {
            result = "[None]";
        }
        
        return result;
    }
}
