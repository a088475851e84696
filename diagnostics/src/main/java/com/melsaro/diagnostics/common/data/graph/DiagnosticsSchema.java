/*
 * Builds one fixed schema tree that lists which kinds of node data may appear beneath which in the
 * diagnostics graph, and answers queries against that tree. Every schema node comes from node(),
 * which attaches the shared AGGREGATION_CONTEXT; that context picks a record class from each
 * data's server cache record type. Helper builders add chains of self-nested layers, fragment
 * subtrees and metric children, and the finished tree is wrapped in UnmodifiableTreeNode, which
 * throws on any attempt to add children. getPossibleChildDatas walks the schema along a path of
 * node data to find the allowed children, and runValidation checks identifier collisions and
 * duplicate well-known names.
 */
package com.melsaro.diagnostics.common.data.graph;

import com.melsaro.diagnostics.common.data.graph.impl_oo.AggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.impl_oo.ChildSummaryRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.GroupByAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.MetricTrendRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.StoredTreeRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.SummaryTrendRecordImpl;
import com.melsaro.diagnostics.common.data.graph.node.AppContentsData;
import com.melsaro.diagnostics.common.data.graph.node.AppData;
import com.melsaro.diagnostics.common.data.graph.node.AppMetricsData;
import com.melsaro.diagnostics.common.data.graph.node.BizTxnData;
import com.melsaro.diagnostics.common.data.graph.node.BizTxnPathData;
import com.melsaro.diagnostics.common.data.graph.node.ClientMonitorData;
import com.melsaro.diagnostics.common.data.graph.node.CodeResourceData;
import com.melsaro.diagnostics.common.data.graph.node.CollectionData;
import com.melsaro.diagnostics.common.data.graph.node.CollectionLeakData;
import com.melsaro.diagnostics.common.data.graph.node.DistributedNodeData;
import com.melsaro.diagnostics.common.data.graph.node.FragmentArcData;
import com.melsaro.diagnostics.common.data.graph.node.FragmentData;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.graph.node.HostData;
import com.melsaro.diagnostics.common.data.graph.node.InboundFragmentArcData;
import com.melsaro.diagnostics.common.data.graph.node.InboundProbeArcData;
import com.melsaro.diagnostics.common.data.graph.node.InboundWSServiceArcData;
import com.melsaro.diagnostics.common.data.graph.node.IndexData;
import com.melsaro.diagnostics.common.data.graph.node.LayerData;
import com.melsaro.diagnostics.common.data.graph.node.MQChannelData;
import com.melsaro.diagnostics.common.data.graph.node.MQQueueData;
import com.melsaro.diagnostics.common.data.graph.node.MQTopicData;
import com.melsaro.diagnostics.common.data.graph.node.MethodData;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.data.graph.node.MonitorData;
import com.melsaro.diagnostics.common.data.graph.node.OnlineCacheData;
import com.melsaro.diagnostics.common.data.graph.node.OutboundProbeArcData;
import com.melsaro.diagnostics.common.data.graph.node.OutboundWSServiceArcData;
import com.melsaro.diagnostics.common.data.graph.node.PortletData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupOutboundArcData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupOutboundArcFragmentData;
import com.melsaro.diagnostics.common.data.graph.node.R3ServerRequestData;
import com.melsaro.diagnostics.common.data.graph.node.SqlStatementData;
import com.melsaro.diagnostics.common.data.graph.node.TreeData;
import com.melsaro.diagnostics.common.data.graph.node.TxnData;
import com.melsaro.diagnostics.common.data.graph.node.VMwareGuestData;
import com.melsaro.diagnostics.common.data.graph.node.VMwareHostData;
import com.melsaro.diagnostics.common.data.graph.node.WSServiceData;
import com.melsaro.diagnostics.common.data.graph.node.WebServiceData;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeIdentifier;
import com.melsaro.diagnostics.common.util.StringHelper;
import com.melsaro.diagnostics.common.util.collections.Pair;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * All members are static and the schema is built during class initialization, which runs in
 * declaration order. AGGREGATION_CONTEXT must therefore stay above SCHEMA: SCHEMA calls node(),
 * which reads that context, and would otherwise see null.
 */
