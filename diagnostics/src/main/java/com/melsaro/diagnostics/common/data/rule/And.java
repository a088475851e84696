/*
 * Logical conjunction node of the rule expression tree, written as "&&" in its text form.
 */
package com.melsaro.diagnostics.common.data.rule;

import com.melsaro.diagnostics.common.data.IFragmentRule;

public class And extends BinaryOperator
{
    private static final long serialVersionUID = -4808107302643227741L;

    public And(Expression e1, Expression e2)
    {
        super(e1, e2);
    }

    @Override
    protected String getOperator()
    {
        return "&&";
    }

    /**
     * Both operands are always evaluated before combining, so an exception on the right surfaces
     * even when the left is false; a non-Boolean operand fails the cast.
     */
    public Object evaluate(IFragmentRule.FragmentAccessor theAccessor) throws Exception {
        Boolean lhValue = (Boolean)left.evaluate(theAccessor);
        Boolean rhValue = (Boolean)right.evaluate(theAccessor);
        return new Boolean(lhValue.booleanValue() && rhValue.booleanValue());
    }

    public int getType() {
        return Expression.AND;
    }
}
