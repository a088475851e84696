/*
 * Shows the record under inspection as a read-only property table grouped by category, with a
 * description panel holding an add-to-chart checkbox and a threshold editor. build() must run
 * first, because it styles the table and creates the description controls. inspect() installs a
 * fresh table model whenever the record's identity changes, then calls refreshProperties(), which
 * turns the record's display keys and metrics into DiagnosticsProperty rows and marks categories
 * that hold red or yellow statuses. Selecting a row drives updateDescription(), which decides
 * which controls are visible; the checkbox writes the graphed metric set back to the feature
 * state, and the threshold field sends parsed values through the event manager's input listener. A
 * feature-state listener detaches the Swing listeners when the state becomes DISPOSED.
 */
package com.melsaro.diagnostics.client.component.view;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jidesoft.grid.Property;
import com.jidesoft.grid.PropertyTable;
import com.jidesoft.grid.PropertyTableModel;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.TableUtils;
import com.melsaro.diagnostics.client.component.metricfilter.MetricFilter;
import com.melsaro.diagnostics.client.component.properties.FilterList;
import com.melsaro.diagnostics.client.component.properties.InspectorComponentProperties;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.feature.state.FeatureState;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.testing.TestingMethod;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.Summary;
import com.melsaro.diagnostics.common.data.graph.impl_oo.StatusRecordUtil;
import com.melsaro.diagnostics.common.format.Formatting;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.Version;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableColumn;

/**
 * The inner DiagnosticsProperty class shares currentRecord, redCategories and yellowCategories
 * with this class: its setMetric reads the record and fills the category lists while
 * refreshProperties runs.
 */
public class DiagnosticsInspector extends AbstractInspector {

    /** Record currently under inspection */
    private Summary currentRecord;
    /** Formatting helper for this object */
    private final Formatting formatting;
    /** Categories containing red-status. */
    private final List<String> redCategories;
    /** Categories containing yellow-status. */
    private final List<String> yellowCategories;
    /** DiagnosticsInspector's StatusPropertyRenderer */
    private StatusPropertyRenderer statusRenderer;
    /** 
     * The server session, used to check whether thresholds may be edited.
     */
    private final SessionData sessionData;

    private final DiagnosticsFeatureState featureState;
    private final FeatureState.Listener featureStateListener;
    /**
     * Set by inspect when the record identity changes, and reset to false once the table has been
     * expanded and its columns sized.
     */
    private boolean firstInspection;

    private JCheckBox addMetricToChart;
    private ActionListener addToChartListener;

    private JLabel thresholdEntryLabel;
    private JTextField thresholdEntryField;
    private JLabel thresholdFeedbackLabel;
    /**
     * Text the feedback label shows when there is no error; hideThresholdInterface,
     * displayThreshold, the key listener and a successful apply all reset the label to it.
     */
    private static final String NO_FORMAT_ERROR = "    ";

    private DocumentListener thresholdListener;
    private ActionListener applyThresholdChangeListener;
    private MouseListener applyThresholdChangeClickListener;
    private JLabel thresholdChangeIndicator;

    private final MetricFilter metricFilter;
    /**
     * Set when an apply fails to parse. The next keyTyped consumes the flag instead of clearing
     * the message, so the error text survives that one key event.
     */
    private boolean thresholdError;

    private KeyListener thresholdKeyListener;

    /**
     * Only stores collaborators and builds the data holders; the Swing controls are created later
     * by build(). The disposal listener is registered last, after every field it touches has been
     * assigned.
     */
    public DiagnosticsInspector(IResourceManager resourceManager
            , InspectorComponentProperties properties
            , DiagnosticsFeatureState featureState
            , MetricFilter metricFilter
            , SessionData sessionData) {
        super(resourceManager, properties);

        this.featureState = featureState;
        this.metricFilter = metricFilter;
        this.sessionData = sessionData;

        formatting = new Formatting(properties, resourceManager, properties.getDesiredFormattedUnits());

        redCategories = new ArrayList<String>();
        yellowCategories = new ArrayList<String>();

        // On DISPOSED, detaches itself and the listeners attached by the configure methods. The
        // null checks cover disposal before build() ran, when none of the controls exist.
        featureStateListener = new FeatureState.Listener.Adapter() {
            public void statusChanged(FeatureState.Status oldStatus, FeatureState.Status newStatus) {
                if (FeatureState.Status.DISPOSED == newStatus) {
                    // Because it removes itself while handling the event, later status changes are
                    // not delivered to it.
                    DiagnosticsInspector.this.featureState.removeListener(featureStateListener);
                    if (null != addMetricToChart && null != addToChartListener) {
                        addMetricToChart.removeActionListener(addToChartListener);
                        addToChartListener = null;
                    }
                    if (null != thresholdEntryField) {
                        thresholdEntryField.removeKeyListener(thresholdKeyListener);
                    }
                    if (null != thresholdEntryField && null != thresholdListener) {
                        thresholdEntryField.getDocument().removeDocumentListener(thresholdListener);
                        thresholdListener = null;
                    }
                    if (null != thresholdEntryField && null != applyThresholdChangeListener) {
                        thresholdEntryField.removeActionListener(applyThresholdChangeListener);
                    }
                    if (null != thresholdChangeIndicator && null != applyThresholdChangeClickListener) {
                        thresholdChangeIndicator.removeMouseListener(applyThresholdChangeClickListener);
                    }
                }
            }
        };
        featureState.addListener(featureStateListener);
    }

