/*
 * Represents an arc from a fragment node to a target described by name and type, building on the
 * generic fragment arc. Its query keys reuse the generic set and add a sourceDisplayName field
 * read from the arc's endpoint. META is a template whose identifying query properties contain only
 * the direction, and discoveredEndpointKey rebuilds an equivalent arc keyed on the endpoint's own
 * local key.
 */
package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FragmentArcData extends GenericFragmentArcData {
	
	private static final long serialVersionUID = -5450882938469899724L;

	public static Map<String,QueryField> queryKeys = new HashMap<String,QueryField>();
	static {
		// The generic keys are copied first, so if sourceDisplayName already existed there, the
		// put below would replace it.
		queryKeys.putAll(GenericFragmentArcData.queryKeys);
		queryKeys.put("sourceDisplayName", new QueryField<AbstractNodeArcData>("sourceDisplayName", 2) {
					@Override
					public String getValue(AbstractNodeArcData nodeData, long pathKey) {
						// When the arc has no endpoint the field yields null instead of failing.
						INodeData sourceData = nodeData.getEndpoint(); 
						return  null==sourceData ? null : sourceData.getDisplayName(); 
					}});
	}

	public static FragmentArcData META = new FragmentArcData(FragmentData.META,"","",""){
		@Override protected void getIdentifyingQueryProperties(Properties p) {
			addQueryFieldToProperties(DIRECTION_QK,p);
		}
		@Override public String describe() { return ("fragmentarc ("+getDirectionString()+")"); }
		@Override
		protected boolean allowInspectionOfNII() {return true;}
	};
	
	public FragmentArcData(FragmentData source, String targetName, String targetType) {
		// The source's own local key is used as the arc's source key.
		this(source,source.getLocalKey(),targetName,targetType);
	}
	
	public FragmentArcData(FragmentData source, String sourceLocalKey, String targetName, String targetType) {
		super(source,sourceLocalKey,targetName,targetType,(byte)0);
	}
	
	public FragmentArcData(IQueryPathElement element) { super(element); }

	public FragmentArcData(IWritable.DataIn input) throws IOException { super(input); }

	@Override public Map<String,QueryField> getQueryKeyMap() { return queryKeys; }

	@Override public INodeData discoveredEndpointKey() { 
		// The cast requires the endpoint to be a FragmentData, and a null endpoint fails at
		// getLocalKey.
		FragmentData endpoint = (FragmentData)getEndpoint();
		return new FragmentArcData(endpoint,endpoint.getLocalKey(),getTargetName(),getTargetType());
	}

	@Override
	public String getSRTarget(ProbeData probeData) {
		// The server-side identifier comes from the probe and the endpoint fragment, so it carries
		// the same cast requirement as above.
		return ServerSideFragmentIdentifiers.constructFragmentIdentifier(probeData,(FragmentData)getEndpoint());
	}

}
