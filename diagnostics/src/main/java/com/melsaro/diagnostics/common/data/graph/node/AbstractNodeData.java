package com.melsaro.diagnostics.common.data.graph.node;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentReaderHashMap;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.data.graph.JsonSerialization;
import com.melsaro.diagnostics.common.data.graph.query.QueryPathElement;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeDataFactory;
import com.melsaro.diagnostics.common.io.NodeIdentifier;
import com.melsaro.diagnostics.common.util.json.JsonUtil;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Abstract class for {@link INodeData} implementations to extend. It provides
 * for all of the base data identification and query requirements for
 * implementations to have.
 * <p>
 * An <code>AbstractNodeData</code> has a few basic attributes to it.
 * <OL>
 * <LI>Identifier: This is a quad word which must be truly unique for this type
 * of node data, and should be unique without regard for type. Outside of a very
 * limited set of use cases, type specific identification of the data is
 * preferred (see below for more details on how node data identifiers are
 * managed)</LI>
 * <LI>Query Keys: For an abstract graph to work, query keys should be provided.
 * While a query key may return an Identifier component, only one identifier
 * component can be returned by a given </LI>
 * </OL>
 * </p>
 */
public abstract class AbstractNodeData<T extends AbstractNodeData> implements
        INodeData {


    protected static final NIIKey[] EMPTY_NIIKEY_ARRAY = new NIIKey[0];

    private static final long serialVersionUID = 2436822292688623569L;

    /**
     * This is the charater used to separate the parts of a query key for NII
     * fields.
     */
    protected static final char FACTORY_KEY_SEP = ':';

    private static final int INITIAL_NII_SIZE = 5;

    /**
     * The node identifier object. This is the object which is used to identify
     * this node data object uniquely. It is passed into the constructor for
     * derived classes, and must never be null.
     */
    protected final NodeIdentifier nodeIdentifier;

    /**
     * The version of this object. This is modified so that certain <code>
     * IOException</code> s are raised when object with older versions are read
     * with newer code. The version should be incremented only when there is a
     * version change to the object which keeps it from being read by earlier
     * versions of the object.
     */
    protected final byte version;

    private Map<String, Map<String, Object>> nii;

    /**
     * Constructor which is to be called via implementing constructors as super
     * from the instance.
     * 
     * @param identifier
     *            The identifier determined for this node data.
     * @param fields
     *            Any additional fields required for the node identifier
     * 
     */
    protected AbstractNodeData(long identifier, String... fields) {
        version = 16;
        nodeIdentifier = new NodeIdentifier(identifier, fields);
        // getIdentifier() is abstract and called from the constructor, so a subclass must return a
        // constant that does not depend on its own fields, which are not yet set at this point.
        if (identifier != getIdentifier()) {
            throw new IllegalArgumentException(
                    "Identifier doesn't match data's identification");
        }
        // nii stays null until the first info is set, which keeps nodes without info cheap. Every
        // reader of nii must handle null.
        nii = null;
    }

    /**
     * Builds a node data with the passed in node identifier.
     * 
     * @param nid
     *            a non-<code>null</code> node identifier object.
     * @throws NullPointerException
     *             If the given node identifier is <code>null</code>.
     */
    protected AbstractNodeData(NodeIdentifier nid) {
        version = 16;
        nodeIdentifier = nid;
        if (nodeIdentifier.getIdentifier() != getIdentifier()) {
            throw new IllegalArgumentException(
                    "Identifier doesn't match data's identification");
        }
    }

    /**
     * Equality requires the exact same runtime class plus equal identifiers, so a subclass
     * instance never equals its parent-type instance even when the identifiers match.
     */
    public boolean nodeIdentifiersEquals(INodeData o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }

        if (getClass().equals(o.getClass())) {
            return nodeIdentifier.equals(o.getNodeIdentifier());
        } else {
            return false;
        }
    }


    /**
     * Constructor that reads the data from an input stream and fills itself in
     * with the data and the proper identifier. Assumes the data was written
     * with the proper call to write.
     * 
     * @param input
     *            The <code>IWritable.DataIn</code> to read from. Cannot be
     *            <code>null</code>.
     * @throws NullPointerException
     *             If the input stream is <code>null</code>.
     * @throws IOException
     *             If there is an error reading from the input stream.
     * 
     */
    public AbstractNodeData(IWritable.DataIn input) throws IOException {
        this(input, false);
    }

    /**
     * Constructor that reads the data from an input stream and fills itself in
     * with the data and the proper identifier. Assumes the data was written
     * with the proper call to write. A parameter is passed in that indicates if
     * the node identifier contained in the data should be "interned". Interning
     * prevents duplicate node identifiers from being created on "reads" from the
     * DataIn object.
     * 
     * @param input
     *            The <code>IWritable.DataIn</code> to read from. Cannot be
     *            <code>null</code>.
     * @throws NullPointerException
     *             If the input stream is <code>null</code>.
     * @throws IOException
     *             If there is an error reading from the input stream.
     * 
     */
    public AbstractNodeData(IWritable.DataIn input, boolean internNodeIdentifier)
            throws IOException {
        // Stream layout is the version, then the identifier fields, then (for version 7 and later)
        // a series of path key blocks. Each block is a series of name/value string pairs ended by
        // a null name, and the list of blocks is ended by a null path key. This must mirror
        // write() exactly.
        this.version = input.readAndCheckVersion(this);
        nodeIdentifier = new NodeIdentifier(getIdentifier(), input,
                internNodeIdentifier);

        // Nii is optional.
        if (this.version >= 7) {
            // the holds the KEYS of the info map
            for (String pathKey = input.readAnyString(); null != pathKey; pathKey = input
                    .readAnyString()) {
                // the inner map for the NII maps. e.g. 8:{url:..., etc}
                Map<String, Object> pathedInfo = null;
                // this is the INNER MAP values. e.g. what is under 8:
                for (String name = input.readAnyString(); null != name; name = input
                        .readAnyString()) {
                    // A value is read for every name even when it is null, so the stream stays
                    // aligned. Null values are dropped, and an inner map is only created once the
                    // first non-null value appears, so empty path keys are never stored.
                    String value = input.readAnyString();
                    if (null != value) {
                        if (null == pathedInfo) {
                            pathedInfo = getPathedInfo(pathKey, true);
                        }
                        // Only names listed for interning get their values interned, which saves
                        // memory on values that repeat; other values are kept as read. Names are
                        // always interned.
                        if (NIIKey.NIIInternValues.keys.contains(name)) {
                            pathedInfo.put(name.intern(), value.intern());
                        } else {
                            pathedInfo.put(name.intern(), value);
                        }
                    }
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public Class getWritableClass() {
        return this.getClass();
    }

    /**
     * Writes the byte version to the output stream, then the node identifier in
     * exactly the same format as it is read in by DataIn. This method should be
     * completely overriden and the node type byte written first if data is to
     * be written that is for specific classes. If this method or any of its
     * overrides are altered, the proper releases flags should be checked and
     * handled to ensure older Cyclones recieve proper data.
     * 
     * @param output
     *            <code>IWritable</code> implementing DataOut to write to.
     * @throws IOException
     *             If there is an error writing the data or the object to the
     *             output stream.
     */
    public void write(IWritable.DataOut output) throws IOException {
        output.writeCycloneVersion(getCycloneVersion());
        nodeIdentifier.write(output);

        // make NII optional
        if (output.getTargetRelease() >= 7) {
            // The outer null string is written whether or not any info exists or NII is allowed,
            // so the reader's path key loop always terminates. When shouldWriteNII is false, only
            // that terminator is written.
            if (null != nii) {
                output.writeElementStart("info");
                if (output.shouldWriteNII(this)) {
                    for (Map.Entry<String, Map<String, Object>> pkEntry : nii
                            .entrySet()) {
                        output.writeElementStart("pathedInfo");
                        output.writeAnyString(pkEntry.getKey(), "pathkey");
                        for (Map.Entry<String, Object> nvEntry : pkEntry
                                .getValue().entrySet()) {
                            output.writeElementStart("entry");
                            output.writeAnyString(nvEntry.getKey(), "key");
                            // this is probably the most common case
                            Object value = nvEntry.getValue();
                            // Only String values survive serialization. Any other value becomes
                            // null here and is dropped on read, so non-string info never
                            // round-trips.
                            if (value instanceof String) {
                                output.writeAnyString((String) value, "value");
                            } else {
                                // non-string values are written as null.
                                output.writeAnyString(null, "value");
                            }
                            output.writeElementEnd("entry");
                        }
                        output.writeElementEnd("pathedInfo");
                        // if no value, write a null string.
                        if (!output.toXML()) {
                            output.writeAnyString(null, "sentinel");
                        }
                    }
                }
                output.writeElementEnd("info");
            }
            // if no map, write a null string.
            if (!output.toXML()) {
                output.writeAnyString( null, "sentinel" );
            }
        }
    }

    /**
     * Writes this data in a JSON format to the writer given.
     * 
     * @param output
     *            A non-<code>null</code> writer to write this data to.
     * @throws IOException
     *             If there is an error raised by the writer when the data is
     *             written.
     * @throws NullPointerException
     *             If the given writer is <code>null</code>.
     */
    public void writeJson(Writer output, JsonSerialization.Context context)
            throws IOException {
    	output.write(JsonUtil.getJsonNameValuePair("query-key", getQueryPathKey()));
    	output.write(",");
        output.write(JsonUtil.getJsonNameValuePair("displayName", getDisplayName()));
        output.write(",");
        output.write(JsonUtil.getJsonNameValuePair("lk", getLocalKey()));
        // write the node id info
        output.write(",");
        output.write("\"id\"");
        output.write(":");
        output.write("{");
        Properties idQueryProps = getIdentifyingQueryProperties();
        Set<Map.Entry<Object, Object>> entries = idQueryProps.entrySet();
        boolean firstId = true;
        
        for (Map.Entry<Object, Object> entry : entries) {
        	String key = (String) entry.getKey();
        	String value = (String) entry.getValue();
        	if (!firstId ) {
        		output.write(",");
        	}
            output.write(JsonUtil.getJsonNameValuePair(key, value));
            
            firstId = false;
        }

        // end the json output
        output.write("}");
    }


    /**
     * The raw map type is reused for both the outer path key map and the inner name/value maps;
     * reads need no lock. The initial capacity is small because most nodes carry few entries.
     */
    private Map createNIIMap() {
        return new ConcurrentReaderHashMap(INITIAL_NII_SIZE);
    }


    /**
     * Gets or creates (for create) the map of information for the path key
     * given.
     * 
     * @param pathKey
     *            the path key whose info map is to be returned.
     * @param create
     *            true for map will be created, false for null will be returned
     * 
     * @return The map of for the path key given.
     */
    protected Map<String, Object> getPathedInfo(String pathKey, boolean create) {
        if (null == nii) {
            if (!create) {
                return null;
            }
            nii = createNIIMap();
        }
        Map<String, Object> pathedInfo = nii.get(pathKey);
        if (create && null == pathedInfo) {
            pathedInfo = createNIIMap();
            nii.put(pathKey, pathedInfo);
        }
        return pathedInfo;
    }

    /**
     * Returns a Set of info keys for a specific pathKey
     */
    public Set<String> getNIIKeys(String pathKey) {
        if (null != nii) {
            Map<String, Object> pathedInfo = nii.get(pathKey);
            if (null != pathedInfo) {
                return pathedInfo.keySet();
            }
        }
        return null;
    }

    /**
     * @return the keys for all existing nii maps.
     */
    public String[] getInfoPathKeys() {
        if (null != nii) {
            return nii.keySet().toArray(new String[nii.size()]);
        } else {
            return new String[0];
        }
    }


    /**
     * Returns the number of info elements, for all pathKeys, in this data
     * 
     * @return the info count
     */
    public long getInfoCount() {
        long counter = 0;
        if (nii != null) {
            for (Map.Entry<String, Map<String, Object>> pkEntry : nii.entrySet()) {
                counter += pkEntry.getValue().size();
            }
        }
        return counter;
    }

    /**
     * INTENDED FOR TEST CODE ONLY !<br>
     * Constructs an abstract data set based on the query path given. This
     * object is then set to have the identification that is given in the query
     * path element.
     * 
     * @param element
     *            The <code>IQueryPathElement</code> to set the data's
     *            identification with. Cannot be <code>null</code>.
     */
    public AbstractNodeData(IQueryPathElement element) {
        version = 16;
        String[] fields = new String[NodeIdentifier.getNumBits(getIdentifier())];
        Map<String, NodeDataFieldMatcher> fieldMatchers = element
                .getFieldMatchers();
        for (String queryFieldKey : fieldMatchers.keySet()) {
            QueryField queryField = getQueryKeyMap().get(queryFieldKey);
            if (queryField != null
                    && queryField instanceof QueryField.IdentifyingQueryField) {
                NodeDataFieldMatcher matcher = fieldMatchers.get(queryFieldKey);
                if (matcher.getMatchType() == NodeDataFieldMatcher.Type.equals) {
                    // Maps the field's identifier bit to its position among the set bits of
                    // getIdentifier(), which sizes the fields array.
                    int id = NodeIdentifier
                            .getIndexFromId(getIdentifier(),
                                    ((QueryField.IdentifyingQueryField) queryField)
                                            .getIdentifierBit());
                    fields[id] = matcher.getValueToMatch();
                }
            }
        }
        nodeIdentifier = new NodeIdentifier(getIdentifier(), fields);
    }

    /**
     * Returns the cyclone version - used to dispatch NodeIO methods. Defaults
     * to 1 for backwards compatibility.
     * 
     * @return data version id
     */
    protected byte getCycloneVersion() {
        return 1;
    }

    /**
     * Constructs a query path element for this node data which can be used in a
     * query.
     * 
     * @return The <code>IQueryPathElement</code> that represents the identity
     *         of this node data. Never returns <code>null</code>.
     */
    public IQueryPathElement createQueryPathElement() {
        Properties props = getIdentifyingQueryProperties();
        String[] fields = new String[props.size()];
        NodeDataFieldMatcher[] matches = new NodeDataFieldMatcher[props.size()];
        int i = 0;
        for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            QueryField qf = getQueryKeyMap().get(name);
            // we checks for null when we populate the Properties so now it is
            // guaranteed non-null
            String val = props.getProperty(name);
            fields[i] = name;
            matches[i] = new NodeDataFieldMatcher(qf, val,
                    NodeDataFieldMatcher.Type.equals);
            i++;
        }
        return new QueryPathElement(getQueryPathKey(), fields, matches,
                IQueryPathElement.Type.EQUALITY);
    }


    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        return nodeIdentifiersEquals((INodeData) o);
    }


    /**
     * Returns the consistent hash code representing this data.
     * 
     * @return the consistent int hash code for this data.
     */
    @Override
    public final int hashCode() {
        return nodeIdentifier.hashCode();
    }


    /**
     * Returns the consistent long hash code representing this data.
     * 
     * @return the consistent long hash code for this data.
     */
    public final long longHashCode() {
        return nodeIdentifier.longHashCode();
    }


    /**
     * Gets an object with the native identifier fields of this node data.
     * 
     * @return The identifier object for this data.
     */
    public final NodeIdentifier getNodeIdentifier() {
        return nodeIdentifier;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melsaro.diagnostics.common.io.INodeData#getLocalKey()
     */
    public String getLocalKey() {
        return getNodeIdentifier().getLocalKey();
    }
    
    /**
     * Interns the root data into a node data factory. NodeData objects that
     * overrides getFactoryKey and does not override this method, should
     * override getFactoryKey. If this does not happen, then the factory key will
     * not get set for this data. If the factory is <code>null</code>, then this
     * data simply returns itself.
     * 
     * @return the interned data. Can be the same object.
     * @param factory
     *            the factory used to interned the returned data. If factory
     *            parameter is <code>null</code>, then the returned value will
     *            be the same as the current object.
     */
    @SuppressWarnings("unchecked")
    public final T intern(NodeDataFactory factory) {
        T ret;
        if (factory != null) {
            ret = (T) factory.intern(this);
            if (null == ret) {
                ret = (T) NodeDataFactory.Impl.intern(factory, this);
            }
        } else {
            ret = (T) this;
        }
        return ret;
    }


    /**
     * This returns the key that this node should intern on. Events and some
     * older style custom nodes require special keys that include more than just
     * the <code>NodeIdentifier</code> portion of the node. This default returns
     * the node identifier value. Note that if you override this you MUST
     * override <code>equals</code> and <code>hashCode</code> to be
     * consistant.
     * 
     * @return The interning key for this data, which is correlated with the
     *         contents of the data object. Never returns <code>null</code>.
     */
    public Object getFactoryKey() {
        return nodeIdentifier;
    }


    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return getName();
    }

    /**
     * The default display name. The display name will always default to this
     * value if it is not overriden. This is by default identical to
     * <code>getName()</code>. Classes should override the
     * <code>getName()</code> method instead of this one in most cases.
     * 
     * @return The name for this object. Can be any arbitrary text value,
     *         although it is recommended that the value is not longer that 255
     *         characters. <code>null</code>.
     */
    public String getDefaultDisplayName() {
        return getName();
    }


    /**
     * Gets the consistent, printable display name for this data. This is mostly
     * used for bubbles and bubble related items, like model names. This is
     * retrieved directly from the NII, using key 'alias' but you can set it
     * directly, using 'displayName'. If this is not set, the default name is
     * returned instead.
     * 
     * @return The name to use to display this data item, as a user.
     */
    public final String getDisplayName() {
        String ret = getInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY_STRING,
                NIIKey.alias.toString());

        if (null == ret) {
            ret = getDefaultDisplayName();
        }

        return ret;
    }


    /*
     * (non-Javadoc)
     * 
     * @see com.melsaro.diagnostics.common.io.INodeData#getAggregationKey()
     */
    public INodeData getAggregationKey() {
        return this;
    }

    /*
     * @see com.melsaro.diagnostics.common.io.INodeData#getValueForKey(java.lang.String)
     */
    public final String getValueForKey(String key) {
        if (key.equals("displayName")) {
            return getDisplayName();
        }
        // else we run through the query keys to see if they match
        Map<String, QueryField> queryMap = getQueryKeyMap();

        QueryField queryField = queryMap.get(key);
        if (queryField == null) {
            // This is most likely a key for an arbitrary map
            String ret = getInfoForKey(key);
            if (null == ret && !INodeData.Helper.isInfoKey(key)) {
                throw new IllegalArgumentException("Unknown or unhandled key '"
                        + key + "' for data: " + getClass().getName());
            }

            return ret;
        }
        // Query fields are always read at index 0 here.
        return queryField.getValue(this, 0);
    }

    private String getInfoForKey(String key) {
        String ret = null;
        ParsedInfoKey parsedKey = ParsedInfoKey.parse(key);
        if (null != parsedKey) {
            ret = getInfo(parsedKey.pathKey, parsedKey.key);
        }

        return ret;
    }

    /**
     * Retrieves the NII data value as a string from the info value. If the
     * object stored by nii was not a string, a toString() call is done on it.
     */
    public String getInfo(String pathKey, String key) {
        Object value = getInfoValue(pathKey, key);
        // Strings are returned as they are; other stored objects go through toString, and null
        // stays null.
        if (null == value || value instanceof String) {
            return (String) value;
        } else {
            return value.toString();
        }
    }


    public String getInfo(long pathKey, NIIKey key) {
        return getInfo(Long.toString(pathKey), key.toString());
    }

    public String getInfo(long pathKey, String key) {
        return getInfo(Long.toString(pathKey), key);
    }


    /**
     * Retrieves the NII data value as a string from the info value. If the
     * object stored by nii was not a string, a toString() call is done on it.
     */
    public String getInfo(String pathKey, NIIKey key) {
        return getInfo(pathKey, key.toString());
    }


    /**
     * 
     * @see com.melsaro.diagnostics.common.io.INodeData#getInfo(java.lang.String)
     */
    public Map<String, String> getInfo(String key) {
        Map<String, String> map = new HashMap<String, String>();

        if (null != nii) {
            for (Map.Entry<String, Map<String, Object>> entry : nii.entrySet()) {
                Object value = entry.getValue().get(key);
                if (null != value) {
                    map.put(entry.getKey(), value.toString());
                }
            }
        }

        return map;

    }
    
    public HashMap<String, String> getInfoMap(long pathKey, NIIKey key) {
        return getInfoMap(Long.toString(pathKey), key.toString());
    }
    
    public HashMap<String, String> getInfoMap(String pathKey, NIIKey key) {
        return getInfoMap(pathKey, key.toString());
    }

    /**
     * The map created first is discarded; the result is whatever stringToInfoMap returns for the
     * stored string, which may be null.
     */
    public HashMap<String, String> getInfoMap(String pathKey, String key) {
        HashMap<String, String> map = new HashMap<String, String>();
        String value = getInfo(pathKey, key);
        map = (HashMap<String, String>) NIIKey.stringToInfoMap(value);
        return map;
    }
        
    public Map<String, String> getInfo(NIIKey key) {
        return getInfo(key.toString());
    }

    /**
     * Returns last modified time. The return value is a date object that
     * represents last modified date. Returns a null if not set, or if update
     * exception occurs. You can always test for null.
     * 
     * @return the date object representing the last modified time of this node
     * 
     */
    public Date getLastModified(long pathKey) {
        String s = getInfo(pathKey, NIIKey.last_modified);
        if (s != null) {
            try {
                long ms = Long.parseLong(s);
                return new Date(ms);
            } catch (NumberFormatException e) {
                return null;
            }
        } else {
            return null;
        }
    }
    
    /**
     * Sets a key on a node only if the current value has not been set
     */
    public boolean setNiiIfNotSet(long pathKey, NIIKey key, String defaultValue) {
        String current = getInfo(pathKey + "", key);
        if (current == null || current.length() == 0) {
            setInfo(pathKey, key, defaultValue);
            return true;
        }
        return false;
    }
    
    /**
     * Path key 0 reads the global info. Unlike getInfo, this reads only the exact path key, with no
     * fallback to global info and no unset value, and casts the stored object to String.
     */
    public String getAppCSL(long pathKey) {
        if (null == nii) {
            return null;
        }
        // get the info map for this pathKey
        Map<String, Object> pathedInfo = nii.get(pathKey + "");
        if (null == pathedInfo) {
            return null;
        }
        Object o = pathedInfo.get(NIIKey.apps.toString());
        if (o == null) {
            return null;
        }
        return (String) o;
    }
    
    
    /**
     * Retrieves the value associated with the key of the info for the path key
     * specified. If no mapping exists for the specified value, the "default"
     * value (0) mapping will be used. If this does not contain a value for the
     * key, the unset value of the key is returned.
     * 
     * @param pathKey
     *            The key used to identify the subset of data within the
     *            information cache that this request is associated with. Cannot
     *            be <code>null</code>.
     * @param key
     *            The key value to look up in the info map for. Cannot be
     *            <code>null</code>.
     * 
     * @throws NullPointerException
     *             if either parameter are <code>null</code>
     * 
     * @return This retrieves the value associated with the key given. Can return
     *         <code>null</code> if the value is not defined.
     */
    public Object getInfoValue(String pathKey, String key) {
        Object ret = null;
        Map<String, Object> pathedInfo = getPathedInfo(pathKey, false);
        if (null != pathedInfo) {
            ret = pathedInfo.get(key);
        }
        // check to see if there is a value set as a pathKey of zero. This way
        // values set at the global area always show up.
        if (null == ret
                && !NodeDataFactory.UNSPECIFIED_PATH_KEY_STRING.equals(pathKey)) {
            pathedInfo = getPathedInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY_STRING,
                    false);
            if (null != pathedInfo) {
                ret = pathedInfo.get(key);
            }
        }

        if (null == ret) {
            // no value allowed for this key, if it allows it. ret just stays
            // null in that case.
            NIIKey keyObj = NIIKey.get(key);
            ret = keyObj.getUnsetValue(this, pathKey);
        }

        return ret;
    }


    /*
     * @see com.melsaro.diagnostics.common.io.INodeData#isInfoGlobal(java.lang.String)
     */
    public boolean isInfoGlobal(String key) {
        boolean ret = true;
        ParsedInfoKey parsedKey = ParsedInfoKey.parse(key);
        if (null != parsedKey) {
            if (NodeDataFactory.UNSPECIFIED_PATH_KEY != Long.parseLong(parsedKey.pathKey)) {
                Map<String, Object> pathedMap = getPathedInfo(parsedKey.pathKey,
                        false);
                if (null != pathedMap) {
                    ret = !pathedMap.containsKey(parsedKey.key);
                }
            }
        }

        return ret;

    }

    /**
     * Retrieves the short name for this node data object. This is a single word
     * name that can be used for display purposes. Note that this name should
     * not be used as the actual primary display name. To get what you want
     * displayed in a Bubble, use the <code>getDisplayName()</code> method.
     * 
     * 
     * @return A name for this data item.
     */
    abstract public String getName();


    /*
     * @see com.melsaro.diagnostics.common.io.INodeData#getDisplayKeys(long)
     */
    public final Set getDisplayKeys(long pathKey) {
        Map<String, String> infoKeys = new HashMap<String, String>();
        for (Map.Entry<String, QueryField> field : getQueryKeyMap().entrySet()) {
            if (field.getValue().isDisplayable()) {
                infoKeys.put(field.getKey(), field.getKey());
            }
        }
        addInfoKeys(infoKeys, pathKey);

        Set<String> ret = new HashSet<String>();
        ret.addAll(infoKeys.values());
        return ret;

    }

    private void addInfoKeys(Map<String, String> infoKeys, long pathKey) {
        // Info keys are exposed only for distributed data that has a source. Otherwise only the
        // default display name key is listed.
        if (allowInspectionOfNII()) {
            // niiKey - always allow, always display if param
            for (NIIKey key : NIIKey.values()) {
                if (key.addToAllKeySets ) { 
                    infoKeys.put(key.toString(),
                            INodeData.Helper.createInfoQueryKey(pathKey,
                                    key.toString()));
                } 
            }

            for (NIIKey key : getTypeSpecificNIIKeys()) {
            	infoKeys.put(key.toString(), INodeData.Helper
                        .createInfoQueryKey(pathKey, key.toString()));
            }

            // global keys first, then the path specific ones override them
            addInfoKeys(NodeDataFactory.UNSPECIFIED_PATH_KEY, infoKeys);

            if (NodeDataFactory.UNSPECIFIED_PATH_KEY != pathKey) {
                addInfoKeys(pathKey, infoKeys);
            }
        } else {
            infoKeys.put(NIIKey.defaultDisplayName.toString(),
                    NIIKey.defaultDisplayName.getKey(pathKey));
        }
    }

    /**
     * Requires NII support, a DistributedNodeData subtype, and a non-null distributed source.
     */
    protected boolean allowInspectionOfNII() {
        return supportsNII()
                && (this instanceof DistributedNodeData)
                && null != (((DistributedNodeData) this).getDistributedSource());
    }

    /**
     * Returns an array of the NIIKeys that the node data wants to include in
     * the nodeData's info keys. Overriding and adding NIIKeys to the array that
     * is returned does not get an overriding class out of trying to return
     * explicitly known keys in getAllKeys and getDisplayKeys. Do not return
     * <code>null</code>.
     * 
     * @return A non-<code>null</code> array of type specific NIIKeys.
     */
    protected NIIKey[] getTypeSpecificNIIKeys() {
    	return EMPTY_NIIKEY_ARRAY;
    }
    
    private void addInfoKeys(long pathKey, Map<String, String> keys) {
        Map<String, Object> pathedInfo = getPathedInfo(
                Long.toString(pathKey), false);
        if (null != pathedInfo) {

            for (String key : pathedInfo.keySet()) {
                keys.put(key, INodeData.Helper.createInfoQueryKey(pathKey, key));
            }
        }
    }

    public Set<String> getAllKeys(long pathKey) {
        Map<String, String> infoKeys = new HashMap<String, String>();
        for (String key : getQueryKeyMap().keySet()) {
            infoKeys.put(key, key);
        }
        addInfoKeys(infoKeys, pathKey);
        Set<String> ret = new HashSet<String>();
        ret.addAll(infoKeys.values());
        return ret;
    }

    /**
     * Returns a copy of the properties of identifying query keys with values.
     * The default implementation returns all values that are identified, with
     * <code>null</code> values stored as empty strings.
     * <p>
     * This method works in conjunction with {@link #getAllKeys(long)} and
     * {@link #getValueForKey(String)}. Properties that are returned by the
     * properties returned here should have keys returned by {@link #getAllKeys(long)} and
     * return non-null values returned via <code>getValueForKey</code>. If the
     * implementation breaks this, the behavior of {@link #createQueryPathElement()} will be
     * undefined.
     * 
     * @return the non-<code>null</code> properties of the values that identify
     *         this node and can be used for identifying queries.
     */
    public final Properties getIdentifyingQueryProperties() {
        // An anonymous Properties stores null values as "", so callers never see missing values
        // for identifying fields. The object returned is a new one on each call.
        Properties properties = new Properties() {
            public Object setProperty(String key, String value) {
                if (null == value) {
                    value = "";
                }
                return super.setProperty(key, value);
            }
        };
        getIdentifyingQueryProperties(properties);
        return properties;
    }
    
    /**
	 * Fills the given Properties object with all of the identifying
	 * properties for this data. This must be overriden here to add any fields that
	 * are used to identify this node data uniquely, if they are not already
	 * defined. The default here adds all required fields to the properties
	 * object.
     * 
     * @param properties
     *            The Properties object to fill in with all of the identifying
     *            key values for this node data. Cannot be <code>null</code>.
	 */
    protected void getIdentifyingQueryProperties(Properties properties) {
        Map<String, QueryField> queryMap = getQueryKeyMap();
        for (QueryField queryField : queryMap.values()) {
            if (queryField.isRequiredForEquality()) {
                addQueryFieldToProperties(queryField, properties);
            }
        }
    }

    /**
	 * Adds a particular query field to the given properties object. This recognizes
	 * any changes behaviors of the inheriting object.
	 * 
	 * @param queryField
	 *            The query field to add to this set. Cannot be <code>null</code>.
	 * @param properties
	 *            The properties object to add the field to. Cannot be
	 *            <code>null</code>.
	 */
    protected void addQueryFieldToProperties(QueryField queryField,
            Properties properties) {
        String fieldName = queryField.getFieldName();
        String fieldValue = getValueForKey(fieldName);
        properties.setProperty(fieldName, fieldValue);
    }


    /*
     * (non-Javadoc)
     * 
     * @see com.melsaro.diagnostics.common.io.INodeData#isEventNode()
     */
    public boolean isEventNode() {
        return false;
    }


    /**
     * By default, no children should be examined for data.
     */
    public boolean checkChildrenForData() {
        return false;
    }

    /**
     * By default, aggregate only if the given data is equal to this data
     */
    public boolean canAggregate(INodeData data) {
        return equals(data);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melsaro.diagnostics.common.io.INodeData#writeXML(com.thoughtworks
     * .xstream.io.HierarchicalStreamWriter)
     */
    public void writeXML(HierarchicalStreamWriter writer) {
        if (null != getName()) {
            writer.startNode("name");
            writer.setValue(getName());
            writer.endNode();
        }
        if (null != getDisplayName()) {
            writer.startNode("displayName");
            writer.setValue(getDisplayName());
            writer.endNode();
        }
    }

    /**
     * Writes the identifying fields (i,e., the
     * {@link #getIdentifyingQueryProperties}) as an attribute set for the given writer. 
     * Intended for use in {@link #writeXML}  implementations. Writer 
     * must be positioned at the correct element.
     * @param writer a non-null writer positioned at the correct element
     */
    protected void writeIdentifyingFields(HierarchicalStreamWriter writer) {
        Properties props = getIdentifyingQueryProperties();
        for (Object key : props.keySet()) {
            writer.addAttribute(String.valueOf(key), String.valueOf(props.get(key)));
        }


    }
    /**
     * Writes all global NII fields as an attribute set to the writer. 
     * Should be called inside {@link #writeXML} implementations where global NII is needed.
     * @param writer HierarchicalStreamWriter -- must be positioned at the correct element
     */
    protected void writeGlobalNiiFields(HierarchicalStreamWriter writer) {
        // Writes only path key 0 entries, with every value turned into a string through
        // String.valueOf.
        Map<String, Object> pathedInfo = getPathedInfo( Long.toString(0), false);
        if (null == pathedInfo) {
            return;
        }
        for ( Map.Entry<String,Object> me : pathedInfo.entrySet())
        {
            if ( null != me.getKey() ){
                writer.addAttribute(me.getKey(), String.valueOf(me.getValue()));
            }
        }
    }

    public void setInfo(long pathKey, String name, String value) {
        setInfoValue(pathKey, name, value);
    }


    public void setInfo(long pathKey, NIIKey name, String value) {
        setInfoValue(pathKey, name.toString(), value);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melsaro.diagnostics.common.io.INodeData#setInfoValue(long,
     *      java.lang.String, java.lang.Object)
     */
    public void setInfoValue(long pathKey, String name, Object value) {
        if (!supportsNII()) {
            throw new UnsupportedOperationException(
                    "NII is not supported on this data.");
        }

        // displayName is stored under the alias key
        if (name.equals(NIIKey.displayName.toString())) {
            name = NIIKey.alias.toString();
        }
        if (NodeDataFactory.UNSPECIFIED_PATH_KEY != pathKey) {
            // check to see if the niiKey that we are setting on is
            // only supports global info.
            NIIKey niiKey = NIIKey.get(name);
            // Keys marked global-only may only be set with path key 0.
            if (niiKey.onlyGlobal) {
                throw new IllegalArgumentException(
                        "trying to set non-global NII for a key that only "
                        + "supports global values");
            }
        }
        String pathKeyString = Long.toString(pathKey);
        // A null value means removal. An inner map is created only when there is something to
        // store, and it is dropped once empty, so empty path keys do not linger and hasInfoEntries
        // stays accurate.
        Map<String, Object> pathedInfo = getPathedInfo(pathKeyString,
                null != value);
        if (null != value) {
            pathedInfo.put(name, value);
        } else if (null != pathedInfo) {
            pathedInfo.remove(name);
            if (pathedInfo.size() == 0) {
                nii.remove(pathKeyString);
            }
        }
    }
    
    public void setInfoMap(long pathKey, String name, HashMap<String, String> value) {
        setInfoMapValue(pathKey, name, value);
    }
    
    public void setInfoMap(long pathKey, NIIKey name,
            HashMap<String, String> value) {
        setInfoMapValue(pathKey, name.toString(), value);
    }
    
    public void setInfoMapValue(long pathKey, String name, HashMap<String, String> map) {
        setInfo(pathKey, name, NIIKey.infoMapToString(map));
    }

    /**
     * 
     * @see com.melsaro.diagnostics.common.io.INodeData#hasInfoEntries()
     */
    public boolean hasInfoEntries() {
        return null != nii && nii.size() > 0;
    }

    /**
     * Replaces all current info keys & data on a node with keys & data from
     * another node. Any keys not in the new node will be removed from this
     * node.
     * 
     * @return true if data changes; false if no modification occurred.
     * 
     */
    public boolean replaceInfo(INodeData data) {
        return copyOrReplaceInfo(data, true, true);
    }

    public boolean copyInfo(INodeData data) {
        return copyOrReplaceInfo(data, false, false);
    }

    protected boolean copyOrReplaceInfo(INodeData data, boolean clear,
            boolean compareIdentifiers) {
        // basically verify that data is an inherting of AbstractNodeData
        // or something close... Compare NodeIdentifiers
        if (!(data instanceof AbstractNodeData)) {
            throw new UnsupportedOperationException(
                    "unable to copy info from different base data type");
        }

        // Replace mode requires the same concrete class and an equal node identifier. A plain copy
        // accepts any AbstractNodeData.
        if (compareIdentifiers && !nodeIdentifiersEquals(data)) {
            throw new IllegalArgumentException(
                    "the data to copy info from must have node identifier equality with this one");
        }

        AbstractNodeData toCopy = (AbstractNodeData) data;
        boolean infoChanged = false;
        // if the maps are exactly the same object there is nothing to copy
        if (nii != toCopy.nii) {
            // A source with no info clears this object only in replace mode. A plain copy leaves
            // the existing info untouched.
            if (null == toCopy.nii) {
                if (clear) {
                    nii = null;
                    infoChanged = true;
                }
            } else {
                boolean change = false;

                // always copy the map if different, do not share with the one
                // from
                // the other object
                if (null == nii) {
                    // The map is always rebuilt locally and filled entry by entry, so this object
                    // never shares an inner map with the source.
                    nii = createNIIMap();
                }

                // when replacing, clear the map if the path keys differ - it
                // is easier than doing a diff operation
                if (clear && !nii.keySet().equals(toCopy.nii.keySet())) {
                    nii.clear();
                    change = true;
                }

                for (Iterator iterator = toCopy.nii.entrySet().iterator(); iterator
                        .hasNext();) {
                    // Replace mode: a changed path key set or differing inner key sets clear the
                    // target map before copying; after the first change every later inner map is
                    // cleared too, so the result mirrors the source exactly.
                    Map.Entry<String, Map<String, Object>> fromSet = (Map.Entry<String, Map<String, Object>>) iterator
                            .next();
                    Map<String, Object> toValue = getPathedInfo(fromSet
                            .getKey(), true);
                    if (clear
                            && (change || !toValue.keySet().equals(
                                    fromSet.getValue().keySet()))) {
                        toValue.clear();
                        change = true;
                    }
                    for (Map.Entry<String, Object> fromValue : fromSet
                            .getValue().entrySet()) {
                        Object newValue = fromValue.getValue();
                        Object oldValue = toValue.put(fromValue.getKey(),
                                newValue);
                        // Values are never null in these maps, since setInfoValue removes on null
                        // and the stream reader skips null values, so newValue.equals is safe
                        // here. A changed value marks the copy as a change even when the keys
                        // matched.
                        if (!change && !newValue.equals(oldValue)) {
                            change = true;
                        }
                    }
                }
                infoChanged = change;
            }
        }
        return infoChanged;
    }

    /**
     * 
     * @see com.melsaro.diagnostics.common.io.INodeData#copyInfo(com.melsaro.diagnostics.common.io.INodeData,
     *      long, java.lang.String)
     */
    public boolean copyInfo(INodeData from, long pathKey, String key) {
        if (!(from instanceof AbstractNodeData)) {
            throw new UnsupportedOperationException(
                    "unable to copy info from different base data type");
        }
        boolean infoChanged = false;
        String s = from.getInfo(Long.toString(pathKey), key);
        if (s != null) {
            setInfo(pathKey, key, s);
            infoChanged = true;
        }
        return infoChanged;
    }

    /**
     * Since infoMap is private, copying infoMaps from one node to another is not trivial
     * With this method, you can do that
     * @param from
     * @param fromPathKey
     * @param toPathKey
     */
    public void copyPathedInfo(AbstractNodeData<T> from, String fromPathKey, String toPathKey) {
        if (from == this) {
            // same reference, don't need to do anything
            return;
        }
        if (!supportsNII()) {
            return;
        }
        if (from == null) {
            return;
        }
        Map<String, Object> fromPathedInfoMap = from.getPathedInfo(fromPathKey, false);
        if (fromPathedInfoMap != null) {
            Map<String, Object> toPathedInfoMap = getPathedInfo(toPathKey, true);
            toPathedInfoMap.putAll(fromPathedInfoMap);
        }
    }


    /**
     * Constructs and returns a map with the query keys as the keys and the
     * returned value as the values. Any key which is not returned here but is
     * expected to be available by calling code must be explicitly returned by
     * {@link #getAllKeys(long)}.
     * 
     * @return the non-<code>null</code> map of keys.
     */
    abstract public Map<String, QueryField> getQueryKeyMap();

    /**
     * Retrieves the identifier for this data object. This is fully accounted in
     * the {@link NodeIdentifier} value returned from
     * <code>getNodeIdentifier()</code>; however, the actual returned value
     * can be arbitrary. The key thing to know is the combination of the value
     * returned here and the values found in <code>getNodeIdentifier()</code>
     * must be unique to the other data objects being populated to the graph.
     * <p>
     * Implementations <b>MUST </b> override this and they <b>MUST </b> override
     * it to return the same value each and every time this is called.
     * 
     * @return The identifier for this data object.
     */
    abstract public long getIdentifier();

    public boolean supportsNII() {
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melsaro.diagnostics.common.io.INodeData#canAddToCompositeApp()
     */
    public boolean canAddToCompositeApp() {
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melsaro.diagnostics.common.io.INodeData#describe()
     */
    public String describe() {

        StringBuffer sb = new StringBuffer();
        IQueryPathElement qpe = createQueryPathElement();
        qpe.buildQueryPath(sb);
        // remove the initial slash
        if (sb.charAt(0) == '/') {
            sb.deleteCharAt(0);
        }
        // remove trailing [] if both characters are present
        int len = sb.length();
        if (len > 2 && sb.charAt(len - 1) == ']' && sb.charAt(len - 2) == '[') {
            sb.deleteCharAt(len - 1);
            sb.deleteCharAt(len - 2);
        }
        return sb.toString();
    }

    /**
     * Gets the applications for this node data object, if there are any.
     * 
     * @param data
     *            the node data to get the info from that is assocated with
     *            applications. If data is not an instance of
     *            <code>AbstractNodeData</code> then the return value is always
     *            <code>null</code>.
     * @param pathKey
     *            A global or session specific path key. 0 (zero) means global.
     * 
     * @return The list of identifiers for the applications that this node is
     *         associated with. If the node does not have a an association, then
     *         a <code>null</code> will be returned (instead of zero length
     *         array).
     */
    static public String[] getApplicationUids(INodeData data, long pathKey) {
        String apps = (data instanceof AbstractNodeData) ? ((AbstractNodeData) data)
                .getAppCSL(pathKey)
                : null;
        if (null != apps) {
            List<String> uids = new ArrayList<String>();
            StringTokenizer tok = new StringTokenizer(apps, ",");
            while (tok.hasMoreTokens()) {
                String app = tok.nextToken();
                if (!"".equals(app)) {
                    uids.add(app);
                }
            }
            return uids.toArray(new String[uids.size()]);
        } else {
            return null;
        }
    }

    private static class ParsedInfoKey {
        private String pathKey = null;


        private String key = null;

        private ParsedInfoKey(String pathKey, String infoKey) {
            this.pathKey = pathKey;
            this.key = infoKey;
        }


        /**
         * Expects at least three colon-separated tokens: a prefix, the path key and the info key.
         * Extra tokens are ignored, and empty tokens collapse under StringTokenizer. Anything
         * shorter, or a key that is not an info key, returns null.
         */
        static ParsedInfoKey parse(String key) {
            ParsedInfoKey ret = null;

            if (INodeData.Helper.isInfoKey(key)) {
                StringTokenizer tokenizer = new StringTokenizer(key, ":");
                if (tokenizer.hasMoreTokens()) {
                    tokenizer.nextToken();
                    if (tokenizer.hasMoreTokens()) {
                        String pathKey = tokenizer.nextToken();
                        if (tokenizer.hasMoreTokens()) {
                            String infoKey = tokenizer.nextToken();
                            ret = new ParsedInfoKey(pathKey, infoKey);
                        }
                    }
                }
            }
            return ret;
        }
    }

    /**
     * Reads the global revision. A value that is not a number throws NumberFormatException.
     */
    public int getRevision() {
        int ret = 0;

        String revision = getInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY_STRING,
                NIIKey.revision.toString());
        if (null != revision) {
            ret = Integer.parseInt(revision);
        }
        return ret;
    }

    /**
     * Read and write are separate steps, so concurrent increments may lose updates.
     */
    public void incrementRevision() {
        int revision = getRevision();

        String version = Integer.toString(revision + 1);
        setInfoValue(0, NIIKey.revision.toString(), version);
    }


    /*
     * (non-Javadoc)
     * 
     * @see
     * com.melsaro.diagnostics.common.io.INodeData#getStatusNodeType
     * ()
     */
    public int getStatusNodeType() {
        return NO_STATUS_NODE;
    }

    public int getServerCacheRecordType() {
        return SERVER_UNKNOWN_RECORD;
    }

    // all trend fields
    public int getTrendFields(INodeData parentNodeData) {
        return 511;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.melsaro.diagnostics.common.io.INodeData#isMetaCapable()
     */
    public boolean isMetaCapable() {
        return false;
    }

    public boolean shouldHaveLatencyNode() {
        return false;
    }
    
    public boolean isUserVisible() {
    	return true;
    }
}
