/*
 * Looks up and canonicalises `INodeData` objects by runtime class and factory key, and maps them
 * to and from long local keys. The nested `Impl` stores nothing: its lookups return null or 0, so
 * interning through it returns the object passed in.
 */
package com.melsaro.diagnostics.common.io;

public interface NodeDataFactory {
    long UNSPECIFIED_PATH_KEY = 0L;

    long UNSPECIFIED_LOCAL_KEY = 0L;

    String UNSPECIFIED_PATH_KEY_STRING = Long.toString(UNSPECIFIED_PATH_KEY);

    INodeData getDataByKey(Class c, Object key);

    void addDataByKey(Class c, Object key, INodeData data);

    INodeData intern(INodeData nodeData);

    INodeData getValue(long localKey);

    long getLocalKey(INodeData value, boolean shouldCreate);

    public class Impl implements NodeDataFactory {

        /**
         * The first instance registered under a given class and key becomes the canonical one.
         * Later calls with an equal key get that instance back, provided the factory stores what
         * `addDataByKey` receives.
         */
        public static INodeData intern(NodeDataFactory factory, INodeData nodeData) {
            INodeData ret = factory.getDataByKey(nodeData.getClass(), nodeData.getFactoryKey());

            if (null == ret) {
                ret = nodeData;
                factory.addDataByKey(nodeData.getClass(), nodeData.getFactoryKey(), ret);
            }

            return ret;
        }

        public INodeData getDataByKey(Class c, Object key) {
            return null;
        }

        public INodeData intern(INodeData nodeData) {
            return intern(this, nodeData);
        }

        public INodeData getValue(long localKey) {
            return null;
        }

        public long getLocalKey(INodeData value, boolean shouldCreate) {
            return 0;
        }

        public void addDataByKey(Class c, Object key, INodeData data) {
        }
    }
}
