/*
 * Leaf expression naming one fragment element by its bit-mask key; evaluation asks the accessor
 * for that element's value, and the key itself serves as the required-key mask.
 */
package com.melsaro.diagnostics.common.data.rule;

import com.melsaro.diagnostics.common.data.IFragmentRule;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;

public class FragmentElement extends Atom
{
    private static final long serialVersionUID = -880088772874680162L;
    private final int theKey;

    public FragmentElement(int theKey)
    {
        this.theKey = theKey;
    }

    /**
     * Stream constructor used by Expression.readExpression after it has consumed the type code; it
     * reads only the key.
     */
    protected FragmentElement(IWritable.DataIn in ) throws IOException
    {
        this.theKey = in.readInt();
    }

    public void write(IWritable.DataOut out) throws IOException
    {
        this.writeType(out);
        // The payload is the key alone, matching what the stream constructor reads.
        out.writeInt(this.theKey, "theKey");
    }

    public int getRequiredFragmentKeyMask()
    {
        return this.theKey;
    }

    public Object evaluate(IFragmentRule.FragmentAccessor theAccessor)
    {
        return theAccessor.getFragmentElement(this.theKey);
    }

    public int getType()
    {
        return Expression.FRAG_ELEMENT;
    }

    @Override
    public void convertToString(StringBuffer buffer)
    {
        // Only the six single-bit keys have names; any other value, including a combination like
        // 3, renders as <UNKNOWN>.
        String str = "<UNKNOWN>";
        // keys are fragment element bit masks
        switch (this.theKey)
        {
            case 1:
                str = "fragmentId";
                break;
            case 2:
                str = "httpStatus";
                break;
            case 4:
                str = "payload";
                break;
            case 8:
                str = "consumerId";
                break;
            case 16:
                str = "latency";
                break;
            case 32:
                str = "cpu";
                break;
        }

        buffer.append(str);
    }
}
