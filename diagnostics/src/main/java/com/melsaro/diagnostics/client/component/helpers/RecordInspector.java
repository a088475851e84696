package com.melsaro.diagnostics.client.component.helpers;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;
import com.jidesoft.combobox.AbstractComboBox;
import com.jidesoft.combobox.MultilineStringComboBox;
import com.jidesoft.combobox.PopupPanel;
import com.jidesoft.grid.CellEditorFactory;
import com.jidesoft.grid.CellEditorManager;
import com.jidesoft.grid.CellRendererManager;
import com.jidesoft.grid.MultilineStringCellEditor;
import com.jidesoft.grid.MultilineStringCellRenderer;
import com.jidesoft.grid.Property;
import com.jidesoft.grid.PropertyPane;
import com.jidesoft.grid.PropertyTable;
import com.jidesoft.grid.PropertyTableModel;
import com.melsaro.diagnostics.client.component.view.DiagnosticsInspector;
import com.melsaro.diagnostics.client.gui.jide.TransparentPropertyPane;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.node.MethodData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.format.Formatting;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.CellEditor;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Generic class to inspect a Record and show a PropertyPane with a
 * few properties from the record "intelligently" getting various
 * metrics type from the Record and displaying them.
 */
public class RecordInspector {
    private final IResourceManager resources;
    protected IRecord recordUnderInspection;
    protected PropertyPane propertyPane;
    private PropertyTableModel propertyModel;
    private List<MethodProperty> propertyList;

    private String currentRecordName;      // Name of the current recordUnderInspection
    private boolean alreadyResetColumnWidths;

    // Flag to denote if this is first inspection. For first inspection,
    // the table is expanded once the model is refreshed.
    private boolean firstInspection = false;
    protected Formatting formatting;

    /**
     * Registers the read-only multiline editor and renderer for String cells under the multiline
     * editor context, which loadProperties assigns to every display-key property; the registration
     * is global, not tied to this instance.
     */
    public RecordInspector(IResourceManager resources) {
        this.resources = resources;

        formatting = new Formatting(new PropertiesUtil(), resources);

        CellEditorManager.registerEditor(String.class, new CellEditorFactory() {
            public CellEditor create() {
                return new ReadOnlyMultilineStringCellEditor();
            }

        }, MultilineStringCellEditor.CONTEXT);
        TableCellRenderer multilineCellRenderer =
            new ReadOnlyMultilineStringCellRenderer();
        CellRendererManager.registerRenderer(String.class,
            multilineCellRenderer, MultilineStringCellEditor.CONTEXT);
    }

    /**
     * Builds the pane lazily on first request; inspect throws until this has run, so callers must
     * call getView before inspecting.
     */
    public final JPanel getView() {
        if (propertyPane == null) {
            build();
        }

        return propertyPane;
    }

    /**
     * Replaces the property list and model entirely, dropping every property of the previous
     * record, and rebinds the table to the new model.
     */
    public void init() {
        propertyList = new ArrayList<MethodProperty>();
        propertyModel = new PropertyTableModel(propertyList);

        PropertyTable table = propertyPane.getPropertyTable();
        table.setModel(propertyModel);
        table.setDisabledForeground(Color.BLACK);        
        // Don't show noneditable properties as greyed out.
        table.setShowNonEditable(PropertyTable.SHOW_NONEDITABLE_NEITHER);    
    }

