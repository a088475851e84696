package com.melsaro.diagnostics.common.util.collections.tinymaps;

import java.util.Iterator;

/**
 Data structure for small sets. Implementations of TinySet can
 choose to sacrifice time efficiency for space efficiency (e.g. a set with only one element in it could just be an array
 of size 1).
 */
public interface TinySet<K> {

	/**
	 Returns a set containing this key and the ones currently held by this set.
	 Note that each key is contained in the set only once. This creates a new
	 set object.
	 */
	public TinySet<K> recreateSetAdding(K key);

	/**
	 Returns a TinySet that has the given key added to the set. Unlike
	 {@link #recreateSetAdding(Object)}, this method assumes
	 the given key does not already exist in the set, so
	 no key checking is done against the existing keys.
	 */
	public TinySet<K> recreateSetAdding__definitelyNotAlreadyInSet(K key);

	/**
	 Returns the number of elements in this set.
	 */
	public int size();

	/**
	 Returns <tt>true</tt> if this set contains no elements.
	 */
	public boolean isEmpty();

	/**
	 Returns <tt>true</tt> if this set contains the specified element.
	 * @param key               The key whose presence in this set is to be tested
	 */
	public boolean contains(Object key);

	/**
	 * Removes the element; returns true if it was present.
	 */
	public boolean remove(Object e);

	/**
	 * Walks the elements of this set.
	 */
	public Iterator<K> keysIterator();

}
