package com.melsaro.diagnostics.client.datasource;

import com.melsaro.diagnostics.common.data.ScreenData;
import com.melsaro.diagnostics.common.net.query.CustomScreensHelper;

import java.util.Set;

/**
 * Handle for fetching a user's saved screens; the query is built once on first request and then
 * reused.
 */
public class GetScreensDataHandle extends CustomScreensDataHandle<Set<ScreenData>> {
	private String fileName; // client specified fileName
	
	/**
	 * Constructor for "GET"
	 * 
	 * The fileName can be <code>null</code>, in which case no file name is put in the query.
	 * 
	 * @param user
	 * @param customer
	 * @param fileName 
	 */
	public GetScreensDataHandle(String user, String customer, String fileName) {
		super(user, customer, "get");
		
		this.fileName = fileName;		
	}

	@Override
	public String getQuery() {
		// Encoding happens only on the first call, so the fields are encoded once; calling it
		// again would double-encode them if query were cleared.
		if (query == null) {
			user = encodeParameter(user);
			customer = encodeParameter(customer);
			
			// A null fileName stays null and is passed through so the query carries no file name.
			if (fileName != null) {
				fileName = encodeParameter(fileName);
			}
			
			query = CustomScreensHelper.getFileQuery(user, null, customer, fileName);
		}

		return query;
	}
}
