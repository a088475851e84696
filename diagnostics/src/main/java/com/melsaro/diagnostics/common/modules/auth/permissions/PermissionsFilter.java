package com.melsaro.diagnostics.common.modules.auth.permissions;

/**
 * Lookups use the filtered key, so implementations decide which requested keys share one cache
 * entry.
 */
public interface PermissionsFilter {
    /**
     * Normalizes a permissions key before it is used to look up the permission cache.
     *
     * @param unfilteredKey the key as requested
     * @return the key to use for the cache lookup
     */
    PermissionsKey filterKey(PermissionsKey unfilteredKey);

    /**
     * @return the default Diagnostics Server ID
     */
    String getDefaultServerId();
}
