/*
 * Substring test between the string forms of two subexpressions.
 */
package com.melsaro.diagnostics.common.data.rule;

import com.melsaro.diagnostics.common.data.IFragmentRule;

public class Contains extends BinaryOperator
{
    private static final long serialVersionUID = -8341973248204673512L;
    public Contains(Expression e1, Expression e2)
    {
        super(e1, e2);
    }

    @Override
    protected String getOperator()
    {
        return ".contains";
    }

    public Object evaluate(IFragmentRule.FragmentAccessor theAccessor) throws Exception {
        String lhValue = left.evaluate(theAccessor).toString();
        String rhValue = right.evaluate(theAccessor).toString();
        // True when the right text occurs anywhere in the left, e.g. "/orders/42" contains
        // "orders"; an empty right string always matches, and a null operand value fails on
        // toString.
        return new Boolean(lhValue.indexOf(rhValue) >= 0);
    }

    public int getType() {
        return Expression.CONTAINS;
    }
}
