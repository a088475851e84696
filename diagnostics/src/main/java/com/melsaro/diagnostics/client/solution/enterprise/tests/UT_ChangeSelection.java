/*
 * Exercises changing the selected row of the server requests table, once by a simulated mouse
 * click and once by an arrow key. setUp navigates to the server requests screen and caches the
 * screen's first feature, its table control and the table view. Each test picks a neighbouring row
 * inside a SwingRunnable, stores the expected state in a shared field and triggers the input
 * there. After runAndWait returns, the test rethrows any collected failure, waits for data and
 * asks the feature to verify the expected state.
 */
package com.melsaro.diagnostics.client.solution.enterprise.tests;

import com.melsaro.diagnostics.client.component.control.TableControl;
import com.melsaro.diagnostics.client.component.view.DiagnosticsTable;
import com.melsaro.diagnostics.client.feature.DiagnosticsFeature;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureSelection;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.gui.swing.util.SwingRunnable;
import com.melsaro.diagnostics.client.screen.Screen;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.data.graph.Summary;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import junit.framework.AssertionFailedError;

/** A test case for the table selection.
 */
public class UT_ChangeSelection extends MerlinTestCase
{
    /**
     * Table control of the cached feature; its model supplies the record column index used to read
     * the target row's summary.
     */
    private TableControl tableControl;
    /**
     * View of tableControl, cast to DiagnosticsTable; the row count, selection and cell geometry
     * are all read from it inside the Swing work.
     */
    private DiagnosticsTable table;
    /**
     * First feature of the screen; verifyState is called on it once the input has been processed.
     */
    private DiagnosticsFeature feature;
    /**
     * Written by the Swing work before the simulated input and read by the test method after
     * runAndWait and waitForData, so it holds the expectation of the most recent test only.
     */
    private DiagnosticsFeatureState expectedState;

    /**
     * Creates the single test case to be run.
     */
    public UT_ChangeSelection()
    {
        super("Change Selection");
    }

    protected void setUp() throws Exception
    {
        super.setUp();

        // The cast and the isSummary check require navigation to land on a non-summary Screen;
        // setUp fails otherwise.
        Screen curScreen = (Screen) navigateToTopLevelTarget(Target.SERVER_REQUESTS_SCREEN);
        assertTrue("Must run test from a non-summary screen.", !curScreen.isSummary());

        // Only the first feature from the screen's iterator is used; its table control and view
        // are looked up from it.
        feature = (DiagnosticsFeature) curScreen.getFeatures().next();
        tableControl = feature.findControl(TableControl.class);
        table = (DiagnosticsTable) tableControl.getView();
    }