    /**
     * Rebuilds the property list only when the record name changes; for the same name, existing
     * properties are updated in place by label, so rows keep their position and expansion state.
     */
    public void inspect(IRecord recordToInspect) {
        if (null == propertyPane) {
            // Logs before throwing so the misuse is recorded even if a caller swallows the
            // exception.
            IllegalStateException illegalState = new IllegalStateException(
                    "Unable to inspect before being built!");
            illegalState.fillInStackTrace();
            Loggers.USER_INTERFACE.severe(illegalState);
            throw illegalState;
        }
        recordUnderInspection = recordToInspect;

        // A null record leaves the previous properties on screen and only revalidates and
        // repaints.
        if (null != recordUnderInspection) {
            String name = recordUnderInspection.getData().getName();
            // check if the recordToInspect is same as the record previously inspected.
            // if it is different do a fresh init of the property list.
            if(currentRecordName == null || ! currentRecordName.equals(name))
            {
                init(); 
                currentRecordName = name;
                firstInspection = true;
            }

            // The model must be refreshed after loading, because setProperty changes the backing
            // list directly without firing events.
            loadProperties();
            propertyModel.refresh();

            // Expand the table once on the first inspection of a record
            if (firstInspection) {
                propertyPane.getPropertyTable().expandFirstLevel();
                firstInspection = false;
            }

            // Splits the combined width two thirds to names and one third to values, once per
            // inspector; for example 300 pixels gives a name column of 200 and a value column of
            // 100.
            if (!alreadyResetColumnWidths) {
                alreadyResetColumnWidths = true;
                TableColumn nameColumn = propertyPane.getPropertyTable().getColumnModel().getColumn(0);
                TableColumn valueColumn = propertyPane.getPropertyTable().getColumnModel().getColumn(1);
                int totalWidth = nameColumn.getWidth() + valueColumn.getWidth();
                int nameColumnWidth = totalWidth * 2 / 3;
                int valueColumnWidth = totalWidth - nameColumnWidth;
                nameColumn.setWidth(nameColumnWidth);
                nameColumn.setPreferredWidth(nameColumnWidth);
                valueColumn.setWidth(valueColumnWidth);
                valueColumn.setPreferredWidth(valueColumnWidth);
            }
        }

        // and finally re-paint it
        propertyPane.revalidate();
        propertyPane.repaint();
    }

    /**
     * New properties start non-editable; loadProperties later makes string properties editable
     * only so the read-only popup editor can open.
     */
    protected MethodProperty addProperty(String name, Object value,
                                         String category) {
        MethodProperty property = new MethodProperty(name);
        property.setEditable(false);
        property.setValue(value);
        property.setCategory(category);
        propertyList.add(property);
        return property;
    }

    /**
     * Updates the first property with the same label or appends a new one, so two keys mapping to
     * the same label share one row and the later value wins.
     */
    protected MethodProperty setProperty(String name, Object value,
                                         String category) {
        MethodProperty property = findProperty(name);
        if (property != null) {
            property.setValue(value);
            property.setCategory(category);
        } else {
            property = addProperty(name, value, category);
        }
        return property;
    }

    /**
     * Linear search by label; returns null when no property has this name.
     */
    private MethodProperty findProperty(String name) {
        for (MethodProperty property : propertyList) {
            if (property.getName().equals(name)) {
                return property;
            }
        }
        return null;
    }

    /**
     * Display keys are sorted through a TreeSet so rows for new records appear in a stable
     * alphabetical key order; metric rows follow them.
     */
    protected void loadProperties() {
        INodeData data = recordUnderInspection.getData();
        String defaultCategory = getDefaultCategory(data);

        // Load all of the metrics of these record objects into a table
        //  suitable for inspection
        Set keys = new TreeSet<String>(data.getDisplayKeys(0L));
        for (String key : (Set <String>)keys)
        {
            // Keys whose label lookup under the "inspector." prefix gives null are hidden.
            String name = formatting.getLabelFromKey(key, "inspector.");
            // If name is null, the key is not shown to the user.
            if (null == name) {
                continue;
            }
            String value = data.getValueForKey(key);
            // Null values become empty strings so the string editor and renderer always receive
            // text.
            if (null == value) value = "";

            MethodProperty property = setProperty(name, value, defaultCategory);

            // Display strings in a multiline, read-only JComboBox
            property.setEditable(true);
            property.setEditorContext(
                MultilineStringCellEditor.CONTEXT);
            property.setType(String.class);
        }

        // Metric types come back as a raw set and are cast through Set; subclasses filter them
        // with isMetricTypeIncluded.
        for (Metric.Type type : (Set<Metric.Type>) (Set) recordUnderInspection.getMetricTypes()) {
            if (isMetricTypeIncluded(type)) {
                Metric metric = MethodData.getMetric(type);

                Number number = recordUnderInspection.getValueForMetric(
                        metric);

                String category = DiagnosticsInspector.getCategory(data,
                        metric, formatting, defaultCategory, resources);

                setProperty(metric, number, category);
            }
        }
    }

