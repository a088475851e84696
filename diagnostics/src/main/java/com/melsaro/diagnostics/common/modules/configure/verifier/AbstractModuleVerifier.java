package com.melsaro.diagnostics.common.modules.configure.verifier;

import com.melsaro.diagnostics.common.modules.configure.api.IModuleVerifier;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManagerKey;

/**
 * Abstract parent class for all <tt>IModuleVerifier</tt> implementations.
 */
public abstract class AbstractModuleVerifier implements IModuleVerifier
{

    /**
     * Gets the global singleton resource manager that can be used to get localized
     * strings.
     *
     * @return The global singleton resource manager.
     */
    protected static IResourceManager getResourceManager()
    {
        // This static instance is separate from AbstractItemVerifier's, though both are built from
        // the same ResourceManagerKey resources.
        return(resourceManager);
    }


    // Private implementation Details:



    /**
     * The global singleton resource manager instance to use for getting localized
     * strings.
     */
    private static final IResourceManager resourceManager = ResourceManager.getResourceManager(ResourceManagerKey.class);

}
