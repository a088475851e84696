package com.melsaro.diagnostics.client.component.control.heatchart;

import com.melsaro.diagnostics.client.component.control.DiagnosticsFilter;
import com.melsaro.diagnostics.client.component.control.DiagnosticsTableModel;
import com.melsaro.diagnostics.client.component.control.HostsFilter;
import com.melsaro.diagnostics.common.data.graph.Summary;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Filters the set of HostData to just the HostData that is localized to the
 * set of FilteredTableModel itself--that is, given a full list of Summary TreeSummary
 * hosts the tableModel knows about, it will return ones that it has.
 */
public class EmbeddedHostsFilter extends HostsFilter implements TableModelListener {
  private DiagnosticsTableModel tableModel = null;

  /**
   * Registers as a listener before rebuilding, so rows inserted afterwards are picked up by
   * tableChanged. A null model throws here, because it is dereferenced before any check.
   */
  public void setTableModel(DiagnosticsTableModel tableModel) {
    this.tableModel = tableModel;
    this.tableModel.addTableModelListener(this);
    rebuildHosts();
  }
  /**
   * See {@link javax.swing.event.TableModelListener}.
   */
  public void tableChanged(TableModelEvent modelEvent) {
    // Inserts only append the new row range. Deletes force a full rebuild, since the removed rows
    // can no longer be read back. UPDATE events are ignored.
    if(TableModelEvent.INSERT == modelEvent.getType()) {
      addHosts(modelEvent.getFirstRow(), modelEvent.getLastRow());
    } else if(TableModelEvent.DELETE == modelEvent.getType()) {
      rebuildHosts();
    }
  }

  public void uninstallListener() {
    if(tableModel != null) tableModel.removeTableModelListener(this);
  }

  /**
   * Range is inclusive at both ends. When first > last (an empty range), an empty list is passed
   * on.
   */
  private void addHosts(int first, int last) {
    if(tableModel == null) return;
    List<Summary> summaryList = new ArrayList<Summary>();
    for(int index = first; index <= last; index++) {
      summaryList.add((Summary)tableModel.getRecord(index));
    }
    updateHostList(summaryList);
  }

  private void rebuildHosts() {
    // Clearing first makes the rebuild reflect only the rows present now. For an empty model the
    // range is 0..-1, so the list stays empty.
    hostList.clear();
    if(tableModel != null) addHosts(0, tableModel.getRowCount()-1);
  }
}
