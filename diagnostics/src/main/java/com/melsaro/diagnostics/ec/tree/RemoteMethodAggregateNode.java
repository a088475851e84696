package com.melsaro.diagnostics.ec.tree;

import com.melsaro.diagnostics.ec.api.IRemoteNode;

/**
 * <code>RemoteMethodAggregateNode</code> aggregates the remote calls of one method that share an
 * aggregation token.
 */
public class RemoteMethodAggregateNode extends MethodAggregateNode implements IRemoteNode {

	private final String aggregationToken;

	public RemoteMethodAggregateNode( int methodId, String aggregationToken ) {
		super(methodId);
		this.aggregationToken = aggregationToken;
	}

	/**
	 * Aggregates stand for many calls, so they carry no single correlation token.
	 */
	public byte[] getCorrelationToken() {
		return null;
	}

	public String getAggregationToken() {
		return aggregationToken;
	}
}
