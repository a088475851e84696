package com.melsaro.diagnostics.common.format;

import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.SimpleMetricValueHolder;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.NumberParser;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.SizeConverter;
import com.melsaro.diagnostics.common.util.TimeDurationConverter;
import com.melsaro.diagnostics.common.util.collections.Pair;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;

/**
 * The Formatting class is the major utility used for perspective controlled formatting
 * of values.<br>
 * You can use it to convert a Metric to a labeled String or just a label. You
 * can use it to format a given Metric precisely based on the current preference set.
 */
public class Formatting {
    private NumberFormat numberFormat;

    private NumberFormat percentFormat;

    /** The contribTo property name. */
    public static final String CONTRIB_TO_KEY = "contribTo";
    
    /** Properties key to be used by the perspective to indicate that throughput should be measured in the 'operation' level instead of being promoted to higher units. */
    private static final String SUPPRESS_THROUGHPUT_PROMOTION_KEY = "suppressThroughputPromotion";

    /** The Default Metric Type Key String Format. */
    public static final String DEFAULT_METRIC_TYPE_PFX = "metric.type.label.";

    public static final String DEFAULT_METRIC_TYPE_ALTERNATE_PFX = DEFAULT_METRIC_TYPE_PFX + "alternate.";

    /** The Default Metric Name Key String Format. */
    public static final String DEFAULT_METRIC_NAME_PFX = "metric.name.label.";

    /** The Metric Unit Abbreviation Key String Format. */
    public static final String METRIC_UNIT_ABBREV_PFX = "metric.units.abbrev.";

    /** The Metric Unit Key String Format. */
    public static final String METRIC_UNIT_PFX = "metric.units.";

    /** The name parameter replaceAll regex string. */
    private static final String NAME_PARAM_REGEX = "\\{name\\}";

    /** The contrib parameter replaceAll regex string. */
    public static final String CONTRIB_PARAM_REGEX = "\\{contrib\\}";

    /** The units abbreviation parameter. */
    private static final String UNITS_ABBREV_PARAM_VALUE = "{units}";

    /** The units abbreviation parameter replaceAll regex string. */
    private static final String UNITS_ABBREV_PARAM_REGEX = "\\{units\\}";

    /** The default return value of blank. */
    public static final String DEFAULT_BLANK_RESULT = "";

    /** The default units list delimiter of comma. */
    private static final String DEFAULT_UNIT_LIST_DELIM = ",";

    /** The default units separator within the list. */
    public static final String DEFAULT_UNIT_SEPARATOR = ":";

    /** The default magnitude of zeros prior to the non-zero when 
     * fraction digits are not speicified, where the data ranges 
     * from smallest value less than zero to the largest value less than zero */
    private static final byte DEFAULT_ZERO_FRACTION_DIGITS_MAGNITUDE = 3; // ---.000

    /** The default number of digits to appear in the fractional part of the number. */
    private static final byte DEFAULT_MINIMUM_FRACTION_DIGITS = 1;
    private static final byte DEFAULT_MAXIMUM_FRACTION_DIGITS = 1;
    private static final byte DEFAULT_THROUGHPUT_FRACTION_DIGITS = 0;
    
    /** The default number of digits to appear in the fractional part of the percent 
     * number. We don't ever want to see more than one digit in the fraction for 
     * percentages because we cannot go below a tenth of a percent with a view that 
     * works on values over one percent.
     */
    private static final byte DEFAULT_MAXIMUM_PERCENT_FRACTION_DIGITS = 1;
    private static final byte DEFAULT_MINIMUM_PERCENT_FRACTION_DIGITS = 0;

    
    /** 
     * The cut-off value of a combined data range where we believe there is little interest in
     * smaller values, and thsu the throughput-to-throughput_per conversion should minimize fraction digits.
     * Obviously this is just a heuristics that may vary ideally by perspective, if that is not found 
     * that workable we should make it more tuneable. 
     */
    private static final double MINIMUM_THROUGHPUT_VALUE = 5;
    
    private static final double STATISTICALLY_INSIGNIFICANT_PERCENTAGE = -.999;

    /** The default desired formatted units. */
    private static final String DEFAULT_DESIRED_FORMATTED_UNITS = 
          "latency:milliseconds" 
        + DEFAULT_UNIT_LIST_DELIM + "HeapUsed:megabytes"
        + DEFAULT_UNIT_LIST_DELIM + "HeapFree:megabytes"
        + DEFAULT_UNIT_LIST_DELIM + "HeapTotal:megabytes";

    public static final String DESIRED_FORMATTED_TYPES_KEY = "desiredFormattedTypes";

    private final Map<String, Pair<Byte, Byte>> desiredFormattedTypes = new HashMap<String, Pair<Byte, Byte>>();

    /** The resource bundle to use for language formatting and labels etc... */
    private final IResourceManager resource;

    /** The special component specific properties optionally provided by the application perspective. */
    private final PropertiesUtil properties;

    /** The metric type labels prefix. */
    private final String typePrefix;

    /** The desired unit to format the value (e.g. Latency value desired in "seconds" even if stored in "milliseconds".
     * This value is created from DEFAULT_DESIRED_FORMATTED_UNITS, or passed in via Constructor */
    private final Map<String, Metric.Units> desiredUnitsMap;

