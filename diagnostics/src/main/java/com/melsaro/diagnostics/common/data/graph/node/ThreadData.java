/*
 * Represents a thread as a graph node identified by its numeric thread id, which the constructor
 * stores as decimal text in the identifier's single value. getName and the "name" query field both
 * read that same slot. Instances can be read back from a data stream, but write and
 * getQueryPathKey throw UnsupportedOperationException.
 */
package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeIdentifier;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A data class for threads.
 */
public final class ThreadData extends AbstractNodeData {

    public static long identifier = 1L;

    public static Map<String, QueryField<ThreadData>> queryKeys =
            new HashMap<String, QueryField<ThreadData>>();

    static {
        // "name" identifies by the identifier slot that getName reads, which holds the thread id
        // text.
        queryKeys.put("name", new
                QueryField.IdentifyingQueryField<ThreadData>("name", NodeIdentifier.WELL_KNOWN_UNIQUE_STATIC_NAME));
        queryKeys.put("displayName", new QueryField<ThreadData>("displayName", 2) {
            public String getValue(ThreadData nodeData, long pathKey) {
                return nodeData.getDisplayName();
            }
        });
    }

    /**
     * Creates thread data named by the given thread id.
     *
     * @param threadId
     */
    public ThreadData(int threadId) {
        // The id becomes its decimal text, so 42 gives "42", stored as the identifier's only
        // value.
        super(identifier, new String[]{"" + threadId});
    }

    /**
     * {@inheritDoc}
     */
    public Map<String, QueryField<ThreadData>> getQueryKeyMap() {
        return queryKeys;
    }

    /** deserialization ctor */
    public ThreadData(IWritable.DataIn in) throws IOException {
        super(in);
    }

    //  not yet implemented
    public void write(IWritable.DataOut out) throws IOException {
        throw new UnsupportedOperationException("not yet implemented");
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return nodeIdentifier.getValue(NodeIdentifier.WELL_KNOWN_UNIQUE_STATIC_NAME);
    }

    public long getIdentifier() {
        return this.identifier;
    }

    /**
     * Not supported for threads; always throws.
     */
    public String getQueryPathKey() {
        throw new UnsupportedOperationException("not implemented.");
    }

    /**
     * Threads are no node type of the schema.
     */
    public long getNodeDataType() {
        return 0L;
    }
}
