/*
 * Keeps the history of every class seen in the heap dumps received and shows the latest figures in
 * a sortable table, reporting the selected classes to a subclass. newHeapDump merges a dump into
 * classMap, which looks classes up by name, and classList, which gives the row order used by the
 * table model. It gives zero entries to known classes absent from the dump, then refreshes and
 * re-sorts the table while keeping the selection. The TableSorter maps view rows to classList
 * positions, and each HistoricalClassStats carries its own classList position as its index, which
 * is how selection survives re-sorting.
 */
package com.melsaro.diagnostics.client.feature.heapDump;

import com.melsaro.appcritic.io.ClassStatistics;
import com.melsaro.diagnostics.client.datasource.StreamedList;
import com.melsaro.diagnostics.client.gui.swing.table.ClickForColumnSortMouseAdapter;
import com.melsaro.diagnostics.client.gui.swing.table.FirstColumnBiggestTableComponentListener;
import com.melsaro.diagnostics.client.gui.swing.table.TableSorter;
import com.melsaro.diagnostics.client.gui.swing.table.toggleSortTable.JSortTable;
import com.melsaro.diagnostics.client.gui.swing.table.toggleSortTable.SortHeaderRenderer;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

abstract class ClassListScrollPane extends JScrollPane
{
    /**
     * Insertion-ordered map from class name to its history; it holds the same objects as
     * classList.
     */
    private LinkedHashMap<String, HistoricalClassStats> classMap = new LinkedHashMap<String, HistoricalClassStats>();
    /**
     * Package-visible so ClassListTableModel can read rows from it. Entries are only appended, so
     * a class keeps its position, equal to its index, for the life of the pane.
     */
    ArrayList<HistoricalClassStats> classList = new ArrayList<HistoricalClassStats>();
    private final ClassListTableModel tableModel;
    private final TableSorter sorter;
    private final JTable table;

    /**
     * Called from the selection listener with the selected classes in view order, possibly as an
     * empty array.
     */
    abstract void selectionChanged(HistoricalClassStats[] selectedClasses);

