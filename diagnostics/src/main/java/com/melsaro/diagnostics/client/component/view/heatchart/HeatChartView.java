/*
 * Table view for a heat chart that embeds other tables: its own selection model and each added
 * table's model join one ListSelectionModelGroup, and every listener registered on the view is
 * also registered on each embedded table. Listeners are recorded in a list so that tables added
 * later receive the ones already registered, and removing a table unhooks them again. A double
 * click toggles expansion of the clicked row before the base click handling runs, and searching is
 * disabled.
 */
package com.melsaro.diagnostics.client.component.view.heatchart;

import com.jidesoft.grid.ListSelectionModelGroup;
import com.melsaro.diagnostics.client.component.properties.TableComponentProperties;
import com.melsaro.diagnostics.client.component.view.DiagnosticsTable;
import com.melsaro.diagnostics.client.component.view.DiagnosticsView;
import com.melsaro.diagnostics.client.component.view.ViewXmlHelper;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * This table implements the HeatChart.
 *
 */
public class HeatChartView extends DiagnosticsTable {

    /**
     * Embedded tables, each held once; addTable checks membership before adding.
     */
    protected final List<DiagnosticsTable> tables = new ArrayList<DiagnosticsTable>();
    /**
     * Listeners registered through addListener, replayed onto tables added later; the same
     * listener added twice appears twice here and needs two removals to leave the list.
     */
    protected final List<DiagnosticsView.Listener> listeners = new ArrayList<DiagnosticsView.Listener>();

    private final ListSelectionModelGroup group = new ListSelectionModelGroup();

    public HeatChartView(TableComponentProperties componentProperties,
            IResourceManager resources) {
        super(componentProperties, resources);

        // Add self to selection model
        group.add(this.getSelectionModel());

        this.setExpandableColumn(0);
        this.setIntercellSpacing(new Dimension(0, 0));
        this.setPaintMarginBackground(false);
        this.setGridColor(ColorsAndBorders.TRANSPARENT);
        this.setMarginBackground(ColorsAndBorders.TRANSPARENT);
    }

    public String getTitle() {
        return null;
    }

    @Override
    public String toXML() {
        return ViewXmlHelper.toXML("HeatChart");
    }

    @Override
    protected void setupListSelection() {
        this.setRowSelectionAllowed(true);
    }

    @Override
    public void addListener(DiagnosticsView.Listener listener) {

        // Add self first
        super.addListener(listener);
        listeners.add(listener);

        for (DiagnosticsTable table : tables) {
            table.addListener(listener);
        }
    }

    @Override
    public void removeListener(DiagnosticsView.Listener listener) {

        // Remove self first
        super.removeListener(listener);
        listeners.remove(listener);

        for (DiagnosticsTable table : tables) {
            table.removeListener(listener);
        }
    }

    public void removeAllListeners() {
        // Iterates over a copy because removeListener deletes from listeners, which would
        // otherwise break the loop with a ConcurrentModificationException.
        ArrayList<DiagnosticsView.Listener> tmpList = new ArrayList<DiagnosticsView.Listener>(listeners);
        for (DiagnosticsView.Listener listener : tmpList) {
            removeListener(listener);
        }

        tmpList = null;
    }

    public void addTable(DiagnosticsTable table) {
        // Runs before the contains check, so the selection model is added to the group on every
        // call; only the table list and the listener wiring are guarded.
        group.add(table.getSelectionModel());
        if (!tables.contains(table)) {
            // Embedded tables get a white background.
            tables.add(table);
            table.setBackground(Color.WHITE);

            for (DiagnosticsView.Listener listener : listeners) {
                table.addListener(listener);
            }
        }
    }

    private void removeTable(DiagnosticsTable table) {
        group.remove(table.getSelectionModel());
        if (tables.contains(table)) {
            tables.remove(table);

            for (DiagnosticsView.Listener listener : listeners) {
                table.removeListener(listener);
            }
        }
    }

    @Override
    protected void _mouseClicked(Object selectedRowValue, MouseEvent clickEvent) {
        // Single clicks skip the toggle and go straight to the base handler.
        if (2 == clickEvent.getClickCount()) {
            int rowIndex = rowAtPoint(clickEvent.getPoint());

            if (isExpanded(rowIndex)) {
                collapseRow(rowIndex);
            } else {
                expandRow(rowIndex);
            }
        }

        super._mouseClicked(selectedRowValue, clickEvent);
    }

    public void removeAllTables() {
        // Copy for the same reason as in removeAllListeners: removeTable deletes from tables while
        // the loop runs.
        ArrayList<DiagnosticsTable> tmpList = new ArrayList<DiagnosticsTable>(tables);
        for (DiagnosticsTable table : tmpList) {
            removeTable(table);
        }

        tmpList = null;
    }

    @Override
    protected void setupSearchListener() {
        // No searching support is provided.
    }

    @Override
    protected void configureSearching() {
        this.searcher = null;
    }
}
