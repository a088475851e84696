package com.melsaro.diagnostics.client.component.metadata;

import com.melsaro.diagnostics.client.component.properties.QueryingComponentProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * A ComponentProperties object that contains properties specific for rendering Meta Data.
 */
public class MetaDataManagementComponentProperties extends QueryingComponentProperties {
    /**
     * Constructor to use default property overrides.
     *
     * @param propertyMap the property map
     */
    public MetaDataManagementComponentProperties(HashMap<String, String> propertyMap) {
        super(propertyMap);
    }

    /**
     * Constructor to use input property overrides (for a specific query type).
     *
     * @param metaDataComponentProperties use these as the underlying properties
     * @param queryType the query type
     */
    public MetaDataManagementComponentProperties(MetaDataManagementComponentProperties metaDataComponentProperties,
        String queryType) {
        super(addQueryType(metaDataComponentProperties, queryType));

    }

    /**
     * Helper method for the constructor above.
     *
     * @param properties the properties metaDataComponentTemplate
     * @param queryType the query type to add.
     *
     * @return hashmap, original input hashmap with queryType added.
     */
    private static HashMap<String, String> addQueryType(MetaDataManagementComponentProperties properties,
        String queryType) {
        // Copies the template properties so the template map is not changed by adding queryType.
        HashMap<String, String> newmap = new HashMap<String, String>((Map) properties.getPropertiesForPrefix(""));
        newmap.put("queryType", queryType);
        return newmap;
    }

    /**
     * @see com.melsaro.diagnostics.client.component.properties.ComponentProperties#getMetaName()
     */
    protected String getMetaName() {
        return "MetaDataManagement";
    }
}
