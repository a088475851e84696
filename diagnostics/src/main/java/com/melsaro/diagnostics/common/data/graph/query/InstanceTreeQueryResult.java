/*
 * Carries the root of a tree result across the binary stream. write emits the base result fields,
 * a version marker of 1 and then the tree through WritableReader, and the read constructor
 * consumes them in that same order. getTree and getOldSerializedObject both return the same root.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.data.graph.impl_oo.AggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.impl_oo.WritableReader;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.io.Serializable;

public class InstanceTreeQueryResult extends QueryResult
{
  private ITreeNode root;

  public InstanceTreeQueryResult(ITreeNode root)
  {
    this.root = root;
  }
  /**
   * Read constructor.
   */
  public InstanceTreeQueryResult(IWritable.DataIn input) throws IOException
  {
    super(input);
    input.readAndCheckVersion(this);
    // The root that is read back is cast to AggregateTreeNode, so a stream whose top node is
    // another type fails here with a ClassCastException.
    this.root = (AggregateTreeNode) WritableReader.read(input,null);
  }

  /**
   * Write method.
   */
  public void write(IWritable.DataOut output) throws IOException
  {
    super.write(output);
    output.writeCycloneVersion(1);
    /*
     * all members now; in write order
     */
    WritableReader wr = new WritableReader(root);
    wr.write(output);

  }

  public ITreeNode getTree()
  {
    return this.root;
  }

  @Override
  public Serializable getOldSerializedObject() {
    return root;
  }

  @Override
  public boolean isCollatable() {
    return false;
  }

  
}
