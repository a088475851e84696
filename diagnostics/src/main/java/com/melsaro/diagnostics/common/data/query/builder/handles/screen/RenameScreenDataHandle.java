package com.melsaro.diagnostics.common.data.query.builder.handles.screen;

import com.melsaro.diagnostics.common.data.ScreenData;
import com.melsaro.diagnostics.common.data.query.builder.DataSource;
import com.melsaro.diagnostics.common.net.query.CustomScreensHelper;

public class RenameScreenDataHandle extends CustomScreensDataHandle<ScreenData>
{
	private String fileName;
	private String newFile;
	private ScreenData screenData;
	private String applicationId;
	/**
	 * Constructor
	 * 
	 * @param ds	Data source
	 * @param user	currently logged on user identified by his loginName
	 * @param fileName the old name of the file,
	 * @param newFile the new name of the file (this is also put in the XML ScreenData object)
	 * @param screenData the ScreenData that holds the new XML data
	 * @param customer	the customer that 'the user' belongs to
	 */

	public RenameScreenDataHandle(DataSource ds, String user, String applicationId, String customer, String fileName, String newFile, ScreenData screenData)
	{
		super(ds, user, customer, "rename");
		
		// applicationId is the only optional argument.
		if(fileName == null || newFile == null || screenData == null)
			throw new NullPointerException();
		
		this.fileName = fileName;
		this.newFile = newFile;
		this.screenData = screenData;
		this.applicationId = applicationId;
	}

	public String getQuery() {
		// Fields are encoded in place once. The contents and timestamp are read from screenData at
		// this first call, so later changes to that object are not reflected in the cached query.
		if (query == null) {
			user = encodeParameter(user);
			customer = encodeParameter(customer);
			fileName = encodeParameter(fileName);
			newFile = encodeParameter(newFile);
			// The full XML goes into the query string, so it grows about threefold for characters
			// that need escaping.
			String contents = encodeParameter(screenData.getXML());
			String lastModified = encodeParameter(Long.toString(screenData.getLastModified()));

			if (applicationId != null && !applicationId.isEmpty()) {
				applicationId = encodeParameter(applicationId);
			}
			query = CustomScreensHelper.getRenameQuery(user, applicationId, customer, fileName, newFile, contents, lastModified);
		}

		return query;
	}

}