public class DiagnosticsSchema {
    /**
     * Number of levels recursiveNode stacks. With 5, a layer chain is the top node plus four
     * nested copies, so a layer may nest inside itself five deep in the schema.
     */
    private static final int DEFAULT_MAX_RECURSE_DEPTH = 5;


    /**
     * Anonymous subclass of the default aggregation context, shared by every schema node that
     * node() creates. It overrides record creation so that the record class depends on the node
     * data's server cache record type rather than on the data's Java class.
     */
    public static final IAggregationContext AGGREGATION_CONTEXT = new AggregateTreeNode.DefaultAggregationContext() {
        public IAggregateRecord createRecord(IAggregateNode node, final INode parent) {
            INodeData data = node.getData();
            IAggregateRecord record;
            // Codes 1 to 5 each map to one record implementation, and any other code falls back to
            // the default context. The parent is dereferenced only for code 2, so only that case
            // needs a non-null parent.
            switch( data.getServerCacheRecordType() ) {
                case 1:    record = new ChildSummaryRecord(node); break;
                case 2:    {
                    // Trend fields are computed from this data relative to the parent's data, so
                    // the same data type can trend different fields under different parents.
                    int fields = data.getTrendFields(parent.getData());
                    record = new SummaryTrendRecordImpl(0, node, fields);
                } break;
                case 3:   record = new MetricTrendRecord(0, node); break;
                case 4:    record = new GroupByAggregateRecord(node, GroupBy.META, null, null); break;
                case 5:    record = new StoredTreeRecord(node); break;
                // Codes not listed keep whatever record the default context builds.
                default: record = super.createRecord(node,parent); break;
            }
            return record;
        }
    };




    /**
     * The root holds OnlineCacheData named "Schema" and has a single GroupBy child, which is why
     * an empty path in getPossibleChildDatas yields only GroupBy.META. probeGroupSubSchema() is
     * called twice, once under TxnData and once directly under GroupBy. Each call builds fresh
     * nodes, so the two probe-group subtrees share no node objects.
     */
    public static final ITreeNode SCHEMA = new UnmodifiableTreeNode( node(new OnlineCacheData("Schema") )
        .addChildNodes(
            node(GroupBy.META)
                .addChildNodes(
                    node( IndexData.APPS_INDEX)
                        .addChildNodes(
                            node(MetricData.META),
                            node(AppData.META).addChildNodes(
                                    node(AppContentsData.META),
                                    node(MetricData.META),
                                    node(AppMetricsData.META).addChildNodes(
                                            node(MetricData.META),
                                            recursiveNode( LayerData.META_METHOD),
                                            recursiveNode( LayerData.META_ORACLE_WAIT),
                                            recursiveNode( LayerData.META_SQLSERVER_WAIT)
                                    )
                            )
                        ),

                    node( IndexData.BIZTXN_INDEX)
                        .addChildNodes(
                            node(MetricData.META),
                            node(BizTxnData.META).addChildNodes(
                                    node(MetricData.META)
                            )
                        ),
                    recursiveNode(LayerData.META_METHOD),
                    recursiveNode( LayerData.META_ORACLE_WAIT),
                    recursiveNode( LayerData.META_SQLSERVER_WAIT),
                    node(HostData.META).addChildNodes(
                            node(MetricData.META)
                    ),
                    node(IndexData.VMWARE_HOST_INDEX)
                        .addChildNodes(
                            node(VMwareHostData.META)
                                    .addChildNodes(
                                node(MetricData.META),
                                node(IndexData.VMWARE_GUEST_INDEX)
                                    .addChildNodes(
                                        node(VMwareGuestData.META)
                                                .addChildNodes(
                                            node(MetricData.META) )))),
                    node(TxnData.META).addChildNodes(recursiveNode(LayerData.META_METHOD),
                        probeGroupSubSchema()
                    ),
                    probeGroupSubSchema()
                )
        )
    );

    /**
     * Returns the same read-only wrapper on every call; trees reached through it can be read but
     * not extended.
     */
    public static ITreeNode getSchemaRoot() {
        return SCHEMA;
    }

