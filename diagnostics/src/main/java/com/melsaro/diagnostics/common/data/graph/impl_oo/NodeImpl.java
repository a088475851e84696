/*
 * Tree node that keeps its children in an in-memory list in insertion order. Serialization covers
 * only the base node fields plus a version, so a node read back from a stream starts with no
 * children and gets them again only through addChildNode.
 */
package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class NodeImpl extends AbstractNode {

    /**
     * Insertion-ordered child list; addChildNode does not check for duplicates.
     */
    final ArrayList<INode> children;

    public NodeImpl(INodeData nodeData) {
        super(nodeData);
        children = new ArrayList<INode>();
    }
    
    public NodeImpl(IWritable.DataIn input) throws IOException   {
        super(input);
        input.readAndCheckVersion(this);
        // Children are not part of the stream, so a deserialized node always starts empty.
        children = new ArrayList<INode>();
    }
    
    public void write(IWritable.DataOut output) throws IOException {
        super.write(output);
        output.writeVersion();
    }

    public int getChildCount() {
    	return children.size();
    }
    public long getChildTypes() {
    	return ITreeNode.Helper.getChildTypes(children);
    }

	public Iterator<INode> getChildIterator() {
		return children.iterator();
	}

    public Iterator<INode> getChildIterator(Class childType) {
		return new TypedIterator<INode>(getChildIterator(), childType);
	}
	public boolean addChildNode(INode child) {
		return children.add(child);
	}
}
