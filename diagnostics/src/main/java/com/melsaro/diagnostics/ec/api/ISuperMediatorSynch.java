/*
 * Callbacks that report transaction instances being added, aggregated into a bucket, or timed out,
 * and a bucket finishing. ITxnManager.setSmSynch takes an implementation of this interface.
 * Unsupported throws on every callback.
 */
package com.melsaro.diagnostics.ec.api;

import com.melsaro.diagnostics.common.data.graph.node.TxnInstanceData;
import com.melsaro.diagnostics.common.modules.timemanager.OpalTimestamp;

/**
 * The synchronization interface used by the SuperMediator
 */
public interface ISuperMediatorSynch {

  public void notifyInstanceAdded(ITxnInstanceNode txnNode);

  /**
   * totalFragmentLatency travels with the instance and its target bucket, so the receiver does not
   * need to recompute it from the tree.
   */
  public void notifyInstanceAggregated(ITxnInstanceNode txnNode,
        ITxnBucket bucket, long totalFragmentLatency);

  public void notifyBucketFinished(ITxnBucket bucket);

  /**
   * Overload for instance data that is already built; it is keyed by a run id rather than by a
   * node.
   */
  public void notifyInstanceAdded(TxnInstanceData txnInstanceData, String runId);

  public void notifyInstanceTimedOut(ITxnManager.ITxnInstance instance, OpalTimestamp openTime);

  /**
   * Every callback throws UnsupportedOperationException, so code that is wired to it by mistake
   * fails on the first notification.
   */
  class Unsupported implements ISuperMediatorSynch {
    @Override
    public void notifyInstanceAdded(ITxnInstanceNode txnNode) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void notifyInstanceAggregated(ITxnInstanceNode txnNode,
        ITxnBucket bucket, long totalFragmentLatency) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void notifyBucketFinished(ITxnBucket bucket) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void notifyInstanceAdded(TxnInstanceData txnInstanceData, String runId) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void notifyInstanceTimedOut(ITxnManager.ITxnInstance instance, OpalTimestamp openTime) {
      throw new UnsupportedOperationException();
    }
  }
}
