/*
 * Rule-expression node for the "~=" operator: evaluates both operands, turns each into a string
 * and returns a Boolean regex match result.
 */
package com.melsaro.diagnostics.common.data.rule;

import com.melsaro.diagnostics.common.data.IFragmentRule;

public class Matches extends BinaryOperator
{
	private static final long serialVersionUID = -3804430145599079396L;

	public Matches(Expression e1, Expression e2)
	{ super(e1,e2); }

	@Override
	protected String getOperator() 
	{ return "~="; }

	@Override
	public Object evaluate(IFragmentRule.FragmentAccessor accessor) throws Exception
	{
		String leftValue = left.evaluate(accessor).toString();		
		String rightValue = right.evaluate(accessor).toString();
		// The whole string must match, so left "abc" against pattern "b" gives false, while "a.c"
		// gives true.
		return new Boolean(leftValue.matches(rightValue));
	}

	@Override
	public int getType() 
	{ return 6; }
}
