/*
 * Holds the rows of the collections table: a list of CollectionStats, one per row, with seven
 * columns read from each row's lastSample. getValueAt(row, col) gives display values.
 * getValueAt(row) gives the raw CollectionStats by model index, which callers obtain only after
 * mapping a view row through the sorter. setCollections replaces the whole list but fires no
 * event, so the caller must fire the change itself.
 */
package com.melsaro.diagnostics.client.feature.collections;

import com.melsaro.diagnostics.client.gui.swing.table.AbstractTableModel;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class CollectionsTableModel extends AbstractTableModel
{
   /**
    * These indexes are both model column numbers and positions in columnNames;
    * CollectionsScrollPane switches on them, and its initial sort uses 6 for SIZE_COLUMN.
    */
   static final int COLLECTION_COLUMN = 0;
   static final int CONTAINED_CLASS_COLUMN = 1;
   static final int ALLOCATION_POINT_COLUMN = 2;
   static final int ALLOCATION_TIMESTAMP_COLUMN = 3;
   static final int LAST_INCREASE_TIMESTAMP_COLUMN = 4;
   static final int GROWTH_COLUMN = 5;
   static final int SIZE_COLUMN = 6;

   private final String[] columnNames;
   private final List<CollectionStats> stats = new ArrayList<CollectionStats>();

   public CollectionsTableModel(IResourceManager resourceManager)
   {
      // Header strings must stay in the same order as the column constants; the trailing comma is
      // legal in a Java array initializer.
      columnNames = new String[]
      {
         resourceManager.getString("profiler.collections.table.collection_column"),
         resourceManager.getString("profiler.collections.table.classes_contained_column"),
         resourceManager.getString("profiler.collections.table.allocation_point_column"),
         resourceManager.getString("profiler.collections.table.allocation_timestamp_column"),
         resourceManager.getString("profiler.collections.table.last_increase_timestamp_column"),
         resourceManager.getString("profiler.collections.table.growth_column"),
         resourceManager.getString("profiler.collections.table.size_column"),
      };
   }

   public int getColumnCount()
   {
      return columnNames.length;
   }

   public int getRowCount()
   {
      return stats.size();
   }

   public String getColumnName(int col)
   {
      return columnNames[col];
   }

   public Object getValueAt(int row, int col)
   {
      // A negative row gives null instead of an exception; a row past the end throws
      // IndexOutOfBoundsException from List.get.
      if (row >= 0)
      {
         final CollectionStats cs = stats.get(row);
         switch (col)
         {
            case COLLECTION_COLUMN:
               return cs.lastSample.collectionClass;
            case CONTAINED_CLASS_COLUMN:
               return cs.lastSample.containedClass;
            case ALLOCATION_POINT_COLUMN:
               return cs.lastSample.allocationPoint;
            case ALLOCATION_TIMESTAMP_COLUMN:
               // Division by 1000.0 keeps the fraction, so 1500 becomes 1.5 for
               // EpochDateCellRenderer.
               return new Double(cs.lastSample.allocationTimestamp / 1000.0);
            case LAST_INCREASE_TIMESTAMP_COLUMN:
               return new Double(cs.lastSample.lastIncreaseTimestamp / 1000.0);
            case GROWTH_COLUMN:
               return new Integer(cs.lastSample.totalGrowth);
            case SIZE_COLUMN:
               return new Integer(cs.lastSample.totalSize);
            default:
               throw new IllegalArgumentException();
         }
      }
      else
      {
         return null;
      }
   }

   /**
    * There is no negative-row check here, unlike getValueAt(row, col), so every index out of range
    * throws.
    */
   public CollectionStats getValueAt(int row)
   {
      //return the row regardless of sorter
      return stats.get(row);
   }

   /**
    * Each class returned here matches the boxed type that getValueAt gives for that column:
    * String, Double or Integer.
    */
   public Class getColumnClass(int col)
   {
      switch (col)
      {
         case COLLECTION_COLUMN:
         case CONTAINED_CLASS_COLUMN:
         case ALLOCATION_POINT_COLUMN:
            return String.class;
         case ALLOCATION_TIMESTAMP_COLUMN:
         case LAST_INCREASE_TIMESTAMP_COLUMN:
            return Double.class;
         case GROWTH_COLUMN:
         case SIZE_COLUMN:
            return Integer.class;
         default:
            throw new IllegalArgumentException();
      }
   }

   /**
    * The rows are copied into the list this model owns, so later changes to the caller's
    * collection do not reach the table.
    */
   void setCollections(Collection<CollectionStats> stats)
   {
      this.stats.clear();
      this.stats.addAll(stats);
   }
}
