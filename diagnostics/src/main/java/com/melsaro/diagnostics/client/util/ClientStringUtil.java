package com.melsaro.diagnostics.client.util;

import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.util.StringHelper;

/**
 * String helpers for the client's displays.
 */
public final class ClientStringUtil {

    private ClientStringUtil() {
    }

    /**
     * Escapes the characters HTML gives a meaning to, so the value shows as plain text in an HTML
     * label.
     */
    public static String buildHTMLSafeString(String value) {
        return StringHelper.buildHTMLSafeString(value);
    }

    /**
     * Appends the value to the buffer with the characters HTML gives a meaning to escaped.
     */
    public static void buildHTMLSafeString(StringBuffer buffer, String value) {
        StringHelper.buildHTMLSafeString(buffer, value);
    }

    /**
     * The granularity's name as shown to the user; null for no granularity.
     */
    public static String toGranularityString(IGranularityData granularity) {
        if (null == granularity) {
            return null;
        }
        return granularity.getName();
    }
}
