/*
 * Resolves a fragment string to its fragment rule.
 */
package com.melsaro.diagnostics.common.data.capture;

import com.melsaro.diagnostics.common.data.IFragmentRule;

public interface IFragmentRuleManager
{
    IFragmentRule findRule(String fragment);
}
