/*
 * Maps either a transaction event or a bare transaction id to an integer mediator index.
 */
package com.melsaro.diagnostics.common.net.mediator;

import com.melsaro.diagnostics.common.data.captureevents.ITransactionEvent;

public interface IMediatorAssignmentAlgorithm {

    public int getMediatorIndexForEvent(ITransactionEvent.Indexable event);

    public int getMediatorIndexForTransaction(long transactionId);

}
