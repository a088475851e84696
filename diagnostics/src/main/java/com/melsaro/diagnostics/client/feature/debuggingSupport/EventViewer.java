/*
 * Records events from the solution state, the solution navigator and the screens and features
 * reached through navigation as timestamped text in a read-only text area, for debugging. The
 * constructor registers listeners on the SolutionState and the SolutionNavigator. Each navigation
 * pushes or pops a stack of visited screens, then attaches a shared Feature.Listener and a
 * per-object FeatureState.Listener to the screen now on top and to every feature it holds. Every
 * listener callback goes through appendEventInfo, which builds the message on the calling thread
 * and gives the text-area update to SwingThreader, trimming old lines once a cap is passed. The
 * View panel wraps the text area with Clear, Select All and Copy buttons. dispose removes the
 * navigator and solution state listeners and the top screen's feature listener, and drops the
 * text.
 */
package com.melsaro.diagnostics.client.feature.debuggingSupport;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.FormLayout;
import com.melsaro.diagnostics.client.component.helpers.DataInterval;
import com.melsaro.diagnostics.client.datasource.SummaryDataHandle;
import com.melsaro.diagnostics.client.datasource.builder.FilterSet;
import com.melsaro.diagnostics.client.feature.ExportException;
import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.feature.FeatureViewType;
import com.melsaro.diagnostics.client.feature.state.FeatureState;
import com.melsaro.diagnostics.client.feature.view.FeatureView;
import com.melsaro.diagnostics.client.gui.swing.util.SwingRunnable;
import com.melsaro.diagnostics.client.gui.swing.util.SwingThreader;
import com.melsaro.diagnostics.client.screen.Screen;
import com.melsaro.diagnostics.client.solution.SolutionState;
import com.melsaro.diagnostics.client.solution.navigation.SolutionNavigator;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.data.IRun;
import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.meta.NodeMetaData;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import mercury.picocontainer.Disposable;

/**
 * Acts as a DebuggingFeature but keeps no feature state, data handle or listeners of its own; its
 * only content is the event log.
 */
public class EventViewer implements DebuggingFeature, Disposable {

    // this is used to bound the number of lines in the text area so that memory is not consumed without limit.
    // when the limit is reached, lines are removed from the start.
    private static final int MAX_DISPLAY_LINES = 1000;
    private static final int NUM_LINES_TO_REMOVE = 150;

    /**
     * Holds the whole log: appendEventInfo writes to it through SwingThreader, and the View
     * buttons and CopyAction read, select or clear it.
     */
    private final JTextArea eventDisplay;

    /**
     * Timestamps show weekday, month, day, hour from 1 to 24 (kk), minutes, seconds, milliseconds,
     * time zone and year.
     */
    private final SimpleDateFormat dateFormatter;
    private final SolutionState solutionState;
    private final SolutionState.Listener solutionStateListener;
    private final SolutionNavigator solutionNavigator;
    private final SolutionNavigator.Listener solutionNavigatorListener;
    /**
     * Screens reached through the navigator, with the most recent on top: navigated pushes,
     * goneBack pops, and dispose detaches from the screen on top.
     */
    private final Stack<Screen> visitedScreens;
    /**
     * A single instance is shared by every screen and feature, so removeListener with this same
     * object detaches it from any of them.
     */
    private final Feature.Listener featureListener;
    /**
     * Maps each screen or feature to the FeatureState.Listener created for it; a later visit to
     * the same feature replaces its entry, and an INACTIVE status removes it.
     */
    private final Map<Feature, FeatureState.Listener> featureStateListeners;

    /**
     * Creates a new <code>EventViewer</code>, and prepares it for use.
     *
     * @param solutionState the {@link SolutionState} to get events from.
     * @param solutionNavigator the {@link SolutionNavigator} to get events from.
     */
    public EventViewer(SolutionState solutionState, SolutionNavigator solutionNavigator) {
        this.solutionNavigator = solutionNavigator;
        eventDisplay = new JTextArea();
        dateFormatter = new SimpleDateFormat("E MMM dd kk:mm:ss.SSS z yyyy");

        // add listener to the solution state to find its events.
        this.solutionState = solutionState;
        // Logs every solution state change with its run, grouping and flavor.
        solutionStateListener = new SolutionState.Listener() {
            public void solutionStateChanged(IRun run, GroupBy groupBy, GroupBy.Flavor flavor) {
                appendEventInfo("SolutionState.Listener::solutionStateChanged", "run", run, "groupBy", groupBy,
                        "flavor", flavor);
            }
        };
        visitedScreens = new Stack<Screen>();
        this.solutionState.addListener(solutionStateListener);

        // add listeners to solution navigator to find the events the current screen, feature and their feature states.
        solutionNavigatorListener = createSolutionNavigatorListener();
        this.solutionNavigator.addListener(solutionNavigatorListener);
        featureListener = createFeatureListener();
        featureStateListeners = new HashMap<Feature, FeatureState.Listener>();
    }

