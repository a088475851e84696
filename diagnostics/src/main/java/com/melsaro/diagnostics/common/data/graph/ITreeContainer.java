/*
 * Declares a serializable container that exposes the root node of a tree.
 */
package com.melsaro.diagnostics.common.data.graph;

import java.io.Serializable;

public interface ITreeContainer extends Serializable {
  public ITreeNode getRoot();
}
