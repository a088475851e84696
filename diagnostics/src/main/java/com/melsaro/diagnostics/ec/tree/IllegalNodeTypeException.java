package com.melsaro.diagnostics.ec.tree;

/**
 * Thrown for illegal node building format problems.
 */
@SuppressWarnings("serial")
public class IllegalNodeTypeException extends Exception
{

	public IllegalNodeTypeException()
	{
	}

	public IllegalNodeTypeException(String message)
	{
		super(message);
	}

}