    /**
     * Must run before inspect or updateDescription, which use the controls created by
     * buildDescriptionPanel without null checks.
     */
    public void build() {
        PropertyTable table = getPropertyTable();
        table.setGridColor(ColorsAndBorders.TRANSPARENT);
        table.setDisabledForeground(Color.BLACK);
        buildDescriptionPanel();
    }

    public void inspect(Summary recordToInspect) {
        Rectangle bounds = this.getBounds();
        // A view with zero height is skipped entirely, and the record is not even stored, so the
        // next visible call compares against the previously stored record.
        if (0 == bounds.getHeight()) {
            return;
        }

        // firstInspection becomes true when either record is null or the unique keys differ. For
        // two non-null records with equal keys it keeps its prior value, which is false after a
        // completed first pass.
        if (null == this.currentRecord && null == recordToInspect) {
            //This may not actually be the first time
            firstInspection = true;
        } else if (null == this.currentRecord) {
            //No need to test recordToInspect, since we know the above fact
            firstInspection = true;
        } else if (null == recordToInspect) {
            //See test of first if statement
            firstInspection = true;
        } else if (!this.currentRecord.getUniqueKey().equals(recordToInspect.getUniqueKey())) {
            //different unique keys imply two distinct objects
            firstInspection = true;
        }

        this.currentRecord = recordToInspect;

        if (firstInspection) {
            // Must come before refreshProperties, so new properties land in a fresh model with a
            // renderer bound to it.
            reinitializeForNewRecordUnderInspection();
        }

        if (null != currentRecord) {
            // Focus is read before refreshProperties reloads the model and requested back
            // afterwards, so typing in the threshold field is not interrupted by a refresh.
            boolean restoreFocus = thresholdEntryField.hasFocus();
            refreshProperties();
            if (restoreFocus) {
                thresholdEntryField.requestFocus();
            }
        }

        if (firstInspection) {
            //Expand everything so we see it all at once
            getPropertyTable().expandFirstLevel();

            //Initialize the description pane to the first property in the category
            PropertyTableModel model = (PropertyTableModel) getPropertyTable().getModel();
            // The first row after expandFirstLevel; it is null when the model holds no properties,
            // and then the description is blanked.
            Property firstCategory = model.getPropertyAt(0);
            if (null == firstCategory) {
                updateDescription("", "");
            } else {
                getPropertyTable().setSelectedProperty(firstCategory);
                updateDescription(firstCategory.getName(), firstCategory.getDescription());
            }

            // Adjust first column to be 2/3 of table
            TableColumn col0 = this.getPropertyTable().getColumnModel().getColumn(0);
            TableColumn col1 = this.getPropertyTable().getColumnModel().getColumn(1);
            // Splits the current combined width 2:1 with integer division, so the sum is
            // preserved: 301 pixels gives 602/3 = 200 for the first column and 101 for the second.
            int totalWidth = col0.getWidth() + col1.getWidth();
            int twoThirds = totalWidth * 2 / 3;
            col0.setWidth(twoThirds);
            col0.setPreferredWidth(twoThirds);
            col1.setWidth(totalWidth - twoThirds);
            col1.setPreferredWidth(totalWidth - twoThirds);

            firstInspection = false;
        }
    }

    public String getTitle() {
        return resourceManager.getString("inspector.title");
    }

    /**
     * Unchecks the add-to-graph box if the given metric belongs to the selected property.
     */
    public void removeMetric(Metric metric) {
        // Nothing happens unless the current selection is a DiagnosticsProperty whose metric
        // equals the given one.
        Object selection = getPropertyTable().getSelectedProperty();
        if (selection != null && selection instanceof DiagnosticsProperty) {
            DiagnosticsProperty property = (DiagnosticsProperty) selection;
            Metric currentMetric = property.getMetric();
            if (currentMetric != null) {
                if (currentMetric.equals(metric)) {
                    if (addMetricToChart != null && addMetricToChart.isSelected()) {
                        // Only the checkbox state changes. JCheckBox.setSelected does not fire
                        // ActionListeners, so addToChartListener does not write the metric set
                        // back to featureState.
                        addMetricToChart.setSelected(false);
                    }
                }
            }
        }
    }

