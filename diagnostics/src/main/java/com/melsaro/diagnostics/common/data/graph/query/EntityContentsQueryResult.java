/*
 * Collects, per graph entity, two counters, a status folded with StatusRecord.worst and two
 * relation flags for each pair of index name and node data type. Callers fill it through the
 * update and set methods, which use getOrCreateEntityContentsInfo to create one holder per entity
 * path key and one info per pair on first use. Each holder is kept both in a path-key map and in
 * an insertion-ordered list. Results travel through write and are rebuilt by the DataIn
 * constructor, which must read the fields in the order write emits them. collateResult merges
 * results from several sources, folding entities with equal keys or appending new ones.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.impl_oo.StatusRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.WritableReader;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.collections.Pair;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * query result that contains info about the contents of one or more nodes
 */
public class EntityContentsQueryResult extends QueryResult {
    private static final long serialVersionUID = -599246153209072707L;

    /**
     * One bucket of contents for a single entity and (index, type) pair; it is mutable and updated
     * in place by the enclosing result.
     */
    public static class EntityContentsInfo implements Serializable {
        private static final long serialVersionUID = 6784113675895407142L;

        public static final String NO_INDEX = "";

        public final String wellKnownIndexName;
        public final long nodeDataType;
        /**
         * Raised by one per updateCountAndStatus call or overwritten by setCountAndStatus.
         */
        public int count;
        /**
         * After construction this only moves through StatusRecord.worst, except when it is read
         * from a stream.
         */
        public byte status;
        /**
         * Changes only through updateTotalCount (one per call), aggregate or stream reading.
         */
        public int totalCount;
        public boolean isRelation;
        public boolean isStaticRelation;

        /**
         * Counters start at zero and both flags false; only the index name and type are final,
         * because together they form the key in ContentsHolder's map.
         */
        public EntityContentsInfo(String wellKnownIndexName, long nodeDataType, byte status) {
            this.wellKnownIndexName = wellKnownIndexName;
            this.nodeDataType = nodeDataType;
            this.count = 0;
            this.status = status;
            this.totalCount = 0;
            this.isRelation = false;
            this.isStaticRelation = false;
        }
        
      
        
        @Override
        public String toString() {
            return "[index=" + wellKnownIndexName + ",type=" + nodeDataType + ",count=" + count + ",total=" + totalCount + ",status=" + status + ",isRelation=" + isRelation + ",isStaticRelation=" + isStaticRelation + "]";
        }

        /**
         * Merges another info for the same key into this one in place. For the two aggregatable
         * types the counters take the maximum, not the sum: this count 3, total 10 and other count
         * 5, total 7 give count 5, total 10. Any other type leaves this info unchanged and logs a
         * severe message once per distinct message text.
         */
        public void aggregate(EntityContentsInfo other) {
            // only node types METHOD_LAYER_TYPE and LATENCY_METRIC_TYPE can be aggregated
            if (this.nodeDataType == INodeData.METHOD_LAYER_TYPE || this.nodeDataType == INodeData.LATENCY_METRIC_TYPE) {
                this.count = Math.max(this.count, other.count);
                this.totalCount = Math.max(this.totalCount, other.totalCount);
                this.status = StatusRecord.worst(this.status, other.status);
            } else {
                String message = "Aggregation of " + INodeData.Helper.getDataTypeNamesInNodeMask(this.nodeDataType)[0] + " not implemented.";
                InfrequentLogger.getOnceAndOnlyOnceLogger(Loggers.QUERY, message).severe(message);
            }
        }
    }

    /**
     * All infos for one entity; the map key ensures at most one info per (index name, node type)
     * pair.
     */
    private static class ContentsHolder implements Serializable {
        private static final long serialVersionUID = 8730325017815390095L;
        public final EntityKey entityKey;
        // keyed by the pair (wellKnownIndexName, EntityContentsInfo.nodeDataType)
        public final Map<Pair<String, Long>, EntityContentsInfo> contentsInfoMap;

        public ContentsHolder(EntityKey entityKey) {
            this.entityKey = entityKey;
            this.contentsInfoMap = new HashMap<Pair<String, Long>, EntityContentsInfo>();
        }

        /**
         * Merges other's infos into this holder. A key present in both goes through
         * EntityContentsInfo.aggregate. A missing key receives other's info object itself, so both
         * holders then share that instance. The other holder is not changed.
         */
        public void aggregate(ContentsHolder other) {
            for( Map.Entry<Pair<String, Long>, EntityContentsInfo> otherEntry : other.contentsInfoMap.entrySet() ) {
                Pair<String, Long> otherKey = otherEntry.getKey();
                EntityContentsInfo otherValue = otherEntry.getValue();

                EntityContentsInfo value = this.contentsInfoMap.get( otherKey );
                if( value != null ) {
                    value.aggregate( otherValue );
                } else {
                    this.contentsInfoMap.put( otherKey, otherValue );
                }
            }
        }
    }

