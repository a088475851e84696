/*
 * Deserializes an object stream and maps each INodeData in it onto the instance that a
 * NodeDataFactory already holds for the same key, so repeated reads share one object per node.
 * enableResolveObject in the constructor makes every read object pass through resolveObject, and
 * other objects come back untouched.
 */
package com.melsaro.diagnostics.common.net.httpBlob;

import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.NodeDataFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class InterningObjectInputStream extends ObjectInputStream {

    private final NodeDataFactory factory;

    public InterningObjectInputStream(InputStream in, NodeDataFactory factory) throws IOException {
        super(in);
        enableResolveObject(true);
        this.factory = factory;

    }

    @Override
    protected Object resolveObject(Object obj) throws IOException {
        Object ret = obj;
        if (obj instanceof INodeData) {
            INodeData readData = (INodeData) obj;
            ret = internNodeData(readData, ret);
        } // just ignore anything that isn't NodeData
        return ret;
    }

    /**
     * A known key returns the factory's instance. A higher incoming revision, for example 5 over
     * 3, first copies the new info into that instance and registers it again if replaceInfo
     * reports a change. An unknown node is registered and returned as it is.
     */
    private Object internNodeData(INodeData readData, Object ret) {
        INodeData factoryObject = factory.getDataByKey(null, readData);
        if (null != factoryObject) {
            final int newRevision = readData.getRevision();
            final int existingRevision = factoryObject.getRevision();
            if (newRevision > existingRevision) {
                boolean infoChanged = factoryObject.replaceInfo(readData);
                ret = factoryObject;
                // has it really changed?
                if (infoChanged) {
                    factory.addDataByKey(null, factoryObject, factoryObject);
                }
            } else {
                ret = factoryObject;
            }
        } else {
            // the factory doesn't have it, we'll add it.
            factory.addDataByKey(null, readData, readData);
        }
        return ret;
    }

}
