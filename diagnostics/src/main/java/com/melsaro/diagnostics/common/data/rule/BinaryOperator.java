/*
 * Shared base for two-operand rule expressions, holding the left and right subtrees and
 * serializing, rendering and collecting their key masks in left-then-right order.
 */
package com.melsaro.diagnostics.common.data.rule;

import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;

public abstract class BinaryOperator extends Expression
{
    private static final long serialVersionUID = 1094262798234133440L;

    public final Expression left;
    public final Expression right;

    protected BinaryOperator(Expression e1, Expression e2)
    {
        left = e1;
        right = e2;
    }

    protected abstract String getOperator();

    public int getRequiredFragmentKeyMask()
    {
        // Union of both sides' masks, e.g. keys 2 and 16 give 18.
        return this.left.getRequiredFragmentKeyMask() | this.right.getRequiredFragmentKeyMask();
    }

    public void write(IWritable.DataOut out) throws IOException
    {
        // Type code first, then left, then right: Expression.readExpression reads in this same
        // order.
        this.writeType(out);
        left.write(out);
        right.write(out);
    }

    public void convertToString(StringBuffer buffer)
    {
        buffer.append("(");
        left.convertToString(buffer);
        buffer.append(")");
        buffer.append(getOperator());
        buffer.append("(");
        right.convertToString(buffer);
        buffer.append(")");
    }
}