    /*
     * The same holders, indexed by entity path key and kept in insertion order.
     */
    private final transient HashMap<Long, ContentsHolder> pathKeyToContentsHolderMap;
    /**
     * Holds the same holders as the map, in first-added order; findHolder, getEntityKeys and
     * collateResult match on EntityKey.equals rather than on path key. The map is transient, so
     * after Java serialization only this list survives and the map is null; write, toString and
     * collateResult check for that.
     */
    public final List<ContentsHolder> contentsHolderList;

    public EntityContentsQueryResult() {
        pathKeyToContentsHolderMap = new HashMap<Long, ContentsHolder>();
        contentsHolderList = new ArrayList<ContentsHolder>();
    }

    /**
     * Rebuilds a result from write's layout: after the superclass fields comes a holder count,
     * then for each holder its key, an info count and each info's fields in write's order. Any
     * change to write must be mirrored here.
     */
    public EntityContentsQueryResult(IWritable.DataIn input) throws IOException {
        super(input);

        pathKeyToContentsHolderMap = new HashMap<Long, ContentsHolder>();
        contentsHolderList = new ArrayList<ContentsHolder>();

        int numContentInfos = input.readInt();
        // A zero or negative count yields an empty result.
        if (numContentInfos > 0) {
            for (int i = 0; i < numContentInfos; i++) {
                EntityKey entityKey = (EntityKey) WritableReader.read(input, null);
                ContentsHolder contentsHolder = new ContentsHolder(entityKey);
                int numEntityContentsInfos = input.readInt();
                for (int j = 0; j < numEntityContentsInfos; j++) {
                    String indexName = input.readAnyString();
                    Long nodeDataType = input.readLong();
                    // The zero status is a placeholder, overwritten by the byte read below.
                    EntityContentsInfo entityContentsInfo = new EntityContentsInfo(indexName, nodeDataType, (byte) 0);
                    entityContentsInfo.count = input.readInt();
                    entityContentsInfo.status = input.readByte();
                    entityContentsInfo.totalCount = input.readInt();
                    entityContentsInfo.isRelation = input.readBoolean();
                    entityContentsInfo.isStaticRelation = input.readBoolean();
                    contentsHolder.contentsInfoMap.put(new Pair<String, Long>(indexName, nodeDataType), entityContentsInfo);
                }
                // Holders come back in the order write emitted them, which is the map's iteration
                // order rather than the sender's list order.
                pathKeyToContentsHolderMap.put(entityKey.getPathKey(), contentsHolder);
                contentsHolderList.add(contentsHolder);
            }
        }
    }

    @Override
    public void write(IWritable.DataOut output) throws IOException {
        super.write(output);

        // The count and the holders come from the path-key map, not from contentsHolderList; a
        // null map writes zero holders.
        output.writeInt(null == pathKeyToContentsHolderMap ? 0 : pathKeyToContentsHolderMap.size(), "contentInfosSize");
        if (null != pathKeyToContentsHolderMap) {
            for( Map.Entry<Long, ContentsHolder> entry : pathKeyToContentsHolderMap.entrySet() ) {
                WritableReader.write(output, entry.getValue().entityKey, "entityKey");
                // The Pair keys are not written; the reader rebuilds each one from the info's
                // index name and type.
                output.writeInt(entry.getValue().contentsInfoMap.entrySet().size(), "infoSize");

                for (Map.Entry<Pair<String, Long>, EntityContentsInfo> info : entry.getValue().contentsInfoMap.entrySet()) {
                    output.writeAnyString(info.getValue().wellKnownIndexName, "wellKnownIndexName");
                    output.writeLong(info.getValue().nodeDataType, "nodeDataType");
                    output.writeInt(info.getValue().count, "count");
                    output.writeByte(info.getValue().status, "status");
                    output.writeInt(info.getValue().totalCount, "totalCount");
                    output.writeBoolean(info.getValue().isRelation, "isRelation");
                    output.writeBoolean(info.getValue().isStaticRelation, "isStaticRelation");
                }
            }
        }
    }

    /**
     * A newly created info starts with status 0, and the caller then folds its own status in with
     * StatusRecord.worst.
     */
    private EntityContentsInfo getOrCreateEntityContentsInfo(EntityKey entityKey, String indexName, long nodeDataType) {
        return getOrCreateEntityContentsInfo(entityKey, indexName, nodeDataType, (byte) 0);
    }

