/*
 * Represents a lock event node for a class, recording either a wait on that lock or a hold of it.
 * The class name and the lock type are the two node identifier values handed to the parent
 * constructor. The type byte is stored as a one-character string and read back by getLockType,
 * which the display name depends on.
 */
package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeIdentifier;

import java.util.HashMap;
import java.util.Map;

public final class ObjectLock extends AbstractNodeData {

	private static final long identifier = (0x04 << 16) | (0x02);
    public static final byte LOCK_WAIT = 0x01;
    public static final byte LOCK_HELD = 0x02;
    public ObjectLock(String lockClass,byte type) {
        // The byte becomes the char with the same code, so LOCK_HELD (2) is stored as the
        // character with code 2, and getLockType returns 2 again.
        super(identifier,new String[]{lockClass,String.valueOf((char)type)});
    }
    public boolean isEventNode() { return true; }

    public void write(IWritable.DataOut output) { throw new UnsupportedOperationException("not yet implemented"); }
    public String getName() { return nodeIdentifier.getValue(NodeIdentifier.CLASS_NAME); }
    public long getIdentifier() { return identifier; }
    public byte getLockType() { 
    	// TYPE_ID and CLASS_NAME select the identifier values for the type and name. They must match the
    	// keys that queryKeys registers below.
    	String typeId = nodeIdentifier.getValue(NodeIdentifier.TYPE_ID);
    	return (byte)typeId.charAt(0);
    }
    public String getDefaultDisplayName() {
        StringBuffer ret = new StringBuffer("LOCK ");
        // Example: LOCK_WAIT with class Foo gives "LOCK WAIT on: Foo"; any other byte adds no
        // wording, giving "LOCK Foo".
        switch (getLockType()) {
            case LOCK_WAIT:
                ret.append("WAIT on: ");
                break;
            case LOCK_HELD:
                ret.append("HELD: ");
                break;
        }
        ret.append(getName());
        return ret.toString();
    }

	public String getQueryPathKey() 
	{
		return "lock";
	}

	public long getNodeDataType() {
		return OBJECT_LOCK_TYPE;
	}
	
	private static Map<String, QueryField<ObjectLock>> queryKeys = new HashMap<String, QueryField<ObjectLock>>();

	static {
		queryKeys.put("name", new QueryField.IdentifyingQueryField<ObjectLock>("name", NodeIdentifier.CLASS_NAME));
		// The query key "systemGroup" maps to a field named "type" that is backed by the TYPE_ID
		// identifier value.
		queryKeys.put("systemGroup", new QueryField.IdentifyingQueryField<ObjectLock>("type", NodeIdentifier.TYPE_ID));
	}
	
	public Map<String, QueryField<ObjectLock>> getQueryKeyMap()
	{
		return queryKeys;
	}
}
