/*
 * Base panel that pairs a subclass-supplied strip chart with a combo box that chooses how much
 * history the chart keeps. The constructor creates the chart, loads nine localized labels, then
 * builds the selector panel. Each selector index maps to a seconds value in MEMORY_VALUES, which
 * is multiplied by 1000 and passed to setMemory. The chart gets the default window at once, and
 * again when the queued default selection fires the listener.
 */
package com.melsaro.diagnostics.client.component.helpers;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.client.gui.swing.util.SwingRunnable;
import com.melsaro.diagnostics.client.gui.swing.util.SwingThreader;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JPanel;

public abstract class HistoryPanel extends JPanel {
  private final DataSource dataSource;
  private final HistoryStripChart historyStripChart;

  /**
   * Labels shown in the selector; entry i must describe MEMORY_VALUES[i], because the selected
   * index reads both arrays.
   */
  private final Object[] memoryStrings;
  // These are stored as seconds; multiply by 1000 to get ms.
  private static final int[] MEMORY_VALUES = {
    180,
    600,
    1200,
    1800,
    3600,
    7200,
    21600,
    43200,
    86400};
  /**
   * Index 3 gives 1800 s, sent as 1,800,000 ms; the largest entry, 86400, becomes 86,400,000 ms
   * and still fits in an int.
   */
  private static final int DEFAULT_MEMORY_IDX = 3;    // 30 minutes
  private final JPanel historySelectorPanel;

  protected abstract HistoryStripChart createHistoryStripChart(IResourceManager resourceManager);

  protected HistoryPanel(final DataSource dataSource, final IResourceManager resourceManager) {
    this(dataSource, new FlowLayout(), resourceManager);
  }

  protected HistoryPanel(final DataSource dataSource, final LayoutManager layout, final IResourceManager resourceManager) {
    super(layout);
    this.dataSource = dataSource;
    setOpaque(false);
    // Called during construction, before a subclass's own field initializers run, so an override
    // must not depend on them. The chart and the labels must exist before
    // createHistorySelectorPanel, which uses both.
    historyStripChart = createHistoryStripChart(resourceManager);
    memoryStrings = new Object[]{
      resourceManager.getString("profiler.history_panel.three_min_sample"),
      resourceManager.getString("profiler.history_panel.ten_min_sample"),
      resourceManager.getString("profiler.history_panel.twenty_min_sample"),
      resourceManager.getString("profiler.history_panel.thirty_min_sample"),
      resourceManager.getString("profiler.history_panel.one_hour_sample"),
      resourceManager.getString("profiler.history_panel.two_hour_sample"),
      resourceManager.getString("profiler.history_panel.six_hour_sample"),
      resourceManager.getString("profiler.history_panel.twelve_hour_sample"),
      resourceManager.getString("profiler.history_panel.twenty_four_hour_sample")};
    historySelectorPanel = createHistorySelectorPanel();
  }

  protected DataSource getDataSource() {
    return dataSource;
  }

  protected JPanel getHistorySelectionPanel() {
    return historySelectorPanel;
  }

  protected HistoryStripChart getHistoryStripChart() {
    return historyStripChart;
  }

  private JPanel createHistorySelectorPanel() {
    final FormLayout layout = new FormLayout("pref, 4dlu, pref");
    final PanelBuilder builder = new PanelBuilder(layout);
    builder.appendRow("pref");

    final CellConstraints cc = new CellConstraints();
    builder.add(createMemorySelector(), cc.xy(1, 1));

    // Sets the memory to the default index until the selector applies its selection.
    historyStripChart.setMemory(MEMORY_VALUES[DEFAULT_MEMORY_IDX] * 1000);

    final JPanel panel = builder.getPanel();
    panel.setOpaque(false);
    return panel;
  }

  private JComboBox createMemorySelector() {
    final JComboBox selector = new JComboBox(memoryStrings);

    selector.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        final int idx = selector.getSelectedIndex();

        // Converts the chosen seconds to the milliseconds setMemory expects; 600 s at index 1
        // becomes 600,000.
        historyStripChart.setMemory(MEMORY_VALUES[idx] * 1000);
      }
    });

    selector.setFont(ColorsAndBorders.SMALL_FONT);
    selector.setOpaque(false);
    selector.setBackground(Color.WHITE);
    // The default selection is queued on the Swing thread; when it runs, the combo box fires the
    // listener above, which applies 1,800,000 ms again.
    SwingRunnable swingWork = new SwingRunnable() {
      protected void doSwingWork() {
        selector.setSelectedIndex(DEFAULT_MEMORY_IDX);
      }
    };
    SwingThreader.callInSwingThreadLater(swingWork);

    return selector;
  }
}
