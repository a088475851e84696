/*
 * Builds a vertical column of toggle buttons that acts as a single-choice time range selector: one
 * button per granularity, plus a final button for a custom range. setGranularities rebuilds the
 * panel. createContents clears the old buttons while remembering which granularity was selected,
 * then each button is added with its own action, and the remembered or pending choice is
 * reselected. Every button action fires through one shared event manager. Listeners therefore get
 * viewClicked for a preset range, viewZoomed for a custom range picked in a popup, and
 * subTitleChanged when a selection is made in code. The custom button is always the last entry in
 * the button list, and the selection and custom-range methods rely on that.
 */
package com.melsaro.diagnostics.client.component.timerange;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.swing.JideToggleButton;
import com.melsaro.diagnostics.client.component.helpers.DataInterval;
import com.melsaro.diagnostics.client.component.view.DiagnosticsView;
import com.melsaro.diagnostics.client.component.view.ViewXmlHelper;
import com.melsaro.diagnostics.client.data.graph.CustomGranularityData;
import com.melsaro.diagnostics.client.gui.jide.datetime.StartAndEndTimeChooserPanel;
import com.melsaro.diagnostics.client.gui.swing.util.SwingEventListenable;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;
import com.melsaro.diagnostics.client.util.ClientStringUtil;
import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.metal.MetalComboBoxIcon;

/**
 * View for the Time Range control.
 */
public class TimeRangeView extends JPanel implements DiagnosticsView {
    private final IResourceManager resourceManager;

    /**
     * Keeps at most one button selected, and it is the source createContents reads to find the
     * previous selection.
     */
    private final javax.swing.ButtonGroup group;

    /**
     * Recreated on every rebuild; its cursor marks the row where the next button or spacer goes.
     */
    private PanelBuilder builder;

    /**
     * Shared with every button action, so clicks and popup choices reach the same listeners.
     */
    private final SwingEventListenable<DiagnosticsView.Listener> eventManager;

    /**
     * Buttons in layout order; once contents exist, the custom-range button is always the last
     * entry.
     */
    private final List<JideToggleButton> buttons;

    /**
     * A granularity waiting to be selected after the next setGranularities call; null when nothing
     * is pending.
     */
    private IGranularityData selectedGranularity;

    /**
     * Construct a TimeRangeView.
     */
    public TimeRangeView(IResourceManager resourceManager) {
        this.resourceManager = resourceManager;

        buttons = new ArrayList<JideToggleButton>();

        group = new javax.swing.ButtonGroup();

        eventManager = new SwingEventListenable<DiagnosticsView.Listener>(DiagnosticsView.Listener.class, 1);
    }

    public String getTitle() {
        return (resourceManager.getString("time_range.title"));
    }

    public void build() {
        // The contents are built when the granularities are set.
    }

    private void createContents() {
        removeAll();

        // Copying the group's buttons into a list first means the group is not changed while its
        // enumeration is still being walked.
        Enumeration<AbstractButton> e = group.getElements();
        ArrayList<AbstractButton> buttonsToRemove = new ArrayList<AbstractButton>();

        while (e.hasMoreElements()) {
            AbstractButton button = e.nextElement();
            buttonsToRemove.add(button);
        }

        for (AbstractButton button : buttonsToRemove) {
            // The selected button's granularity is saved so setGranularities can reselect it after
            // the rebuild. The custom button's action holds a null granularity, so a custom
            // selection leaves this null and is not carried over.
            if (button.isSelected()) {
                GranularityButtonAction buttonAction = (GranularityButtonAction) button.getAction();
                IGranularityData buttonGranularity = buttonAction.getGranularity();
                selectedGranularity = buttonGranularity;
            }

            group.remove(button);
        }

        buttons.clear();

        // Column one is a 4dlu left margin and column two holds the left-aligned buttons;
        // nextColumn moves the cursor into column two so every later add lands there.
        FormLayout layout = new FormLayout("4dlu, left:default");

        builder = new PanelBuilder(layout, this);
        builder.nextColumn();

        setOpaque(false);
        setBackground(ColorsAndBorders.TRANSPARENT);
        setDoubleBuffered(true);

    }

