package com.melsaro.diagnostics.common.util.collections.tinymaps;

import cern.colt.map.OpenLongObjectHashMap;

import com.melsaro.diagnostics.common.util.collections.EmptyIterator;

import java.util.Iterator;

/**
The {@link OpenLongObjectHashMap} cannot efficiently scale to accommodate empty or very small populations of elements.
This class attempts to provide an <b><i>alternate</i></b> map for Nodes that may have <b>zero</b> or <b>only one</b>
child node. This class is <b><u>NOT</u></b> a universal replacement for the {@link OpenLongObjectHashMap}.
A single child is held in fields; a real map is only created once a second key is added.
*/
public class SmallOpenLongObjectHashMap<T> {
	/**
	 * Stays null until a second distinct key is put; from then on every call goes to it and the
	 * single-child fields are unused.
	 */
	private OpenLongObjectHashMap realMap = null;
	/**
	 * Long.MIN_VALUE whenever no single child is held; only meaningful while onlyChildValue is
	 * non-null.
	 */
	private long onlyChildKey;
	/**
	 * A null here is what marks the map as empty, so a null value put as the only child leaves
	 * size() at 0.
	 */
	private T onlyChildValue;

	/**
	Creates a map with a single element in it. The element is held in fields rather than in an array/collection.
	 */
	public SmallOpenLongObjectHashMap(long key, T value) {
		this.onlyChildKey = key;
		this.onlyChildValue = value;
	}

	/**
	 * Starts empty: key Long.MIN_VALUE and a null value, the same state remove leaves behind.
	 */
	public SmallOpenLongObjectHashMap() {
		this.onlyChildKey = Long.MIN_VALUE;
		this.onlyChildValue = null;
	}

	/**
	 * Once realMap exists the count comes from it, even if removals bring it back to zero or one.
	 */
	public int size() {
		if (realMap != null) {
			return realMap.size();
		} else if (onlyChildValue != null) {
			return 1;
		}
		return 0;
	}

	public Iterator<T> valuesIterator() {
		if (realMap != null) {
			return new LongMapIterator<T>(realMap);
		} else if (onlyChildValue != null) {
			return new SingleObjectIterator<T>(onlyChildValue) {
				@Override
				public void remove() {
					// Removing the single child resets both fields, so the map reads as empty
					// again.
					SmallOpenLongObjectHashMap.this.onlyChildValue = null;
					SmallOpenLongObjectHashMap.this.onlyChildKey = Long.MIN_VALUE;
				}
			};
		}
		return EmptyIterator.EMPTY;
	}

	/**
	 * Returns true when a new key was added, false when an existing single child's value was
	 * replaced.
	 */
	public boolean put(long key, T value) {
		if (realMap != null) {
			return realMap.put(key, value);
		} else if (onlyChildValue != null) {
			// already have child
			if (onlyChildKey == key) {
				this.onlyChildValue = value;
				return false;
			}
			// different key. upgrade to real map, and add 'new' child
			this.realMap = new OpenLongObjectHashMap(27);
			realMap.put(onlyChildKey, onlyChildValue);  // copy old child in
			realMap.put(key, value);  // add new child
			// blank out internal child
			this.onlyChildValue = null;
			this.onlyChildKey = Long.MIN_VALUE;
			return true;
		} else {  // childless
			this.onlyChildKey = key;
			this.onlyChildValue = value;
			return true;
		}
	}

	public T get(long key) {
		if (realMap != null) {
			return (T) realMap.get(key);
		} else if (onlyChildValue != null) {
			if (onlyChildKey == key) {
				return onlyChildValue;
			}
			return null;
		}
		return null;
	}

	public boolean removeKey(long key) {
		if (realMap != null) {
			return realMap.removeKey(key);
		} else if (onlyChildValue != null) {
			if (onlyChildKey == key) {
				this.onlyChildValue = null;
				this.onlyChildKey = Long.MIN_VALUE;
				return true;
			}
		}
		return false;
	}

	/**
	 Finds and returns the key associated with the given value. Does an identity search (==) of all values in this
	 map.
	 */
	public long keyOf(Object value) {
		if (realMap != null) {
			return realMap.keyOf(value);
		} else {
			// Identity comparison, matching the identity search stated above; an equal but
			// distinct object is not found.
			if (onlyChildValue == value) {
				return onlyChildKey;
			}
			// Long.MIN_VALUE doubles as the "not found" result, so a real key of Long.MIN_VALUE
			// can't be told apart.
			return Long.MIN_VALUE;
		}
	}

}
