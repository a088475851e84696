/*
 * Builds JSON text by hand: the map and pair helpers append a quoted key, a colon and a value to a
 * StringBuilder, using a new one when null is passed, and return the builder's whole content, so a
 * shared builder accumulates output across calls. Raw numbers go through two US-locale
 * NumberFormats set up in the static block, and formatted values go through one shared Formatting
 * object; all three are used only inside synchronized blocks. NaN and infinite Doubles are written
 * as quoted strings, found by checkUnsupportedNumber. The Writer helpers at the end stream a key
 * and a value without building a string.
 */
package com.melsaro.diagnostics.common.util.json;

import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.format.Formatting;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.util.json.org.JSONObject;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManagerKey;

import java.io.IOException;
import java.io.Writer;
import java.text.NumberFormat;
import java.util.Locale;

public class JsonUtil {
    public static final String MAP_LEFT_BRACE = "{";
    public static final String MAP_RIGHT_BRACE = "}";
    public static final String ARRAY_LEFT_BRACKET = "[";
    public static final String ARRAY_RIGHT_BRACKET = "]";
    public static final String NAME_VALUE_DELIMETER = ":";
    public static final String SEPARATOR = ",";
    public static final String DOUBLE_QUOTE = "\"";
    public static final String METRIC_INFO_KEY = "\"metric_info\"";
    public static final String QUERY_INFO_KEY = "\"query_info\"";
    public static final String THRESHOLDS_KEY = "\"thrs\"";
    public static final String PATH_KEY = "\"path\"";
    public static final String ID_KEY = "\"id\"";
    public static final String METRIC_INFO_TS = "ts";
    public static final String METRIC_INFO_DR = "dr";
    public static final String THRESHOLD_CR = "cr";
    public static final String THRESHOLD_WA = "wa";
    public static final String QUERY_PK = "query-key";
    /**
     * One instance shared by every caller; each use below is wrapped in synchronized (FORMATTING).
     */
    private final static Formatting FORMATTING;
    // raw numbers are written as bare JSON numbers, so the decimal separator must always be '.'
    private final static NumberFormat rawIntMetricFormat = NumberFormat.getNumberInstance(Locale.US);
    /**
     * Set up in the static block with one to three fraction digits and no grouping, so 2 prints as
     * "2.0", 0.12345 as "0.123" and 1234.5 as "1234.5".
     */
    private final static NumberFormat rawDoubleMetricFormat = NumberFormat.getNumberInstance(Locale.US);
    public static final String FORMATTED_METRIC_TYPE_NAME_PREFIX = "f-";
    public static final String TREND_AVG_VALUE_KEY = "v_avg";
    /**
     * Evaluates to "f-v_avg", the same prefix that getFormattedMetricTypeName puts before a type's
     * abbreviation.
     */
    public static final String FORMATTED_TREND_AVG_VALUE_KEY = FORMATTED_METRIC_TYPE_NAME_PREFIX + TREND_AVG_VALUE_KEY;


    static {
        // Runs once, when the class is loaded; every static field must be ready before the first
        // helper call.
        IResourceManager resourceManager = ResourceManager.getResourceManager(ResourceManagerKey.class);
        FORMATTING = new Formatting(resourceManager);

        rawDoubleMetricFormat.setGroupingUsed(false);
        rawDoubleMetricFormat.setMaximumFractionDigits(3);
        rawDoubleMetricFormat.setMinimumFractionDigits(1);

        // Used for every Number that is not a Double or Float; without grouping a Long 12345
        // prints as "12345", never "12,345".
        rawIntMetricFormat.setGroupingUsed(false);
        rawIntMetricFormat.setMinimumFractionDigits(0);


    }

    public static String getFormattedMetricTypeName(Metric.Type metricType) {
        // The key for formatted values is "f-" followed by the type's abbreviation, which keeps it
        // apart from the raw key that uses the bare abbreviation.
        return FORMATTED_METRIC_TYPE_NAME_PREFIX + metricType.getAbbreviation();
    }

    /**
     * @return e.g. {"key":"value"}; the value is quoted, a null value becomes ""
     */
    public static String getJsonMap(String key, String value) {
        return getJsonMap(key, value, new StringBuilder());
    }

