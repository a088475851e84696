/*
 * Checks that choosing a probe group on the Server Requests screen changes only the probe group in
 * the feature state. The test navigates to the screen and confirms it starts on all probe groups.
 * It then finds the buttons of the probe group control and clicks a specific group, then the
 * all-groups button. After each click it rebuilds the expected state from the original snapshot,
 * with only the probe group replaced, and has the feature verify it.
 */
package com.melsaro.diagnostics.client.solution.enterprise.tests;

import com.melsaro.diagnostics.client.component.control.ProbeGroupControl;
import com.melsaro.diagnostics.client.component.view.ProbeGroupView;
import com.melsaro.diagnostics.client.feature.DiagnosticsFeature;
import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.gui.swing.util.SwingRunnable;
import com.melsaro.diagnostics.client.gui.swing.util.SwingThreader;
import com.melsaro.diagnostics.client.screen.Screen;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;

import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;

import junit.framework.Assert;
import junit.framework.AssertionFailedError;

public class UT_SwitchProbeGroup extends MerlinTestCase {
    public UT_SwitchProbeGroup() {
        super("Change Probe Group");
    }
    
    /**
     * Switch from All probe groups to a specific probe group and
     * then switch back to All probe groups on the SR screen.
     * Verify that the feature state updates appropriately.
     *
     */
    public void testSwitchProbeGroup() {
        // Navigate to SR
        Feature navigatedTo = navigateToTopLevelTarget(Target.SERVER_REQUESTS_SCREEN);
        
        // Verify current state is All probe groups
        Screen srScreen = (Screen) navigatedTo;
        DiagnosticsFeature srFeature = srScreen.getFeatureFromScreen(Target.SERVER_REQUESTS);
        // The snapshot is taken before any click, and both later checks compare against it, so any
        // field other than the probe group that shifts during a switch is expected to surface
        // there.
        final DiagnosticsFeatureState originalState = srFeature.getFeatureState();
        final ProbeGroupData probeGroup = originalState.getProbeGroup();
        // The constant is on the left of equals, so a null probe group fails the assertion instead
        // of throwing.
        Assert.assertTrue("Expected to be viewing all probe groups. Instead, probe group is: " + probeGroup, DiagnosticsFeatureState.ALL_PROBE_GROUPS.equals(probeGroup));
        
        // Find the probe group control.
        ProbeGroupControl pgControl = srFeature.findControl(ProbeGroupControl.class);
        Assert.assertTrue("Unable to find probe group control!", null != pgControl);
        ProbeGroupView view = (ProbeGroupView) pgControl.getView();
        List  buttons = view.getButtons();
        JButton allGroupsButton = null;
        JButton otherGroupButton = null;
        // Every button whose text is not "All Probe Groups" overwrites otherGroupButton, so the
        // last such button wins: for buttons [All Probe Groups, A, B] the test switches to B.
        for (Iterator iter = buttons.iterator(); iter.hasNext();) {
            JButton button = (JButton) iter.next();
            if ("All Probe Groups".equals(button.getText())) {
                allGroupsButton = button;
            } else {
                otherGroupButton = button;
            }    
            
        }
        
        // The loop never stops early, so these checks only show that at least one button of each
        // kind was seen.
        Assert.assertTrue("Unable to find the All PG button!", null != allGroupsButton);
        Assert.assertTrue("Unable to find more than 1 probe group!", null != otherGroupButton);      
        Assert.assertTrue("Only found the All PG button!", allGroupsButton != otherGroupButton);
        
        // Switch probe group via doClick
        switchProbeGroup(otherGroupButton);
        verifyChange(originalState, otherGroupButton.getText(), srFeature);
        switchProbeGroup(allGroupsButton);
        verifyChange(originalState, allGroupsButton.getText(), srFeature);
        
        // TODO: consider verifying the data when the probe group changes.
        
        // TODO: consider verifying the enabled state of the radio buttons... 
        
    }
    
    /**
     * Clicks on the Swing event thread and waits for the click handler to return, then sleeps 2000
     * ms so that queued work can finish before the state is read. Any exception, including an
     * interrupted sleep, becomes an AssertionFailedError carrying only the original message.
     */
    private void switchProbeGroup(final JButton button) {
        try {
            SwingThreader.callInSwingThreadAndWait(new SwingRunnable() {
                protected void doSwingWork() {
                    button.doClick();
                }
            });
            
            // sleep so that the event dispatch thread can run
            Thread.sleep(2000);
        } catch (Exception e) {
            throw new AssertionFailedError(e.getMessage());
        } 
    }
    
    /**
     * Copies every field of the original state into a new expected state, replacing only the probe
     * group with one named by the clicked button's text.
     */
    private void verifyChange(DiagnosticsFeatureState originalState, String expectedProbeGroupName, DiagnosticsFeature srFeature) {
        DiagnosticsFeatureState expected = new DiagnosticsFeatureState(null, 
            originalState.getTarget(), 
            originalState.getQueryType(), 
            originalState.getFeatureDataContext(),
            originalState.getGranularity(),
            originalState.getGraphedSeriesIdentifiers(),
            originalState.getGraphTopN(),
            originalState.getMetrics(),
            originalState.getSortingMetric(),
            new ProbeGroupData(expectedProbeGroupName),
            originalState.getFilters(),
            originalState.getSelected(),
            originalState.getSelectedTreeSummary(),
            originalState.getDataInterval(),
            originalState.getOffset(),
            originalState.getZoomStart(),
            originalState.getZoomEnd());
        
        srFeature.verifyState(expected);
    }
}
