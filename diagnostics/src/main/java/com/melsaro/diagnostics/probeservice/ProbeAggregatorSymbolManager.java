/*
 * Gives the probe aggregator an ISymbolManager whose only working operations are symbol lookup,
 * interning and mapping between node data and local keys, each passed straight to the
 * NodeDataFactory given at construction. The path-key, tree, metadata, listener, status and
 * shutdown operations all throw UnsupportedOperationException, so reaching any of them fails at
 * run time. The one-argument infoUpdated does nothing. No state is held besides the factory
 * reference, so which keys and interned objects callers get is decided entirely by that factory.
 */
package com.melsaro.diagnostics.probeservice;

import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.ISymbolManager;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.NodeDataFactory;

import java.util.List;
import java.util.Map;

/**
 * This class is a ISymbolManager implementation for ProbeAggregator. It is
 * merely wrapper over NodeDataFactory.
 * 
 * 
 */

public class ProbeAggregatorSymbolManager implements ISymbolManager {

	/**
	 * Every working method reads or changes this factory's state, so managers built on the same
	 * factory see the same symbols and local keys.
	 */
	private final NodeDataFactory nodeDataFactory;

	/**
	 * There is no null check here; a null factory only fails, with a NullPointerException, when a
	 * delegating method is first called.
	 */
	public ProbeAggregatorSymbolManager(NodeDataFactory nodeDataFactory) {

		this.nodeDataFactory = nodeDataFactory;
	}

	/**
	 * Every path-keyed operation from here on throws, so code that needs path keys cannot use this
	 * manager.
	 */
	public void addPathsToEntityKey(EntityKey entityKey) {
		throw new UnsupportedOperationException();

	}

	public long assignKey(long parentKey, long localId) {
		throw new UnsupportedOperationException();
	}

	public void assignKeys(INode node, INode parentNode) {
		throw new UnsupportedOperationException();
	}

	public boolean containsPathKey(long pathedKey) {
		throw new UnsupportedOperationException();
	}

	public boolean deletePathKey(long pathKey, boolean doEntityLookup) {
		throw new UnsupportedOperationException();
	}

	public long[] getChildLocalKeys(long parentKey) {
		throw new UnsupportedOperationException();
	}

	public Map<Long, List<Long>> getChildLocalKeys(long[] parentKeys) {
		throw new UnsupportedOperationException();
	}

	public EntityKey getEntityKeyFromPathKey(long pathKey) {
		throw new UnsupportedOperationException();
	}

	public long getExistingPathKeyOrZero(List<INodeData> dataPath) {
		throw new UnsupportedOperationException();
	}

	public long getKeyMetaData(long pathkey) {
		throw new UnsupportedOperationException();
	}

	public long[] getLocalKeysFromPathKey(long key) {
		throw new UnsupportedOperationException();
	}

	public INodeData getNodeDataFromPathKey(long pathKey) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The factory's result is cast back to the caller's type. The cast is unchecked and erased, so
	 * if intern returns a different class, the ClassCastException appears at the caller's
	 * assignment, not here.
	 */
	@SuppressWarnings("unchecked")
	public <T extends INodeData> T getReferenceNodeData(T nodeData) {

		return (T) nodeDataFactory.intern(nodeData);
	}

	public List<INodeData> getNodeDataPathFromPathKey(long pathKey) {
		throw new UnsupportedOperationException();
	}

	public long[] getParentPathFromPathKey(long key) {
		throw new UnsupportedOperationException();
	}

	public long getParentPathKey(long childPathKey) {
		throw new UnsupportedOperationException();
	}

	public long getPathKey(List<INodeData> dataPath) {
		throw new UnsupportedOperationException();
	}

	public long getPathKey(List<INodeData> dataPath, boolean create) {
		throw new UnsupportedOperationException();

	}

	public long getPathKey(long parentKey, long localKey) {
		throw new UnsupportedOperationException();
	}

	public long getLocalKey(long pathKey) {
		throw new UnsupportedOperationException();
	}

	public long getLocalKeyOrZero(INodeData data) {
		throw new UnsupportedOperationException();
	}

	/**
	 * This one-argument update notice is accepted and ignored, while the two-argument form below
	 * throws, so callers that only report changes keep working.
	 */
	public void infoUpdated(INodeData data) {

	}

	public MetricData getStatusNodeData() {
		throw new UnsupportedOperationException();
	}

	public void infoUpdated(INodeData data, boolean forceSync) {
		throw new UnsupportedOperationException();
	}

	public void registerDeleteListener(ISymbolDeleteListener listener) {
		throw new UnsupportedOperationException();

	}

	public void setKeyMetaData(long key, long meta) {
		throw new UnsupportedOperationException();

	}

	public void shutdown() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Registering by key is refused even though lookup by key is delegated, so entries must
	 * already be in the factory before getDataByKey can find them.
	 */
	public void addDataByKey(@SuppressWarnings("unused") Class c,
			@SuppressWarnings("unused") Object key,
			@SuppressWarnings("unused") INodeData nodeData) {
		throw new UnsupportedOperationException();

	}

	public INodeData getDataByKey(Class c, Object key) {
		return nodeDataFactory.getDataByKey(c, key);
	}

	/**
	 * The create flag goes to the factory unchanged, and the factory alone decides what an unknown
	 * value yields.
	 */
	public long getLocalKey(INodeData value, boolean create) {

		return nodeDataFactory.getLocalKey(value, create);

	}

	/**
	 * This is the reverse of getLocalKey and is only meaningful for keys issued by the same
	 * factory.
	 */
	public INodeData getValue(long localKey) {
		return nodeDataFactory.getValue(localKey);

	}

	/**
	 * This does the same delegation as getReferenceNodeData, without the generic cast.
	 */
	public INodeData intern(INodeData nodeData) {
		return nodeDataFactory.intern(nodeData);
	}

	public List<INodeData> getSymbolsOfType(long type) {
		throw new UnsupportedOperationException();

	}

}
