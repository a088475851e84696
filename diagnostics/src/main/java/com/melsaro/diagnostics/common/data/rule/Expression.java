/*
 * Root of the rule expression tree: each node evaluates itself against a FragmentAccessor, reports
 * the fragment keys it needs as a bit mask, renders itself as text and writes itself to a stream
 * prefixed by an int type code. readExpression rebuilds a tree from that stream by dispatching on
 * the code and recursing into operands, so write and read order must stay in step.
 */
package com.melsaro.diagnostics.common.data.rule;

import com.melsaro.diagnostics.common.data.IFragmentRule;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.io.Serializable;

public abstract class Expression implements Serializable
{
	private static final long serialVersionUID = 2556303381730500652L;
	/**
	 * Type codes written by writeType and dispatched on by readExpression; changing a value breaks
	 * reading previously written streams.
	 */
	public static final int EMPTY = 0;
    public static final int AND = 1;
    public static final int OR = 2;
    public static final int NOT = 3;
    public static final int EQ = 4;
    public static final int CONTAINS = 5;
    public static final int MATCHES = 6;
    public static final int NEQ = 7;
    public static final int GT = 9;
    public static final int GTE = 10;
    public static final int LT = 11;
    public static final int LTE = 12;
    public static final int LITERAL = 14;
    public static final int FRAG_ELEMENT = 15;

    public abstract int getRequiredFragmentKeyMask();

    public abstract Object evaluate(IFragmentRule.FragmentAccessor theAccessor) throws Exception;
    public abstract int getType();

    public abstract void convertToString(StringBuffer buffer);

    /**
     * Reads one type code, then builds the matching node; operator cases read their operands
     * recursively, and Java's left-to-right argument evaluation reads the left subtree before the
     * right. For example Equals(FragmentElement(2), Literal 200L) is read from 4, 15, 2, 14, then
     * the literal's tag byte 1 and the long 200.
     */
    public static Expression readExpression(IWritable.DataIn in) throws IOException
    {
        int type = in.readInt();

        switch (type)
        {
            // EMPTY and any unknown code yield null rather than an exception.
            case Expression.EMPTY:
                return null;
            case Expression.FRAG_ELEMENT:
                return new FragmentElement(in);
            case Expression.AND:
                return new And(readExpression(in), readExpression(in));
            case Expression.CONTAINS:
                return new Contains(readExpression(in), readExpression(in));
            case Expression.EQ:
                return new Equals(readExpression(in), readExpression(in));
            case Expression.GT:
                return new GreaterThan(readExpression(in), readExpression(in));
            case Expression.GTE:
                return new GreaterOrEqual(readExpression(in), readExpression(in));
            case Expression.LITERAL:
                return new Literal(in);
            case Expression.LT:
                return new LessThan(readExpression(in), readExpression(in));
            case Expression.LTE:
                return new LessOrEqual(readExpression(in), readExpression(in));
            case Expression.MATCHES:
                return new Matches(readExpression(in), readExpression(in));
            case Expression.NEQ:
                return new NotEquals(readExpression(in), readExpression(in));
            case Expression.NOT:
                return new Not(readExpression(in));
            case Expression.OR:
                return new Or(readExpression(in), readExpression(in));
            default:
                return null;
        }
    }

    public abstract void write(IWritable.DataOut out) throws IOException;

	protected void writeType(IWritable.DataOut out) throws IOException
    {
		out.writeInt(getType(), "type");
    }
}
