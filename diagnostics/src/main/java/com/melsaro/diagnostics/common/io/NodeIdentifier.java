package com.melsaro.diagnostics.common.io;

import com.melsaro.diagnostics.common.data.graph.JsonSerialization;
import com.melsaro.diagnostics.common.util.FNVHash;
import com.melsaro.diagnostics.common.util.json.JsonUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Writer;

/**
 * A set of named string fields keyed by a bitmask; values are stored in ascending bit order, one
 * per set bit.
 */
public class NodeIdentifier implements IWritable, JsonSerialization {
	private static final long serialVersionUID = -878399366070962682L;
	public static final long WELL_KNOWN_UNIQUE_STATIC_NAME = 0x00000001;
	public static final long CLASS_NAME = 0x00000002;
	public static final long METHOD_NAME = 0x00000004;
	public static final long LAYER_NAME = 0x00000008;
	public static final long PROBE_NAME = 0x00000010;
	public static final long PROBE_TYPE = 0x00000020;
	public static final long HOST_NAME = 0x00000040;
	public static final long METRIC_NAME = 0x00000080;
	public static final long FRAGMENT_NAME = 0x00000100;
	public static final long GROUP_BY_NAME = 0x00000200;
	public static final long TRANSACTION_NAME = 0x00000400;
	public static final long PROBE_GROUP_NAME = 0x00000800;
	public static final long LAYER_TYPE = 0x00001000;
	public static final long ARGUMENT = 0x00002000;
	public static final long DO_NOT_USE1 = 0x00004000;
	public static final long VU_PROFILE_NAME = 0x00008000;
	public static final long FRAGMENT_ARGS = 0x00010000;
	public static final long TYPE = 0x00020000;
	public static final long TYPE_ID = 0x00040000;
	public static final long DISTRIBUTED_SOURCE = 0x00080000;
	public static final long PLATFORM = 0x00100000;
	public static final long SYSTEM_GROUP = 0x00200000;
	public static final long METRIC_UNITS = 0x00400000;
	public static final long METRIC_COLLECTOR = 0x00800000;
	public static final long METRIC_CATEGORY = 0x01000000;
	public static final long WEB_SERVICE_NAME = 0x02000000;
	public static final long WEB_SERVICE_OPERATION = 0x04000000;
	public static final long TARGET_NAME = 0x08000000;
	public static final long TARGET_TYPE = 0x10000000;
	public static final long RUN_ID = 0x20000000;
	public static final long APPLICATION_NAME = 0x40000000;
	public static final long ENDPOINT_ID = 0x80000000L;
	public static final long WEB_SERVICE_NAMESPACE = 0x100000000L;
	public static final long DIRECTION = 0x200000000L;
	public static final long WEB_SERVICE_PORT = 0x400000000L;
	public static final long LINE_NUMBER = 0x800000000L;
	public static final long TRANSACTION_INSTANCE = 0x1000000000L;
	public static final long UNIQUEID = 0x2000000000L;
	public static final long MQ_CHANNEL_NAME = 0x4000000000L;
	public static final long MQ_QUEUE_NAME = 0x8000000000L;
	public static final long PORTLET_NAME = 0x10000000000L;
	public static final long RESOURCE_NAME = 0x20000000000L;
	public static final long COLLECTION_NAME = 0x40000000000L;
	public static final long SERVICE_NAME = 0x80000000000L;
	public static final long SERVICE_DIRECTION = 0x100000000000L;
	public static final long MONITOR_NAME = 0x200000000000L;
	public static final long SECONDARY_KEY = 0x400000000000L;
    public static final long BTP_START_FRAGMENT_IDS = 0x800000000000L;
    public static final long BIZTXN_ID = 0x1000000000000L;
    public static final long FRAGMENT_ARC_DIRECTION = 0x2000000000000L;
    public static final long TECH_TARGET = 0x4000000000000L;
    public static final long LEAK_STACK_TRACE = 0x8000000000000L;
    public static final long VMWARE_DATA_CENTER_NAME = 0x10000000000000L;
    public static final long VMWARE_GUEST_DATA = 0x20000000000000L;
    public static final long MQ_TOPIC_NAME = 0x40000000000000L;
    public static final long CLIENT_URI = 0x80000000000000L;

    /**
     * These share the SECONDARY_KEY bit, so they cannot appear separately in one identifier.
     */
    public static final long GROUP_NAME = SECONDARY_KEY;
    public static final long FRAGMENT_URI = SECONDARY_KEY;
    //*** see EXTENSIBILITY_BIT below before adding to the end

	public static final int MAX_BIT_SET = 56;

