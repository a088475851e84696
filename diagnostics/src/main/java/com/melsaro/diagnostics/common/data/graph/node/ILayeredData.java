/*
 * Extends node data with accessors for its own layer, a method name, an argument and its
 * sub-layers.
 */
package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.io.INodeData;

import java.util.ArrayList;

public interface ILayeredData extends INodeData{    
    

    public LayerData getLayerData();
    public String getMethodName();
    public String getArgument();
    public ArrayList<LayerData> getSubLayers();
}