    /**
     * Depth-first walk that starts at the children of the given node, so the root's own data is
     * never checked. collisionMap maps each identifier to the class first recorded for it. The
     * same map is passed down every branch, so a clash between distant parts of the tree is still
     * caught. Any rule it finds broken raises IllegalStateException.
     */
    static void checkNodeDataTypeSchemaSafety(HashMap<Long, Class> collisionMap, ITreeNode node) throws ClassNotFoundException {

        for (Iterator<ITreeNode> it = node.getChildIterator(); it.hasNext();) {
            ITreeNode child = it.next();

            INodeData nodeData = child.getData();

            // Distributed data must carry bit 0x80000 in its identifier, which the error message
            // names NodeIdentifier.DISTRIBUTED_SOURCE. The check runs before the collision lookup.
            if (nodeData instanceof DistributedNodeData) {
                if( ! (
                        (nodeData.getNodeIdentifier().getIdentifier() & 0x80000L)
                        == 0x80000L))
                    throw new IllegalStateException("DistributedNodeData " + nodeData.getClass().getName()
                            + " doesn't have NodeIdentifier.DISTRIBUTED_SOURCE");
            }

            long identifier = nodeData.getNodeIdentifier().getIdentifier();
            Class orig = collisionMap.get(identifier);
            Class childClass = child.getData().getClass();
            String childClassName = childClass.getName();
            // Anonymous or nested classes have '$' in their binary name, and the name is cut at
            // the last '$' to load the enclosing class. For example, "pkg.Foo$1" becomes
            // "pkg.Foo", so an anonymous META instance is compared as its declaring class. A
            // ClassNotFoundException from that load propagates out.
            if(childClassName.contains("$")) {
                String name = childClassName.substring(0,childClassName.lastIndexOf('$'));
                childClass = Class.forName(name);
            }
            // Two different classes may share an identifier only if one is assignable from the
            // other, or if they form one of the four listed inbound/outbound pairs in either
            // order. A tolerated mismatch hits continue, which skips both the map update and the
            // descent into that child's subtree. An exact class match falls through and is
            // descended again.
            if (orig != null && orig != childClass) {
                if(
                        !(
                                (orig.isAssignableFrom(childClass) || childClass.isAssignableFrom(orig)) // one of them can be subclass of other
                        )
                        && !(Pair.equalsEitherWay(new Pair<Class,Class>(orig,childClass),new Pair<Class,Class>(InboundProbeArcData.class,OutboundProbeArcData.class)))
                        && !(Pair.equalsEitherWay(new Pair<Class,Class>(orig,childClass),new Pair<Class,Class>(InboundFragmentArcData.class,FragmentArcData.class)))
                        && !(Pair.equalsEitherWay(new Pair<Class,Class>(orig,childClass),new Pair<Class,Class>(InboundWSServiceArcData.class,OutboundWSServiceArcData.class)))
                        && !(Pair.equalsEitherWay(new Pair<Class,Class>(orig,childClass),new Pair<Class,Class>(ProbeGroupOutboundArcData.class,ProbeGroupOutboundArcFragmentData.class)))
                        ) throw new IllegalStateException("Conflict between " + orig.getName() + " and " + childClass);
                else
                    continue;
            }

            // Records the class for this identifier, or rewrites the same class, before recursing,
            // so the child's descendants are checked against everything seen so far.
            collisionMap.put(identifier, childClass);
            checkNodeDataTypeSchemaSafety(collisionMap, child);
        }
    }