    /**
     * Creates a EntityContentsInfo for a specific nodeDataType and wellKnownIndexName if it does not yet exist.
     * 
     * @param entityKey  the entityKey that will map the {@link EntityContentsInfo}
     * @param indexName  the named index for the entity to be created
     * @param nodeDataType  the datatype/nodemask
     * @param status  the initial status if the info is created
     * @return the corresponding {@link EntityContentsInfo}
     */
    private EntityContentsInfo getOrCreateEntityContentsInfo(EntityKey entityKey, String indexName, long nodeDataType, byte status) {
        // Lookup is by path key, so keys with the same path key share one holder; a new holder
        // goes into both the map and the list so the two stay in step.
        ContentsHolder entityContents = pathKeyToContentsHolderMap.get(entityKey.getPathKey());
        if (entityContents == null) {
            entityContents = new ContentsHolder( entityKey );
            pathKeyToContentsHolderMap.put(entityKey.getPathKey(), entityContents);
            contentsHolderList.add(entityContents);
        }

        // A fresh Pair is built for the lookup, so matching relies on Pair's equals and hashCode.
        Pair<String,Long> indexAndType = new Pair<String,Long>( indexName, nodeDataType );
        EntityContentsInfo entityContentInfo = entityContents.contentsInfoMap.get(indexAndType);
        // Creation happens once per (entity, index, type); later calls return the same mutable
        // info.
        if (entityContentInfo == null) {
            entityContentInfo = new EntityContentsInfo(indexName, nodeDataType, status);
            entityContents.contentsInfoMap.put(indexAndType, entityContentInfo);
        }
        return entityContentInfo;
    }

    /**
     * Counts one more occurrence and keeps the worst status seen; three calls for the same entity,
     * index and type give count 3, with status the worst of the three folded with the initial 0.
     */
    public void updateCountAndStatus(EntityKey entityKey, String indexName, long nodeDataType, byte status) {
        EntityContentsInfo entityContentsInfo = getOrCreateEntityContentsInfo(entityKey, indexName, nodeDataType);
        if (entityContentsInfo != null) {
            entityContentsInfo.count++;
            entityContentsInfo.status = StatusRecord.worst(entityContentsInfo.status, status);
        }
    }

    /**
     * Overwrites the count rather than adding to it; a new info is created with the given status,
     * so the fold starts from that status and not from 0.
     */
    public void setCountAndStatus(EntityKey entityKey, String indexName, long nodeDataType, int count, byte status) {
        EntityContentsInfo entityContentsInfo = getOrCreateEntityContentsInfo(entityKey, indexName, nodeDataType, status);
        if (entityContentsInfo != null) {
            entityContentsInfo.count = count;
            entityContentsInfo.status = StatusRecord.worst(entityContentsInfo.status, status);
        }
    }

    /**
     * Overwrites both flags, so the last call wins.
     */
    public void setRelation(EntityKey entityKey, String indexName, long nodeDataType, boolean isRelation, boolean isStaticRelation) {
        EntityContentsInfo entityContentsInfo = getOrCreateEntityContentsInfo(entityKey, indexName, nodeDataType);
        if (entityContentsInfo != null) {
            entityContentsInfo.isRelation = isRelation;
            entityContentsInfo.isStaticRelation = isStaticRelation;
        }
    }

    /**
     * Raises totalCount by one per call, independently of count.
     */
    public void updateTotalCount(EntityKey entityKey, String indexName, long nodeDataType) {
        EntityContentsInfo entityContentsInfo = getOrCreateEntityContentsInfo(entityKey, indexName, nodeDataType);
        if (entityContentsInfo != null) {
            entityContentsInfo.totalCount++;
        }
    }

    /**
     * Linear scan of the list using EntityKey.equals; returns null when no holder matches.
     */
    private ContentsHolder findHolder(EntityKey entityKey) {
        for( ContentsHolder holder : contentsHolderList ) {
            if( holder.entityKey.equals( entityKey ) ) {
                return holder;
            }
        }
        return null;
    }

    /**
     * Folds every info's status under the entity with StatusRecord.worst, starting from 0; an
     * unknown entity, or one with no infos, gives 0.
     */
    public byte getStatus(EntityKey entityKey) {
        byte status = 0;
        ContentsHolder entityContents = findHolder(entityKey);
        if (entityContents != null) {
            for (Map.Entry<Pair<String, Long>, EntityContentsInfo> info : entityContents.contentsInfoMap.entrySet()) {
                status = StatusRecord.worst(status, info.getValue().status);
            }
        }
        return status;
    }

