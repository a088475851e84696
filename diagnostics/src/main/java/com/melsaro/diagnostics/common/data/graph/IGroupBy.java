/*
 * Node-data type adding no members of its own, parameterized by another node-data type.
 */
package com.melsaro.diagnostics.common.data.graph;

import com.melsaro.diagnostics.common.io.INodeData;

public interface IGroupBy<T extends INodeData> extends INodeData
{
}
