package com.melsaro.diagnostics.client.gui.swing.table;

import com.melsaro.diagnostics.client.resources.ResourceManagerKey;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;

import java.awt.Component;
import java.text.DecimalFormat;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * This class defines a cell renderer that formats a double value to a decimal format so it can be displayed as a
 * percent in the table.
 */
public class PercentCellRenderer extends DefaultTableCellRenderer
{

  private static final IResourceManager resources = ResourceManager.getResourceManager(ResourceManagerKey.class);
  /**
   * One shared DecimalFormat built from the resource pattern; DecimalFormat is not thread-safe, so
   * it relies on rendering staying on the event thread.
   */
  private static final DecimalFormat DECIMAL_FORMAT =
      new DecimalFormat(resources.getString("percent_renderer.decimal_format"));

  /**
   * Returns the <code>Component</code> used for drawing the cell.  This method is used to configure the renderer
   * appropriately before drawing.
   */
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                 int row, int column)
  {
    // The superclass call sets colours, border and a default text first; the steps below only
    // overwrite the text, alignment and tooltip.
    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    // A null value keeps the superclass defaults, so no tooltip or right alignment is set here for
    // it.
    if (value != null)
    {
      String s = getText(table, value, isSelected, hasFocus, row, column);
      setText(s);
      setHorizontalAlignment(SwingConstants.RIGHT);
      setToolTipText(s);
    }
    return this;
  }

  /**
   * Returns a string representation of the passed value according to the passed formatting parameter. This method can
   * be overridden by sub-classes that need to change the way that the cell's number is displayed. In general, this is
   * the method to override in order to change the number's display format.
   *
   * @param table      the <code>JTable</code>
   * @param value      the formatting parameter
   * @param isSelected true if the cell is to be rendered with the selection highlighted; otherwise false
   * @param hasFocus   if true, render cell appropriately. For example, put a special border on the cell, if the cell can
   *                   be edited, render in the color used to indicate editing
   * @param row        the row index of the cell being drawn.  When drawing the header, the value when this method is
   *                   called is unspecified
   * @param column     the column index of the cell being drawn
   */
  protected String getText(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
  {
    // Any type other than Double, Long or String renders as an empty string rather than through
    // toString.
    String s = "";
    if (value instanceof Double)
    {
      double val = (Double) value;
      // NaN and infinities get fixed markers instead of going through the format pattern.
      if (Double.isNaN(val))
      {
        s = "*NaN*";
      }
      else if (Double.isInfinite(val))
      {
        s = val > 0 ? "*INFINITY*" : "*-INFINITY*";
      }
      else
      {
        s = decimalFormat().format(val);
      }
    }
    else if (value instanceof Long)
    {
      // Long values share the same pattern as doubles, so integral percentages line up with
      // fractional ones.
      long val = (Long) value;
      s = decimalFormat().format(val);
    }
    else if (value instanceof String)
    {
      s = (String) value;
    }
    return s;
  }

  /**
   * Returns the <code>DecimalFormat</code> used for creating text for table cells. Note that it can be called multiple
   * times during rendering, but should always return the same instance.
   */
  protected DecimalFormat decimalFormat()
  {
    // Subclasses may return another format; all callers in getText go through this method, not the
    // field.
    return DECIMAL_FORMAT;
  }
}
