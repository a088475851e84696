/*
 * Caps a result list with two limits read at construction: a configured maximum element count and
 * the query's own limit. Either limit is turned off when it is zero or negative. Insertions
 * through the overridden add and addAll methods pass through one of the two add methods. Once the
 * size reaches either cap, those methods refuse the element, and each cap logs only its first
 * refusal per list: a severe message for the configured maximum and a warning for the query limit.
 */
package com.melsaro.diagnostics.common.modules.query;

import com.melsaro.diagnostics.common.data.graph.query.IQuery;
import com.melsaro.diagnostics.common.logging.Loggers;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An array list with a hard limit on the number of elements which can be
 * added.
 */

public class LimitedArray<E> extends ArrayList<E> {
    private long maxElements;
	private int queryLimit;
	private String queryString;
    /**
     * Latches that keep a long run of refused adds from logging once per element.
     */
    private boolean hardLimitExceeded = false;
	private boolean queryLimitExceeded = false;

	public LimitedArray(long maxElements, IQuery query) {
        this.maxElements = maxElements;
		this.queryLimit = query.getLimit();
		this.queryString = query.toString();
    }

    public boolean add(E element) {
		// The configured maximum is checked first, but the smaller cap is hit first; e.g.
		// maxElements 100 with query limit 50 stops at 50 with only the query-limit warning
		// logged.
		if (maxElements > 0 && this.size() >= maxElements) {
            if (!hardLimitExceeded) {
				Loggers.QUERY.severe("Query result for " + queryString + " exceeds configured limit of "
					+ maxElements + " elements," + " result set has been truncated!");
                hardLimitExceeded = true;
            }
			return false;
		}

		if (queryLimit > 0 && this.size() >= queryLimit) {
			if (!queryLimitExceeded) {
				Loggers.QUERY.warning("Query result limit (" + queryLimit + ") reached for " + queryString
							+ ", result set has been truncated");
				queryLimitExceeded = true;
			}
			return false;
        }

        return super.add(element);
    }

	public boolean addAll(Collection<? extends E> c) {
		// Keeps offering every remaining element after a refusal and reports false if at least one
		// of them was refused.
		boolean allAdded = true;
		for (E e : c) {
			if (!add(e))
				allAdded = false; // failed to add at least one element
		}
		return allAdded;
	}

	public boolean addAll(int index, Collection<? extends E> c) {
		for (E e : c) {
			add(index++, e);
		}
		return true;
	}

	/**
	 * Applies the same two caps as add(E); since this method returns void, the caller gets no sign
	 * that an element was dropped.
	 */
	public void add(int index, E element) {
		if (maxElements > 0 && this.size() >= maxElements) {
			if (!hardLimitExceeded) {
				Loggers.QUERY.severe("Query result for " + queryString + " exceeds configured limit of "
					+ maxElements + " elements," + " result set has been truncated!");
				hardLimitExceeded = true;
			}
			return;
		}

		if (queryLimit > 0 && this.size() >= queryLimit) {
			if (!queryLimitExceeded) {
				Loggers.QUERY.warning("Query result limit (" + queryLimit + ") reached for " + queryString
							+ ", result set has been truncated");
				queryLimitExceeded = true;
			}
			return;
		}

		super.add(index, element);
    }
}
