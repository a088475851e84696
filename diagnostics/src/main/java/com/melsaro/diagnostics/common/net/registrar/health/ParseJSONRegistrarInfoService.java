/*
 * Reads the fields of one registration record held as a JSONObject, with each static method
 * fetching one value under a fixed key named by the constants below. No state is kept between
 * calls, so the methods can be called in any order; ProbeRegistrationInfo.readObject(JSONObject)
 * calls several of them in turn to fill its fields. List-valued fields are rebuilt by splitting
 * text at commas, and the two attribute groups are copied out of nested objects into new maps. Any
 * JSONException the accessors raise passes to the caller unchanged.
 */
package com.melsaro.diagnostics.common.net.registrar.health;

import com.melsaro.diagnostics.common.util.json.org.JSONException;
import com.melsaro.diagnostics.common.util.json.org.JSONObject;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ParseJSONRegistrarInfoService {

    /**
     * These key strings must match the names in the incoming JSON, and changing a constant's value
     * changes which field is read. Several keys differ from their constant names:
     * INSTALL_DIRECTORY reads "installDir", UPT_TIME reads "uptime" and PROPERTIES_FILE reads
     * "propertyFiles".
     */
    private static final String GENERIC_STRING_ATTRIBUTES = "genericStringAttributes";

    private static final String GENERIC_NUMERIC_ATTRIBUTES = "genericNumericAttributes";

    private static final String FLAGS = "flags";

    private static final String COMPONENT_ID = "componentID";

    private static final String NAME = "name";

    private static final String HOST = "host";

    private static final String PORT = "port";

    private static final String PROTOCOL = "protocol";

    private static final String TYPE = "type";

    private static final String LAN_ID = "lanID";


    private static final String SYSTEM_DESCRIPTION = "systemDescription";

    private static final String INSTALL_DIRECTORY = "installDir";

    private static final String COMPONENT_VERSION = "componentVersion";

    private static final String UPT_TIME = "uptime";

    private static final String LOG_FILES = "logFiles";

    private static final String JVM_DESCRIPTION = "jvmDescription";

    private static final String MODE = "mode";

    private static final String POINTS_FILE = "pointsFile";

    private static final String PROPERTIES_FILE = "propertyFiles";

    private static final String PROPERTIES = "properties";

    private static final String INFO_TYPE = "infoType";

    private static final String TECHNOLOGY_TYPE = "technologyType";

    /**
     * get log file list
     */
    public static List<String> getLogFiles(JSONObject registrationInfo) throws JSONException {
        // Splits the value's toString() form without trimming, so "a.log,b.log" becomes ["a.log",
        // "b.log"], but "a.log, b.log" keeps the leading space on the second entry.
        String values = registrationInfo.get(LOG_FILES).toString();
        // Arrays.asList returns a fixed-size list backed by the split array, so callers can read
        // or copy it but not add or remove entries. String.split drops trailing empty entries, so
        // "a,b," gives two items.
        return Arrays.asList(values.split(","));
    }

    /**
     * get property files list
     */
    public static List<String> getPropertyFiles(JSONObject registrationInfo) throws JSONException {
        String values = registrationInfo.get(PROPERTIES_FILE).toString();
        return Arrays.asList(values.split(","));
    }

    /**
     * get properties list
     */
    public static List<String> getProperties(JSONObject registrationInfo) throws JSONException {
        String values = registrationInfo.get(PROPERTIES).toString();
        return Arrays.asList(values.split(","));
    }

    /**
     * Read as a long, unlike port, flags and the type codes, which go through getInt.
     */
    public static long getUPTTime(JSONObject registrationInfo) throws JSONException {
        return registrationInfo.getLong(UPT_TIME);
    }

    public static String getJVMDescription(JSONObject registrationInfo) throws JSONException {
        return registrationInfo.getString(JVM_DESCRIPTION);
    }

    public static String getMode(JSONObject registrationInfo) throws JSONException {
        return registrationInfo.getString(MODE);
    }

    public static String getPointsFile(JSONObject registrationInfo) throws JSONException {
        return registrationInfo.getString(POINTS_FILE);
    }

    public static String getInstallDir(JSONObject registrationInfo) throws JSONException {
        return registrationInfo.getString(INSTALL_DIRECTORY);
    }

    public static String getComponentVersion(JSONObject registrationInfo) throws JSONException {
        return registrationInfo.getString(COMPONENT_VERSION);
    }

    public static String getSystemDescription(JSONObject registrationInfo) throws JSONException {
        return registrationInfo.getString(SYSTEM_DESCRIPTION);
    }

    public static String getLanID(JSONObject registrationInfo) throws JSONException {
        return registrationInfo.getString(LAN_ID);
    }

    public static String getType(JSONObject registrationInfo) throws JSONException {
        return registrationInfo.getString(TYPE);
    }

    public static String getProtocol(JSONObject registrationInfo) throws JSONException {
        return registrationInfo.getString(PROTOCOL);
    }

    public static int getPort(JSONObject registrationInfo) throws JSONException {
        return registrationInfo.getInt(PORT);
    }

    public static int getInfoType(JSONObject registrationInfo) throws JSONException {
        return registrationInfo.getInt(INFO_TYPE);

    }

    /**
     * ProbeRegistrationInfo uses this to fill its technologyType field; without it that field
     * keeps -1.
     */
    public static int gettechnologyType(JSONObject registrationInfo) throws JSONException {
        return registrationInfo.getInt(TECHNOLOGY_TYPE);
    }

    public static String getHost(JSONObject registrationInfo) throws JSONException {
        return registrationInfo.getString(HOST);
    }

    public static String getName(JSONObject registrationInfo) throws JSONException {
        return registrationInfo.getString(NAME);
    }

    public static String getComponentId(JSONObject registrationInfo) throws JSONException {
        return registrationInfo.getString(COMPONENT_ID);
    }

    public static Map<String, Long> getGenericNumericAttributes(JSONObject registrationInfo) throws JSONException {
        // Hashtable rejects null keys and values. Here the values come from getLong as primitives
        // and are boxed, so a null value cannot reach put. The map's iteration order need not
        // match the JSON order.
        Map<String, Long> genericNumericAttributesMap = new Hashtable<String, Long>();
        JSONObject attributes = registrationInfo.getJSONObject(GENERIC_NUMERIC_ATTRIBUTES);
        // Each key of the nested object becomes an attribute name, so an empty nested object gives
        // an empty map.
        Iterator keyItr = attributes.keys();
        while (keyItr.hasNext()) {
            String keyName = keyItr.next().toString();
            // getLong is applied to every entry, so a value it cannot convert stops the copy with
            // the accessor's exception, and no partial map is returned.
            genericNumericAttributesMap.put(keyName, attributes.getLong(keyName));
        }

        return genericNumericAttributesMap;
    }

    public static Map<String, String> getGenericStringAttributes(JSONObject registrationInfo) throws JSONException {
        // Same copy as getGenericNumericAttributes, but it reads the "genericStringAttributes"
        // object and takes each value with getString.
        Map<String, String> genericStringAttributesMap = new Hashtable<String, String>();
        JSONObject attributes = registrationInfo.getJSONObject(GENERIC_STRING_ATTRIBUTES);
        Iterator keyItr = attributes.keys();
        while (keyItr.hasNext()) {
            String keyName = keyItr.next().toString();
            genericStringAttributesMap.put(keyName, attributes.getString(keyName));
        }

        return genericStringAttributesMap;
    }

    /**
     * The whole bit field is returned as one int; no bit is decoded here.
     */
    public static int getFlags(JSONObject registrationInfo) throws JSONException {
        return registrationInfo.getInt(FLAGS);
    }
}