    /**
     * Construct a formatting object that will use UI resources for formatting.
     * 
     * @param resource
     *            the UI resource bundle for localization and unit formats, none is allowed.
     */
    public Formatting(IResourceManager resource) {
        this(null, resource);
    }

    /**
     * Construct a formatting object that will use the Perspective configuration and UI resources
     * for formatting properties and localization respectively. 
     * 
     * @param componentProperties
     *            the application perspective properties to provide additional behavior. This may be null;
     * @param resource
     *            the UI resource bundle for localization and unit formats, none is allowed.
     */
    public Formatting(PropertiesUtil componentProperties, IResourceManager resource) {
        this(Formatting.DEFAULT_METRIC_TYPE_PFX, componentProperties, resource, null);
    }

    /**
     * Construct a formatting object that will use the Perspective configuration and UI resources
     * for formatting properties and localization respectively. 
     * 
     * @param componentProperties
     *            the application perspective properties to provide additional behavior. This may be null;
     * @param resource
     *            the UI resource bundle for localization and unit formats, none is allowed.
     * @param desiredUnitsMap
     *            a collection of pre-defined Units for a given metrics name, null means use the defaults
     */
    public Formatting(PropertiesUtil componentProperties, IResourceManager resource, Map<String, Metric.Units> desiredUnitsMap) {
        this(Formatting.DEFAULT_METRIC_TYPE_PFX, componentProperties, resource, desiredUnitsMap);
    }

    /**
     * Construct a formatting object that will use the Perspective configuration and UI resources
     * for formatting properties and localization respectively. 
     * @param typePrefix
     *            the prefix for the metric type formats  
     * @param componentProperties
     *            the application perspective properties to provide additional behavior. This may be null;
     * @param resource
     *            the UI resource bundle for localization and unit formats, none is allowed.
     */
    public Formatting(String typePrefix, PropertiesUtil componentProperties, IResourceManager resource) {
        this(typePrefix, componentProperties, resource, null);
    }

    /**
     * Construct a formatting object that will use the Perspective configuration and UI resources
     * for formatting properties and localization respectively. 
     * @param typePrefix
     *            the prefix for the metric type formats  
     * @param componentProperties
     *            the application perspective properties to provide additional behavior. This may be null;
     * @param resource
     *            the UI resource bundle for localization and unit formats, none is allowed.
     * @param desiredUnitsMap
     *            a collection of pre-defined Units for a given metrics name, null means use the defaults
     */
    public Formatting(String typePrefix, PropertiesUtil componentProperties, IResourceManager resource, Map<String, Metric.Units> desiredUnitsMap) {
        this.typePrefix = typePrefix;
        this.resource = resource;
        this.properties = componentProperties;
        this.desiredUnitsMap = new HashMap<String, Metric.Units>();
        if (null != desiredUnitsMap) {
            this.desiredUnitsMap.putAll(desiredUnitsMap);
        } else {
            // Without a caller map, latency is shown in milliseconds and the heap metrics in
            // megabytes.
            this.desiredUnitsMap.putAll(getDefaultUnitsFromResources(resource));
        }

        // Both formats are shared, mutable state: every public format call resets their fraction
        // digits first, so one instance must not be used from several threads at once.
        numberFormat = NumberFormat.getNumberInstance(resource.getLocale());
        percentFormat = NumberFormat.getPercentInstance(resource.getLocale());

        if (properties != null) {
            List<String> desiredFormattedTypesList = properties.getPropertyArrayList(DESIRED_FORMATTED_TYPES_KEY, new ArrayList<String>());
            for (String keyValuePair : desiredFormattedTypesList) {
                // The last "=" splits key from value, so a key may itself hold "=" characters. An
                // entry with no "=" gives index -1 and substring(0, -1) throws.
                int seperatorIndex = keyValuePair.lastIndexOf("=");
                String key = keyValuePair.substring(0, seperatorIndex);
                String value = keyValuePair.substring(seperatorIndex + 1);
                String[] decimalPlaces = value.split(":");
                // The first character of each min part is skipped before parsing, so an entry
                // reads "name:type=Xmin:max"; "*" on either side becomes -1, meaning no override
                // for that side.
                decimalPlaces[0] = decimalPlaces[0].substring(1);
                byte min = (byte) -1;
                byte max = (byte) -1;
                if (!decimalPlaces[0].equals("*")) {
                    min = Byte.parseByte(decimalPlaces[0]);
                }
                // An entry whose value has no ":" leaves decimalPlaces with one element, and this
                // index throws ArrayIndexOutOfBoundsException while the object is still being
                // built.
                if (!decimalPlaces[1].equals("*")) {
                    max = Byte.parseByte(decimalPlaces[1]);
                }
                desiredFormattedTypes.put(key, new Pair<Byte, Byte>(min, max));
            }
        }
    }

