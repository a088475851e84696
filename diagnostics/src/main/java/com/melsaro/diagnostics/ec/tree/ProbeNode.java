package com.melsaro.diagnostics.ec.tree;

import cern.colt.map.OpenLongObjectHashMap;

import com.melsaro.diagnostics.common.net.probeinfo.ProbeInfo;
import com.melsaro.diagnostics.common.util.collections.MethodInfoTable;
import com.melsaro.diagnostics.common.util.collections.TxnInfoTable;
import com.melsaro.diagnostics.common.util.symboltable.IStringSymbolTable;
import com.melsaro.diagnostics.ec.api.INode;

import java.util.Iterator;

/**
 * <code>ProbeNode</code> stands for one probe in a tree.  In the correlation tree its children are
 * the transaction instances of the probe, keyed by transaction instance id; in the trees sent to
 * aggregation its children are fragments, keyed by fragment name id or by order of arrival.
 */
public class ProbeNode extends Node {

	private final ProbeInfo probeInfo;

	/**
	 * Created on the first addChild; null means no children.
	 */
	protected OpenLongObjectHashMap children;

	public ProbeNode( ProbeInfo probeInfo ) {
		super();
		this.probeInfo = probeInfo;
	}

	public ProbeInfo getProbeInfo() {
		return probeInfo;
	}

	public INode getChild( long key ) {
		if (null == children) {
			return null;
		}
		return (INode)children.get(key);
	}

	/**
	 * Returns the aggregated fragment held under the fragment name id, or null.
	 */
	public INode getFragmentAggregateNode( int fragmentNameId ) {
		return getChild(fragmentNameId);
	}

	/**
	 * Adds a child under the key; a child already under that key is replaced.
	 */
	public void addChild( long key, INode child ) {
		if (null == children) {
			children = new OpenLongObjectHashMap(10);
		}
		children.put(key, child);
		if (child instanceof Node) {
			((Node)child).parent = this;
		}
	}

	/**
	 * Adds a child under the lowest key not yet in use, counting up from the number of children.
	 */
	public void addChild( Node child ) {
		long key = childCount();
		while (null != children && children.containsKey(key)) {
			key++;
		}
		addChild(key, child);
	}

	public void removeChild( Node child ) {
		if (null == children) {
			return;
		}
		// keyOf gives Long.MIN_VALUE when the child is absent
		long key = children.keyOf(child);
		if (Long.MIN_VALUE != key) {
			children.removeKey(key);
		}
	}

	public Iterator childIterator() {
		if (null == children) {
			return EMPTY_ITERATOR;
		}
		return children.values().toList().iterator();
	}

	public int childCount() {
		if (null == children) {
			return 0;
		}
		return children.size();
	}

	public void appendCommandString(StringBuffer buf, int depth,
		IStringSymbolTable globalSymbolTable, IStringSymbolTable probeSymbolTable,
		TxnInfoTable txnInfoTable, MethodInfoTable methodInfoTable) {

		for (int i = 0; i < depth; i++) {
			buf.append("  ");
		}
		buf.append("probe ").append(probeInfo.getProbeName()).append('\n');

		// the children resolve their names through this probe's own tables
		for (Iterator iterator = childIterator(); iterator.hasNext(); ) {
			Object child = iterator.next();
			if (child instanceof Node) {
				((Node)child).appendCommandString(buf, depth + 1, globalSymbolTable,
					probeInfo.symbolTable, txnInfoTable, probeInfo.methodInfoTable);
			}
		}
	}
}
