/*
 * Fills a five-column, read-only, sortable table with metadata summaries sent by the server.
 * build() creates the table model before any response can be shown. createAndAddDataHandleListener
 * then attaches a fresh GetMetaDataListener to a get-metadata handle set to the feature state's
 * granularity. Each response is compared with the previous summary list, and only the rows that
 * differ are added or removed. When the feature state reports that metadata was set, the same
 * handle and listener run again, so the table refreshes.
 */
package com.melsaro.diagnostics.client.component.metadata;

import com.jidesoft.grid.SortableTableModel;
import com.jidesoft.grid.TableUtils;
import com.melsaro.diagnostics.client.component.control.AbstractQueryingComponentControl;
import com.melsaro.diagnostics.client.datasource.DataHandleFactory;
import com.melsaro.diagnostics.client.datasource.DataHandleListener;
import com.melsaro.diagnostics.client.datasource.GetMetaDataHandle;
import com.melsaro.diagnostics.client.datasource.SummaryDataHandle;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.feature.state.FeatureState;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.common.data.graph.meta.NodeMetaData;
import com.melsaro.diagnostics.common.data.graph.meta.NodeMetaDataHolder;
import com.melsaro.diagnostics.common.data.graph.meta.NodeMetaDataSummary;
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
 * The control for the meta data management table.
 */
