/*
 * Tracks which fragment keys have arrived for one tag and, once a matching rule has every key it
 * needs, evaluates that rule a single time. When the rule binds, its call profile, cross-VM call
 * profile and payload choices are turned on; they are never turned off. Tags come only from the
 * two factory methods, and an inherited tag starts with cross-VM call profile collection already
 * on.
 */
package com.melsaro.diagnostics.common.data.capture;

import com.melsaro.diagnostics.common.data.IFragmentRule;
import com.melsaro.diagnostics.common.logging.Loggers;

public abstract class FragmentTag
{
    private final IFragmentRuleManager ruleManager;

    private IFragmentRule rule;
    /**
     * Bit mask of keys the found rule needs; compared against keysAvailable.
     */
    private int ruleRequiredKeys;
    /**
     * Bit mask of every key passed to update so far.
     */
    private int keysAvailable = 0;
    private boolean collectCrossVmCallProfiles;
    private boolean collectCallProfile;
    private boolean collectPayload;
    /**
     * Starts true when no rule manager is given, so update then only records keys.
     */
    private boolean ruleHasBeenEvaluated;

    /**
     * Private, so only the nested Default and Inherited classes can extend this.
     */
    private FragmentTag(IFragmentRuleManager rules)
    {
        ruleManager = rules;
        ruleHasBeenEvaluated = null == rules;
    }

    private int addFlags(int flags)
    {
        keysAvailable |= flags;
        return keysAvailable;
    }


    public boolean shouldCollectCrossVmCallProfiles()
    {
        return collectCrossVmCallProfiles;
    }

    public boolean shouldCollectCallProfile()
    {
        return collectCallProfile;
    }

    public boolean shouldCapturePayload()
    {
        return collectPayload;
    }

    public void update(int keys, IFragmentRule.FragmentAccessor accessor)
    {
        addFlags(keys);
        if (ruleHasBeenEvaluated)
        {
            return;
        }

        // Bit value 1 means fragment element 1 is present; it is the string used to find the rule.
        // If no rule is found, the lookup repeats on each later update carrying that bit.
        if (0 != (1 & keys) && null == rule)
        {
            rule = ruleManager.findRule((String)accessor.getFragmentElement(1));
            if (null != rule)
            {
                ruleRequiredKeys = rule.getRequiredFragmentKeyMask();
            }
        }

        // is the rule non-null and have all the keys it needs?
        if (null != rule && 0 == (ruleRequiredKeys & ~keysAvailable))
        {
            // the rule is evaluated only once
            ruleHasBeenEvaluated = true;
            // Stays false if evaluation throws, so a failing rule turns on no collection and,
            // being already marked evaluated, is not retried. Example: required mask 0b110 with
            // keys 0b011 leaves 0b100 missing and waits; after an update with 0b100 the check
            // passes.
            boolean bound = false;
            try
            {
                bound = rule.evaluateAndConsume(accessor);
            }
            catch (Throwable t)
            {
                // a failing rule is logged, not propagated
                String ruleAsString = rule.toString();
                Loggers.COMMON.warning
                    ("Exception while evaluating rule [" + ruleAsString + "]:\n" + t);
            }
            if (bound)
            {
                markForCollection(rule.prescribesCallProfileCollection(),
                                  rule.prescribesCrossVMCallProfileCollection(),
                                  rule.prescribesPayloadToCallProfileAttachment());
            }
        }
    }

    protected void markForCollection(boolean withCallProfile, boolean withCrossVm, boolean withPayload)
    {
        // OR keeps any flag already set, so a later false never clears it.
        collectCallProfile |= withCallProfile;
        collectCrossVmCallProfiles |= withCrossVm;
        collectPayload |= withPayload;
    }

    public static FragmentTag createDefaultTag(IFragmentRuleManager rules)
    {
        return new Default(rules);
    }

    private static class Default extends FragmentTag {
        Default(IFragmentRuleManager rules)
        {
            super(rules);
        }
    }

    public static FragmentTag createInheritedTag(IFragmentRuleManager rules)
    {
        return new Inherited(rules);
    }

    private static class Inherited extends FragmentTag {
        Inherited(IFragmentRuleManager rules)
        {
            super(rules);
            markForCollection(false, true, false); // inherited tags only collect cross-VM call profiles
        }
    }

}
