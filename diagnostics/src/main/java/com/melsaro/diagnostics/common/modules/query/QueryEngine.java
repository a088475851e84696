/*
 * Answers graph queries against a DataStore that is looked up by the query's data set name.
 * execute picks a handler by the query's type. Each handler builds a match listener and passes it
 * to findNodes, which hands the query and listener to the DataStore's traversal; the handler then
 * wraps whatever the listener collected in a result object. Record and node-data results are
 * bounded by a row limit that postInitialize computes from the JVM's maximum heap and a module
 * property. The limit lives in a static field shared by all instances and holds -1 until that
 * computation runs.
 */
package com.melsaro.diagnostics.common.modules.query;

import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.FindNodesTraverser;
import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.INodeFilter;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.data.graph.impl_oo.FlatAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.NodeDataPathKey;
import com.melsaro.diagnostics.common.data.graph.node.BucketData;
import com.melsaro.diagnostics.common.data.graph.query.CheckAccessQuery;
import com.melsaro.diagnostics.common.data.graph.query.GenericQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.HasDataQuery;
import com.melsaro.diagnostics.common.data.graph.query.HasDataQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.IQuery;
import com.melsaro.diagnostics.common.data.graph.query.IQueryEngine;
import com.melsaro.diagnostics.common.data.graph.query.IQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.InvalidQueryException;
import com.melsaro.diagnostics.common.data.graph.query.NodeDataQuery;
import com.melsaro.diagnostics.common.data.graph.query.NodeDataQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.Query;
import com.melsaro.diagnostics.common.data.graph.query.QueryError;
import com.melsaro.diagnostics.common.data.graph.query.RecordQuery;
import com.melsaro.diagnostics.common.data.graph.query.RecordQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.TreeNodeQuery;
import com.melsaro.diagnostics.common.data.graph.query.TreeNodeQueryResult;
import com.melsaro.diagnostics.common.datastore.DataStore;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.NodeDataFactory;
import com.melsaro.diagnostics.common.loader.AbstractModuleObject;
import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class defines the functionality for retrieving records
 * from a DataStore.  It implements the <CODE>IQueryEngine</CODE>
 * service
 */
public class QueryEngine extends AbstractModuleObject implements IQueryEngine {
  /**
   * Property key whose value is a number of result rows per gigabyte of maximum heap;
   * setMaxResultRows reads it and falls back to 300000 when it is absent.
   */
  private static final String QUERY_MAX_RESULT_ROWS_PER_GB_HEAP = "query.max_result_rows_per_gb_heap";

  protected PropertiesUtil properties;

  /**
   * Static, so every QueryEngine in the JVM shares one limit. It stays -1 until setMaxResultRows
   * runs with a positive per-GB value.
   */
  protected static long maxResultRows = -1;

  public static long getMaxResultRows() {
    return maxResultRows;
  }

  @Override
  public void postInitialize(IModule module) {
    // properties must be assigned before setMaxResultRows, which reads the per-GB setting from it.
    properties = module.getModuleProperties();
    setMaxResultRows();
    super.postInitialize(module);
  }

  public RecordQueryResult getRecords(RecordQuery query) {
    // Keyed by node data, so repeated matches for the same node land on one entry; the row limit
    // and the query are handed to LimitedMap.
    Map<INodeData, IRecord> records = new LimitedMap<INodeData, IRecord>(maxResultRows, query);
    INode.RecordMatchListener listener = new RecordMatchListener(records, query);
    findNodes(query, listener);
    // The result holds only the collected record values, not the node-data keys.
    return new RecordQueryResult(new HashSet<IRecord>(records.values()));
  }

  public IQueryResult getNodeDatas(NodeDataQuery query) {
	  // Any path keys at all turn the request into an error result without searching.
	  if(query.getPathKeys().length != 0) {
		  return new QueryError("nodedata pathkey based query only supported on the server");
	  }
    Set<EntityKey> nodeDatas = new LimitedSet<EntityKey>(maxResultRows, query);
    // doFillPathKeys decides whether each collected key also gets the list of path keys leading to
    // its node.
    INode.RecordMatchListener listener = new NodeDataMatchListener(nodeDatas, query.doFillPathKeys);
    findNodes(query, listener);
    return new NodeDataQueryResult(nodeDatas);
  }

  public TreeNodeQueryResult getTreeNode(TreeNodeQuery query) {
    // A one-element array lets the listener hand its match back out of the callback. It stays null
    // when nothing matched or no DataStore exists, so the result can carry a null tree.
    final ITreeNode[] tree = new ITreeNode[1];
    INode.RecordMatchListener listener = new TreeNodeMatchListener(tree);
    findNodes(query, listener);
    return new TreeNodeQueryResult(tree[0]);
  }

