/*
 * Shows collection statistics in a sortable Swing table inside a scroll pane and reports the
 * selected rows to a subclass through selectionChanged. The constructor puts a
 * CollectionsTableModel behind a TableSorter and a JSortTable, and picks a renderer for each
 * column. The table model and sorter are shared by all methods. View row indexes are turned into
 * model rows with sorter.getSelectedRawRowIndex before rows are read. refresh loads new rows by
 * type on the Swing thread, re-sorts them, and re-selects the rows whose stats were selected
 * before.
 */
package com.melsaro.diagnostics.client.feature.collections;

import com.melsaro.diagnostics.client.gui.swing.table.ClickForColumnSortMouseAdapter;
import com.melsaro.diagnostics.client.gui.swing.table.EpochDateCellRenderer;
import com.melsaro.diagnostics.client.gui.swing.table.LongCellRenderer;
import com.melsaro.diagnostics.client.gui.swing.table.TableSorter;
import com.melsaro.diagnostics.client.gui.swing.table.toggleSortTable.JSortTable;
import com.melsaro.diagnostics.client.gui.swing.table.toggleSortTable.SortHeaderRenderer;
import com.melsaro.diagnostics.client.gui.swing.util.SwingRunnable;
import com.melsaro.diagnostics.client.gui.swing.util.SwingThreader;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

abstract class CollectionsScrollPane extends JScrollPane
{
   private final CollectionsModel collectionsModel;
   private final CollectionsTableModel tableModel;
   private final TableSorter sorter;
   private final JTable table;

   /**
    * Called with the selected stats in view order each time the selection changes, and once more
    * after refresh re-selects rows; the array is empty when nothing matches.
    */
   abstract void selectionChanged(CollectionStats[] stats);

