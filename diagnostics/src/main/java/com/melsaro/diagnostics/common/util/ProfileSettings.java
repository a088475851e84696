package com.melsaro.diagnostics.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * ProfileSettings is a simple Map-based datastructure holding the string properties of a profile.
 * A profile is either given its id and title directly or loaded from a properties file,
 * whose base name becomes the id.
 */
public class ProfileSettings {
    public static final String ID = "id";
    public static final String TITLE = "title";

    private Map<String, String> profileProperties = new HashMap<String, String>();

    /**
     * Instance wrapping an arbitrary (not-file-loaded) profile.
     */
    public ProfileSettings(String id, String title){
        profileProperties.put(ID, id);
        profileProperties.put(TITLE, title);
    }

    /**
     * Instance wrapping a 'real' properties file.
     */
    public ProfileSettings(File profileFile) throws IOException {
        // Properties is used for its load method, then copied as a String map.
        Map props = new Properties();

        try (FileInputStream in = new FileInputStream(profileFile)) {
            ((Properties) props).load(in);
        }
        // Assumes every key and value is a String, which holds for values loaded from a file.
        profileProperties.putAll( (Map<String,String>) props);
        // The base name is everything before the last dot, e.g. "web.properties" gives "web"; a
        // name with no dot throws StringIndexOutOfBoundsException. Any "id" in the file is
        // overwritten.
        profileProperties.put(ID, profileFile.getName().substring(0, profileFile.getName().lastIndexOf(".")));

    }

    /**
     * Indexed fetch of a string property (nulls for nonexistent contents).
     */
    public String getProperty(String key){
        return profileProperties.get(key);
    }

    public String getID(){
        return getProperty(ID);
    }

    public String getTitle(){
        return getProperty(TITLE);
    }

    @Override
    public String toString(){
        return getID() + " " + getTitle();
    }

}