    /**
     * @return e.g. {"key":"value"}; the value is quoted, a null value becomes ""
     */
    public static String getJsonMap(String key, String value, StringBuilder stringBuilder) {
        // A null builder is replaced here, so the result then holds only this map.
        if(stringBuilder == null)
            stringBuilder = new StringBuilder();

        stringBuilder.append(MAP_LEFT_BRACE);
        // Goes through the String overload, so the value is quoted and escaped, and a null value
        // becomes "".
        getJsonNameValuePair(key, value, stringBuilder);
        stringBuilder.append(MAP_RIGHT_BRACE);

        // Returns everything in the builder, including any text the caller appended before this
        // call.
        return stringBuilder.toString();
    }

    /**
     * @return Json map String, e.g. {"mi":2.0} for a map with one key called mi and the value 2.0
     */
    public static String getJsonMap(String key, Number value) {
        return getJsonMap(key, value, new StringBuilder());
    }

    /**
     * @return Json map String, e.g. {"mi":2.0} for a map with one key called mi and the value 2.0
     */
    public static String getJsonMap(String key, Number value, StringBuilder stringBuilder) {
        if(stringBuilder == null)
            stringBuilder = new StringBuilder();

        stringBuilder.append(MAP_LEFT_BRACE);
        // Goes through the Number overload, so e.g. key "mi" and 2.0 give {"mi":2.0}, and a NaN
        // value gives {"mi":"NaN"}.
        getJsonNameValuePair(key, value,stringBuilder);
        stringBuilder.append(MAP_RIGHT_BRACE);

        return stringBuilder.toString();
    }


    /**
     * null value will print: "<key>" : null
     *
     * @return e.g. "mi":3
     */
    public static String getJsonNameValuePair(String key, Number value) {
        return getJsonNameValuePair(key, value, new StringBuilder());
    }

    /**
     * null value will print: "<key>" : null
     *
     * @return e.g. "mi":3
     */
    public static String getJsonNameValuePair(String key, Number value, StringBuilder stringBuilder) {
        if(stringBuilder == null)
            stringBuilder = new StringBuilder();

        // A null number becomes the bare JSON literal null, not a quoted empty string as in the
        // String overload.
        if (value == null) {
            return getJsonNullNameValuePair(key, stringBuilder);
        }
        // Non-null only for a Double that is NaN or infinite; it then holds that value's text,
        // e.g. "NaN" or "-Infinity".
        String unsupportedValue = checkUnsupportedNumber(value);
        if (unsupportedValue == null) {
            stringBuilder.append(DOUBLE_QUOTE);
            stringBuilder.append(key);
            stringBuilder.append(DOUBLE_QUOTE);
            stringBuilder.append(NAME_VALUE_DELIMETER);
            // Double and Float values always get at least one fraction digit (3 as a Double prints
            // 3.0); Integer, Long and other types use the int format, so 3 prints as 3.
            if(value instanceof Double || value instanceof Float){
                // NumberFormat instances are not synchronized, and these two are static and
                // shared, so each format call is serialized on its instance.
                synchronized (rawDoubleMetricFormat) {
                    stringBuilder.append(rawDoubleMetricFormat.format(value));
                }
            }else {
                synchronized (rawIntMetricFormat) {
                    stringBuilder.append(rawIntMetricFormat.format(value));
                }
            }
            return stringBuilder.toString();
        } else {
            //return a String instead. Unsupported JSON values (Infinity or NaN) map to "Infinity"/"NaN" strings
            return getJsonNameValuePair(key, unsupportedValue, stringBuilder);
        }
    }

    /**
     * @return Json name/value pair with the formatted value as a string, e.g. "mi":"3 B"
     */
    public static String getFormattedJsonNameValuePair(String metricName, Number value, Metric.Units metricUnit) {
        return getFormattedJsonNameValuePair(metricName, value, metricUnit, new StringBuilder());
    }

    /**
     * @return Json name/value pair with the formatted value as a string, e.g. "mi":"3 B"
     */
    public static String getFormattedJsonNameValuePair(String metricName, Number value, Metric.Units  units, StringBuilder stringBuilder) {
        if(stringBuilder == null)
            stringBuilder = new StringBuilder();

        // COUNT and STATUS values are written without units; every other unit type asks for units
        // to be included.
        if (units.equals(Metric.Units.COUNT) || units.equals(Metric.Units.STATUS)) { // counts and statuses are shown without units
             return getFormattedJsonNameValuePair(metricName, value, units, false, stringBuilder);
         } else {
            return getFormattedJsonNameValuePair(metricName, value, units, true, stringBuilder);
        }
    }