    /**
     * Builds a listener bound to one feature; it logs each FeatureState event under a
     * "FeatureState::" name, with its arguments as name/value pairs.
     */
    private FeatureState.Listener createFeatureStateListener(final Feature feature) {
        FeatureState.Listener listener = new FeatureState.Listener() {

            public void statusChanged(FeatureState.Status oldStatus, FeatureState.Status newStatus) {
                // An INACTIVE status detaches this listener from the feature's state, drops its
                // map entry and removes the shared feature listener from the feature; the
                // transition itself is still logged below.
                if (FeatureState.Status.INACTIVE == newStatus) {
                    feature.getFeatureState().removeListener(this);
                    featureStateListeners.remove(feature);
                    feature.removeListener(featureListener);
                }
                appendEventInfo("FeatureState::statusChanged", "oldStatus", oldStatus, "newStatus", newStatus);
            }

            public void metricsChanged(Set<Metric> newMetrics) {
                appendEventInfo("FeatureState::metricsChanged", "newMetrics", newMetrics);
            }

            public void seriesAdded(List<EntityKey> summaryKeys) {
                appendEventInfo("FeatureState::seriesAdded", "summaryKeys", summaryKeys);
            }

            public void seriesRemoved(List<EntityKey> summaryKeys) {
                appendEventInfo("FeatureState::seriesRemoved", "summaryKeys", summaryKeys);
            }

            public void thresholdSet(double threshold, Metric metric) {
                appendEventInfo("FeatureState::thresholdSet", "threshold", threshold, "metric", metric);
            }

            public void metaDataSet(NodeMetaData nodeMetaData) {
                appendEventInfo("FeatureState::metaDataSet", "nodeMetaData", nodeMetaData);
            }

            public void probeGroupChanged(ProbeGroupData probeGroup) {
                appendEventInfo("FeatureState::probeGroupChanged", "probeGroup", probeGroup);
            }

            public void graphTopNChanged(Integer topN) {
                appendEventInfo("FeatureState::graphTopNChanged", "topN", topN);
            }

            public void sortingMetricChanged(Metric sortingMetric) {
                appendEventInfo("FeatureState::sortingMetricChanged", "sortingMetric", sortingMetric);
            }

            public void granularityChanged(IGranularityData newGranularity) {
                appendEventInfo("FeatureState::granularityChanged", "newGranularity", newGranularity);
            }

            public void dataIntervalChanged(DataInterval dataInterval) {
                appendEventInfo("FeatureState::dataIntervalChanged", "dataInterval", dataInterval);
            }

            public void selectionChanged(Object selection) {
                appendEventInfo("FeatureState::selectionChanged", "selection", selection);
            }

            // Zoom and pan bounds are longs, boxed into the varargs array and printed in decimal.
            public void willZoom(long start, long end, IGranularityData targetZoomGranularity) {
                appendEventInfo("FeatureState::willZoom", "start", start, "end", end, "targetZoomGranularity",
                        targetZoomGranularity);
            }

            public void magnificationZoom(long start, long end) {
                appendEventInfo("FeatureState::magnificationZoom", "start", start, "end", end);
            }

            // With no trailing arguments the varargs array is empty, so the log shows the
            // parameter header with no lines under it.
            public void willZoomOut() {
                appendEventInfo("FeatureState::willZoomOut");
            }

            public void zoomed(long start, long end) {
                appendEventInfo("FeatureState::zoomed", "start", start, "end", end);
            }

            public void panned(long start, long end) {
                appendEventInfo("FeatureState::panned", "start", start, "end", end);
            }

            public void zoomReset() {
                appendEventInfo("FeatureState::zoomReset");
            }

            public void filtersChanged(FilterSet newFilterSet) {
                appendEventInfo("FeatureState::filtersChanged", "newFilterSet", newFilterSet);
            }
        };

        return listener;
    }

