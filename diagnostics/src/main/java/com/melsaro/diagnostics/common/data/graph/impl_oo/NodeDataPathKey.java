/*
 * Identifies an entity by the list of node data on its path from the top of the tree down to the
 * entity itself, leaving out BucketData entries as the path is built. An optional list of path
 * keys, one long per path element, can be attached with setPathKeys and travels with the key
 * through binary and JSON output, but equality and the hash use the node data list only. The hash
 * is cached in a field, so each constructor and setter that changes the list calls updateHashCode
 * afterwards. getParent and the setParentPath methods derive related keys by trimming the path or
 * putting a parent path in front of it.
 */
package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.JsonSerialization;
import com.melsaro.diagnostics.common.data.graph.node.BucketData;
import com.melsaro.diagnostics.common.data.graph.node.DistributedNodeData;
import com.melsaro.diagnostics.common.data.graph.node.NIIKey;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.util.json.JsonUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class NodeDataPathKey implements EntityKey {
	private static final long serialVersionUID = 7429282640452132421L;
	
    /**
     * Cached hash of nodeDataPath; it goes stale if the list is changed without updateHashCode,
     * for example through the list returned by getActualNodeDataPath.
     */
    private int hashCode;
	private ArrayList<INodeData> nodeDataPath;
    /**
     * Parallel to nodeDataPath when set, so entry i belongs to path element i; null means the key
     * has no path keys.
     */
    private ArrayList<Long> pathKeys;

	public NodeDataPathKey(INodeData nodeData) {
        nodeDataPath = new ArrayList<INodeData>(1);
        // A bucket is left out, so a key built from a bucket alone has an empty path.
        if (!(nodeData instanceof BucketData)) {
            nodeDataPath.add(nodeData);
        }
		updateHashCode();
	}

    public NodeDataPathKey(ArrayList<INode> nodes) {
        nodeDataPath = new ArrayList<INodeData>(nodes.size());
        for (INode<?> node : nodes) {
            if (!(node.getData() instanceof BucketData)) {
                nodeDataPath.add(node.getData());
            }
        }
        updateHashCode();
    }
    
	public NodeDataPathKey(List<INodeData> nodeData) {
        nodeDataPath = new ArrayList<INodeData>(nodeData.size());
        for (INodeData nodeDatum : nodeData) {
            if (!(nodeDatum instanceof BucketData)) {
                nodeDataPath.add(nodeDatum);
            }
        }
        updateHashCode();
	}
	
	public NodeDataPathKey(List<INodeData> nodeData, int upto) {
        nodeDataPath = new ArrayList<INodeData>(upto);
        // i counts every element inspected, bucket or not, so upto limits how far the input is
        // read rather than how many entries are kept; for [A, bucket, C, D] with upto 3 the path
        // is [A, C].
        int i = 0;
        for (INodeData nodeDatum : nodeData) {
            i++;
            if (!(nodeDatum instanceof BucketData)) {
                nodeDataPath.add(nodeDatum);
            }
            if (i >= upto) {
            	break;
            }
        }
        updateHashCode();
	}
	
    public NodeDataPathKey(ArrayList<INode> parentNodes, INode node) {
        // The delegated constructor already hashes the parent path; the hash is recomputed after
        // the node is appended.
        this(parentNodes);
        if (!(node.getData() instanceof BucketData)) {
        	nodeDataPath.add(node.getData());
        }
        updateHashCode();
    }

    public void setParentPath(ArrayList<INode> parentPath) {
        // Only a key that still holds at most the entity itself is re-rooted; longer paths are
        // left untouched. An empty path fails here with IndexOutOfBoundsException.
        if (nodeDataPath.size() <= 1) {
            INodeData data = nodeDataPath.get(nodeDataPath.size() - 1);
            nodeDataPath.clear();
            for (INode<?> node : parentPath) {
                if (!(node.getData() instanceof BucketData)) {
                    nodeDataPath.add(node.getData());
                }
            }
            if (!(data instanceof BucketData)) {
                nodeDataPath.add(data);
            }
        }
		updateHashCode();
    }

    public void setParentPath(List<INodeData> pathToParent) {
        if (nodeDataPath.size() <= 1) {
            INodeData data = nodeDataPath.get(nodeDataPath.size() - 1);
            nodeDataPath.clear();
            // Unlike the INode overload, the parent list is added as given without dropping
            // buckets, and the hash is recomputed only when the path changed.
            nodeDataPath.addAll(pathToParent);
            if (!(data instanceof BucketData)) {
                nodeDataPath.add(data);
            }
            updateHashCode();
        }
    }
    
    public NodeDataPathKey(IWritable.DataIn input) throws IOException {
        byte version = input.readAndCheckVersion(this);
        // Only stream version 16 is accepted; anything else is rejected with IOException.
        if (version != 16) {
            throw new IOException("unable to read old versions of NodeDataPathKey");
        }
        // Layout: a flag for path keys, the element count, then for each element its node data
        // followed by a long path key when the flag is set.
        boolean hasPathKeys = input.readBoolean();
        int count = input.readInt();
        nodeDataPath = new ArrayList<INodeData>(count);
        pathKeys = (hasPathKeys)?new ArrayList<Long>(count):null;
        for (int i = 0; i < count; i++) {
            INodeData data = (INodeData) WritableReader.read(input, null);
			nodeDataPath.add(data);
            if (hasPathKeys) {
                pathKeys.add(input.readLong());
            }
		}
        updateHashCode();
	}
    
    public Class<?> getWritableClass() {
    	return this.getClass();
    }
    
    public void write(IWritable.DataOut output) throws IOException {
    	output.writeCycloneVersion(1);
        Iterator<Long> pkIter;
        // The flag is written before the count so the reader knows whether a long follows each
        // node data.
        if (null != pathKeys) {
            pkIter = pathKeys.iterator();
            output.writeBoolean(true,  "hasPathKeys");
        } else {
            pkIter = null;
            output.writeBoolean(false,  "hasPathKeys");
        }
    	output.writeInt(nodeDataPath.size(), "nodeDataPathSize");
    	for (INodeData data : nodeDataPath) {
    		// The output's tokenizer writes each node data when one is present; otherwise
    		// WritableReader does.
    		if (null != output.getTokenizer()) {
                output.getTokenizer().write(output, data, "nodeDataPath");
            } else {
                WritableReader.write(output, data, "nodeDataPath");
            }
            // Path keys are interleaved, one after each node data; setPathKeys guarantees both
            // lists have the same length.
            if (null != pkIter) {
                output.writeLong(pkIter.next().longValue(), "pathkey");
            }
        }
    }

    /**
     * Writes information from Data Path to JSON
     * 1. Source of the data - the nearest distributed node from the end of the path, if any
     * 2. Path to that data, one JSON object per node
     * 3. The remaining fields of each node, and its path key if present.
     */
    public void writeJson(Writer output, JsonSerialization.Context context) throws IOException {
        String distSource = getDistributedSource();
        if (distSource != null) {
            output.write(JsonUtil.getJsonNameValuePair("source", distSource));
            output.write(",");
        }
        output.write("\"path\""); //path
        output.write(":");
        output.write("[");
        boolean first = true;
		for (int idx =0 ; idx < nodeDataPath.size(); idx++) {
 			if (!first) {
				output.write(",");
			}
			INodeData data = nodeDataPath.get(idx);
			output.write("{");
			data.writeJson(output, context);
			
			Set<String> allKeys = null;
			// Without path keys each node's keys are looked up with 0; otherwise with that node's
			// own path key.
			if (pathKeys == null) {
				allKeys = data.getAllKeys(0);
			} else {
				allKeys = data.getAllKeys(pathKeys.get(idx));
			}
			
			// keys is a HashSet, so the order of fields in the output is unspecified.
			final Set<String> keys = new HashSet<String>();
			//Skip identifying properties and bookkeeping keys
			Properties idQueryProps = data.getIdentifyingQueryProperties();
			for (String key : allKeys) {
				if (!idQueryProps.containsKey(key) &&
					!key.endsWith(":defaultDisplayName") &&
					!key.endsWith(":displayName") &&
					!key.endsWith(":last_modified") &&
					!key.endsWith(":revision") &&
					key.indexOf(":why_") <= -1) {
					keys.add(key);
				}
			}
			if (keys.size() > 0) {
				output.write(",");
				output.write("\"");
				output.write("fields"); //fields
				output.write("\"");
				output.write(":");
				output.write("{");
				boolean firstField = true;
				for (String key : keys) {
					String value = null;
					try {
						// A key whose lookup throws IllegalStateException, or yields null or an
						// empty string, is left out, so a fields object can end up empty.
						value = data.getValueForKey(key);
					} catch (IllegalStateException ise) {
						//silently ignore
					}
					if (value != null && value.length() > 0) {
                        if (key.endsWith(":build_info")) {
                            //Special marshalling for build info
                            Map<String, String> map = NIIKey.stringToInfoMap(value);
                            // A build info value that parses to null or an empty map is dropped
                            // entirely rather than written as a plain string.
                            if (map != null && !map.isEmpty()) {
                                if (!firstField) {
                                    output.write(",");
                                }
                                output.write(JsonUtil.getJsonName(key));
                                //List info
                                boolean firstEntry = true;
                                output.write("{");
                                for (Map.Entry<String, String> entry : map.entrySet()) {
                                    if (!firstEntry) {
                                        output.write(",");
                                    }
                                    output.write(JsonUtil.getJsonNameValuePair(entry.getKey(), entry.getValue()));
                                    firstEntry = false;
                                }
                                output.write("}");
                                firstField = false;
                            }
                        } else {
                            if (!firstField) {
                                output.write(",");
                            }
                            //generic approach
                            output.write(JsonUtil.getJsonNameValuePair(key, value));
                            firstField = false;
                        }						
					}
				}
				output.write("}");
			}
			// pk carries the node's path key as a string, after any fields.
			if (pathKeys != null) {
				output.write(",");
				output.write(JsonUtil.getJsonNameValuePair("pk", pathKeys.get(idx).toString()));
			}
			output.write("}");
			first = false;
		}
        output.write("]");
	}

    private Object readResolve() {
        // Recomputes the cached hash after Java deserialization whenever the field holds 0.
        if (0 == hashCode) {
            updateHashCode();
        }
        return this;
	
    }
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof NodeDataPathKey)) {
			return false;
		}

		final NodeDataPathKey nodeDataPathKey = (NodeDataPathKey) o;

		// Path keys are not compared, so keys differing only in path keys are equal, which matches
		// the cached hash.
		if (nodeDataPath != null ? !nodeDataPath.equals(nodeDataPathKey.nodeDataPath) : nodeDataPathKey.nodeDataPath != null) {
			return false;
		}

		return true;
	}

    public int hashCode() {
    	return hashCode;
    }
    
    private void updateHashCode() {
    	hashCode = nodeDataPath.hashCode();
    }

	public INodeData getFirst() {
		if (!nodeDataPath.isEmpty()) {
			return nodeDataPath.get(0);
		}
		return null;
	}
	public INodeData getLast() {
		if (!nodeDataPath.isEmpty()) {
			return nodeDataPath.get(nodeDataPath.size() - 1);
		}
		return null;
	}

    public int getSize() {
        return nodeDataPath.size();
    }

	public ArrayList<INodeData> getNodeDataPath() {
		// Returns a copy; changing it affects neither this key nor its hash.
		return new ArrayList<INodeData>(nodeDataPath);
	}
    
    // returns the internal list without copying it
    public ArrayList<INodeData> getActualNodeDataPath()
    {
        return nodeDataPath;
    }


    public String toString() {
        // Every element is followed by the separator, so a path [A, B] prints as "A / B / ".
        StringBuffer representation = new StringBuffer();
        if (null != nodeDataPath) {
            for (INodeData nodeData : nodeDataPath) {
                representation.append(nodeData.toString());
                representation.append(" / ");
            }
        } else {
            representation.append("<unknown>");
        }
        return representation.toString();
    }
    
    /**
     * Unsupported operation exception if there are no pathKeys.
     */
    public long getPathKey() {
        if (null == pathKeys) {
            throw new UnsupportedOperationException();
        }
        // The last entry belongs to the entity itself, the final element of the path.
        return pathKeys.get(pathKeys.size() - 1);
    }
    // returns the internal path key list without copying it
    public ArrayList<Long> getActualPathKeys()
    {
        return pathKeys;
    }
    
    /** 
     * Create and return a NodeDataPathKey representing the parent of this key.
     */
    public EntityKey getParent() {
        ArrayList<INodeData> dataPath = getNodeDataPath();
        // Drops the entity's own node; an empty path fails here with IndexOutOfBoundsException.
        dataPath.remove(dataPath.size() - 1);
        NodeDataPathKey ret = new NodeDataPathKey(dataPath);
        //Set pathkeys
        if (null != pathKeys && pathKeys.size() > 0) {
            ArrayList<Long> parentPathKeys = new ArrayList<Long>(pathKeys);
            parentPathKeys.remove(parentPathKeys.size() - 1);
            ret.setPathKeys(parentPathKeys);
        }
        return ret;
    }

    /**
     * Gets a copy of the pathkeys list, or null if not available.
     */
    public ArrayList<Long> getPathKeys() {
        if (pathKeys == null) {
            return null;
        }
    	return new ArrayList<Long>(pathKeys);
    }
    
    /**
     * @param pathKeys
     * @throws IllegalArgumentException if list size mismatch with pathdata.
     */
    public void setPathKeys(ArrayList<Long> pathKeys) {
        // Null clears the path keys; the given list itself is stored, not a copy.
        if (null != pathKeys && pathKeys.size() != nodeDataPath.size()) {
            throw new IllegalArgumentException();
        }
        this.pathKeys = pathKeys;
    }

        /**
         * Distributed source of the data for the path, taken from the last
         * distributed node in the path.
         */

    public String getDistributedSource() {
        if (nodeDataPath == null) {
            return null;
        }
        // Scans from the end, so the distributed node nearest the entity wins.
        for (int i = nodeDataPath.size() - 1; i >= 0; i--) {
            if (nodeDataPath.get(i) instanceof DistributedNodeData) {
                return ((DistributedNodeData)nodeDataPath.get(i)).getDistributedSource();
            }
        }
        return null;
    }


}