    public static class WellKnownNames {
        public static final String INDEXDATA_SQL = "sql";
        public static final String INDEXDATA_PORTLET = "portlets";
        public static final String INDEXDATA_TRENDED = "trended_method";
        public static final String INDEXDATA_APPS = "apps";
        public static final String INDEXDATA_MQ_QUEUE_INDEX = "queues";
        public static final String INDEXDATA_MQ_CHANNEL_INDEX = "channels";
        public static final String INDEXDATA_MQ_TOPIC_INDEX = "topics";
        public static final String INDEXDATA_COLLECTION_INDEX = "collections";
        public static final String INDEXDATA_CODE_RESOURCE_INDEX = "code_resources";
        public static final String INDEXDATA_COLLECTION_LEAK_INDEX = "collection_leaks";
        public static final String INDEXDATA_ROLLUP_ARC = "rollup_arc";
        public static final String INDEXDATA_ROLLUP_FRAGMENT = "rollup_fragment";
        public static final String INDEXDATA_SERVICE = "services";
        public static final String INDEXDATA_MONITOR = "monitors";
        public static final String INDEXDATA_BIZTXN = "biztxn";
        public static final String INDEXDATA_BIZTXN_PATH = "biztxnpath";
        public static final String INDEXDATA_BIZTXN_PROBE_PATH = "biztxnprobe";
        public static final String INDEXDATA_VMWARE_HOST = "vmwarehost";
        public static final String INDEXDATA_VMWARE_GUEST = "vmwareguest";
        public static final String INDEXDATA_GROUPING = "";
        public static final String INDEXDATA_CLIENT = "client";
        public static final String INDEXDATA_CLIENTS_BY_URL = "byUrl";
        public static final String INDEXDATA_CLIENTS_BY_BROWSER = "byBrowser";
        public static final String INDEXDATA_CLIENTS_BY_LOCATION = "byLocation";

        public static final String APPMETRICS_NAME = "appMetrics";
        public static final String SYNTHETIC_LEVEL_TRENDS = "trends";
        public static final String SYNTHETIC_LEVEL_TREES = "trees";

    }

	/**
	 * Bit 63 lies outside the MAX_BIT_SET range scanned by the index and combine loops.
	 */
	protected static final int EXTENSIBILITY_BIT = 63;

	private long symbolToken = 0;

	protected final long identifier;
	protected final String[] identifierValues;
	/**
	 * Cached hash; zero means not yet computed.
	 */
	private transient long longHash = 0;

	public NodeIdentifier (long identifier, String... identifierValues) {
		this.identifier = identifier;
		int bits = getNumBits(this.identifier);
		// The values array must hold exactly one entry per set bit, or index lookups would be
		// misaligned.
		if(identifierValues.length != bits)
			throw new IllegalArgumentException("NodeIdentifier must have all it's fields properly initialized, expecting " + bits + " fields, received " + identifierValues.length + " fields "
					                             + " on identifier " + identifier);

		// Copy so the caller's array is not shared.
		this.identifierValues = new String[bits];
		System.arraycopy(identifierValues, 0, this.identifierValues, 0, bits);
	}


	/**
	 * Creates a NodeIdentifier combining this identifier with the passed ids and values, and returns it.
	 * @param id
	 * @param identifierValues
	 * @return
	 */
	public NodeIdentifier derive(long id, String... identifierValues) {
		// Values for bits set in both identifiers are taken from the argument; identical
		// identifiers just use the new values.
		if (id != this.identifier) {
			long combinedIdentifier = id | this.identifier;
			String[] combinedValues = new String[getNumBits(combinedIdentifier)];
			combineValues(id, this.identifier, identifierValues, combinedValues);
			return new NodeIdentifier(combinedIdentifier, combinedValues);
		}
		return new NodeIdentifier(id, identifierValues);
	}

	/* We are handed in a incoming set of indentifiers and values and we have also derived an array of values
	 * from our exisiting set of ids, with the incoming set.  We now combine those arrays
	 */
	private void combineValues(long id, long thisId, String[] identifierValues, String[] combinedValues) {
		int combinedBitNum = -1;
		int newBitNum = -1;
		int thisBitNum = -1;
		// Walks bits low to high, keeping separate cursors into the incoming, existing and
		// combined arrays. Example: this 0x2, id 0x5 gives combined 0x7 with values id[0],
		// this[0], id[1].
		for (int i=0; i < MAX_BIT_SET; i++) {
			if ((((long) 0x01 << i) & thisId & id) != 0) {
				// Bit is set in both this identifier and the parameter.
				// Param wins
				combinedBitNum++;
				newBitNum++;
				thisBitNum++;
				combinedValues[combinedBitNum] =  identifierValues[newBitNum];
			} else if ((((long) 0x01 << i) & id) != 0) {
				// Bit is set only in the parameter
				combinedBitNum++;
				newBitNum++;
				combinedValues[combinedBitNum] = identifierValues[newBitNum];
			} else if ((((long) 0x01 << i) & thisId) != 0) {
				// Bit is set only in this identifier
				combinedBitNum++;
				thisBitNum++;
				combinedValues[combinedBitNum] = this.identifierValues[thisBitNum];
			} //Bit is set in neither identifier. No need to populate combinedIdentifiers.
		}

	}


