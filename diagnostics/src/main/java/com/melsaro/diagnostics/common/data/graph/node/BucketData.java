package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.io.INodeData;

import java.io.Serializable;

/**
 * Serializable node data typed by the node data it holds.
 */
public interface BucketData <T extends INodeData> extends INodeData, Serializable {
}
