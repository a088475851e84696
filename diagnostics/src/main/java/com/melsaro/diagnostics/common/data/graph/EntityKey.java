package com.melsaro.diagnostics.common.data.graph;

import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;

import java.util.ArrayList;

/**
 * A key is a path of node data from the root to the entity.
 */
public interface EntityKey extends IWritable, JsonSerialization
{
	ArrayList<INodeData> getNodeDataPath();

	/**
	 * Convenience accessor for the first element of <code>getNodeDataPath()</code>.
	 */
	INodeData getFirst();

	/**
	 * Convenience accessor for the last element of <code>getNodeDataPath()</code>.
	 */
	INodeData getLast();

	/**
	 * Returns the key of the last node in this EntityKey's path
	 * 
	 * @return long
	 */
	long getPathKey();
	
	/**
	 * Returns an array of all the pathKeys leading to this EntityKey
	 */
	ArrayList<Long> getPathKeys();
	
	/**
	 * Returns the EntityKey which is this EntityKey's parent
	 */
	EntityKey getParent();
	
	/**
	 * Replaces the path keys that getPathKeys returns.
	 */
	void setPathKeys(ArrayList<Long> keys);
	
	String getDistributedSource();
}
