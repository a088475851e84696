/*
 * Swing panel where the user picks one attribute of the selected node and types a value to filter
 * on. A combo box lists a fixed 'None' entry and then the node's display keys that have a resource
 * name, and a text field holds the value. A pending-change icon appears whenever that pair differs
 * from the last applied attribute. Pressing Enter or clicking the icon sends seriesDeselected with
 * the previous attribute, then seriesSelected with the new one or null, then subTitleChanged.
 * updateSelection does nothing until build has run.
 */
package com.melsaro.diagnostics.client.component.datafilter;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.melsaro.diagnostics.client.component.view.DiagnosticsView;
import com.melsaro.diagnostics.client.component.view.ViewXmlHelper;
import com.melsaro.diagnostics.client.datasource.builder.Attribute;
import com.melsaro.diagnostics.client.datasource.builder.Filter;
import com.melsaro.diagnostics.client.datasource.builder.FilterSet;
import com.melsaro.diagnostics.client.gui.swing.util.SwingEventListenable;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class DataFilterView extends JPanel implements DiagnosticsView {

    /**
     * Sentinel for no active filter: lastKnownAttribute starts as it and returns to it when 'None'
     * is applied. Listeners receive it as the deselected value in that state.
     */
    private static final Attribute NO_FILTER = new Attribute("", "");

    private final IResourceManager resourceManager;
    private final SwingEventListenable<DiagnosticsView.Listener> eventManager;

    private JComboBox filterList;
    private FilterListModel filterListModel;
    private ItemListener filterListSelectionListener;

    private JLabel filterLabel;
    private JTextField filterValue;
    private DocumentListener filterValueListener;

    private ActionListener applyChangeListener;
    private JLabel changeIndicator;
    private MouseListener applyChangeClickListener;

    /**
     * The attribute last applied or loaded from a filter set; the change icon compares the current
     * combo and text pair against it.
     */
    private Attribute lastKnownAttribute;

    /**
     * Set at the end of build; until then updateSelection returns at once, because filterLabel is
     * only created during layout.
     */
    private boolean built;

    public DataFilterView(IResourceManager resourceManager) {
        this.resourceManager = resourceManager;
        this.eventManager = new SwingEventListenable<DiagnosticsView.Listener>(
                DiagnosticsView.Listener.class,
                1
        );
        this.lastKnownAttribute = NO_FILTER;
    }

    public String getTitle() {
        return resourceManager.getString("data_filter.title");
    }

    public void addListener(DiagnosticsView.Listener listener) {
        eventManager.addListener(listener);
    }

    public void removeListener(DiagnosticsView.Listener listener) {
        eventManager.removeListener(listener);
    }

    public String toXML() {
        return ViewXmlHelper.toXML("DataFilter");
    }

    public void build() {
        // Both configure steps must run first, because they create the field, change icon and
        // combo that the layout places.
        configureFilterValueField();
        configureFilterList();

        // set the layout
        FormLayout layout = new FormLayout("4dlu, fill:50dlu:grow, max(16px;pref)");
        PanelBuilder builder = new PanelBuilder(layout, this);
        builder.nextColumn();

        // filter list
        builder.appendRow("pref");
        JLabel filterBy = builder.addLabel(
                resourceManager.getString("data_filter.filter_by"),
                new CellConstraints(2, builder.getRow(), 2, 1)
        );
        filterBy.setOpaque(false);

        builder.appendRow("pref");

        builder.nextRow();
        builder.add(
                filterList,
                new CellConstraints(2, builder.getRow(), 2, 1)
        );

        builder.appendRelatedComponentsGapRow();

        builder.nextRow();
        builder.appendRow("pref");

        builder.nextRow();
        filterLabel = builder.addLabel(
                resourceManager.getString("data_filter.new_value"),
                new CellConstraints(2, builder.getRow(), 2, 1)
        );
        filterLabel.setOpaque(false);

        // filter value input
        builder.appendRow("pref");

        builder.nextRow();
        builder.add(filterValue);
        builder.nextColumn();
        builder.add(changeIndicator);

        // set background
        JPanel panel = builder.getPanel();
        panel.setOpaque(false);
        panel.setBackground(ColorsAndBorders.TRANSPARENT);

        // Must be set before the updateSelection call below, which would otherwise return at once.
        built = true;

        updateSelection(null, null);

        // update the displayed subTitle
        Object selected = filterList.getSelectedItem();
        // 'None' is selected here because it is the first element added to the model, so the
        // subtitle starts as its label.
        eventManager.getInputListener().subTitleChanged(selected.toString());

        // Hide change tracker initially.
        changeIndicator.setVisible(false);
    }

    /**
     * Rebuilds the combo from a node's display keys, then shows the first matching filter of the
     * set. A null node skips the rebuild and leaves displayedKeys empty, which makes
     * updateDisplayedFilter add filter attributes to the list itself.
     */
    void updateSelection(INodeData newSelection, FilterSet filterSet) {
        if (!built) {
            return;
        }

        List<String> displayedKeys = new ArrayList<String>();

        if (null == newSelection) {
            updateDisplayedFilter(filterSet, displayedKeys);
            return;
        }

        // don't fire a change event when we reset the combo list below
        filterList.removeItemListener(filterListSelectionListener);

        // save current selection
        FilterListData oldSelection = (FilterListData) filterList.getSelectedItem();
        // Saved because the item listener, once attached again, clears the text whenever it fires.
        String oldFilterValue = filterValue.getText();

        // remove everything, re-add 'None' and add new selection's available filter fields
        filterListModel.removeAllElements();
        filterListModel.addElement(new NoData(resourceManager));

        for (Object key : newSelection.getDisplayKeys(0L)) {
            // look for a resource bundle specific to the selection type
            String type = newSelection.getQueryPathKey();
            // A name specific to the node type is tried first. For key host and type server that
            // is data_filter.host.server, then the generic data_filter.host. Keys with neither
            // name are left out of both the list and displayedKeys.
            String displayName = resourceManager.getString("data_filter." + key + "." + type);

            if (null == displayName) {
                displayName = resourceManager.getString("data_filter." + key);
            }

            if (null != displayName) {
                String keyName = key.toString();
                filterListModel.addElement(new FilterListData(keyName, displayName));

                displayedKeys.add(keyName);
            }
        }

        // restore old selection if it exists
        int selectionIndex = 0;
        if (null != oldSelection) {
            // The search starts at 1 so 'None' is never matched. Entries match on field name
            // alone, so a kept key is found even if its label changed with the node type.
            for (int index = 1, count = filterList.getItemCount(); index < count; ++index) {
                Object current = filterList.getItemAt(index);
                if (oldSelection.equals(current)) {
                    selectionIndex = index;
                    break;
                }
            }
        }

        // select the restored entry, or 'None'
        filterList.addItemListener(filterListSelectionListener);
        // The listener is back in place so that moving to a real entry enables the field. It fires
        // only when the selection actually changes, and the refilled model already holds 'None' as
        // selected, so index 0 needs the explicit disable below.
        filterList.setSelectedIndex(selectionIndex);

        // reset old field text if selection exists
        if (0 == selectionIndex) {
            enableFilterValue(false);
        } else {
            // Enabling the field through the listener cleared it, so the text for the kept key is
            // put back.
            filterValue.setText(oldFilterValue);
        }

        updateDisplayedFilter(filterSet, displayedKeys);
    }

    /**
     * Selects and loads the first filter that can be shown. With no displayed keys, an attribute
     * counts only if data_filter.<name> exists, and it is added to the list unless that field name
     * is already there. With displayed keys, only attributes among them count.
     */
    private void updateDisplayedFilter(FilterSet filterSet, List<String> displayedKeys) {
        if (filterSet == null) return;

        for (Filter filter : filterSet.values()) {
            final String attrName = filter.getAttribute().getName();

            FilterListData filterListData = null;

            // With no node keys shown, the filter's attribute is added as an entry to the list,
            // but only when the model does not already hold it.
            if (displayedKeys.size() == 0) {

                String displayName = resourceManager.getString("data_filter." + attrName);

                if (displayName != null) {
                    filterListData = new FilterListData(attrName, displayName);

                    if (filterListModel.getIndexOf(filterListData) < 0) {
                        filterListModel.addElement(filterListData);
                    }
                }
            } else if (displayedKeys.contains(attrName)) {
                // The label is not needed here: equality uses only the field name, so this object
                // just finds the existing entry's index.
                filterListData = new FilterListData(attrName, null);
            }

            if (filterListData != null) {
                int newSelectionIndex = filterListModel.getIndexOf(filterListData);
                filterList.setSelectedIndex(newSelectionIndex);
                // Set after selecting the index, because the selection listener clears the field
                // when it fires.
                filterValue.setText(filter.getAttribute().getValue());
                lastKnownAttribute = filter.getAttribute();
                enableChangeIndicator();

                // Read back from the model to get the stored entry's label rather than this lookup
                // object's null one.
                FilterListData selection = (FilterListData) filterListModel.getSelectedItem();
                eventManager.getInputListener().subTitleChanged(selection.humanReadableName);

                break; // Only the first matching filter is shown.
            }
        }
    }

    /// initialization ///

    private void configureFilterList() {
        filterListModel = new FilterListModel();
        filterListModel.addElement(new NoData(resourceManager));
        filterList = new JComboBox(filterListModel);
        filterListSelectionListener = new ItemListener() {

            // Any selection change clears the field through enableFilterValue; only index 0 also
            // leaves it disabled.
            public void itemStateChanged(ItemEvent event) {
                if (0 == filterList.getSelectedIndex()) {
                    enableFilterValue(false);
                } else {
                    enableFilterValue(true);
                }

                enableChangeIndicator();
            }
        };
        filterList.addItemListener(filterListSelectionListener);
    }

    /**
     * Builds an Attribute from the selected entry's field name and the current text and shows the
     * icon when it is not equal to lastKnownAttribute. For example, after host with value a is
     * applied, typing ab gives a different pair. With nothing selected the icon is left as it is.
     */
    private void enableChangeIndicator() {
        Object selected = filterList.getSelectedItem();

        if (null != selected) {
            String name = ((FilterListData) selected).identifyingFieldName;
            String value = filterValue.getText();

            Attribute attribute = new Attribute(name, value);

            changeIndicator.setVisible(!attribute.equals(lastKnownAttribute));
        }
    }

    /**
     * Clears the text in both cases, which also refreshes the change icon through the document
     * listener.
     */
    private void enableFilterValue(boolean enable) {
        filterLabel.setEnabled(enable);
        filterValue.setEnabled(enable);
        filterValue.setEditable(enable);
        filterValue.setText("");
    }

    private void configureFilterValueField() {
        filterValue = new JTextField();
        filterValue.setToolTipText(resourceManager.getString("data_filter.tooltip"));

        applyChangeListener = new ActionListener() {

            // Runs on Enter in the field and on a click of the icon, which passes a null event;
            // the event is never read.
            public void actionPerformed(ActionEvent e) {
                Object selected = filterList.getSelectedItem();

                if (null != selected) {
                    // Sent before seriesSelected so the receiver knows which attribute the new one
                    // replaces; the control depends on this order.
                    eventManager.getInputListener().seriesDeselected(lastKnownAttribute);

                    String name = ((FilterListData) selected).identifyingFieldName;
                    String value = filterValue.getText();

                    // Applying 'None' sends a null selection, which the control treats as removing
                    // the previous filter.
                    if (0 == filterList.getSelectedIndex()) {
                        lastKnownAttribute = NO_FILTER;
                        eventManager.getInputListener().seriesSelected(null);
                    } else {
                        lastKnownAttribute = new Attribute(name, value);
                        eventManager.getInputListener().seriesSelected(lastKnownAttribute);
                    }

                    // update the displayed subTitle
                    eventManager.getInputListener().subTitleChanged(selected.toString());
                }

                changeIndicator.setVisible(false);
            }
        };
        filterValue.addActionListener(applyChangeListener);

        // Every text edit checks again whether the typed value differs from the applied attribute.
        filterValueListener = new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                enableChangeIndicator();
            }

            public void removeUpdate(DocumentEvent e) {
                enableChangeIndicator();
            }

            public void changedUpdate(DocumentEvent e) {
                enableChangeIndicator();
            }
        };
        filterValue.getDocument().addDocumentListener(filterValueListener);

        configureChangeIndicator();
    }

    private void configureChangeIndicator() {
        changeIndicator = new JLabel(Icons.CHANGE_PENDING);
        changeIndicator.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        changeIndicator.setToolTipText(resourceManager.getString("data_filter.pending_change.tooltip"));

        applyChangeClickListener = new MouseAdapter() {

            public void mouseClicked(MouseEvent e) {
                // Mimic the behaviour of pressing enter in the filter value field.
                applyChangeListener.actionPerformed(null);
            }
        };
        changeIndicator.addMouseListener(applyChangeClickListener);
    }

    /**
     * Fixed first entry of the combo, meaning no filter; its field name is the NONE constant and
     * its label comes from data_filter.none.
     */
    private static class NoData extends FilterListData {

        private static final String NONE = "no filter data";

        public NoData(IResourceManager resourceManager) {
            super(NONE, resourceManager.getString("data_filter.none"));
        }
    }

    /**
     * Combo entry pairing a filter field name with its label. Equality and hash use only the field
     * name, so a lookup can use an instance with no label, and the combo shows the label through
     * toString.
     */
    private static class FilterListData {
        private final String identifyingFieldName;
        private final String humanReadableName;

        public FilterListData(String identifyingFieldName, String humanReadableName) {
            this.identifyingFieldName = identifyingFieldName;
            this.humanReadableName = humanReadableName;
        }

        public String toString() {
            return humanReadableName;
        }

        public boolean equals(Object other) {
            boolean areEqual = false;

            if (other instanceof FilterListData) {
                areEqual = identifyingFieldName.equals(((FilterListData) other).identifyingFieldName);
            }

            return areEqual;
        }

        public int hashCode() {
            return identifyingFieldName.hashCode();
        }
    }

    /**
     * A plain DefaultComboBoxModel, whose getIndexOf finds entries through FilterListData.equals.
     */
    private static class FilterListModel extends DefaultComboBoxModel {
    }
}