public class MetaDataManagementControl
    extends AbstractQueryingComponentControl<MetaDataManagementView, DiagnosticsFeatureState, MetaDataManagementComponentProperties> {

    /**
     * Listener registered on the meta data handle; kept so it can be re-executed and removed later
     */
    private GetMetaDataListener metaDataListener;

    /**
     * A new handle is created on each createAndAddDataHandleListener call.
     * removeAndNullifyDataHandleListener only detaches the listener and keeps this reference.
     */
    private GetMetaDataHandle metaDataHandle;

    /**
     * The latest list of meta data summaries that have been received.
     */
    private List<NodeMetaDataSummary> metaSummaryList = new ArrayList<NodeMetaDataSummary>();
    /**
     * Stays null until build() runs. The response listener and setMetaSummaryList both use it, so
     * build() must run before any metadata response is handled.
     */
    MetaDataManagementModel defaultModel = null;

    /**
     * column index constants to access columns
     */
    public static final int ENTITY_COLUMN = 0;
    /**
     * These indices must match the order in which build() adds the column headers and the cases in
     * MetaDataManagementModel.getValueAt.
     */
    public static final int TYPE_COLUMN = 1;
    public static final int ALERT_COLUMN = 2;
    public static final int LAST_FIRED_COLUMN = 3;
    public static final int INFO_COLUMN = 4;

	public MetaDataManagementControl(MetaDataManagementComponentProperties templateProperties,
		DiagnosticsFeatureState featureState, MetaDataManagementView table, SummaryDataHandle dataHandle,
		IResourceManager resourceManager, NavigationContext navContext) {
		
		// Copies the template properties and sets queryType to the probe-groups data handle type,
		// so this control always queries with that type.
		super(new MetaDataManagementComponentProperties(templateProperties, DataHandleFactory.DataHandleType.PROBE_GROUPS_DATA_HANDLE_TYPE.getType()),
				featureState, table, resourceManager, navContext,  dataHandle);
	}

	protected FeatureState.Listener createFeatureStateListener() {
		return new FeatureState.Listener.Adapter(){

			// Both checks are needed. Before the first createAndAddDataHandleListener call, or
			// after the listener has been removed, nothing is executed.
			public void metaDataSet(NodeMetaData nodeMetaData) {
				if (metaDataHandle != null && metaDataListener != null){
					metaDataHandle.execute(metaDataListener);
				}
			}
			
		};
	}
	
	/**
	 * The headers are added in index order because the model maps each column position to a field
	 * of the row's summary.
	 */
	protected void build(){
		view.build();

		ArrayList<String> columns = new ArrayList<String>();

		String entityColumn = resourceManager.getString("metadata_table.alert.entity.column");
		String typeColumn =  resourceManager.getString("metadata_table.alert.entity.type.column");
		String alertNameColumn = resourceManager.getString("metadata_table.alert.name.column");
		String lastFiredColumn = resourceManager.getString("metadata_table.alert.lastFired.column");
		String infoColumn = resourceManager.getString("metadata_table.alert.info.column");

		columns.add(entityColumn);
		columns.add(typeColumn);
		columns.add(alertNameColumn);
		columns.add(lastFiredColumn);
		columns.add(infoColumn);

		// Starts with zero rows. Rows are added only through setMetaSummaryList.
		defaultModel = new MetaDataManagementModel(columns, resourceManager);

		ArrayList<SortableTableModel.SortItem> sorts = new ArrayList<SortableTableModel.SortItem>();
		// The default sort is ascending on the entity column.
		SortableTableModel.SortItem sort = new SortableTableModel.SortItem(ENTITY_COLUMN);
		sort.setAscending(true);
		sorts.add(sort);

		// MetaDataManagementView wraps a RecordColumnTableModel in its sorting model, so the cast
		// on the next line works on that wrapper and not on defaultModel.
		view.setModel(defaultModel);

		((SortableTableModel)view.getModel()).setSortingColumns(sorts);

		// The info column gets a maximum width of 40 pixels, which limits it to a narrow flags
		// cell.
		TableColumn column = view.getColumnModel().getColumn(INFO_COLUMN);
		column.setPreferredWidth(40);
		column.setMaxWidth(40);
		column.setResizable(true);

		view.resetColumnWidths();
		view.setColumnSelectionAllowed(false);
	}
		

	protected String getMetaName(){
		return "MetaDataManagement";
	}
	
	protected void createAndAddDataHandleListener(boolean zooming) {
		// Nothing is attached while the feature is inactive or has no granularity. The previous
		// listener stays attached in that case.
		if (!featureState.isActive() || featureState.getGranularity() == null){
			return;
		}
		// Detaches the old listener first, so the handle it was added to no longer notifies it
		// once it is replaced.
		removeAndNullifyDataHandleListener();
		
		SummaryDataHandle pathedHandle = summarySetDataHandle.deriveSummaryDataHandle();
		metaDataHandle = pathedHandle.createGetMetaDataHandle();
		metaDataHandle.setGranularity(featureState.getGranularity());
		metaDataListener = new GetMetaDataListener();
		metaDataHandle.addListener(metaDataListener);
	}

	protected void removeAndNullifyDataHandleListener() {
		if(metaDataListener == null){
			// A null listener means nothing is registered, so there is nothing to detach.
			return;
		}
		if(metaDataHandle != null){
			metaDataHandle.removeListener(metaDataListener);
		}
		metaDataListener = null;
		
	}
	
	/**
	 * Listens for a response from the {@link com.melsaro.diagnostics.client.datasource.GetMetaDataHandle}.
	 */
	private class GetMetaDataListener extends DataHandleListener.Adapter {

		public void dataChanged(final NodeMetaDataHolder nodeMetaDataHolder, Exception error) {
			if (error != null) {
				// Errors are only logged. The table keeps its current rows.
				Loggers.USER_INTERFACE.warning("Server reports error on attempt to get metadata: " + error);
			} else if (nodeMetaDataHolder != null){
				// A null holder or a null summary set leaves the table unchanged.
				Set summarySet = nodeMetaDataHolder.getNodeMetaDataSummarySet();
				if (summarySet != null){
					// The selection is saved before the rows change and restored after the table
					// is notified, so the refresh keeps the user's selection by index.
					int[] sel = TableUtils.saveSelection((JTable)view);
					setMetaSummaryList(new ArrayList<NodeMetaDataSummary>(summarySet)); //updates the list and model
					defaultModel.fireTableDataChanged();
					TableUtils.loadSelection((JTable)view, sel);
				}
			}
		}

		public void dataChanged(Object data, Exception error) {
			dataChanged((NodeMetaDataHolder) data, error);
		}
	}
	
	/**
	 * Updates the model to reflect the latest set of NodeMetaDataSummaries returned by the server.
	 *
	 * A {@link SetListener} on a {@link SetDifferenceListenable} adds rows for new summaries
	 * and removes rows for summaries that are no longer present.
	 */
	public void setMetaSummaryList(List<NodeMetaDataSummary> newMetaSummaryList) {
		        
		SetDifferenceListenable<NodeMetaDataSummary> changes = new SetDifferenceListenable<NodeMetaDataSummary>(false);
		// Seeds the baseline with the previous list before any listener is attached, so no events
		// fire for these entries.
		changes.listChanged(metaSummaryList); //previous list as the baseline, before any listener is attached
		changes.addListener(new SetListener<NodeMetaDataSummary>() {
			public void added(NodeMetaDataSummary data) {
				// Each row stores only the summary in the entity column. The model derives every
				// other column from it.
				defaultModel.addRow(new Object[]{data});
			}

			public void removed(NodeMetaDataSummary data) {
				// Scans the rows linearly with equals on the stored summary and removes only the
				// first match.
				for(int i =0; i< defaultModel.getRowCount();i++)  {
					Object o = defaultModel.getValueAt(i,ENTITY_COLUMN);
					if(o.equals(data))  {
						defaultModel.removeRow(i);
						break;
					}
				}
			}
		});
		// For example, if the old list is {A, B} and the new list is {B, C}, then a row is added
		// for C and A's row is removed.
		changes.listChanged(newMetaSummaryList);	 //fires added/removed for the differences
		// This list becomes the baseline for the next diff.
		metaSummaryList = newMetaSummaryList;
	}

}
