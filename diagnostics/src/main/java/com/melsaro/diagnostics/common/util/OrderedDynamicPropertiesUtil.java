package com.melsaro.diagnostics.common.util;

import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.loader.IModuleObject;
import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Properties file whose keys keep the order they were read in, so rule files can be evaluated top
 * to bottom; the ordering comes from the OrderedProperties table created in createProperties.
 */
public class OrderedDynamicPropertiesUtil extends DynamicPropertiesUtil
{

    /**
     * Rules file name default.
     */
    public static final String DEFAULT_REST_PROPERTIES_FILE_NAME = "rest.properties";

    /**
     * Consumer pattern file name default.
     */
    public static final String DEFAULT_CONSUMER_PROPERTIES_FILE_NAME = "consumer.properties";

    /**
     * Properties file (for REST common +location) name default.
     */
    public static final String DEFAULT_CLIENT_LOCATIONS_PROPERTIES_FILE_NAME = "location.properties";

    public OrderedDynamicPropertiesUtil(File file)
    {
        // Created with no listener; the factory methods attach one afterwards when reloading is
        // wanted.
        super(file, DynamicPropertiesUtil.NO_LISTENER);
    }

    public static OrderedDynamicPropertiesUtil createDynamicOrderedPropertiesUtil(
            File propertiesFile,
            DynamicPropertiesUtil.Listener l,
            int maxSeconds)

            throws IOException
    {
        OrderedDynamicPropertiesUtil dpu =
                new OrderedDynamicPropertiesUtil(propertiesFile);

        // Holding the instance lock while registering the listener and doing the first scan keeps
        // another thread from seeing it with a listener but no loaded contents.
        synchronized (dpu)
        {
            dpu.addListener(l, maxSeconds);
            // The first scan loads the file; an IOException here propagates to the caller and no
            // instance is returned.
            dpu.scanForReloads(); // if the call fails -> IOE
        }

        return dpu;
    }

    public static OrderedDynamicPropertiesUtil createDynamicOrderedPropertiesUtil(
            File propertiesFile)

            throws IOException
    {
        OrderedDynamicPropertiesUtil dup =
                new OrderedDynamicPropertiesUtil(propertiesFile);
        // Loads once with no listener, so later file changes are only picked up by an explicit
        // rescan.
        dup.scanForReloads();
        return dup;
    }

    // ---------------------------------------------------------------------
    // DynamicPropertiesUtil implementation
    // ---------------------------------------------------------------------

    @Override
    protected Properties createProperties()
    {
        return new OrderedProperties();
    }

    /**
     * Looks up the file name and reload interval in the dispatcher module's properties under
     * defaultFileName plus ".file.name" and ".reload.interval". Returns null when the file cannot
     * be read, so callers must handle a null result.
     */
    public static synchronized OrderedDynamicPropertiesUtil getOrderedDynamicProperties(String defaultFileName,
                                                                                        IModuleObject object)  {
        OrderedDynamicPropertiesUtil ret=null;
        IModule dispatcherModule = object.getModule().getModule("dispatcher");
        PropertiesUtil dispatcherModuleProperties = dispatcherModule.getModuleProperties();

        String fileName= dispatcherModuleProperties.getProperty(defaultFileName+ ".file.name", defaultFileName);
        // The duration comes back in milliseconds and is cut to whole seconds: the 5000 ms default
        // gives 5, and anything under 1000 ms gives 0, which turns reloading off.
        int reloadTimeInSeconds = (int)(dispatcherModuleProperties.
                            getTimeDurationProperty(defaultFileName + ".reload.interval", 5 * 1000L) / 1000L);
        if (fileName != null) {

            try {

                File pFile = new File(fileName);

                // A path that does not exist as given is looked up again through the module
                // loader's config files.
                if (!pFile.exists()) {
                    pFile = dispatcherModule.getModuleLoader().getConfigFile(fileName);
                }

                // Reloading needs both a positive interval and a caller that can receive change
                // events; otherwise the file is loaded only once.
                if ((reloadTimeInSeconds > 0)
                            && (object instanceof DynamicPropertiesUtil.Listener)) {

                    ret = createDynamicOrderedPropertiesUtil(pFile,
                                (DynamicPropertiesUtil.Listener) object, reloadTimeInSeconds);
                }
                else {
                    ret = createDynamicOrderedPropertiesUtil(pFile);
                }

            } catch (IOException ioe) {


                LoggerManager.warning(OrderedDynamicPropertiesUtil.class,
                                        "Unable to read " + fileName);
            }
        }
        return ret;
    }

    /**
     * Properties table that remembers the order keys were first inserted, kept in a parallel index
     * vector.
     */
    private static class OrderedProperties extends PropertiesUtil.TrimmedProperties
    {

        /**
         * Holds each key once, in first-insertion order; every mutator below must keep it in step
         * with the table.
         */
        private Vector index = new Vector();

        public Object clone()
        {
            OrderedProperties other = (OrderedProperties) super.clone();
            // The index is copied so the clone and the original can change independently.
            other.index = (Vector) index.clone();
            return other;
        }

        @Override
        public synchronized Object put(Object key, Object value)
        {
            // Overwriting an existing key keeps its original position.
            if (!index.contains(key))
            {
                index.add(key);
            }
            return super.put(key, value);
        }

        @Override
        public synchronized void putAll(Map map)
        {
            // Accepts only another OrderedProperties; any other Map throws ClassCastException.
            // Copies keys in the source's order.
            OrderedProperties orderedSrc = (OrderedProperties) map;
            Enumeration e = orderedSrc.propertyNames();

            while (e.hasMoreElements())
            {
                Object key = e.nextElement();
                Object value = map.get(key);
                this.put(key, value);
            }
        }

        /**
         * Calls <code>put</code>.
         *
         * @param   key  the property key.
         * @param   value   the property value.
         *
         * @return     the previous value of the specified property
         *             in this property list, or <code>null</code> if
         *             it did not have one.
         */

        public synchronized Object setProperty(String key, String value)
        {
            return put(key, value);
        }

        /**
         * Removes the key (and corresponding value) from this
         * hash table. This method does nothing if the key is not in the hash
         * table.
         *
         * @param   key   the key that needs to be removed.
         * @return  the value to which the key had been mapped in this hash table,
         *          or <code>null</code> if the key did not have a mapping.
         */
        public synchronized Object remove(Object key)
        {
            // The index is updated before the table, under the same lock, so readers never see the
            // two disagree.
            this.index.remove(key);
            return super.remove(key);
        }

        /**
         * Clears this hash table so that it contains no keys.
         */
        public synchronized void clear()
        {
            this.index.clear();
            super.clear();
        }

        /**
         * Return an enumaration of ordered property names.
         *
         * @return an enumeration of ordered property names.
         */

        public synchronized Enumeration propertyNames()
        {
            // The enumeration reads the live index, so changing the properties while enumerating
            // is not isolated by this lock.
            return this.index.elements();
        }

        /**
         * Returns an enumeration of the property keys.
         * @return  an enumeration of the property keys in this property list,
         *          in insertion order.
         */

        public synchronized Enumeration keys()
        {
            return this.propertyNames();
        }

    }


}
