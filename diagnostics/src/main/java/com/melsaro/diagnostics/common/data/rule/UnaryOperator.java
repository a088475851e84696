/*
 * Base for rule-expression nodes with one operand, held in child: it passes the child's required
 * fragment-key mask through, serializes as its own type tag followed by the child, and prints as
 * operator(child).
 */
package com.melsaro.diagnostics.common.data.rule;

import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;

public abstract class UnaryOperator extends Expression
{
	private static final long serialVersionUID = -7964890532024466027L;
	protected final Expression child;
	
	protected UnaryOperator(Expression e)
	{ child = e; }

	protected abstract String getOperator();

	@Override
	public int getRequiredFragmentKeyMask()
	{ return child.getRequiredFragmentKeyMask(); }

	@Override
	public void write(IWritable.DataOut output) throws IOException
	{ 
		writeType(output);
		child.write(output);
	}

	@Override
	public void convertToString(StringBuffer buffer)
	{
		// Not, for example, prints as "!(" followed by the child's text and ")".
		buffer.append(getOperator());
		buffer.append("(");
		child.convertToString(buffer);
		buffer.append(")");
	}
}
