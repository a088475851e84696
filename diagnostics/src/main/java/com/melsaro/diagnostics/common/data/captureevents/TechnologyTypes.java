/*
 * Registers every fragment technology by name, pairing a display name with a byte code, and lets
 * callers look one up or add one at run time. Each constructor call puts itself into a master map
 * under lock; readers use a separate snapshot map published through a volatile field, so lookups
 * take no lock. getFragmentType falls back to the lock, rechecks the master map, creates a
 * user-defined type if the name is unknown, and publishes a fresh snapshot.
 */
package com.melsaro.diagnostics.common.data.captureevents;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class TechnologyTypes implements Serializable {

    /**
     * Master registry keyed by name; declared first so it exists before the constants below
     * construct and register into it.
     */
    private static final Map<String, TechnologyTypes> _typeMap = new HashMap<String, TechnologyTypes>();
    private static final long serialVersionUID = -7778341183761344588L;
    /**
     * Replaced as a whole on every update and never changed after publication, so readers see
     * either the old or the new complete map.
     */
    private static volatile Map<String, TechnologyTypes> _readOnlyMapCopy;

    public static Map<String, TechnologyTypes> getTypeMap() {
        return _readOnlyMapCopy;
    }

    public static final byte RMI_TYPE = 1;
    public static final TechnologyTypes RMI = new TechnologyTypes("RMI", RMI_TYPE);

    public static final byte CICS_TYPE = 2;
    public static final TechnologyTypes CICS = new TechnologyTypes("CICS", CICS_TYPE);

    public static final byte JMS_TYPE = 3;
    public static final TechnologyTypes JMS = new TechnologyTypes("JMS", JMS_TYPE);

    public static final byte SAP_TYPE = 4;
    public static final TechnologyTypes SAP = new TechnologyTypes("SAP/R3", SAP_TYPE);

    public static final byte SAP_DIALOG_TYPE = 5;
    public static final TechnologyTypes SAP_DIALOG = new TechnologyTypes("Dialog", SAP_DIALOG_TYPE);

    public static final byte SAP_BATCH_TYPE = 6;
    public static final TechnologyTypes SAP_BATCH = new TechnologyTypes("Batch", SAP_BATCH_TYPE);

    public static final byte SAP_RFC_TYPE = 7;
    public static final TechnologyTypes SAP_RFC = new TechnologyTypes("RFC", SAP_RFC_TYPE);

    public static final byte SAP_OTHER_TYPE = 8;
    public static final TechnologyTypes SAP_OTHER = new TechnologyTypes("Other", SAP_OTHER_TYPE);

    public static final byte WEB_SERVICE_TYPE = 9;
    public static final TechnologyTypes WEB_SERVICE = new TechnologyTypes("Web Service", WEB_SERVICE_TYPE);

    public static final byte HTTP_TYPE = 10;
    public static final TechnologyTypes HTTP = new TechnologyTypes("HTTP", HTTP_TYPE);

    public static final byte JDBC_TYPE = 11;
    public static final TechnologyTypes JDBC = new TechnologyTypes("JDBC", JDBC_TYPE);

    public static final byte ADO_TYPE = 12;
    public static final TechnologyTypes ADO = new TechnologyTypes("ADO", ADO_TYPE);

    public static final byte PSEUDO_FRAGMENT_TYPE = 13;
    public static final TechnologyTypes PSEUDO_FRAGMENT = new TechnologyTypes("Pseudo", PSEUDO_FRAGMENT_TYPE);

    public static final byte ROOT_RENAME_FRAGMENT_TYPE = 14;
    public static final TechnologyTypes ROOT_RENAME_FRAGMENT = new TechnologyTypes("RootRename", ROOT_RENAME_FRAGMENT_TYPE);

    public static final byte REMOTING_TYPE = 15;
    public static final TechnologyTypes REMOTING = new TechnologyTypes("dotNET_Remoting", REMOTING_TYPE);

    public static final byte CORBA_TYPE = 16;
    public static final TechnologyTypes CORBA = new TechnologyTypes("Corba", CORBA_TYPE);

    /**
     * No constant carries this code; it marks types created on demand by getFragmentType.
     */
    public static final byte USER_DEFINED_TYPE = 17;

    public static final byte MSMQ_TYPE = 18;
    public static final TechnologyTypes MSMQ = new TechnologyTypes("MSMQ", MSMQ_TYPE);
    public static final byte WEBSOCKET_TYPE = 19;
    public static final TechnologyTypes WEBSOCKET = new TechnologyTypes("WebSocket", WEBSOCKET_TYPE);
    public static final byte PDO_TYPE = 20;
    public static final TechnologyTypes PDO = new TechnologyTypes("PDO", PDO_TYPE);
    public static final byte OCI_TYPE = 21;
    public static final TechnologyTypes OCI = new TechnologyTypes("OCI", OCI_TYPE);
    public static final byte MYSQLI_TYPE = 22;
    public static final TechnologyTypes MYSQLI = new TechnologyTypes("MYSQLI", MYSQLI_TYPE);
    
    public static final byte SCHEMA_FRAGMENT_TYPE = 0x7F;
    public static final TechnologyTypes SCHEMA_FRAGMENT = new TechnologyTypes("", SCHEMA_FRAGMENT_TYPE);

    public final String name;
    public final byte type;

    private TechnologyTypes(String name, byte type) {
        this.name = name;
        this.type = type;
        // The lock is needed because getFragmentType can construct types at run time on any
        // thread.
        synchronized (_typeMap) {
            _typeMap.put(name, this);
        }
    }

    /**
     * Builds a new map rather than editing the published one, so a reader iterating the old
     * snapshot is not disturbed.
     */
    private static void updateReadOnlyCopy() {
        final HashMap<String, TechnologyTypes> copy = new HashMap<String, TechnologyTypes>();
        for (TechnologyTypes tt : _typeMap.values()) {
            copy.put(tt.name, tt);
        }
        _readOnlyMapCopy = copy;
    }

    static {
        // Runs after every constant above is constructed, so the first snapshot holds them all;
        // before this line the snapshot field is null.
        updateReadOnlyCopy();
    }

    public static TechnologyTypes getFragmentType(String typeName) {
        TechnologyTypes ret = _readOnlyMapCopy.get(typeName);
        if (null == ret) {
            // Rechecks under the lock because another thread may have created the same name since
            // the lock-free lookup missed.
            synchronized (_typeMap) {
                ret = _typeMap.get(typeName);
                if (null == ret) {
                    // The constructor registers the new type in the master map, so the snapshot
                    // refresh that follows includes it. Looking up an unknown name such as
                    // "Custom" creates it with code 17, and a second lookup finds it in the
                    // snapshot without locking.
                    ret = new TechnologyTypes(typeName, USER_DEFINED_TYPE);
                    updateReadOnlyCopy();
                }
            }
        }
        return ret;
    }
}
