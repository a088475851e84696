/*
 * Keeps one process-wide list of INodeData that registerStaticData appends to, in call order and
 * without removing duplicates, and getStaticData returns that same list object.
 */
package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.io.INodeData;

import java.util.ArrayList;
import java.util.List;

public class StaticNodeData {

    private static final List<INodeData> staticData = new ArrayList<INodeData>();

    public static void registerStaticData(List<? extends INodeData> dataList) {
        for (INodeData data : dataList) {
            staticData.add(data);
        }
    }

    public static List<INodeData> getStaticData() {
        return staticData;
    }


}
