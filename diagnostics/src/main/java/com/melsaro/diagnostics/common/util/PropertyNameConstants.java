/*
 * Holds a shared property key string for the tenant identifier.
 */
package com.melsaro.diagnostics.common.util;

public class PropertyNameConstants
{
    public static final String TENANT_ID = "tenantId";
}
