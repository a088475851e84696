package com.melsaro.diagnostics.common.data.graph.thresholds;

import com.melsaro.diagnostics.common.data.graph.JsonSerialization;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.format.Formatting;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.util.StringHelper;
import com.melsaro.diagnostics.common.util.json.JsonUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/** A class that represents the values of a threshold. */
public class ThresholdValues implements Serializable, JsonSerialization
{
    private static final long serialVersionUID = 4977325931548447393L;

    /**
     * Stands for an unset critical value in toString output.
     */
    private static final String X = "x";
    /** The value used to represent the unset state. */
    public static final double UNSET           = 0d;
    /** The string value of UNSET. */
    public static final String UNSET_STR       = Double.toString(UNSET);
    /** The threshold values that have all unset values. */
    public static final ThresholdValues ALL_UNSET = new ThresholdValues(UNSET, UNSET);

    /** The specified critical threshold value. May be {@link #UNSET UNSET}. */
    public final double  criticalValue;
    /** The specified warning threshold value. May be {@link #UNSET UNSET}. */
    public final double  warningValue;

    /** Returns whether the specified value is set. */
    public static final boolean isSet(double value)
    {
        // NaN is checked on its own because NaN != UNSET would otherwise report it as set.
        return !Double.isNaN(value) && value != UNSET;
    }



    /** Returns whether the specified value is set. */
    public static final boolean isSet(Double value)
    {
        return value != null && isSet(value.doubleValue());
    }



    /** Returns whether the specified value is set. */
    public static final boolean isSet(String value)
    {
        if (value != null) {
            String trimmedValue = value.trim();
            // An unparseable non-blank string throws NumberFormatException rather than returning
            // false.
            return !StringHelper.isEmpty(trimmedValue) && isSet(Double.parseDouble(trimmedValue));
        }
        return false;
    }



    /** Returns whether the specified value is unset. */
    public static final boolean isUnSet(double value)
    {
        return !isSet(value);
    }




    /** Returns whether the specified value is unset. */
    public static final boolean isUnSet(Double value)
    {
        return !isSet(value);
    }



    /** Returns whether the specified value is unset. */
    public static final boolean isUnSet(String value)
    {
        return !isSet(value);
    }


//  ========  Construction  =========================================================================================


    /** Create an instance using the explicitly specified critical value and warning value. */
    public ThresholdValues(double critVal, double warnVal)
    {
        this.criticalValue = critVal;
        this.warningValue  = warnVal;
    }



    /** Create and return an instance of this class from values.*/
    public ThresholdValues(ThresholdValues values)
    {
        if (values != null) {
            this.criticalValue = values.criticalValue;
            this.warningValue  = values.warningValue;
        }
        else {
            this.warningValue = UNSET;
            this.criticalValue = UNSET;
        }
    }



    /** Create an instance from dataIn in the specified format version. */
    /* package */ ThresholdValues(byte version, IWritable.DataIn dataIn) throws IOException
    {
        // Streams before version 15 hold only the critical value; the warning is then unset.
        criticalValue = dataIn.readDouble();
        if (version < 15) {
            warningValue = UNSET;
        }
        else {
            warningValue = dataIn.readDouble();
        }
    }



    /** Create an instance from ois in the specified format version. */
    /* package */ ThresholdValues(byte version, ObjectInputStream ois) throws IOException
    {
        criticalValue = ois.readDouble();
        if (version < 15) {
            warningValue = UNSET;
        }
        else {
            warningValue = ois.readDouble();
        }
    }



    /**
     * Create an instance from a comma-separated "critical, warning" string.
     * The warning part is optional and empty parts are unset.
     */
    /* package */ ThresholdValues(String csv)
    {
        // Trailing empty parts are dropped by split, so "5," behaves like "5"; "," gives zero
        // parts and both values unset.
        String[] commaSplit = csv.split(",");
        double critVal  = UNSET;
        double warnVal = UNSET;
        try {
            switch (commaSplit.length) {
                case 0 :
                    break;
                case 1 :
                    critVal = parseThresholdDouble(commaSplit[0]);
                    break;
                case 2:
                    // Warning is parsed first, so when both parts are bad the reported failure
                    // comes from the warning part.
                    warnVal = parseThresholdDouble(commaSplit[1]);
                    critVal = parseThresholdDouble(commaSplit[0]);
                    break;
                default:
                    throw new IllegalArgumentException("Too many thresholds have been specified: ["+ csv +']');
            }
        }
        catch (NumberFormatException x) {
            // Only NumberFormatException is converted here; the too-many-values error passes
            // through unchanged.
            throw new IllegalArgumentException("At least one of the thresholds has a bad format: [" + csv +']');
        }
        this.criticalValue = critVal;
        this.warningValue  = warnVal;
    }



//  ========  Action Parameter Update  ==============================================================================


    private static final DecimalFormat DEC_FMT = new DecimalFormat("###################0.####################");


    void addThresholdNIInfo(StringBuilder buf)
    {
        if (ThresholdValues.isSet(criticalValue)) {
            buf.append(DEC_FMT.format(criticalValue));
        }
        // A warning without a critical value is written as ",3", keeping its position in
        // "critical,warning".
        if (ThresholdValues.isSet(warningValue)) {
            buf.append(',');
            buf.append(DEC_FMT.format(warningValue));
        }
    }





//  ========  IWritable I/F  ========================================================================================




    /**
     * Appends the values of this threshold to buf. An unset critical value is written as "x" and an unset
     * warning value is omitted.
     */
    void appendToStringBuilder(StringBuilder buf)
    {
        buf.append(!ThresholdValues.isSet(criticalValue) ? X : DEC_FMT.format(criticalValue));
        if (ThresholdValues.isSet(warningValue)) {
            buf.append(',');
            buf.append(DEC_FMT.format(warningValue));
        }
    }



