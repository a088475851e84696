package com.melsaro.diagnostics.common.datastore;

import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.query.IQuery;
import com.melsaro.diagnostics.common.io.NodeDataFactory;

/**
 * A DataStore provides the means to query diagnostic event data. The raw data is returned
 * in the form of nodes.
 */
public interface DataStore {

	/**
	 * Find nodes given by the specified query. Calls the match listener for nodes that match.
	 *
	 * @param query the query to use when matching nodes
	 * @param listener the callback for each matching node
	 * @return a nodeDataFactory that can be used to read the node data
	 */
	NodeDataFactory findNodes(IQuery query, INode.RecordMatchListener listener);

	/**
	 * Callers can check this before findNodes to learn whether the data can be read at all.
	 */
	boolean dataAccessible();

	void assertThreadNotHoldingDataLocks();

	/**
	 * Subclass and override only the needed methods; the rest throw UnsupportedOperationException.
	 */
	static public class Unsupported implements DataStore {
		public NodeDataFactory findNodes(IQuery query, INode.RecordMatchListener listener) {
			throw new UnsupportedOperationException();
		}

		public boolean dataAccessible() {
			throw new UnsupportedOperationException();
		}

		public void assertThreadNotHoldingDataLocks() {
			throw new UnsupportedOperationException();
		}
	}
}
