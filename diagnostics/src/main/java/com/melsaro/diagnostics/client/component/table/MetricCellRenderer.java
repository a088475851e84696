/*
 * Renders table cells as right-aligned text, formatting numbers as metric values and repeating the
 * text as the tooltip. For each cell it finds the record model and formatting, maps the view
 * column to its metric, and fills in units from the row's Summary when the metric lacks them. It
 * draws a yellow or red border when the Summary's STATUS metric for that metric has the matching
 * bits set.
 */
package com.melsaro.diagnostics.client.component.table;

import com.jidesoft.grid.SortableTableModel;
import com.melsaro.diagnostics.client.component.control.DiagnosticsTableModel;
import com.melsaro.diagnostics.client.component.control.RecordColumnTableModel;
import com.melsaro.diagnostics.client.component.helpers.RecordTableModel;
import com.melsaro.diagnostics.client.gui.swing.table.TableSorter;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.Summary;
import com.melsaro.diagnostics.common.format.Formatting;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.rc.retroweaver.runtime.Autobox;
import com.rc.retroweaver.runtime.ClassLiteral;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

public class MetricCellRenderer extends DefaultTableCellRenderer {

	private static final IResourceManager resources =
      ResourceManager.getResourceManager(ClassLiteral.getClass("com/melsaro/diagnostics/client/resources/ResourceManagerKey"));
  /**
   * Used when the table is not a JIDE sortable model over a RecordColumnTableModel.
   */
  private final Formatting defaultFormatting =
      new Formatting(new PropertiesUtil(), resources);

  public Component getTableCellRendererComponent(JTable table,
                                                 Object value,
                                                 boolean isSelected,
                                                 boolean hasFocus,
                                                 int row, int column) {

    // The superclass call resets font and border for each cell, so bold text or a coloured border
    // from the previous cell does not carry over.
    JComponent comp = (JComponent) super.
        getTableCellRendererComponent(
            table, value, isSelected, hasFocus, row, column);

    // let's get the metric type for this column and the formatting
    RecordTableModel recordTableModel = null;
    boolean showUnits = false;

    TableModel sortedTableModel;
    Formatting formatting;
    // A JIDE SortableTableModel over a RecordColumnTableModel supplies its own formatting and
    // shows units; any other model is cast to TableSorter over a RecordTableModel and uses the
    // default formatting without units.
    if (table.getModel() instanceof SortableTableModel &&
        ( (SortableTableModel) table.getModel()).getActualModel() instanceof
        RecordColumnTableModel) {
      sortedTableModel = table.getModel();
      recordTableModel =
          (RecordTableModel) ( (SortableTableModel) (sortedTableModel)).getActualModel();
      formatting = ( (DiagnosticsTableModel) recordTableModel).getFormatting();
      showUnits = true;
    }
    else {
      sortedTableModel = table.getModel();
      recordTableModel = (RecordTableModel) ( (TableSorter) sortedTableModel).
          getModel();
      formatting = defaultFormatting;
      showUnits = false;
    }
    
    // Columns may be reordered in the view, so the model index is needed to look up the right
    // metric.
    column = table.convertColumnIndexToModel(column);
    Metric metric = recordTableModel.getColumnMetricType(column);
    String text = "";

    Number number;
    if( value instanceof Number )
      number = (Number)value;
    else{
      text = value.toString();
      // Non-numeric values keep their toString text, and Double.MIN_VALUE marks them so the
      // formatting block is skipped.
      number = Autobox.valueOf(Double.MIN_VALUE);
    }
    
    // A NaN number also skips formatting, and its text stays empty, which leaves the cell blank.
    if (!Double.isNaN(number.doubleValue()) &&
        number.doubleValue() != Double.MIN_VALUE) {
      // An IllegalArgumentException raised in this block is swallowed, and the cell keeps whatever
      // text was set before it, which is empty for a number.
      try {
    	  IRecord record = (IRecord)  sortedTableModel.getValueAt(row, recordTableModel.getRecordColumnIndex());
    	  
    	  // resolve a metric that has no units yet
    	  if (null == metric.getUnits())
    	  {
    		// discoverMetric may also store the unit-bearing metric in the model, so later cells
    		// in this column skip the search.
    		metric = discoverMetric(column, record, metric, recordTableModel);
    	  }
    	  
        text = formatting.formatValue( (Number) value, metric,
                                       showUnits);
        
        // highlight the cell according to the status bits
        
        if (record != null && record instanceof Summary)
        {
        	Summary  summary = (Summary) record;
        	Metric status = summary.getMetricOfTypeForMetric(Metric.Type.STATUS, metric);
        	
        	// status data may be missing
        	if (status != null)
        	{
        		 // A missing status value counts as 0 and sets no border. A status of 7 has both
        		 // low bits set, so it gets yellow, not red; 5 has only one low bit, so its 4 bit
        		 // makes the border red.
        		 Number statusVal = record.getValueForMetric( status );
        		 int statBits = (statusVal == null) ? 0 : statusVal.intValue();
        		 
        		  // warning bits
        		  if((statBits & 3) == 3)
        		 {
						Font font = comp.getFont();
						if (font != null) {
							comp.setFont(font.deriveFont(Font.BOLD));
						}
						comp.setBorder(new LineBorder(Color.YELLOW,2));
					
        		 }else if((statBits & 4) == 4){ // error bit
        			 comp.setBorder(new LineBorder(Color.RED,2));
						Font font = comp.getFont();
						if (font != null) {
							comp.setFont(font.deriveFont(Font.BOLD));
						}
        		 }
        	}
        }
      }
      catch( IllegalArgumentException iae ){
      }
    }
    setText(text);
    setHorizontalAlignment(SwingConstants.RIGHT);
    setToolTipText(text);

    return this;
  }
  
  /**
   * For a Summary record, returns the first metric in its set that equals the column metric, in
   * place of the unit-less column metric. Other records get the column metric back unchanged, and
   * so does a failed search, which also logs a severe message.
   */
  private Metric discoverMetric( int col, IRecord record, Metric metric, RecordTableModel model ){
	    
	    if( !(record instanceof Summary) ){
	      return metric;
	    }

	    Summary summary = (Summary) record;
	    Metric discoveredMetric = null;
	    Set<Metric> metrics = summary.getMetrics();
	    for( Metric inSetMetric : metrics ){
	      if( inSetMetric.equals(metric) ){
	        discoveredMetric = inSetMetric;
	        break;
	      }
	    }

	    // get it in the hash to save the trouble next time
	    if( null != discoveredMetric )
	      model.updateColumnMetric(col, discoveredMetric);

	    if( null == discoveredMetric ){
	      Loggers.USER_INTERFACE.severe("Unable to discover metric [" + metric +
	                                    "] in " + metrics);
	      discoveredMetric = metric;
	    }

	    return discoveredMetric;
	  }
	}