    /**
     * get the default unit conversion from DEFAULT_DESIRED_FORMATTED_UNITS
     * @param resource the resource to use for the formatting, ie: localization and unit formats
     * @return a collection of pre-defined Units for a given metrics name
     */
    private Map<String, Metric.Units> getDefaultUnitsFromResources(IResourceManager resource) {
        Map<String, Metric.Units> defaultUnits = new HashMap<String, Metric.Units>();
        StringTokenizer st = new StringTokenizer(DEFAULT_DESIRED_FORMATTED_UNITS, DEFAULT_UNIT_LIST_DELIM);

        while (st.hasMoreTokens()) {
            String keyValuePair = st.nextToken();
            int seperatorIndex = keyValuePair.lastIndexOf(DEFAULT_UNIT_SEPARATOR);
            String key = keyValuePair.substring(0, seperatorIndex);
            String value = keyValuePair.substring(seperatorIndex + 1);
            // Split on the last ":" so only the final segment names the unit.
            defaultUnits.put(key, Metric.Units.get(value));
        }
        return defaultUnits;
    }

    /**
     * Format a double value based on a Metric and the string integer decimalPlaces
     * @param value
     * @param metric
     * @param decimalPlaces
     * @return the FormattedMetricValueHolder
     */
    public FormattedMetricValueHolder formatMetric(double value, Metric metric, int decimalPlaces) {
        // NaN yields null here, while the String formatting methods return the blank result
        // instead.
        if (Double.isNaN(value)) {
            return null;
        }
        // The same value sets both minimum and maximum, fixing the number of fraction digits
        // exactly.
        setDecimalPlaces(decimalPlaces, decimalPlaces);
        List<Metric.Units> unitList = new ArrayList<Metric.Units>();
        unitList.add(metric.getUnits());
        // Simple promotion is used, ignoring desired units except where they are mapped by name,
        // and the units stay hidden.
        String formattedValue = getFormattedValue(value, metric, unitList, false, true);
        return new FormattedMetricValueHolder(metric, unitList.get(0), formattedValue, this);
    }

    /**
     * Format a value based on the actual value of the data, according to the timeline.  
     * If the max value is 101, then doubleValue specifies the value of this time bucket/slice.
     *
     * @param value
     *            the numerical value (possibly within a data set)
     * @param metric
     *            the metric which identifies the appropriate measurement and
     *            unit of the value being formatted.
     * @return the formatted value
     */
    public String formatValue(Number value, Metric metric) {
        return formatValue(value.doubleValue(), metric);
    }

    /**
     * Format a number  
     * 
     * @param value
     *            the numerical value
     * @param metric
     *            the metric which identifies the appropriate measurement
     * @param showUnits
     *            if true, then display the units.
     * @return the formatted value
     */
    public String formatValue(Number value, Metric metric, boolean showUnits) {
        return formatValue(value.doubleValue(), metric, showUnits);
    }

    public String formatValue(double value, Metric metric) {
        return formatValue(value, metric, true);
    }

    public String formatValue(double value, Metric metric, boolean showUnits) {
        // NaN bounds mark "no data range", which picks the default fraction digits below.
        return formatValue(value, metric, showUnits, Double.NaN, Double.NaN);
    }
    
    /**
     * Identifies if the value is a valid negative percent over metric, that is not statistically insignificant -.999, etc 
     * @param value
     * @param metric
     * @return
     */
    public boolean isNegativePercentOverThresholdMetric(Number value, Metric metric){
    	// True only for percent-over-threshold values in the range -0.999 up to, but not
    	// including, 0; smaller values count as insignificant.
    	return value != null && Metric.isPercentOverThresholdMetric(metric) && value.doubleValue() < 0 && !(value.doubleValue() < STATISTICALLY_INSIGNIFICANT_PERCENTAGE);
    }
        
    public String formatValue(double value, Metric metric, boolean showUnits, int decimalPlaces) {
        if (Double.isNaN(value)) {
            return DEFAULT_BLANK_RESULT;
        }
        setDecimalPlaces(decimalPlaces, decimalPlaces);
        return getFormattedValue(value, metric, showUnits);
    }

    /** Sets the same fraction digit range on both the number and the percent format.
     */
    private void setDecimalPlaces(int minDecimalPlaces, int maxDecimalPlaces) {
        numberFormat.setMinimumFractionDigits(minDecimalPlaces);
        numberFormat.setMaximumFractionDigits(maxDecimalPlaces);
        percentFormat.setMinimumFractionDigits(minDecimalPlaces);
        percentFormat.setMaximumFractionDigits(maxDecimalPlaces);
    }

    private String getFormattedValue(double value, Metric metric, boolean showUnits) {
        List<Metric.Units> unitList = new ArrayList<Metric.Units>();
        unitList.add(metric.getUnits());
        return getFormattedValue(value, metric, unitList, showUnits, false);
    }
    
    private String getFormattedValue(double value, Metric metric, List<Metric.Units> unitList, boolean showUnits, boolean simplePromote) {
        return getFormattedValue(value, metric, unitList, showUnits, simplePromote, DEFAULT_MAXIMUM_FRACTION_DIGITS);
    }
    
