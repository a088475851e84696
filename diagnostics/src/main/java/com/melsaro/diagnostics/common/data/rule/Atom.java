/*
 * Common base for leaf expressions, which have no operand subexpressions.
 */
package com.melsaro.diagnostics.common.data.rule;

public abstract class Atom extends Expression
{
    private static final long serialVersionUID = 9048070136055914817L;

    protected  Atom()
    {
        super();
    }
}
