/*
 * Drives a sortable diagnostics table from a summary data handle. The column list is rebuilt from
 * the saved "currentColumns" property and wrapped in a table model. Rows are refilled whenever a
 * summary set arrives while the feature is active or zoomed. The first non-empty set triggers a
 * one-time setup of sorting and of the initial selection, taken from the navigated node, a BAC
 * transaction list, an LR transaction name or the first row. Feature-state events keep the table
 * selection and graphed-series marks in step with the graph, and threshold or metadata changes
 * trigger a new query. A header context menu opens a column picker, whose result rewrites
 * columnList, the model columns and the saved property, and it can also remove one metric or every
 * series from the graph.
 */
package com.melsaro.diagnostics.client.component.control;

import com.jidesoft.grid.SortEvent;
import com.jidesoft.grid.SortListener;
import com.jidesoft.grid.SortableTableModel;
import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.component.colormanager.ColorManager;
import com.melsaro.diagnostics.client.component.metricfilter.MetricFilter;
import com.melsaro.diagnostics.client.component.properties.FilterList;
import com.melsaro.diagnostics.client.component.properties.TableComponentProperties;
import com.melsaro.diagnostics.client.component.table.DiagnosticsColumn;
import com.melsaro.diagnostics.client.component.topN.TopNControl;
import com.melsaro.diagnostics.client.component.view.DiagnosticsTable;
import com.melsaro.diagnostics.client.component.view.DiagnosticsView;
import com.melsaro.diagnostics.client.datasource.DataHandleListener;
import com.melsaro.diagnostics.client.datasource.SummaryDataHandle;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureSelection;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.feature.state.FeatureState;
import com.melsaro.diagnostics.client.gui.swing.event.DisplayContextMenuListener;
import com.melsaro.diagnostics.client.gui.swing.table.picker.ColumnPickerDialog;
import com.melsaro.diagnostics.client.gui.swing.table.picker.ColumnPickerDialogListener;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.solution.navigation.BACNavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.LRNavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.client.testing.TestingMethod;
import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.Summary;
import com.melsaro.diagnostics.common.data.graph.meta.NodeMetaData;
import com.melsaro.diagnostics.common.data.graph.node.TxnData;
import com.melsaro.diagnostics.common.format.Formatting;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;

import junit.framework.Assert;

/**
 * The type parameters let subclasses pair a specialised view, state, properties and model. The
 * default buildTableModel returns a plain DiagnosticsTableModel cast to MODEL, so a subclass that
 * narrows MODEL needs its own buildTableModel.
 */
