/*
 * Models a thread-state node identified by a state name and a universe id. The id byte is stored
 * as a one-character string and getUniverseId turns it back into a byte. The byte constants name
 * three universe ids. The class is final and shows an empty display name.
 */
package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeIdentifier;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class ThreadStateData extends AbstractNodeData {

    private static final long serialVersionUID = -5981854402260820550L;

    public static final byte JMX_THREAD_INFO = 1;
    public static final byte DIAG_THREAD_TOOL = 2;
    public static final byte DIAG_EVENT_CHANNEL = 3;
    public static final String QUERY_PATH_KEY = "threadstate";

    private static final long identifier = 0x40008L;
    
    private static Map<String,QueryField> queryKeys = new HashMap<String,QueryField>();

    static {
        // Key 8L is the same key getName reads.
        queryKeys.put("name", new QueryField.IdentifyingQueryField<ThreadStateData>("name", 8L));
    }

    @Override
    public Map<String,QueryField> getQueryKeyMap() {return queryKeys;}

    public ThreadStateData(String stateName, byte universeId) {
        // The byte becomes a single char. For example, 2 is stored as char 2, and -1 becomes char
        // 0xFFFF, which getUniverseId casts back to -1.
        super(identifier, stateName, String.valueOf(((char) universeId)));
    }

    public ThreadStateData(IWritable.DataIn input) throws IOException {
        super(input);
    }

    public void write(IWritable.DataOut output) throws IOException {
        super.write(output);
    }

    @Override
    public boolean isEventNode() {
        return true;
    }

    public String getName() {
        return nodeIdentifier.getValue(8L);
    }

    public long getIdentifier() {
        return identifier;
    }

    public byte getUniverseId() {
        String id = nodeIdentifier.getValue(NodeIdentifier.TYPE_ID);
        // Only the first character is used. A null value throws a NullPointerException and an
        // empty one throws StringIndexOutOfBoundsException.
        return (byte) id.charAt(0);
    }

    @Override
    public String getDefaultDisplayName() {
        return "";
    }

    public String getQueryPathKey() {
        return QUERY_PATH_KEY;
    }

    public long getNodeDataType() {
        return THREAD_STATE_TYPE;
    }
}