	public NodeIdentifier(long id, DataIn input) throws IOException {
		this(id, input, false);
	}

	public NodeIdentifier(long id, DataIn input, boolean intern) throws IOException {
 	  	long idFromStream = input.readLong();
	 	//we want to store the larger identifier if the passed in identifier differs
		if ((id & idFromStream) != idFromStream){
	 		// In case these two identifiers are not supersets of each other.
			// Throwing an exception on downgrading sounds sane.
			throw new IllegalArgumentException("Downgrading identifiers is not supported");
		}
     	int bits = getNumBits(idFromStream);
	 	identifier = id | idFromStream;
		int thisBits = getNumBits(identifier);
	 	identifierValues = new String[thisBits];
    	String[] valuesFromStream;
 	  	if (id != idFromStream) {
 	  		//Need to combine
	 	  	valuesFromStream= new String[bits];
	 	  	for (int i = 0; i < bits; i++) {
	 	  		valuesFromStream[i] = input.readAnyString();
	 	  		if (intern && null!=valuesFromStream[i]) 
	 	  			valuesFromStream[i] = valuesFromStream[i].intern();
	 	  	}
	 	  	// Stream values win; bits only in id come from the partly filled result array, so they
	 	  	// stay null here.
	 	  	combineValues(idFromStream, identifier, valuesFromStream, identifierValues);
	 	} else {
	 	    // Same bits on both sides, so values are read straight in order.
	 	    for (int i=0; i < identifierValues.length; i++) {
	 		    identifierValues[i] = input.readAnyString();
	    		if (intern && null!=identifierValues[i]) identifierValues[i] = identifierValues[i].intern();
	 	    }
	 	}
	}


	public Class getWritableClass() {
		return getClass();
	}

	/**
	 * Final so the written layout matches what the DataIn constructor reads: the bitmask, then one
	 * string per set bit.
	 */
	public final void write(DataOut output) throws IOException {
		output.writeLong(this.identifier, "identifier");
        output.writeElementStart("identifierValues");
		for (String identifierValue : identifierValues)
			output.writeAnyString(identifierValue, "string" );
        output.writeElementEnd("identifierValues");
	}

	public final void writeJson(Writer output, Context context) throws IOException {
		output.write("\"node_identifier\"");
		output.write(":");
		output.write("{");

		output.write(JsonUtil.getJsonNameValuePair("identifier", String.valueOf(identifier)));
		output.write(",");
		output.write(JsonUtil.getJsonNameValuePair("identifierValues", identifierValues));

		output.write("}");
	}

	// Population count: returns the number of bits set in i.
	public static int getNumBits(long i)  {
		i = i - ((i >>> 1) & 0x5555555555555555L);
		i = (i & 0x3333333333333333L) + ((i >>> 2) & 0x3333333333333333L);
		i = (i + (i >>> 4)) & 0x0f0f0f0f0f0f0f0fL;
		i = i + (i >>> 8);
		i = i + (i >>> 16);
		i = i + (i >>> 32);
		return (int)i & 0x7f;
	 }


	@Override
	public final boolean equals(Object other) {
       if (other == this) {
            return true;
        }

		if (other instanceof NodeIdentifier) {
			NodeIdentifier otherId = (NodeIdentifier) other;
			// Cached hashes are only trusted to prove inequality, never equality.
			if (otherId.longHash != 0 && longHash != 0 && otherId.longHash != longHash)
				return false;

			if (otherId.identifier == this.identifier) {
				int numBits = identifierValues.length;
				for (int i=0; i < numBits; i++) {
					// Null and empty values compare equal; the hash treats them by whatever
					// FNVHash does.
					String thisIdStr = identifierValues[i] == null ? "" : identifierValues[i];
					String otherIdStr = otherId.identifierValues[i] == null ? "" : otherId.identifierValues[i];
					if (!thisIdStr.equals(otherIdStr))
						return false;
				}
				return true;
			} else
				return false;
		} else
			return false;
	}