   public CollectionsScrollPane(IResourceManager resourceManager, CollectionsModel collectionsModel)
   {
      this.collectionsModel = collectionsModel;
      
      tableModel = new CollectionsTableModel(resourceManager);
      sorter = new TableSorter(tableModel);
      table = new JSortTable(sorter)
      {
         // A new renderer is built on each call, and the tooltip captures the row and column given
         // here, so it shows the full text of that cell. The view column is converted to the model
         // column, so the renderers follow columns the user drags to another position.
         public TableCellRenderer getCellRenderer(final int row, final int column)
         {
            switch (convertColumnIndexToModel(column))
            {
               case CollectionsTableModel.COLLECTION_COLUMN:
               case CollectionsTableModel.CONTAINED_CLASS_COLUMN:
               case CollectionsTableModel.ALLOCATION_POINT_COLUMN:
                  return new DefaultTableCellRenderer()
                  {
                     public String getToolTipText(MouseEvent event)
                     {
                        // getModel resolves to the enclosing table, because the renderer has no
                        // getModel of its own, so the value is read through the sorter at the view
                        // row captured above.
                        return getModel().getValueAt(row, convertColumnIndexToModel(column)).toString();
                     }
                  };
               case CollectionsTableModel.ALLOCATION_TIMESTAMP_COLUMN:
               case CollectionsTableModel.LAST_INCREASE_TIMESTAMP_COLUMN:
                  return new EpochDateCellRenderer();
               case CollectionsTableModel.GROWTH_COLUMN:
               case CollectionsTableModel.SIZE_COLUMN:
                  return new LongCellRenderer();
               default:
                  // All seven model columns are handled above, so this branch is reached only for
                  // other column indexes.
                  return super.getCellRenderer(row, column);
            }
         }
      };
      setViewportView(table);
      // Column selection is switched off on both the column model and the table, so a click
      // selects a whole row and the selection model holds view row indexes.
      table.getColumnModel().setColumnSelectionAllowed(false);
      table.getTableHeader().setDefaultRenderer(new SortHeaderRenderer(table));
      table.setRowSelectionAllowed(true);
      table.setColumnSelectionAllowed(false);
      table.setBackground(Color.WHITE);

      MouseAdapter listMouseListener = new ClickForColumnSortMouseAdapter(table, sorter, false, true);
      table.getTableHeader().addMouseListener(listMouseListener);
      
      // Column 6 is CollectionsTableModel.SIZE_COLUMN, so the table starts sorted on size.
      sorter.sortByColumn(6, false);
      // This is deferred until after the constructor has finished, so the listener added below is
      // already attached when row 0 is selected, and the subclass is told about that first
      // selection.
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
            ArrayList<CollectionStats> selectedClasses = getSelectedClasses();
            selectionChanged(selectedClasses.toArray(new CollectionStats[selectedClasses.size()]));
         }
      });
   }

   /**
    * Adds to the current selection rather than clearing it. Each addSelectionInterval also fires
    * the listener with a partial selection, and the final call passes the full set. Example: the
    * previous selection was A and C, and the view is now B, C, A; rows 1 and 2 are selected and
    * the view scrolls to row 1.
    */
   private void selectClasses(ArrayList<CollectionStats> classes)
   {
      ListSelectionModel selectionModel = table.getSelectionModel();

      ArrayList<CollectionStats> selectedClasses = new ArrayList<CollectionStats>();
      Rectangle cellRect = null;
      //for each row, convert to raw row index and get the object. If matches selection set
      // set the row selected.
      for (int i = 0; i < table.getRowCount(); i++)
      {
         final int realRow = sorter.getSelectedRawRowIndex(i);
         final CollectionStats selectedClass = tableModel.getValueAt(realRow);
         // contains compares with equals, so rows match by CollectionStats equality and not by
         // position.
         if (classes.contains(selectedClass))
         {
            selectedClasses.add(selectedClass);
            selectionModel.addSelectionInterval(i, i);
            // The first match in view order is the one scrolled into view.
            if (cellRect == null)
            {
               // The model column is converted to its view position so that the rectangle stays
               // correct after the user drags columns.
               cellRect = table.getCellRect(i, table.convertColumnIndexToView(CollectionsTableModel.CONTAINED_CLASS_COLUMN), true);
            }
         }
      }

      if (cellRect != null)
      {
         table.scrollRectToVisible(cellRect);
      }
      selectionChanged(selectedClasses.toArray(new CollectionStats[selectedClasses.size()]));
   }

   private ArrayList<CollectionStats> getSelectedClasses()
   {
      // Walks from the lowest to the highest selected index and tests each one, because the
      // selection can have gaps. For selected rows 2 and 5, indexes 2 to 5 are checked and only 2
      // and 5 are kept.
      final ArrayList<CollectionStats> selectedStats = new ArrayList<CollectionStats>();
      ListSelectionModel selectionModel = table.getSelectionModel();
      final int firstIndex = selectionModel.getMinSelectionIndex();
      if (firstIndex != -1)
      {
         for (int i = firstIndex; i <= selectionModel.getMaxSelectionIndex(); i++)
         {
            if (selectionModel.isSelectedIndex(i))
            {
               //get real index of selected row (different from the row index because the
               //table is sorted differently than the original model)
               final int realRow = sorter.getSelectedRawRowIndex(i);
               // Negative mapped rows and null stats are skipped, so the list holds only real
               // rows.
               if (realRow >= 0)
               {
                  final CollectionStats stat = tableModel.getValueAt(realRow);
                  if (stat != null)
                  {
                     selectedStats.add(stat);
                  }
               }
            }
         }
      }
      return selectedStats;
   }

   /**
    * The collection is read on the calling thread; an empty result leaves the table showing its
    * old rows.
    */
   void refresh(final byte type)
   {
      final Collection collections = collectionsModel.getCollections(type);
      if (collections.size() > 0)
      {
         // The order matters. The selection must be captured before setCollections, or the view
         // indexes would point at the new rows; the rows are then sorted before selectClasses maps
         // stats back to view rows.
         SwingThreader.callInSwingThread(new SwingRunnable()
         {
            protected void doSwingWork()
            {
               ArrayList<CollectionStats> previouslySelectedClasses = getSelectedClasses();
               tableModel.setCollections(collections);
               tableModel.fireTableDataChanged();
               sorter.sort(this);
               selectClasses(previouslySelectedClasses);
            }
         });
      }
   }
}
