/*
 * Rule-expression node for "!=": evaluates both operands and returns true when the left value's
 * equals rejects the right value.
 */
package com.melsaro.diagnostics.common.data.rule;

import com.melsaro.diagnostics.common.data.IFragmentRule;

public class NotEquals extends BinaryOperator
{
	private static final long serialVersionUID = 3835930697278456445L;

	public NotEquals(Expression e1, Expression e2)
	{ super(e1,e2); }

	@Override
	protected String getOperator() 
	{ return "!="; }

	@Override
	public Object evaluate(IFragmentRule.FragmentAccessor accessor) throws Exception
	{
		Object leftValue = left.evaluate(accessor);
		Object rightValue = right.evaluate(accessor);
		// Uses the left object's equals, so Integer 5 against Long 5 counts as not equal.
		return new Boolean(!leftValue.equals(rightValue));
	}

	@Override
	public int getType() 
	{ return 7; }

}
