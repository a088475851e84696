/*
 * Holds the type filter's configuration keys and rejects a property map without a default choice
 * list.
 */
package com.melsaro.diagnostics.client.component.typefilter;

import com.melsaro.diagnostics.client.component.properties.ComponentProperties;

import java.util.HashMap;

public class TypeFilterProperties extends ComponentProperties
{
    public static final String DEFAULT_KEY = "default";
    public static final String CHOICES_KEY = ".choices";
    /**
     * Resolves to "default.choices"; per-type lists use the probe type followed by ".choices".
     */
    public static final String DEFAULT_CHOICES_KEY = DEFAULT_KEY + CHOICES_KEY;
    public static final String TYPE_ATTRIBUTE_NAME = "typeAttribute";

    public TypeFilterProperties(HashMap<String, String> propertyMap)
    {
        super(propertyMap);

        // Checked after super so getProperty reads the map that was passed in.
        if (getProperty(DEFAULT_CHOICES_KEY) == null)
        {
            throw new IllegalArgumentException("TypeFilter"
                    + " properties require specification for property: " + DEFAULT_CHOICES_KEY);
        }
    }

    protected String getMetaName()
    {
        return "TypeFilter";
    }
}