    /**
     * Get a Formatted Value in the appropriate units. unitList is a list of units and starts as a list of one item - just a
     * reference to the unit of the metric. This list is to be used to return the units that the metric's value was converted
     * to. If simplePromote is set to true, no desiredUnits will be used, and the metric will be promoted to the single unit that
     * is closest to the metric value. If simplePromote is false, we check to see if that metric unit is in the desiredUnits map.
     * If nothing is set to override that, we convert it to the largest unit (bytes -> megs, ms -> sec -> min)
     * @param value
     *            - the value of the metric to convert
     * @param metric
     *            - the metric to convert
     * @param unitList
     *            - the mutating list of units that will be changed to the converted unit
     * @param showUnits
     *            - Determines if we should show the units or not.
     * @param simplePromote
     *            - Determines if we should use the desired units map or not.
     * @param maxFractionDigits
     *            - The maximum number of fraction digits to be shown.
     * @return
     */
    private String getFormattedValue(double value, Metric metric, List<Metric.Units> unitList, boolean showUnits, boolean simplePromote, int maxFractionDigits) {
        Metric.Units units = unitList.get(0);
        if (null == units) {
            return numberFormat.format(value);
        }
        Metric.Units desiredUnits = desiredUnitsMap.get(metric.getName());
        if (null != desiredUnits) {
            double converted = units.convert(value, desiredUnits);
            // Units only change if conversion actually altered the value, so a same-unit mapping
            // keeps the original units in unitList.
            if (converted != value) {
                units = desiredUnits;
                value = converted;
            }
        } else if (units.getGroup() == Metric.Group.SIZE) {
            desiredUnits = units;
            // Size values climb to the largest unit that still keeps the value at 1 or more.
            // Example: 3,000,000 bytes stops at megabytes, because the next unit would be below 1.
            while (!Double.isNaN(desiredUnits.getFactor())) {
                desiredUnits = desiredUnits.getPromotedUnits();
                double converted = units.convert(value, desiredUnits);
                if (converted < 1) {
                    break;
                }
                if (converted != value) {
                    units = desiredUnits;
                    value = converted;
                }
            }
        }

        String result;

        switch (units) {
            case COUNT :
                if (Metric.Type.THROUGHPUT == metric.type) {
                    result = formatThroughput(value); 
                    // TODO: This is sort of hacky, if you're a throughput, 
                    // include a control for the corresponding throughput_per
                    // metric which throws the result of that down to the bottom 
                    // of the data range? The benefit would be if you wanted this controllable. 
                } else {
                    result = numberFormat.format(value);
                }
                break;
            case PERCENT :
                // PERCENT values are stored as whole percentages (50 means 50%), while
                // FRACTION_PERCENT values are already fractions passed straight to the percent
                // format.
                result = percentFormat.format(value / 100.0);
                break;
            case FRACTION_PERCENT:
            	// Values below -0.999 are dropped as insignificant, leaving a blank string instead
            	// of a near -100% figure.
            	if(value < STATISTICALLY_INSIGNIFICANT_PERCENTAGE){
            		result=DEFAULT_BLANK_RESULT;
            	}else{
            		result = percentFormat.format(value);
            	}
                
                break;
            case LOAD :
                result = numberFormat.format(value);
                break;
            case STATUS :  // TODO: Do the status to text here
                result = numberFormat.format(value);
                break;
            default :
                // A desired or size-promoted unit is shown as one value plus its abbreviation, not
                // spread over several promoted parts.
                if (null != desiredUnits) {
                    result = numberFormat.format(value) + (showUnits ? " " + getUnitAbbreviation(units) : "");
                } else {
                    if (simplePromote) {
                        SimpleMetricValueHolder holder = units.simplePromote(value);
                        result = numberFormat.format(holder.getMetricValue());
                        units = holder.getMetricUnits();
                    } else {
                        result = promoteValue(units, value, maxFractionDigits, showUnits, false);
                    }
                }
                break;
        }
        // The first element of unitList reports back the units actually used, so callers can label
        // the result.
        unitList.set(0, units);
        return result;
    }

    /**
     * 
     * Format a value based on the actual value of the data, according to the timeline.  
     * If the max value is 101, then doubleValue specifies the value of this time bucket/slice.
     *
     * @param value
     *            the numerical value (possibly within a data set)
     * @param metric
     *            the metric which identifies the appropriate measurement and
     *            unit of the value being formatted.
     * @param showUnits
     *            if set to true, then add the appropriate units to the returned
     *            string.
     * @param dataMin
     * @param dataMax
     * 
     * @return the formatted value
     */
    public String formatValue(double value, Metric metric, boolean showUnits, double dataMin, double dataMax) {
        if (Double.isNaN(value)) {
            return DEFAULT_BLANK_RESULT;
        }

        // The maximum is computed first because the minimum is capped by it.
        int maxFractDigits = getMaximumFractionDigits(metric, dataMin, dataMax);
        int minFractDigits = getMinimumFractionDigits(metric, dataMin, maxFractDigits);
        numberFormat.setMinimumFractionDigits(minFractDigits);
        numberFormat.setMaximumFractionDigits(maxFractDigits);
        percentFormat.setMinimumFractionDigits(minFractDigits);
        percentFormat.setMaximumFractionDigits(maxFractDigits);
        return getFormattedValue(value, metric, showUnits);
    }
    
    /**
     * Returns the maximum desired number of decimal places, based on the desiredFormattedTypes
     * property, or tending to dataMax-dataMin.
     * @param metric
     * @param dataMin
     * @param dataMax
     * @return the recommened number of decimal place for a given magnitude range
     */
    public int getNumDecimalRecommendation(Metric metric, double dataMin, double dataMax){
    	return getMaximumFractionDigits(metric, dataMin, dataMax); 
    }

