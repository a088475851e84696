/*
 * Base exception token holding a type name fixed at construction and returned by getType.
 */
package com.melsaro.diagnostics.common.data.graph;

public abstract class AbstractExceptionToken implements IExceptionToken
{
	protected String exceptionTypeName;
	
	protected AbstractExceptionToken(String typeName)
	{
		exceptionTypeName = typeName;
	}

	public String getType()
	{
		return exceptionTypeName;
	}

}
