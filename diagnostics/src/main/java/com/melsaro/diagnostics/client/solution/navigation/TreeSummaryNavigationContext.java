/*
 * Carries a TreeSummary as navigation context, handing null to the parent and returning the same
 * summary from its getter.
 */
package com.melsaro.diagnostics.client.solution.navigation;

import com.melsaro.diagnostics.common.data.graph.TreeSummary;

public class TreeSummaryNavigationContext extends NavigationContext
{
    protected final TreeSummary treeSummary;

    public TreeSummaryNavigationContext(TreeSummary treeSummary)
    {
        // The parent gets null, so this context's data lives only in treeSummary.
        super(null);
        this.treeSummary = treeSummary;
    }

    public TreeSummary getTreeSummary()
    {
        return treeSummary;
    }
}
