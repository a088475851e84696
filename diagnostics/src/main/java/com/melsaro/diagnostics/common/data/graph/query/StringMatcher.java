/*
 * Pairs a string value with a NodeDataFieldMatcher.Type; two matchers are equal only when both the
 * type and the value match.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.node.NodeDataFieldMatcher;

public class StringMatcher
{
	public final String value;

	private final NodeDataFieldMatcher.Type matchType;

	public StringMatcher(String value, NodeDataFieldMatcher.Type matchType)
	{
		this.value = value;
		this.matchType = matchType;
	}

	@Override
    public boolean equals(Object o)
    {
		if (o instanceof StringMatcher)
		{
			StringMatcher oa = (StringMatcher) o;

			// value is dereferenced here and in hashCode, so it must not be null.
			return (matchType == oa.matchType && value.equals(oa.value));
		}

		return false;
    }

	@Override
    public int hashCode()
    {
		// Built from both fields, so matchers that are equal always get equal hashes.
		return value.hashCode() & matchType.hashCode();
    }

	public NodeDataFieldMatcher.Type getMatchType()
	{
		return matchType;
	}

	@Override
    public String toString()
    {
		return "matchType: " + matchType + " value: \"" + value + "\"";
    }

}
