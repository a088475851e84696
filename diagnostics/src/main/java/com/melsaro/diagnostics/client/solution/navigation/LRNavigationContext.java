/*
 * Navigation context that carries only a transaction name and selects no node data.
 */
package com.melsaro.diagnostics.client.solution.navigation;

public class LRNavigationContext extends NavigationContext {
	private final String transactionName;

	public LRNavigationContext(final String transactionName) {
		this.transactionName = transactionName;
	}

	public String getTransactionName() {
		return this.transactionName;
	}
}
