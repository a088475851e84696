package com.melsaro.diagnostics.client.datasource;

import com.melsaro.diagnostics.common.data.ScreenData;
import com.melsaro.diagnostics.common.net.query.CustomScreensHelper;

/**
 * Renames a screen file, sending its XML and last modified time with the request.
 */
public class RenameScreenDataHandle extends CustomScreensDataHandle<ScreenData> {
	private String fileName; // current fileName
	private String newFile;
	private ScreenData screenData;
	
	/**
	 * Constructor for rename
	 * 
	 * Neither the fileName, newFile, or the screenData can be <code>null</code>, otherwise an
	 * error is thrown
	 * 
	 * @param user
	 * @param customer
	 * @param fileName current file name
	 * @param newFile new file name
	 * @param screenData screen data with XML and last modified date
	 * 
	 * @throws NullPointerException if the fileName, newFile or screenData are <code>null</code>
	 */
	public RenameScreenDataHandle(String user, String customer, String fileName, String newFile, ScreenData screenData) {
		super(user, customer, "rename");
		
		// Checked after super so a missing value fails at construction, not later when getQuery
		// builds the query.
		if (fileName == null || newFile == null || screenData == null) {
			throw new NullPointerException();
		}

		this.fileName = fileName;
		this.newFile = newFile;
		this.screenData = screenData;
	}
	
	@Override
	public String getQuery() {
		// All values are URL encoded only when the query is first built; the stored fields hold
		// encoded text afterwards.
		if (query == null) {
			// url encode
			user = encodeParameter(user);
			customer = encodeParameter(customer);
			fileName = encodeParameter(fileName);
			newFile = encodeParameter(newFile);
			String contents = encodeParameter(screenData.getXML());
			// The timestamp is sent as its decimal millisecond string.
			String lastModified = encodeParameter(Long.toString(screenData.getLastModified()));

			query = CustomScreensHelper.getRenameQuery(user, null, customer, fileName, newFile, contents, lastModified);
		}

		return query;
	}
}
