/*
 * Transaction tree node that adds a transaction type, a transaction id and an end timestamp to
 * INode.
 */
package com.melsaro.diagnostics.ec.api;

import com.melsaro.diagnostics.common.modules.timemanager.OpalTimestamp;

/**
 * Interface to Transaction Nodes
 */

public interface ITxnNode extends INode{

  public int getTxnType();

  public int getTxnId();

  public OpalTimestamp getTxnEndTime();

}