    /**
     * Click on the table. Causes the new record to be selected. A verification
     * is made to ensure that the record is properly highlighted.
     */
    public void testByClick()
    {
        // Failures raised inside the Swing work are collected here and rethrown on the test's own
        // thread once runAndWait returns; each run adds at most one entry.
        final List<AssertionFailedError> exceptions = new ArrayList<AssertionFailedError>();
        SwingRunnable swingWork = new SwingRunnable()
        {
            protected void doSwingWork()
            {
                int numRows = table.getRowCount();
                // JTable reports -1 when nothing is selected, so the first branch then picks row 0
                // whenever the table has rows.
                int curRow = table.getSelectedRow();

                int desiredRow;
                // Prefers the row below and falls back to the row above: with 3 rows and row 2
                // selected, 3 < 3 fails and row 1 is chosen. A table with no neighbouring row,
                // such as one with a single row or none, records a failure instead of clicking.
                if (curRow + 1 < numRows)
                {
                    desiredRow = curRow + 1;
                }
                else if (curRow - 1 >= 0)
                {
                    desiredRow = curRow - 1;
                }
                else
                {
                    exceptions.add(new AssertionFailedError("Unable to test selection change when table has only 1 row!"));
                    return;
                }

                // Set the expected state.
                int recordColumnIndex = tableControl.getModel().getRecordColumnIndex();
                // The expected selection is keyed by the unique key of the Summary in the target
                // row's record column, read before the click changes anything.
                Summary desired = (Summary) table.getValueAt(desiredRow, recordColumnIndex);
                // Only the selection part of the expected state is populated; every other argument
                // is null, 0 or -1.
                expectedState = new DiagnosticsFeatureState(null,
                                                            null,
                                                            null,
                                                            null,
                                                            null,
                                                            null,
                                                            null,
                                                            null,
                                                            null,
                                                            null,
                                                            null,
                                                            new DiagnosticsFeatureSelection(desired.getUniqueKey()),
                                                            null,
                                                            null,
                                                            0,
                                                            -1,
                                                            -1);

                // Vertical centre of the target row, assuming all rows share one height: with
                // height 16 and row 1, 16 * 2 - 8 = 24.
                int yPos = table.getRowHeight() * (desiredRow + 1);
                yPos -= table.getRowHeight() / 2;
                Rectangle cellRect = table.getCellRect(desiredRow, recordColumnIndex, true);
                // The horizontal position is half the width of the record column's cell rectangle,
                // measured from the table's left edge.
                int xPos = cellRect.width / 2;

                // Click on the table.
                try
                {
                    // A failed click assertion is caught and stored rather than thrown out of the
                    // Swing work.
                    userSimulator.clickOn(table, xPos, yPos);
                }
                catch (AssertionFailedError e)
                {
                    exceptions.add(e);
                }
            }
        };

        // Blocks until the Swing work finishes, so expectedState and the exceptions list are
        // filled before they are read below.
        runAndWait(swingWork);

        // Throw the first exception if there were any.
        if (!exceptions.isEmpty())
        {
            throw exceptions.get(0);
        }

        // Wait for new selection (and details)
        waitForData();

        // Validate the new selection
        feature.verifyState(expectedState);
    }

    /**
     * Use the keyboard to change the selection. A verification
     * is made to ensure that the record is properly highlighted.
     */
    public void testByKeyboard()
    {
        final List<AssertionFailedError> exceptions = new ArrayList<AssertionFailedError>();
        SwingRunnable keyboardSelection = new SwingRunnable()
        {
            protected void doSwingWork()
            {
                int numRows = table.getRowCount();
                int curRow = table.getSelectedRow();

                int desiredRow;
                int keyStroke;
                // Down arrow reaches the row below and up arrow the row above: with 3 rows and row
                // 0 selected, row 1 and VK_DOWN are chosen. When neither neighbour exists, a
                // failure is recorded and no key is sent.
                if (curRow + 1 < numRows)
                {
                    desiredRow = curRow + 1;
                    keyStroke = KeyEvent.VK_DOWN;
                }
                else if (curRow - 1 >= 0)
                {
                    desiredRow = curRow - 1;
                    keyStroke = KeyEvent.VK_UP;
                }
                else
                {
                    exceptions.add(new AssertionFailedError("Unable to test selection change when table has only 1 row!"));
                    return;
                }

                // Set the expected state.
                int recordColumnIndex = tableControl.getModel().getRecordColumnIndex();
                // The target summary is read before the key press so that the expected key
                // reflects the row the arrow should land on.
                Summary desired = (Summary) table.getValueAt(desiredRow, recordColumnIndex);
                expectedState = new DiagnosticsFeatureState(null,
                                                            null,
                                                            null,
                                                            null,
                                                            null,
                                                            null,
                                                            null,
                                                            null,
                                                            null,
                                                            null,
                                                            null,
                                                            new DiagnosticsFeatureSelection(desired.getUniqueKey()),
                                                            null,
                                                            null,
                                                            0,
                                                            -1,
                                                            -1);


                // The key is typed on the table from within the Swing work, after expectedState
                // has been set.
                userSimulator.typeKey(table, keyStroke);
            }
        };

        // Blocks until the key press work completes so that the shared expected state and failure
        // list are ready.
        runAndWait(keyboardSelection);

        // Throw the first exception if there were any.
        if (!exceptions.isEmpty())
        {
            throw exceptions.get(0);
        }

        // Wait for new selection (and details)
        waitForData();

        // Validate the new selection
        feature.verifyState(expectedState);
    }
}
