/*
 * Holds one outbound call read from the XML stream, with timing fields inherited from
 * TimedRecordAttributes, and builds the graph arcs that link a fragment, a probe or another node
 * to the call's target.
 */
package com.melsaro.diagnostics.common.data.xml;

import com.melsaro.diagnostics.common.data.graph.node.AbstractNodeData;
import com.melsaro.diagnostics.common.data.graph.node.FragmentArcData;
import com.melsaro.diagnostics.common.data.graph.node.FragmentData;
import com.melsaro.diagnostics.common.data.graph.node.OutboundProbeArcData;
import com.melsaro.diagnostics.common.data.graph.node.OutboundWSServiceArcData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.data.graph.node.ServiceArcData;

public class OutboundRequestAttributes extends TimedRecordAttributes
{
	public String probeTarget;
	public String probeTechTarget;
	public String fragmentTarget;
	public String serviceTarget;
	public String type;

	/**
	 * Routine used to check if we have all of the needed data in the outbound request.
	 * Needed for outbound requests: count, value, probeTarget, probeTechTarget, fragmentTarget, type
	 */
	@Override
	boolean isValid()
	{
		// probeTarget, probeTechTarget, fragmentTarget and type must all be non-empty and count
		// and value positive; serviceTarget is not checked.
		return (count > 0 && value > 0.0 && probeTarget.length() > 0 && probeTechTarget.length() > 0 && fragmentTarget.length() > 0 && type.length() > 0);
	}

	public FragmentArcData createFragmentData(FragmentData fragmentData)
	{
		return new FragmentArcData(fragmentData, fragmentTarget, type);
	}
	
	public OutboundProbeArcData createProbeArcData(ProbeData moduleData)
	{
		return new OutboundProbeArcData(moduleData, probeTechTarget, type, probeTechTarget, null, null);
	}
	
	public ServiceArcData createOutboundServiceArcData(AbstractNodeData source)
	{
		if ( null == source ) {
			return null;
		}
		
		// The arc name is the part of fragmentTarget before the first "::", so "Orders::submit"
		// gives "Orders"; with no "::", or one at index 0, serviceTarget is used.
		return new OutboundWSServiceArcData(source, serviceTarget, type, fragmentTarget.indexOf("::")>0?fragmentTarget.substring(0, fragmentTarget.indexOf("::")):serviceTarget);
	}

	@Override
	public String toString()
	{
		return "OutboundRequestAttributes: probeTarget=" + probeTarget + ", probeTechTarget=" + probeTechTarget + "fragmentTarget=" + fragmentTarget 
				+ ", type=" + type + ". " + super.toString();
	}
}