  @Override
  public IQueryResult execute(IQuery query, INodeFilter nodeFilter) {
    IQueryResult result = null;
    // Types are tested in this order, so a query that is an instance of several of these types
    // goes to the first matching branch.
    if (query != null) {
      if (query instanceof HasDataQuery) {
        result = hasData((HasDataQuery)query);
      } else if (query instanceof TreeNodeQuery) {
        result = getTreeNode((TreeNodeQuery)query);
      } else if (query instanceof RecordQuery) {
        result = getRecords((RecordQuery)query);
      } else if (query instanceof NodeDataQuery) {
          result = getNodeDatas((NodeDataQuery)query);
      } else if (query instanceof CheckAccessQuery) {
        result = canAccessDataStore((CheckAccessQuery)query);
      }
    }
    // A null query or a type not handled above leaves result null and becomes a QueryError.
    if (null == result) {
      Loggers.QUERY.warning("Unsupported query - " + query);
      return new QueryError("Unsupported query - " + query);
    }
    // Checking the level first skips building the debug string when level 5 is off.
    if (Loggers.QUERY.isEnabledFor(5)) {
      Loggers.QUERY.debug("   --> RETURNING: " + result);
    }
    return result;
  }

  public HasDataQueryResult hasData(HasDataQuery query) {
    // Stays false unless the traversal reports at least one matched node.
    boolean[] ret = new boolean[1];
    INode.RecordMatchListener listener = new HasDataMatchListener(ret);
    findNodes(query, listener);
    return new HasDataQueryResult(ret[0]);
  }

  // no fixup is done here; always returns null
  @Override
  public QueryError fixupQueryForDistribution(Query query) throws InvalidQueryException {
    return null;
  }

  /**
  * @param query,  listener used for callbacks for matched results
  * @return NodeDataFactory, or null if there is no DataStore for the query
  */
  public NodeDataFactory findNodes(Query query, INode.RecordMatchListener listener) {
    // May be null when no DataStore is registered under the query's data set name; in that case no
    // traversal runs.
    DataStore cache = getDataStore(query);
    if (cache != null) {
      // Callers in this class ignore the returned factory and read their results from the
      // listener.
      return cache.findNodes(query, listener);
    } else {
      return null;
    }
  }

  /**
   * Performs a quick check of DataStore to see if we'll be able to
   * access the data if we ask for it.
   * 
   * @param query
   * @return a result holding true if the data is accessible
   */
  public GenericQueryResult canAccessDataStore(Query query) {
    boolean ret;
    DataStore cache = getDataStore(query);
    // A missing DataStore is reported as not accessible rather than as an error.
    if (null != cache) {
      ret = cache.dataAccessible();
    } else {
      ret = false;
    }
    return new GenericQueryResult(Boolean.valueOf(ret));
  }

  @Override
  public void assertThreadNotHoldingLocks(IQuery query) {
    // Does nothing when no DataStore is found for the query.
    DataStore cache = getDataStore(query);
    if (null != cache) {
      cache.assertThreadNotHoldingDataLocks();
    }
  }

  /**
   * @param query
   * @return the DataStore to use
   */
  protected DataStore getDataStore(IQuery query) {
    // The cast throws ClassCastException if the object registered under that name is not a
    // DataStore; a null lookup stays null.
    return (DataStore)getModule().getObjectByName(query.getDataSetName());
  }

  private void setMaxResultRows() {
    final long maxResultRowsPerGBHeap = properties.getProperty(QUERY_MAX_RESULT_ROWS_PER_GB_HEAP, 300000L);

    // A zero or negative setting leaves maxResultRows as it was, so on first use it stays -1.
    if ( maxResultRowsPerGBHeap > 0 ) {
      final long ONE_GIGABYTE = 1024L * 1024L * 1024L;

      final long maxJavaHeap = Runtime.getRuntime().maxMemory();

      // Heap in GB times rows per GB, truncated to a long. With a 4 GB max heap and the default
      // 300000 this gives 1,200,000 rows; with 512 MB it gives 150,000.
      maxResultRows = (long) ( ((double)maxJavaHeap / ONE_GIGABYTE) * maxResultRowsPerGBHeap );

      Loggers.QUERY.info( "Max Java heap: " + maxJavaHeap );
      Loggers.QUERY.info( "Configured " + QUERY_MAX_RESULT_ROWS_PER_GB_HEAP + ": " + maxResultRowsPerGBHeap );
      Loggers.QUERY.info( "Setting max query results to " + maxResultRows );
    }
  }

