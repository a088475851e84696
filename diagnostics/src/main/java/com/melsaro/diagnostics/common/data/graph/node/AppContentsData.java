/*
 * Node for an app's contents, identified by group-by name, distributed source and unique id, whose
 * info entries under the unspecified path key named pk_<key> record path keys a user added or
 * deleted. It also holds the result of the last discovery as a sorted long array, plus start and
 * finish times of the last full and partial discovery. These extra fields follow the base fields
 * in the binary stream only when the stream version allows, and copyOrReplaceInfo carries them
 * over when another instance is merged in. The discovery array is swapped whole rather than
 * edited, and readers copy it into a local first.
 */
package com.melsaro.diagnostics.common.data.graph.node;

import cern.colt.list.LongArrayList;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.data.graph.impl_oo.WritableReader;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeDataFactory;
import com.melsaro.diagnostics.common.io.NodeIdentifier;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;

/**
 * Node that represents the contents of an app.<br><br> 
 * 
 * Path keys are kept as info keys of the form pk_{path-key}, 
 * mapped to "add" (user-added) or "del" (user-deleted). <br>
 */
public class AppContentsData extends AbstractNodeData 
  implements DistributedNodeData, TimelessNodeData {

	/**
	 * getPathKeys strips this prefix and parses the rest as a long, so "pk_42" yields 42; a key
	 * whose rest is not a number is logged and skipped.
	 */
	public static final String PK_NII_PREFIX = "pk_";
	public static final String USERADD_VALUE = "add";
	public static final String USERDEL_VALUE = "del";
	
    public final static String QUERY_PATH_KEY = "appContents";
    private static final long serialVersionUID = -3208708561983034222L;
    // uid | distributed source | group by
    public static final long identifier = 137439478272L;

    public static final QueryField<AppContentsData> UID_QK =
        new QueryField.IdentifyingQueryField<AppContentsData>("uid", NodeIdentifier.UNIQUEID, 1);

    public static final QueryField<AppContentsData> GROUP_BY_QK =
        new QueryField.IdentifyingQueryField<AppContentsData>("groupBy", NodeIdentifier.GROUP_BY_NAME, 1);

    
    public static Map<String, QueryField> queryKeys =
        new HashMap<String, QueryField>();

    /**
     * Kept sorted so inLastDiscovery can binary-search it; it is replaced as a whole, never edited
     * in place, and each reader copies the reference into a local once so a concurrent replacement
     * cannot switch arrays mid-method. Null until set or read from a new enough stream.
     */
    private volatile long[] lastDiscoveryResults;
    /**
     * Millisecond wall-clock times set by the record methods below; they stay zero until recorded,
     * or when read from a stream older than version 10.
     */
    public volatile long lastFullDiscoveryStartedTime;
    public volatile long lastFullDiscoveryFinishedTime;
    public volatile long lastPartialDiscoveryStartedTime;
    public volatile long lastPartialDiscoveryFinishedTime;

    static {
        queryKeys.put("uid", UID_QK);
        queryKeys.put("source", new QueryField.IdentifyingQueryField<AppContentsData>("source", NodeIdentifier.DISTRIBUTED_SOURCE, 0));
        queryKeys.put("groupBy", GROUP_BY_QK);
    }

    public AppContentsData(String groupBy, String uid, DistributedNodeData distributedSource) {
        // Name parts in order group-by, distributed source, uid; the source part is null when no
        // distributed source is given.
        super(identifier, new String[] {groupBy, 
                (distributedSource != null) ? distributedSource.getDistributedSource() : null, 
                        uid});
    }

    public AppContentsData(IWritable.DataIn input) throws IOException {
        super(input);
        // Must mirror write(): version 9 streams carry only the discovery array, version 10 and
        // later also the four timestamps, and older ones leave the array null and the times zero.
        if (version > 8) {
	        lastDiscoveryResults = WritableReader.readLongArray(input);
	        if (version >= 10) {
		        lastFullDiscoveryStartedTime = input.readLong();
		        lastFullDiscoveryFinishedTime = input.readLong();
		        lastPartialDiscoveryStartedTime = input.readLong();
		        lastPartialDiscoveryFinishedTime = input.readLong();
	        }
        }
    }

    public AppContentsData(IQueryPathElement element) {
        super(element);
    }

    public Map<String, QueryField> getQueryKeyMap() {
        return queryKeys;
    }

    public void write(IWritable.DataOut output) throws IOException {
        super.write(output);
        // These release checks line up with the constructor's version checks, so a release-9
        // target gets the array but not the timestamps.
        if (output.getTargetRelease() >= 9) {
	        WritableReader.writeLongArray(output, lastDiscoveryResults);
	        if (output.getTargetRelease() >= 10) {
		        output.writeLong(lastFullDiscoveryStartedTime, "lastFullDiscoveryStartedTime");
		        output.writeLong(lastFullDiscoveryFinishedTime, "lastFullDiscoveryFinishedTime ");
		        output.writeLong(lastPartialDiscoveryStartedTime, "lastPartialDiscoveryStartedTime");
		        output.writeLong(lastPartialDiscoveryFinishedTime, "lastPartialDiscoveryFinishedTime");
	        }
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    public boolean checkChildrenForData() {
        return false;
    }
    
    public String getName() {
        // For a uid of "abc" this gives "appContents-abc"; a missing uid gives "appContents-null".
        return "appContents-" + nodeIdentifier.getValue(NodeIdentifier.UNIQUEID);
    }
    
    public void writeXML(HierarchicalStreamWriter writer) {
        writeIdentifyingFields(writer);
        writeGlobalNiiFields(writer);
    }

    public long getIdentifier() {
        return identifier;
    }

    public String getDistributedSource() {
        return nodeIdentifier.getValue(NodeIdentifier.DISTRIBUTED_SOURCE);
    }

    public String getQueryPathKey() {
        return QUERY_PATH_KEY;
    }

    @Override
    protected boolean copyOrReplaceInfo(INodeData data, boolean clear, boolean compareIdentifiers) {
        boolean changed = super.copyOrReplaceInfo(data, clear, compareIdentifiers);
        // Only another AppContentsData can be merged in; anything else throws
        // IllegalArgumentException.
        if (!(data instanceof AppContentsData)) {
            throw new IllegalArgumentException("supplied data is of a different type: " + data.describe());
        }
        AppContentsData other = (AppContentsData)data;        
        
		// Arrays are compared by content, and on a difference the other node's array is shared by
		// reference, not copied.
		if (!Arrays.equals(lastDiscoveryResults, other.lastDiscoveryResults)) {
			changed = true;
			lastDiscoveryResults = other.lastDiscoveryResults;
		}
		// Any differing timestamp marks a change, and all four are then taken from the other node
		// whether or not they differed.
		changed |= (
				(lastFullDiscoveryStartedTime != other.lastFullDiscoveryStartedTime)
				|| (lastFullDiscoveryFinishedTime != other.lastFullDiscoveryFinishedTime)
			    || (lastPartialDiscoveryStartedTime != other.lastPartialDiscoveryStartedTime)
			    || (lastPartialDiscoveryFinishedTime != other.lastPartialDiscoveryFinishedTime));
        lastFullDiscoveryStartedTime = other.lastFullDiscoveryStartedTime;
        lastFullDiscoveryFinishedTime = other.lastFullDiscoveryFinishedTime;
        lastPartialDiscoveryStartedTime = other.lastPartialDiscoveryStartedTime;
        lastPartialDiscoveryFinishedTime = other.lastPartialDiscoveryFinishedTime;
        return changed;
    }
    
    public IQueryPathElement createQueryPathElement() {
		return super.createQueryPathElement();
	}
	
	public String getUID() {
		return nodeIdentifier.getValue(NodeIdentifier.UNIQUEID);
	}

    public long getNodeDataType() {
        return APP_CONTENTS_TYPE;
    }

    @SuppressWarnings("deprecation")
    public static AppContentsData createUTData() {
        // Builds an instance with an empty group-by, a fixed uid and no distributed source.
        return new AppContentsData("", "ut_appcontentsdata", null);
    }
    
    public int getServerCacheRecordType(){
		return SERVER_CHILD_SUMMARY_RECORD;
	}

    public boolean isMetaCapable(){
    	return true;
    }

	public long[] getUserAddedPathKeys() {
		return getPathKeys(USERADD_VALUE);
	}
	
	public long[] getUserDeletedPathKeys() {
		return getPathKeys(USERDEL_VALUE);
	}

	/**
	 * Scans the info map for the unspecified path key, returning keys that carry the prefix with
	 * their values turned into strings; entries with a null value are left out.
	 */
	public Map<String, String> getInfoKeysStartingWith(String prefix) {
		HashMap<String, String> results = new HashMap<String, String>();
		Map<String, Object> niiMap = getPathedInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY_STRING, false);
		for (Map.Entry<String, Object> me : niiMap.entrySet()) {
			String key = me.getKey();
			if (key != null && key.startsWith(prefix)) {
				Object o = me.getValue();
				if (o != null) {
					results.put(key, String.valueOf(o));
				}
			}
		}
		return results;
	}
	
	/**
	 * For example {pk_7=add, pk_x=add, pk_9=del} with "add" logs a warning for pk_x and returns
	 * [7]; result order follows map iteration, not numeric order.
	 */
	private long[] getPathKeys(String value) {
		Map<String, Object> niiMap = getPathedInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY_STRING, false);
		LongArrayList contentArray = new LongArrayList();
		for (Map.Entry<String, Object> me : niiMap.entrySet()) {
			String key = me.getKey();
			if (key == null || !key.startsWith(PK_NII_PREFIX)) continue;
			if (value.equals(me.getValue())) {
				String pkString = key.substring(PK_NII_PREFIX.length(), key.length());
                try {
                    long pk = Long.parseLong(pkString);
                    contentArray.add(pk);
                } catch (NumberFormatException nfe) {
                    Loggers.METADATA.warning("AppContents: Ignoring poorly formatted " +
                                      "path-key ('" + key + "') on " + this); 
                }
			}
		}
        // Trimming makes the backing array exactly as long as the list, so elements() can be
        // returned directly.
        contentArray.trimToSize();
		return contentArray.elements();
	}

    public long[] getLastDiscoveryAsLongArray() {
        long[] ldr = lastDiscoveryResults;
        // Returns a copy so callers cannot disturb the shared sorted array, and an empty array
        // rather than null.
        return (ldr == null) ? new long[0] : ldr.clone();
    }
   
    public boolean inLastDiscovery(long pk) {
    	long[] ldr = lastDiscoveryResults;
    	if (ldr == null) {
    		return false;
    	}
    	// Relies on the array being sorted, as setLastDiscovery guarantees.
    	return (Arrays.binarySearch(ldr, pk) >= 0);
	}
    
    public HashSet<Long> getLastDiscovery() {
        HashSet<Long> lastDiscovery = new HashSet<Long>();
        long[] lastDiscoveryLongs = lastDiscoveryResults;
        if( lastDiscoveryLongs != null ) {
            for( int i = 0; i < lastDiscoveryLongs.length; i++ ) {
                lastDiscovery.add(lastDiscoveryLongs[i]);
            }
        }
        return lastDiscovery;
    }
    
    /**
     * The array is built and sorted before the single assignment, so readers never see a partly
     * filled or unsorted array; a null element in the set throws on unboxing, and an empty set
     * stores an empty array.
     */
    public void setLastDiscovery(HashSet<Long> lastDiscovery) {
        long[] lastDiscoveryLongs = new long[lastDiscovery.size()];
        int i = 0;
        for( Long l : lastDiscovery ) {
            lastDiscoveryLongs[i++] = l.longValue();
        }
        Arrays.sort(lastDiscoveryLongs);
        lastDiscoveryResults = lastDiscoveryLongs;
    }

    public final static String SLIST_SEP = "\u007f";

    /**
     * Removes the first occurrence of uidCSL as a plain substring: removeFromCSL("a,bc,d", "bc,")
     * gives "a,d". Null or empty input comes back unchanged, and an empty uidCSL matches at 0 and
     * removes nothing.
     */
    public static String removeFromCSL( String discoveredAppsCSL, String uidCSL ) {
        if( ( discoveredAppsCSL == null ) || ( discoveredAppsCSL.length() == 0 ) )
            return discoveredAppsCSL;
        int startIdx = discoveredAppsCSL.indexOf( uidCSL );
        if( startIdx >= 0 ) {
            return discoveredAppsCSL.substring(0, startIdx)
                + discoveredAppsCSL.substring(startIdx + uidCSL.length(), 
                        discoveredAppsCSL.length());
        }
        return discoveredAppsCSL;
    }
    
    /**
     * Stamps the start time of a full or partial discovery; recordThatDiscoveryFinished stamps the
     * matching end.
     */
    public void recordThatDiscoveryStarted(boolean isCompleteDiscovery) {
        if (isCompleteDiscovery) {
            lastFullDiscoveryStartedTime = System.currentTimeMillis();
        } else {
            lastPartialDiscoveryStartedTime = System.currentTimeMillis();
        }
    }
    
    public void recordThatDiscoveryFinished(boolean isCompleteDiscovery) {
        if (isCompleteDiscovery) {
            lastFullDiscoveryFinishedTime = System.currentTimeMillis();
        } else {
            lastPartialDiscoveryFinishedTime = System.currentTimeMillis();
        }
    }
    
    /**
     * Shared template instance that adds no identifying query properties and allows inspection of
     * its info keys.
     */
    public static final AppContentsData META =
        new AppContentsData("", "", null) {
            protected void getIdentifyingQueryProperties(Properties p) { }
            protected boolean allowInspectionOfNII() { return true; }
        };
        
    public void wipeAllNiiKeys() {
        // Clears the map returned for the unspecified path key in place, and does nothing when it
        // is null.
        Map<String, Object> niiMap = getPathedInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY_STRING, false);
        if (niiMap != null) {
            niiMap.clear();
        }
    }
}
