package com.melsaro.diagnostics.ec.resources;

/**
 * This is a dummy class used to make it easier to retrieve resources
 * from the resources directory.
 */
public class ResourceManagerKey
{
}
