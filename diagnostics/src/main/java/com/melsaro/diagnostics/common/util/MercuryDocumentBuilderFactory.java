/*
 * Creates a DocumentBuilderFactory while the thread's context class loader is temporarily set to
 * this class's loader, so the factory lookup goes through that loader.
 */
package com.melsaro.diagnostics.common.util;

import javax.xml.parsers.DocumentBuilderFactory;

public class MercuryDocumentBuilderFactory
{
	public static DocumentBuilderFactory newInstance()
	{
		DocumentBuilderFactory dbf = null;

		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		try
		{
			Thread.currentThread().setContextClassLoader(MercuryDocumentBuilderFactory.class.getClassLoader());
			dbf = DocumentBuilderFactory.newInstance();
		}
		finally
		{
			// The finally block restores the caller's loader even if creation throws.
			Thread.currentThread().setContextClassLoader(cl);
		}

		return dbf;
	}
}
