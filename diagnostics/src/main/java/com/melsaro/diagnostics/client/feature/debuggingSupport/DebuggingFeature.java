/*
 * Joins Feature and DebugSupport; DebugWindow takes these features and shows each one as a tab.
 */
package com.melsaro.diagnostics.client.feature.debuggingSupport;

import com.melsaro.diagnostics.client.feature.Feature;

public interface DebuggingFeature extends DebugSupport, Feature
{
}
