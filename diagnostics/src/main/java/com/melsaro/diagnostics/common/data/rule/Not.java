/*
 * Rule-expression node for logical negation: evaluates its single child, which must yield a
 * Boolean for the cast to pass, and returns the inverted value.
 */
package com.melsaro.diagnostics.common.data.rule;

import com.melsaro.diagnostics.common.data.IFragmentRule;

public class Not extends UnaryOperator
{
	private static final long serialVersionUID = -8639456598944490232L;

	public Not(Expression e)
	{ super(e); }

	@Override
	protected String getOperator() 
	{ return "!"; }

	@Override
	public Object evaluate(IFragmentRule.FragmentAccessor accessor) throws Exception
	{ 
		Boolean value = (Boolean)child.evaluate(accessor);
		return new Boolean(!value.booleanValue());
	}

	@Override
	public int getType() 
	{ return 3; }
}
