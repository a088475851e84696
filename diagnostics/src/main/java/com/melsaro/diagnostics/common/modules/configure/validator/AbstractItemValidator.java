/*
 * Base for the item validators. It gives each subclass one shared resource manager through
 * getResourceManager, and the subclasses take from it the reason texts they put on a failing
 * ValidationResult.
 */
package com.melsaro.diagnostics.common.modules.configure.validator;

import com.melsaro.diagnostics.common.modules.configure.api.IItemValidator;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManagerKey;

public abstract class AbstractItemValidator implements IItemValidator {

    private static final IResourceManager resourceManager = ResourceManager.getResourceManager(ResourceManagerKey.class);

    protected static IResourceManager getResourceManager() {
        return resourceManager;
    }
}