    /**
     * Static, so it can be called without an inspector instance. It picks, in order: the record's
     * categoryId looked up under the "inspector." prefix, the raw categoryId when no resource
     * exists, the formatted name category of the metric, or defaultCategory. For example, a
     * categoryId of x with no inspector.x resource yields x.
     */
    public static String getCategory(INodeData data, Metric metric, Formatting formatting, String defaultCategory, IResourceManager resourceManager) {
        //If a category is specified, use it
        Set<String> valueKeys = data.getDisplayKeys(0L);
        String categoryId = null;
        // A categoryId is used only when it is among the display keys; a value stored under a
        // hidden key is ignored.
        if (valueKeys.contains("categoryId")) {
            categoryId = data.getValueForKey("categoryId");
        }
        String category;
        if (null != categoryId) {
            category = resourceManager.getString("inspector." + categoryId);
            if (null == category) {
                category = categoryId;
            }
        } else {
            //If no category specified, then we determine on our own
            String nameCategory = metric.getNameCategory();
            if (null == nameCategory) {
                category = defaultCategory;
            } else {
                category = formatting.getMetricName(nameCategory);
            }
        }
        return category;
    }

    public String toXML() {
        return ViewXmlHelper.toXML("Inspector");
    }

    public void deactivate() {
        //Remove all data from the table so we don't deal with latent data
        PropertyTable table = getPropertyTable();
        // Swaps in an empty model and drops the record and status state before the superclass
        // runs. A later inspect then sees currentRecord as null, treats any record as new and
        // rebuilds the model and renderer.
        List emptyList = new ArrayList();
        table.setModel(new PropertyTableModel(emptyList));
        //Clear old data
        currentRecord = null;
        redCategories.clear();
        yellowCategories.clear();
        statusRenderer = null;
        //Finally, continue what the super method would do
        super.deactivate();
    }

    /**
     * Create the description panel
     */
    protected JComponent createDescriptionPanel() {
        return new JPanel();
    }

    /**
     * Update the description panel
     *
     * @param name        the text in the title label
     * @param description the description of the property
     */
    protected void updateDescription(String name, String description) {
        // Precondition: build() has run. With no selection, the controls are hidden unless the
        // name is "(Name)". A non-DiagnosticsProperty, or a property with no metric, hides both
        // the checkbox and the threshold editor. Otherwise the checkbox shows unless the metric is
        // in the graph exclusion list, and the threshold editor shows only when the record has a
        // threshold metric for it.
        _nameLabel.setText(name);
        _nameLabel.setToolTipText(name);

        Property property = getPropertyTable().getSelectedProperty();
        if (null == property) {
            if (!name.equals("(Name)")) {
                addMetricToChart.setVisible(false);
                hideThresholdInterface();
            }
            return;
        }
        if (!(property instanceof DiagnosticsProperty)) {
            addMetricToChart.setVisible(false);
            hideThresholdInterface();
            return;
        }
        Metric metric = ((DiagnosticsProperty) property).getMetric();
        //If this is a name metric then hide the add to graph button
        if (null == metric) {
            addMetricToChart.setVisible(false);
            hideThresholdInterface();
        }
        //or, make sure the filter doesn't have this item.
        else {
            Set graphedMetrics = featureState.getMetrics();
            FilterList graphExclusionList = properties.getExcludedFromGraphList();
            if (graphExclusionList.contains(metric)) {
                addMetricToChart.setVisible(false);
            } else {
                addMetricToChart.setVisible(true);
                // The checkbox reflects whether featureState currently graphs this metric, so
                // reselecting a row shows the live state.
                addMetricToChart.setSelected(graphedMetrics.contains(metric));
            }
            // Looks up the threshold metric paired with this metric on the current record; null
            // means there is no threshold to edit.
            Metric thresholdMetric = StatusRecordUtil.getThresholdForSummaryAndMetric(currentRecord, metric);
            if (thresholdMetric == null) {
                hideThresholdInterface();
            } else {
                //This case only gets entered if the property being inspected has a Threshold
                Number thresholdValue = currentRecord.getValueForMetric(thresholdMetric);
                displayThreshold(thresholdValue, thresholdMetric);
            }

        }
    }