	@Override
	public final int hashCode() {
		if (longHash == 0)
			longHash = longHashCode();

		// Keeps only the low 32 bits of the 64-bit hash.
		return (((int) (longHash & ~0L)));
	}

	public long longHashCode() {
		if (longHash == 0) {
			// Hashes only the values, not the bitmask; equals still checks the bitmask.
			longHash  = FNVHash.fnv1_64(identifierValues);

			// 0 marks the hash as not yet computed, so a real hash of 0 is mapped to 1.
			if (longHash == 0)
				longHash = 1;
		}
		return longHash;
	}

	/**
	 * getValue - gets the value associated with the fieldId
	 * @param fieldId
	 * @return
	 */
	public String getValue(long fieldId) {
		int index = getIndexFromId(identifier, fieldId);
		if (index > -1)
			return identifierValues[index];
		else
			return null;
	}

	/**
	 * setValue - sets the value associated with the fieldId
	 * @param fieldId
	 * @param value
	 */
	public void setValue(long fieldId, String value) {
		int index = getIndexFromId(identifier, fieldId);
		if (index > -1) {
			identifierValues[index] = value;
			longHash = 0;
		}
	}

	/**
	 * getValueAtIndex - gets the value at the index passed in
	 * @param index
	 * @return
	 */
	public String getValueAtIndex(int index) {
		if (index > -1)
			return identifierValues[index];
		else
			return null;
	}

	/**
	 * getIndexFromId - gets the index in the identifier and values array associated with the given bitmask
	 * @param id
	 * @return
	 */
	public int getIndexFromId(long id) {
		return getIndexFromId(this.identifier, id);
	}

	/**
	 * getIndexFromId - gets the index into the values array based on the bitmask passed in
	 * @param identifier
	 * @param id
	 * @return
	 */
	public static int getIndexFromId(final long identifier, final long id) {
		int numBits = 0;

		for (int i=0; i < MAX_BIT_SET; i++) {
			if ((identifier & (long) 0x01 << i) != 0) {
              /* The bit is set in the current identifier.
                 See if it matches the bit set in the id passed in */
				if ((id & (long) 0x01 << i) != 0 ) {
					//The bit matches. Break the iteration and return the index obtained
					return numBits;
				} else {//The bit is unset in the param. So increment the index.
					numBits++;
				}
			}
		}
		return -1;
	}

	public String getLocalKey() {
        // Throws if no symbol token has been assigned.
        return String.valueOf(getLocalKeyAsLong()) +".0";
    }

    public long getLocalKeyAsLong() {
        if (0 == symbolToken)
            throw new IllegalArgumentException("Failed to create local key because the symbol token has not been assigned yet.");

        return symbolToken;
    }

    public long getSymbolToken() {
		return symbolToken;
	}

	public void setSymbolToken(long symbolToken) {
		this.symbolToken = symbolToken;
	}

	public long getIdentifier() {
		return identifier;
	}

	public String toString() {
		StringBuilder buf = new StringBuilder();
 		boolean firstTime = true;
		for (String identifierValue : identifierValues) {
			if (!firstTime)
				buf.append(", ");
			buf.append(identifierValue);
			firstTime = false;
		}
		return buf.toString();
	}


	// special provisions to make the NodeIdentifier distribution aware, which is necessary for
	// client/server communication of transaction data
	private void writeObject(ObjectOutputStream out) throws IOException {
		 if ((identifier & DISTRIBUTED_SOURCE) != 0) {
            if (out instanceof LocationAwareObjectOutputStream && getValue(DISTRIBUTED_SOURCE)==null) {
                String source = ((LocationAwareObjectOutputStream)out).getSource();
                out.defaultWriteObject();
                out.writeObject(source);
            } else {
                out.defaultWriteObject();
                out.writeObject(getValue(DISTRIBUTED_SOURCE));
            }
		  } else
		  	out.defaultWriteObject();
		 }

	 /**
	  * Must read the extra object that writeObject appends so the stream stays aligned, and it
	  * overwrites the deserialized value.
	  */
	 private void readObject(ObjectInputStream in) throws IOException,
	     ClassNotFoundException {
		 in.defaultReadObject();
		 if ((identifier & DISTRIBUTED_SOURCE) != 0) {
            String distributedSource = (String) in.readObject();
            identifierValues[getIndexFromId(DISTRIBUTED_SOURCE)] = distributedSource;
		  }
	 	}

	public void intern(long fieldId) {
		int index = getIndexFromId(identifier, fieldId);
		if (index > -1) {
            if (null==identifierValues[index]) return;
            identifierValues[index] = identifierValues[index].intern();
        }
	}
}
