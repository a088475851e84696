package com.melsaro.diagnostics.ec.tree;

import com.melsaro.diagnostics.common.calc.MinMaxSum;
import com.melsaro.diagnostics.common.calc.StdDev;
import com.melsaro.diagnostics.common.net.probeinfo.ProbeInfo;

/**
 * <code>RollupProbeNode</code> is a probe node that keeps only the time spent in the probe:
 * aggregated fragments are added to its latency and cpu figures and their method trees are not
 * kept.
 */
public class RollupProbeNode extends ProbeNode {

	public final StdDev latency = new StdDev();
	public final StdDev cpuTime = new StdDev();

	public RollupProbeNode( ProbeInfo probeInfo ) {
		super(probeInfo);
	}

	public synchronized void aggregate( FragmentAggregateNode fragment ) throws MinMaxSum.OverflowException {
		latency.addSamples(fragment.latency);
		cpuTime.addSamples(fragment.cpuTime);
	}

	public synchronized void aggregate( FragmentInstanceNode fragment ) throws MinMaxSum.OverflowException {
		latency.addSample((int)fragment.getLatency());
		// an unknown cpu time (-1) is left out
		if (0 <= fragment.getCpuTime()) {
			cpuTime.addSample((int)Math.min(fragment.getCpuTime(), Integer.MAX_VALUE));
		}
	}
}
