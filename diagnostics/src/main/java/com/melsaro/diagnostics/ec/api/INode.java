/*
 * Minimal tree contract: a parent link, an untyped child iterator and a child count.
 */
package com.melsaro.diagnostics.ec.api;

import java.util.Iterator;

/**
 * Interface for generic nodes
 */
public interface INode {

  public INode getParent();

  public Iterator childIterator();

  public int childCount();
}
