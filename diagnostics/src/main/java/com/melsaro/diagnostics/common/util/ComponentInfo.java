package com.melsaro.diagnostics.common.util;

import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManagerKey;

import java.util.Locale;

/**
 * A relatively simple immutable class which contains identification
 * information (id/version) about a version of a particular component
 * that may visible to users of the system, and may appear in version
 * viewers.
 *
 * This class allows a getText() method to be called which will
 * produce a locale sensitive ID/Version representation.
 */
public class ComponentInfo {
    /**
     * This is a static flag with no synchronization, so only one ComponentInfo may be created per
     * class loader.
     */
    private static boolean instantiated = false;

    protected final String resourceSuffix;
    protected final String componentId;
    protected final String componentVersion;

    protected ComponentInfo(String resourceSuffix, String componentId, String componentVersion) {
        if(instantiated) {
            throw new IllegalStateException("ComponentInfo already created!");
        }
        if(null == resourceSuffix) {
            throw new IllegalArgumentException("Null resource suffix given!");
        }
        if(null == componentId) {
            throw new IllegalArgumentException("Null id given!");
        }

        if(null == componentVersion) {
            throw new IllegalArgumentException("Null version given!");
        }
        this.resourceSuffix = resourceSuffix;
        this.componentId = componentId;
        this.componentVersion = componentVersion;
        // The flag is set only after all null checks pass, so a failed construction still allows a
        // later attempt.
        instantiated = true;
    }

    /**
     * Returns a locale sensitive text string describing this particular
     * component instance, formatted from the resource for the given locale.
     */
    public String getText(Locale locale) {
        IResourceManager resourceManager = ResourceManager.getResourceManager(ResourceManagerKey.class, locale);
        // The resource key depends on the suffix, for example "html.component_info.server", and is
        // formatted with the id and version.
        return resourceManager.getFormattedString("html.component_info." + resourceSuffix, new String[] { componentId, componentVersion });
    }

    public static final ComponentInfo createServerInfo(String serverId, String serverVersion) {
        return new ComponentInfo("server", serverId, serverVersion);
    }

    /**
     * Provides an (only possibly unsafe) hashcode, since the
     * ids and versions may collide, but its unlikely.
     */
    @Override
    public int hashCode() {
        // The suffix is excluded, which is consistent with equals.
        return componentId.hashCode() + componentVersion.hashCode();
    }

    /**
     * Check for value equality
     */
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof ComponentInfo) {
            ComponentInfo ci = (ComponentInfo)obj;
            return (componentId.equals(ci.componentId) &&
                    componentVersion.equals(ci.componentVersion));
        }
        return false;
    }

    /**
     * Provide a default locale version of the component info.
     */
    @Override
    public String toString() {
        return getText(Locale.getDefault());
    }
}