    /**
     * Builds a new probe-group subtree on each call. Under the probe group it holds the layer
     * chains, client/URL/browser/location indexes, SQL, rollup arc and rollup fragment indexes,
     * trended methods, one branch per probe kind, inbound and outbound probe arcs, and monitors.
     */
    private static AggregateTreeNode probeGroupSubSchema() {
        // addChildNodes returns the node it was called on, which is what allows the nested chained
        // construction. The Java, .NET and SAP3 probe branches call it a second time to append
        // fragment subtrees after their listed children. Under the rollup fragment index every
        // flag is false, so each fragment type there gets only a metric child, plus a latency
        // child where node() adds one.
        AggregateTreeNode probeGroupNode = node(ProbeGroupData.META)
                .addChildNodes(
                        recursiveNode(LayerData.META_METHOD),
                        recursiveNode( LayerData.META_ORACLE_WAIT ),
                        recursiveNode( LayerData.META_SQLSERVER_WAIT ),
                        node( IndexData.CLIENT_INDEX).addChildNodes(
                                node(IndexData.URL_INDEX).addChildNodes(
                                    node(ClientMonitorData.META).addChildNodes(
                                        node( MetricData.META ),
                                        node( IndexData.BROWSER_INDEX).addChildNodes(
                                                nodeWithMetrics( IndexData.META )
                                        ),
                                        node( IndexData.LOCATION_INDEX).addChildNodes(
                                                nodeWithMetrics( IndexData.META )
                                        )
                                    )
                                ),
                                node(IndexData.BROWSER_INDEX).addChildNodes(
                                        nodeWithMetrics( IndexData.META )
                                ),
                                node(IndexData.LOCATION_INDEX).addChildNodes(
                                        nodeWithMetrics( IndexData.META )
                                )
                        ),
                        node(IndexData.SQL_INDEX).addChildNodes(
                                node(SqlStatementData.META)
                        ),
                        node( IndexData.ROLLUP_ARC_INDEX).addChildNodes(
                                node(ProbeGroupOutboundArcData.META)
                                        .addChildNodes(node(ProbeGroupOutboundArcFragmentData.META))
                        ),

                        node( IndexData.ROLLUP_FRAGMENT_INDEX ).addChildNodes(
                                createSubFragmentSchema(FragmentData.META, false, false, false, false),
                                createSubFragmentSchema(WebServiceData.META, false, false, false, false),
                                createSubFragmentSchema(R3ServerRequestData.META_SAP_BATCH,false, false, false, false),
                                createSubFragmentSchema(R3ServerRequestData.META_SAP_DIALOG,false, false, false, false),
                                createSubFragmentSchema(R3ServerRequestData.META_SAP_OTHER,false, false, false, false),
                                createSubFragmentSchema(R3ServerRequestData.META_SAP_RFC,false, false, false, false)
                        ),
                        node( IndexData.TRENDED_INDEX).addChildNodes(
                                node(MethodData.META)
                        ),

                        node(ProbeData.META_JAVA).addChildNodes(
                                recursiveNode(LayerData.META_METHOD),
                                node(FragmentArcData.META),
                                node( IndexData.SERVICE_INDEX).addChildNodes(
                                        node(WSServiceData.META).addChildNodes(
                                                node(MetricData.META),
                                                node(TreeData.META)
                                        )
                                ),
                                node( IndexData.TRENDED_INDEX).addChildNodes(
                                        node(MethodData.META)
                                ),
                                node( IndexData.PORTLET_INDEX).addChildNodes(
                                    node(PortletData.META).addChildNodes(
                                                node(MetricData.META),
                                                recursiveNode(LayerData.META_METHOD),
                                                node( IndexData.TRENDED_INDEX).addChildNodes(
                                                        node(MethodData.META).addChildNodes(
                                                            node(MetricData.META),
                                                            node(TreeData.META))),
                                                node(FragmentData.META).addChildNodes(
                                                        node(MetricData.META))
                                        )
                                ),
                                node( IndexData.COLLECTION_INDEX).addChildNodes(
                                        nodeWithMetrics(CollectionData.META)
                                ),
                                node( IndexData.CODE_RESOURCE_INDEX).addChildNodes(
                                        nodeWithMetrics(CodeResourceData.META)
                                ),
                                node( IndexData.COLLECTION_LEAK_INDEX).addChildNodes(
                                        nodeWithMetrics(CollectionLeakData.META)
                                ),
                                node( MetricData.META ),
                                node(IndexData.SQL_INDEX).addChildNodes(
                                        node(SqlStatementData.META)
                                )

                        ).addChildNodes(
                                createSubFragmentSchema(FragmentData.META, true, true, true, true),
                                createSubFragmentSchema(WebServiceData.META, true, false, true, true)
                        ),

                        node(ProbeData.META_DOTNET).addChildNodes(
                            node(FragmentArcData.META),
                            node( IndexData.SERVICE_INDEX).addChildNodes(
                                    node(WSServiceData.META).addChildNodes(
                                            node(MetricData.META),
                                            node(TreeData.META)
                                    )
                            ),
                            node(IndexData.COLLECTION_INDEX).addChildNodes(
                                nodeWithMetrics(CollectionData.META)
                            ),
                            node(MetricData.META),
                            node(IndexData.SQL_INDEX).addChildNodes(
                                    node(SqlStatementData.META)
                            )
                        ).addChildNodes(
                            createSubFragmentSchema(FragmentData.META, true, false, true, true),
                            createSubFragmentSchema(WebServiceData.META, true, false, true, true)
                        ),

                        node( ProbeData.META_ORACLE).addChildNodes(
                                recursiveNode( LayerData.META_METHOD ),
                                recursiveNode( LayerData.META_ORACLE_WAIT ),
                                node( MetricData.META )
                        ),
                        node( ProbeData.META_SQLSERVER).addChildNodes(
                                recursiveNode( LayerData.META_SQLSERVER_WAIT ),
                                node( MetricData.META )
                        ),

                        node ( ProbeData.META_MQ).addChildNodes(
                                node( MetricData.META ),
                                node( IndexData.MQ_QUEUE_INDEX ).addChildNodes(
                                        nodeWithMetrics(MQQueueData.META)
                                ),
                                node( IndexData.MQ_CHANNEL_INDEX ).addChildNodes(
                                        nodeWithMetrics(MQChannelData.META)
                                )
                        ),

                        node( ProbeData.META_EMS ).addChildNodes(
                                node( MetricData.META ),
                                node( IndexData.MQ_QUEUE_INDEX ).addChildNodes(
                                        nodeWithMetrics(MQQueueData.META)
                                ),
                                node( IndexData.MQ_TOPIC_INDEX ).addChildNodes(
                                        nodeWithMetrics(MQTopicData.META)
                                )
                        ),

                        node( ProbeData.META_WM ).addChildNodes(
                                node( MetricData.META ),
                                node( IndexData.MQ_QUEUE_INDEX ).addChildNodes(
                                        nodeWithMetrics( MQQueueData.META )
                                )
                        ),

                        node( ProbeData.META_SAP3 ).addChildNodes(
                                recursiveNode( LayerData.META_METHOD ),
                                node( MetricData.META )
                        ).addChildNodes(
                                createSubFragmentSchema(R3ServerRequestData.META_SAP_BATCH, false, false, true, true),
                                createSubFragmentSchema(R3ServerRequestData.META_SAP_DIALOG, false, false, true, true),
                                createSubFragmentSchema(R3ServerRequestData.META_SAP_OTHER, false, false, true, true),
                                createSubFragmentSchema(R3ServerRequestData.META_SAP_RFC, true, false, true, true)
                        ),

                        node(InboundProbeArcData.META_ANY).addChildNodes(
                                node( MetricData.META )
                        ),
                        node(InboundProbeArcData.META_CONSUMER),
                        node(InboundProbeArcData.META_WEB_SERVICE).addChildNodes(
                                node(InboundFragmentArcData.META),
                                node( IndexData.SERVICE_INDEX).addChildNodes(
                                    node(InboundWSServiceArcData.META).addChildNodes(
                                            node(MetricData.META)
                                    ),
                                    node(WSServiceData.META).addChildNodes(
                                            node(MetricData.META),
                                            node(TreeData.META)
                                    )
                                )
                        ),
                        node(InboundProbeArcData.META_WEB_SERVICE_CONSUMER).addChildNodes(
                                createSubFragmentSchema(WebServiceData.META, true, false, false, false),
                                node( IndexData.SERVICE_INDEX).addChildNodes(
                                    node(InboundWSServiceArcData.META).addChildNodes(
                                            node(MetricData.META)
                                    ),
                                    node(WSServiceData.META).addChildNodes(
                                            node(MetricData.META),
                                            node(TreeData.META)
                                    )
                                )
                        ),
                        node(InboundProbeArcData.META_COMPOUND).addChildNodes(
                                createSubFragmentSchema(FragmentData.META, true, false, false, false),
                                createSubFragmentSchema(WebServiceData.META, true, false, false, false),
                                node( MetricData.META )
                        ),
                        node(OutboundProbeArcData.META).addChildNodes(
                                node(FragmentArcData.META),
                                node( IndexData.SERVICE_INDEX).addChildNodes(
                                    nodeWithMetrics(OutboundWSServiceArcData.META)
                                )
                        ),
                        node( IndexData.MONITOR_INDEX ).addChildNodes(
                                nodeWithMetrics( MonitorData.META )
                        )
                );
        // The caller attaches this subtree; the method itself links it to nothing.
        return probeGroupNode;
    }

