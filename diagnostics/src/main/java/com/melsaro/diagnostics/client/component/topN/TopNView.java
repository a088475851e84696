/*
 * Shows a vertical column of mutually exclusive toggle buttons, one for each integer topN value
 * configured in the component properties, plus a final custom entry. Each button's label is built
 * from its topN and the current sorting metric, so setSortingMetric relabels every button and
 * re-announces the selected one's text as the subtitle. A user click tells listeners the chosen
 * series count, then selects that button and sends its text as the subtitle. build must run before
 * setSortingMetric, which uses the button list it creates; selectButton does nothing until then.
 */
package com.melsaro.diagnostics.client.component.topN;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;
import com.jidesoft.swing.JideToggleButton;
import com.melsaro.diagnostics.client.component.properties.QueryingComponentProperties;
import com.melsaro.diagnostics.client.component.view.DiagnosticsView;
import com.melsaro.diagnostics.client.component.view.ViewXmlHelper;
import com.melsaro.diagnostics.client.gui.swing.util.SwingEventListenable;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;
import com.melsaro.diagnostics.client.testing.TestingMethod;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.format.Formatting;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;

import junit.framework.Assert;

/**
 * TopNView comprising a set of JToggleButtons that can be clicked to change
 * the topN for this view.  Notifies listeners when the user selects a new topN.
 */
public class TopNView extends JPanel implements DiagnosticsView {
    /**
     * Property key whose list value gives the numeric topN buttons, in the order they appear.
     */
    private static final String TOP_N_KEY = "topNButtonValues".intern();

    private final IResourceManager resourceManager;
    private final SwingEventListenable<Listener> eventManager;
    /**
     * Stays null until build creates it; it holds configured buttons in property order with the
     * custom button last, and each button's action is a TopNButtonAction.
     */
    private List<JideToggleButton> buttons;
    private final QueryingComponentProperties componentProperties;
    private final Formatting formatting;
    /**
     * Read by every button label, so any change must be followed by buildLabel on each action.
     */
    private Metric sortingMetric;
    /**
     * Makes repeated build calls keep the first set of buttons and layout.
     */
    private boolean built;

    public TopNView(IResourceManager resourceManager, QueryingComponentProperties componentProperties) {
        this.resourceManager = resourceManager;
        this.componentProperties = componentProperties;
        this.eventManager = new SwingEventListenable<Listener>(Listener.class, 1);
        formatting = new Formatting(new PropertiesUtil(), resourceManager);
        // Initial metric, read before build so the first labels already name it.
        sortingMetric = Metric.getMetricFromProperty(componentProperties.getProperty("defaultSortingKey"));
    }

    public String getTitle() {
        return resourceManager.getString("graph_by.title");
    }

    public void build() {
        if (built) {
            return;
        }
        buttons = new ArrayList<JideToggleButton>();
        // An absent property yields an empty list, leaving only the custom button.
        List<String> topNList = componentProperties.getPropertyArrayList(TOP_N_KEY, new ArrayList<String>());

        for (String buttonString : topNList) {
            try {
                // For values "5" and "10" this creates buttons for 5 and 10 before the custom one.
                Integer buttonValue = new Integer(buttonString);
                buttons.add(new JideToggleButton(new TopNButtonAction(buttonValue)));
            } catch (NumberFormatException nfe) {
                // A value such as "ten" fails integer parsing and aborts build with this
                // exception.
                throw new IllegalArgumentException("The values for " + TOP_N_KEY +
                        " int the XML must be integers");
            }
        }

        // Appended unconditionally, so the custom choice is always present and always last.
        buttons.add(new JideToggleButton(new TopNButtonAction(TopNControl.CUSTOM_TOP_N)));

        // Make only one radio selection
        ButtonGroup group = new ButtonGroup();

        // The first column is a fixed 4dlu indent and the second holds the left-aligned buttons;
        // rows start with a 1dlu gap.
        FormLayout layout = new FormLayout("4dlu, left:default");
        PanelBuilder builder = new PanelBuilder(layout, this);
        builder.appendRow("1dlu");
        builder.nextColumn();
        Iterator<JideToggleButton> buttonIterator = buttons.iterator();
        while (buttonIterator.hasNext()) {
            JideToggleButton button = buttonIterator.next();
            group.add(button);
            builder.appendRow("default");
            builder.nextRow();
            builder.add(button);
            // Gaps go only between buttons, so three buttons give rows 1dlu, default, 1dlu,
            // default, 1dlu, default.
            if (buttonIterator.hasNext()) {
                builder.appendRow("1dlu");
                builder.nextRow();
            }
        }

        // Transparent, non-opaque panel so the parent's background shows behind the buttons.
        setOpaque(false);
        setBackground(ColorsAndBorders.TRANSPARENT);
        setDoubleBuffered(true);
        built = true;
    }