    public ClassListScrollPane(IResourceManager resourceManager)
    {
        tableModel = new ClassListTableModel(this, resourceManager);
        sorter = new TableSorter(tableModel);
        table = new JSortTable(sorter);
        setViewportView(table);
        table.getColumnModel().setColumnSelectionAllowed(false);

        // The Long columns, total bytes and object count, get this renderer with a "?" text and an
        // explanatory tooltip.
        table.setDefaultRenderer(Long.class, new NonZeroLongTableCellRenderer("?", "No information collected about classes using < 1024 bytes"));
        table.getTableHeader().setDefaultRenderer(new SortHeaderRenderer(table));
        table.setRowSelectionAllowed(true);
        table.setColumnSelectionAllowed(false);
        table.setBackground(Color.WHITE);
        MouseAdapter listMouseListener = new ClickForColumnSortMouseAdapter(table, sorter, false, true);
        table.getTableHeader().addMouseListener(listMouseListener);
        table.addComponentListener(new FirstColumnBiggestTableComponentListener(this, table));
        // The initial order is by object count; the boolean gives the direction as TableSorter
        // defines it.
        sorter.sortByColumn(ClassListTableModel.COUNT_COL, false);

        // Selecting row 0 is queued rather than done now, so it runs after HeapBreakdownPanel has
        // passed in the first dump and the listener below is registered. The listener then reports
        // the top row of the sort to selectionChanged.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                table.getSelectionModel().addSelectionInterval(0, 0);
            }
        });

        table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                ArrayList<HistoricalClassStats> selectedStats = getSelectedClasses();
                selectionChanged(selectedStats.toArray(new HistoricalClassStats[selectedStats.size()]));
            }
        });
    }

    /**
     * Sorting moves rows, so this reselects every view row whose raw index matches one of the
     * given classes, then scrolls them into view. The current selection is not cleared first.
     */
    private void selectClasses(ArrayList<HistoricalClassStats> classes)
    {
        ListSelectionModel selectionModel = table.getSelectionModel();
        final ArrayList<HistoricalClassStats> previouslySelectedClasses = new ArrayList<HistoricalClassStats>(classes);
        final HashSet<Integer> hs = new HashSet<Integer>();
        for (HistoricalClassStats hcs : previouslySelectedClasses)
        {
            // index is the class's position in classList, the same number
            // sorter.getSelectedRawRowIndex returns for the row showing it.
            hs.add(new Integer(hcs.index));
        }
        final Rectangle cellRect = new Rectangle();

        // Example: if the class with index 4 now sorts to view row 0, row 0 is selected.
        for (int i = 0; i < table.getRowCount(); i++)
        {
            if (hs.contains(new Integer(sorter.getSelectedRawRowIndex(i))))
            {
                selectionModel.addSelectionInterval(i, i);
                // The column-1 rectangles are merged so that a single scroll call covers all the
                // reselected rows.
                cellRect.add(table.getCellRect(i, 1, true));
            }
        }
        table.scrollRectToVisible(cellRect);
    }


    /**
     * Maps each selected view row through the sorter to its classList entry, keeping view order.
     */
    private ArrayList<HistoricalClassStats> getSelectedClasses()
    {
        ArrayList<HistoricalClassStats> selectedStats = new ArrayList<HistoricalClassStats>();

        ListSelectionModel selectionModel = table.getSelectionModel();

        // With no selection both bounds are -1, and isSelectedIndex(-1) is false, so an empty list
        // is returned.
        for (int i = selectionModel.getMinSelectionIndex(); i <= selectionModel.getMaxSelectionIndex(); i++)
        {
            if (selectionModel.isSelectedIndex(i))
            {
                int newIndex = sorter.getSelectedRawRowIndex(i);
                if (newIndex < 0 || newIndex >= classList.size()) 
                {
                    continue; // skip rows that map outside the class list
                }
                HistoricalClassStats hcs = classList.get(newIndex);
                selectedStats.add(hcs);
            }
        }
        return selectedStats;
    }

    /**
     * Merges one dump. A class seen for the first time gets two history points with its current
     * figures, one at now minus 1 ms and one at now. A class already known gets one point at now.
     */
    public void newHeapDump(StreamedList<ClassStatistics> l)
    {
        final Date now = new Date();
        Date beforeNow = new Date(now.getTime() - 1);
        // This copy of the known classes is taken before the dump is merged. Names found in the
        // dump are removed from it, and classes first seen now are never in it, so what remains is
        // the known classes missing from this dump.
        HashMap<String, HistoricalClassStats> unprocessed = new HashMap<String, HistoricalClassStats>(classMap);
        for (ClassStatistics cs : l.results)
        {
            HistoricalClassStats hcs = classMap.get(cs.getName());
            if (hcs == null)
            {
                // The new object's index is classList.size() before the add, which is exactly its
                // position in classList.
                hcs = new HistoricalClassStats(classList.size());
                classMap.put(cs.getName(), hcs);
                classList.add(hcs);
                hcs.add(beforeNow, cs);
            }
            else
            {
                unprocessed.remove(cs.getName());
            }
            hcs.add(now, cs);
        }
        for (Iterator it = unprocessed.values().iterator(); it.hasNext();)
        {
            HistoricalClassStats hcs = (HistoricalClassStats)it.next();
            // Example: after a dump with A and B, a second dump with B and C gives A a zero entry,
            // B a second entry and C its first two entries.
            hcs.add(now, new ClassStatistics(hcs.getName(), 0, 0));
        }
        // The selection is read before fireTableDataChanged and the re-sort, since those can clear
        // or reorder the selected rows. It is then restored from the saved class objects.
        ArrayList<HistoricalClassStats> previouslySelectedClasses = getSelectedClasses();
        tableModel.fireTableDataChanged();
        sorter.sort(this);
        selectClasses(previouslySelectedClasses);
    }
}
