/*
 * Checks that opening the default entry screen lands on the summary screen that matches the
 * solution flavor. setUp registers a one-shot listener that records the flavor from the first
 * solution state change. The test then navigates on the Swing thread and maps that flavor to the
 * expected target. The listener must be registered before the state first changes; otherwise the
 * flavor stays null and the standalone summary is expected.
 */
package com.melsaro.diagnostics.client.solution.enterprise.tests;

import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.gui.swing.util.SwingRunnable;
import com.melsaro.diagnostics.client.gui.swing.util.SwingThreader;
import com.melsaro.diagnostics.client.screen.Screen;
import com.melsaro.diagnostics.client.solution.SolutionState;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.data.IRun;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;
import junit.framework.AssertionFailedError;

public class UT_VerifyInitialState extends MerlinTestCase {
    
    private GroupBy.Flavor flavor;

    private SolutionState.Listener solutionStateListener;

    public UT_VerifyInitialState() {
        super("Verify Initial State");
    }
    
    protected void setUp() throws Exception {
        // Get the flavor at start up
        SolutionState solnState = solution.getComponentInstance(SolutionState.class);
        // The listener removes itself through the field, so only the flavor from the first change
        // is kept and later changes leave it untouched.
        solutionStateListener = new SolutionState.Listener() {
            public void solutionStateChanged(IRun run, GroupBy groupBy, GroupBy.Flavor flavor) {
                UT_VerifyInitialState.this.flavor = flavor;

                 // we don't care about anything but the first state change
                solnState.removeListener(solutionStateListener);
            }
        };
        
        solnState.addListener(solutionStateListener);
    }

    public void testInitialState() {
        // A list lets the anonymous runnable hand back the screen, since it cannot assign a local
        // variable; the list is read only after the blocking call returns.
        final List<Feature> navigatedTo = new ArrayList<Feature>();
        SwingRunnable runnable = new SwingRunnable() {
            protected void doSwingWork() {
                navigatedTo.add(solutionNavigator.navigateToDefaultEntryScreen());
            }
        };
        
        try {
            SwingThreader.callInSwingThreadAndWait(runnable);
        } catch (Exception e) {
            throw new AssertionFailedError(e.getMessage());
        } 
        
        Assert.assertTrue(!navigatedTo.isEmpty());
        
        Screen screen = (Screen) navigatedTo.get(0);
        Target actualTarget = screen.getTarget();
        Target shouldBeAt;
        // AM maps to the AM summary, LR and PC both map to the AD summary, and any other flavor,
        // including null, maps to the standalone summary.
        if (GroupBy.Flavor.AM == flavor) {
            shouldBeAt = Target.AM_SUMMARY_SCREEN;
        } else if (GroupBy.Flavor.LR == flavor) {
            shouldBeAt = Target.AD_SUMMARY_SCREEN;
        } else if (GroupBy.Flavor.PC == flavor) {
            shouldBeAt = Target.AD_SUMMARY_SCREEN;
        } else {
            shouldBeAt = Target.STANDALONE_SUMMARY;
        }
        
        Assert.assertEquals(new StringBuffer().append("Expected to be at: ")
                .append(shouldBeAt).append("; actually at: ").append(actualTarget).toString(), shouldBeAt, actualTarget);
    }
}
