/*
 * Models one step of a graph query path: a query key naming a kind of node, a match type, and an
 * optional map from field name to NodeDataFieldMatcher. An element tests node data against itself
 * in matches, turns itself back into path text in buildQueryPath, and writes itself to XStream XML
 * through writeXML and the nested Converter. When the match type is EQUALITY, the constructor also
 * builds a prototype INodeData from a static factory table keyed by query key. The factories
 * receive the element being constructed, and some read its field values to pick a subclass. The
 * Converter only writes XML; reading it back is refused.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.data.graph.node.AppContentsData;
import com.melsaro.diagnostics.common.data.graph.node.AppData;
import com.melsaro.diagnostics.common.data.graph.node.AppMetricsData;
import com.melsaro.diagnostics.common.data.graph.node.BizTxnData;
import com.melsaro.diagnostics.common.data.graph.node.BizTxnPathData;
import com.melsaro.diagnostics.common.data.graph.node.ClientMonitorData;
import com.melsaro.diagnostics.common.data.graph.node.CodeResourceData;
import com.melsaro.diagnostics.common.data.graph.node.CollectionData;
import com.melsaro.diagnostics.common.data.graph.node.CollectionLeakData;
import com.melsaro.diagnostics.common.data.graph.node.FragmentData;
import com.melsaro.diagnostics.common.data.graph.node.GenericFragmentArcData;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.graph.node.HostData;
import com.melsaro.diagnostics.common.data.graph.node.InboundProbeArcData;
import com.melsaro.diagnostics.common.data.graph.node.IndexData;
import com.melsaro.diagnostics.common.data.graph.node.LayerData;
import com.melsaro.diagnostics.common.data.graph.node.MQChannelData;
import com.melsaro.diagnostics.common.data.graph.node.MQQueueData;
import com.melsaro.diagnostics.common.data.graph.node.MQTopicData;
import com.melsaro.diagnostics.common.data.graph.node.MethodData;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.data.graph.node.MonitorData;
import com.melsaro.diagnostics.common.data.graph.node.NodeDataFieldMatcher;
import com.melsaro.diagnostics.common.data.graph.node.OutboundProbeArcData;
import com.melsaro.diagnostics.common.data.graph.node.PortletData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeArcData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupOutboundArcData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupOutboundArcFragmentData;
import com.melsaro.diagnostics.common.data.graph.node.R3ServerRequestData;
import com.melsaro.diagnostics.common.data.graph.node.ServiceArcData;
import com.melsaro.diagnostics.common.data.graph.node.ServiceData;
import com.melsaro.diagnostics.common.data.graph.node.SqlStatementData;
import com.melsaro.diagnostics.common.data.graph.node.SyntheticLevel;
import com.melsaro.diagnostics.common.data.graph.node.TreeData;
import com.melsaro.diagnostics.common.data.graph.node.TxnData;
import com.melsaro.diagnostics.common.data.graph.node.VMwareGuestData;
import com.melsaro.diagnostics.common.data.graph.node.VMwareHostData;
import com.melsaro.diagnostics.common.data.graph.node.WSServiceData;
import com.melsaro.diagnostics.common.data.graph.node.WebServiceData;
import com.melsaro.diagnostics.common.io.INodeData;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class QueryPathElement implements IQueryPathElement {

	/**
	 * Null is allowed only with DATA_TYPE, where it matches any data. EQUALITY, MATCHES and
	 * matchesAll call equals on this key and need it to be non-null.
	 */
	private final String queryKey;
    /**
     * Null when the one-argument constructor is used. That constructor also sets DATA_TYPE, and
     * under DATA_TYPE matches and buildQueryPath never read the map.
     */
    private final Map<String, NodeDataFieldMatcher> fieldMatchers;
    protected final Type nodeDataMatchType;    
    /**
     * Prototype node data, built once during construction. It is null unless the match type is
     * EQUALITY and the query key has an entry in the factories table.
     */
    private final INodeData nodeData;
    
    @SuppressWarnings({"MagicNumber"})
	private interface Factory {
        INodeData newData(IQueryPathElement qpe);
    }
    
    @SuppressWarnings({"StaticVariableName"})
	private static final Map<String, Factory> factories = new HashMap<String, Factory>();
    static {
        factories.put("groupby", new Factory() {
            public INodeData newData(IQueryPathElement qpe) {
                return new GroupBy(qpe);
            }
        });
        factories.put("layer", new Factory() {
            public INodeData newData(IQueryPathElement qpe) {
                return new LayerData(qpe);
            }
        });
        factories.put("sql", new Factory() {
            public INodeData newData(IQueryPathElement qpe) {
                return new SqlStatementData(qpe);
            }
        });
        factories.put("portlets", new Factory() {
            public INodeData newData(IQueryPathElement qpe) {
                return new PortletData(qpe);
            }
        });
        factories.put("queues", new Factory() {
            public INodeData newData(IQueryPathElement qpe) {
                return new MQQueueData(qpe);
            }
        });
        factories.put("topics", new Factory() {
            public INodeData newData(IQueryPathElement qpe) {
                return new MQTopicData(qpe);
            }
        });
        factories.put("channels", new Factory() {
            public INodeData newData(IQueryPathElement qpe) {
                return new MQChannelData(qpe);
            }
        });
        factories.put("collections", new Factory() {
            public INodeData newData(IQueryPathElement qpe) {
                return new CollectionData(qpe);
            }
        });
        factories.put("code_resources", new Factory() {
            public INodeData newData(IQueryPathElement qpe) {
                return new CodeResourceData(qpe);
            }
        });
        factories.put("collection_leaks", new Factory() {
            public INodeData newData(IQueryPathElement qpe) {
                return new CollectionLeakData(qpe);
            }
        });

        // Only the exact type value "Web Service" gives WSServiceData. Any other value, including
        // no "type" field (null), gives ServiceData, because equals is called on the constant.
        factories.put("service", new Factory() {
            public INodeData newData(IQueryPathElement qpe) {
                String serviceType = qpe.getFieldMatchValue("type");
                if ("Web Service".equals(serviceType)) {
                    return new WSServiceData(qpe);
                } else {
                    return new ServiceData(qpe);
                }
            }
        });
        factories.put("servicearc", new Factory() {
            public INodeData newData(IQueryPathElement qpe) {
                return new ServiceArcData(qpe);
            }
        });
        // Null or empty type gives FragmentData, and WebServiceData.TYPE gives WebServiceData. Any
        // other non-empty type gives R3ServerRequestData: for example, type "x" produces an
        // R3ServerRequestData.
        factories.put("fragment", new Factory() {
            public INodeData newData(IQueryPathElement qpe) {
                String fragmentType = qpe.getFieldMatchValue("type");
                if (null == fragmentType || fragmentType.length() == 0) {
                    return new FragmentData(qpe);
                } else {
                    if (WebServiceData.TYPE.equals(fragmentType)) {
                        return new WebServiceData(qpe);
                    } else {
                        return new R3ServerRequestData(qpe);
                    }
                }
            }
        });
        factories.put("fragmentarc", new Factory() {
            public INodeData newData(IQueryPathElement qpe) {
                return new GenericFragmentArcData(qpe);
            }
        });
        factories.put("method", new Factory() {
            public INodeData newData(IQueryPathElement qpe) {
                return new MethodData(qpe);
            }
        });
        factories.put("metric", new Factory() {
            public INodeData newData(IQueryPathElement qpe) {
                return new MetricData(qpe);
            }
        });
        factories.put("instance", new Factory() {
            public INodeData newData(IQueryPathElement qpe) {
                return new TreeData(qpe);
            }
        });
        factories.put("txn", new Factory() {
            public INodeData newData(IQueryPathElement qpe) {
                return new TxnData(qpe);
            }
        });
        factories.put("probegroup", new Factory() {
            public INodeData newData(IQueryPathElement qpe) {
                return new ProbeGroupData(qpe);
            }
        });
        factories.put("host", new Factory() {
            public INodeData newData(IQueryPathElement qpe) {
                return new HostData(qpe);
            }
        });
        factories.put("probe", new Factory() {
            public INodeData newData(IQueryPathElement qpe) {
                return new ProbeData(qpe);
            }
        });
        // Null or empty direction gives the plain ProbeArcData. Only the exact, case-sensitive
        // "outbound" gives OutboundProbeArcData. Any other non-empty value, such as "inbound" or
        // "OUTBOUND", gives InboundProbeArcData.
        factories.put("probearc", new Factory() {
            public INodeData newData(IQueryPathElement qpe) {
                String direction = qpe.getFieldMatchValue("direction");
                if (null == direction || direction.length() == 0) {
                    return new ProbeArcData(qpe); // default arc
                } else {
                    if (direction.equals("outbound")) {
                        return new OutboundProbeArcData(qpe);
                    } else {
                        return new InboundProbeArcData(qpe);
                    }
                }
            }
        });
        factories.put("index", new Factory() {
            public INodeData newData(IQueryPathElement qpe) {
                return new IndexData(qpe);
            }
        });
        factories.put("level", new Factory() {
            public INodeData newData(IQueryPathElement qpe) {
                return new SyntheticLevel(qpe);
            }
        });
        factories.put("app", new Factory() {
            public INodeData newData(IQueryPathElement qpe) {
                return new AppData(qpe);
            }
        });
        factories.put("appContents", new Factory() {
            public INodeData newData(IQueryPathElement qpe) {
                return new AppContentsData(qpe);
            }
        });
        factories.put("probegrouparc", new Factory() {
        	public INodeData newData(IQueryPathElement qpe) {
        		return new ProbeGroupOutboundArcData(qpe);
        	}
        });
        factories.put("probegrouparcfragment", new Factory() {
        	public INodeData newData(IQueryPathElement qpe) {
        		return new ProbeGroupOutboundArcFragmentData(qpe);
        	}
        });
        factories.put("app_metrics", new Factory() {
        	public INodeData newData(IQueryPathElement qpe) {
        		return new AppMetricsData(qpe);
        	}
        });
        factories.put("monitor", new Factory() {
        	public INodeData newData(IQueryPathElement qpe) {
        		return new MonitorData(qpe);
        	}
        });
        factories.put("biztxn", new Factory() {
        	public INodeData newData(IQueryPathElement qpe) {
        		return new BizTxnData(qpe);
        	}
        });
        factories.put("biztxnpath", new Factory() {
        	public INodeData newData(IQueryPathElement qpe) {
        		return new BizTxnPathData(qpe);
        	}
        });
        factories.put("vmwarehost", new Factory() {
        	public INodeData newData(IQueryPathElement qpe) {
        		return new VMwareHostData(qpe);
        	}
        });
        factories.put("vmwareguest", new Factory() {
        	public INodeData newData(IQueryPathElement qpe) {
        		return new VMwareGuestData(qpe);
        	}
        });
        factories.put("client", new Factory() {
        	public INodeData newData(IQueryPathElement qpe) {
        		return new ClientMonitorData(qpe);
        	}
        });
    }

    @SuppressWarnings({"NullableProblems"})
	public QueryPathElement(String queryKey) {
        this(queryKey, null, Type.DATA_TYPE);
    }

    /**
     * Keeps a reference to the caller's map rather than a copy, so later changes to that map
     * change matching, path text, equality and hashing.
     */
    public QueryPathElement(String queryKey, Map<String, NodeDataFieldMatcher> fieldMatchers, Type nodeDataMatchType) {
        this.queryKey = queryKey;
        this.fieldMatchers = fieldMatchers;
        this.nodeDataMatchType = nodeDataMatchType;
        // Has to run after queryKey and fieldMatchers are set, because the factories call
        // getFieldMatchValue on this half-built element.
        this.nodeData = buildNodeData();
    }

    /**
     * Pairs fields[i] with matchers[i]. Arrays of different lengths throw before any map is built.
     * If a field name appears twice, its later matcher replaces the earlier one.
     */
    public QueryPathElement(String queryKey, String[] fields, NodeDataFieldMatcher[] matchers, Type nodeDataMatchType) {
        this.queryKey = queryKey;
        this.nodeDataMatchType = nodeDataMatchType;
        if (fields.length != matchers.length) {
            throw new IllegalArgumentException();
        }
        this.fieldMatchers = new HashMap<String, NodeDataFieldMatcher>();
        for (int i = 0; i < fields.length; i++) {
            this.fieldMatchers.put(fields[i], matchers[i]);
        }
        this.nodeData = buildNodeData();
    }

    /**
     * Only EQUALITY elements get a prototype. MATCHES and DATA_TYPE, and any query key missing
     * from the table, return null.
     */
    private INodeData buildNodeData() {
        INodeData ret = null;
        if (nodeDataMatchType == Type.EQUALITY) { // should MATCHES be added here as well?
            final Factory factory = factories.get(queryKey);
            if (null != factory) {
                ret = factory.newData(this);
            }
        }
        return ret;
    }

    /**
     * pathKey is not used here; it is passed on to each field matcher. A match type not listed in
     * the switch gives false.
     */
    public boolean matches(INodeData data, long pathKey) {
        boolean result = false;
        switch (nodeDataMatchType) {
            // With a null queryKey, every node matches, whatever its kind.
            case DATA_TYPE:
                // we're matching data type ignoring fields
                result = null == queryKey || queryKey.equals(data.getQueryPathKey());
                break;
            case EQUALITY:
                // we're matching data type and the fields we know about
                result = queryKey.equals(data.getQueryPathKey()) && fieldsMatch(data, pathKey);
                break;
            // Performs the same test as EQUALITY. In this class, MATCHES differs only in that no
            // prototype node data is built for it.
            case MATCHES:
                result = queryKey.equals(data.getQueryPathKey()) && fieldsMatch(data, pathKey);
                break;
            default:
                //no-op
                break;
        }
        return result;
    }

    /**
     * Every matcher must accept the data, and the loop stops at the first one that does not. An
     * empty map gives true, so only the query key then decides. Matchers run in the map's
     * iteration order.
     */
    private boolean fieldsMatch(INodeData data, long pathKey) {
        for (NodeDataFieldMatcher matcher : fieldMatchers.values()) {
            if (!matcher.matches(data, pathKey)) {
                return false;
            }
        } 
        return true;
    }

    /**
     * A "bucket" element adds nothing to the path. For a DATA_TYPE element with key "probe", the
     * result is just "/probe". For EQUALITY with a single "name" matcher, it is "/probe[" followed
     * by that matcher's getQueryString("name") and "]".
     */
    public void buildQueryPath(StringBuffer path) {
        if ("bucket".equals(queryKey)) {
            return;
        }
        path.append("/").append(queryKey);
        
        // Any type other than DATA_TYPE writes a bracketed field list, which requires
        // fieldMatchers to be non-null.
        if (IQueryPathElement.Type.DATA_TYPE != nodeDataMatchType) {
            path.append("[");
            boolean first = true;
            // Fields appear in the map's iteration order, so with a HashMap the text order can
            // differ from the order the fields were added.
            final Iterator<Map.Entry<String,NodeDataFieldMatcher>> it = fieldMatchers.entrySet().iterator();
            while (it.hasNext()) {
                // The first flag puts a comma between entries only, never before the first one.
                if (!first) {
                    path.append(',');
                }
                else {
                    first = false;
                }
                final Map.Entry<String,NodeDataFieldMatcher> entry = it.next();
                path.append(entry.getValue().getQueryString(entry.getKey()));
            }
            path.append("]");
        }
    }

    public int hashCode() {
        // Uses the same three parts that equals compares, so equal elements get equal hash codes.
        // A null key or map counts as 0.
        return (nodeDataMatchType.hashCode() << 8) |
                (((null == queryKey) ? 0 : queryKey.hashCode()) << 8) |
                ((null == fieldMatchers) ? 0 : fieldMatchers.hashCode());
    }

    public boolean equals(Object obj) {
        // Because this is an instanceof test, a subclass instance can compare equal to a plain
        // QueryPathElement.
        if (obj instanceof QueryPathElement) {
            final QueryPathElement other = (QueryPathElement) obj;
            if (nodeDataMatchType != other.nodeDataMatchType) {
                return false;
            }
            // A null key equals only another null key.
            if (null == queryKey) {
                if (null != other.queryKey) {
                    return false;
                }
            } else {
                if (!queryKey.equals(other.queryKey)) {
                    return false;
                }
            }
            // Maps are compared entry by entry with Map.equals, which depends on how
            // NodeDataFieldMatcher defines equals.
            if (null == fieldMatchers) {
                return (null == other.fieldMatchers);
            } else {
                return fieldMatchers.equals(other.fieldMatchers);
            }
        } else {
            return false;
        }
    }

    /**
     * Returns the value the named field's matcher tests against. Returns null when there is no map
     * or no matcher for that field. The factories call this during construction.
     */
    public String getFieldMatchValue(String fieldName) {
        NodeDataFieldMatcher matcher = null;
        if(null != fieldMatchers) { 
        	matcher = fieldMatchers.get(fieldName);
        }
        if (null != matcher) {
            return matcher.getValueToMatch();
        } else {
            return null;
        }
    }

    /**
     * Produces a header line with the key and match type, then one tab-indented "name: matcher"
     * line for each field.
     */
    public String toString() {
        final StringBuffer buf = new StringBuffer("QueryPathElement: ");
        buf.append(queryKey).append(" ").append(nodeDataMatchType).append('\n');
        if (null != fieldMatchers) {
            final Iterator<Map.Entry<String,NodeDataFieldMatcher>> it = fieldMatchers.entrySet().iterator();
            while (it.hasNext()) {
                final Map.Entry<String,NodeDataFieldMatcher> entry = it.next();
                buf.append('\t').append(entry.getKey()).append(": ").append(entry.getValue()).append('\n');
            }
        }
        return buf.toString();
    }

    public String getQueryKey() {
        return queryKey;
    }

    public Map<String, NodeDataFieldMatcher> getFieldMatchers() {
        return fieldMatchers;
    }

    public Type getNodeDataMatchType() {
        return nodeDataMatchType;
    }

    public INodeData getNodeData() {
        return nodeData;
    }

    /**
     * True only for a DATA_TYPE element whose key equals the given one. Elements that also test
     * fields never match everything. Needs a non-null queryKey.
     */
    public boolean matchesAll(String queryPathKey) {
        return queryKey.equals(queryPathKey) && nodeDataMatchType == Type.DATA_TYPE;
    }

    /**
     * XStream writer for the <code>QueryPathElement</code> object.
     *
     * @param writer - XStream writer
     */
    public void writeXML(HierarchicalStreamWriter writer) {
        // Writes "key", then "matchType" (the enum's toString), then a "fields" element only when
        // a map exists. Inside "fields", each matcher writes its own XML under its field name.
        writer.startNode("key");
        writer.setValue(queryKey);
        writer.endNode();
        writer.startNode("matchType");
        writer.setValue(nodeDataMatchType.toString());
        writer.endNode();
        if (null != fieldMatchers) {
            writer.startNode("fields");
            Map.Entry<String, NodeDataFieldMatcher> entry;
            Iterator<Map.Entry<String, NodeDataFieldMatcher>> iter = fieldMatchers.entrySet().iterator();
            while (iter.hasNext()) {
                entry = iter.next();
                String name = entry.getKey();
                NodeDataFieldMatcher matcher = entry.getValue();
                matcher.writeXML(name, writer);
            }
            writer.endNode();
        }
    }

    /**
     * Converter for {@link com.melsaro.diagnostics.common.data.graph.query.QueryPathElement}.
     */
    public static class Converter implements com.thoughtworks.xstream.converters.Converter {

        public boolean canConvert(Class aClass) {
            // Also accepts subclasses of QueryPathElement, since the test uses isAssignableFrom.
            return QueryPathElement.class.isAssignableFrom(aClass);
        }

        /**
         * Serialize the object in XML format.
         *
         * @param object - object to serialize
         * @param writer - XStream writer
         * @param context - session context
         */
        public void marshal(Object object, HierarchicalStreamWriter writer, MarshallingContext context) {
            // The converter keeps no state of its own; all XML layout comes from writeXML.
            QueryPathElement element = (QueryPathElement)object;
            element.writeXML(writer);
        }

        /**
         * This operation not supported.
         * @param hierarchicalStreamReader Not used
         * @param unmarshallingContext Not used
         * @return Never that is, always throw.
         */
        public Object unmarshal(HierarchicalStreamReader hierarchicalStreamReader, UnmarshallingContext unmarshallingContext) {
            throw new UnsupportedOperationException("The unmarshal operation is not supported for AggregateTreeNode objects.");
        }
    }
}
