package com.melsaro.diagnostics.client.feature.debuggingSupport;

import com.melsaro.diagnostics.client.solution.SolutionElement;

/**
 * <p>Marker interface used internally to identify object
 * as debug code</p>
 */

public interface DebugSupport extends SolutionElement
{
}