    /**
     * Set the list of granularities.
     *
     * @param granularities the granularities to display.
     */
    void setGranularities(List<IGranularityData> granularities) {
        createContents();

        // Rows alternate as a 1dlu spacer and then a button row. For three granularities the form
        // ends up spacer, button, spacer, button, spacer, button, spacer, followed by the custom
        // button's row.
        builder.appendRow("1dlu");

        int numGranularities = granularities.size();
        for (int index = 0; index < numGranularities; index++) {
            IGranularityData granularity = granularities.get(index);
            createAndLayoutButton(granularity);

            builder.appendRow("1dlu");
            // Moving onto the spacer row leaves the cursor where the next button appends its own
            // row directly after it.
            builder.nextRow();
        }

        // The custom button gets the whole list so it can pick the best-fitting granularity for a
        // chosen range.
        createAndLayoutCustomDatesButton(granularities);

        // Reselects either the granularity that was selected before the rebuild or one requested
        // while no buttons existed, then clears it so it is applied only once.
        if (null != selectedGranularity) {
            setSelectedGranularity(selectedGranularity);
            selectedGranularity = null;
        }

        revalidate();
    }

    /**
     * Gets the granularity button count.
     *
     * @return the number of granularity buttons.
     */
    int getGranularityCount() {
        // The group includes the custom button, so four granularities give a count of five.
        return group.getButtonCount();
    }

    void setSelectedGranularity(IGranularityData newGranularity) {
        // With no buttons yet, remember the granularity so that it is selected once the granularities are set.
        if (buttons.isEmpty()) {
            selectedGranularity = newGranularity;
            return;
        }

        boolean newGranularityIsCustom = newGranularity instanceof CustomGranularityData;
        // A preset is matched by equals against each button's granularity. The first match is
        // selected and its label is sent as the new subtitle, and buttons before it are
        // deselected. With no match, no subtitle is sent.
        if (!newGranularityIsCustom) {
            for (JideToggleButton button : buttons) {
                GranularityButtonAction buttonAction = (GranularityButtonAction) button.getAction();
                IGranularityData buttonGranularity = buttonAction.getGranularity();

                if (newGranularity.equals(buttonGranularity)) {
                    button.setSelected(true);
                    eventManager.getInputListener().subTitleChanged(button.getText());
                    return;
                }

                button.setSelected(false);
            }
        } else {
            // Any custom granularity maps to the custom button, which is always the last entry.
            JideToggleButton button = buttons.get(buttons.size() - 1);
            button.setSelected(true);
            eventManager.getInputListener().subTitleChanged(button.getText());
        }
    }

    /**
     * Add a listener.
     *
     * @param listener the listener to add.
     */
    public void addListener(DiagnosticsView.Listener listener) {
        eventManager.addListener(listener);
    }

    /**
     * Remove a listener.
     *
     * @param listener the listener to remove.
     */
    public void removeListener(Listener listener) {
        eventManager.removeListener(listener);
    }

    public String toXML() {
        // The XML carries only the fixed view name; no granularity or selection is written.
        return ViewXmlHelper.toXML("TimeRange");
    }

    private void createAndLayoutButton(IGranularityData granularity) {
        // Each button's label and click behaviour come from its action.
        Action action = new GranularityButtonAction(granularity, eventManager);

        JideToggleButton button = new JideToggleButton(action);

        buttons.add(button);

        group.add(button);

        // Appends the button's row below the cursor and moves onto it, so buttons stack in list
        // order.
        builder.appendRow("default");
        builder.nextRow();
        builder.add(button);
    }

    private void createAndLayoutCustomDatesButton(List<IGranularityData> granularities) {
        Action chooseCustomDatesAction = new CustomGranularityButtonAction(granularities, eventManager, resourceManager);

        // Adding the custom button last keeps it at the index that the selection and custom-range
        // code read.
        JideToggleButton customButton = new ToggleDropDownButton(chooseCustomDatesAction);

        buttons.add(customButton);

        group.add(customButton);

        builder.appendRow("default");
        builder.nextRow();
        builder.add(customButton);
    }

