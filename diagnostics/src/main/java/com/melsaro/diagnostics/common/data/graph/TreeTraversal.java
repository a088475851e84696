package com.melsaro.diagnostics.common.data.graph;

import com.melsaro.diagnostics.common.data.graph.impl_oo.InstanceTreeNode;

import java.io.PrintStream;
import java.util.Iterator;

/**
 * Traverses a tree depth first, letting the traverser skip, remove or
 * cancel at each node.
 */
public class TreeTraversal
{
    private ITreeTraverser.Level currentLevel;
    private final ITreeTraverser traverser;

    /**
     * Create a traversal for the given tree, using the given traverser. Note
     * that the traversal takes place during construction.
     *
     * @param node the node to treat as the root node for the traversal
     * @param traverser called when the traverser encounters new nodes
     */
    public TreeTraversal(ITreeNode node, ITreeTraverser traverser)
    {
        this.traverser = traverser;
        traverseDepthFirst(node);
    }

    /**
     * Iterative depth-first walk. Each Level keeps its own child iterator, so the stack is the
     * chain of parent links and no recursion is needed.
     */
    private void traverseDepthFirst(ITreeNode node)
    {
        // The root's enterNode is given a null parent level. A null result means the traverser
        // wants a default Level.
        currentLevel = traverser.enterNode(node, null);
        if (null == currentLevel) currentLevel = new ITreeTraverser.Level(node,
            null);
        // The root is only entered here. When the root returns TOO_DEEP, CANCEL or SKIP, exitNode
        // is never called for it.
        if ((currentLevel == ITreeTraverser.TOO_DEEP) ||
            (currentLevel == ITreeTraverser.CANCEL) ||
            (currentLevel == ITreeTraverser.SKIP)) return;
        if (currentLevel == ITreeTraverser.REMOVE_NODE)
        {
            throw new IllegalArgumentException("Cannot remove root node");
        }
        while (null != currentLevel)
        {
            Iterator childIterator = currentLevel.getChildIterator();
            if (childIterator.hasNext() == false)
            {
                // A level whose children are exhausted is exited. If exitNode returns true, the
                // node is removed through the parent's iterator, which still sits on this node
                // because next() was just called on it. A removal request from the root is
                // ignored.
                boolean remove = traverser.exitNode(currentLevel);
                currentLevel = currentLevel.getParent();
                if (remove && null != currentLevel)
                {
                    currentLevel.getChildIterator().remove();
                }
                continue;
            }
            node = (ITreeNode) childIterator.next();
            ITreeTraverser.Level newLevel = traverser.enterNode(node,
                currentLevel);
            if (null == newLevel) newLevel = new ITreeTraverser.Level(node,
                currentLevel);
            // The child is not descended into, and the current level is exited early, leaving its
            // remaining siblings unvisited. Removal is refused here because the parent iterator is
            // not positioned on this level's node.
            if (ITreeTraverser.TOO_DEEP == newLevel)
            {
                if (traverser.exitNode(currentLevel))
                {
                    throw new UnsupportedOperationException(
                        "Attempting to remove after TOO_DEEP");
                }
                currentLevel = currentLevel.getParent();
            }
            else if (ITreeTraverser.REMOVE_NODE == newLevel)
            {
                // The removed child is never entered as a level, so exitNode is not called for it.
                childIterator.remove();
            }
            else if (ITreeTraverser.CANCEL == newLevel)
            {
                // CANCEL stops at once, with no exitNode calls for the levels still open.
                return;
            }
            else if (ITreeTraverser.SKIP == newLevel)
            {
                // continue (the while loop)
            }
            else
            {
                currentLevel = newLevel;
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // Various useful debugging stuff:

    /**
     * Dumps a tree to System.out
     * @param node the root node of the tree to dump
     */
    public static void debugDumpTree(ITreeNode node)
    {
        debugDumpTree(node, System.out);
    }

    /**
     * Dumps a tree to System.out
     * @param node the root node of the tree to dump
     * @param dumpRecords if true, the records are dumped
     */
    public static void debugDumpTree(ITreeNode node, boolean dumpRecords)
    {
        debugDumpTree(node, System.out, dumpRecords);
    }

    /**
     * Dumps a tree to the stream specified.  Record values are not dumped.
     * 
     * @param node the root node of the tree to dump
     * @param out the stream to dump to
     */
    public static void debugDumpTree(ITreeNode node, PrintStream out)
    {
        debugDumpTree(node, out, false);
    }

    /**
     * Dumps a tree to a stream.
     * 
     * @param node the root node of the tree to dump
     * @param out the stream
     * @param dumpRecords if true, the records are dumped
     */
    public static void debugDumpTree(ITreeNode node, final PrintStream out,
        final boolean dumpRecords)
    {
        // Level that remembers its depth for indentation
        class DLevel extends ITreeTraverser.Level
        {
            final int depth;

            DLevel(ITreeNode node, ITreeTraverser.Level parent, int depth)
            {
                super(node, parent);
                this.depth = depth;
            }
        }

        out.println("---------------- start -------------------");
        new TreeTraversal(node, new ITreeTraverser()
        {
            public Level enterNode(ITreeNode node, Level lvl)
            {
                // The root prints at depth 1. Each child's depth comes from the DLevel its parent
                // returned, so every Level passed in here must be a DLevel.
                int depth = null == lvl ? 1 : ((DLevel) lvl).depth;
                out.print(depth);
                for (int i = 0; i < depth; i++) out.print("  ");
                String type = null;
                if (node.getData() != null)
                {
                    type = getClassName(node.getData().getClass());
                }
                IRecord record = node.getRecord();
                out.print(type + ":" + node.getData() + "  [hasAnyData: " +
                    node.hasAnyData(null) + "] ");
                if (null == record)
                {
                    out.println("null");
                }
                else
                {
                    out.println(getClassName(record.getClass()));
                    if (dumpRecords)
                    {
                        out.print("            ");
                        out.println(record);
                    }
                }
                if (node instanceof InstanceTreeNode)
                {
                    InstanceTreeNode instance = (InstanceTreeNode) node;
                    Iterator<String> iter = instance.getInvAttributeKeyIterator();
                    while (iter.hasNext())
                    {
                        String key = iter.next();
                        for (int i = 0; i < depth; i++) out.print("  ");
                        out.println(key + " ==> " + instance.getAnyInvAttribute(key));
                    }
                }

                // Returning a fresh DLevel for every node means the walk never skips or prunes.
                // exitNode's false return means nothing is removed either.
                return new DLevel(node, lvl, depth + 1);
            }

            public boolean exitNode(Level level)
            {
                return false;
            }
        });
        out.println("---------------- end -------------------");
    }

    /**
     * Gets the class name, given the class object.
     * 
     * @param clazz the class for which to get the name
     * @return the name
     */
    @SuppressWarnings("unchecked")
    public static String getClassName(Class clazz)
    {
        // Keeps the text after the last '.'. For a top-level class with no package, lastIndexOf
        // returns -1 and the whole name is kept. Nested classes keep their '$' form, e.g.
        // "Outer$Inner".
        String className = clazz.getName();
        return className.substring(className.lastIndexOf('.') + 1);
    }

}
