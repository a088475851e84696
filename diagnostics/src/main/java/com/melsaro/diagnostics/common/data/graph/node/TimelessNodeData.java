/*
 * A marker interface with no members that types opt into by implementing it.
 */
package com.melsaro.diagnostics.common.data.graph.node;

public interface TimelessNodeData {
}