    /**
     * Builds a linear chain of DEFAULT_MAX_RECURSE_DEPTH nodes that all carry the same data, each
     * the only child added to the one above it, and returns the top. Each link comes from node(),
     * so each may also get its own latency child. For example, with depth 5 the result is the top
     * node plus four descendants.
     */
    private static AggregateTreeNode recursiveNode(INodeData data) {
        AggregateTreeNode node = node(data);
        AggregateTreeNode result = node;
        // Starts at 1 because the top node already counts as the first level.
        for(int i = 1; i < DEFAULT_MAX_RECURSE_DEPTH; i++) {
            AggregateTreeNode child = node(data);
            node.addChildNodes(child);
            // Moving the cursor down to the new child makes the next iteration append one level
            // deeper instead of adding a sibling.
            node = child;
        }
        return result;
    }

    /**
     * Every fragment node gets a metric child. The flags then add, in this order: the method layer
     * chain, the instance tree, the biz-txn path index, and the LayerData.META_VERSION chain. That
     * order differs from the parameter order. For example, (FragmentData.META, true, false, true,
     * true) yields metric, method layers, tree, biz-txn paths and no version chain.
     */
    private static AggregateTreeNode createSubFragmentSchema(FragmentData type, final boolean includeInstanceTrees, final boolean includePortletsAndVersion, final boolean includeMethodLayers, final boolean includeBizTxnPaths) {
        AggregateTreeNode fragmentNode = node(type);
        fragmentNode.addChildNodes(node(MetricData.META));
        if( includeMethodLayers)
            fragmentNode.addChildNodes(recursiveNode(LayerData.META_METHOD));

        if(includeInstanceTrees)
            fragmentNode.addChildNodes(node(TreeData.META));

        // The biz-txn path index nests business transactions and then their paths, and each of the
        // three levels has its own metric child.
        if(includeBizTxnPaths) {
            fragmentNode.addChildNodes(
                    node(IndexData.BIZTXN_PATH_INDEX).addChildNodes(
                            node(MetricData.META),
                            node(BizTxnData.META).addChildNodes(
                                    node(MetricData.META),
                                    node(BizTxnPathData.META).addChildNodes(
                                            node( MetricData.META )
                                    )
                            )
                    )
            );
        }

        // This flag adds only the version layer chain.
        if(includePortletsAndVersion)
            fragmentNode.addChildNodes(recursiveNode(LayerData.META_VERSION));

        return fragmentNode;
    }

