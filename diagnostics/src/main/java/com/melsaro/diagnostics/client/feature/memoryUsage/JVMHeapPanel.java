package com.melsaro.diagnostics.client.feature.memoryUsage;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;
import com.melsaro.diagnostics.client.component.helpers.HistoryPanel;
import com.melsaro.diagnostics.client.component.helpers.HistoryStripChart;
import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.client.gui.swing.HyperlinkLabel;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.client.solution.navigation.SolutionNavigator;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import mercury.picocontainer.Startable;

/**
 * Implements the "Memory Usage" view, which shows a time-series
 * memory graph with sample rate and history controls and a link to the Heap Dump view.
 */
public class JVMHeapPanel extends HistoryPanel implements Startable, SolutionElement {

  /** The polling thread; the updater ends once this no longer refers to it. */
  volatile Thread updateThread;
  private final SolutionNavigator solutionNavigator;
  /**
   * Milliseconds; read by the updater thread without synchronization, and replaced by the combo
   * selection when the constructor finishes.
   */
  long updateInterval = 1000; // Default sample interval to 1000ms

  private static final String KEY_PREFIX = "profiler.jvm_heap_panel";
  private final Object[] sampleStrings;
  /**
   * Seconds per entry, index-aligned with sampleStrings; both arrays must stay the same length and
   * order.
   */
  private static final long[] SAMPLE_VALUES = new long[] {1, 2, 3, 4, 5, 10, 30, 60};
  /**
   * Index into SAMPLE_VALUES, so the default is 3 seconds.
   */
  private final static int DEFAULT_SAMPLE_IDX = 2;

  private final JPanel sidePanel;
  private HyperlinkLabel helpLabel;

  private MemoryStripChart memoryStripChart;
  private final JComboBox sampleRateCombo;
  private final IResourceManager resourceManager;

