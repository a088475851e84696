package com.melsaro.diagnostics.ec.tree;

import com.melsaro.diagnostics.common.data.captureevents.IRemoteMethodStartEvent;
import com.melsaro.diagnostics.common.net.probeinfo.ProbeInfo;
import com.melsaro.diagnostics.ec.api.IRemoteNode;
import com.melsaro.diagnostics.ec.api.IURIAggregator;

import java.io.IOException;

/**
 * <code>RemoteMethodInstanceNode</code> is a method invocation that calls out of the VM.  Besides
 * the method data it holds the call target and the correlation token the call carried, which
 * ties it to the fragment the call started on the other side.
 */
public class RemoteMethodInstanceNode extends MethodInstanceNode implements IRemoteNode {

	/**
	 * The call target (for example a URL), or null when the probe sent none.
	 */
	public String targetInfo;

	private byte[] correlationToken;

	private String callerProbeTarget;

	private String aggregationToken;

	public RemoteMethodInstanceNode( IRemoteMethodStartEvent startEvent, ProbeInfo probeInfo ) {
		super(startEvent, probeInfo);
		correlationToken = startEvent.getCorrelationToken();
		if (-1 != startEvent.getTargetInfoToken()) {
			targetInfo = probeInfo.symbolTable.getString(startEvent.getTargetInfoToken());
		}
		aggregationToken = getAggregationToken(probeInfo, IURIAggregator.DEFAULT);
	}

	/**
	 * Reads a node written by <code>write</code>.
	 */
	public RemoteMethodInstanceNode( DataIn input ) throws IOException {
		super(input);
		targetInfo = input.readAnyString();
		correlationToken = input.readArray();
		callerProbeTarget = input.readAnyString();
		aggregationToken = input.readAnyString();
	}

	public void write( DataOut output ) throws IOException {
		super.write(output);
		output.writeAnyString(targetInfo, "targetInfo");
		output.writeArray(correlationToken, "correlationToken");
		output.writeAnyString(callerProbeTarget, "callerProbeTarget");
		output.writeAnyString(aggregationToken, "aggregationToken");
	}

	public String getTargetInfo() {
		return targetInfo;
	}

	public byte[] getCorrelationToken() {
		return correlationToken;
	}

	public String getCallerProbeTarget() {
		return callerProbeTarget;
	}

	public void setCallerProbeTarget( String callerProbeTarget ) {
		this.callerProbeTarget = callerProbeTarget;
	}

	/**
	 * The token fragments called through this node are aggregated under, as built when the node
	 * was created.
	 */
	public String getAggregationToken() {
		return aggregationToken;
	}

	/**
	 * Builds the aggregation token of this call for a probe: the probe name, the call target as
	 * the URI aggregator reduces it, and the method id, separated by ':'.
	 */
	public String getAggregationToken( ProbeInfo probeInfo, IURIAggregator uriAggregator ) {
		StringBuilder buf = new StringBuilder(probeInfo.getProbeName()).append(':');
		if (null != targetInfo) {
			buf.append(uriAggregator.getAggregationURI(targetInfo));
		}
		buf.append(':').append(methodId);
		return buf.toString();
	}

	/**
	 * Returns a plain method node with the data and children of this one, for a remote call that
	 * turned out to wrap another remote call.
	 */
	public MethodInstanceNode convertToMethodInstanceNode() {
		return new MethodInstanceNode(this);
	}
}