    /**
     * Format a throughput value based on the actual value of the data,
     * according to the timeline.
     * 
     * @param throughputValue
     * @return the formatted value
     */
    public String formatThroughput(double throughputValue) {
        if (Double.isNaN(throughputValue)) {
            return null;
        }
        Metric.Units inverseUnits = Metric.Units.SECONDS;
        double value = throughputValue;
        // Zero and negative rates skip promotion, since 1/0 would give an infinite interval; they
        // stay in seconds.
        if (value > 0) {
            Metric.PromotedUnits promotedUnits = getThroughputConversion(value);
            inverseUnits = promotedUnits.units;
            value = promotedUnits.value;
        }
        String throughputUnits = resource.getString(METRIC_UNIT_ABBREV_PFX + "throughput." + inverseUnits.getKey());

        return resource.getFormattedString("metric.throughput.value", new String[]{numberFormat.format(value), throughputUnits});
    }

    /**
     * This method provides Throughput promotion, which seems sort of screwy, and contrary to the acceptable normal promotion method.
     * @param throughputValue
     * @return the appropriate throughput promotion choice
     */
    public Metric.PromotedUnits getThroughputConversion(double throughputValue) {
        Metric.PromotedUnits inverseValue = new Metric.PromotedUnits((1d / throughputValue), Metric.Units.SECONDS);
        Metric.PromotedUnits promotedValue = inverseValue;
        // Throughput is shown as "one per X", and X is promoted (seconds to larger units) while
        // fewer than MINIMUM_THROUGHPUT_VALUE events fall in one unit. Example: 0.01 per second is
        // 0.6 per minute, then 36 per hour, so hourly is kept.
        while (promotedValue != null && (1d / promotedValue.value) < MINIMUM_THROUGHPUT_VALUE) {
            promotedValue = promotedValue.promote();
            // promote() returning null marks the largest unit; the last non-null step is kept so
            // the loop can end there.
            if(null != promotedValue) inverseValue = promotedValue;
        }
        // The result is inverted back into a rate, events per chosen unit.
        return new Metric.PromotedUnits((1d / inverseValue.value), inverseValue.units);
    }

    private int getMinimumFractionDigits(Metric metric, double dataMin, int maxFractDigits) {
        int minFractDigits = 0;

        // An override from desiredFormattedTypes is keyed by "metric name:type key" and wins over
        // every computed default; -1 means that side is not set.
        Pair<Byte, Byte> minMaxFractionDigits = desiredFormattedTypes.get(metric.getName() + ":" + metric.getType().getKey());
        if (minMaxFractionDigits != null && minMaxFractionDigits.left != -1) {
            return minMaxFractionDigits.left;
        }

        if (Metric.Units.COUNT == metric.getUnits() && Metric.Type.THROUGHPUT == metric.type) {
            minFractDigits = 0;
        } else if (Double.isNaN(dataMin)) {
            if (Metric.Units.PERCENT == metric.getUnits()) {
                minFractDigits = 0;
            } else {
                minFractDigits = 1;
            }
        } else {
            minFractDigits = 0;
        }
        // The minimum is capped by the maximum, because NumberFormat raises the maximum whenever
        // the minimum exceeds it.
        minFractDigits = Math.min(minFractDigits, maxFractDigits);

        return minFractDigits;
    }

    private byte getMaximumFractionDigits(Metric metric, double dataMin, double dataMax) {
        Pair<Byte, Byte> minMaxFractionDigits = desiredFormattedTypes.get(metric.getName() + ":" + metric.getType().getKey());
        if (minMaxFractionDigits != null && minMaxFractionDigits.right != -1) {
            return minMaxFractionDigits.right;
        }

        boolean validRange = !Double.isNaN(dataMin) && !Double.isNaN(dataMax); 
        if (null != metric.getUnits()) { 
            switch (metric.getUnits()) {
            // Throughput counts never show fractions, and other counts show none unless a data
            // range is supplied.
            case COUNT:  
            	// throughput is always a count no matter the units, with no maximum fraction digits... 
                if (Metric.Type.THROUGHPUT == metric.type) {
                    return DEFAULT_THROUGHPUT_FRACTION_DIGITS; 
                }
                if (!validRange) {
                	return DEFAULT_THROUGHPUT_FRACTION_DIGITS; 
                }
	            break;
            case LOAD:
            	// Load without a range falls back to two fraction digits.
            	if (!validRange){
            		return 2;
            	}
	            break;
            case STATUS:{
            	return DEFAULT_THROUGHPUT_FRACTION_DIGITS;
            } 
            default:
                break;
            }
        } 
        if (!validRange) {
        	if (Metric.Units.PERCENT == metric.getUnits()){
        		return DEFAULT_MAXIMUM_PERCENT_FRACTION_DIGITS;
        	}else{
        		return DEFAULT_MAXIMUM_FRACTION_DIGITS;
        	}
        }
        
        // everything past this point is a non-int metric with valid data range
        if (dataMin > dataMax) {
            throw new IllegalArgumentException("The minimum data range value " + dataMin + 
                    " supplied was greater than the maximum" +
                    " value " + dataMax);
        }

        double range = dataMax - dataMin;
        if (range == 0) {
            return DEFAULT_MAXIMUM_FRACTION_DIGITS;
        }
        // When the max is more than ten times the span, the values differ only far to the right.
        // Example: 1000 to 1000.5 gives range 0.5; log10(1000)=3 exceeds log10(0.5)+1≈0.7, so the
        // digits are |log10(0.0005)|≈3.3, cast to 3.
        if (log10(dataMax) > log10(range) + 1) {
            // if c > b, then log b - log c is negative - means 000.000043
            double logRatio = log10(range / dataMax);
            // 00.00000002 should stat interpretation --> ratio == -2, 00.000000002 --> ratio == -3
            return (byte) Math.max(1.0, Math.abs(logRatio));
        } else {
            // Otherwise the digits shrink as the span grows. Example: range 50 gives 3 - (int)1.7
            // = 2 digits; range 5000 gives 3 - 3 = 0, raised to the floor of 1.
            return (byte) Math.max(1, DEFAULT_ZERO_FRACTION_DIGITS_MAGNITUDE - (int)log10(range));
        }
    }

