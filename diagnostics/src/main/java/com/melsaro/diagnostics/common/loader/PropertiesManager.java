/*
 * Collects property settings for logging: command-line overrides, and per-file values that either
 * override a default or are added without overriding. Listeners from getNonDefaultListener fill
 * these sets while property files are read. Until loggingInitialized supplies a logger they only
 * record; that call then writes out everything gathered so far, sorted by key.
 */
package com.melsaro.diagnostics.common.loader;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

public class PropertiesManager {

    private final Properties nonDefaultProperties = new Properties();

    private final Properties addedProperties = new Properties();

    private final Properties systemProperty = new Properties();
    
    private Logger logger = null;
    
    void loggingInitialized(Logger logger) {
        this.logger = logger;
        printEntries(logger, systemProperty, "System property: ");
        printEntries(logger, nonDefaultProperties, "Initial property value: ");
        // property settings collected before logging was initialized are
        // written now, at level 5 only.
        if (logger.isEnabledFor(5)) {
            printEntries(logger, addedProperties, "Setting property: ");
        }
     
    }
    
    private void printEntries(Logger logger, Properties properties, String prefix) {
        // A TreeSet of the keys makes the output alphabetical.
        TreeSet ts = new TreeSet(properties.keySet());
        for (Iterator it = ts.iterator(); it.hasNext();) {
            String key = (String) it.next();
            logger.info(prefix + key + " = " + properties.getProperty(key));
        }
    }

    public Properties getNonDefaultProperties() {
        return nonDefaultProperties;
    }

    PropertiesUtil.NonDefaultListener getNonDefaultListener(String file) {
        return new MyPropertiesListener(file);
    }

    void addCommandLineOverride(String sysProperty, String sysPropertyVal) {
        systemProperty.setProperty(sysProperty, sysPropertyVal);
    }

    private class MyPropertiesListener implements PropertiesUtil.NonDefaultListener {

        final String propertyFilePrefix;
        
        private MyPropertiesListener(String propertyFileName) {
            // Keys are stored as the file name, a dot and the key: a file named agent with key
            // port gives agent.port, so the same key from two files stays separate.
            this.propertyFilePrefix = propertyFileName + ".";

        }

        public void logNonDefaultNotice(String key, Object ret, boolean isOverriding) {
            // An overriding value is stored, and logged at debug once a logger exists. An added
            // value is also stored but is logged only when level 5 is enabled.
            if (isOverriding) {
                nonDefaultProperties.setProperty(propertyFilePrefix + key, ret.toString());
                if (logger != null) {
                    logger.debug("New property value: " + key + " = " + ret);
                }
            }
            else {
                addedProperties.setProperty(propertyFilePrefix + key, ret.toString());
                if (logger  != null && logger.isEnabledFor(5))
                    logger.debug("Setting property: " + key + " = " + ret);

            }
        }
    }
}
