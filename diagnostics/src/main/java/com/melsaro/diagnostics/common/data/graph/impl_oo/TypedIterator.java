/*
 * Filters a node iterator down to the nodes whose data is an instance of the given class, skipping
 * null nodes along the way. hasNext advances the base iterator until it finds a match and holds
 * that node in next. next hands the held node out and clears it, so the following hasNext searches
 * further in the base iterator.
 */
package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.INode;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Takes a source iterator and a class that we only be interested in.
 */
public class TypedIterator<T extends INode> implements Iterator<T> {
  private final Iterator<T> baseIterator;
  private final Class childType;
  private T next;

  public TypedIterator(Iterator<T> baseIterator, Class childType) {
    this.baseIterator = baseIterator;
    this.childType = childType;
  }

  public boolean hasNext() {
    while ((null == next) && baseIterator.hasNext()) {
      T node = baseIterator.next();
      if ((null != node) && (childType.isInstance(node.getData()))) {
        next = node;
      }
    }

		return null != next;
  }

  public T next() {
    if ((null == next) && (baseIterator.hasNext()) && !hasNext()) {
      throw new NoSuchElementException();
    }

		T ret = next;
    next = null;
    return ret;
  }

  public void remove() {
    throw new UnsupportedOperationException();
  }
}
