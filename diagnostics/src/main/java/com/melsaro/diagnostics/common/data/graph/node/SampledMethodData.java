package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;

/**
 * A method seen by stack trace sampling rather than by instrumentation. It has the identity of a
 * method; its own class keeps sampled methods apart from instrumented ones in the same tree.
 */
public class SampledMethodData extends MethodData {
    private static final long serialVersionUID = -2795541820953318406L;

    public SampledMethodData(String className, String methodName, String argument, LayerData layer) {
        super(className, methodName, argument, layer);
    }

    public SampledMethodData(IWritable.DataIn input) throws IOException {
        super(input);
    }

    public SampledMethodData(IQueryPathElement element) {
        super(element);
    }
}
