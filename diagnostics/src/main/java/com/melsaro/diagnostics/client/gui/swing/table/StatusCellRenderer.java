/*
 * Draws a status cell as a centered icon with a localized tooltip and no text. Display names and
 * tooltips are read once, when the class loads, from resource keys built from a prefix plus a
 * suffix. Each call records the chosen icon's display name in a field, which getIconDisplayName
 * then returns.
 */
package com.melsaro.diagnostics.client.gui.swing.table;

import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.resources.ResourceManagerKey;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders status (Byte values) 0 to 4 as status icons: NONE, GRAY, GREEN, YELLOW, or RED.
 */
public class StatusCellRenderer extends DefaultTableCellRenderer
{
  /**
   * Must stay above the name and tip constants, because static initializers run in textual order
   * and their lookups use this manager.
   */
  private static IResourceManager RESOURCE_MANAGER = ResourceManager.getResourceManager(ResourceManagerKey.class);

  private static final String NO_DATA_NAME = lookupIconDisplayName("no_data");
  private static final String NO_RECENT_DATA_NAME = lookupIconDisplayName("no_recent_data");

  private static final String GREEN_NAME = lookupIconDisplayName("green");
  private static final String YELLOW_NAME = lookupIconDisplayName("yellow");
  private static final String RED_NAME = lookupIconDisplayName("red");
  private static final String DEFAULT_STATUS_NAME = lookupIconDisplayName("no_status");

  private static final String NO_DATA_TIP = lookupTooltip("no_data");
  private static final String NO_RECENT_DATA_TIP = lookupTooltip("no_recent_data");

  private static final String GREEN_TIP = lookupTooltip("green");
  private static final String YELLOW_TIP = lookupTooltip("yellow");
  private static final String RED_TIP = lookupTooltip("red");
  private static final String DEFAULT_STATUS_TIP = lookupTooltip("no_status");

  private String iconDisplayName;

  /**
   * For example, the suffix "green" gives the key "status.display_name.green".
   */
  private static String lookupIconDisplayName(String suffix)
  {
    return RESOURCE_MANAGER.getString(new StringBuffer().append("status.display_name.").append(suffix).toString());
  }

  private static String lookupTooltip(String suffix)
  {
    return RESOURCE_MANAGER.getString(new StringBuffer().append("status.tip.").append(suffix).toString());
  }


  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                 int row, int column)
  {
    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    // Clears the text that the superclass set from the value, so only the icon shows.
    setText(null);

    setHorizontalAlignment(SwingConstants.CENTER);

    // Values that are not a Byte change nothing here, so the icon, tooltip and display name stay
    // as the previous call left them.
    if (value instanceof Byte)
    {
      Byte status = (Byte) value;
      // The Byte is unboxed for the switch; for example, 2 selects the green icon, name and tip.
      switch (status)
      {
        case 0:
          setIcon(Icons.STATUS_NONE);
          iconDisplayName = NO_DATA_NAME;
          setToolTipText(NO_DATA_TIP);
          break;
        case 1:
          setIcon(Icons.STATUS_GRAY);
          iconDisplayName = NO_RECENT_DATA_NAME;
          setToolTipText(NO_RECENT_DATA_TIP);
          break;
        case 2:
          setIcon(Icons.STATUS_GREEN);
          iconDisplayName = GREEN_NAME;
          setToolTipText(GREEN_TIP);
          break;
        case 3:
          setIcon(Icons.STATUS_YELLOW);
          iconDisplayName = YELLOW_NAME;
          setToolTipText(YELLOW_TIP);
          break;
        case 4:
          setIcon(Icons.STATUS_RED);
          iconDisplayName = RED_NAME;
          setToolTipText(RED_TIP);
          break;
        // Any value outside 0 to 4, such as 7, is logged as severe and shown with the none icon
        // and the no_status name and tip.
        default:
          Loggers.USER_INTERFACE.severe("Value of status column unrecognized: " + value);
          setIcon(Icons.STATUS_NONE);
          iconDisplayName = DEFAULT_STATUS_NAME;
          setToolTipText(DEFAULT_STATUS_TIP);
      }
    }
    return this;
  }

  /**
   * Holds the name from the most recent Byte render, or null before any.
   */
  public String getIconDisplayName()
  {
    return iconDisplayName;
  }
}
