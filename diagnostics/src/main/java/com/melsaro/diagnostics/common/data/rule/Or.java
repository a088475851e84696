/*
 * Rule-expression node for "||": evaluates both operands, each of which must be a Boolean, and
 * returns their logical or.
 */
package com.melsaro.diagnostics.common.data.rule;

import com.melsaro.diagnostics.common.data.IFragmentRule;

public class Or extends BinaryOperator
{
	private static final long serialVersionUID = 840607742164790100L;

	public Or(Expression e1, Expression e2)
	{ super(e1,e2); }

	@Override
	protected String getOperator() 
	{ return "||"; }

	@Override
	public Object evaluate(IFragmentRule.FragmentAccessor accessor) throws Exception
	{
		// Both sides are evaluated before combining, so the right side runs even when the left is
		// already true.
		Boolean leftValue = (Boolean)left.evaluate(accessor);
		Boolean rightValue = (Boolean)right.evaluate(accessor);
		return new Boolean(leftValue.booleanValue() || rightValue.booleanValue());
	}

	@Override
	public int getType() 
	{ return 2; }

}
