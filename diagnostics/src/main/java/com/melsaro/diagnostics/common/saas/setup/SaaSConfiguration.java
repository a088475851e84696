/*
 * Holds a diagnostics server name, tenant ID and tenant password as an immutable value and
 * converts it to and from Java properties text. importConfiguration parses text with
 * Properties.load and passes the three keys to the constructor. exportConfiguration and toString
 * build a Properties object through toProperty and store it into a string, so exported text can be
 * imported again into an equal object. The constructor turns null arguments into empty strings,
 * which is what lets equals, hashCode and toProperty work on non-null values.
 */
package com.melsaro.diagnostics.common.saas.setup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

public class SaaSConfiguration {
    /**
     * Keys shared by import and export; renaming one means previously exported text no longer
     * supplies that field.
     */
    private final static String KEY_TENANT_PW = "TenantPW";
    private final static String KEY_TENANT_ID = "Tenant";
    private final static String KEY_DIAG_SERVER = "Server";

    /**
     * Combines all three fields with the multiplier 31, so objects that equals treats as equal get
     * the same hash code.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((serverName == null) ? 0 : serverName.hashCode());
        result = prime * result
                + ((tenantID == null) ? 0 : tenantID.hashCode());
        result = prime * result
                + ((tenantPW == null) ? 0 : tenantPW.hashCode());
        return result;
    }

    /**
     * The configuration text must be non-null. A missing key makes getProperty return null, which
     * the constructor stores as "", so text holding only "Server=host" yields an empty tenant ID
     * and password.
     */
    public static SaaSConfiguration importConfiguration(String configuration) {
        Properties p = new Properties();
        ByteArrayInputStream is = new ByteArrayInputStream(configuration.getBytes());
        try {
            p.load(is);
            
            return new SaaSConfiguration(p.getProperty(KEY_DIAG_SERVER),
                                         p.getProperty(KEY_TENANT_ID),
                                         p.getProperty(KEY_TENANT_PW));
        }
        catch (IOException e) { e.printStackTrace(); }
        
        // Reached only when loading fails after the stack trace is printed, so callers must handle
        // a null result.
        return null;
    }
    
    
    /**
     * Two configurations are equal only when server, tenant ID and password all match; the
     * password takes part in the comparison.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        SaaSConfiguration other = (SaaSConfiguration) obj;
        if (serverName == null) {
            if (other.serverName != null) {
                return false;
            }
        } else if (!serverName.equals(other.serverName)) {
            return false;
        }
        if (tenantID == null) {
            if (other.tenantID != null) {
                return false;
            }
        } else if (!tenantID.equals(other.tenantID)) {
            return false;
        }
        if (tenantPW == null) {
            if (other.tenantPW != null) {
                return false;
            }
        } else if (!tenantPW.equals(other.tenantPW)) {
            return false;
        }
        return true;
    }
    
    
    /**
     * setProperty needs non-null values, which the constructor guarantees by replacing nulls with
     * "".
     */
    private Properties toProperty() {
        Properties p = new Properties();
        p.setProperty(KEY_DIAG_SERVER, serverName);
        p.setProperty(KEY_TENANT_ID, tenantID);
        p.setProperty(KEY_TENANT_PW, tenantPW);
        return p;
    }
    
    public String exportConfiguration() {
        return toString();
    }
    
    /**
     * Properties.store writes a timestamp comment line first, so two exports of the same value can
     * differ as strings even though importing either gives equal objects.
     */
    @Override
    public String toString() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try { toProperty().store(os, null); }
        catch (IOException e) { e.printStackTrace(); }
        
        return os.toString();
    }
    
    private final String serverName;
    private final String tenantID;
    private final String tenantPW;
    
    /**
     * Null arguments become "", so every getter returns a non-null string.
     */
    public SaaSConfiguration(String serverName, String tenantID, String tenantPW) {
        
        this.serverName = serverName == null ? "" : serverName;
        this.tenantID = tenantID == null ? "" : tenantID;
        this.tenantPW = tenantPW == null ? "" : tenantPW;
    }

    public String getServerName() {
        return serverName;
    }

    public String getTenantID() {
        return tenantID;
    }

    public String getTenantPW() {
        return tenantPW;
    }
}
