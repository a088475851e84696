package com.melsaro.diagnostics.ec.tree;

/**
 * Thrown when an event can not be applied to the node it belongs to, for example when the
 * times it carries would give a negative latency.
 */
@SuppressWarnings("serial")
public class TreeUpdateException extends Exception
{

	public TreeUpdateException(String message)
	{
		super(message);
	}

}
