/*
 * Transparent panel base for charts whose retained time window is set in milliseconds through
 * setMemory, which subclasses implement.
 */
package com.melsaro.diagnostics.client.component.helpers;

import java.awt.FlowLayout;
import java.awt.LayoutManager;

import javax.swing.JPanel;

public abstract class HistoryStripChart extends JPanel {
  public abstract void setMemory(final int milliseconds);

  public HistoryStripChart() {
    this(new FlowLayout());
  }

  public HistoryStripChart(final LayoutManager layout) {
    super(layout);
    setOpaque(false);
  }
}