    /**
     * @return Json name/value pair with the formatted value as a string, e.g. "mi":"3 B"
     */
    public static String getFormattedJsonNameValuePair(String metricName, Number value, Metric.Units units, boolean includeUnits) {
        return getFormattedJsonNameValuePair(metricName, value, units, includeUnits, new StringBuilder());
    }

    /**
     * Since this is a formatted value, -1 is converted to ""
     *
     * @return Json name/value pair with the formatted value as a string, e.g. "mi":"3 B"
     */
    public static String getFormattedJsonNameValuePair(String metricName, Number value, Metric.Units units, boolean includeUnits, StringBuilder stringBuilder) {
        if(stringBuilder == null)
            stringBuilder = new StringBuilder();

        // A NaN or infinite Double skips formatting and is written as its text, e.g. "Infinity".
        String unsupportedValue = checkUnsupportedNumber(value);
        String formattedValue = null;
        if(unsupportedValue == null){
            //"-1" basically means unable to compute, so just blank this out.
            if(value.doubleValue() == -1 && !metricName.equals(getFormattedMetricTypeName(Metric.Type.VALUE_OVER_THRESHOLD))){
                formattedValue = "";
            } else {
                // The Formatting object is shared with getFormattedThroughputValue, so calls on it
                // are serialized here.
                synchronized (FORMATTING) {
                    formattedValue = FORMATTING.promoteValue(units, value.doubleValue(), includeUnits);
                }
                // Checks for a non-empty string before calling charAt(0), so a null or empty
                // result passes through unchanged; a result of "-5" would become "<5".
                if(metricName.equals(getFormattedMetricTypeName(Metric.Type.THRESHOLD)) && formattedValue != null && formattedValue.length() > 0 && formattedValue.charAt(0) == '-') {
                    //a leading minus on a threshold is shown as '<'
                    formattedValue = "<" + formattedValue.substring(1);
                }
			}
        }else {
            formattedValue = unsupportedValue;
        }
        // The formatted value is always written as a quoted JSON string, so -1 ends up as "".
        return getJsonNameValuePair(metricName, formattedValue, stringBuilder);
    }

    public static String getFormattedThroughputValue(Number value) {
        synchronized (FORMATTING) {
            // Uses the THROUGHPUT metric's settings; the value is converted to a double before
            // formatting.
            return FORMATTING.formatValue(value.doubleValue(), Metric.getMetricForMetricType(Metric.Type.THROUGHPUT), true, 0);
        }
    }

    /**
     * @return "<key>" : <rawStringValue>, the value is appended as is
     * valueRawString should be something like "null" or "\"1 s\"" or "[2,1]"
     */
    public static String getJsonNameObjectValuePair(String key, String valueRawString) {
        return getJsonNameObjectValuePair(key, valueRawString, new StringBuilder());
    }

    /**
     * @return "<key>" : <rawStringValue>, the value is appended as is
     * valueRawString should be something like "null" or "\"1 s\"" or "[2,1]"
     */
    public static String getJsonNameObjectValuePair(String key, String valueRawString, StringBuilder stringBuilder) {
        if(stringBuilder == null)
            stringBuilder = new StringBuilder();

        stringBuilder.append(DOUBLE_QUOTE);
        stringBuilder.append(key);
        stringBuilder.append(DOUBLE_QUOTE);
        stringBuilder.append(JsonUtil.NAME_VALUE_DELIMETER);
        // Appended without quoting or escaping, so the caller must pass text that is already valid
        // JSON.
        stringBuilder.append(valueRawString);

        return stringBuilder.toString();
    }

    /**
     * @return "<key>" : "Value" or "<key>" : "" -- if the value is null
     */
    public static String getJsonNameValuePair(String key, String value) {
        return getJsonNameValuePair(key, value, new StringBuilder());
    }

    /**
     * @return "<key>" : "Value" or "<key>" : "" -- if the value is null
     */
    public static String getJsonNameValuePair(String key, String value, StringBuilder stringBuilder) {
        if(stringBuilder == null)
            stringBuilder = new StringBuilder();

        stringBuilder.append(DOUBLE_QUOTE);
        stringBuilder.append(key);
        stringBuilder.append(DOUBLE_QUOTE);
        stringBuilder.append(NAME_VALUE_DELIMETER);
		// JSONObject.quote adds the surrounding quotes and escapes characters inside, so a value
		// containing a quote stays valid JSON.
		stringBuilder.append(value == null ? JSONObject.quote("") : JSONObject.quote(value));
        return stringBuilder.toString();
    }

