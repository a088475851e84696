/*
 * Builds HTML error pages by inserting a message into a template read once from the Error.html
 * resource beside this class. If reading fails, a minimal built-in page is used instead.
 */
package com.melsaro.diagnostics.common.modules.webserver;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.StringHelper;

import java.io.IOException;
import java.text.MessageFormat;

public class HTMLMessageFactory
{
	private static final String ERROR_PAGE_FILENAME = "Error.html";
	private static final String ERROR_PAGE;

	static
	{
		// This is the fallback template. Its {0} is the slot MessageFormat fills in getErrorHTML.
		String errorPage = "<html><body>{0}</body></html>";
		try
		{
			errorPage = StringHelper.readStringFromStreamAndClose(HTMLMessageFactory.class.getResourceAsStream(ERROR_PAGE_FILENAME), 4096);
		}
		catch (IOException ioe)
		{
			Loggers.WEBSERVER.severe("Failed to load " + ERROR_PAGE_FILENAME + " resource", ioe);
		}

		ERROR_PAGE = errorPage;
	}

	public static String getErrorHTML(String message)
	{
		// MessageFormat treats single quotes in the template as escapes, so literal apostrophes in
		// Error.html must be doubled.
		return MessageFormat.format(ERROR_PAGE, message);
	}
}
