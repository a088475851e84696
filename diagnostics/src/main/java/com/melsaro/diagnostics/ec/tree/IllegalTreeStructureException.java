/*
 * Extends RuntimeException, so methods that throw it need not declare it.
 */
package com.melsaro.diagnostics.ec.tree;

@SuppressWarnings("serial")
public class IllegalTreeStructureException extends RuntimeException
{
	public IllegalTreeStructureException()
	{
	}
	
	public IllegalTreeStructureException(String message)
	{
		super(message);
	}

}
