package com.melsaro.diagnostics.common.modules.security;

import com.melsaro.diagnostics.common.loader.AbstractModule;
import com.melsaro.diagnostics.common.logging.Loggers;

/**
 * Activator for security components.
 * <br><br>
 * Provides an SSLManager object
 *
 */
public class SecurityModule extends AbstractModule {

    private SSLManager manager;
    /**
     * Null after the no-argument constructor; may be a disabled manager.
     */
    public SSLManager getSSLManager (){
    	return manager;
    }
    
    /**
     * Constructor for when no SSLManager objects are loaded
     */
    public SecurityModule() {
        Loggers.SECURITY.info("No SSLManager module objects loaded.  HTTPS/SSL support disabled");
    }

    /**
     * Constructor for top-level initialization - iterates through
     * all objects supporting the SSLManager interface
     * @param mgrs
     */
    public SecurityModule(SSLManager[] mgrs) {
        // Array order sets priority: the first manager reporting sslEnabled wins.
        for(int i=0; i< mgrs.length; i++) {
            manager = mgrs[i];
            if(!manager.sslEnabled()) {
                Loggers.SECURITY.debug(new StringBuffer().append("SSLManager ").append(manager.getClass().getName()).append(" loaded but not enabled").toString());
            }
            else break;
        }
        // After the loop, manager is either the first enabled entry or, if none is enabled, the
        // last entry. It is null only for an empty array.
        if (manager == null || !manager.sslEnabled()){
            Loggers.SECURITY.info("SSLManager not initialized, HTTPS/SSL support disabled");
        }
        else Loggers.SECURITY.info(new StringBuffer().append("SSLManager ").append(manager.getClass().getName()).append(" installed and initialized").toString());


    }

}