    /**
     * Public factory for every schema node. It wraps the data in an AggregateTreeNode that uses
     * AGGREGATION_CONTEXT. When the data asks for a latency node, the LATENCY_METRIC child is
     * created at once, before any children the caller adds.
     */
    public static AggregateTreeNode node(INodeData data) {
        AggregateTreeNode ret = new AggregateTreeNode(data, AGGREGATION_CONTEXT);
        if( data.shouldHaveLatencyNode()) {
            ret.createChildNode(MetricData.LATENCY_METRIC, AGGREGATION_CONTEXT);
        }
        return ret;
    }

    /**
     * Shorthand for a node whose only explicit child is a generic metric node.
     */
    private static AggregateTreeNode nodeWithMetrics(INodeData data) {
        return node(data).addChildNodes(node(MetricData.META));
    }

    /**
     * The path starts below the root, so its first element is matched against the root's children.
     * An empty path returns a singleton holding only GroupBy.META. Because matching goes by type
     * and identifying properties, several schema branches may match one path, and their allowed
     * children are merged.
     */
    public static Set<? extends INodeData> getPossibleChildDatas(List<? extends INodeData> nodePath) {
        if(nodePath.isEmpty()) {
            return Collections.singleton(GroupBy.META);
        }
        return getPossibleChildDatas(SCHEMA, nodePath.get(0),nodePath.subList(1,nodePath.size()));
    }