    /**
     * Builds the single Feature.Listener that logs clicks, renames, deletion and content changes
     * of any feature it is attached to; it keeps no per-feature state, so one instance can be
     * shared.
     */
    private Feature.Listener createFeatureListener() {
        Feature.Listener listener = new Feature.Listener() {
            public void featureClicked(Object selected, Feature feature, MouseEvent mouseEvent) {
                appendEventInfo("Feature.Listener::featureClicked", "selected", selected, "feature", feature,
                        "mouseEvent", mouseEvent);

            }

            public void featureDoubleClicked(Object selected, Feature feature, MouseEvent mouseEvent) {
                appendEventInfo("Feature.Listener::featureDoubleClicked", "selected", selected, "feature", feature,
                        "mouseEvent", mouseEvent);
            }

            public void nameChanged(Feature feature, String oldName, String newName) {
                appendEventInfo("Feature.Listener::nameChanged", "feature", feature, "oldName", oldName, "newName",
                        newName);
            }

            public void deleted(Feature feature) {
                appendEventInfo("Feature.Listener::deleted", "feature", feature);
            }

            public void contentChanged() {
                appendEventInfo("Feature.Listener::contentChanged");
            }
        };

        return listener;
    }

    /**
     * Builds the listener that keeps visitedScreens in step with navigation and hooks listeners
     * onto the screen shown after each move.
     */
    private SolutionNavigator.Listener createSolutionNavigatorListener() {
        SolutionNavigator.Listener listener = new SolutionNavigator.Listener() {

            public void navigated(Feature feature) {
                appendEventInfo("SolutionNavigator.Listener::navigated", "feature", feature);

                // The feature is cast to Screen, so a feature that is not a Screen throws
                // ClassCastException here, after the event has already been logged.
                Screen currentScreen = visitedScreens.push((Screen) feature);
                updateListeners(currentScreen);
            }

            public void goneBack() {
                appendEventInfo("SolutionNavigator.Listener::goneBack");

                Screen currentScreen = null;

                // Both checks guard an empty stack: going back with no recorded screen, or from
                // the only one, leaves currentScreen null and updateListeners does nothing.
                if (!visitedScreens.isEmpty()) {
                    visitedScreens.pop();
                }

                if (!visitedScreens.isEmpty()) {
                    // The screen now on top is the one returned to; hooking it again creates a new
                    // FeatureState.Listener for it and for each of its features, replacing their
                    // map entries.
                    currentScreen = visitedScreens.peek();
                }

                updateListeners(currentScreen);
            }

        };

        return listener;
    }

    /**
     * Attaches the shared feature listener and a fresh FeatureState.Listener first to the screen
     * and then to each feature its iterator yields, recording each state listener in
     * featureStateListeners; a null screen is ignored.
     */
    private void updateListeners(Screen currentScreen) {
        if (null != currentScreen) {
            currentScreen.addListener(featureListener);
            FeatureState.Listener featureStateListener = createFeatureStateListener(currentScreen);
            // this seems to be the only way to get to the feature state for a screen...
            currentScreen.getFeatureState().addListener(featureStateListener);
            // keep track of the listener in order to remove it later.
            featureStateListeners.put(currentScreen, featureStateListener);

            // getFeatures gives a raw Iterator, so each element is cast to Feature, and an element
            // of another type would throw ClassCastException.
            Iterator features = currentScreen.getFeatures();
            while (features.hasNext()) {
                Feature feature = (Feature) features.next();
                feature.addListener(featureListener);
                // this seems to be the only way to get to the feature state for a feature...
                featureStateListener = createFeatureStateListener(feature);
                feature.getFeatureState().addListener(featureStateListener);
                // keep track of the listener in order to remove it later.
                featureStateListeners.put(feature, featureStateListener);
            }
        }
    }

