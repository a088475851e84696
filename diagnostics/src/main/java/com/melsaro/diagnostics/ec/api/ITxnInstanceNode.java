package com.melsaro.diagnostics.ec.api;

/**
 * Interface for Txn Trees which have instance information
 */
public interface ITxnInstanceNode extends ITxnNode {

  /**
   * The instance id tells apart individual runs of the same txn id.
   */
  public long getTxnInstanceId();

}
