/*
 * Holds time-range component properties and requires a non-empty preferredGranularity entry at
 * construction. Its long lookup reads the literal MAX as Long.MAX_VALUE.
 */
package com.melsaro.diagnostics.client.component.timerange;

import com.melsaro.diagnostics.client.component.properties.QueryingComponentProperties;

import java.util.HashMap;

public class TimeRangeProperties extends QueryingComponentProperties {

    public static final String PREFERRED_GRANULARITY_KEY = "preferredGranularity";
    public static final String MAX_GRANULARITY_STRING = "MAX";

    public TimeRangeProperties(HashMap<String, String> propertyMap) {
        super(propertyMap);

        String defaultGranularity = propertyMap.get(PREFERRED_GRANULARITY_KEY);

        // A missing value and an empty value both throw, before the object can be used.
        if (defaultGranularity == null || defaultGranularity.length() == 0) {
            throw new IllegalArgumentException(
                    "Querying component properties require specification for property: " + PREFERRED_GRANULARITY_KEY);
        }
    }

    protected String getMetaName() {
        return "TimeRange";
    }

    public long getProperty(String key, long def) {
        String value = getProperty(key);

        // MAX is checked before the parent's lookup, so "MAX" gives Long.MAX_VALUE. Any other
        // value goes to the parent's long lookup with the given default.
        if (MAX_GRANULARITY_STRING.equals(value)) {
            return Long.MAX_VALUE;
        }

        return super.getProperty(key, def);
    }
}