    /**
     * Formats the number into display text and stores it under the metric's label.
     */
    protected MethodProperty setProperty(Metric metric, Number number,
                                         String category) {
        return setProperty(
                formatting.getMetricLabel(metric),
                formatting.formatValue(
                        number,
                        metric,
                        true),
                category);

    }

    /**
     * Records that are neither method nor probe data are grouped under their own record name.
     */
    protected String getDefaultCategory(INodeData data) {
        String defaultCategory;
        if (data instanceof MethodData) {
            defaultCategory = resources.getString("inspector.methodData.category");
        } else if (data instanceof ProbeData) {
            defaultCategory = resources.getString("inspector.probeData.category");
        } else {
            defaultCategory = currentRecordName;
        }
        return defaultCategory;
    }

    /**
     * Hook for subclasses; by default every metric type is shown.
     */
    protected boolean isMetricTypeIncluded(Metric.Type type) {
        return true;
    }

    public IRecord getRecordUnderInspection() {
        return recordUnderInspection;
    }

    protected void build() {
        propertyPane = new TransparentPropertyPane(new MultiLineToolTipPropertyTable(), 5);
        propertyPane.setShowDescription(false);
        propertyPane.setShowToolBar(false);
    }

    public List<MethodProperty> getPropertyList() {
        return propertyList;
    }

    protected IResourceManager getResources() {
        return resources;
    }

    /**
     * Property whose value lives in this field, so setValue only stores it and does not go through
     * the superclass.
     */
    public static class MethodProperty extends Property {
        private Object value;

        public MethodProperty(String name) {
            super(name);
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public Object getValue() {
            return value;
        }

        public boolean hasValue() {
            return value != null;
        }
    }

