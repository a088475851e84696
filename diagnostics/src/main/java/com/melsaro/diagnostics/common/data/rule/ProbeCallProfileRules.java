package com.melsaro.diagnostics.common.data.rule;

import com.melsaro.diagnostics.common.data.IFragmentRule;
import com.melsaro.diagnostics.common.data.capture.IFragmentRuleManager;
import com.melsaro.diagnostics.common.data.graph.query.CallProfileRule;

import java.util.Map;

/**
 * Top level class to contain CallProfileRules, keyed by fragment id.
 */
public class ProbeCallProfileRules implements IFragmentRuleManager 
{
	private Map<String,CallProfileRule> fragmentRules = null;

	public ProbeCallProfileRules()
	{ }
	
	public ProbeCallProfileRules(long expireTime, Map<String,CallProfileRule> newfragmentRules, ProbeCallProfileRules oldPCPR)
	{ 
		// An empty map is kept as null, so a later lookup needs only the null check.
		if ((newfragmentRules == null) || (newfragmentRules.isEmpty()))
			fragmentRules = null;
		else
		{
			// Next-N state is copied across before the new map is put in place, so an unchanged
			// rule keeps counting instead of starting over.
			carryOverNextN(expireTime, newfragmentRules, oldPCPR);
			fragmentRules = newfragmentRules;
		}
	}

	private void carryOverNextN(long expireTime, Map<String, CallProfileRule> newfragmentRules, ProbeCallProfileRules oldPCPR) 
	{
		if ((oldPCPR!=null)&&(oldPCPR.hasAnyCallProfileRules()))
		{
			/*
			 * For each Call Profile Rule in new set, see if there was
			 * a rule in the old set. If so, and the rule hasn't been
			 * modified, assign the old NextN to the new rule so it 
			 * continues rather than being restarted.
			 */
			for (Map.Entry<String, CallProfileRule> newEntry : newfragmentRules.entrySet())
			{
				CallProfileRule newCPR = newEntry.getValue();
				// This lookup also removes an old rule that has expired, so an expired rule never
				// passes on its Next-N.
				CallProfileRule oldCPR = oldPCPR.getCallProfileRule(expireTime,newEntry.getKey());
				// Only a rule with the same lastModified is treated as unmodified. An edited rule
				// starts its Next-N over.
				if ((oldCPR!=null)&&(newCPR.lastModified==oldCPR.lastModified))
					newCPR.setNextN ( oldCPR.getNextN() );
			}
		}
	}

	public boolean hasAnyCallProfileRules() { 
		if ((fragmentRules==null)||(fragmentRules.isEmpty())) return false; 
		return true;
	}

	public CallProfileRule getCallProfileRule(long expireTime, String fragId) {
		if (fragmentRules==null) return null;
		CallProfileRule cpr = fragmentRules.get(fragId);
		if (cpr==null) return null;
		// A rule whose until time is earlier than expireTime is removed from the map during the
		// lookup. For example, until=100 and expireTime=150 removes it and returns null.
		if (cpr.getUntil() < expireTime)
		{
			fragmentRules.remove(fragId);
			return null;
		}
		return fragmentRules.get(fragId);
	}

	@Override
	public IFragmentRule findRule(String fragmentId) 
	{
		if (fragmentRules==null) return null;
		return fragmentRules.get(fragmentId);
	}
}
