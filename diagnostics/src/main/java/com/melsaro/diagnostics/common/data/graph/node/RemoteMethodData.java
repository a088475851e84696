/*
 * Models a remote method call as a graph method node whose display and class-and-method names come
 * from the call target that MethodArgs finds in the stored argument, falling back to the inherited
 * names when it finds none. getData builds a string key from class, method, layer and argument and
 * reuses the NodeDataFactory's cached instance, so equal inputs share one object. The query keys
 * extend the parent's with a "type" field read through getType.
 */
package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.captureevents.MethodArgs;
import com.melsaro.diagnostics.common.io.NodeDataFactory;
import com.melsaro.diagnostics.common.io.NodeIdentifier;

import com.melsaro.diagnostics.common.io.IWritable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A data class for remote methods.
 */
public final class RemoteMethodData extends MethodData {

    private static final long serialVersionUID = 7662286764842334587L;

    private static final long identifier = 16384L;

    /**
     * Query keys
     */
    public static Map<String, QueryField> queryKeys = new HashMap<String, QueryField>();

    static {
        // Parent keys are copied first so that the "type" entry put afterwards replaces any
        // inherited entry of that name.
        queryKeys.putAll(MethodData.queryKeys);
        queryKeys.put("type", new QueryField<RemoteMethodData>("type", 2) {
            public String getValue(RemoteMethodData nodeData, long pathKey) {
                return nodeData.getType();
            }
        });
    }

    public RemoteMethodData(String className, String methodName, String argument, LayerData layer) {
        super(className, methodName, argument, layer, new NodeIdentifier(identifier, new String[]{""}));
    }

    public RemoteMethodData(IWritable.DataIn input) throws IOException {
        super(input);
    }

    /**
     * Returns the query key map
     */
    public Map<String, QueryField> getQueryKeyMap() {
        return queryKeys;
    }

    /**
     * {@inheritDoc}
     */
    public String getDefaultDisplayName() {
        String callTarget = MethodArgs.getCallTarget(nodeIdentifier.getValue(NodeIdentifier.ARGUMENT));
        if (null != callTarget) {
            return callTarget;
        }
        return getFullName();
    }

    public String getClassAndMethodName() {
        String callTarget = MethodArgs.getCallTarget(nodeIdentifier.getValue(NodeIdentifier.ARGUMENT));
        if (null != callTarget) {
            return callTarget;
        }
        return super.getClassAndMethodName();
    }

    public long getIdentifier() {
        // 0x4000 is 16384, the same tag as the identifier field, so this bit is set on whatever
        // value the parent returns.
        return 0x4000L | super.getIdentifier();
    }

    /**
     * {@inheritDoc}
     */
    public String getType() {
        return MethodArgs.getTargetType(nodeIdentifier.getValue(NodeIdentifier.ARGUMENT));
    }

    /**
     * The call target name of a remote method whose argument names none: the simple class name
     * and the method name, without return type and parameters, e.g. "Stub.lookup".
     */
    public static String getMethodTargetInfo(String className, String methodName) {
        String name = getMethodDisplayName(methodName);
        // Only the text before the first parenthesis is kept, so a display name
        // "lookup(java.lang.String)" becomes "lookup"; a null or empty class name then yields the
        // method part alone.
        int openParen = name.indexOf('(');
        if (-1 != openParen) {
            name = name.substring(0, openParen);
        }
        if (null == className || "".equals(className)) {
            return name;
        }
        return getClassDisplayName(className) + "." + name;
    }

    /**
     * Gets an instance of RemoteMethodData from the factory given parameters.
     *
     * @param cdFactory
     * @param className
     * @param methodName
     * @param layerName
     * @param argument
     * @return
     */
    public static RemoteMethodData getData(NodeDataFactory cdFactory, String className, String methodName, String layerName, String argument) {
        // Null parts become empty strings, so null and "" give the same key; for class "a.B",
        // method "m", layer "L" and a null argument the key is "a.B.mL".
        StringBuffer keyGen = new StringBuffer();
        keyGen.append(null == className ? "" : className).append(".");
        keyGen.append(null == methodName ? "" : methodName);
        keyGen.append(null == layerName ? "" : layerName);
        keyGen.append(null == argument ? "" : argument);
        String key = keyGen.toString();
        RemoteMethodData ret = (RemoteMethodData) cdFactory.getDataByKey(RemoteMethodData.class, key);
        if (null == ret) {
            // On a cache miss the layer is interned through the factory before the new node is
            // registered under the key, so later calls with the same parts return this instance.
            ret = new RemoteMethodData(className, methodName, argument,
                                       (LayerData) cdFactory.intern(new LayerData(layerName)));
            cdFactory.addDataByKey(RemoteMethodData.class, key, ret);
        }
        return ret;
    }

}
