/*
 * Represents a named online cache bucket as a node in the data graph. It holds only a name and has
 * no node identifiers or node info. The name drives getName, getDisplayName, the identifying query
 * properties, describe and the XML output. Most identifier, factory and NII operations throw
 * UnsupportedOperationException. Equality and hashing go by identity, so two instances with the
 * same name stay distinct in sets and maps, while matches is the name-based comparison.
 */
package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.data.graph.JsonSerialization;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeDataFactory;
import com.melsaro.diagnostics.common.io.NodeIdentifier;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.DataInput;
import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class OnlineCacheData implements BucketData<OnlineCacheData>
{

	/**
	 * Returned by getQueryPathKey as this node's path element name.
	 */
	public static final String QUERY_PATH_KEY = "bucket";
	// The 'name' of this cache instance
	private String onlineCacheName;

	/**
	 * The name may be null; getName and getDisplayName then return null and writeXML writes
	 * nothing.
	 */
	public OnlineCacheData(String onlineCacheName) {
		this.onlineCacheName = onlineCacheName;
	}
	
	public OnlineCacheData(DataInput input){}
	public Class getWritableClass() { return getClass(); }
	public void write(IWritable.DataOut output) throws IOException{}
	public void writeJson(Writer output, JsonSerialization.Context context) throws IOException{}
	/**
	 * The identity hash agrees with the identity equals below, and longHashCode just widens this
	 * int.
	 */
	public int hashCode() {return System.identityHashCode(this);}
	public long longHashCode() { return hashCode(); }
	
	public Object getFactoryKey() { throw new UnsupportedOperationException("getFactoryKey is unsupported"); }
	/**
	 * Only "name" and "displayName" are accepted, and any other key throws
	 * IllegalArgumentException; a null key throws NullPointerException at key.equals.
	 */
	public String getValueForKey(String key) {
		if (key.equals("name")) 
			return getName();
		if (key.equals("displayName"))
			return getDisplayName();
        throw new IllegalArgumentException("Unknown or unhandled key '" + key + "' for data: " + getClass().getName());
	}
	/**
	 * A new set is built on each call and pathKey is ignored, so getAllKeys returns the same two
	 * keys for every path.
	 */
	public Set<String> getDisplayKeys(long pathKey) {
		Set<String> keyset = new HashSet<String>();
		keyset.add("name");
		keyset.add("displayName");
		return keyset;
	}
	public Set<String> getAllKeys(long pathKey) {
		return getDisplayKeys(pathKey);
	}
	public final Properties getIdentifyingQueryProperties() { 
		Properties properties = new Properties();
		// Properties is a Hashtable, so a null name makes setProperty throw NullPointerException.
		properties.setProperty("name", getName());
		return properties; 
	}
	public boolean nodeIdentifiersEquals(INodeData o) {throw new UnsupportedOperationException("OnlineCacheData doesn't have nodeidentifiers "); }
    public NodeIdentifier getNodeIdentifier(){ throw new UnsupportedOperationException("getFactoryKey is unsupported");}
    public String getLocalKey(){throw new UnsupportedOperationException("getLocalKey is unsupported");}
    public void writeXML(HierarchicalStreamWriter writer){
    	// No name element is written when the name is null, leaving the writer's current node
    	// empty.
    	if (null != getName()) {
    		writer.startNode("name");
    		writer.setValue(getName());
    		writer.endNode();
    	}
    }
	@Override
	public long getNodeDataType() { return 0L; }
	@Override
	public String getName() { return onlineCacheName; }
	public String describe() {
		StringBuilder sb = new StringBuilder();
		// Example: a bucket named "x" describes itself as bucket[name='x'].
		sb.append("bucket[name='").append(onlineCacheName).append("']");
		return sb.toString();
	}
	
	public String getDisplayName() { return onlineCacheName; }
	/**
	 * The instance is its own aggregation key, and canAggregate accepts only that same instance
	 * through identity equals.
	 */
	public INodeData getAggregationKey() { return this; }
	public boolean isEventNode() { throw new UnsupportedOperationException("getFactoryKey is unsupported");	}
	public boolean checkChildrenForData() { throw new UnsupportedOperationException( "getFactoryKey is unsupported"); }
	public boolean canAggregate(INodeData data) { return equals(data); }
	
	public boolean equals(Object o) {
		return o==this;
	}
	public boolean matches(Object o) {
		if (this == o) return true;
		if (! (o instanceof OnlineCacheData)) return false;
		OnlineCacheData other = (OnlineCacheData) o;
		// A null name on this side matches any OnlineCacheData; for example, this "a" against
		// other "b" is false, this null against other "b" is true, and this "a" against other null
		// is false.
		if (onlineCacheName != null && ! onlineCacheName.equals(other.onlineCacheName))
			return false;
		return true;
	}
	public long getIdentifier() {
		throw new UnsupportedOperationException("Online cache is not persisted, and therefor has no identifiers");
	}
	public String getQueryPathKey() 
	{
		return QUERY_PATH_KEY;
	}
    public IQueryPathElement createQueryPathElement()
    {
    	throw new UnsupportedOperationException();
    }
    public void setInfo(long pathKey, String name, String value) {throw new UnsupportedOperationException("NII is not supported on this type of data");}
    public void setInfoValue(long pathKey, String name, Object value) {throw new UnsupportedOperationException("NII is not supported on this type of data");}

	public String getInfo(String pathKey, String name) {throw new UnsupportedOperationException("NII is not supported on this type of data");}	
	public Map<String,String> getInfo(String name) { throw new UnsupportedOperationException("NII is not supported on this type of data"); }
	public Object getInfoValue(String pathKey, String name) {	throw new UnsupportedOperationException("NII is not supported on this type of data");}	
	public boolean hasInfoEntries() {throw new UnsupportedOperationException("NII is not supported on this type of data");}
	public boolean replaceInfo(INodeData data) {throw new UnsupportedOperationException("NII is not supported on this type of data");}
	public boolean copyInfo(INodeData data) {throw new UnsupportedOperationException("NII is not supported on this type of data");}
    /**
     * supportsNII returns false, consistent with every NII accessor in this class throwing
     * UnsupportedOperationException.
     */
    public boolean supportsNII() {return false;}
    public boolean canAddToCompositeApp() {return false;}
    /**
     * Interning returns this instance unchanged, without using the factory.
     */
    public OnlineCacheData intern(NodeDataFactory factory) {return this;}
    public boolean isInfoGlobal(String key) {throw new UnsupportedOperationException("NII is not supported on this type of data");}
    /**
     * The revision is always 0, while incrementRevision throws.
     */
    public int getRevision() {return 0;}
    public void incrementRevision(){throw new UnsupportedOperationException("NII is not supported on this type of data");}
    public int getStatusNodeType(){return NO_STATUS_NODE;}
    public int getServerCacheRecordType(){return SERVER_UNKNOWN_RECORD;}
    public int getTrendFields(INodeData parentNodeData){return 511;}
    public boolean isMetaCapable(){return false;}
    public boolean shouldHaveLatencyNode(){return false;}
    public boolean isUserVisible() {return true;}
	public boolean copyInfo(INodeData from, long pathKey, String key) {
		throw new UnsupportedOperationException("NII is not supported on this type of data");
	}
}
