/*
 * Declares a public class with no declared fields, constructors or methods.
 */
package com.melsaro.diagnostics.common.util.resource;

public class ResourceManagerKey
{
}
