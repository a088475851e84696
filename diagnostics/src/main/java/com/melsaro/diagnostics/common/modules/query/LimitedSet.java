/*
 * Hash set that holds at most as many elements as the configured maximum or the query's limit,
 * whichever is smaller, with zero or negative turning a cap off. The first refusal under each cap
 * is logged once, severe for the configured maximum and a warning for the query limit.
 */
package com.melsaro.diagnostics.common.modules.query;

import com.melsaro.diagnostics.common.data.graph.query.Query;
import com.melsaro.diagnostics.common.logging.Loggers;

import java.util.HashSet;

/**
 * A hash set with a hard limit on the number of elements which can be added.
 */
public class LimitedSet<E> extends HashSet<E>{
	private long maxElements;
	private int queryLimit;
	private String queryString;
	private boolean hardLimitExceeded = false;
	private boolean queryLimitExceeded = false;

	public LimitedSet(long maxElements, Query query) {
		this.maxElements = maxElements;
		this.queryLimit = query.getLimit();
		this.queryString = query.toString();
	}

	public boolean add(E element) {
		// The caps are tested before HashSet's own duplicate check, so when the set is full,
		// adding an element already present also returns false and counts as hitting the limit.
		if (maxElements > 0 && this.size() >= maxElements) {
			if (!hardLimitExceeded)	{
				Loggers.QUERY.severe("Query result for " + queryString + " exceeds configured limit of " + maxElements
						+ " elements," + " result set has been truncated!");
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
}