    /**
     * Asks the schema node for its children of head's runtime class, keeps those that match head,
     * and either collects their children or recurses on the rest of the path. Results from every
     * matching branch are unioned, and duplicates collapse by INodeData equality in the HashSet.
     * If no branch matches at some step, the result is empty.
     */
    private static Set<INodeData> getPossibleChildDatas(ITreeNode schemaNode, INodeData head, List<? extends INodeData> tail) {
        Set<INodeData> possibleChildren = new HashSet<INodeData>(2);
        for(Iterator<INode> it = schemaNode.getChildIterator(head.getClass());it.hasNext();) {
            // The cast holds for SCHEMA because its iterators yield UnmodifiableTreeNode wrappers,
            // which keep every level of the walk read-only.
            ITreeNode schemaSubNode = (ITreeNode)it.next();
            if(! matches(schemaSubNode.getData(), head)) continue;
            // At the last path element, the data of every child of the matched schema node is an
            // allowed child.
            if( tail.isEmpty()) {
                for(Iterator<INode> child_it = schemaSubNode.getChildIterator();child_it.hasNext();) {
                    possibleChildren.add(child_it.next().getData());
                }
            } else {
                possibleChildren.addAll(getPossibleChildDatas(schemaSubNode, tail.get(0),tail.subList(1, tail.size()) ));
            }
        }
        return possibleChildren;
    }

    /**
     * Types must be equal. After that, every identifying query property of the schema node must be
     * "equalish" to head's value for the same key. Properties that only head has are ignored, so a
     * schema node with no identifying properties matches any head of its type.
     */
    private static boolean matches(INodeData schemaNodeData, INodeData head) {
        if( schemaNodeData.getNodeDataType() != head.getNodeDataType()) return false;
        Properties p = schemaNodeData.getIdentifyingQueryProperties();
        for(Iterator it = p.entrySet().iterator();it.hasNext();) {
            Map.Entry me = (Map.Entry)it.next();
            String val = head.getValueForKey((String)me.getKey());
            // One mismatched key rejects the whole schema node.
            if( ! StringHelper.isEqualish((String)me.getValue(), val)) return false;
        }
        return true;
    }


    /**
     * Read-only view of a tree node. Child iterators wrap each child in turn, so every node
     * reached from SCHEMA rejects structural changes and record access. Path key,
     * time-since-last-data and write still pass straight through to the wrapped node.
     */
    private static class UnmodifiableTreeNode implements ITreeNode {

        /**
         * The wrapped node; every read and every non-structural write goes to it.
         */
        final ITreeNode delegate;

        private UnmodifiableTreeNode(ITreeNode delegate) {
            this.delegate = delegate;
        }

        public void debugDumpTree() {
            delegate.debugDumpTree();
        }

        public void debugDumpTree(boolean dumpRecords) {
            delegate.debugDumpTree(dumpRecords);
        }

        public void debugDumpTree(PrintStream out) {
            delegate.debugDumpTree(out);
        }

        public void debugDumpTree(PrintStream out, boolean dumpRecords) {
            delegate.debugDumpTree(out, dumpRecords);
        }

        /**
         * Both createChildNode overloads throw, so the schema cannot grow after construction.
         */
        public ITreeNode createChildNode(INodeData data) {
            throw new UnsupportedOperationException();
        }

        public ITreeNode createChildNode(INodeData data, IAggregationContext creator) {
            throw new UnsupportedOperationException();
        }

        public short getNodeDataId() {
            return delegate.getNodeDataId();
        }

        public INodeData getData() {
            return delegate.getData();
        }

        /**
         * Records are not exposed through the schema view.
         */
        public IRecord getRecord() {
            throw new UnsupportedOperationException();
        }

        public int getChildCount() {
            return delegate.getChildCount();
        }

        public long getChildTypes() {
            return delegate.getChildTypes();
        }