    /**
     * The message is built on the caller's thread, so the timestamp records when the event arrived
     * rather than when it is displayed.
     */
    private void appendEventInfo(String eventDescription, final Object ... eventParams) {

        final StringBuffer messageBuffer = new StringBuffer();
        long time = System.currentTimeMillis();
        Date date = new Date(time);
        messageBuffer.append(dateFormatter.format(date));
        messageBuffer.append(": ");
        messageBuffer.append(eventDescription);
        // Only an explicit null array reaches this branch.
        if (null == eventParams) {
            messageBuffer.append("\n  No event parameters.");
        } else {
            messageBuffer.append("\n      Event parameters: (param name = toString)\n");
            // Parameters alternate name and value: even indexes are names followed by " = ", odd
            // indexes are values followed by a line break. For ("start", 5, "end", 9) this gives "
            // start = 5" and then "        end = 9", with two extra spaces carried over from the
            // previous break. An odd count leaves the last name with " = " and no value.
            for (int i = 0; i < eventParams.length; i++) {
                final Object param = eventParams[i];

                if (0 == i % 2) {
                    messageBuffer.append("      ");
                    if (null == param) {
                        messageBuffer.append("null");
                    } else {
                        messageBuffer.append(param);
                    }
                    messageBuffer.append(" = ");
                } else {
                    if (null == param) {
                        messageBuffer.append("null");
                    } else {
                        messageBuffer.append(param);
                    }
                    messageBuffer.append("\n  ");
                }
            }
        }
        // The blank line separates this event from the next one in the log.
        messageBuffer.append("\n\n");

        // The trimming, appending and caret move all run inside this SwingRunnable, which is
        // passed to SwingThreader for the Swing thread.
        SwingRunnable swingWork = new SwingRunnable() {
            protected void doSwingWork() {

                // Trimming is checked once per message, before appending, so the line count can
                // exceed the cap by the lines of the newest message until the next message trims
                // it.
                if (eventDisplay.getLineCount() > MAX_DISPLAY_LINES) {
                    try {
                        int offset = eventDisplay.getLineEndOffset(NUM_LINES_TO_REMOVE);
                        eventDisplay.getDocument().remove(0, offset);
                    } catch (BadLocationException e) {
                        // If the offset cannot be resolved, the whole log is cleared instead of
                        // being kept over the cap.
                        eventDisplay.setText("");
                        //todo: might want to log an error here; shouldnt happen
                    }
                }

                // After appending, the caret jumps to the end only when nothing is selected, so
                // the log follows new events without disturbing a selection that is about to be
                // copied.
                eventDisplay.append(messageBuffer.toString());
                
                // put the cursor at the end of the events.
                if (eventDisplay.getSelectionStart() == eventDisplay.getSelectionEnd()) {
                    eventDisplay.setCaretPosition(eventDisplay.getDocument().getLength());
                }

            }
        };

        SwingThreader.callInSwingThread(swingWork);
    }







    /**
     * There is nothing to start or stop: the listeners are attached in the constructor and remain
     * until dispose.
     */
    public void activate() {
    }

    public void deactivate() {
    }

    /**
     * Installing an empty PlainDocument drops the logged text at once; the shared feature listener
     * is removed from the screen on top of visitedScreens.
     */
    public void dispose() {
        eventDisplay.setDocument(new PlainDocument());

        solutionNavigator.removeListener(solutionNavigatorListener);
        if (!visitedScreens.isEmpty()) {
            Screen screen = visitedScreens.peek();
            screen.removeListener(featureListener);
        }

        solutionState.removeListener(solutionStateListener);
    }

    /**
     * Export does nothing, and isExportable reports false.
     */
    public void export() throws ExportException {
    }

    /**
     * Offers no data handle, feature state, target or XML form: these getters return null, and
     * addListener and removeListener keep nothing.
     */
    public SummaryDataHandle getDataHandle() {
        return null;
    }

    public Feature.Description getDescription() {
        return new Feature.Description.Impl("Event Viewer");
    }

    public FeatureState getFeatureState() {
        return null;
    }

    /**
     * The view type is ignored; every call returns a new View, and each View builds its panel
     * around the same eventDisplay.
     */
    public FeatureView getFeatureView(FeatureViewType viewType) {
        return new View();
    }

    public int getPriority() {
        return 40;
    }

    public Target getTarget() {
        return null;
    }

    public boolean isExportable() {
        return false;
    }

    public void addListener(Feature.Listener listener) {
    }

    public boolean removeListener(Feature.Listener listener) {
        return false;
    }

    public String toXML() {
        return null;
    }

