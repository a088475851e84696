/*
 * A method node carrying latency, CPU time and a method id. getMethodData resolves its data
 * through the given tables, while createMethodData builds it from explicit names.
 */
package com.melsaro.diagnostics.ec.api;

import com.melsaro.diagnostics.common.data.graph.node.LayerData;
import com.melsaro.diagnostics.common.data.graph.node.MethodData;
import com.melsaro.diagnostics.common.util.collections.MethodInfoTable;
import com.melsaro.diagnostics.common.util.symboltable.StringSymbolTableGen;

/**
 * Method Node Interface
 */
public interface IMethodNode extends INode {

  public long getLatency();

  public long getCpuTime();

  public int getMethodId();

  public MethodData getMethodData(StringSymbolTableGen st, MethodInfoTable mit);

  public MethodData createMethodData(String className, String methodName, String signature, LayerData layerData);

}
