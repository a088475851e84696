/*
 * Command task that computes its own reply to the remote from a context, with a cap on packets
 * sent.
 */
package com.melsaro.diagnostics.common.net.httpProxy.rclient;

public interface IComputableCommandTask extends ICommandTask
{
	public ResponseToRemote computeResponseToRemote(IComputableCommandTaskContext context);

	public int getMaxPacketsToSend();
}
