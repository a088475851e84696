/*
 * Picks a mediator index by taking the transaction id modulo the mediator count. Events route
 * through their transaction instance id.
 */
package com.melsaro.diagnostics.common.net.mediator;

import com.melsaro.diagnostics.common.data.captureevents.ITransactionEvent;

public class ModSizeAlgorithm implements IMediatorAssignmentAlgorithm
{
	int nMediators;

	public ModSizeAlgorithm(int nMediators)
	{
		this.nMediators = nMediators;
	}

	public int getMediatorIndexForTransaction(long transactionInstanceId)
	{
		// An id of -7 with 3 mediators gives -7 % 3 = -1, and abs turns that into index 1. A count
		// of zero throws ArithmeticException.
		return (int)Math.abs(transactionInstanceId % nMediators);
	}

	public int getMediatorIndexForEvent(ITransactionEvent.Indexable event)
	{
		return getMediatorIndexForTransaction(event.getTransactionInstanceId());
	}
}