    /**
     * The primary view: the event log with Clear, Select All and Copy buttons beneath it.
     */
    private class View implements FeatureView {
        public FeatureViewType getType() {
            return FeatureViewType.PRIMARY;
        }

        /**
         * Each call makes the shared text area read-only and sizes it to 100 columns by 20 rows. A
         * Swing component has only one parent, so placing eventDisplay in a new scroll pane
         * removes it from any panel built earlier.
         */
        public JPanel getView() {
            eventDisplay.setEditable(false);
            eventDisplay.setColumns(100);
            eventDisplay.setRows(20);

            AbstractAction clearAction = new AbstractAction() {
                {
                    putValue(Action.NAME, "Clear");
                }

                // Clearing removes all text at once, so trimming in appendEventInfo starts
                // counting again from an empty log.
                public void actionPerformed(ActionEvent e) {
                    eventDisplay.setText("");
                    eventDisplay.requestFocus();
                }
            };

            AbstractAction selectAllAction = new AbstractAction() {
                {
                    putValue(Action.NAME, "Select All");
                }

                public void actionPerformed(ActionEvent e) {
                    // Selecting the whole document length also enables the Copy button through its
                    // caret listener.
                    eventDisplay.select(0, eventDisplay.getDocument().getLength());
                    eventDisplay.requestFocus();
                }
            };

            // The builder's one-column panel holds no components and sits at the top; the scroll
            // pane fills the centre and the button bar sits at the bottom.
            FormLayout layout = new FormLayout("fill:default:grow");
            PanelBuilder builder = new PanelBuilder(layout);
            JPanel buttonBar = ButtonBarFactory.buildCenteredBar(new JButton(clearAction), new JButton(selectAllAction),
                    new JButton(new CopyAction()));
            // Adds 4 pixels of empty space above the bar and keeps its existing border inside that
            // space.
            buttonBar.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0),
                    buttonBar.getBorder()));

            JScrollPane scroller = new JScrollPane(eventDisplay, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                    JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            JPanel panel = new JPanel(new BorderLayout());
            panel.add(builder.getPanel(), BorderLayout.NORTH);
            panel.add(scroller);
            panel.add(buttonBar, BorderLayout.SOUTH);
            return panel;
        }
    }

    /**
     * Copies the selected text, or the whole log when nothing is selected, to the system
     * clipboard. The action starts disabled and its caret listener enables it only while a
     * non-empty selection exists.
     */
    private class CopyAction extends AbstractAction {

        private final Clipboard clippy;

        public CopyAction() {
            // The clipboard is looked up once, inside a privileged block, so under a security
            // manager the lookup runs with this code's own permissions.
            clippy = AccessController.doPrivileged(new PrivilegedAction<Clipboard>() {
                public Clipboard run() {
                    return Toolkit.getDefaultToolkit().getSystemClipboard();
                }
            });
            putValue(Action.NAME, "Copy");
            setEnabled(false);
            eventDisplay.addCaretListener(new CaretListener() {
                public void caretUpdate(CaretEvent caretEvent) {
                    // Dot and mark differ exactly when text is selected, so the enabled state
                    // follows selection changes from the mouse, the keyboard or Select All.
                    if (caretEvent.getDot() == caretEvent.getMark()) {
                        CopyAction.this.setEnabled(false);
                    } else {
                        CopyAction.this.setEnabled(true);
                    }
                }
            });
        }

        public void actionPerformed(ActionEvent e) {
            int selectionStart = eventDisplay.getSelectionStart();
            int selectionEnd = eventDisplay.getSelectionEnd();
            String text;

            // With no selection the whole log is copied; otherwise getText(offset, length) takes
            // the span from start to end.
            if (selectionStart == selectionEnd) {
                text = eventDisplay.getText();
            } else {
                try {
                    text = eventDisplay.getText(selectionStart, selectionEnd - selectionStart);
                } catch (BadLocationException exception) {
                    // this should never happen, we just got these positions using the text component.
                    // just to be safe, use the entire text for the moment.
                    text = eventDisplay.getText();
                }
            }

            StringSelection selection = new StringSelection(text);
            // The same StringSelection serves as both the contents and the clipboard owner;
            // afterwards focus returns to the text area.
            clippy.setContents(selection, selection);
            eventDisplay.requestFocus();
        }
    }
}