    /**
     * Hides the threshold entry controls.
     */
    private void hideThresholdInterface() {
        // Also resets the feedback text, so an old parse error does not reappear when the controls
        // are shown again.
        thresholdEntryLabel.setVisible(false);
        thresholdEntryField.setVisible(false);
        thresholdChangeIndicator.setVisible(false);
        thresholdFeedbackLabel.setVisible(false);
        thresholdFeedbackLabel.setText(NO_FORMAT_ERROR);
    }

    /**
     * Shows the editor and decides whether to overwrite the field with the record's current
     * formatted value, never overwriting while the change indicator marks a user edit as pending.
     * An empty field with nothing pending is filled; a field already equal to the value clears the
     * indicator and feedback; a differing field is overwritten only when nothing is pending.
     */
    private void displayThreshold(Number thresholdValue, Metric thresholdMetric) {
        thresholdEntryLabel.setVisible(true);
        thresholdEntryField.setVisible(true);
        thresholdFeedbackLabel.setVisible(true);
        String threshold = thresholdEntryField.getText();
        String formattedThresholdValue = formatting.formatValue(thresholdValue, thresholdMetric);
        if (null == threshold || 0 == threshold.trim().length()) {
            //Only set the value if no threshold change is pending
            if (!thresholdChangeIndicator.isVisible()) {
                //setting text fires the change listener. remove it and then reapply.
                thresholdChangeIndicator.setVisible(false);
                // Detaching thresholdListener around setText keeps the programmatic update from
                // showing the pending indicator; reattaching it afterwards restores tracking of
                // user edits.
                thresholdEntryField.getDocument().removeDocumentListener(thresholdListener);
                thresholdFeedbackLabel.setText(NO_FORMAT_ERROR);
                thresholdEntryField.setText(formattedThresholdValue);
                thresholdEntryField.getDocument().addDocumentListener(thresholdListener);
            }
        } else if (threshold.equals(formattedThresholdValue)) {
            //If there's no change to apply, make sure the indicator is hidden
            thresholdChangeIndicator.setVisible(false);
            thresholdFeedbackLabel.setText(NO_FORMAT_ERROR);
        } else if (!thresholdChangeIndicator.isVisible()) {
            //Don't overwrite a threshold change that is still pending
            thresholdEntryField.getDocument().removeDocumentListener(thresholdListener);
            thresholdEntryField.setText(formattedThresholdValue);
            thresholdEntryField.getDocument().addDocumentListener(thresholdListener);
        }
    }

    /**
     * Builds a five-column form. The bold title spans all columns, the checkbox spans the next
     * row, then the threshold label sits in column 1, the field in column 3 and the indicator in
     * column 5, and the feedback label spans the last row. Columns 2 and 4 are fixed gaps, and
     * column 3 grows.
     */
    private void buildDescriptionPanel() {
        configureThresholdField();//Need to do this first to get reference to current threshold
        // The indicator and the checkbox must also exist before the builder adds them below.
        configureThresholdChangeIndicator();
        configureAddToChart();

        FormLayout layout = new FormLayout(
                // 1   2    3     4     5
                "pref, 4dlu, 10dlu:grow, 2dlu, 16px");

        PanelBuilder builder = new PanelBuilder(layout, (JPanel) _descriptionPanel);

        _descriptionPanel.setOpaque(false);
        _descriptionPanel.setBackground(ColorsAndBorders.WHITE_WASH);
        builder.setBorder(Borders.DLU2_BORDER);

        builder.appendRow("default");

        // The title starts at column 1 and spans getColumnCount() columns, which is all five.
        _nameLabel = builder.addTitle(" ", new CellConstraints(1, builder.getRow(), builder.getColumnCount(), 1));
        Font boldLabel = _nameLabel.getFont().deriveFont(Font.BOLD);
        _nameLabel.setFont(boldLabel);
        _nameLabel.setOpaque(false);

        builder.appendRelatedComponentsGapRow();
        builder.nextLine();
        builder.appendRow("default");
        builder.nextLine();

        builder.add(addMetricToChart, new CellConstraints(1, builder.getRow(), builder.getColumnCount(), 1));

        builder.appendRelatedComponentsGapRow();
        builder.nextLine();
        builder.appendRow("default");
        builder.nextLine();
        builder.add(thresholdEntryLabel);
        builder.nextColumn(2);
        builder.add(thresholdEntryField);
        // Without a session, or without EXECUTE_PRIV, the field is read-only and borderless, so it
        // shows the value as plain text and the user cannot edit it to make a change pending.
        if (null == sessionData || !sessionData.hasPrivileges(SessionData.EXECUTE_PRIV)) {
            thresholdEntryField.setEditable(false);
            thresholdEntryField.setBorder(null);
        }
        builder.nextColumn(2);
        builder.add(thresholdChangeIndicator, new CellConstraints(builder.getColumn(), builder.getRow(), CellConstraints.CENTER, CellConstraints.CENTER));
        builder.appendRow("default");
        builder.nextLine();
        builder.add(thresholdFeedbackLabel, new CellConstraints(builder.getColumn(), builder.getRow(), builder.getColumnCount(), 1));
    }