        /**
         * Wraps the child iterator so that each child is itself read-only.
         */
        public Iterator getChildIterator() {
            return new UnmodifiableTreeNodeIterator(delegate.getChildIterator());
        }

        /**
         * Wraps elements lazily as next() is called. Each call makes a new wrapper without its own
         * equals, so wrappers from two passes over the same child are not the same object.
         */
        private class UnmodifiableTreeNodeIterator implements Iterator {
            final Iterator underlying;
            private UnmodifiableTreeNodeIterator(Iterator underlying) {
                this.underlying = underlying;
            }

            public boolean hasNext() {
                return underlying.hasNext();
            }

            public Object next() {
                // Assumes the underlying iterator yields ITreeNode; anything else fails with
                // ClassCastException.
                return new UnmodifiableTreeNode((ITreeNode)underlying.next());
            }

            /**
             * Removal would change the tree's structure, so it is rejected.
             */
            public void remove() {
                throw new UnsupportedOperationException();
            }
        }

        /**
         * The filtered iterator is wrapped as well; getPossibleChildDatas walks the schema through
         * this method.
         */
        public Iterator<INode> getChildIterator(Class childType) {
            return new UnmodifiableTreeNodeIterator(delegate.getChildIterator(childType));
        }

        /**
         * Adding an existing node is rejected in the same way as creating one.
         */
        public boolean addChildNode(INode child) {
            throw new UnsupportedOperationException();
        }

        public boolean hasAnyData(INode.RecordContext recordContext) {
            return delegate.hasAnyData(recordContext);
        }

        public byte timeSinceLastData() {
            return delegate.timeSinceLastData();
        }

        /**
         * Unlike structural changes, this setter updates the wrapped node itself.
         */
        public void setTimeSinceLastData(byte ticks) {
            delegate.setTimeSinceLastData(ticks);
        }

        public boolean shouldDeleteAfterReset() {
            return delegate.shouldDeleteAfterReset();
        }

        public long getPathKey() {
            return delegate.getPathKey();
        }

        /**
         * The path key is also written through to the wrapped node.
         */
        public void setPathKey(long pathKey) {
            delegate.setPathKey(pathKey);
        }

        public Class getWritableClass() {
            return delegate.getWritableClass();
        }

        /**
         * Serialization goes through to the wrapped node.
         */
        public void write(IWritable.DataOut output) throws IOException {
            delegate.write(output);
        }
    }

    /**
     * Runs the identifier collision check from the root with an empty map, then the well-known
     * name check. A ClassNotFoundException is rethrown as a RuntimeException carrying only its
     * string form, without the cause. IllegalStateException from either check propagates.
     */
    public static void runValidation() {
        try {
            checkNodeDataTypeSchemaSafety( new HashMap<Long,Class>(), SCHEMA );

        } catch( ClassNotFoundException e ) {
            throw new RuntimeException( e.toString());
        }
        validateWellKnownNames();
    }

    /**
     * Validates first, so a schema that breaks a rule throws before anything is dumped.
     */
    public static void main(String[] args) {
        runValidation();
        SCHEMA.debugDumpTree();
    }

    /**
     * Uses reflection over the fields declared in NodeIdentifier.WellKnownNames and requires every
     * static String value to be distinct. The catch also captures the IllegalStateException thrown
     * inside the loop, as well as any reflection failure. It rethrows a new IllegalStateException
     * whose message is the original exception's toString, for example
     * "java.lang.IllegalStateException: Schema violation on WellKnownName 'x'".
     */
    private static void validateWellKnownNames() {
        try {
            HashSet<String> names = new HashSet<String>();
            Class c = NodeIdentifier.WellKnownNames.class;
            Field[] fields = c.getDeclaredFields();
            for(Field f : fields) {
                // Instance fields and fields of other types are skipped. f.get(null) is valid only
                // for static fields, and HashSet.add returns false on a repeated value, null
                // included.
                if( f.getType() == String.class && Modifier.isStatic( f.getModifiers())) {
                    if(! names.add((String)f.get(null))) {
                        throw new IllegalStateException("Schema violation on WellKnownName '" + f.get(null) + "'");
                    }
                }
            }
        } catch(Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }

}
