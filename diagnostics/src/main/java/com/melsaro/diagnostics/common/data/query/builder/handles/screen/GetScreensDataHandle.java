package com.melsaro.diagnostics.common.data.query.builder.handles.screen;

import com.melsaro.diagnostics.common.data.ScreenData;
import com.melsaro.diagnostics.common.data.query.builder.DataSource;
import com.melsaro.diagnostics.common.net.query.CustomScreensHelper;

import java.util.Set;

public class GetScreensDataHandle extends CustomScreensDataHandle<Set<ScreenData>>
{
	private String fileName;
	private String applicationId;
	/**
	 * Constructor
	 * 
	 * @param ds	Data source
	 * @param user	currently logged on user identified by his loginName
	 * @param customer	the customer that 'the user' belongs to
	 * @param fileName the file to get, null should return everything the user has access too
	 */

	public GetScreensDataHandle(DataSource ds, String user, String applicationId, String customer, String fileName)
	{
		super(ds, user, customer, "get");
		
		// A null fileName is kept and passed through to the helper unencoded.
		this.fileName = fileName;
		this.applicationId = applicationId;
	}

	public String getQuery()
	{
		// Encodes the fields in place, once; the null check on query prevents double encoding.
		if (query == null)
		{

			user = encodeParameter(user);
			if (applicationId != null && !applicationId.isEmpty()) {
				applicationId = encodeParameter(applicationId);
			}
			customer = encodeParameter(customer);
			if (fileName != null)
			{
				fileName = encodeParameter(fileName);
			}
			query = CustomScreensHelper.getFileQuery(user, applicationId, customer, fileName);
		}

		return query;
	}

}