    public static String getJsonNameValuePair(String key, boolean value) {
        return getJsonNameValuePair(key, value, new StringBuilder());
    }

    public static String getJsonNameValuePair(String key, boolean value, StringBuilder stringBuilder) {
        if(stringBuilder == null)
            stringBuilder = new StringBuilder();
        stringBuilder.append(DOUBLE_QUOTE);
        stringBuilder.append(key);
        stringBuilder.append(DOUBLE_QUOTE);
        stringBuilder.append(NAME_VALUE_DELIMETER);
        // Written bare, as true or false, with no quotes.
        stringBuilder.append(value);
        return stringBuilder.toString();
    }

    /**
     * @return "<key>" : null
     */
    public static String getJsonNullNameValuePair(String key) {
        return getJsonNullNameValuePair(key, new StringBuilder());
    }

    /**
     * @return "<key>" : null
     */
    public static String getJsonNullNameValuePair(String key, StringBuilder stringBuilder) {
        if(stringBuilder == null)
            stringBuilder = new StringBuilder();

        stringBuilder.append(DOUBLE_QUOTE);
        stringBuilder.append(key);
        stringBuilder.append(DOUBLE_QUOTE);
        stringBuilder.append(NAME_VALUE_DELIMETER);
        // Writes the JSON null literal, with no quotes.
        stringBuilder.append("null");
        return stringBuilder.toString();
    }

    /**
     * @return "<key>" :
     */
    public static String getJsonName(String key) {
        // Always uses a fresh builder, so it returns only the key and colon, e.g. "mi": with no
        // value.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(DOUBLE_QUOTE);
        stringBuilder.append(key);
        stringBuilder.append(DOUBLE_QUOTE);
        stringBuilder.append(JsonUtil.NAME_VALUE_DELIMETER);
        return stringBuilder.toString();
    }

    /**
     * @return /"mykey": [3,2,1] / or /"mykey": [] /
     */
    public static String getJsonNameValuePair(String key, Number[] values) {
        return getJsonNameValuePair(key, values, new StringBuilder());
    }

    /**
     * @return /"mykey": [3,2,1] / or /"mykey": [] /
     */
    public static String getJsonNameValuePair(String key, Number[] values, StringBuilder stringBuilder){
        if(stringBuilder == null)
            stringBuilder = new StringBuilder();

        boolean first = true;
        stringBuilder.append(DOUBLE_QUOTE);
        stringBuilder.append(key);
        stringBuilder.append(DOUBLE_QUOTE);
        stringBuilder.append(NAME_VALUE_DELIMETER);
        stringBuilder.append(ARRAY_LEFT_BRACKET);
        // An empty array gives "key":[]; a separator goes before every element except the first.
        for (Number number : values) {
            if (!first) {
                stringBuilder.append(SEPARATOR);
            }
            // Numbers are written with toString, without the locale formats used elsewhere; NaN
            // or Infinity are written as quoted strings.
            String unsupportedValue = number == null ? null : checkUnsupportedNumber(number);
            // A null element becomes the literal null through String.valueOf, so [3, NaN, null] is
            // written as [3,"NaN",null].
            stringBuilder.append(unsupportedValue == null ? String.valueOf(number) : JSONObject.quote(unsupportedValue));
            first = false;
        }
        stringBuilder.append(ARRAY_RIGHT_BRACKET);
        return stringBuilder.toString();
    }

    /**
     * @return /"mykey": ["abc","12 s"] / or /"mykey": [] /; null elements become ""
     */
    public static String getJsonNameValuePair(String key, String[] values) {
        return getJsonNameValuePair(key, values, new StringBuilder());
    }

