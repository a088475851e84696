/*
 * Accessors for one metrics sample: its ProbeData and FragmentData, a latency, two identifier
 * strings, an exception count, an HTTP error code as text and a boxed Long from getSrId.
 */
package com.melsaro.neptune.capture.metrics;

import com.melsaro.diagnostics.common.data.graph.node.FragmentData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;

/**
 * Interface for Metrics raw data.
 *
 * @see ProbeData
 * @see FragmentData
 */
public interface IMetricsRawData
{
	public ProbeData getProbeData();

	public FragmentData getFragmentData();

	public long getLatency();

	public String getBizTxnStartIdentifiers();

	public String getTopologyIdentifiers();

	public int getExceptionCount();

	public String getHttpErrorCode();

	public Long getSrId();

}
