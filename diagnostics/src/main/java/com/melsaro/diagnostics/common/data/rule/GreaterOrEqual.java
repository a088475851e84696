/*
 * Numeric greater-or-equal comparison between two subexpressions.
 */
package com.melsaro.diagnostics.common.data.rule;

import com.melsaro.diagnostics.common.data.IFragmentRule;

public class GreaterOrEqual extends BinaryOperator
{
    private static final long serialVersionUID = 1312152021698581099L;

    public GreaterOrEqual(Expression e1, Expression e2)
    {
        super(e1, e2);
    }

    @Override
    protected String getOperator()
    {
        return ">=";
    }

    /**
     * Both sides must evaluate to Long: a String literal throws ClassCastException and a null
     * value throws NullPointerException on unboxing; e.g. latency 250 against literal 200 gives
     * true.
     */
    public Object evaluate(IFragmentRule.FragmentAccessor theAccessor) throws Exception {
        Long lhValue = (Long)left.evaluate(theAccessor);
        Long rhValue = (Long)right.evaluate(theAccessor);
        return new Boolean(lhValue.longValue() >= rhValue.longValue());
    }

    public int getType() {
        return Expression.GTE;
    }
}
