package com.melsaro.diagnostics.client.resources;

/**
 * ResourceManagerKey is used as a special key into a property resource
 * file that defines an order and set of keys used to initialize all of
 * the localized ResourceManagers.
 */

public final class ResourceManagerKey {
}
