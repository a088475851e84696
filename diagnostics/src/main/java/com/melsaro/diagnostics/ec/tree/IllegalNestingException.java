/*
 * Checked exception for nesting errors, which can be built with or without a message.
 */
package com.melsaro.diagnostics.ec.tree;

@SuppressWarnings("serial")
public class IllegalNestingException extends Exception
{

	public IllegalNestingException()
	{
		super();
	}

	public IllegalNestingException(String message)
	{
		super(message);
	}

}
