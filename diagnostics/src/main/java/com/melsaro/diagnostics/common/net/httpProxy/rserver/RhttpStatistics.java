package com.melsaro.diagnostics.common.net.httpProxy.rserver;

import com.melsaro.diagnostics.common.modules.monitoring.IMetricProvider;
import com.melsaro.diagnostics.common.modules.monitoring.IMonitor;
import com.melsaro.diagnostics.common.modules.monitoring.LongCounterMetric;

public class RhttpStatistics {
	static final IMetricProvider METRIC_PROVIDER = new IMetricProvider() {
		public String getMetricProviderName() {
			return "RHTTP";
		}
	};

	//These are the command counts.
	static final LongCounterMetric
			commandsExecuted=new LongCounterMetric("Completed", "commands", ""),
			hasConnectionFailures= new LongCounterMetric("Failures", "hasConnection", ""),
			hasConnectionSuccesses= new LongCounterMetric("Successes", "hasConnection", "");

	//These are the handle counts
	static final LongCounterMetric
			successfulHandles=new LongCounterMetric("Successes", "handle", ""),
			ioExceptionsDuringHandle=new LongCounterMetric("IO Exceptions", "handle", ""),
			errorsDuringHandle=new LongCounterMetric("Errors", "handle", ""),
			generalExceptionsDuringHandle=new LongCounterMetric("General Exceptions", "handle", "");

	/////////////////
	// These are the reply counts
	//Replies that failed with a general exception
	static final LongCounterMetric generalExceptionReplies=new LongCounterMetric("Failed (exception)", "replies", "");

	//Replies that failed with an IO exception
	static final LongCounterMetric ioExceptionReplies=new LongCounterMetric("Failed (IO)", "replies", "");

	//Replies that were interrupted
	static final LongCounterMetric interruptedReplies=new LongCounterMetric("Interrupted", "replies", "");

	//Replies that were accepted
	static final LongCounterMetric acceptedReplies=new LongCounterMetric("Accepted", "replies", "");

	//Replies that exceeded the time limit
	static final LongCounterMetric tooSlowReplies=new LongCounterMetric("Failed (too slow)", "replies", "");

	static void register(IMonitor monitor)
	{
		monitor.addMetric(METRIC_PROVIDER, commandsExecuted);
		monitor.addMetric(METRIC_PROVIDER, hasConnectionFailures);
		monitor.addMetric(METRIC_PROVIDER, hasConnectionSuccesses);
		monitor.addMetric(METRIC_PROVIDER, successfulHandles);
		monitor.addMetric(METRIC_PROVIDER, ioExceptionsDuringHandle);
		monitor.addMetric(METRIC_PROVIDER, errorsDuringHandle);
		monitor.addMetric(METRIC_PROVIDER, generalExceptionsDuringHandle);
		monitor.addMetric(METRIC_PROVIDER, generalExceptionReplies);
		monitor.addMetric(METRIC_PROVIDER, ioExceptionReplies);
		monitor.addMetric(METRIC_PROVIDER, interruptedReplies);
		monitor.addMetric(METRIC_PROVIDER, acceptedReplies);
		monitor.addMetric(METRIC_PROVIDER, tooSlowReplies);
	}
}
