/*
 * Supplies title text for a call profile by overriding node formatting in the shared feature title
 * builder, which is built with the profile's own feature state.
 */
package com.melsaro.diagnostics.client.feature.callgraph;

import com.melsaro.diagnostics.client.feature.title.DiagnosticsFeatureTitleTextBuilder;
import com.melsaro.diagnostics.client.solution.formatting.TimeRangeFormatter;
import com.melsaro.diagnostics.common.data.graph.node.FragmentData;
import com.melsaro.diagnostics.common.data.graph.node.TreeData;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

/**
 * A builder for descriptive text for the call flow profile.
 */
class CallProfileTitleTextBuilder extends DiagnosticsFeatureTitleTextBuilder {

    CallProfileTitleTextBuilder(CallProfile callProfile, 
    							IResourceManager resourceManager,
    							TimeRangeFormatter timeRangeFormatter)
    {
        super(callProfile, callProfile.getFeatureState(), resourceManager, timeRangeFormatter);
    }

    /**
     * TreeData nodes go through formatTreeData, and other nodes use the base format. For fragment
     * nodes, the base text and the profile's display date become the two arguments of
     * "profile.title.server_request", but only when both are non-null; otherwise the base result,
     * possibly null, is returned unchanged.
     */
    protected String formatNode(INodeData data) {
        String formattedNode;
        if (data instanceof TreeData) {
            formattedNode = formatTreeData((TreeData) data);
        } else {
            formattedNode= super.formatNode(data);
            if (formattedNode !=null && data instanceof FragmentData) {
                // The cast holds because the constructor passes a CallProfile to the base as the
                // feature.
                String displayDate = ((CallProfile)feature).getDisplayDate();
                if (displayDate != null) {
                    formattedNode = resourceManager.getFormattedString("profile.title.server_request", 
                            new String []
                                    { formattedNode, displayDate});
                }
            }
        }

        return formattedNode;
    }
}