    /**
     * An unknown entity gives a new empty list. Otherwise the map's live values view is returned,
     * so later updates show through it and removals through it alter this result.
     */
    public Collection<EntityContentsInfo> getInfo(EntityKey entityKey) {
        ContentsHolder contentsHolder = findHolder( entityKey );
        if( contentsHolder == null ) {
            return new ArrayList<EntityContentsInfo>();
        }

        return contentsHolder.contentsInfoMap.values();
    }
    
    /**
     * Builds a new list of keys in holder-list order; changing it does not affect this result.
     */
    public List<EntityKey> getEntityKeys() {
       List<EntityKey> entityKeyList = new ArrayList<EntityKey>();
    
        for( ContentsHolder contentsHolder : contentsHolderList ) {
        	entityKeyList.add(contentsHolder.entityKey );
        }

        return entityKeyList;
    }


    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // After Java deserialization the transient map is null, hence the placeholder.
        if (null == pathKeyToContentsHolderMap) {
            return "<empty>";
        }

        // Each path key is followed by its tab-separated map entries; order follows HashMap
        // iteration, and there is no separator between holders.
        for( Map.Entry<Long, ContentsHolder> entry : pathKeyToContentsHolderMap.entrySet() ) {
            sb.append(entry.getKey().toString());

            for( Map.Entry<Pair<String, Long>, EntityContentsInfo> info : entry.getValue().contentsInfoMap.entrySet() ) {
                sb.append("\t");
                sb.append(info);
            }
        }
        return sb.toString();
    }

    @Override
    public Serializable getOldSerializedObject() {
        // The object itself is its serialized form, carrying the list but not the transient map.
        return this;
    }



    /**
     * {@inheritDoc}
     */
    @Override
	public boolean isCollatable() {

        return true;
     }

    /**
     * {@inheritDoc}
     */
    @Override
    public void collateResult(IQueryResult otherResult ) {

        // A null result is ignored.
        if( otherResult == null ) {
            return;
        }


        // Any other result type is rejected rather than ignored.
        if( !(otherResult instanceof EntityContentsQueryResult) ) {
            throw new IllegalArgumentException( "Can not collate ' " + otherResult.getClass() + "' into '" + getClass() + "'" );
        }

        List<EntityContentsQueryResult.ContentsHolder> otherContentsHolderList = ((EntityContentsQueryResult)otherResult).contentsHolderList;
        if( otherContentsHolderList == null ) {
            return;
        }

        // For each incoming holder, the loop below searches this list for an equal key; the nested
        // scan grows with the product of both holder counts.
        for( EntityContentsQueryResult.ContentsHolder otherContentsHolder : otherContentsHolderList ) {
            boolean addMe = true;
            
            for( EntityContentsQueryResult.ContentsHolder thisContentsHolder : contentsHolderList ) {
                if( thisContentsHolder.entityKey.equals( otherContentsHolder.entityKey ) ) {
                    // only paths starting with a GroupBy followed by a node of type METHOD_LAYER_TYPE are aggregated
                    List<INodeData> thisEntityPath = thisContentsHolder.entityKey.getNodeDataPath();
                    // Only a path of at least two nodes, whose first node is a GroupBy and whose
                    // second has type METHOD_LAYER_TYPE, is merged; any other shape logs once and
                    // drops the incoming holder's data.
                    if( thisEntityPath.size() >= 2 && 
                         thisEntityPath.get(0) instanceof GroupBy &&
                         thisEntityPath.get(1).getNodeDataType() == INodeData.METHOD_LAYER_TYPE ) {
                        thisContentsHolder.aggregate( otherContentsHolder );
                    } else {
                        String message = "Collation for " + thisContentsHolder.entityKey + " not implemented.";
                        InfrequentLogger.getOnceAndOnlyOnceLogger(Loggers.QUERY, message).severe(message);
                    }
                    // In both branches the incoming holder is not appended, so a matched key never
                    // adds a second list entry.
                    addMe = false;
                    break;
                }
            }

            if( addMe ) {
                // The incoming holder object itself is appended, not a copy, so later updates
                // through this result also show in the other result.
                contentsHolderList.add( otherContentsHolder );
                // A result rebuilt by Java deserialization has only the list, so the map is
                // updated only when present.
                if( pathKeyToContentsHolderMap != null ) {
                    pathKeyToContentsHolderMap.put( otherContentsHolder.entityKey.getPathKey(), otherContentsHolder );
                }
            }
        }
    }
}