    public void setSortingMetric(Metric newSortingMetric) {
        sortingMetric = newSortingMetric;
        rebuildButtonsLabels();
    }

    /**
     * The selected button's text changes with the metric, so its new text is sent again as the
     * subtitle.
     */
    private void rebuildButtonsLabels() {
        for (JideToggleButton button : buttons) {
            TopNButtonAction action = (TopNButtonAction) button.getAction();
            action.buildLabel();
            if (button.isSelected()) {
                eventManager.getInputListener().subTitleChanged(button.getText());
            }
        }
    }

    /**
     * Public selection by value, ignored before build; a value with no button throws
     * IllegalStateException.
     */
    public void selectButton(Integer topN) {
        if (built) {
            JideToggleButton button = getButtonForTopN(topN);
            // Skipping an already selected button avoids sending a duplicate subtitle event.
            if (!button.isSelected()) {
                selectButton(getButtonForTopN(topN));
            }
        }
    }

    /**
     * Adding buttons to one ButtonGroup means selecting this one clears the previously selected
     * button.
     */
    private void selectButton(JideToggleButton button) {
        button.setSelected(true);
        eventManager.getInputListener().subTitleChanged(button.getText());
    }

    private JideToggleButton getButtonForTopN(Integer topN) {
        for (JideToggleButton button : buttons) {
            // Integers are compared with equals, so matching is by value rather than identity.
            Integer buttonValue = ((TopNButtonAction) button.getAction()).getTopN();
            if (buttonValue.equals(topN)) {
                return button;
            }
        }
        throw new IllegalStateException("No button for topN=" + topN);
    }

    @TestingMethod
    public void clickButtonForTopN(Integer topN) {
        JideToggleButton button = null;
        try {
            button = getButtonForTopN(topN);
        } catch (IllegalStateException ex) {
            // Turns a missing button into a JUnit failure instead of an IllegalStateException.
            Assert.fail(ex.getMessage());
        }
        if (null != button) {
            // doClick runs the button's action exactly as a user click would, including listener
            // events.
            button.doClick();
        }
    }

    public void addListener(Listener listener) {
        eventManager.addListener(listener);
    }

    public void removeListener(Listener listener) {
        eventManager.removeListener(listener);
    }

    public String toXML() {
        return ViewXmlHelper.toXML("TopN");
    }

    /**
     * The topN value is stored in the action's key-value map under "topN" and read back by
     * getTopN.
     */
    private class TopNButtonAction extends AbstractAction {
        public TopNButtonAction(Integer topN) {
            putValue("topN", topN);
            buildLabel();
        }

        public void buildLabel() {
            // Positive values get a metric-specific label; any other value gets the fixed custom
            // text.
            if (this.getTopN() > 0) {
                String metricDesc = formatting.getMetricLabel(sortingMetric);
                // The prefix is formatted first, then combined with the metric label into the
                // button title.
                String topNPrefix = resourceManager.getFormattedString("top_n.prefix", new String[]{getTopN().toString()});
                putValue(Action.NAME, resourceManager.getFormattedString("top_n.button_title", new String[]{topNPrefix, metricDesc}));
            } else {
                putValue(Action.NAME, resourceManager.getString("top_n.custom"));
            }
        }

        /**
         * Listeners learn the chosen count first; selection and the subtitle event follow.
         */
        public void actionPerformed(ActionEvent actionEvent) {
            Integer topN = getTopN();
            (eventManager.getInputListener()).seriesSelected(topN);
            topNSelected(topN);
        }

        public Integer getTopN() {
            return (Integer) getValue("topN");
        }

        private void topNSelected(Integer topN) {
            // Looks the button up again by value and uses the outer selectButton so the subtitle
            // event fires.
            TopNView.this.selectButton(getButtonForTopN(topN));
        }

    }

}
