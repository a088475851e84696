/*
 * Sets up configuration when the module is initialized. It reads the store name from the module
 * properties, points ConfigurationManager at that store, and keeps the sub-modules of the module
 * named "Root" for callers of getBaseModules.
 */
package com.melsaro.diagnostics.common.modules.configure.module;

import com.melsaro.diagnostics.common.loader.AbstractModule;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationModule;
import com.melsaro.diagnostics.common.modules.configure.base.ConfigurationManager;

public class ConfigurationModule extends AbstractModule {

    /**
     * Stays null when no store name is configured, so getBaseModules then returns null.
     */
    private IConfigurationModule[] baseModules;
    private Logger logger;

    @Override
    public void postInitialize() {
        super.postInitialize();

        logger = LoggerManager.getLogger("Configuration");

        String storeName = getModuleProperties().getResolvedProperty("configuration.store", null);

        // A name that is null, empty or only whitespace counts as missing; for example "  " trims
        // to length 0, and the method only logs a warning.
        if ((null == storeName) || (0 == storeName.trim().length())) {
            logger.warning("Unable to locate configuration data. Configuration is not possible.");
        } else {
            ConfigurationManager.setStore(storeName);

            IConfigurationModule root = ConfigurationManager.getConfigurationModule("Root");

            baseModules = root.getSubModules();
        }
    }

    public IConfigurationModule[] getBaseModules() {
        return baseModules;
    }
}
