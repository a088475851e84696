/*
 * Record context that returns the record stored on the node itself.
 */
package com.melsaro.diagnostics.common.data.graph;

public class DefaultRecordContext implements INode.RecordContext
{
	public IRecord getRecord(INode node)
	{
		return node.getRecord();
	}
}
