package com.melsaro.diagnostics.client.component.alertevents;

import com.melsaro.diagnostics.client.component.properties.QueryingComponentProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * Properties for the alert events component.
 */
public class AlertEventsComponentProperties extends QueryingComponentProperties {

    /** Constructor. */
    public AlertEventsComponentProperties(HashMap<String,String> propertyMap) {
        super(propertyMap);
    }
    
    /** Constructor */    
    public AlertEventsComponentProperties(AlertEventsComponentProperties propertyMap, String queryType) {
        // The copy gets the "queryType" entry; the template passed in is left unchanged.
        super(addQueryType(propertyMap, queryType));
    }

    private static HashMap<String,String> addQueryType(AlertEventsComponentProperties propertyMap, String value) {
        // The properties object is used as a map here and copied, so the original keeps its own
        // entries.
        HashMap<String,String> newmap = new HashMap<String,String>((Map) propertyMap.getPropertiesForPrefix(""));
        newmap.put("queryType", value);
        return newmap;
    }

    /**
     * Returns the name for these metadata - the name that is used as the base
     * for the class's resource manager keys.
     * @return the name for these metadata.
     */
    protected String getMetaName() {
        // Must stay equal to the control's getMetaName(), since it is the base for resource keys.
        return "AlertEvents";
    }
}
