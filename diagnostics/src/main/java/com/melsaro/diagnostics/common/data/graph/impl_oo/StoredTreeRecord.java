package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.IInstanceNode;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.ISymbolManager;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.node.TreeData;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.externalstorage.InputBuffer;

import java.io.IOException;

/**
 * An instance tree record that also keeps the bucket time its tree was stored under.
 */
public class StoredTreeRecord extends InstanceTreeRecord {
	private long bucketTime; // bucket time when this tree was stored
	public StoredTreeRecord(INode node) {
		super(node);
	}
	/**
	 * @return the bucketTime that this tree was originally stored in the external store 
	 */
	public long getBucketTime(){
		return bucketTime;
	}
	/*
	 * Constructor to create an dummy StoredTree to create on-demandcopies of this Stored Tree. It should not be used for any other purpose.
	 */
	public StoredTreeRecord() {
		// Here the node is null, so isCrossVM would throw NullPointerException on this instance.
		super(null);
	}
	public boolean isCrossVM(){
		INodeData data = getNode().getData();
		if (data instanceof TreeData){
			return Metric.Type.TAGGED_TREE == ((TreeData)data).getType();
		}
		return false;
	}
	private StoredTreeRecord(StoredTreeRecord s) {
		this(s.getNode());
		// The copy shares the same tree instance object as the source record. Only the scalar
		// fields are copied.
		setInstance(s.startTime, s.treeTag, (long) s.value, s.getInstance(), s.bucketTime);

	}

	public synchronized InstanceTreeNode getTree(InputBuffer input, ISymbolManager symbolManager) throws IOException {
		// The input and symbolManager arguments are not used; the tree already held by this record
		// is returned.
		return (InstanceTreeNode) getActualTree();
	}

	public synchronized void setInstance(long startTime, int treeTag, long totalTime, IInstanceNode treeNode, long bucketTime) {
		setActualTree(treeNode);
		// The total time is stored in value, which is read back with a cast to long on line 342.
		value = totalTime;
		this.startTime = startTime;
		this.treeTag = treeTag;
		this.bucketTime = bucketTime;

	}

	public synchronized InstanceTreeRecord createOnDemandCopy() {		
		return new StoredTreeRecord(this);
	}
}
