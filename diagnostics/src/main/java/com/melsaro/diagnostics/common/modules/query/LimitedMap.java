/*
 * Hash map that refuses new entries once its size reaches either the configured maximum or the
 * query's limit, with a cap turned off when it is zero or negative. Each cap logs only its first
 * refusal. putAll is routed entry by entry through put, so bulk copies obey the same caps.
 */
package com.melsaro.diagnostics.common.modules.query;

import com.melsaro.diagnostics.common.data.graph.query.Query;
import com.melsaro.diagnostics.common.logging.Loggers;

import java.util.HashMap;
import java.util.Map;

/**
 * A hash map with a hard limit on the number of elements which can be
 * added.
 */

public class LimitedMap<K, V> extends HashMap<K, V> {
    private long maxElements;
	private int queryLimit;
	private String queryString;
    private boolean hardLimitExceeded = false;
	private boolean queryLimitExceeded = false;

	public LimitedMap(long maxElements, Query query) {
        this.maxElements = maxElements;
		this.queryLimit = query.getLimit();
		this.queryString = query.toString();
    }

    public V put(K key, V value) {
		// The size check runs before the key is looked up, so once the map is full even a put for
		// an existing key is refused and the old value stays. A refusal returns null, the same as
		// a fresh insert.
		if (maxElements > 0 && this.size() >= maxElements) {
            if (!hardLimitExceeded) {
				Loggers.QUERY.severe("Query result for " + queryString + " exceeds configured limit of "
					+ maxElements + " elements," + " result map has been truncated!");
                hardLimitExceeded = true;
            }
			return null;
        }

		if (queryLimit > 0 && this.size() >= queryLimit) {
			if (!queryLimitExceeded) {
				Loggers.QUERY.warning("Query result limit (" + queryLimit + ") reached for " + queryString
							+ ", result map has been truncated");
				queryLimitExceeded = true;
			}
			return null;
        }

        return super.put(key, value);
    }

	public void putAll(Map<? extends K, ? extends V> m) {
		for (Map.Entry<? extends K, ? extends V> e : m.entrySet()) {
			// Each entry goes through the capped put, so copying a 10-entry map into one with room
			// for 3 keeps only the first 3 in the source's iteration order.
			put(e.getKey(), e.getValue());
		}
	}
}
