package com.melsaro.diagnostics.common.datastore;

import com.melsaro.diagnostics.common.data.graph.IAggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.IBucketedAggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.IGranularity;
import com.melsaro.diagnostics.common.data.graph.impl_oo.FixedTrendManager;

public interface BucketedDataStore extends DataStore {

	/**
	 * Invoked when a bucket is rolled.
	 *
	 * @param rootNode	 the tree node that is the root of the tree
	 * @param recordContext the BucketedRecordContext of the rolled bucket
	 */
	void bucketRolled(IAggregateTreeNode rootNode, IBucketedAggregateTreeNode.BucketedRecordContext recordContext);

	/**
	 * Implementations decide from doSynchronousCompletion whether completion of the bucket ending
	 * at bucketEndTime runs on the caller's thread.
	 */
	void scheduleBucketCompletion(IGranularity granularity, long bucketEndTime, int bucketIndex, FixedTrendManager trendManager, boolean doSynchronousCompletion);

	/**
	 * Base for stores that support only part of the interface: every method throws
	 * UnsupportedOperationException until overridden.
	 */
	public static class Unsupported extends DataStore.Unsupported implements BucketedDataStore {
		public void bucketRolled(IAggregateTreeNode rootNode, IBucketedAggregateTreeNode.BucketedRecordContext recordContext) {
			throw new UnsupportedOperationException();
		}

		public void scheduleBucketCompletion(IGranularity granularity, long bucketEndTime, int bucketIndex, FixedTrendManager trendManager, boolean doSynchronousCompletion) {
			throw new UnsupportedOperationException();
		}
	}
}