    private double log10(double val) {
        // Natural log divided by ln(10) gives log base 10; zero gives -Infinity and negatives give
        // NaN.
        return Math.log(val)//log base e
        /
        2.302585092;
    }

    /**
     * Promoting a value if so desired, and return the promoted value as a string combined with units.
     * 
     * @param units
     *            the base units of the value being promoted.
     * @param value
     *            the numeric value of the response time measurement
     * @param showUnits
     *            if true, display the units along with the promoted value.
     * @param removeUnitSpacePadding
     *            if true, no space is put between the value and the units
     * @return the promoted value string
     */
    public String promoteValue(Metric.Units units, double value, int decimalPlaces, boolean showUnits, boolean removeUnitSpacePadding) {
        return promoteValue(resource, numberFormat, units, value, decimalPlaces, showUnits, removeUnitSpacePadding);
    }

    public String promoteValue(Metric.Units units, double value, boolean showUnits, boolean removeUnitSpacePadding) {
        // Defaults to one fraction digit.
        return promoteValue(units, value, 1, showUnits, removeUnitSpacePadding);
    }

    public String promoteValue(Metric.Units units, double value, boolean showUnits) {
        return promoteValue(units, value, 1, showUnits, false);
    }
    
    /**
     * The name without its qualifier and argument list, such as "run" for
     * "com.acme.Worker.run(int)"; a name with neither is returned as it is.
     */
    public static String justTheName(String fullName) {
        int end = fullName.indexOf('(');
        String name = (end < 0) ? fullName : fullName.substring(0, end);
        return name.substring(name.lastIndexOf('.') + 1);
    }

    public static String promoteValue(IResourceManager resource, 
                                      NumberFormat numberFormat, 
                                      Metric.Units units, 
                                      double value, 
                                      int decimalPlaces, 
                                      boolean showUnits) {
        return promoteValue(resource, numberFormat, units, value, decimalPlaces, showUnits, false);
    }

    /**
     * Promoting a value if so desired, and return the promoted value as a string combined with units.
     * 
     * @param units the base units of the value being promoted.
     * @param value the numeric value of the response time measurement
     * @param showUnits if true, display the units along with the promoted value.
     * @param removeUnitSpacePadding
     * @return the promoted value string
     */
    public static String promoteValue(IResourceManager resource, NumberFormat numberFormat, Metric.Units units, double value, int decimalPlaces, boolean showUnits, boolean removeUnitSpacePadding) {
        // The shared NumberFormat's maximum is changed and not restored here; only the minimum is
        // put back at the end.
        numberFormat.setMaximumFractionDigits(decimalPlaces);
        int oldMinDigits = numberFormat.getMinimumFractionDigits();
        // Leading promoted parts (e.g. "2 min" in "2 min, 3.5 sec") drop trailing zeros; only the
        // last part gets the caller's minimum back.
        numberFormat.setMinimumFractionDigits(0);
        // Fraction percents are scaled to whole percentages before promotion, so 0.25 prints as
        // 25.
        if (units == Metric.Units.FRACTION_PERCENT) {
        	value *= 100.0;
        }        
        StringBuilder buf = new StringBuilder();
        Iterator<Metric.PromotedUnits> promoted = units.promote(value).iterator();
        while (promoted.hasNext()) {
            Metric.PromotedUnits promotedUnit = promoted.next();
            if (buf.length() > 0) {
                buf.append(", ");
            }
            if(!promoted.hasNext()) {
                numberFormat.setMinimumFractionDigits(oldMinDigits);
            }

            // Kilobytes and megabytes are pinned to exactly 3 and 6 digits when the allowed
            // maximum reaches them, matching the byte precision of those units.
            if (promotedUnit.units==Metric.Units.KILOBYTES && numberFormat.getMaximumFractionDigits() >= 3) {
                numberFormat.setMaximumFractionDigits(3);
                numberFormat.setMinimumFractionDigits(3);
            }
            else
            if (promotedUnit.units==Metric.Units.MEGABYTES && numberFormat.getMaximumFractionDigits() >= 6) {
                numberFormat.setMaximumFractionDigits(6);
                numberFormat.setMinimumFractionDigits(6);
            }
            buf.append(numberFormat.format(promotedUnit.value));
            if (showUnits) {
                if (!removeUnitSpacePadding) {
                    buf.append(" ");
                }
                buf.append(getUnitAbbreviation(resource, promotedUnit.units));
            }
        }
        numberFormat.setMinimumFractionDigits(oldMinDigits);

        return buf.toString();
    }

