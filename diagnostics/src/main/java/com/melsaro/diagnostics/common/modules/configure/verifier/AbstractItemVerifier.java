package com.melsaro.diagnostics.common.modules.configure.verifier;

import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationItem;
import com.melsaro.diagnostics.common.modules.configure.api.IItemVerifier;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManagerKey;

/**
 * Abstract parent class for all <tt>IItemVerifier</tt> implementations.
 */
public abstract class AbstractItemVerifier implements IItemVerifier
{

    /**
     * Determines the value to verify the proposed new value of the given item.
     * This is a convenience method that returns either the proposed new value,
     * or, if there is no proposed new value, the item's existing value.
     *
     * @param item The item to get the verification value from.
     * @return The object that verification should be performed against.
     */
    protected Object getVerificationValue(IConfigurationItem item)
    {
        // The proposed value wins whenever it is non-null, even when it is an empty string. Only a
        // null proposed value falls back to the existing value, and that value may itself be null.
        Object value;
        
        // if there is no proposed new value, one might say that the verification value == the existing value == proposed new value
        value = (null == item.getProposedNewValue() ? item.getValue() : item.getProposedNewValue());
        
        return(value);
    }



    /**
     * Gets the global singleton resource manager that can be used to get localized
     * strings.
     *
     * @return The global singleton resource manager.
     */
    protected static IResourceManager getResourceManager()
    {
        // One instance is created when this class initializes and is shared by every subclass. It
        // is looked up without a language argument, so its strings do not follow a caller's
        // locale.
        return(resourceManager);
    }


    // Private implementation Details:



    /**
     * The global singleton resource manager instance to use for getting localized
     * strings.
     */
    private static final IResourceManager resourceManager = ResourceManager.getResourceManager(ResourceManagerKey.class);

}