public class TableControl<VIEW extends DiagnosticsTable,
								STATE extends DiagnosticsFeatureState,
								PROPS extends TableComponentProperties,
								MODEL extends DiagnosticsTableModel>
		extends AbstractSummarySetComponentControl<VIEW, STATE, PROPS>
{
	/**
	 * Resource-key prefix passed to Formatting in the constructor for metric column labels.
	 */
	public static final String					METRIC_COLUMN_KEY			= "metric.type.column.label.";
	
	/**
	 * Row-lookup sentinels are all negative, so callers test "row >= 0" for a hit. findSummaryRow
	 * returns NULL_SUMMARY for a null key or selection and SUMMARY_NOT_FOUND when no row matches.
	 */
	protected static final int 				NULL_SUMMARY				= -1;
	protected static final int 				NOT_A_SUMMARY				= -2;
	protected static final int 				SUMMARY_NOT_FOUND			= -3;
	
	/**
	 * Created once and installed in the view. The view's getModel() is cast to SortableTableModel
	 * elsewhere, and its getActualModel() is cast back to DiagnosticsTableModel, so view rows
	 * arrive in sorted order.
	 */
	protected final MODEL					tableModel;
	/**
	 * Columns in model order. The sort listener, getDefaultSortingColumnIndex and the header menu
	 * use its indexes as model column indexes, so it must stay aligned with the model. The field
	 * is final, so setVisibleColumns refills this same instance.
	 */
	protected final List<DiagnosticsColumn>	columnList;
	/**
	 * Saved columns that are neither metric nor node-data columns, filled only in the constructor.
	 * They are offered first in the picker's hidden list and reused as the displayName column when
	 * one exists.
	 */
	protected final List<DiagnosticsColumn>	customColumnList;
	/**
	 * Gates setupInitialState so that sorting, the sort listener and the initial selection are
	 * installed once, on the first non-empty summary set.
	 */
	private boolean stateInitialized;
	/**
	 * When false, a displayName column is still kept in columnList but hidden by the view, and
	 * getVisibleColumns drops it before the picker sees it.
	 */
	private boolean						showDisplayName;
	private final ExternalEnvironment		externalEnv;
	private final ColumnPickerAction		pickerAction;
	private final RemoveMetricFromGraphAction	removeMetricFromGraphAction;
	private final RemoveAllFromGraphAction	removeAllFromGraphAction;
	protected final Formatting				formatting;
	/**
	 * Listener that attaches the header context menu. It is disposed when the menu is reinstalled
	 * and when the feature is disposed.
	 */
	private DisplayContextMenuListener		displayContextMenuListener;
	
	private final MetricFilter metricFilter;
	
	/**
	 * Holds each pending one-shot query listener from queryNowForSummaries until its answer
	 * arrives, or until disposal clears the set.
	 */
	private Set<DataHandleListener<Set<Summary>>> summarySetListeners;
	
	public TableControl(PROPS componentProperties,
						STATE featureState,
						VIEW view,
						SummaryDataHandle summaryDataHandle,
						IResourceManager resourceManager,
						NavigationContext navContext,
						ExternalEnvironment externalEnv, MetricFilter metricFilter)
	{
		super(componentProperties, featureState, view, summaryDataHandle, resourceManager, navContext);
		
		this.externalEnv = externalEnv;
		this.metricFilter = metricFilter;
		summarySetListeners = new HashSet<DataHandleListener<Set<Summary>>>();
		
		// Must come before buildColumnListFromIds, because every DiagnosticsColumn is constructed
		// with this.formatting.
		formatting = new Formatting(METRIC_COLUMN_KEY, componentProperties, resourceManager, componentProperties.getDesiredFormattedUnits());
		// queryType is inherited; the color map is used only by the table model.
		final ColorManager.ColorMap colorMap = featureState.getColorManager().getColorMapForDataType(queryType);
		this.columnList = new ArrayList<DiagnosticsColumn>();
		this.customColumnList = new ArrayList<DiagnosticsColumn>();
		// Restores the comma-separated ids that setVisibleColumns saves. The default empty list
		// leaves the table with no columns.
		buildColumnListFromIds(componentProperties.getPropertyArrayList("currentColumns", new ArrayList<String>()));
		((DiagnosticsTable) view).setColumnList(this.columnList);
		// Built after the column list, because buildTableColumns reads columnList.
		this.tableModel = buildTableModel(colorMap);
		((DiagnosticsTable) view).setModel(tableModel);
		
		// The actions must exist before installHeaderContextMenu, which wraps pickerAction in a
		// menu item; the two remove actions are added to the menu later, per showing.
		this.pickerAction = new ColumnPickerAction();
		
		this.removeMetricFromGraphAction = new RemoveMetricFromGraphAction();
		this.removeAllFromGraphAction = new RemoveAllFromGraphAction();

		installHeaderContextMenu();
		
		this.stateInitialized = false;

		// Defaults to showing the displayName column when the property is absent.
		showDisplayName = componentProperties.getProperty("showDisplayName", Boolean.TRUE.booleanValue());
	}
	

/**
 * @param columnIds A list of column resourceids (by name)
 */
	private void buildColumnListFromIds(List<String> columnIds) {
		// A null list leaves both column lists empty.
		if(columnIds != null) {
				// Looked up once, before the loop; every id-based column shares this prefix for
				// its title lookup.
				String resourceKey = getResourceKey();
			for (Iterator<String> itr = columnIds.iterator(); itr.hasNext();) {
				String id = itr.next();				
				DiagnosticsColumn tc = new DiagnosticsColumn(id, resourceKey, this.formatting, this.componentProperties);
				
				this.columnList.add(tc);
				
				// Anything that is not a metric or node-data column counts as custom. An id listed
				// twice produces two entries in each list.
				if(!tc.isMetric() && !tc.isNodeData())
				{
					customColumnList.add(tc);
				}
			}
		}
	}
	
	/**
	 * Turns columnList into the model's column description. The cast to MODEL is unchecked, so it
	 * only holds while MODEL is DiagnosticsTableModel itself or a subclass overrides this method.
	 */
	protected MODEL buildTableModel(ColorManager.ColorMap colorMap)
	{
		Object[][] columns = buildTableColumns();
		return (MODEL) new DiagnosticsTableModel(this.featureState, this.dataHandle, this.formatting, columns, columnList, colorMap);
	}
	
	protected Object[][] buildTableColumns()
	{
		// One {title, metric} pair per column, in columnList order. The metric is null for
		// non-metric columns.
		Object[][] columns = new Object[this.columnList.size()][2];
		
		Iterator<DiagnosticsColumn> itr = this.columnList.iterator();

		int i=0;
		while (itr.hasNext())
		{
			DiagnosticsColumn tc = itr.next();
			Object ca[] = {tc.getTitle(), tc.getMetric()};
			columns[i] = ca;
			i++;
		}
		
		return columns;
	}
	
	public MODEL getModel()
	{
		return this.tableModel;
	}
	
/**
 * The resource key prefix used when looking up column titles.  Subclasses may override
 * this to supply a different prefix.
 */
	protected String getResourceKey() {
		return featureState.getTarget().getName();
	}
	
	
	private void installHeaderContextMenu()
	{
		// The menu permanently holds only the picker item; HeaderContextMenuModifier adds and
		// removes the graph-removal items each time it is shown.
		JPopupMenu menu = new JPopupMenu();
		JMenuItem pickerMenuItem = new JMenuItem(pickerAction);
		menu.add(pickerMenuItem);
		
		// Disposes any earlier header listener so that the header never carries two menus.
		if (null != displayContextMenuListener)
		{
			displayContextMenuListener.dispose();
		}
		displayContextMenuListener = new HeaderContextMenuModifier(menu); 
	}
	
	protected void build() 
	{
		((DiagnosticsTable) view).build();
	}
	
	protected FeatureState.Listener createFeatureStateListener()
	{
		return new DiagnosticsFeatureStateListener();
	}
	
	protected String getMetaName()
	{
		return "Table";
	}
	
	/**
	 * Returns the key of the first row in the current sort order, or null when the table is empty.
	 * Callers pass that null straight to setSelected.
	 */
	protected final EntityKey getKeyForFirstTableRow()
	{
		EntityKey keyForFirstTableRow;
		if (((DiagnosticsTable) view).getRowCount() > 0)
			{
				// JTable.getValueAt takes view column indexes, so the model's record column is
				// converted first, in case the user has dragged columns.
				int column = ((DiagnosticsTable) view).convertColumnIndexToView(tableModel.getRecordColumnIndex());
				Summary firstSummary = (Summary) ((DiagnosticsTable) view).getValueAt(0, column);
	
				keyForFirstTableRow = firstSummary.getUniqueKey();
			}
			else
			{
				keyForFirstTableRow = null;
			}
		return keyForFirstTableRow;
	}
	
	
	/**
	 * Sorting runs before selection because the selection helpers pick view row 0 or scan rows in
	 * sorted order. The sort listener is added last, so the sorts done during setup are not
	 * recorded as the sorting metric.
	 */
	private void setupInitialState(Set<Summary> summaries)
	{ // set sorting and selection and rows to chart
		setupInitialSorting();
		
		setupInitialSelection(summaries);
		
		SortableTableModel tm = (SortableTableModel) ((DiagnosticsTable) view).getModel();

		// Remember the sorting metric whenever the table is re-sorted
		tm.addSortListener(new SortListener() {
			public void sortChanged(SortEvent event)
			{
				SortableTableModel stm = (SortableTableModel) ((DiagnosticsTable) view).getModel();
				List sortList = stm.getSortingColumns();
				
				if (sortList.size() > 0)
				{
					// Only the first sort item, the primary key, is recorded; a tie-break sort on
					// the record column is ignored.
					SortableTableModel.SortItem si = (SortableTableModel.SortItem) sortList.get(0);
					// The sort item's column is a model index and is used directly as a columnList
					// index.
					DiagnosticsColumn column = columnList.get(si.getColumn());
					featureState.setSortingMetric(column.getMetric());
				}
			}
		});
	}
	
	
	
	
	/**
	 * Precedence is: a summary whose key ends with the navigated node data, then a BAC or LR
	 * context if nothing is selected yet, then the first row. The node match takes the first hit
	 * in the set's iteration order.
	 */
	protected void setupInitialSelection(Set<Summary> summaries)
	{
		// Default to selecting the selected node data that we've navigated to.
		INodeData selectedData = navigationContext.getSelectedData();
		if(selectedData != null)
		{
			for(Summary nodeSummary : summaries)
			{
				Object nodeData = nodeSummary.getUniqueKey().getLast();
				if(nodeData.equals(selectedData))
				{
					selectAndChartSummary(nodeSummary);
					return;
				}
			}
		}
		
		// Initial selection logic for BAC table
		if(featureState.getSelected() == null && navigationContext instanceof BACNavigationContext)
		{
			BACNavigationContext bacNav = (BACNavigationContext)navigationContext;
			boolean didSelection = setupInitialStateFromBAC(bacNav, summaries);
			
			if(didSelection)
				return;
		}
		else if(featureState.getSelected() == null
				&& navigationContext instanceof LRNavigationContext)
		{
			LRNavigationContext lrNav = (LRNavigationContext)navigationContext;
			boolean didSelection = setupInitialSelectionFromLR(lrNav, summaries);
		
			if(didSelection)
				return;
		}

		// Otherwise we just select the first row...
		if (featureState.getSelected() == null && ((DiagnosticsTable) view).getRowCount() > 0) {
				featureState.setSelected(getKeyForFirstTableRow());
		}
	}

	/**
	 * Example: if "defaultSortingKey" matches the third column, index 2 is sorted descending,
	 * replacing any earlier sort. The record column is then appended as a descending tie-break.
	 */
	public void setupInitialSorting()
	{
		// Setup initial sorting
		int defaultSortingIndex = getDefaultSortingColumnIndex();
		
		SortableTableModel tm = (SortableTableModel) ((DiagnosticsTable) view).getModel();
		// SortableTableModel.sortColumn(column, reset, ascending): this call resets earlier sort
		// columns and sorts descending.
		tm.sortColumn(defaultSortingIndex, true, false);
		
		// Secondary sort on the record column keeps the order of tied values deterministic
		tm.sortColumn(tableModel.getRecordColumnIndex(), false, false);
		
		
		((DiagnosticsTable) view).getTableHeader().revalidate();
		((DiagnosticsTable) view).getTableHeader().repaint();
	}
	
	/**
	 * Runs only for the TRANSACTIONS target with a non-empty transaction list. It returns true
	 * even when no visible summary matches; in that case selectAndChartSummaries gets an empty
	 * list, clears the graph and leaves nothing selected.
	 */
	protected boolean setupInitialStateFromBAC(BACNavigationContext bacNav,
	  											Set<Summary> summaries)
	{
		List<BACNavigationContext.Transaction> transactions = bacNav.getTransactionList();
		if(null != transactions && transactions.size() > 0 && featureState.getTarget().equals(Target.TRANSACTIONS))
		{
			List<Summary> bacSummaries = new ArrayList<Summary>();
			// For each desired transaction, the first visible summary whose TxnData equals it is
			// taken; the break keeps each transaction to at most one summary. Cost grows as
			// transactions times summaries.
			for(BACNavigationContext.Transaction bacTxn : transactions)
			{ // outer loop is over transactions we desire
				// inner loop is over transactions currently visible in table
				for(Summary summary: summaries)
				{
					if(summary.getData() instanceof TxnData)
					{
						TxnData txnData = (TxnData)summary.getData();
						
						if(bacTxn.equals(txnData))
						{
							bacSummaries.add(summary);
							break;
						}
					}
				}
			}
			
			selectAndChartSummaries(bacSummaries);	
			return true;
		}
		return false;
	}
	
	/**
	 * Returns false at the first summary that is not TxnData, leaving the selection to the
	 * first-row default. A null transaction name, or no matching name, reaches
	 * selectAndChartSummary(null), which clears the graph, selects nothing and returns true.
	 */
	protected boolean setupInitialSelectionFromLR(LRNavigationContext lrNav,
			Set<Summary> summaries)
	{
		if(null != lrNav.getTransactionName())
		{ // loop over txns until we find it
			for(Summary summary: summaries)
			{
				if(summary.getData() instanceof TxnData)
				{
					TxnData txnData = (TxnData)summary.getData();
					if(lrNav.getTransactionName().equals(txnData.getTransactionName()))
					{
						selectAndChartSummary(summary);
						return true;
					}
				}
				else
				{ // Not transaction data, so leave the selection alone
					return false;
				}
			}
		}
		
		selectAndChartSummary(null);
		return true;
	}
	
	/**
	 * Puts the graph in custom top-N mode, then removes every graphed series except the chosen one
	 * and adds the chosen one if it is missing. It then refreshes the model's graphed marks,
	 * selects the summary and scrolls to it. With null, everything is removed, null is selected,
	 * and findSummaryRow returns NULL_SUMMARY, so no scroll happens.
	 */
	private void selectAndChartSummary(Summary summary) {
		featureState.setGraphTopN(TopNControl.CUSTOM_TOP_N);
		
		// A copy, so the removal below edits a local list; what remains is exactly the set of
		// series to drop.
		List<EntityKey> summariesToRemove = new ArrayList<EntityKey>(featureState.getGraphedSeriesIdentifiers());
		EntityKey newSelection = null;
		
		if(summary != null)
		{
			summariesToRemove.remove(summary.getUniqueKey());
			newSelection = summary.getUniqueKey();
		}
		
		featureState.removeFromGraph(summariesToRemove);
		
		// The isOnGraph check keeps an already graphed series from being added a second time.
		if(newSelection != null && !featureState.isOnGraph(newSelection))
		{
			List<EntityKey> summariesToAdd = new ArrayList<EntityKey>();
			summariesToAdd.add(newSelection);
			featureState.addToGraph(summariesToAdd);
		}
		
		((DiagnosticsTableModel)tableModel).updateLocalGraphedSummaries();		
		featureState.setSelected(newSelection);
		
		
		// Scroll to the selected row
		final int summaryRow = findSummaryRow(newSelection);
		if(summaryRow >= 0)
			((DiagnosticsTable) view).scrollToRow(summaryRow);
	}
	
	/**
	 * Graphs exactly the given summaries, re-sorts by the record column ascending with the default
	 * column as a secondary key, and selects the first of the summaries in that new row order,
	 * which need not be the first transaction requested.
	 */
	private void selectAndChartSummaries(List<Summary> summaries) {
		featureState.setGraphTopN(TopNControl.CUSTOM_TOP_N);
		
		List<EntityKey> summariesToRemove = new ArrayList<EntityKey>(featureState.getGraphedSeriesIdentifiers());
		List<EntityKey> summariesToAdd = new ArrayList<EntityKey>();
		for(Summary summary: summaries)
		{
			summariesToRemove.remove(summary.getUniqueKey());
			if(!featureState.isOnGraph(summary.getUniqueKey()))
				summariesToAdd.add(summary.getUniqueKey());
		}
		
		featureState.removeFromGraph(summariesToRemove);
		// Called even when nothing needs adding.
		featureState.addToGraph(summariesToAdd);
		
		((DiagnosticsTableModel)tableModel).updateLocalGraphedSummaries();
		
		SortableTableModel tm = (SortableTableModel) ((DiagnosticsTable) view).getModel();
		int defaultSortingIndex = getDefaultSortingColumnIndex();
		
		// Sort by the record column first, then by the default sorting column
		tm.sortColumn(tableModel.getRecordColumnIndex(), true, true);
		tm.sortColumn(defaultSortingIndex, false, false);
		
		final int rowCount = ((DiagnosticsTable) view).getRowCount();
		EntityKey selectedKey = null;
		int selectedRow = -1;
		for(int row=0; row<rowCount; row++)
		{
			Summary summary = (Summary)((DiagnosticsTable) view).getValueAt(row, 
					tableModel.getRecordColumnIndex());
			// Uses List.contains, so the match relies on Summary.equals.
			if(summaries.contains(summary))
			{
				selectedKey = summary.getUniqueKey();
				selectedRow = row;
				
				break;
			}
		}
		
		featureState.setSelected(selectedKey);
		
		// Scroll to the selected row
		if(selectedRow >= 0)
			((DiagnosticsTable) view).scrollToRow(selectedRow);
	}
	
	/**
	 * Example: if "defaultSortingKey" equals the id of the third column, the result is 2. If no
	 * column id equals it, the record column index is returned.
	 */
	private int getDefaultSortingColumnIndex()
	{
		// Find the column configured as the default sort key, falling back to the record column
		String desiredColumnKey = ((TableComponentProperties) componentProperties).getProperty("defaultSortingKey");
		int defaultSortingIndex = 0;
		int columnIndex = 0;
		boolean foundDefault = false;
		for (Iterator<DiagnosticsColumn> itr = columnList.iterator(); itr.hasNext();) {
			DiagnosticsColumn chartableDataStreamColumn = itr.next();
			if (chartableDataStreamColumn.getColumnId().equals(desiredColumnKey))
			{
				defaultSortingIndex = columnIndex;
				foundDefault = true;
				break;
			}
			columnIndex++;
		}
		
		if(!foundDefault)
			defaultSortingIndex = tableModel.getRecordColumnIndex();
		
		return defaultSortingIndex;
	}

	private List<DiagnosticsColumn> getVisibleColumns()
	{
		// When displayName is hidden, it still sits in the view's column list. The copy drops the
		// element at the record column index, which this code expects to be the displayName
		// column.
		if (!showDisplayName)
			{
		List<DiagnosticsColumn> visibleColumns = new ArrayList<DiagnosticsColumn>(((DiagnosticsTable) view).getColumnList());
			// Remove the displayName, it's added but not shown when they're toggled off
			visibleColumns.remove(this.tableModel.getRecordColumnIndex());
			
			return visibleColumns;
		}
		else
		{
			// Returns the live columnList itself, not a copy.
			return columnList;
		}
	}
	
	/**
	 * Builds the picker's hidden list from the data. It collects every metric seen in any row, and
	 * node-entity class names from the first row's path, then drops whatever is already visible.
	 * The rest are sorted by ColumnComparator, with unshown custom columns placed in front.
	 */
	private List<DiagnosticsColumn> getHiddenColumns(List<DiagnosticsColumn> visibleColumns)
	{
		Set<Metric> potentialMetrics = new HashSet<Metric>();
		Set<String> potentialNodeEntitiesIds = new HashSet<String>();
		FilterList excludedList = ((TableComponentProperties) componentProperties).getExcludedList();
		
		for(int row=0, end=tableModel.getRowCount(); row<end; row++)
		{
			Summary summary = (Summary) tableModel.getRecord(row);
			// Each metric must be outside the excluded list and accepted by metricFilter. A STATUS
			// metric is kept only when its name equals its type key. The HashSet merges equal
			// metrics from different rows.
			for(Metric metric : (Set<Metric>) (Set) summary.getMetrics())
			{
				//Filter Metrics based on Filter Key and Status Metrics 
				if(!excludedList.contains(metric) && this.metricFilter.shouldDisplayMetric(metric, componentProperties)
						&& !(metric.getType() == Metric.Type.STATUS && !metric.getType().getKey().equals(metric.getName())))
					potentialMetrics.add(metric);
			}
			// Only the first row's path is inspected, so node columns are assumed to be the same
			// for every row.
			if(row == 0)
			{
				String lastEntity = null;
				LinkedList<INodeData> path = new LinkedList<INodeData>(summary.getPath());
				// An entity's class name is added only when a later path element follows it.
				// Example: for a fully supported path [A, B, C], the class names of A and B are
				// added but never C's. An unsupported element resets lastEntity to null and is
				// skipped.
				for(INodeData entityState : path)
				{
					if(null != lastEntity)
					{
						potentialNodeEntitiesIds.add(lastEntity);
					}
					lastEntity = DiagnosticsColumn.isSupportedNodeData(entityState) ? entityState.getClass().getName() : null;
				}
			}
			
		}
		for(Iterator<DiagnosticsColumn> die = visibleColumns.iterator(); die.hasNext();)
		{
			DiagnosticsColumn column = die.next();
			Metric metric = column.getMetric();
			if(null != metric)
			{
				potentialMetrics.remove(column.getMetric());
			}
			// Node-data column ids are entity class names, so a visible node column cancels its
			// candidate here.
			potentialNodeEntitiesIds.remove(column.getColumnId());
		}
		
		List<DiagnosticsColumn> allPotentialColumns = new ArrayList<DiagnosticsColumn>();
		for(Metric metric: potentialMetrics)
		{
			allPotentialColumns.add(new DiagnosticsColumn(metric, formatting, componentProperties));
		}
		String resourceKey = getResourceKey();
		for(String nodeEntityId : potentialNodeEntitiesIds)
		{
			allPotentialColumns.add(new DiagnosticsColumn(nodeEntityId, resourceKey, formatting, componentProperties));
		}
		Collections.sort(allPotentialColumns, new DiagnosticsColumn.ColumnComparator());
		
		for(DiagnosticsColumn colToAdd : customColumnList)
		{
			if(!visibleColumns.contains(colToAdd))
			{ // only add if not already there
				// Each insert goes to index 0, so custom columns [X, Y] that are both hidden end
				// up as [Y, X, sorted...].
				allPotentialColumns.add(0, colToAdd);
			}
		}
		
		return allPotentialColumns;
	}
	
	/**
	 * Applies the picker result. It keeps or clears the current sort, forces a hidden displayName
	 * column to stay in the model, and rebuilds the view and model columns. It then saves the ids
	 * and re-applies a sort on a column that moved. The passed list is modified in place.
	 */
	private void setVisibleColumns(List<DiagnosticsColumn> visibleColumns)
	{
		int newSortIndex = -1;
		boolean newSortAscending = false;
		if(((DiagnosticsTable) view).getModel() instanceof SortableTableModel)
		{
			SortableTableModel stm = (SortableTableModel)((DiagnosticsTable) view).getModel();
			int column = 0;
			// Loops over the old columns. A sorted column that was removed resets all sorting. A
			// sorted column that survives at a new index records that index and its direction.
			// Example: a column sorted at index 3 that moves to index 1 gives newSortIndex 1. A
			// later sorted column can overwrite the values set by an earlier one.
			for(DiagnosticsColumn oldColumn : columnList)
			{
				if(stm.isColumnSorted(column))
				{
					if(!visibleColumns.contains(oldColumn))
					{
						newSortIndex = -1;
						stm.reset();
					
					}
					else if(visibleColumns.contains(oldColumn))
					{ // if column remains ensure that it remains sorted
						if(visibleColumns.indexOf(oldColumn) != columnList.indexOf(oldColumn))
						{
							newSortIndex = visibleColumns.indexOf(oldColumn);
							newSortAscending = stm.isColumnAscending(column);
						}
					}
				}
				column++;
			}
		}
		// When the user hides displayName, a column for it (the custom one if present, else a new
		// one) is appended at the end so the model still has it; rebuildColumns receives the flag
		// to hide it.
		showDisplayName = findColumnInListById(visibleColumns, "displayName") != null;
		if(!showDisplayName)
		{
			DiagnosticsColumn displayNameColumn = findColumnInListById(customColumnList, "displayName");
			if(null == displayNameColumn)
			{
				displayNameColumn = new DiagnosticsColumn(
						"displayName",
						getResourceKey(),
						formatting, 
						componentProperties);
			}
			visibleColumns.add(displayNameColumn);
		}
		
		// Compared before columnList is overwritten below; only a real difference marks the
		// feature state as changed.
		if(!this.columnList.equals(visibleColumns))
		{ // if the two-- the passed-in visible columns and the previously visible columns-- are different, notify that the state has changed for this table.
			this.featureState.setChanged();
		}
		
		// Clear and addAll keep the final list instance, which other members already hold indexes
		// into.
		this.columnList.clear();
		this.columnList.addAll(visibleColumns);
		
		((DiagnosticsTable) view).setColumnList(visibleColumns);
		// The model columns are rebuilt from the updated columnList, so this must follow the
		// refill above, and rebuildColumns follows the model update.
		tableModel.setColumns(buildTableColumns());
		tableModel.discoverCustomColumns(visibleColumns);
		((DiagnosticsTable) view).rebuildColumns(showDisplayName, tableModel.getRecordColumnIndex());
		
		// store the column ids in the component properties
		StringBuffer strBuff = new StringBuffer();
		for (Iterator<DiagnosticsColumn> itr = visibleColumns.iterator(); itr.hasNext();) {
			DiagnosticsColumn element = itr.next();
			if (strBuff.length() > 0) {
				strBuff.append(",");
			}
			strBuff.append(element.getColumnId());
		}
		((TableComponentProperties) componentProperties).setProperty("currentColumns", strBuff.toString());

		// Re-applies the remembered sort at its new index, replacing the sort, with the record
		// column again as a descending tie-break.
		if(((DiagnosticsTable) view).getModel() instanceof SortableTableModel && newSortIndex >= 0)
		{
			SortableTableModel stm = (SortableTableModel)((DiagnosticsTable) view).getModel();
			stm.sortColumn(newSortIndex, true, newSortAscending);
			stm.sortColumn(tableModel.getRecordColumnIndex(), false, false);
		}
	}
	
	/**
	 * Returns the first column whose id equals findId exactly, or null when there is none.
	 */
	private DiagnosticsColumn findColumnInListById(List<? extends DiagnosticsColumn> columnsToSearch, String findId)
	{
		for(DiagnosticsColumn column : columnsToSearch)
		{
			if(column.getColumnId().equals(findId))
			{
				return column;
			}
		}
		return null;
	}
	
	protected DiagnosticsView.Listener createViewListener()
	{
		return new DiagnosticsTableListener();
	}
	
	/**
	 * A linear scan in view row order, so the result is a view row index that selectRow and
	 * scrollToRow accept. It returns NULL_SUMMARY (-1) for a null key and SUMMARY_NOT_FOUND (-3)
	 * when no row matches.
	 */
	protected int findSummaryRow(EntityKey key)
	{
		if (key == null) return NULL_SUMMARY;

		final int recordColumnIndex = tableModel.getRecordColumnIndex();
		for (int row = 0; row < tableModel.getRowCount(); row++)
			{
			Summary theSummary = (Summary) ((DiagnosticsTable) view).getValueAt(row, recordColumnIndex);
			if (key.equals(theSummary.getUniqueKey())) {
				return row;
				}
			}
		
		return SUMMARY_NOT_FOUND;
	}
	
	protected int findSummaryRow(DiagnosticsFeatureSelection selection)
	{
		int summaryRow;
		if (selection == null)
			summaryRow = NULL_SUMMARY;
		else 
			summaryRow = findSummaryRow(selection.getUniqueKey());
		
		return summaryRow;
	}
	
	
	/**
	 * An error reply is ignored and changes nothing. A one-time listener unregisters itself only
	 * if it is still the inherited summarySetDataHandleListener, and does so before the data is
	 * applied.
	 */
	protected DataHandleListener<Set<Summary>> createSummarySetDataHandleListener(final boolean oneTime)
	{
		DataHandleListener<Set<Summary>> listener = new DataHandleListener.Adapter<Set<Summary>>()
		{
			public void dataChanged(Set<Summary> summaries, Exception error)
			{
				if (null != error) return;
				
				if (oneTime && this == summarySetDataHandleListener)
				{
					summarySetDataHandle.removeListener(summarySetDataHandleListener);
					summarySetDataHandleListener = null;
				}
				
				setSummaries(summaries);
			}
		};
		
		return listener;
	}
	
	/**
	 * Replies are dropped unless the feature is active or zoomed, or when the set is null.
	 * setSelection runs after every update, because the selected row's position can change with
	 * new data.
	 */
	private void setSummaries(Set<Summary> summaries)
	{
		if (featureState.isActiveOrZoomed())
			{
			if(null == summaries)
				return;
			
			tableModel.setSummaries(summaries);
			
			if (!stateInitialized && summaries.size() > 0)
			{
				setupInitialState(summaries);
				stateInitialized = true;
			}
			
				setSelection();
			}
	}
	
	/**
	 * Runs one query with its own listener, separate from any registered summary listener.
	 */
	private void queryNowForSummaries()
	{
		DataHandleListener<Set<Summary>> summarySetListener = new DataHandleListener.Adapter<Set<Summary>>() {
			public void dataChanged(Set<Summary> summaries, Exception error) {
				// Removes itself before checking for an error, so a failed query does not stay in
				// the set either.
				summarySetListeners.remove(this);
				
				if (null != error) return;
				
				setSummaries(summaries);
			}
		};
		
		// Registered before execute, so a reply delivered synchronously inside execute still finds
		// the listener in the set to remove.
		summarySetListeners.add(summarySetListener);
		summarySetDataHandle.execute(summarySetListener);
	}
	
	/**
	 * If the selected key is null or no longer in the table, the result is negative and the first
	 * row becomes the selection (null when the table is empty). Example: the selected series is
	 * missing from a new summary set, so row 0 is selected.
	 */
	protected void setSelection()
	{
		if(shouldHandleSelection(featureState.getSelected())) 
		{
			final int featureStateSummaryRow = findSummaryRow(featureState.getSelected());
			if (featureStateSummaryRow >= 0)
			{
				((DiagnosticsTable) view).selectRow(featureStateSummaryRow);
			}
			else
			{
				setDefaultSelection();
			}
		}
	}
	
	protected void setDefaultSelection()
	{
		featureState.setSelected(getKeyForFirstTableRow());
	}
	
	/**
	 * Hook for subclasses; the default accepts every selection.
	 */
	protected boolean shouldHandleSelection(DiagnosticsFeatureSelection selection)
	{ // subclasses may restrict which selections they handle
		return true;
	}
	
	@TestingMethod
	public boolean isReadyToValidate()
	{
		// Ready once at least one series is on the graph.
		List<EntityKey> currentSummaries = featureState.getGraphedSeriesIdentifiers();
		return (null != currentSummaries && !currentSummaries.isEmpty());
	}
	
	/**
	 * Uses JUnit assertions. It checks that the data handle query matches the expected granularity
	 * and probe group, that the table is sorted by exactly one metric equal to the expected one,
	 * and that the selected row's key matches.
	 */
	@TestingMethod
	public void validate(DiagnosticsFeatureState expectedState, DiagnosticsFeatureState actualState)
	{
		// Check the data handle query
		summarySetDataHandle.validateDataHandleQuery(expectedState.getGranularity(), expectedState.getProbeGroup());
		
		// Check sorting metric
		DiagnosticsTable table = (DiagnosticsTable)getView();
		SortableTableModel stm = SortableTableModel.getSortableTableModel(table.getModel());
		if(null != expectedState.getSortingMetric()) {
			Set<Metric> actualSortingMetrics = new HashSet<Metric>();
			List sortedBy = stm.getSortingColumns();
			// Collects a metric for each sort column. Non-metric columns, such as the record
			// column tie-break, give null and are skipped, so they do not count against the
			// single-metric rule.
			for(Iterator iSi=sortedBy.iterator(); iSi.hasNext(); )
			{
				SortableTableModel.SortItem sI = (SortableTableModel.SortItem)iSi.next();
				Metric metricForColumn = tableModel.getColumnMetricType(sI.getColumn());
				if(null != metricForColumn)
				{
					actualSortingMetrics.add(metricForColumn);
				}
			}
			StringBuffer sortingError = new StringBuffer("Expected 1 sorting metric; table is sorted by ")
			.append(actualSortingMetrics.size())
			.append(" metrics: ")
			;
			for(Metric actualSortingMetric : actualSortingMetrics)
			{
				sortingError.append("  ")
				.append(actualSortingMetric)
				.append("\n")
				;
			}
			Assert.assertTrue(sortingError.toString(), 1 == actualSortingMetrics.size());
			Assert.assertTrue(sortingError.toString(), actualSortingMetrics.contains(expectedState.getSortingMetric()));
		}
		
		if(null != expectedState.getSelected())
		{
			int row = table.getSelectedRow();
			Summary selected = (Summary)stm.getValueAt(row, tableModel.getRecordColumnIndex());
			Assert.assertEquals(new StringBuffer("Expected selection: ")
			.append(expectedState.getSelected().getUniqueKey().getLast().getDisplayName())
			.append("; actually selected: ")
			.append(selected).toString(),
			expectedState.getSelected().getUniqueKey(), 
			selected.getUniqueKey())
			;
		}
	}
	
	protected class DiagnosticsFeatureStateListener
			extends AbstractComponentControl.FeatureStateListener
	{
		protected DiagnosticsFeatureStateListener()
		{
			super();
		}
		
		/**
		 * Only moves the table selection. Unlike setSelection, it does nothing when the row is not
		 * found.
		 */
		public void selectionChanged(Object selection)
		{
			if (selection instanceof DiagnosticsFeatureSelection &&
					shouldHandleSelection((DiagnosticsFeatureSelection)selection))
			{
				int result = findSummaryRow((DiagnosticsFeatureSelection)selection);
				if (result >= 0)
				{
					((DiagnosticsTable) view).selectRow(result);
				}
			}
		}
		
		/**
		 * Threshold and metadata changes both trigger a new one-shot query instead of reusing
		 * cached rows.
		 */
		public void thresholdSet(double threshold, Metric metric)
		{
			queryNowForSummaries();
		}
		
		public void metaDataSet(NodeMetaData nodeMetaData)
		{
			queryNowForSummaries();
		}
		
		@Override
		public void granularityChanged(IGranularityData granularity) {
			super.granularityChanged(granularity);
		}
		
		/**
		 * The model's graphed marks are refreshed only when switching to custom top-N.
		 */
		public void graphTopNChanged(Integer topN)
		{
			if(topN.equals(TopNControl.CUSTOM_TOP_N))
			{
				tableModel.updateLocalGraphedSummaries();
			}
		}
		
		public void seriesAdded(List<EntityKey> summaryKeys)
		{
			handleSeriesAddedOrRemoved(summaryKeys);
		}
		
		public void seriesRemoved(List<EntityKey> summaries)
		{
			handleSeriesAddedOrRemoved(summaries);
		}
		
		/**
		 * Decides whether to re-sync the table selection after graph changes. If no key maps to a
		 * row, minRow stays MAX_VALUE and maxRow MIN_VALUE, so they differ and the multi-row
		 * branch runs. setSelection always reselects feature state's current selection, or the
		 * first row.
		 */
		private void handleSeriesAddedOrRemoved(List<EntityKey> summaryKeys)
		{
			if(summaryKeys.isEmpty())
				return;
			
			// Find the rows affected
			int minRow = Integer.MAX_VALUE;
			int maxRow = Integer.MIN_VALUE;
			
			for(EntityKey summaryKey : summaryKeys)
			{
				int row = findSummaryRow(summaryKey);
				if(row >= 0)
				{
					minRow = Math.min(minRow, row);
					maxRow = Math.max(maxRow, row);
				}
			}
			
			// Update the table model before setting the selection
			tableModel.fireTableDataChanged(); 
			
			// Now set the selection based on the rows affected.
			// But don't change the selection if already in the right spot
			boolean seriesAlreadySelected = false;
			// Example: a single key added at row 4 while row 2 is selected sets no flag. With
			// top-N inactive, none of the branches below runs, so the selection stays where it is.
			if(minRow == maxRow
					&& featureState.getSelected() != null
					&& summaryKeys.get(0).equals(featureState.getSelected().getUniqueKey()))
			{
				seriesAlreadySelected = true;
			}
			
			if(featureState.getGraphTopN() != null
					&& featureState.getGraphTopN() >= 0)
			{ // if TopN controls what is on the graph, the table selection follows whatever is on the graph 
				setSelection();
			}
			else if(minRow != maxRow)
			{ // if more than one series changed in the table, select whatever row was chosen
				setSelection();
			}
			else if(featureState.getSelected() == null)
			{ // if nothing was selected in the table at all, select whichever row was chosen on the graph
				setSelection();
			}
			else if(seriesAlreadySelected)
			{ // protect against table taking selection back from graph
				setSelection();
			}
		}
		
		/**
		 * Clears the pending one-shot query listeners and detaches the header menu before the
		 * superclass cleanup.
		 */
		public void disposed(FeatureState.Status oldStatus)
		{	
			summarySetListeners.clear(); // Remove reference to DataHandleListeners
			
			if(null != displayContextMenuListener)
			{ // Remove reference to displayContextMenuListener
				displayContextMenuListener.dispose();
			}
			
			super.disposed(oldStatus);
		}
	}
	
	protected class DiagnosticsTableListener
			extends AbstractComponentControl.DiagnosticsViewListener
	{
		protected DiagnosticsTableListener()
		{
			super();
		}
		
		public void viewClicked(Object selectedValue, MouseEvent mouseEvent)
		{
			// Only events from the table itself count, not from its header. Selection happens on
			// mouse release, while every such event is forwarded to the input listener.
			if (mouseEvent.getSource().equals(view))
			{
				if (mouseEvent.getID() == MouseEvent.MOUSE_RELEASED)
				{
					summarySelected((Summary)selectedValue);
				}
				eventManager.getInputListener()
					.controlClicked(selectedValue, mouseEvent);
			}
		}
		
		public void viewDoubleClicked(Object selectedValue, MouseEvent mouseEvent)
		{
			// we don't want double clicks on chartable column to mimic selection
			int col = ((DiagnosticsTable) view).columnAtPoint(mouseEvent.getPoint());
			int chartColumn = tableModel.getChartColumnIndex();

			if (col != chartColumn)
			{
				summarySelected((Summary)selectedValue);
				eventManager.getInputListener()
									.controlDoubleClicked(selectedValue, mouseEvent);
			}
		}
		
		protected void summarySelected(Summary summary)
		{
			// Also sets the feature's query type to this control's, so later queries follow the
			// clicked table. The flags are read with a null metric.
			featureState.setSelected(summary.getUniqueKey(), summary.getMetaDataFlagsForMetric(null));
			featureState.setQueryType(queryType);
		}
	}
	
	
	private class ColumnPickerAction extends AbstractAction
	{
		private static final String COLUMN_PICKER_MENU_ITEM_KEY	= "column_picker.menu_item";
		/**
		 * Holds the listener of the most recent dialog; each menu click creates a new dialog and
		 * listener.
		 */
		private TableControl<VIEW, STATE, PROPS, MODEL>.ColumnPickerListener	listener;
		
		public ColumnPickerAction()
		{
			putValue(Action.NAME, resourceManager.getString(COLUMN_PICKER_MENU_ITEM_KEY));
			putValue(Action.SMALL_ICON, Icons.TABLE);
		}
		
		// invoked when user clicks menu item
		public void actionPerformed(ActionEvent actionEvent)
		{
			ColumnPickerDialog pickerDialog = new ColumnPickerDialog(externalEnv.getFrame(), resourceManager);
			listener = new ColumnPickerListener(pickerDialog);
			pickerDialog.addTableColumnPickerListener(listener);
			// The same visible list goes to the dialog and to getHiddenColumns, so the hidden list
			// never repeats a visible column.
			List<DiagnosticsColumn> visibleColumns = getVisibleColumns();
			pickerDialog.setVisibleColumns(visibleColumns);
			pickerDialog.setHiddenColumns(getHiddenColumns(visibleColumns));
			pickerDialog.setVisible(true);
		}
	}

	
	private class ColumnPickerListener implements ColumnPickerDialogListener
	{
		private final ColumnPickerDialog	dialog;
		
		public ColumnPickerListener(ColumnPickerDialog dialog)
		{
			this.dialog = dialog;
		}
		
		public void okaySelected()
		{
			// OK applies the dialog's visible columns first, then detaches and disposes; Cancel
			// only detaches and disposes.
			setVisibleColumns((List) dialog.getVisibleColumns());
			dialog.removeTableColumnPickerListener(this);
			dialog.dispose();
		}
		
		public void cancelSelected()
		{
			dialog.removeTableColumnPickerListener(this);
			dialog.dispose();
		}
	}
	
	private class RemoveMetricFromGraphAction extends AbstractAction
	{	
		/**
		 * Set by the header menu just before it is shown; actionPerformed removes this metric from
		 * the feature's metric set.
		 */
		protected Metric metric;

		protected RemoveMetricFromGraphAction()
		{
			putValue(Action.SMALL_ICON, Icons.METRICS);
		}

		@Override
		public void actionPerformed(ActionEvent ae)
		{
			Set<Metric> metrics = featureState.getMetrics();
			metrics.remove(metric);
			// Writes the reduced set back through setMetrics.
			featureState.setMetrics(metrics);
		}

		public void setMetric(Metric metric) 	
		{ 
			// The action name is rebuilt from the metric's formatted label each time, so the menu
			// shows which metric will be removed.
			this.metric = metric;

			// Update the name for the metric
		    putValue(Action.NAME, resourceManager.getFormattedString(
		            "graph." + "remove", new String[] {formatting.getMetricLabel(metric)}));
		}
		
	}
	
	private class RemoveAllFromGraphAction extends AbstractAction
	{
		public RemoveAllFromGraphAction()
		{
			putValue(Action.NAME, resourceManager.getString("graph." + "remove_all"));
			putValue(Action.SMALL_ICON, Icons.REMOVE);
		}


		@Override
		public void actionPerformed(ActionEvent ae)
		{
			List<EntityKey> graphed = featureState.getGraphedSeriesIdentifiers();
			// Switches the top-N mode to custom before removing every graphed series, as
			// selectAndChartSummary does.
			featureState.setGraphTopN(TopNControl.CUSTOM_TOP_N);
			featureState.removeFromGraph(graphed);
		}
	}
	
	
	/**
	 * Adds at most one extra item each time the header menu opens: remove this metric for a
	 * graphed metric column, or remove all for the chart column. It is taken out again on
	 * dismissal, so the menu returns to the picker item alone.
	 */
	private class HeaderContextMenuModifier extends DisplayContextMenuListener
	{
		/**
		 * The item added for the current showing, or null when none was added.
		 */
		private JMenuItem additionalMenuItem;
		
		public HeaderContextMenuModifier(JPopupMenu contextMenu)
		{
			super(((DiagnosticsTable) view).getTableHeader(), contextMenu);
		}
		
		protected void willShowMenu(MouseEvent mouseEvent, PopupMenuEvent popupMenuEvent)
		{
			// The header x position is turned into a model column index, which matches the
			// columnList index.
			int columnIndex = ((DiagnosticsTable) view).convertColumnIndexToModel(
					((DiagnosticsTable) view).getColumnModel().getColumnIndexAtX(mouseEvent.getPoint().x));
			// A click past the last column gives -1 from getColumnIndexAtX, and a negative index
			// converts to a negative model index, so no extra item is added.
			if (columnIndex < 0)
			{
				return;
			}
			if (columnList.get(columnIndex).isMetric())
			{
				Metric metric = columnList.get(columnIndex).getMetric();
				// Remove is offered only for a metric that is currently in the feature's metric
				// set.
				if (featureState.getMetrics().contains(metric))
				{
					removeMetricFromGraphAction.setMetric(metric);
					additionalMenuItem = contextMenu.add(removeMetricFromGraphAction);
				}
			}
			else
			{
				SortableTableModel stm = (SortableTableModel) ((DiagnosticsTable) view).getModel();
				DiagnosticsTableModel dtm = (DiagnosticsTableModel)stm.getActualModel();
				// Compared against the unwrapped model's chart column, since columnIndex is
				// already a model index.
				if (columnIndex == dtm.getChartColumnIndex())
					{
					additionalMenuItem = contextMenu.add(removeAllFromGraphAction);
					}
				}
		}
		
		protected void menuDismissed()
		{
			// Guards against a showing that added nothing.
			if (null != additionalMenuItem)
			{
				contextMenu.remove(additionalMenuItem);
				additionalMenuItem = null;
			}
		}
	}
}
