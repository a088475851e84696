/*
 * Drives a sortable table of alert events: when the feature state is active and has a granularity,
 * it opens an alert-events query on a summary derived from the control's probe-group set handle
 * and listens for results. Each result set is diffed against the previous list. New events become
 * rows holding the event itself, and each vanished event has its first matching row removed, while
 * the current selection is saved and restored around the update. The model created in build must
 * exist before any result arrives, because the listener writes straight into it.
 */
package com.melsaro.diagnostics.client.component.alertevents;

import com.jidesoft.grid.SortableTableModel;
import com.jidesoft.grid.TableUtils;
import com.melsaro.diagnostics.client.component.control.AbstractQueryingComponentControl;
import com.melsaro.diagnostics.client.datasource.DataHandleFactory;
import com.melsaro.diagnostics.client.datasource.DataHandleListener;
import com.melsaro.diagnostics.client.datasource.GetAlertEventsHandle;
import com.melsaro.diagnostics.client.datasource.SummaryDataHandle;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.feature.state.FeatureState;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.common.data.graph.meta.AlertEvent;
import com.melsaro.diagnostics.common.data.graph.meta.AlertEventHolder;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.listenable.SetDifferenceListenable;
import com.melsaro.diagnostics.common.util.listenable.SetListener;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

/**
 * AlertEventsControl is responsible for a view that retrieves and shows events.
 */
