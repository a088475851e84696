/*
 * Builds the "list" query of custom screens for one user and customer, encoding both and caching
 * the result in query.
 */
package com.melsaro.diagnostics.client.datasource;

import com.melsaro.diagnostics.common.net.query.CustomScreensHelper;

import java.util.Set;

public class ListScreensDataHandle extends CustomScreensDataHandle<Set<String>> {
	/**
	 * Constructor for list
	 * 
	 * @param user
	 * @param customer
	 */
	public ListScreensDataHandle(String user, String customer) {
		super(user, customer, "list");
	}
	
	@Override
	public String getQuery() {
		// The fields are overwritten with their encoded form, so encoding happens only on the
		// first call.
		if (query == null) {
			user = encodeParameter(user);
			customer = encodeParameter(customer);
			
			query = CustomScreensHelper.getListQuery(user, null, customer);
		}
		
		return query;
	}
}
