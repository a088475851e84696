package com.melsaro.diagnostics.client.datasource.builder;

/**
 * The client's name for the attribute a {@link Filter} matches; the common query builder's
 * attribute does the work.
 */
public class Attribute extends com.melsaro.diagnostics.common.data.query.builder.filter.Attribute
{
	public Attribute(String name, String value)
	{
		super(name, value);
	}
}