    /** Appends the critical and warning parameters to the specified buf. */
    void appendActionParameters(StringBuilder buf)
    {
        buf.append("critical");
        buf.append('=');
        appendActionParameterValue(buf, criticalValue);
        buf.append(',');
        buf.append("warning");
        buf.append('=');
        appendActionParameterValue(buf, warningValue);
    }



    private static final void appendActionParameterValue(StringBuilder buf, double value)
    {
        buf.append('\'');
        if (ThresholdValues.isSet(value)) {
            buf.append(DEC_FMT.format(value));
        }
        buf.append('\'');
    }



    /** Appends the threshold values to buf formatted with the format locale. */
    void appendFormattedValues(StringBuilder buf, INodeData nodeData, Metric.Type metricType)
    {
        // The number format comes from the default locale, so output differs between locales and
        // is for display only.
        NumberFormat fmt = NumberFormat.getNumberInstance();
        Metric.Units units;
        if (nodeData instanceof MetricData) {
            // May need units for improved formatting.
            units = metricType.getUnits(((MetricData) nodeData).getUnits());
        }
        else {
            units = null;
            // The two-digit fraction limit applies only when there are no units; the unit path
            // passes its own precision.
            fmt.setMaximumFractionDigits(2);
        }
        buf.append(getFormattedValue(fmt, criticalValue, units));
        buf.append(',');
        buf.append(getFormattedValue(fmt, warningValue, units));
    }



    static final String getFormattedValue(NumberFormat fmt, double x, Metric.Units units)
    {
        if (!ThresholdValues.isSet(x)) {
            return "--";
        }
        if (units != null) {
            return Formatting.promoteValue(null, fmt, units, x, 2, true);
        }
        return fmt.format(x);
    }




    void writeToDataOut(IWritable.DataOut dataOut) throws IOException
    {
        // The write order, critical then warning, must match the version 15+ read order in the
        // DataIn constructor.
        dataOut.writeDouble(criticalValue, "threshold_critical_value");
        dataOut.writeDouble(warningValue, "threshold_warning_value");
    }



    @SuppressWarnings("StringConcatenationMissingWhitespace")
    @Override
    public void writeJson(Writer output, JsonSerialization.Context context) throws IOException
    {
        output.write(JsonUtil.getJsonNameValuePair("threshold_critical_value", Double.valueOf(criticalValue)));
        output.write(JsonUtil.getJsonNameValuePair("threshold_warning_value", Double.valueOf(warningValue)));
    }



    @SuppressWarnings("StringConcatenationMissingWhitespace")
    void writeToObjectStream(ObjectOutputStream oos) throws IOException
    {
        // Two doubles are always written, so readers must use version 15 or later to read both
        // back.
        oos.writeDouble(criticalValue);
        oos.writeDouble(warningValue);
    }



//  ========  ThresholdValues Specific Methods  =====================================================================




    private double parseThresholdDouble(String value)
    {
        value = value.trim();
        if (StringHelper.isEmpty(value)) {
            return UNSET;
        }
        return Double.parseDouble(value);
    }




//  ========  Utility Methods  ======================================================================================



    /** Returns true if any of the values of this threshold are set. */
    public final boolean anyValueIsSet()
    {
        return isSet(criticalValue) || isSet(warningValue);
    }



    /**
     * Returns true if all of the values of this threshold are unset.
     * @see #anyValueIsSet()
     */
    public final boolean allValuesAreUnset()
    {
        return !anyValueIsSet();
    }



    /** Return whether the values in this instance have the same values as the passed an instance. */
    public final boolean valuesAreEqual(ThresholdValues values)
    {
        if (values != null) {
            // Exact double comparison, so NaN values are never equal, even to themselves.
            return   this.criticalValue == values.criticalValue
                  && this.warningValue == values.warningValue;
        }
        return false;
    }



    /**
     * Returns a DSL representation of this class in a format that can be read by Groovy.
     */
    @SuppressWarnings("StringConcatenationMissingWhitespace")
    public final String toGroovyDsl()
    {
        final StringBuilder sb = new StringBuilder();

        // Compares against UNSET only, so NaN is written here although isSet treats it as unset.
        if (criticalValue != UNSET)
            sb.append("critical:").append( DEC_FMT.format(criticalValue)).append(", ");
        if (warningValue != UNSET)
            sb.append("warning:").append( DEC_FMT.format(warningValue)).append(", ");
        return sb.toString();
    }



    public boolean canEqual(Object other)
    {
        // Subclasses can override this so that equals stays symmetric across types.
        return (other != null && other instanceof ThresholdValues);
    }



    /**
     * Overridden to return true if other instanceof ThresholdValues and all values of other == all values of this.
     */
    public boolean equals(Object other)
    {
        if (canEqual(other)) {
            ThresholdValues that = (ThresholdValues) other;
            if (that.canEqual(this)) {
                return this.valuesAreEqual(that);
            }
        }
        return false;
    }


    public int hashCode()
    {
        // Built from raw bit patterns; 0.0 and -0.0 compare equal in equals but hash differently.
        long temp = Double.doubleToLongBits(criticalValue);
        int result = 17;
        result = 37 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(warningValue);
        result = 37 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }





//  ========  Standard Method Overrides  ============================================================================



    /** Overridden to return the value of appendToStringBuilder(new StringBuilder(16)).toString(). */
    public String toString()
    {
        StringBuilder buf = new StringBuilder(16);
        appendToStringBuilder(buf);
        return buf.toString();
    }


}
