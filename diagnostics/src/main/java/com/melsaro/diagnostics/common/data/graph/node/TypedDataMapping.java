/*
 * Caches node data in two levels, first by class and then by key. Each per-class map is created on
 * first use through the overridable createTypeMap hook, and entries are stored through the
 * overridable addToTypeMap hook.
 */
package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.io.INodeData;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class TypedDataMapping implements Serializable {
    protected Map<Class, Map> typesToKeyMap = new HashMap<Class, Map>();

    public void clear() {
        typesToKeyMap.clear();
    }

    public INodeData getDataByKey(Class type, Object key) {
        INodeData data = null;
        Map typeMap = typesToKeyMap.get(type);
        if (null == typeMap) {
            typeMap = createTypeMap();
            typesToKeyMap.put(type, typeMap);
        }
        // A miss still leaves an empty map registered for the type.
        data = (INodeData) typeMap.get(key);
        // transaction instance entries are removed once they have been looked up
        if (null != data && type.getName().equals("com.melsaro.diagnostics.common.data.graph.node.TxnInstanceData")) {
            typeMap.remove(key);
        }
        return data;
    }

    public void addDataByKey(Class type, Object key, INodeData data) {
        Map typeMap = typesToKeyMap.get(type);
        if (null == typeMap) {
            typeMap = createTypeMap();
            typesToKeyMap.put(type, typeMap);
        }
        addToTypeMap(typeMap, key, data);
    }

    protected Map createTypeMap() {
        return new HashMap();
    }

    protected void addToTypeMap(Map typeMap, Object key, Object data) {
        typeMap.put(key, data);
    }
}
