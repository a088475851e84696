package com.melsaro.diagnostics.client.datasource.builder;

/**
 * The client's name for the match function of a {@link Filter}, such as equals(name,'x'); the
 * common query builder's function does the work. Instances come from {@link FunctionFactory}.
 */
public abstract class Function extends com.melsaro.diagnostics.common.data.query.builder.filter.Function
{
	protected Function(String name)
	{
		super(name);
	}
}
