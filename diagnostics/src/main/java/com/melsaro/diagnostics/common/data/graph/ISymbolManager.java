package com.melsaro.diagnostics.common.data.graph;

import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.NodeDataFactory;

import java.util.List;
import java.util.Map;

/**
 * This class manages the handling of the various raw data
 * components (NodeData objects) uniquely identifying the various
 * elements of a tree.
 * <p/>
 * In particular, a NodeData data has several kinds of unique
 * selectors, which offer different performance characteristics,
 * and which are appropriate for various different purposes.
 * <p/>
 * <ul><li>A locally unique, 32-bit integer (localKey).</li>
 * <li>A "pathkey", a globally unique 64-bit key, which
 * is actually arranged as a 32-bit parentkey, and
 * a 32-bit localkey.
 * </li>
 * <p/>
 * </ul>
 *
 */
public interface ISymbolManager extends NodeDataFactory {
    /**
     * Retrieve the pathKey primary key identifier for a given nodeData path.
     *
     * @param nodeDatas The path of an entity.
     *                  The first element is the topmost node.
     * @return the pathKey primary key identifier for a given nodeData path.
     */
    long getPathKey(List<INodeData> nodeDatas);

    /**
     * Combines a parent key and a local key into one key, following the parentkey/localkey layout
     * described in the class comment.
     */
    long assignKey(long parentKey, long localKey);

    /**
     * Assign keys to node data's for the given parent and child node's.
     */
    void assignKeys(INode parent, INode child);

    /**
     * Retrieve a path from the unique path key.
     * Note: the array is conceptually depth-oriented, but the depth is
     * expressed in terms of levels - i.e. the parent node is the
     * first element in the array, and the child node
     * is last.
     */
    long[] getParentPathFromPathKey(long pathKey);

    /**
     * Retreive an array of localKeys corresponding to the symbol path for
     * the given pathkey.
     *
     * @param pathKey to lookup
     * @return array of localKeys, or null if corresponding path not found
     */
    long[] getLocalKeysFromPathKey(long pathKey);

    /**
     * Releases the manager; calls made after this are not covered by the interface contract.
     */
    void shutdown();

    /**
     * Retrieve the NodeData from its pathkey,
     * if possible.
     */
    INodeData getNodeDataFromPathKey(long pathKey);

    /**
     * Reads the metadata stored against a path key, which setKeyMetaData writes.
     */
    long getKeyMetaData(long pathKey);

    void setKeyMetaData(long pathKey,long metaData);

    EntityKey getEntityKeyFromPathKey(long pathKey);

    /**
     * Retrieve an array of NodeData objects for the
     * path of a particular probe instance.
     *
     * @param pathKey The key for which to retrieve the path.
     * @return The array of NodeData objects defining the path.
     */
    List<INodeData> getNodeDataPathFromPathKey(long pathKey);

    /**
     * Retrieve the pathKey primary key identifier for a given nodeData path.
     *
     * @param nodeDatas The path of an entity.
     *                  The first element is the topmost node.
     * @return the pathKey primary key identifier for a given nodeData path.
     */
    long getPathKey(List<INodeData> nodeDatas, boolean create);

    /**
     * Get the path key for the given nodeData path if it already exists in the
     * symbolmanager.
     *
     * @param nodeDatas The list of node datas that comprises a path.
     * @return The pathkey, or if not found zero.
     */
    long getExistingPathKeyOrZero(List<INodeData> nodeDatas);

    /**
     * Retrieve the pathkey of the parent of the given pathkey, if present,
     * and if not, the ROOT path.
     *
     * @param pathKey the child pathkey
     * @return either the parent or the ROOT_PATH_KEY
     */
    long getParentPathKey(long pathKey);

    /**
     * Retrieve the local key from the pathKey
     *
     * @param pathKey the pathKey
     * @return the local keys
     */
    long getLocalKey(long pathKey);

    /**
     * Retrieve an array of localKeys of the children
     * of the pathKey passed in.
     *
     * @param pathKey the pathKey of the parent
     * @return an array of the childrens' localKeys
     */
    long[] getChildLocalKeys(long pathKey);

    /**
     * Bulk version of the single form of getChildLocalkeys.
     *
     * @param pathKeys array of pathKey
     * @return an array of the childrens' localKeys
     */
    Map<Long, List<Long>> getChildLocalKeys(long[] pathKeys);

    /**
     * Delete the pathkey and its subtree.
     *
     * @param pathKey pathKey to be deleted
     * @param isRoot  true if this is a root path, false if it is a subtree
     */
    boolean deletePathKey(long pathKey, boolean isRoot);

    /**
     * Retrieve the pathKey corresponding to the give pathKey,
     * localKey combo, if present; if not present, create.
     *
     * @param parentPathKey pathkey to the parent
     * @param localKey      local key of the type - can never be root one
     * @return the pathkey corresponding to the parent path, local tuple
     */
    long getPathKey(long parentPathKey, long localKey);

    /**
     * Checks whether the path key is known, so callers can test before calling lookups that may
     * fail or return null.
     */
    boolean containsPathKey(long pathKey);

    void addPathsToEntityKey(EntityKey entityKey);

    void infoUpdated(INodeData node);

    void infoUpdated(INodeData node, boolean isMainThread);

    <T extends INodeData> T getReferenceNodeData(T referenceNode);

    /**
     * Returns zero rather than failing when the node data has no local key, so zero must never be
     * used as a real local key.
     */
    long getLocalKeyOrZero(INodeData nodeData);

    MetricData getStatusNodeData();

    /**
     * Listeners registered here are told about each deleted path key through pathKeyDeleted.
     */
    void registerDeleteListener(ISymbolDeleteListener deleteListener);

    List<INodeData> getSymbolsOfType(long type);

    /**
     * Callback used when a path key is removed, so dependent caches can drop their entries.
     */
    static interface ISymbolDeleteListener {
        public void pathKeyDeleted(long pathKey);
    }

    /**
     * Exception carrying the pathkey of a deleted entity.
     */
    static public class DeletedEntityException extends Exception {
        /**
         * Identifies which entity was deleted, so a catcher can act on that key without a further
         * lookup.
         */
        private final long pathKey;

        public DeletedEntityException(final long pathKey) {
            this.pathKey = pathKey;
        }

        public long getPathKey() {
            return pathKey;
        }
    }
}