    public String promoteValue(Metric.Units units, double value, int decimalPlaces, boolean showUnits) {
    	return promoteValue(resource, numberFormat, units, value, decimalPlaces, showUnits, false);
    }
    
    // the Transformation logic simply wants to change one unit to another  
    public double convertValue(double value, Metric metric) {
        Metric.Units units = metric.getUnits();
        if (null == units) {
            return value;
        }
        Metric.Units desiredUnits = desiredUnitsMap.get(metric.getName());
        
        if (null != desiredUnits) {
        	// Conversion happens only for metrics mapped by name; other values come back
        	// unchanged, with no size promotion.
        	value = units.convert(value, desiredUnits);
        }
        return value;
    }

    /*
     * the Transformation logic simply wants to change one unit to another
     */
    public Number convertValue(Number value, Metric metric) {
        return convertValue(value.doubleValue(), metric);
    }
    
    public String getUnitAbbreviation(Metric.Units units) {
    	return getUnitAbbreviation(this.resource, units);
    }
    
    private static String getUnitAbbreviation(IResourceManager resource, Metric.Units units) {
        // With no resource manager, or no matching entry, the raw unit key serves as the
        // abbreviation.
        if (null == resource) {
        	return units.getKey();
        }
        String resourceKey = METRIC_UNIT_ABBREV_PFX + units.getKey();
        String label = resource.getString(resourceKey);
        if (null == label) {
        	return units.getKey();
        }
        return label;
    }

    /**
     * get the metric name and type from the properties files
     * @param metric
     * @return
     */
    public String getMetricLabel(Metric metric) {
        return getMetricLabel(metric, DEFAULT_METRIC_NAME_PFX, this.typePrefix, true);
    }

    public String getMetricLabel(Metric metric, boolean isNameLocalizable) {
        return getMetricLabel(metric, DEFAULT_METRIC_NAME_PFX, this.typePrefix, isNameLocalizable);
    }

    public String getMetricLabel(Metric metric, String namePrefix) {
        return getMetricLabel(metric, namePrefix, this.typePrefix, true);
    }

    public String getMetricLabel(Metric metric, String namePrefix, String typePrefix) {
        return getMetricLabel(metric, namePrefix, typePrefix, true);
    }

    /**
     * get the metric name and type from the properties files
     * @param metric
     * @param namePrefix
     * @param typePrefix
     * @param isNameLocalizable - whether or not the name is localized or should be replaced directly
     * @return
     */
    public String getMetricLabel(Metric metric, String namePrefix, String typePrefix, boolean isNameLocalizable) {
        String type = metric.type.getKey();
        String name = metric.getName();

        if (null == resource) {
            return type + " " + name;
        }

        String typeResource = getLabelFromKey(type, typePrefix);
        if (typeResource == null) {
            // Compares references, not contents, so only the DEFAULT_METRIC_TYPE_PFX constant
            // itself skips the fallback lookup.
            if (typePrefix != DEFAULT_METRIC_TYPE_PFX) {
                typeResource = getLabelFromKey(type, DEFAULT_METRIC_TYPE_PFX);
                typePrefix = DEFAULT_METRIC_TYPE_PFX;
            }
            if (null == typeResource) {
                // The exception is created only to log a stack trace showing where the lookup
                // failed; formatting goes on with the raw type key.
                Loggers.USER_INTERFACE.severe("No type resource found for type : " + type + ", assuming both.", new Exception());
                typeResource = type;
            }
        }

        String result = typeResource;
        // A label without "{" has no placeholders, so name, contrib and units are not substituted.
        if (!typeResource.contains("{")) {
            return result;
        }

        String nameResource = null;
        if (isNameLocalizable) {
            nameResource = getLabelFromKey(name, namePrefix);
            if (null == nameResource && namePrefix != DEFAULT_METRIC_NAME_PFX) {
                nameResource = getLabelFromKey(name, DEFAULT_METRIC_NAME_PFX);
            }
        }

        if (null == nameResource) {
            // The raw name is quoted so "$" or "\" in it are taken literally by replaceAll rather
            // than as group references.
            nameResource = Matcher.quoteReplacement(name);
        }
        result = result.replaceAll(NAME_PARAM_REGEX, nameResource);

        switch (metric.type) {
            case PERCENT_CONTRIBUTION : {
                String contribToValue = null!=properties ? properties.getProperty(CONTRIB_TO_KEY) : null;
                if (contribToValue == null) {
                    contribToValue = "application";
                    Loggers.USER_INTERFACE.debug("No " + CONTRIB_TO_KEY + " specified in the XML, assuming " + contribToValue);
                }

                // The contribTo label uses the type prefix actually resolved above, which may have
                // fallen back to the default.
                final String contribTo = resource.getString(typePrefix + CONTRIB_TO_KEY + "_" + contribToValue);
                if (null != contribTo) {
                    result = result.replaceAll(CONTRIB_PARAM_REGEX, contribTo);
                }
                break;
            }
        }

        String unitsAbbreviation = getUnitAbbreviation(metric);
        if (unitsAbbreviation.length() == 0) {
            // With no abbreviation, "({units})" collapses to "{units}", so the next replace
            // removes it without leaving empty parentheses.
            result = result.replaceAll("\\(" + UNITS_ABBREV_PARAM_REGEX + "\\)", UNITS_ABBREV_PARAM_VALUE);
        }
        result = result.replaceAll(UNITS_ABBREV_PARAM_REGEX, unitsAbbreviation);

        return result;
    }

