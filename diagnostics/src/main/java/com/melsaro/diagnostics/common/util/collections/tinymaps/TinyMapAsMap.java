package com.melsaro.diagnostics.common.util.collections.tinymaps;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Exposes a TinyMap as a java.util.Map, swapping in a new TinyMap each time a key is added.
 */
public class TinyMapAsMap<K, V> extends AbstractMap<K, V> {

	/**
	 * Starts as the shared empty map; clear() puts it back rather than emptying the current
	 * instance.
	 */
	@SuppressWarnings("unchecked")
	TinyMap<K, V> tinyMap = EmptyTinyMap.EMPTY_MAP;

	/**
	 * The expected size is a hint only: the tiny maps pick their own layout as keys are added.
	 */
	public TinyMapAsMap(int expectedSize) {
	}

	public int size() {
		return tinyMap.size();
	}

	public boolean isEmpty() {
		return tinyMap.isEmpty();
	}

	public boolean containsKey(Object key) {
		return tinyMap.containsKey(key);
	}

	public boolean containsValue(Object value) {
		return tinyMap.containsValue(value);
	}

	public V get(Object key) {
		return tinyMap.get(key);
	}

	@Override
	public V put(K key, V value) {
		// An existing key is changed in place; only a new key makes a new tiny map.
		if (tinyMap.containsKey(key)) {
			return tinyMap.replace(key, value);
		}
		tinyMap = tinyMap.recreateMapAdding__definitelyNotAlreadyInMap(key, value);
		return null;
	}

	@Override
	public V remove(Object key) {
		return tinyMap.removeKey(key);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void clear() {
		tinyMap = EmptyTinyMap.EMPTY_MAP;
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return new AbstractSet<Map.Entry<K, V>>() {
			public int size() {
				return tinyMap.size();
			}

			public Iterator<Map.Entry<K, V>> iterator() {
				final Iterator<K> keys = tinyMap.keysIterator();
				return new Iterator<Map.Entry<K, V>>() {
					public boolean hasNext() {
						return keys.hasNext();
					}

					public Map.Entry<K, V> next() {
						final K key = keys.next();
						return new SimpleEntry<K, V>(key, tinyMap.get(key)) {
							public V setValue(V value) {
								super.setValue(value);
								return tinyMap.replace(key, value);
							}
						};
					}

					public void remove() {
						keys.remove();
					}
				};
			}
		};
	}
}
