package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.IInstanceNode;
import com.melsaro.diagnostics.common.data.graph.INode;

import java.util.ArrayList;
import java.util.List;

/**
 * StoredTreesRecord is a InstanceTreeRecord that stores a treeList of StoredTreeRecord which is the actual list of StoredTrees needed to be saved.
 */
public class StoredTreesRecord extends InstanceTreeRecord {
	List<StoredTreeRecord> treeList;
	String probeName;
	public synchronized List<StoredTreeRecord> getStoredTreeRecordList(boolean isClean){
		if (isClean){
			// With isClean set, the current list goes to the caller and this record starts a new
			// empty list, so each stored tree is handed out only once. These calls are
			// synchronized, like setInstance, which adds to the list.
			List<StoredTreeRecord> toReturn = treeList;
			treeList = new ArrayList<StoredTreeRecord>();
			return toReturn;
		}
		return treeList;
	}
	public int getListSize(){
		return treeList.size();
	}
	public StoredTreesRecord(INode node) {
		super(node);
		treeList = new ArrayList<StoredTreeRecord>();
	}
	public void setProbeName(String probename){
		probeName = probename;
	}
	public String getProbeName(){
		return probeName;
	}
	public synchronized void setInstance(long startTime, int treeTag, long totalTime, IInstanceNode treeNode, long bucketTime) {
		// Each call adds a new StoredTreeRecord to the list. Only startTime is kept on this
		// record, and it is overwritten by the latest call.
		StoredTreeRecord treeRecord = new StoredTreeRecord(getNode());
		treeRecord.setInstance(startTime, treeTag, totalTime, treeNode, bucketTime);
		treeList.add(treeRecord);
		this.startTime = startTime;
	}
	/**
	 * Not supported
	 */
	@Override
	public void setInstance(IInstanceNode tree) {
		throw new IllegalStateException("Can't store only tree, need other data.");
	}
@Override
	public boolean hasAnyData(INode.RecordContext recordContext){
		// Data is reported only while trees are waiting in the list, so this turns false after a
		// clean take.
		return (treeList.size() > 0);
	}
}
