/*
 * Constant leaf expression holding a Long or String value, tagged with a one-byte literal type
 * that drives its serialization and text form. It needs no fragment keys and evaluates to the
 * stored value whatever the accessor holds.
 */
package com.melsaro.diagnostics.common.data.rule;

import com.melsaro.diagnostics.common.data.IFragmentRule;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.io.Serializable;

public class Literal extends Atom
{
    private static final long serialVersionUID = 8754779427778822327L;
    /**
     * Literal type tags written after the expression type code; the stream constructor rejects any
     * other tag.
     */
    private static final byte LONG_LITERAL = 1;
    private static final byte STRING_LITERAL = 2;

    private final byte literalType;
    private final Object value;

    /**
     * Only String and Long are accepted; anything else, including null, throws RuntimeException,
     * so write and convertToString never meet another type.
     */
    public Literal(Serializable s)
    {
        this.value = s;

        if (s instanceof String)
        {
            this.literalType = Literal.STRING_LITERAL;
        }
        else if (s instanceof Long)
        {
            this.literalType = Literal.LONG_LITERAL;
        }
        else
        {
            throw new RuntimeException("Invalid Literal value: " + (null == s ? "NULL" : s.getClass().getName()));
        }
    }

    /**
     * Called by Expression.readExpression after the type code; reads the tag byte, then a long or
     * a string according to it.
     */
    protected Literal(IWritable.DataIn in) throws IOException
    {
        this.literalType = in.readByte();

        switch (this.literalType)
        {
            case Literal.LONG_LITERAL:
                this.value = new Long(in.readLong());
                break;
            case Literal.STRING_LITERAL:
                this.value = in.readAnyString();
                break;
            default:
                throw new RuntimeException("Invalid Literal type: " + this.literalType);
        }
    }

    public void write(IWritable.DataOut out) throws IOException
    {
        this.writeType(out);
        out.writeByte(this.literalType, "literalType");

        switch (this.literalType)
        {
            case Literal.LONG_LITERAL:
                out.writeLong(((Long)this.value).longValue(), "value");
                break;
            case Literal.STRING_LITERAL:
                out.writeAnyString((String)this.value, "value");
                break;
        }
    }

    public int getRequiredFragmentKeyMask()
    {
        return 0;
    }

    public Object evaluate(IFragmentRule.FragmentAccessor theAccessor)
    {
        return this.value;
    }

    public int getType()
    {
        return Expression.LITERAL;
    }

    public void convertToString(StringBuffer buffer)
    {
        switch (this.literalType)
        {
            case Literal.LONG_LITERAL:
                buffer.append(this.value.toString());
                break;
            case Literal.STRING_LITERAL:
                // String values are wrapped in double quotes as given while longs print bare, e.g.
                // the long 200 renders as 200 and the string 200 as "200".
                buffer.append('"').append((String)this.value).append('"');
                break;
        }
    }
}