    void updateCustomTimeRange(DataInterval dataInterval) {
        // Before the first setGranularities call there is no custom button, so the range is
        // dropped.
        if (!buttons.isEmpty()) {
            JideToggleButton customButton = buttons.get(buttons.size() - 1);
            CustomGranularityButtonAction action = (CustomGranularityButtonAction) customButton.getAction();
            action.updateTimeRange(dataInterval);
        }
    }

    /**
     * Utility class to turn a regular button in a drop down button by a little icon to the right of the button text.
     */
    private static class ToggleDropDownButton extends JideToggleButton {
        /**
         * Construct a ToggleDropDown Button
         *
         * @param action action associated with the button
         */
        public ToggleDropDownButton(Action action) {
            super(action);
            // Shows the combo-box down arrow, and LEADING places the text before the arrow.
            Icon downArrow = new MetalComboBoxIcon();
            setIcon(downArrow);
            setHorizontalTextPosition(SwingConstants.LEADING);
        }
    }


    /**
     * Action for a granularity button. When performed, listeners are notified of the button's granularity.
     */
    private static class GranularityButtonAction extends AbstractAction {
        private final IGranularityData granularity;

        protected final SwingEventListenable<DiagnosticsView.Listener> eventManager;

        /**
         * Construct a GranularityButtonAction for the given granularity.
         *
         * @param granularity The granularity the action is for
         * @param eventManager The event manager to fire events through
         */
        public GranularityButtonAction(IGranularityData granularity,
                                       SwingEventListenable<DiagnosticsView.Listener> eventManager) {
            this.granularity = granularity;
            this.eventManager = eventManager;

            // The label is derived from the granularity and stored as NAME, so the button text
            // names its range.
            String label = ClientStringUtil.toGranularityString(granularity);
            putValue(Action.NAME, label);
        }

        public void actionPerformed(ActionEvent actionEvent) {
            // Fires viewClicked with this button's granularity and a null second argument.
            eventManager.getInputListener().viewClicked(granularity, null);
        }

        /**
         * Get the granularity this ButtonAction is for.
         *
         * @return granularity.
         */
        public IGranularityData getGranularity() {
            return granularity;
        }
    }

    /**
     * Class for Custom Date Selection button.  When the button is clicked, a calendar is presented, allowing the user to
     * choose start and end dates.
     */
    private static class CustomGranularityButtonAction extends GranularityButtonAction {
        private final List<IGranularityData> granularities;

        private DataInterval dataInterval;

        private StartAndEndTimeChooserPanel dateChooser;
        private ActionListener dateChooserListener;

        private JidePopup popup;
        private PopupMenuListener popupListener;

        private final String startHeader;
        private final String endHeader;


        /**
         * Construct a CustomGranularityButtonAction for a custom date dropdown.
         *
         * @param granularities the granularities to choose the best fit from
         * @param eventManager The event manager to fire events through
         * @param resourceManager for string lookup
         */
        public CustomGranularityButtonAction(List<IGranularityData> granularities,
                                             SwingEventListenable<DiagnosticsView.Listener> eventManager,
                                             IResourceManager resourceManager) {
            // No granularity is passed, so getGranularity returns null for the custom button; the
            // name set below replaces the label.
            super(null, eventManager);

            this.granularities = granularities;

            putValue(Action.NAME, resourceManager.getString("time_range.custom"));

            startHeader = resourceManager.getString("time_range.custom.start");
            endHeader = resourceManager.getString("time_range.custom.end");
        }

