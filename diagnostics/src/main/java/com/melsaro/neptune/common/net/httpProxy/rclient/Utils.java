/*
 * Builds a comma-separated list of the distinct SR ids found in decoded objects, in the order they
 * are first met. Tree nodes, every server request inside a metrics container, and log messages
 * each contribute ids; objects of any other type are skipped. For example, ids 5, 7, 5 give "5,7".
 */
package com.melsaro.neptune.common.net.httpProxy.rclient;

import com.melsaro.diagnostics.common.data.LogMessage;
import com.melsaro.diagnostics.common.data.graph.impl_oo.InstanceTreeNode;
import com.melsaro.neptune.common.serialization.thrift.metrics.beans.MetricsContainer;
import com.melsaro.neptune.common.serialization.thrift.metrics.beans.ProbeMetrics;
import com.melsaro.neptune.common.serialization.thrift.metrics.beans.ServerRequestMetrics;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Utils {


	private static void appendSrId(
		StringBuffer sb,
		Set<Long> previousSrIds,
		long srId) {

		// The set doubles as a first-item marker: a comma goes before every id except the first
		// one added.
		if(previousSrIds.contains(srId)){
			return;
		}

		if(!previousSrIds.isEmpty()){
			sb.append(",");
		}

		sb.append(srId);
		previousSrIds.add(srId);

	}


	public static String retrieveSrIds(List<Object> flushedObjects) {

		if(flushedObjects.isEmpty()){
			return "";
		}

		StringBuffer sb = new StringBuffer();
		Set<Long> previousSrIds = new HashSet<>();

		for(Object o : flushedObjects){

			if(o instanceof InstanceTreeNode){

				appendSrId(sb, previousSrIds, ((InstanceTreeNode) o).getSRId());
			}
			else if(o instanceof MetricsContainer){

				MetricsContainer metricsContainer = (MetricsContainer) o;
				for (ProbeMetrics probeServiceRequests : metricsContainer.getProbeMetricsContainer()) {
					for (ServerRequestMetrics serverRequests : probeServiceRequests.getServerRequestsList()) {

						appendSrId(sb, previousSrIds, serverRequests.getSrMetaData().getSrId());
					}
				}
			}
			else if(o instanceof LogMessage){

				// Log messages hold the id as text, so a non-numeric value throws
				// NumberFormatException out of this method.
				appendSrId(sb, previousSrIds, Long.valueOf(((LogMessage) o).getServiceRequest()));
			}

		}

		return sb.toString();
	}
}
