package com.melsaro.diagnostics.common.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Map;

public abstract class JEnvUtils
{

	/**
	 * Attempts to create the specified filepath and write system properties to
	 * the file.  The method will dump system properties on the console if it
	 * fails to write to the specified filepath. 
	 *  @param filename the file path to dump system properties.
	 *  @return boolean true if success dumping system properties to the
	 *  specified filepath; false if console is used.
	 */
	public static boolean logSystemProperties(String filename)
	{
		PrintStream out;
		boolean rc = false;
		try
		{
			File file = new File(filename);
			File parent = file.getParentFile();
			if (parent != null)
			{
				parent.mkdirs();
			}
			// FileOutputStream truncates an existing file.
			out = new PrintStream(new FileOutputStream(filename) );
			rc = true;
		}
		catch(FileNotFoundException e)
		{
			System.err.println("Failed to open file '" + filename + 
				"'. Dumping system properties to console." );
			// On failure output goes to System.out, which the close() below will then close as
			// well.
			out = System.out;
		}

		out.println("System Properties - " + TimeFormat.format() );
		out.println();

		// Entries print in the Properties table's iteration order, not sorted.
		for (Map.Entry<Object,Object> entry : System.getProperties().entrySet())
		{
			out.println(entry);
		}
		out.close();
		return rc;
	}
}
