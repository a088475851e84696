/*
 * Builds relative request strings for the customscreens component, one per action: list, get,
 * upload, delete and rename. Each query starts with "/customscreens/?", then action, user,
 * customer and application, then the action's own parameters, all joined by '&'. Values are
 * inserted as given, with no URL encoding, unlike ProbeHealthHelper.
 */
package com.melsaro.diagnostics.common.net.query;

public class CustomScreensHelper {
	public static final String COMPONENT = "customscreens";
	public static final String ACTION_ARG = "action";
	public static final String FILE_ARG = "file";
	public static final String NEW_FILE_ARG = "newFile";
	public static final String USER_NAME_ARG = "user";
	public static final String APPLICATION_ID_ARG = "application";
	public static final String CUSTOMER_NAME_ARG = "customer";
	public static final String FILE_CONTENTS_ARG = "contents";
	public static final String LAST_MODIFIED_ARG = "lastModified";
    public static final String PLAIN_TEXT_ARG="plainText";

	public static final String LIST_FILES = "list";
	public static final String GET_FILE = "get";
	public static final String UPLOAD_FILE = "upload";
	public static final String DELETE_FILE = "delete";
	public static final String RENAME_FILE = "rename";
	public static final String GET_TREND_QUERIES = "getTrendQueries";

	public static final String SUCCESS = "Success";
	public static final String FAILURE = "Failure";

    public static final String SHARED_VIEWS = "Shared Views";

	/**
	 * For example, user "ann", application "7" and customer "c1" give
	 * "/customscreens/?action=list&user=ann&customer=c1&application=7".
	 */
	public static String getListQuery(String user,
			String applicationId, String customer) {
		StringBuilder query = new StringBuilder("/"+COMPONENT+"/?");
		query.append(ACTION_ARG+"="+LIST_FILES + "&");
		query.append(getUserCustomerParams(user, customer)+"&");
		query.append(APPLICATION_ID_ARG+"="+applicationId);
		return query.toString();
	}

	public static String getFileQuery(String user,
			String applicationId, String customer, String fileName) {
		StringBuilder query = new StringBuilder("/"+COMPONENT+"/?");
		query.append(ACTION_ARG + "="+GET_FILE + "&");
		query.append(getUserCustomerParams(user, customer)+"&");
		query.append(APPLICATION_ID_ARG + "=" + applicationId);
		// The file parameter is added only for a non-null name; otherwise the query ends at the
		// application parameter.
		if (fileName != null) {
			query.append("&" + FILE_ARG + "=" + fileName);
		}
		return query.toString();
	}

	/**
	 * String concatenation turns any null argument into the text "null" in the query.
	 */
	public static String getUploadQuery(String user, String applicationId,
			String customer, String fileName, String contents, String lastModified) {
		StringBuilder query = new StringBuilder("/"+COMPONENT+"/?");
		query.append(ACTION_ARG+"=" + UPLOAD_FILE + "&");
		query.append(getUserCustomerParams(user, customer)+"&");
		query.append(APPLICATION_ID_ARG+"=" + applicationId + "&");
		query.append(FILE_ARG + "=" + fileName + "&");
		query.append(FILE_CONTENTS_ARG + "=" + contents + "&");
		query.append(LAST_MODIFIED_ARG+"="+lastModified);
		return query.toString();
	}

	public static String getDeleteQuery(String user, String applicationId,
			String customer, String fileName, String lastModified) {
		StringBuilder query = new StringBuilder("/"+COMPONENT+"/?");
		query.append(ACTION_ARG+"="+DELETE_FILE+"&");
		query.append(getUserCustomerParams(user, customer)+"&");
		query.append(APPLICATION_ID_ARG + "=" + applicationId + "&");
		query.append(FILE_ARG + "=" + fileName + "&");
		query.append(LAST_MODIFIED_ARG + "=" + lastModified);
		return query.toString();
	}

	/**
	 * Sends the new name together with the file contents and the last-modified value.
	 */
	public static String getRenameQuery(String user, String applicationId,
			String customer, String fileName, String newName, String contents, String lastModified) {
		StringBuffer query = new StringBuffer("/"+COMPONENT+"/?");
		query.append(ACTION_ARG+"="+RENAME_FILE+"&");
		query.append(getUserCustomerParams(user, customer)+"&");
		query.append(APPLICATION_ID_ARG + "=" + applicationId + "&");
		query.append(FILE_ARG + "=" + fileName + "&");
		query.append(NEW_FILE_ARG + "=" + newName+"&");
		query.append(FILE_CONTENTS_ARG + "=" + contents+"&");
		query.append(LAST_MODIFIED_ARG + "=" + lastModified);
		return query.toString();
	}

	/**
	 * Puts user before customer in every query built here.
	 */
	private static String getUserCustomerParams(String user, String customer) {
		return USER_NAME_ARG+"="+user+"&"+CUSTOMER_NAME_ARG+"="+customer;
	}
}
