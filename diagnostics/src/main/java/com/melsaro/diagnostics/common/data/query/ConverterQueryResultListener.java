/*
 * Collects query results from a producer in a bounded blocking queue and lets other threads wait
 * on them with a millisecond timeout; every wait returns null once the timeout passes. A received
 * result can be turned into nested maps and lists of strings for generic use, or reduced to the
 * set of node identifier hashes. Multiple results are walked by taking getLast and then pop until
 * pop gives null. One wait method keeps polling until a wanted identifier appears inside a time
 * window.
 */
package com.melsaro.diagnostics.common.data.query;

import com.melsaro.diagnostics.common.data.capture.IUTQueryResultListener;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.data.graph.ITreeTraverser;
import com.melsaro.diagnostics.common.data.graph.TreeTraversal;
import com.melsaro.diagnostics.common.data.graph.impl_oo.InstanceTreeNode;
import com.melsaro.diagnostics.common.data.graph.impl_oo.InstanceTreeRecord;
import com.melsaro.diagnostics.common.data.graph.query.IQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.MultipleQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.QueryTimeRange;
import com.melsaro.diagnostics.common.data.graph.query.TreeNodeQueryResult;
import com.melsaro.diagnostics.common.io.INodeData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class ConverterQueryResultListener implements IQueryResultListener,
                                                     IUTQueryResultListener
{
    /**
     * The queue is shared between the thread delivering results and the threads waiting for them.
     */
    protected BlockingQueue<IQueryResult> queryResultQueue;


    public ConverterQueryResultListener()
    {
        // With the default capacity of one, only a single result can be pending; later ones are
        // dropped until it is taken.
        this(1);
    }

    public ConverterQueryResultListener(int capacity)
    {
        queryResultQueue = new ArrayBlockingQueue<IQueryResult>(capacity);
    }

    public void receiveQueryResult(IQueryResult queryResult)
    {
        // offer never blocks; when the queue is full the result is discarded, and the returned
        // false is ignored.
        queryResultQueue.offer(queryResult);
    }

    public IQueryResult waitForQueryResult(long timeout)
        throws InterruptedException
    {
        // This returns null when no result arrives within timeout milliseconds.
        return queryResultQueue.poll(timeout, TimeUnit.MILLISECONDS);
    }

    public Object waitForGenericQueryResult(long timeout)
        throws InterruptedException
    {
        // A timeout passes null to convert, which returns null, so callers see null rather than an
        // empty map.
        return convert(waitForQueryResult(timeout));
    }

    public Set<String> waitForSrIds(long timeout)
        throws InterruptedException
    {
        // A timeout yields null here, which differs from the empty set returned for a result with
        // no trees.
        return extractSrIds(waitForQueryResult(timeout));
    }


    public void clean() {
        // Discards results still pending, for example so that a stale result is not taken as the
        // answer to the next query.
        queryResultQueue.clear();
    }

    public static Object convert(IQueryResult queryResult)
    {
        if (queryResult == null)
            return null;

        // Every map carries "class", plus "list" for multiple results or "tree" for tree results;
        // any other result type gets only "class".
        Map result = new HashMap();

        result.put("class", queryResult.getClass().getName());

        if (queryResult instanceof MultipleQueryResult)
        {
            List list = new ArrayList();
            result.put("list", list);

            MultipleQueryResult multipleQueryResult = (MultipleQueryResult)queryResult;
            // Each element returned by getLast is converted in turn, possibly recursively, until
            // pop returns null.
            while (multipleQueryResult != null)
            {
                list.add(convert(multipleQueryResult.getLast()));
                multipleQueryResult = multipleQueryResult.pop();
            }
        }
        else if (queryResult instanceof TreeNodeQueryResult)
        {
            TreeNodeQueryResult treeNodeQueryResult = (TreeNodeQueryResult)queryResult;
            result.put("tree", convert(treeNodeQueryResult.getTreeFromOldSerializedObject()));
        }

        return result;
    }

    public static Map convert(INode node)
    {
        if (node == null)
            return null;

        IRecord record = node.getRecord();

        Map result = new HashMap();
        result.put("class", node.getClass().getName());
        // The data's simple class name becomes a key holding its toString, so keys vary with the
        // data type.
        result.put(node.getData().getClass().getSimpleName(), node.getData().toString());
        result.put("data.identifiers", "[" + node.getData().getNodeIdentifier().toString() + "]");

        if (node instanceof InstanceTreeNode)
        {
            InstanceTreeNode instanceTreeNode = (InstanceTreeNode)node;
            Iterator<String> keysIterator = instanceTreeNode.getInvAttributeKeyIterator();
            while (keysIterator.hasNext())
            {
                String key = keysIterator.next();

                // "N/A" means the lookup threw, while "null" means it succeeded with a null value.
                String value = "N/A";
                try
                {
                    Object objectValue = instanceTreeNode.getAnyInvAttribute(key);
                    value = (objectValue != null) ? objectValue.toString() : "null";
                }
                catch (Exception ex)
                {
                    // value stays "N/A"
                }

                result.put("attribute[" + key + "]", value);
            }

            if (instanceTreeNode.isSqlExecute())
            {
                result.put("sql", instanceTreeNode.getSqlStatement());
            }
        }

        // The record is skipped when the node is its own record, which would otherwise recurse
        // without end.
        if (record != null && record != node)
        {
            Map convertedRecord;

            // A record that is itself a node is converted in full; any other record gets only its
            // class name before "value" is added.
            if (record instanceof INode)
                convertedRecord = convert((INode)record);
            else
            {
                convertedRecord = new HashMap();
                convertedRecord.put("class", record.getClass().getName());
            }

            convertedRecord.put("value", record.toString());

            result.put("record", convertedRecord);

            if (record instanceof InstanceTreeRecord)
            {
                InstanceTreeRecord instanceTreeRecord = (InstanceTreeRecord)record;
                // The actual tree and the record's node are converted only when they differ from
                // the current node, which avoids an immediate cycle back to it.
                if (node != instanceTreeRecord.getActualTree())
                    convertedRecord.put("actualTree", convert(instanceTreeRecord.getActualTree()));
            }

            if (record.getNode() != node)
                convertedRecord.put("node", convert(record.getNode()));
        }

        // "children" is always present, as an empty list for a leaf.
        List children = new ArrayList();
        result.put("children", children);

        Iterator childIterator = node.getChildIterator();
        while (childIterator.hasNext())
        {
            INode child = (INode)childIterator.next();
            children.add(convert(child));
        }

        return result;
    }

    /**
     * Returns true once srIdToFind is among the identifiers of tree results whose time range
     * overlaps [startTimeSlice, endTimeSlice]. It returns false on timeout or when a range starts
     * after endTimeSlice. The set accumulates across polls, and results that are not multiple are
     * ignored.
     */
    public boolean waitForSrIdsAndFindSpecific(long timeout, long startTimeSlice, long endTimeSlice, String srIdToFind) throws InterruptedException {
        IQueryResult queryResult;
        Set<String> resultSrIds = new HashSet<String>();
        TreeNodeQueryResult treeNodeQueryResult;
        IQueryResult result;
        // Loops until a match or a later time slice is seen; a timed-out wait returns null and
        // ends the search with false.
        while (true) {

            queryResult = waitForQueryResult(timeout);
            if (null == queryResult) {
                return false;
            }
            if (queryResult instanceof MultipleQueryResult) {
                MultipleQueryResult multipleQueryResult = (MultipleQueryResult) queryResult;

                while (multipleQueryResult != null) {
                    result = multipleQueryResult.getLast();
                    if (!(result instanceof TreeNodeQueryResult)) {
                        multipleQueryResult = multipleQueryResult.pop();
                        continue;
                    }
                    treeNodeQueryResult = (TreeNodeQueryResult) result;
                    QueryTimeRange timeRange = treeNodeQueryResult.getTimeRange();
                    multipleQueryResult = multipleQueryResult.pop();
                    if (null == timeRange) {
                        continue;
                    }
                    // -1 or Long.MAX_VALUE in either bound marks the range as unusable, so it is
                    // printed and skipped. With a window of 100 to 200, a range of 50 to 90 is
                    // skipped, one of 210 to 300 ends the search with false, and one of 150 to 250
                    // is searched.
                    if ((timeRange.getEndTime() != -1) && (timeRange.getStartTime() != -1) &&
                            (timeRange.getEndTime() != Long.MAX_VALUE) && (timeRange.getStartTime() != Long.MAX_VALUE)) {
                        if (timeRange.getEndTime() < startTimeSlice)
                            continue;
                        if (timeRange.getStartTime() > endTimeSlice)
                            return false;
                    } else {
                        System.out.println("invalid time range: " + timeRange);
                        continue;
                    }

                    // Identifiers come from this element only.
                    resultSrIds.addAll(extractSrIds(treeNodeQueryResult));
                    if (resultSrIds.contains(srIdToFind)) {
                        return true;
                    }
                }
            }
        }
    }

    /**
     * A null input gives null; result types other than multiple or tree give an empty set.
     */
    public static Set<String> extractSrIds(IQueryResult queryResult)
    {
        if (queryResult == null)
            return null;

        Set<String> result = new HashSet<String>();

        if (queryResult instanceof MultipleQueryResult)
        {
            MultipleQueryResult multipleQueryResult = (MultipleQueryResult)queryResult;
            while (multipleQueryResult != null)
            {
                result.addAll(extractSrIds(multipleQueryResult.getLast()));
                multipleQueryResult = multipleQueryResult.pop();
            }
        }
        else if (queryResult instanceof TreeNodeQueryResult)
        {
            TreeNodeQueryResult treeNodeQueryResult = (TreeNodeQueryResult)queryResult;
            // A missing tree yields null from the private overload, hence the guard before addAll.
            Set<String> treeSrIds = extractSrIds(treeNodeQueryResult.getTreeFromOldSerializedObject());
            if (treeSrIds != null)
                result.addAll(treeSrIds);
        }

        return result;
    }

    private static Set<String> extractSrIds(ITreeNode rootNode)
    {
        if (rootNode == null)
            return null;

        final Set<String> result = new HashSet<String>();

        // The traversal calls enterNode for each node it reaches, and each call adds that node's
        // identifier to the shared result set.
        new TreeTraversal(rootNode, new ITreeTraverser() {

            public Level enterNode(ITreeNode node, Level lvl) {
                INodeData data = node.getData();

                // Identifiers are stored as the decimal string of longHashCode, so a value
                // searched for must use the same form.
                result.add(String.valueOf(data.getNodeIdentifier().longHashCode()));

                return new Level(node, lvl);
            }

            public boolean exitNode(Level level) {
                return false;
            }

        });

        return result;

    }

}
