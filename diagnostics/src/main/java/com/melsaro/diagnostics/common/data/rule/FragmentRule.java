package com.melsaro.diagnostics.common.data.rule;

import com.melsaro.diagnostics.common.data.IFragmentRule;

import java.io.Serializable;

/**
 * This class wraps a conditional Expression to be evaluated as a component of the Cross VM Profile creation mechanism.
 */
public abstract class FragmentRule implements IFragmentRule, Serializable
{
    static final long serialVersionUID = 4066238120332055233L;

    protected String name;
    protected int expirationCount;
    protected long expirationTime;
    protected Expression condition;
    protected boolean collectingCallProfile;
    protected boolean collectingXvm;
    protected boolean collectingPayload;

    protected FragmentRule()
    {
        super();
    }

    public int getRequiredFragmentKeyMask()
    {
        // With no condition, the rule needs no fragment elements.
        return (null == this.condition) ? 0 : this.condition.getRequiredFragmentKeyMask();
    }

    /**
     * Tests if this rule applies, decrements its internal count (if this rule is in effect) and disables itself if needed.
     */
    public boolean evaluateAndConsume(IFragmentRule.FragmentAccessor theAccessor) throws Exception
    {
        boolean applies = false;

        // An unsynchronized early check, so a concurrent decrement can be missed; the locked
        // decrement below decides the final result.
        if(this.expirationCount > 0)    // try to exit early
        {
            applies = true;

            // A null condition means the rule always applies while its count lasts.
            if(this.condition != null)
            {
                // The condition must produce a Boolean; anything else throws a ClassCastException.
                Boolean b = (Boolean)this.condition.evaluate(theAccessor);
                applies = b.booleanValue();
            }

            if(applies == true)
            {
                synchronized(this)
                {
                    // Post-decrement compares the old value, so a count seen as 0 under the lock
                    // still returns true and the count then becomes -1. Example: count 1 leads to
                    // true with count 0, and a racing second caller then also gets true with count
                    // -1.
                    applies = (this.expirationCount-- >= 0);    // safe in case we're cleared by another thread
                }
            }
        }

        return applies;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return "FragmentRule" +
            " [name=" + this.name +
            ", expirationCount=" + this.expirationCount +
            ", until=" + this.expirationTime +
            ", condition=" + conditionToString() +
            ", collectingCallProfile=" + this.collectingCallProfile +
            ", collectingXvm=" + this.collectingXvm +
                ", collectingPayload=" + this.collectingPayload + "]";
    }

    /**
     * Renders the condition as a string.
     * @return the condition string, "null" if there is no condition, or empty if it cannot be rendered
     */
    protected String conditionToString() {
        String condString;

        if (null == this.condition) {
            condString = "null";
        } else {
            try {
                StringBuffer buffer = new StringBuffer();
                this.condition.convertToString(buffer);
                condString = buffer.toString();
            } catch (Throwable th) {
                // Rendering failures give an empty string, so toString itself never throws because
                // of the condition.
                condString = "";
            }
        }

        return condString;
    }

    /**
     * Predicate asking if this instance prescribes call profiles.
     * @return true if this instance prescribes call profiles
     */
    public boolean prescribesCallProfileCollection()
    {
        return this.collectingCallProfile;
    }

    public boolean prescribesPayloadToCallProfileAttachment()
    {
        return this.collectingPayload;
    }

    /**
     * Predicate asking if this instance prescribes cross vm transaction creation.
     * @return true if this instance prescribes cross vm transactions
     */
    public boolean prescribesCrossVMCallProfileCollection()
    {
        return this.collectingXvm;
    }
}
