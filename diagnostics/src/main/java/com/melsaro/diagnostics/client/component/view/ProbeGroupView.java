/*
 * Shows one toggle button per probe group in a vertical column and reports the chosen group to
 * registered view listeners. setProbeGroupList diffs the old and new group lists; each added group
 * gets a button wired to a ProbeGroupSelectionAction, and each removed group loses its button. The
 * same buttons list feeds the mutually exclusive ButtonGroup, the panel layout and selection
 * lookup. Every add or remove clears the panel and lays it out again. Clicking a button, by the
 * user or through setSelectedProbeGroup, makes its action send seriesSelected and then
 * subTitleChanged to the listeners.
 */
package com.melsaro.diagnostics.client.component.view;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;
import com.jidesoft.swing.JideToggleButton;
import com.melsaro.diagnostics.client.gui.swing.util.SwingEventListenable;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;
import com.melsaro.diagnostics.client.testing.TestingMethod;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;
import com.melsaro.diagnostics.common.util.listenable.SetDifferenceListenable;
import com.melsaro.diagnostics.common.util.listenable.SetListener;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.rc.retroweaver.runtime.ClassLiteral;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;

public class ProbeGroupView extends JPanel implements DiagnosticsView {

    private final IResourceManager resourceManager;
    private final SwingEventListenable<DiagnosticsView.Listener> eventManager;
    protected final List<JideToggleButton> buttons;
    private final ButtonGroup buttonGroup;

    /**
     * Holds the list last passed to setProbeGroupList. The next call diffs against it.
     */
    private List<ProbeGroupData> probeGroupList;

    public ProbeGroupView(IResourceManager resourceManager) {
        this.resourceManager = resourceManager;
        eventManager =
                new SwingEventListenable<DiagnosticsView.Listener>(ClassLiteral.getClass(
                        "com/melsaro/diagnostics/client/component/view/DiagnosticsView$Listener"),
                        1);
        probeGroupList = new ArrayList<ProbeGroupData>();
        buttons = new ArrayList<JideToggleButton>();
        buttonGroup = new ButtonGroup();
    }

    public String getTitle() {
        return resourceManager.getString("probe_group.title");
    }

    /**
     * Builds and populates the view.
     */
    public void build() {
        // If buttons already exist, this does nothing. With no buttons, the panel is laid out
        // holding only its top gap row.
        if (isEmpty()) {
            rebuildButtons();
        }
    }

    public boolean isEmpty() {
        return buttons.isEmpty();
    }

    /**
     * Updates the probe-group list to show the given objects.
     *
     * @param newProbeGroupList
     */
    public void setProbeGroupList(List<ProbeGroupData> newProbeGroupList) {
        // A new diff object is made on each call, so listeners from earlier calls never build up.
        SetDifferenceListenable<ProbeGroupData> changes = new SetDifferenceListenable(false);
        // The old list is fed in before the listener below is attached. Whatever this first call
        // reports is not seen by that listener.
        changes.listChanged(probeGroupList);
        changes.addListener(new SetListener<ProbeGroupData>() {
            public void added(ProbeGroupData data) {
                // Buttons are appended in the order groups are reported added. Joining the
                // ButtonGroup keeps at most one selected at a time.
                JideToggleButton button =
                        new JideToggleButton(new ProbeGroupSelectionAction(data));
                buttons.add(button);
                buttonGroup.add(button);
                rebuildButtons();
            }

            public void removed(ProbeGroupData data) {
                for (Iterator<JideToggleButton> buttonIterator =
                        buttons.iterator(); buttonIterator.hasNext();) {
                    JideToggleButton button = buttonIterator.next();
                    ProbeGroupSelectionAction action =
                            (ProbeGroupSelectionAction) button.getAction();
                    // Only the first button whose group equals the removed one is dropped. It is
                    // taken out of both the list and the ButtonGroup.
                    if (data.equals(action.getProbeGroup())) {
                        buttonIterator.remove();
                        buttonGroup.remove(button);
                        rebuildButtons();
                        break;
                    }
                }
            }
        });

        // Only this second call, made with the listener attached, drives the button changes.
        changes.listChanged(newProbeGroupList);
        probeGroupList = newProbeGroupList;
    }

    /**
     * Selects the button belonging to the given probe group.
     *
     * @param probeGroup
     */
    public void setSelectedProbeGroup(ProbeGroupData probeGroup) {
        for (JideToggleButton button : buttons) {
            ProbeGroupSelectionAction action =
                    (ProbeGroupSelectionAction) button.getAction();
            if (action.getProbeGroup().equals(probeGroup)) {
                // A button that is already selected is not clicked again. This avoids sending the
                // same selection to listeners twice. If no button matches, nothing happens.
                if (!button.isSelected()) {
                    button.doClick();
                }
                break;
            }
        }
    }

    public void addListener(DiagnosticsView.Listener listener) {
        eventManager.addListener(listener);
    }

    public void removeListener(DiagnosticsView.Listener listener) {
        eventManager.removeListener(listener);
    }

    public String toXML() {
        return ViewXmlHelper.toXML("ProbeGroup");
    }

    @TestingMethod
    public List<? extends JButton> getButtons() {
        // Returns the live buttons list, not a copy.
        return buttons;
    }

    /**
     * Builds out the panel's buttons from the list.
     */
    private void rebuildButtons() {
        // Clears the old components first, so the rebuild does not add each button twice.
        removeAll();
        // Creates the form-layout.
        //
        FormLayout layout = new FormLayout("4dlu, left:default");
        PanelBuilder builder = new PanelBuilder(layout, this);
        // Adds the buttons.
        //
        builder.appendRow("1dlu");
        builder.nextColumn();
        // For two buttons the rows become 1dlu, default, 1dlu, default. Each button has its own
        // row, with a 1dlu gap between buttons but none after the last.
        for (Iterator<JideToggleButton> buttonIterator = buttons.iterator(); buttonIterator.hasNext();) {
            JideToggleButton button = buttonIterator.next();
            builder.appendRow("default");
            builder.nextRow();
            builder.add(button);
            if (buttonIterator.hasNext()) {
                builder.appendRow("1dlu");
                builder.nextRow();
            }
        }
        // Sets panel display properties.
        //
        setOpaque(false);
        setBackground(ColorsAndBorders.TRANSPARENT);
        setDoubleBuffered(true);

        // The components changed after the panel was shown, so layout and painting must be redone.
        revalidate();
        repaint();
    }

    private class ProbeGroupSelectionAction extends AbstractAction {

        private final ProbeGroupData probeGroup;

        public ProbeGroupSelectionAction(ProbeGroupData probeGroup) {
            this.probeGroup = probeGroup;
            // The button shows the group's display name as its label.
            putValue(Action.NAME, probeGroup.getDisplayName());
        }

        public void actionPerformed(ActionEvent event) {
            eventManager.getInputListener().seriesSelected(probeGroup);
            eventManager.getInputListener().subTitleChanged(probeGroup.getDisplayName());
        }

        public ProbeGroupData getProbeGroup() {
            return probeGroup;
        }
    }
}
