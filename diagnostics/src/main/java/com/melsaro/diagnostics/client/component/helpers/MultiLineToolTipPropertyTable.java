/*
 * Property table that rewraps tooltips for String cells into HTML lines of roughly maxToolTipWidth
 * characters. Other cells, and cells with no tooltip, keep what the parent table gives them.
 */
package com.melsaro.diagnostics.client.component.helpers;

import com.jidesoft.grid.PropertyTable;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.StringTokenizer;

public class MultiLineToolTipPropertyTable extends PropertyTable {
  private static final int DEFAULT_MAX_TOOLTIP_WIDTH = 120;
  private final int maxToolTipWidth;

  public MultiLineToolTipPropertyTable() {
    this(DEFAULT_MAX_TOOLTIP_WIDTH);
  }
  
  public MultiLineToolTipPropertyTable(int maxToolTipWidth) {
    this.maxToolTipWidth = maxToolTipWidth;
  }

  public String getToolTipText(MouseEvent event) {
    String toolTipText = super.getToolTipText(event);

    if (toolTipText != null) {
      Point p = getCellAt(event.getPoint());
      Object obj = getValueAt(p.y, p.x);

      if (obj instanceof String) {
        final String str = (String) obj;
        toolTipText = getToolTipForText(str);
      }
    }

    return toolTipText;
  }

  /**
   * Text within the width is returned as is. Spaces come back as tokens, so the lengths add up
   * exactly. Once the running count passes the width, a <br> goes before the current token and the
   * count restarts at zero. Width 10 and "aaaa bbbb cccc" give "<HTML>aaaa bbbb <br>cccc</HTML>".
   */
  private String getToolTipForText(String text) {
    if (text.length() <= maxToolTipWidth) return text;

    final StringBuffer buf = new StringBuffer();
    buf.append("<HTML>");

    StringTokenizer tokenizer = new StringTokenizer(text, " ", true);
    int appendedSoFar = 0;

    while (tokenizer.hasMoreTokens()) {
      final String token = tokenizer.nextToken();

      appendedSoFar += token.length();

      if ((appendedSoFar > maxToolTipWidth) && buf.length() > 0) {
        buf.append("<br>");
        appendedSoFar = 0;
      }

      buf.append(token);
    }

    buf.append("</HTML>");
    return buf.toString();
  }
}