        public void actionPerformed(ActionEvent actionEvent) {
            // The clicked button becomes the popup's owner and anchor.
            JComponent component = (JComponent)actionEvent.getSource();

            // Each click toggles the popup. If a popup exists, it is hidden and torn down;
            // otherwise a new chooser popup is built and shown at the clicked button.
            if (null != popup) {
                if (popup.isPopupVisible()) {
                    popup.hidePopup();
                }

                dispose();
            } else {
                createDateChooserPopup();

                // Excluding the button means a click on it is not treated as an outside click, so
                // closing is left to this action's toggle.
                popup.addExcludedComponent(component);
                popup.setOwner(component);
                popup.showPopup(component);
            }
        }

        private void createDateChooserPopup() {
            createDateChooser();

            createPopup();
        }

        private void createDateChooser() {
            dateChooser = new StartAndEndTimeChooserPanel(startHeader, endHeader);

            // The chooser opens on the last applied or externally set range; with neither, it
            // keeps its own defaults.
            if (null != dataInterval) {
                Calendar start = Calendar.getInstance();
                start.setTimeInMillis(dataInterval.getDataStartTime());
                dateChooser.setStartDate(start);

                Calendar end = Calendar.getInstance();
                end.setTimeInMillis(dataInterval.getDataEndTime());
                dateChooser.setEndDate(end);
            }

            dateChooserListener = new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    popup.hidePopup();

                    // Only an event with ID 0 applies the dates; any other ID just closes the
                    // popup and tears it down.
                    if (0 == event.getID()) {
                        long start = dateChooser.getStartDate().getTimeInMillis();
                        long end = dateChooser.getEndDate().getTimeInMillis();

                        // Reversed dates are swapped both in the values and in the chooser. For
                        // example, start 5000 and end 2000 become 2000 to 5000, a duration of 3000
                        // ms.
                        if (start > end) {
                            Calendar startCal = dateChooser.getEndDate();
                            Calendar endCal = dateChooser.getStartDate();

                            start = startCal.getTimeInMillis();
                            end = endCal.getTimeInMillis();
                            
                            dateChooser.setStartDate(startCal);
                            dateChooser.setEndDate(endCal);
                        }

                        long duration = end - start;
                        // The duration selects the smallest granularity in the list that fits the
                        // range, and that granularity is sent with the zoom.
                        IGranularityData bestFit = GranularityHelper.findSmallestGranularityThatFits(granularities, duration);

                        // Stored so that reopening the popup starts from this range.
                        dataInterval = new DataInterval(start, end);
                        eventManager.getInputListener().viewZoomed(start, end, true, bestFit);
                    }

                    // Runs for every chooser event, so a fresh popup is built on the next click.
                    dispose();
                }
            };

            dateChooser.addActionListener(dateChooserListener);
        }


        private void createPopup() {
            // Create the popup.

            popup = new JidePopup();

            // The popup stays fixed at the button and cannot be dragged, resized or detached.
            popup.setMovable(false);
            popup.setResizable(false);
            popup.setDetached(false);

            // Install the DateChooser panel.

            popup.setBorder(BorderFactory.createEmptyBorder());
            popup.setContentPane(dateChooser);

            popupListener = new PopupMenuListener() {
                public void popupMenuWillBecomeVisible(final PopupMenuEvent event) {
                    // Do Nothing.
                }

                public void popupMenuWillBecomeInvisible(final PopupMenuEvent event) {
                    // Do Nothing.
                }

                // Cancelling drops the popup so the next click builds a new one instead of reusing
                // it.
                public void popupMenuCanceled(final PopupMenuEvent event) {
                    CustomGranularityButtonAction.this.dispose();
                }
            };

            popup.addPopupMenuListener(popupListener);
        }

        private void dispose() {
            // The guard makes repeated calls do nothing. Nulling the popup is what makes the next
            // actionPerformed build a new one.
            if (null != popup) {
                dateChooser.removeActionListener(dateChooserListener);
                dateChooserListener = null;

                dateChooser.dispose();
                dateChooser = null;

                popup.removePopupMenuListener(popupListener);
                popupListener = null;

                popup = null;
            }
        }

        public void updateTimeRange(DataInterval newDataInterval) {
            // Only stored; an open chooser is not changed and picks up the range the next time it
            // is built.
            dataInterval = newDataInterval;
        }
    }
}
