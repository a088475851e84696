/*
 * Orders two trees by comparing their roots with a node comparison supplied by a subclass, then
 * comparing their children pairwise and depth first, in child-iterator order.
 * StructureViaAggregationKey supplies that node comparison from each node's aggregation key,
 * falling back to hash codes when the keys are unequal.
 */
package com.melsaro.diagnostics.common.data.graph;

import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.InfrequentLogger;

import java.util.Comparator;
import java.util.Iterator;

/**
 * Base class for comparing tree structures for sort order purposes. Not
 * suitable for equality testing.
 */
public abstract class TreeComparator implements Comparator
{
    public int compare(Object firstTreeRoot, Object secondTreeRoot)
    {
        // The first nonzero result decides the order; children are only visited when the roots
        // tie.
        int c = compareNode((INode) firstTreeRoot, (INode) secondTreeRoot);
        if (c != 0) return c;
        Iterator ait = ((INode) firstTreeRoot).getChildIterator();
        Iterator bit = ((INode) secondTreeRoot).getChildIterator();
        while (ait.hasNext() && bit.hasNext())
        {
            INode a = (INode) ait.next();
            INode b = (INode) bit.next();
            c = compare(a, b);
            if (c != 0) return c;
        }
        // Every shared child position tied, so the tree with extra children sorts after: roots
        // with children [x, y] against children [x] give 1.
        if (ait.hasNext()) return 1;
        if (bit.hasNext()) return -1;
        return 0;
    }


    protected abstract int compareNode(INode firstNode, INode secondNode);

    private static Integer EQUAL = new Integer(0);
    private static Integer GREATER = new Integer(1);
    private static Integer LESS = new Integer(-1);

    /**
     * Returns null when both are distinct non-null objects, telling the caller to keep comparing;
     * a null argument sorts before any non-null one.
     */
    private static Integer referenceCompare(Object a, Object b)
    {
        if (a == b) return EQUAL;
        if (a == null) return LESS;
        if (b == null) return GREATER;
        return null;
    }

    private static Integer integerCompare(int a, int b)
    {
        return a < b ? LESS : a == b ? EQUAL : GREATER;
    }

    /**
     * A tree structure comparison that only considers structure, and only
     * includes each node's aggregation key as the included information.
     */
    public static class StructureViaAggregationKey extends TreeComparator
    {
        protected int compareNode(INode nodeA, INode nodeB)
        {
            return compareNodeAggregationKey(nodeA, nodeB);
        }

        public static int compareNodeAggregationKey(INode nodeA, INode nodeB)
        {
            INodeData nodeData1 = nodeA.getData();
            INodeData nodeData2 = nodeB.getData();
            Integer c = referenceCompare(nodeData1, nodeData2);
            if (null != c) return c.intValue();

            INodeData aggKey1 = nodeData1.getAggregationKey();
            INodeData aggKey2 = nodeData2.getAggregationKey();

            // When both keys are the node data itself, the null check above already covers them;
            // otherwise a substituted key may be null and is checked here.
            if (aggKey1 != nodeData1 || aggKey2 != nodeData2)
            {
                c = referenceCompare(aggKey1, aggKey2);
                if (null != c) return c.intValue();
            }
            if (aggKey1.equals(aggKey2))
            {
                return 0;
            }
            // The Integer results are compared by identity, which works because integerCompare
            // only returns the three shared constants; hash codes 5 and 9 give LESS, so -1.
            c = integerCompare(aggKey1.hashCode(), aggKey2.hashCode());
            if (c != EQUAL) return c.intValue();

            c = integerCompare(System.identityHashCode(aggKey1),
                System.identityHashCode(aggKey2));
            if (c != EQUAL) return c.intValue();

            // The keys are unequal but both hash codes tie, so no order can be derived; a warning
            // is logged and the first tree is reported greater.
            InfrequentLogger.getInfrequentLogger(Loggers.ANALYSIS,
                "TreeComparator", null, Long.MAX_VALUE).warning(
                    "aggKey1 != aggKey2, but identityHashCodes are ==");

            return 1;
        }
    }

}
