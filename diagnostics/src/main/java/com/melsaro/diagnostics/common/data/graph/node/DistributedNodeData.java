/*
 * Declares a one-method contract for objects that report a distributed-source string.
 */
package com.melsaro.diagnostics.common.data.graph.node;

public interface DistributedNodeData {

  String getDistributedSource();

}
