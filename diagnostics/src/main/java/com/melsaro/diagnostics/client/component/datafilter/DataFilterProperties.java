/*
 * Component properties for the data filter, built from a string map and named DataFilter, the same
 * meta name the control returns.
 */
package com.melsaro.diagnostics.client.component.datafilter;

import com.melsaro.diagnostics.client.component.properties.ComponentProperties;

import java.util.HashMap;

public class DataFilterProperties extends ComponentProperties {

    public DataFilterProperties(HashMap<String, String> map) {
        super(map);
    }

    protected String getMetaName() {
        return "DataFilter";
    }
}