    /**
     * The click handler calls applyThresholdChangeListener at click time, so
     * configureThresholdField must have created it first. Passing null is fine because that
     * listener never reads its event argument.
     */
    private void configureThresholdChangeIndicator() {
        //This indicator will serve as both the visual indicator
        //of a change pending as well as the button to apply the change.
        thresholdChangeIndicator = new JLabel(Icons.CHANGE_PENDING);
        thresholdChangeIndicator.setToolTipText(resourceManager.getString("inspector.pending_threshold_change_tip"));
        applyThresholdChangeClickListener = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                applyThresholdChangeListener.actionPerformed(null);
            }
        };
        thresholdChangeIndicator.addMouseListener(applyThresholdChangeClickListener);
    }

    private void configureAddToChart() {
        addMetricToChart = new JCheckBox(resourceManager.getString("inspector.add_to_graph"));
        addMetricToChart.setOpaque(false);
        // When the checkbox border is compound, only its outside border is kept.
        if (addMetricToChart.getBorder() instanceof CompoundBorder) {
            CompoundBorder border = (CompoundBorder) addMetricToChart.getBorder();
            addMetricToChart.setBorder(border.getOutsideBorder());
        }
        // Takes the set from featureState.getMetrics(), changes it and passes it back through
        // setMetrics. The cast relies on updateDescription showing the checkbox only when a
        // DiagnosticsProperty with a metric is selected.
        addToChartListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                DiagnosticsProperty property = (DiagnosticsProperty) getPropertyTable().getSelectedProperty();
                Metric metric = property.getMetric();
                //Add/remove from the current graph set
                Set<Metric> metrics = featureState.getMetrics();
                if (addMetricToChart.isSelected()) {
                    metrics.add(metric);
                } else {
                    metrics.remove(metric);
                }
                featureState.setMetrics(metrics);
            }
        };
        addMetricToChart.addActionListener(addToChartListener);
    }

    /**
     * Creates the threshold label, field and feedback label and wires three listeners: typing
     * clears stale feedback, the field's action (Enter) parses and applies the value, and any
     * document change shows the pending indicator.
     */
    private void configureThresholdField() {
        thresholdFeedbackLabel = new JLabel(NO_FORMAT_ERROR);
        thresholdFeedbackLabel.setForeground(Color.RED);
        thresholdEntryLabel = new JLabel(resourceManager.getString("inspector.set_threshold"), Icons.CAN_SET_THRESHOLD, JLabel.LEFT);
        thresholdEntryLabel.setOpaque(false);
        thresholdEntryField = new JTextField(10);
        thresholdKeyListener = new KeyListener() {
            public void keyPressed(KeyEvent e) {
            }

            public void keyReleased(KeyEvent e) {
            }

            public void keyTyped(KeyEvent e) {
                // The first keystroke after a failed apply only resets the flag; later keystrokes
                // blank the message.
                if (!thresholdError) {
                    thresholdFeedbackLabel.setText(NO_FORMAT_ERROR);
                } else {
                    thresholdError = false;
                }
            }
        };
        thresholdEntryField.addKeyListener(thresholdKeyListener);
        applyThresholdChangeListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Property property = getPropertyTable().getSelectedProperty();
                // Applies only when the selection is a DiagnosticsProperty. On success the value
                // goes to the event manager's input listener, and the pending indicator and
                // feedback are cleared.
                if (property instanceof DiagnosticsProperty) {
                    Metric metric = ((DiagnosticsProperty) property).getMetric();
                    String threshold = thresholdEntryField.getText();
                    // Text unformatValue cannot parse counts as NaN. In that case the error is
                    // shown, nothing is sent, and the indicator stays visible so the change is
                    // still pending.
                    double thresholdValue;
                    try {
                        thresholdValue = formatting.unformatValue(threshold, metric);
                    } catch (ParseException pe) {
                        thresholdValue = Double.NaN;
                    }
                    if (!Double.isNaN(thresholdValue)) {
                        eventManager.getInputListener().viewSetThreshold(thresholdValue, metric);
                        thresholdChangeIndicator.setVisible(false);
                        thresholdFeedbackLabel.setText(NO_FORMAT_ERROR);
                    } else {
                        String formatError = resourceManager.getString("inspector.threshold_format_error");
                        thresholdFeedbackLabel.setText(formatError);
                        thresholdError = true;
                    }
                }
            }
        };
        thresholdEntryField.addActionListener(applyThresholdChangeListener);
        // Any edit, whether an insert, a removal or an attribute change, marks the threshold as
        // pending, and displayThreshold then leaves the field alone.
        thresholdListener = new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                //Programmatic updates in displayThreshold remove this listener first,
                //so only user edits mark a change as pending.
                thresholdChangeIndicator.setVisible(true);
            }

            public void removeUpdate(DocumentEvent e) {
                thresholdChangeIndicator.setVisible(true);
            }

            public void changedUpdate(DocumentEvent e) {
                thresholdChangeIndicator.setVisible(true);
            }
        };
        thresholdEntryField.getDocument().addDocumentListener(thresholdListener);
    }


    // ***************** FIELDS AND METHODS SPECIFIC TO THE INSPECTOR ITSELF

    /**
     * Initializes fields when inspecting a distinct type of record
     */
    private void reinitializeForNewRecordUnderInspection() {
        // A new model for each record identity drops rows from the previous record instead of
        // merging them. The renderer is tied to this model, so it is rebuilt here as well.
        PropertyTableModel propertyModel = new PropertyTableModel(new ArrayList());
        PropertyTable table = getPropertyTable();
        table.setModel(propertyModel);

        // Attach the cell renderer
        statusRenderer = new StatusPropertyRenderer(propertyModel);
    }

    private Property findProperty(String name) {
        // Linear scan of the model's original properties, comparing getName(), which is the full
        // name before DiagnosticsProperty strips the category; returns the first match or null.
        PropertyTableModel propertyModel = (PropertyTableModel) getPropertyTable().getModel();
        List<Property> props = propertyModel.getOriginalProperties();
        for (Property property : props) {
            if (property.getName().equals(name)) {
                return property;
            }
        }
        return null;
    }

    @TestingMethod
    public Property findPropertyForTesting(String name) {
        return findProperty(name);
    }

    @TestingMethod
    public void clickAddMetricToChartCheckBox() {
        // Test hook; doClick fires the checkbox's action listeners just as a user click would.
        addMetricToChart.doClick();
    }

    @TestingMethod
    public Formatting getFormatting() {
        return formatting;
    }

    private DiagnosticsProperty addProperty(String name, String value, String category, Metric metric) {
        //Maybe we don't actually want to show some of the metrics...
        boolean displayProperty = true;
        // Returns null when metricFilter hides the metric; properties without a metric are always
        // added. It appends to the original properties list directly, so the table shows the new
        // row only after refreshProperties calls reloadProperties.
        if (metric != null) {
            displayProperty = metricFilter.shouldDisplayMetric(metric, properties);
        }
        DiagnosticsProperty property = null;
        if (displayProperty) {
            PropertyTableModel propertyModel = (PropertyTableModel) getPropertyTable().getModel();
            List modelProperties = propertyModel.getOriginalProperties();
            property = new DiagnosticsProperty(name, value, category, metric);
            modelProperties.add(property);
        }
        return property;
    }

    private void removeProperty(String name) {
        Property property = findProperty(name);
        // A name with no matching row is a no-op.
        if (null != property) {
            PropertyTableModel propertyModel = (PropertyTableModel) getPropertyTable().getModel();
            List modelProperties = propertyModel.getOriginalProperties();
            modelProperties.remove(property);
        }
    }

    /**
     * This method will grab all the available metrics and put them into properties
     * so that a renderer can display them all
     */
    private void refreshProperties() {
        //Clear old data
        redCategories.clear();
        // Both lists must be empty before the loops below, because DiagnosticsProperty.setMetric
        // appends to them as rows are created or updated, and the flagging at the end reads them.
        yellowCategories.clear();
        //Get all the values in the record
        String currentRecordName = currentRecord.getData().getDisplayName();
        List<Property> availableProperties = new ArrayList<Property>();
        INodeData data = currentRecord.getData();
        // The TreeSet sorts the display keys alphabetically, so plain properties are processed in
        // a stable order.
        Set<String> keys = new TreeSet<String>(data.getDisplayKeys(0L));
        for (String key : keys) {
            String name = formatting.getLabelFromKey(key, "inspector.");
            // Keys without an inspector label are skipped; development builds also log the missing
            // key.
            if (null == name) {
                if (Version.isDevelopmentVersion()) {
                    String message = "UNABLE to find key for: " + key;
                    InfrequentLogger.getInfrequentLogger(Loggers.USER_INTERFACE, message, null, 5 * 60 * 1000L).severe(message);
                }
                continue;
            }
            String value = data.getValueForKey(key);
            // A null or blank value removes any existing row with that name instead of showing an
            // empty cell. Rows added here use the record's display name as their category.
            if ((null != value && 0 != value.trim().length())) {
                availableProperties.add(refreshProperty(name, value, currentRecordName));
            } else {
                removeProperty(name);
            }
        }

        //Get the exclusion list, so we know which items not to display in the inspector.
        List<MetricHolder> metricHolders = new LinkedList<MetricHolder>();
        // Metrics in this exclusion list never appear in the inspector; the graph exclusion list
        // used in updateDescription only hides the checkbox.
        FilterList exclusionList = properties.getExcludedList();

        //Grab them one-by-one from the record
        for (Metric metric : (Set<Metric>) (Set) currentRecord.getMetrics()) {
            //Exclude those that are in the list..
            if (exclusionList.contains(metric)) {
                continue;
            }

            Number value = currentRecord.getValueForMetric(metric);
            // A metric with a null value is logged and left out of availableProperties, so the
            // cleanup after the loops drops any existing row for it.
            if (value != null) {
                String formattedValue = formatting.formatValue(value, metric);
                String category = getCategory(data, metric, formatting, currentRecordName, resourceManager);
                String displayName = formatting.getMetricLabel(metric);
                if ((null != formattedValue && 0 != formattedValue.trim().length())) {
                    metricHolders.add(new MetricHolder(metric, category, displayName, formattedValue));
                } else {
                    removeProperty(displayName);
                }
            } else {
                Loggers.USER_INTERFACE.warning("Unable to get value for metric " + metric + " from " + currentRecord.getClass().getName());
            }
        }

        // Sorting here sets the order in which new metric rows are appended to the model; see
        // MetricHolder.compareTo.
        Collections.sort(metricHolders);

        PropertyTableModel propertyModel = (PropertyTableModel) getPropertyTable().getModel();
        List<Property> modelProperties = propertyModel.getOriginalProperties();

        // Every row refreshed in this pass goes into availableProperties, so the retainAll after
        // this loop drops rows for keys and metrics the record no longer has. A null returned by a
        // filtered addProperty matches nothing.
        for (MetricHolder holder : metricHolders) {
            availableProperties.add(refreshProperty(holder.displayName, holder.value, holder.category, holder.metric));
        }

        //Cleanup by removing items that are no longer present
        modelProperties.retainAll(availableProperties);

        // The selection is saved before reloadProperties rebuilds the visible rows and restored
        // afterwards, so the user's selected row survives a refresh.
        Row[] selection = TableUtils.saveSelection(getPropertyTable());
        propertyModel.reloadProperties();
        TableUtils.loadSelection(getPropertyTable(), selection);

        //Flag the categories that contain red or yellow status
        Iterator<Property> propIterator = propertyModel.getProperties().iterator();
        // Category rows reuse the Property preferred flag for red and the expert flag for yellow,
        // and both are reset on every pass. This must follow reloadProperties so the category rows
        // exist.
        while (propIterator.hasNext()) {
            Property nextProp = propIterator.next();
            if (nextProp.isCategoryRow()) {
                if (redCategories.contains(nextProp.getName())) {
                    nextProp.setPreferred(true);
                } else {
                    nextProp.setPreferred(false);
                }
                if (yellowCategories.contains(nextProp.getName())) {
                    nextProp.setExpert(true);
                } else {
                    nextProp.setExpert(false);
                }
            }
        }
    }

    /**
     * Carries one metric's formatted row data, so metrics can be sorted before they become
     * properties.
     */
    private class MetricHolder implements Comparable<MetricHolder> {
        public final Metric metric;
        public final String category;
        public final String displayName;
        public final String value;

        public MetricHolder(Metric metric, String category, String displayName, String value) {
            this.metric = metric;
            this.category = category;
            this.displayName = displayName;
            this.value = value;
        }

        public int compareTo(MetricHolder other) {
            // Latency metrics sort before all others; within the same group, rows are ordered by
            // category and then by display name. For example, a latency metric in category Z comes
            // before a non-latency one in category A, and two non-latency metrics in category A
            // compare by display name.
            if (Metric.isLatencyMetric(metric) && !Metric.isLatencyMetric(other.metric)) {
                return -1;
            } else if (!Metric.isLatencyMetric(metric) && Metric.isLatencyMetric(other.metric)) {
                return 1;
            }

            int ret = category.compareTo(other.category);
            if (ret == 0) {
                ret = displayName.compareTo(other.displayName);
            }
            return ret;
        }
    }

    private Property refreshProperty(String name, String value, String category, Metric metric) {
        // Reuses an existing row found by name, updating its value and, when a metric is given,
        // re-running setMetric, which refreshes the status, the category lists and hasThreshold.
        // Otherwise it delegates to addProperty, which may return null.
        Property property = findProperty(name);
        if (property != null) {
            property.setValue(value);
            if (metric != null && property instanceof DiagnosticsProperty) {
                ((DiagnosticsProperty) property).setMetric(metric);
            }
        } else {
            property = addProperty(name, value, category, metric);
        }
        return property;
    }

    private Property refreshProperty(String name, String value, String category) {
        // Variant for rows that are not metrics: with no metric there is no status and no
        // threshold.
        return refreshProperty(name, value, category, null);
    }


    /**
     * Read-only row holding its own value, status bits, metric and threshold flag. As an inner
     * class it reads currentRecord and writes the enclosing category lists.
     */
    public final class DiagnosticsProperty extends Property {
        private Object value;
        private int status;
        private Metric metric;
        private boolean hasThreshold;

        private DiagnosticsProperty(String name, String value, String category, Metric metric) {
            super(name);
            setEditable(false);
            setValue(value);
            setCategory(category);
            setMetric(metric);
            //Strip the category from the displayed name
            if (name.endsWith(category)) {
                // A category at the end of the name is cut: name "Foo Bar" with category "Bar"
                // gives index 4 and "Foo ", which is trimmed to "Foo".
                int categoryIndex = name.length() - category.length();
                name = name.substring(0, categoryIndex);
            }
            else if (name.startsWith(category)) {
                // Reached only when the suffix test fails: "Bar Foo" with category "Bar" becomes "
                // Foo", then "Foo".
                name = name.substring(category.length());
            }
            // Only the display name is shortened; getName() keeps the full name, which
            // findProperty matches on.
            setDisplayName(name.trim());
        }

        public Object getValue() {
            return this.value;
        }

        public void setValue(Object newValue) {
            Object oldValue = value;
            value = newValue;
            // Fires a "value" property change carrying the old and new values.
            firePropertyChange("value", oldValue, newValue);
        }

        public int getStatus() {
            return status;
        }

        public boolean hasValue() {
            return this.value != null;
        }


        public void setMetric(Metric metric) {
            this.metric = metric;

            // Status changes only for AVERAGE metrics whose status metric and status value exist
            // in the record; otherwise the previous status is kept.
            if (null != metric) {

                if (metric.getType() == Metric.Type.AVERAGE) {

                    Metric statusMetric = currentRecord.getMetricOfTypeForMetric(Metric.Type.STATUS, metric);

                    Number statusValue = null;
                    if (statusMetric != null) {
                        statusValue = currentRecord.getValueForMetric(statusMetric);
                    }

                    if (statusValue != null) {
                        int newStatus = statusValue.intValue();
                        int oldStatus = status;
                        status = newStatus;
                        firePropertyChange("status", oldStatus, newStatus);

                        // Bit 4 set puts the category in redCategories; otherwise, both bits 1 and
                        // 2 set put it in yellowCategories. Status 6 gives red (6 & 4 = 4), 3
                        // gives yellow (3 & 3 = 3), and 2 gives neither.
                        if ((status & 4) == 4) {
                            redCategories.add(getCategory());
                        } else if ((status & 3) == 3) {
                            yellowCategories.add(getCategory());
                        }
                    }
                }
                // hasThreshold is recomputed only when the metric is non-null; a null metric
                // leaves it unchanged.
                if (null == currentRecord) {
                    hasThreshold = false;
                } else {
                    Metric thresholdMetric = StatusRecordUtil.getThresholdForSummaryAndMetric(currentRecord, metric);
                    hasThreshold = null != thresholdMetric;
                }
            }
        }

        public Metric getMetric() {
            return metric;
        }

        /**
         * Determines whether two DiagnosticsProperty objects have the same name, irrespective of value.
         */
        public boolean equals(DiagnosticsProperty other) {
            // This overloads equals(Object) rather than overriding it, so collection operations
            // such as retainAll do not use it; it is chosen only when the argument's static type
            // is DiagnosticsProperty.
            return this.getName().equals(other.getName());
        }

        public boolean hasThreshold() {
            return hasThreshold;
        }

        public StatusPropertyRenderer getTableCellRenderer() {
            // Returns the enclosing inspector's current renderer, which is null after deactivate
            // until the next new-record inspection.
            return statusRenderer;
        }
    }
}
