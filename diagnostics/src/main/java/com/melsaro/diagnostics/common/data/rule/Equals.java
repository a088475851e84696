/*
 * Equality test between two evaluated subexpressions, using the left value's equals.
 */
package com.melsaro.diagnostics.common.data.rule;

import com.melsaro.diagnostics.common.data.IFragmentRule;

public class Equals extends BinaryOperator
{
    private static final long serialVersionUID = 3835930697278456445L;

    public Equals(Expression e1, Expression e2)
    {
        super(e1, e2);
    }

    @Override
    protected String getOperator()
    {
        return "==";
    }

    public Object evaluate(IFragmentRule.FragmentAccessor theAccessor) throws Exception {
        Object lhValue = left.evaluate(theAccessor);
        Object rhValue = right.evaluate(theAccessor);

        // Types must match too, so Long 200 and String "200" compare unequal; a null left value
        // throws NullPointerException.
        return new Boolean(lhValue.equals(rhValue));
    }

    public int getType() {
        return Expression.EQ;
    }
}