    /**
     * Get the units abbreviation for a metric
     * @param metric
     * @return the abbreviation
     */
    public String getUnitAbbreviation(Metric metric) {
        Metric.Units units = desiredUnitsMap.get(metric.getName());
        if (null == units) {
            units = metric.getUnits();
        }
        // The metric type may map the base or desired units to other units, for example a rate
        // type.
        units = metric.type.getUnits(units);
        String unitsAbbreviation = null;
        if (null != units) {
            unitsAbbreviation = getUnitAbbreviation(units);
        }
        // Counts and load are unitless in labels, so they get an empty abbreviation.
        if (null == unitsAbbreviation || Metric.Units.COUNT.equals(units) || Metric.Units.LOAD.equals(units)) {
            unitsAbbreviation = "";
        }
        return unitsAbbreviation;
    }

    public String getMetricName(String key){
        String result = getLabelFromKey(key, DEFAULT_METRIC_NAME_PFX);
        if(result == null){
            result = key;
        }
        return result;
    }

    public String getLabelFromKey(String key, String prefix){
        String label = resource.getString(prefix + key);
        if (null == label) {
            // Second try with spaces turned to dots, since resource keys cannot easily hold
            // spaces.
            String resourceKey = key.replaceAll(" ", ".");
            label = resource.getString(prefix + resourceKey);
        }

        if (null == label) {
            // Logged once per missing key so repeated lookups do not flood the log.
            InfrequentLogger.getOnceAndOnlyOnceLogger(Loggers.USER_INTERFACE, prefix + key)
                    .debug("Unable to find localized label for key '" + prefix + key + "'");
        }

       return label;
    }

    /**
     * Parse out a double value from a string
     * @param value the metric formatted value to parse out
     * @param metric the metric of the value type 
     * @return the double value extracted
     * @throws ParseException if the number could not be parsed.
     */
    public double unformatValue(String value, Metric metric) throws ParseException {
        if (null == value) {
            throw new IllegalArgumentException("Null value passed");
        }
        if (null == metric) {
            throw new IllegalArgumentException("Null metric passed");
        }
        Metric.Units units = metric.getUnits();
        int multiplier = 1;
        // The sign is stripped first because the time and size converters parse unsigned text; it
        // is reapplied to the result.
        if (value.startsWith("-")) {
            multiplier = -1;
            value = value.substring(1);
        }
        if (null == units) {
            double result = NumberParser.parseNumberToDouble(value);
            return result * multiplier;
        }
        double result;
        switch (units.getGroup()) {
            case TIME :
                switch (units) {
                    case MILLISECONDS :
                        result = TimeDurationConverter.getTimeInMillis(value);
                        break;
                    case SECONDS :
                        result = TimeDurationConverter.getTimeInSeconds(value);
                        break;
                    default :
                        result = TimeDurationConverter.getTimeInMicros(value);
                        break;
                }
                break;
            case SIZE :
                result = SizeConverter.getSizeInBytes(value);
                break;
            default :
                switch (units) {
                    case PERCENT :
                    case FRACTION_PERCENT :
                        try {
                            // Text with a percent sign is read as a fraction and scaled to whole
                            // percentages for PERCENT; plain numbers fall back to the number
                            // parser and are divided by 100 for FRACTION_PERCENT.
                            result = NumberParser.parsePercentToDouble(value);
                            switch (units) {
                                case PERCENT :
                                    result *= 100;
                                    break;
                            }
                        } catch (ParseException e) {
                            result = NumberParser.parseNumberToDouble(value);
                            switch (units) {
                                case FRACTION_PERCENT :
                                    result /= 100;
                                    break;
                            }
                        }
                        break;
                    default :
                        result = NumberParser.parseNumberToDouble(value);
                        break;
                }
        }
        return result * multiplier;
    }
    
    
    /**
     * Format a number  
     * 
     * @param value
     *            the numerical value
     * @param metric
     *            the metric which identifies the appropriate measurement
     * @param showUnits
     *            if true, then display the units.
     * @param minDecimalPlaces
     *            the minimum number of decimal places to be shown 
     * @param maxDecimalPlaces
     *            the maximum number of decimal places to be shown
     * @return the formatted value
     */
	public String formatValue(double value, Metric metric, boolean showUnits, int minDecimalPlaces,
			int maxDecimalPlaces) {
		if (Double.isNaN(value)) {
			return DEFAULT_BLANK_RESULT;
		}
		setDecimalPlaces(minDecimalPlaces, maxDecimalPlaces);

		List<Metric.Units> unitList = new ArrayList<Metric.Units>();
		unitList.add(metric.getUnits());
		// The max just set on numberFormat is passed on as the promotion digit limit, instead of
		// the default of one.
		return getFormattedValue(value, metric, unitList, showUnits, false, numberFormat.getMaximumFractionDigits());
	}
}
