/*
 * Maps each registrar component type string to the fully qualified name of its class, and loads
 * that class by name on request. Type and class names are held as constants and paired in two
 * parallel arrays. A static initializer copies those pairs into a shared lookup map when the class
 * loads. getClassForType reads the map and loads the matching class through reflection.
 */
package com.melsaro.diagnostics.common.net.registrar;

import java.util.HashMap;
import java.util.Map;

/**
 * This class contains the constants which define the different component types.
 */
public class ObjectType
{
    public static final String PROBE = "probe";
    private static final String PROBE_CLASS = "com.melsaro.diagnostics.common.net.probe.RemoteProbe";
    public static final String MEDIATOR = "mediator";
    private static final String MEDIATOR_CLASS = "com.melsaro.diagnostics.common.net.mediator.RemoteMediator";
    public static final String MEDIATOR_COMM_ADAPTOR = "mediatormca";
    private static final String MEDIATOR_COMM_ADAPTOR_CLASS =
        "com.melsaro.diagnostics.common.net.mediator.RemoteMediatorFacade";
    public static final String SUPER_MEDIATOR = "super_mediator";
    private static final String SUPER_MEDIATOR_CLASS =
        "com.melsaro.diagnostics.common.net.mediator.RemoteSuperMediator";
    public static final String PROXY = "proxy";
    private static final String PROXY_CLASS = "com.melsaro.diagnostics.common.net.registrar.ProxyData";
    public static final String BAC_CORE_SERVER = "bac_core_server";
    public static final String BAC_CENTER_SERVER = "bac_center_server";
    private static final String TOPAZ_WEB_SERVER_CLASS = "com.melsaro.diagnostics.common.net.bac.RemoteTopazWebServer";
    public static final String SERVER = "server";
    private static final String SERVER_CLASS = "com.melsaro.diagnostics.common.net.server.RemoteServer";
    public static final String PROBE_AGGREGATOR = "probeaggregator";
    private static final String PROBE_AGGREGATOR_CLASS = "com.melsaro.diagnostics.common.net.mediator.RemoteMediator";
    
    /**
     * TYPES and CLASSES are parallel: entry i of one pairs with entry i of the other, so both
     * arrays must keep the same length and order. For example, indexes 5 and 6 (the two bac types)
     * both pair with TOPAZ_WEB_SERVER_CLASS.
     */
    public static final String[] TYPES =
    {
        PROBE, MEDIATOR, MEDIATOR_COMM_ADAPTOR, SUPER_MEDIATOR, PROXY, BAC_CORE_SERVER, BAC_CENTER_SERVER, SERVER, PROBE_AGGREGATOR
    };
    public static final String[] CLASSES =
    {
        PROBE_CLASS, MEDIATOR_CLASS, MEDIATOR_COMM_ADAPTOR_CLASS, SUPER_MEDIATOR_CLASS, PROXY_CLASS, TOPAZ_WEB_SERVER_CLASS,
            TOPAZ_WEB_SERVER_CLASS, SERVER_CLASS, MEDIATOR_CLASS
    };

    /** constant map to help with lookups for class for componenttype */
    public static final Map<String, String> typesToClasses = new HashMap<String, String>();

    /**
     * Runs once when the class is loaded, so the map is filled before any lookup; a repeated type
     * would keep the class from its later index.
     */
    static
    {
        for (int i = 0; i < TYPES.length; i++)
        {
            typesToClasses.put(TYPES[i], CLASSES[i]);
        }
    }

    /**
     * returns the Class for the componentType
     * @param componentType of interest
     * @return the Class 
     * @throws ClassNotFoundException
     */
    public static Class getClassForType( String componentType ) throws ClassNotFoundException
    {
        // An unknown type, or a null one, gives a null name here and falls through to the
        // exception below; a known name that is not on the classpath fails inside Class.forName
        // instead.
        String className = typesToClasses.get(componentType);
        if(className!=null)
            return Class.forName(className);
        throw new ClassNotFoundException("Unable to find class for type "+componentType);
    }
}
