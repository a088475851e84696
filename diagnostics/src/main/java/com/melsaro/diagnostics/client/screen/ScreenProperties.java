package com.melsaro.diagnostics.client.screen;

import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * This is a wrapper for all the information about a Screen that we have. This
 * data will be retrieved from the database and may (or may not) contain the
 * resourceBundleKeys for the screen and the group name.
 */
public class ScreenProperties extends PropertiesUtil {

    /**
     * The following fields are optional.
     */
    public static final String GROUP_NAME_RESOURCE_KEY	= "groupNameResource";

    /**
     * The following fields are required.
     */
    public static final String SCREEN_NAME_KEY	= "screenName";
    public static final String GROUP_NAME_KEY	= "groupName";
    public static final String ICON_KEY		= "icon";
    public static final String READ_ONLY_KEY    = "readonly";
	public static final String SHOW_ON_SIDE_BAR = "showOnSideBar";
    public static final String VERSION          = "version";

    // just define a default constructor.
    public ScreenProperties()
    {
    }

    /**
     * Stores a value of any type, such as the Boolean flags.
     */
    public Object put(String key, Object value)
    {
        return _props.put(key, value);
    }

    public void putAll(Map<?, ?> properties)
    {
        _props.putAll(properties);
    }

    public void putAll(ScreenProperties properties)
    {
        _props.putAll(properties._props);
    }

    /**
     * Copies the given map, then fills in defaults for the flags and version that are absent:
     * readonly and showOnSideBar default to false, version to 0.
     */
    public ScreenProperties(HashMap<String, String> properties)
    {
        putAll(properties);
        
        // Stored as a Boolean, not a String, so readers of these keys must accept either type.
        if( null == getProperty(READ_ONLY_KEY))
        {
            put(READ_ONLY_KEY, Boolean.FALSE);
        }
        
        if( null == getProperty(SHOW_ON_SIDE_BAR))
        {
            put(SHOW_ON_SIDE_BAR, Boolean.FALSE);
        }
        
        if( null == getProperty(VERSION))
        {
            // For example, a map holding only screenName and groupName ends up with
            // readonly=false, showOnSideBar=false and version=0.
            put(VERSION, new Integer(0));
        }
    }
}