  /**
   * Keeps one record per node data. The first match stores the record, and later matches for the
   * same node are merged into it when both records are aggregates.
   */
  private static class RecordMatchListener extends INode.RecordMatchListener<INode.RecordContext, Object> {
    private final Map<INodeData, IRecord> records;
    private final RecordQuery query;

    public RecordMatchListener(Map<INodeData, IRecord> records, RecordQuery query){
      this.records = records;
      this.query = query;
    }

    @Override
    public void matchedRecord(INode node, FindNodesTraverser.DepthLevel depth, ArrayList<INode> pathToNode, INode.RecordContext recordContext) {
      IRecord record = records.get(node.getData());
      if (record == null) {
        // never seen this record
        if (query.getFlattenedAggregateRecords()){
          // get the flat record
          IRecord flatRecord = FlatAggregateRecord.getFlatRecord(recordContext.getRecord(node));
          if (null != flatRecord) {
            records.put(node.getData(), flatRecord);
          }
        }else {
          records.put(node.getData(), recordContext.getRecord(node));
        }
      } else {
        // If either record is not an aggregate, the later match is dropped and the first stored
        // record stays unchanged.
        if (record instanceof IAggregateRecord && recordContext.getRecord(node) instanceof IAggregateRecord ){
          // just aggregate values, do not touch the children if any
          ((IAggregateRecord) record).aggregate(recordContext.getRecord(node), null);
        }
      }
    }
  }

	/**
	 * Collects one key per matched node through matchedNode; the matchedRecord callback below is
	 * left empty, so records are not read.
	 */
	private static class NodeDataMatchListener extends INode.RecordMatchListener<INode.RecordContext, Object>{
	  private final Set<EntityKey> nodeDatas;
		private final boolean fillPathKeys;

		public NodeDataMatchListener(Set<EntityKey> nodeDatas, boolean fillPathKeys) {
			this.nodeDatas = nodeDatas;
			this.fillPathKeys = fillPathKeys;
    }

		@Override
		public void matchedNode(INode node, FindNodesTraverser.DepthLevel depth, ArrayList<INode> pathToNode) {
			NodeDataPathKey ndpk = new NodeDataPathKey(pathToNode, node);
			if (fillPathKeys){
          // Keys follow the order of pathToNode and skip nodes whose data is BucketData; the
          // matched node's own key is always appended last.
          ArrayList<Long> pathKeys = new ArrayList<Long>();
          for(INode n : pathToNode){
            if (!(n.getData() instanceof BucketData)){ // skip this for bucket data
              pathKeys.add(n.getPathKey());
            }
          }
          pathKeys.add(node.getPathKey());
          ndpk.setPathKeys(pathKeys);
			}
			// Whether a repeated node adds a second entry depends on NodeDataPathKey equality and
			// on LimitedSet.
			nodeDatas.add(ndpk);
		}

		@Override
		public void matchedRecord(INode node, FindNodesTraverser.DepthLevel depth, ArrayList<INode> pathToNode,
				com.melsaro.diagnostics.common.data.graph.INode.RecordContext context) {
    }
  }

  /**
   * Keeps only the last node reported, so with several matches the last one wins. The cast assumes
   * every matched node is an ITreeNode.
   */
  private static class TreeNodeMatchListener extends INode.RecordMatchListener<INode.RecordContext, Object> {
    private final ITreeNode tree[];

    public TreeNodeMatchListener(ITreeNode[] tree) {
      this.tree = tree;
    }


    @Override
    public void matchedRecord(INode node, FindNodesTraverser.DepthLevel depth, ArrayList<INode> pathToNode, INode.RecordContext recordContext) {
      tree[0] = (ITreeNode)node;
    }
  }

	/**
	 * Any matched node sets the flag to true, and nothing ever resets it to false.
	 */
	private static class HasDataMatchListener extends INode.RecordMatchListener<INode.RecordContext, Object>{
		private final boolean[] ret;
		public HasDataMatchListener(boolean[] ret){
			this.ret = ret;
		}
		@Override
		public void matchedNode(INode node, FindNodesTraverser.DepthLevel depth, ArrayList<INode> pathToNode) {
			ret[0] = true;
		}
		@Override
		public void matchedRecord(INode node, FindNodesTraverser.DepthLevel depth, ArrayList<INode> pathToNode,
				com.melsaro.diagnostics.common.data.graph.INode.RecordContext context) {
		}
	}

}
