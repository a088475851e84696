/*
 * Adapts a TinySet to the java.util.Set contract: size, membership, iteration and removal go
 * straight to the held tinySet, while add replaces the field with a new TinySet that also holds
 * the key, and clear resets it to the shared empty set.
 */
package com.melsaro.diagnostics.common.util.collections.tinymaps;

import java.util.AbstractSet;
import java.util.Iterator;

public class TinySetAsSet<E> extends AbstractSet<E> {

	TinySet<E> tinySet = EmptyTinySet.EMPTY_SET;

	public int size() {
		return tinySet.size();
	}

	public boolean isEmpty() {
		return tinySet.isEmpty();
	}

	public boolean contains(Object o) {
		return tinySet.contains(o);
	}

	@Override
	public Iterator<E> iterator() {
		// the methods inherited from AbstractSet are built on this iterator.
		return tinySet.keysIterator();
	}

	@Override
	public boolean add(E e) {
		if (tinySet.contains(e)) {
			return false;
		}
		tinySet = tinySet.recreateSetAdding__definitelyNotAlreadyInSet(e);
		return true;
	}

	@Override
	public boolean remove(Object o) {
		return tinySet.remove(o);
	}

	@Override
	public void clear() {
		tinySet = EmptyTinySet.EMPTY_SET;
	}
}