    /**
     * Renderer that looks exactly the same when selected or not.
     * Multiline strings should check out the editor to get a nice popup box
     * for display.
     */
    private static class ReadOnlyMultilineStringCellRenderer
            extends MultilineStringCellRenderer {
        /**
         * Overrides superclass in order to get selection implemented
         * with a layout of non-editable combo box, not a column-wide
         * text area.
         */
        public Component getTableCellRendererComponent(
                JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {

            // When a row is selected, the editor component is shown in place of the renderer so
            // the "..." button stays visible and clickable.
            Component renderer;
            // Take full advantage of our own editor            
            if (isSelected) { // Use the editor when selected
                TableCellEditor editor = table.getCellEditor(row, column);
                renderer = editor.getTableCellEditorComponent(table, value,
                        isSelected, row, column);
                renderer.setBackground(table.getSelectionBackground());
                renderer.setForeground(table.getSelectionForeground());
            } else // Use superclass when not selected
            {
                renderer = super.getTableCellRendererComponent(
                    table, value, isSelected, hasFocus, row, column);
            }
            return renderer;
        }
    }

    /**
     * Additional editor for read-only JComboBox of property strings
     */
    private static class ReadOnlyMultilineStringCellEditor
            extends MultilineStringCellEditor {
        public Component getTableCellEditorComponent(
                JTable table, Object value, boolean isSelected,
                int row, int column) {

            // Colors are set after the superclass builds the component so the selection colors
            // override its defaults.
            Component real = super.getTableCellEditorComponent(
                    table, value, isSelected, row, column);
            // Set title of combo box popup panel based on selected property
            if (real instanceof ReadOnlyMultilineStringComboBox) {
                ReadOnlyMultilineStringComboBox editor =
                        (ReadOnlyMultilineStringComboBox) real;
                // Column 0 holds the property name, which becomes the popup title.
                Object cellProperty = table.getValueAt(row, 0);
                if (null != cellProperty) {
                    editor.setTitle(cellProperty.toString());
                }
            }

            // Invert selection; otherwise setting the background
            // color overrides setting the foreground color, and
            // setting the foreground color affects only the editor,
            // not, for instance, the button.
            real.setBackground(table.getSelectionBackground());
            real.setForeground(table.getSelectionForeground());
            return real;
        }

        // Supplies the read-only combo box used by the superclass editor.
        protected MultilineStringComboBox createMultilineStringComboBox() {
            return new ReadOnlyMultilineStringComboBox();
        }
    }

    /**
     * Combo box that holds read-only text in a primary
     * listing, but allows all-purpose text collection in
     * a secondary popup panel.
     * <p/>
     * The display is disabled and only its button is enabled again.
     */
    private static class ReadOnlyMultilineStringComboBox
            extends MultilineStringComboBox {
        // Link popup panel to editor for dynamic changes
        private final ReadOnlyMultilineStringPopupPanel popupPanel =
                new ReadOnlyMultilineStringPopupPanel();

        /**
         * Allow button display to look normal even when row is selected
         */
        public AbstractButton createButtonComponent() {
            // Pins the button text to black whatever foreground the selection colouring tries to
            // apply.
            JButton button = new JButton("...") {
                public void setForeground(Color fg) {
                    super.setForeground(Color.BLACK);
                }
            };
            button.setBorder(BorderFactory.createEmptyBorder(0, 4, 2, 3));
            return button;
        }

        /**
         * Gets rid of editability and background highlight when row is selected
         */
        public AbstractComboBox.EditorComponent createEditorComponent() {
            // Disabling the editor stops typing, and re-enabling just the button still lets the
            // popup open.
            AbstractComboBox.EditorComponent editor =
                    super.createEditorComponent();
            editor.setEnabled(false);

            Component[] components = editor.getComponents();
            for (Component component : components) {
                if (component instanceof JButton) {
                    component.setEnabled(true);
                }
            }
            return editor;
        }

        /**
         * Simply substitutes a popupPanel populated with data
         */
        public PopupPanel createPopupComponent() {
            // Returns the same panel every time so setTitle on the combo box reaches the visible
            // popup.
            return popupPanel;
        }

        /**
         * Method to set the title of the popup; just pass through
         * to the internal popup panel
         *
         * @param newTitle New title in popup
         */
        void setTitle(String newTitle) {
            popupPanel.setTitle(newTitle);
        }
    }

    private static class ReadOnlyMultilineStringPopupPanel
            extends PopupPanel {
        /**
         * Width in characters of the popup text area before it wraps.
         */
        private static final int COLUMNS = 80;

        private final JTextArea textArea;
        public ReadOnlyMultilineStringPopupPanel() {
            // Create main panel
            FormLayout layout = new FormLayout(
                    "fill:150dlu:grow");
            // need to set the layout on this
            PanelBuilder builder = new PanelBuilder(layout, this);

            builder.appendRow("fill:150dlu:grow");
            textArea = new JTextArea();
            textArea.setColumns(COLUMNS);
            textArea.setWrapStyleWord(true);
            textArea.setLineWrap(true);
            textArea.setEditable(false);
            JScrollPane scroller = new JScrollPane(textArea);
            builder.add(scroller);
        }

        // This component is in read-only mode.
        // It is set up to read back changes made elsewhere.
        // From the display point of view, then, it is not made to "accept"
        // these changes, especially since no buttons are displayed.
        public boolean needsButtons() {
            return false;
        }

        public void setSelectedObject(Object selected) {
            // Throws a NullPointerException for a null selection; loadProperties never stores null
            // string values.
            textArea.setText(selected.toString());
        }
    }
}
