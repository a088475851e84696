/*
 * Keeps one shared DiagramFactory carrying the diagram PropertiesUtil. get() builds it on first
 * use from the Diagram.properties resource in this class's package. create() instead lets a caller
 * supply the properties, and whichever of the two runs first decides them.
 */
package com.melsaro.diagnostics.client.gui.diagram;

import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.IOException;
import java.io.InputStream;

public class DiagramFactory {
    private static DiagramFactory factory;
    
    private PropertiesUtil   properties;
    
    /**
     * Synchronized lazy creation; once a factory exists, the argument is ignored and the existing
     * factory is returned.
     */
    public static synchronized DiagramFactory create(PropertiesUtil p) {
        if (null == factory) {
            factory = new DiagramFactory(p);
        }
        return factory;
    }
    
    public static synchronized DiagramFactory get() {
        if (null == factory) {
            PropertiesUtil     prop = new PropertiesUtil();
            
            Class c = DiagramFactory.class;
            ClassLoader cl = c.getClassLoader();
            String  resource = c.getPackage().getName().replace('.', '/') + "/Diagram.properties";
            InputStream inputStream = cl.getResourceAsStream(resource);
            // A missing resource or a read failure is only logged. The factory is still created,
            // with properties that received nothing from the resource.
            if (null == inputStream) {
                LoggerManager.severe(DiagramFactory.class, "Unable to find diagram properties: " + resource);
            } else {
                try {
                    java.util.Properties loaded = new java.util.Properties();
                    loaded.load(inputStream);
                    prop.putAllProperties(loaded);
                } catch (IOException ioe) {
                    LoggerManager.severe(DiagramFactory.class, "Unable to find diagram properties", ioe);
                }
            }
            create(prop);
        }
        return factory;
    }
    
    /**
     * Public, so instances made here are separate from the shared one that create and get return.
     */
    public DiagramFactory(PropertiesUtil p) {
        properties = p;
    }
    
    public PropertiesUtil getProperties() {
        return properties;
    }
}