    /**
     * @return /"mykey": ["abc","12 s"] / or /"mykey": [] /; null elements become ""
     */
    public static String getJsonNameValuePair(String key, String[] values, StringBuilder stringBuilder) {
        if(stringBuilder == null)
            stringBuilder = new StringBuilder();

        boolean first = true;
        stringBuilder.append(DOUBLE_QUOTE);
        stringBuilder.append(key);
        stringBuilder.append(DOUBLE_QUOTE);
        stringBuilder.append(NAME_VALUE_DELIMETER);
        stringBuilder.append(ARRAY_LEFT_BRACKET);
        for (String stringValue : values) {
            if (!first) {
                stringBuilder.append(SEPARATOR);
            }
            // Unlike the Number array, a null element here becomes "" and not null.
            stringBuilder.append(stringValue == null ? JSONObject.quote("") : JSONObject.quote(stringValue));
            first = false;
        }
        stringBuilder.append(ARRAY_RIGHT_BRACKET);

        return stringBuilder.toString();
    }

    public static String getJsonNameValuePair(Metric.Type metricType, IRecord rec){
        // The key is the type's bare abbreviation and the value is the record's raw value for that
        // metric, written by the Number overload.
        return getJsonNameValuePair(metricType.getAbbreviation(), rec.getValueForMetric(Metric.getMetricForMetricType(metricType)));

    }

    public static String getFormattedJsonNameValuePair(Metric.Type metricType, IRecord rec, Metric.Units defaultUnitsUsedIfNoneSupplied){
        // Without units from the caller, they are taken from the record's data when it is
        // MetricData; otherwise null is passed on to getUnits.
        if(defaultUnitsUsedIfNoneSupplied == null){
            INodeData data = rec.getData();
            defaultUnitsUsedIfNoneSupplied = data instanceof MetricData? ((MetricData)data).getUnits() : null;
        }

        // The key gets the "f-" prefix, which also decides the -1 and leading-minus handling in
        // the formatting overload.
        return getFormattedJsonNameValuePair(getFormattedMetricTypeName(metricType), rec.getValueForMetric(Metric.getMetricForMetricType(metricType)), (metricType.getUnits(defaultUnitsUsedIfNoneSupplied)));
    }

    public static String getJsonObjectContent(String jsonObj){
        // Strips the outer brackets after trimming: " [1,2] " gives "1,2", and {"a":1} gives "a":1
        // with the key's quotes kept; text that starts with neither bracket gives "".
        jsonObj = jsonObj.trim();
        return jsonObj.startsWith(ARRAY_LEFT_BRACKET)?jsonObj.substring(1,jsonObj.lastIndexOf(ARRAY_RIGHT_BRACKET))
                :jsonObj.startsWith(MAP_LEFT_BRACE)?jsonObj.substring(1,jsonObj.lastIndexOf(MAP_RIGHT_BRACE))
                :"";
    }

	/**
	 * A null value counts as unsupported.
	 */
	public static boolean isNumberSupported(Number doubleValue) {
		boolean supported = true;
		if (doubleValue == null) {
			supported = false;
        } else if(doubleValue instanceof Double){
			Double rawDoubleValue = (Double) doubleValue;
			// Double.equals compares bit patterns, so equals(Double.NaN) matches NaN where ==
			// would not; only Double is checked, so any other Number type, Float included, counts
			// as supported.
			if(rawDoubleValue.equals(Double.NEGATIVE_INFINITY) || rawDoubleValue.equals(Double.POSITIVE_INFINITY) || rawDoubleValue.equals(Double.NaN)){
				supported = false;
            }
        }
        return supported;
    }

	private static String checkUnsupportedNumber(Number doubleValue) {
		String unsupportedNumber = null;
		if (!isNumberSupported(doubleValue)) {
			// Holds the value's toString text, e.g. "NaN", "Infinity" or "-Infinity", which
			// callers write as a quoted string.
			unsupportedNumber = doubleValue.toString();
		}
		return unsupportedNumber;
	}

	public final static void writeKey(Writer out, String key) throws IOException {
		// Writer.append returns the Writer, so the opening quote and the key are written in one
		// chain; the key is not escaped.
		out.append('"').write(key);
		out.write("\":");
	}

	/**
	 * A null value becomes null, Strings and Characters are quoted and escaped, and anything else
	 * is written through toString, so an Integer 5 gives 5 and a Boolean gives true or false.
	 */
	public final static void write(Writer out, String key, Object value) throws IOException {
		writeKey(out, key);
		if (value == null) {
			out.write("null");
		} else if (value instanceof String || value instanceof Character) {
			out.write(JSONObject.quote(value.toString()));
		} else {
			out.write(value.toString());
		}
	}
}