public class AlertEventsControl
        extends AbstractQueryingComponentControl<AlertEventsView, DiagnosticsFeatureState, 
                                                    AlertEventsComponentProperties> {

    private GetAlertEventsListener alertEventsListener;
    private GetAlertEventsHandle alertEventsHandle;
    /**
     * Starts empty, so the first result adds a row for every event; unlike the retriever, there is
     * no silent baseline here.
     */
    private List<AlertEvent> alertEventsList = new ArrayList<AlertEvent>();
    private AlertEventsModel defaultModel;

    /**
     * Column indexes shared with the model's getValueAt and the sort setup; the header array in
     * build lists its labels in this same order.
     */
    public final static int ENTITY_COLUMN = 0;
    public final static int ALERT_COLUMN = 1;
    public final static int TIMESTAMP_COLUMN = 2;
    public final static int METRIC_COLUMN = 3;
    public final static int THRESHOLD_COLUMN = 4;
    public final static int VALUE_COLUMN = 5;
    public final static int STATUS_COLUMN = 6;

    public AlertEventsControl(AlertEventsComponentProperties templateProperties,
                              DiagnosticsFeatureState featureState,
                              AlertEventsView table,
                              SummaryDataHandle dataHandle,
                              IResourceManager resourceManager,
                              NavigationContext navContext) {
        // The template properties are copied with queryType set to the probe-group handle type
        // string before being passed to the superclass.
        super(new AlertEventsComponentProperties(templateProperties,
                DataHandleFactory.DataHandleType.PROBE_GROUPS_DATA_HANDLE_TYPE.getType()),
              featureState, table, resourceManager, navContext, dataHandle );
    }

    /**
     * See method with same name in {@link AbstractFeatureComponentControl}.
     *
     * @return the feature state listener.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected FeatureState.Listener createFeatureStateListener() {
        // No feature-state listener is supplied to the superclass.
        return null;
    }

    /**
     * See {@link com.melsaro.diagnostics.client.component.control.AbstractComponentControl#build()}
     * for semantics. This instance specifies the columns & their ordering,
     * and builds it accordingly.
     */
    @Override
    protected void build() {
        this.view.build();
        String entityColumn = resourceManager.getString("alert_events_table.event.entity.column");
        String nameColumn = resourceManager.getString("alert_events_table.event.name.column");
        String timestampColumn = resourceManager.getString("alert_events_table.event.timestamp.column");
        String metricColumn = resourceManager.getString("alert_events_table.event.metric.column");
        String thresholdColumn = resourceManager.getString("alert_events_table.event.threshold.column");
        String valueColumn = resourceManager.getString("alert_events_table.event.value.column");
        String statusColumn = resourceManager.getString("alert_events_table.event.status.column");        
        String[] columns = {entityColumn, nameColumn, timestampColumn, metricColumn, thresholdColumn,
          valueColumn, statusColumn};
        defaultModel=new AlertEventsModel(columns);

        ArrayList<SortableTableModel.SortItem> sorts = new ArrayList<SortableTableModel.SortItem>();
        // Sorts descending on the timestamp column, whose values the model gives as seconds, so
        // the latest events are listed first.
        SortableTableModel.SortItem sort = new SortableTableModel.SortItem(TIMESTAMP_COLUMN);
        sort.setAscending(false);
        sorts.add(sort);
        // The cast that follows requires the view to return a SortableTableModel from getModel
        // once this model is set.
        this.view.setModel(defaultModel);
        ((SortableTableModel)this.view.getModel()).setSortingColumns(sorts);
        // Status column is preferred and capped at 60 pixels; it stays resizable, so it can still
        // be made narrower.
        TableColumn column = this.view.getColumnModel().getColumn(STATUS_COLUMN);
        column.setPreferredWidth(60);
        column.setMaxWidth(60);
        column.setResizable(true);

        this.view.resetColumnWidths();                

        this.view.setColumnSelectionAllowed(false);
    }

    /**
     * See {@link com.melsaro.diagnostics.client.component.control.AbstractComponentControl#getMetaName} for
     * semantics; returns the string value, "AlertEvents", for the alert events component.
     */
    @Override
    protected String getMetaName() {
        return "AlertEvents";
    }

    @Override
    protected void createAndAddDataHandleListener(boolean zooming) {
        // Nothing is queried until the feature state is active and has a granularity; otherwise
        // the existing listener is left in place.
        if (featureState.isActive()) {
            if (featureState.getGranularity() != null) {

                // Detaches the previous listener first, so an earlier query cannot keep writing
                // rows into the shared model.
                removeAndNullifyDataHandleListener();

                // Derive a wrapped handle from the source data handle.
                SummaryDataHandle pathedHandle = summarySetDataHandle.deriveSummaryDataHandle();
                alertEventsHandle = pathedHandle.createGetAlertEventsHandle();
                alertEventsHandle.setGranularity(featureState.getGranularity());
                alertEventsListener = new GetAlertEventsListener();
                alertEventsHandle.addListener(alertEventsListener);
            }
        }
    }

    @Override
    protected void removeAndNullifyDataHandleListener() {
        // Only the listener reference is cleared; the handle field is overwritten on the next
        // successful create.
        if ((alertEventsListener != null) && (alertEventsHandle != null)) {
            alertEventsHandle.removeListener(alertEventsListener);
        }

        this.alertEventsListener = null;
    }

    /**
     * Listens to changes in the alert events data that is returned from the server.
     */
    private class GetAlertEventsListener
            extends DataHandleListener.Adapter<AlertEventHolder> {

        /**
         * Constructor.
         */
        public GetAlertEventsListener() {
        }

        /**
         * When data changes, a new set of alert events are returned, which
         *  are redisplayed.
         *
         * @param alertEventsHolder the new alert events
         * @param error the error reported by the server, or null
         */
        public void dataChanged(AlertEventHolder alertEventsHolder, Exception error) {
            if (error != null) {
                Loggers.USER_INTERFACE.warning(
                    "Server reports error on attempt to get alert events: " + error);
            } else if (alertEventsHolder != null) {
                Set alertEventSet = alertEventsHolder.getAlertEventSet();
                if (alertEventSet != null) {
                    // Selection is captured as row indexes before the rows change and reapplied
                    // after the full data-changed event.
                    final int[] sel = TableUtils.saveSelection((JTable)view);
                    setAlertEventList(new ArrayList(alertEventSet));
                    defaultModel.fireTableDataChanged();
                    TableUtils.loadSelection((JTable)view, sel);
                }
            }
        }
    }

    /**
     * Updates rows incrementally rather than rebuilding the model: the differ is primed with the
     * current list, then fed the new one.
     */
    public void setAlertEventList(List<AlertEvent> newAlertEventsList) {
        
        final SetDifferenceListenable<AlertEvent> changes =
            new SetDifferenceListenable<AlertEvent>(false);
        // Priming before the listener is attached means only differences reach the row add and
        // remove calls.
        changes.listChanged(alertEventsList);
        
        changes.addListener(new SetListener<AlertEvent>() {

            public void added(AlertEvent data) {
                // The row holds only the event, in column 0; the model derives every displayed
                // column from it.
                defaultModel.addRow(new Object[]{data});
            }

            public void removed(AlertEvent data) {
               // Column 0 is read through the model's getValueAt, which returns the event itself
               // for that column, so equals compares events and only the first equal row is
               // removed.
               for (int i=0; i<defaultModel.getRowCount(); i++) {
                   Object o = defaultModel.getValueAt(i, 0);
                   if (o.equals(data)) {
                       defaultModel.removeRow(i);
                       break;
                   }
               }
            }
        });
        
        changes.listChanged(newAlertEventsList);

        // The new list becomes the reference for the next diff.
        alertEventsList = newAlertEventsList;
    }
}