  public JVMHeapPanel(DataSource control, SolutionNavigator solutionNavigator, IResourceManager resourceManager) {
    super(control, resourceManager);
    this.solutionNavigator = solutionNavigator;
    this.resourceManager = resourceManager;

    sampleStrings = new Object[] {
      resourceManager.getString(KEY_PREFIX + ".one_second_sample"),
      resourceManager.getString(KEY_PREFIX + ".two_second_sample"),
      resourceManager.getString(KEY_PREFIX + ".three_second_sample"),
      resourceManager.getString(KEY_PREFIX + ".four_second_sample"),
      resourceManager.getString(KEY_PREFIX + ".five_second_sample"),
      resourceManager.getString(KEY_PREFIX + ".ten_second_sample"),
      resourceManager.getString(KEY_PREFIX + ".thirty_second_sample"),
      resourceManager.getString(KEY_PREFIX + ".one_minute_sample")
    };

    sampleRateCombo = new JComboBox(sampleStrings);
    sampleRateCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // For example, index 6 gives 30 * 1000 = 30000 ms.
        updateInterval = SAMPLE_VALUES[sampleRateCombo.getSelectedIndex()] * 1000;

        // Wake the updater so the new interval takes effect
        if (updateThread != null) {
          updateThread.interrupt();
        }
      }
    });
    sampleRateCombo.setFont(ColorsAndBorders.SMALL_FONT);
    sampleRateCombo.setOpaque(false);
    sampleRateCombo.setBackground(Color.WHITE);

    // The side panel is the place for the heap dump hyperlink & options.
    sidePanel = new JPanel();
    // Builds helpLabel and lays out the side panel, which also places sampleRateCombo;
    // sampleRateCombo must therefore exist before this call.
    updateHelpLabel(true);

    // Build the Main panel (lowest level). We just need a place for the
    // two panels we've created for the left (graph) and right (side panel)
    FormLayout mainLayout = new FormLayout("4dlu, min:grow, 4dlu, right:100dlu");
    PanelBuilder mainBuilder = new PanelBuilder(mainLayout, this);
    mainBuilder.appendRow("fill:min:grow");

    mainBuilder.nextColumn();
    // getHistoryStripChart() is expected to call createHistoryStripChart, which throws if it is
    // invoked twice.
    mainBuilder.add(getHistoryStripChart());
    mainBuilder.nextColumn(2);
    mainBuilder.add(sidePanel);

    // Set the default sample interval
    sampleRateCombo.setSelectedIndex(DEFAULT_SAMPLE_IDX);
  }

  /**
   * (Re)builds the side panel, which sets all of the list layout stuff and
   * adds in the help label.
   */
  private void rebuildSidePanel() {
    // Called again on every help label update, so the old components are cleared first to avoid
    // duplicates.
    sidePanel.removeAll();

    FormLayout sideLayout = new FormLayout("right:min(100dlu;pref), 4dlu"); // second column as a spacer, mostly
    PanelBuilder sideBuilder = new PanelBuilder(sideLayout, sidePanel);
    sideBuilder.appendGlueRow();
    sideBuilder.appendRow("top:pref");
    sideBuilder.nextLine();
    sideBuilder.add(helpLabel);
    sideBuilder.appendUnrelatedComponentsGapRow();
    sideBuilder.nextLine();
    sideBuilder.appendRow("top:pref");
    sideBuilder.nextLine();
    sideBuilder.add(createSampleSelectorPanel());
    sideBuilder.appendRelatedComponentsGapRow();
    sideBuilder.nextLine();

    // Add the history controls to the right side panel
    sideBuilder.appendRow("top:pref");
    sideBuilder.nextLine();
    sideBuilder.add(getHistorySelectionPanel());

    sidePanel.setOpaque(false);
  }

  /**
   * Replaces helpLabel and rebuilds the whole side panel; when the breakdown is available, any
   * link in the label navigates to the heap dump view regardless of its href.
   */
  public void updateHelpLabel(final boolean heapBreakdownAvailable) {
    StringBuffer labelBuffer = new StringBuffer("<html><body>");
    labelBuffer.append(resourceManager.getString(KEY_PREFIX + ".update_label"));
    labelBuffer.append("<br>");

    if (heapBreakdownAvailable) {
      labelBuffer.append("<br>");
      labelBuffer.append(resourceManager.getFormattedString(KEY_PREFIX + ".heap_drill",
              new String[] {"<a href='drill'>" + resourceManager.getString(KEY_PREFIX + ".heap_drill_hyperlink") + "</a>"}));
    }
    labelBuffer.append("</html>");
    helpLabel = new HyperlinkLabel(labelBuffer.toString()) {
      public void hrefClicked(String url) {
        solutionNavigator.navigateTo(Target.HEAPDUMP);
      }
    };
    rebuildSidePanel();
  }

  public void start() {
    HeapUpdator updator = new HeapUpdator(this, getDataSource());
    // The first fetch runs synchronously on the calling thread before the polling thread starts.
    updator.updateHeapInfo();
    // Calling start twice without stop ends the earlier thread once its current sleep is over.
    updateThread = new Thread(updator);
    updateThread.start();
  }

  public void stop() {
    if (updateThread != null) {
      Thread stopped = updateThread;
      updateThread = null;
      // The updater ends at its next pass; the interrupt cuts its sleep short, a fetch under way
      // finishes first.
      stopped.interrupt();
    }
  }

  /**
   * Only one chart is allowed per panel; dispose relies on this single field.
   */
  protected HistoryStripChart createHistoryStripChart(IResourceManager resourceManager) {
    if (memoryStripChart != null) {
      throw new IllegalStateException("Illegal attempt to create multiple memory strip charts.");
    }
    memoryStripChart = new MemoryStripChart(getDataSource(), resourceManager);
    return memoryStripChart;
  }

  public void dispose() {
    if (memoryStripChart != null){
      memoryStripChart.dispose();
    }
  }

  /** Used to create the sample rate selector panel. */
  private JPanel createSampleSelectorPanel() {
    FormLayout layout = new FormLayout("pref, 4dlu, pref");
    PanelBuilder builder = new PanelBuilder(layout);

    builder.appendRow("pref");
    JLabel label = builder.addLabel(resourceManager.getString(KEY_PREFIX + ".sample_label"));
    label.setFont(ColorsAndBorders.SMALL_FONT);
    builder.nextColumn(2);
    builder.add(sampleRateCombo);

    JPanel panel = builder.getPanel();
    panel.setOpaque(false);
    return panel;
  }
}
