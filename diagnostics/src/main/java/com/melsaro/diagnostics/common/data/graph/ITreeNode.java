package com.melsaro.diagnostics.common.data.graph;

import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.PrintStream;
import java.util.Collection;

/**
 * Interface implemented by all tree nodes
 *
 */
public interface ITreeNode<T extends ITreeNode> extends INode<T>, IWritable {

    public void debugDumpTree();

    public void debugDumpTree(boolean verbose);

    public void debugDumpTree(PrintStream output);

    public void debugDumpTree(PrintStream output, boolean verbose);

    /**
     * Returns a flyweight tree node with the given type (datawise) as the child
     * of the current node.
     *
     * @param data the data of the child node
     * @return a flyweight child node of this node with the given datatype.
     */
    ITreeNode createChildNode(INodeData data);

    ITreeNode createChildNode(
            INodeData data,
            IAggregationContext context);

    short getNodeDataId();

    static public class Helper {
        /**
         * Convenience helper method for avoiding ugly syntax when
         * adding flyweight children to a node.
         * Returns the tree node in question.
         *
         * @param node     - the root node to get the new children
         * @param children - the children to add to the root.
         * @return the root node (for chaining)
         */
        public static ITreeNode addChildNodes(ITreeNode node,
                                              ITreeNode... children) {
            // Children are added in argument order; with no varargs the node is returned
            // unchanged.
            for (final ITreeNode iTreeNode : children) {
                node.addChildNode(iTreeNode);
            }
            return node;

        }

        /**
         * Or the childrens' tree mask.
         *
         * @param children the children to or
         * @return the tree mask created by or'ing
         */
        public static long getChildTypes(final Collection<? extends INode> children) {
            // Starts at 0, so an empty collection produces an empty mask.
            long childrenTypes = 0;
            // get the type mask of the children, which is basically
            // a bitwise OR of each of the children's tree types
            for (INode node : children) {
                // Each node's type is ORed in, so duplicate types collapse to a single bit; for
                // example, types 1, 2 and 2 give 3.
                childrenTypes |= node.getData().getNodeDataType();
            }
            return childrenTypes;
        }
    }
}
