/*
 * Builds the profiler's summary panel, stacking an optional heap strip chart, an optional layer
 * chart and an optional top-N roots list in one column. Each component is followed by a separator
 * line. A status row at the bottom shows a last-refresh time and a description of the connected
 * VM. A data-source listener registered in the constructor keeps both status labels current. The
 * ProfilerFeature methods mostly give fixed answers (no state, no data handle, no views, not
 * exportable), and dispose passes on to whichever child components were given.
 */
package com.melsaro.diagnostics.client.solution.developer;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.melsaro.diagnostics.client.datasource.DataListener;
import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.client.datasource.SummaryDataHandle;
import com.melsaro.diagnostics.client.feature.ExportException;
import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.feature.FeatureViewType;
import com.melsaro.diagnostics.client.feature.ProfilerFeature;
import com.melsaro.diagnostics.client.feature.layers.LayerPanel;
import com.melsaro.diagnostics.client.feature.memoryUsage.JVMHeapPanel;
import com.melsaro.diagnostics.client.feature.roots.TopNRoots;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.feature.view.FeatureView;
import com.melsaro.diagnostics.client.gui.swing.GradientJPanel;
import com.melsaro.diagnostics.client.gui.swing.HorizontalGradientLine;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.SolutionNavigator;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.data.graph.impl_oo.RootList;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.Color;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class AllSummariesPanel extends GradientJPanel implements ProfilerFeature, SolutionElement {

  private static final String KEY_PREFIX = "profiler.all_summaries_panel";

  private final IResourceManager resourceManager;
  private final JLabel lastUpdated;
  private DataListener dataListener;
  private final LayerPanel layerChart;
  private final TopNRoots topNRoots;
  private final JVMHeapPanel memoryStripChart;

  /**
   * Same as the full constructor, but with no heap strip chart.
   */
  public AllSummariesPanel(DataSource control,
                           SolutionNavigator solutionNavigator,
                           LayerPanel layerChart,
                           TopNRoots topNRoots,
                           IResourceManager resourceManager){
    this(control, solutionNavigator, null, layerChart, topNRoots, resourceManager);
  }

  public AllSummariesPanel(DataSource control,
                           SolutionNavigator solutionNavigator,
                           JVMHeapPanel memoryStripChart,
                           LayerPanel layerChart,
                           TopNRoots topNRoots,
                           IResourceManager resourceManager)
  {
    this.layerChart = layerChart;
    this.topNRoots = topNRoots;
    this.memoryStripChart = memoryStripChart;
    this.resourceManager = resourceManager;

    // Three columns: 2dlu margins around a growing centre. Rows: a 2dlu top gap, then three
    // content rows separated by 10dlu rows, and a 10dlu status row at position 8.
    setLayout(new FormLayout("2dlu, fill:100dlu:grow, 2dlu",
              "2dlu, fill:min:grow, 10dlu, fill:80dlu:grow, 10dlu, fill:max(80dlu;pref), 10dlu, 10dlu"));
    setBackground(Color.WHITE);
    setOpaque(true);
    setDoubleBuffered(true);
    CellConstraints cc = new CellConstraints();
    int nextYPos = 2;

    if (null != memoryStripChart) {
      add(memoryStripChart, cc.xy(2, nextYPos, CellConstraints.FILL,
                                          CellConstraints.FILL));
      nextYPos++;
      add(new HorizontalGradientLine(), cc.xywh(1, nextYPos, 3, 1));
      nextYPos++;
    }
    if (null != layerChart) {
      add(layerChart, cc.xy(2, nextYPos, CellConstraints.FILL,
                                         CellConstraints.FILL));
      nextYPos++;
      add(new HorizontalGradientLine(), cc.xywh(1, nextYPos, 3, 1));
      nextYPos++;
    }
    if (null != topNRoots) {
      // Added with default alignment, whereas the two charts fill their cells.
      add(topNRoots, cc.xy(2, nextYPos));
      nextYPos++;
      add(new HorizontalGradientLine(), cc.xywh(1, nextYPos, 3, 1));
      nextYPos++;
    }
    Box jp = new Box(BoxLayout.X_AXIS);
    lastUpdated = new JLabel(getLastUpdated());
    lastUpdated.setHorizontalAlignment(SwingConstants.LEFT);
    lastUpdated.setFont(ColorsAndBorders.SMALL_FONT);
    // Pins the minimum to the width of the initial text, so the box layout does not shrink the
    // timestamp when the description grows.
    lastUpdated.setMinimumSize(lastUpdated.getPreferredSize());
    jp.add(lastUpdated);
    final JLabel vmDescription = new JLabel(resourceManager.getString(KEY_PREFIX+".connection_in_progress"));
    vmDescription.setHorizontalAlignment(SwingConstants.RIGHT);
    vmDescription.setFont(ColorsAndBorders.SMALL_FONT);
    // Keeps at least 50 pixels between the timestamp and the VM description.
    jp.add(Box.createHorizontalStrut(50));
    jp.add(vmDescription);
    jp.setOpaque(false);
    // The status box always goes in row 8 across all three columns, whatever components were added
    // above.
    add(jp, cc.xywh(1, 8, 3, 1));

    dataListener = new DataListener.Adapter() {
      // Stamps the time the update is seen here, not a time carried by the data.
      public void dataModelChanged(RootList probeData) {
        lastUpdated.setText(getLastUpdated());
      }

      public void dataSourceDescriptionChanged(Properties systemProperties, String description) {
        vmDescription.setText(getVmDescription(description, systemProperties));
        // The tooltip repeats the text, so a description too long for the label can still be read.
        vmDescription.setToolTipText(vmDescription.getText());
      }
    };
    control.addListener(dataListener);
  }

  /**
   * Fills the connection_info message with seven positional arguments: user name, the source
   * description, VM name, VM version, OS architecture, OS name and probe id. properties must not
   * be null, and any missing key yields a null argument.
   */
  private String getVmDescription(String descr, Properties properties) {
    return resourceManager.getFormattedString(
        KEY_PREFIX + ".connection_info", new String[]
        {
            properties.getProperty("user.name"),
            descr,
            properties.getProperty("java.vm.name"),
            properties.getProperty("java.vm.version"),
            properties.getProperty("os.arch"),
            properties.getProperty("os.name"),
            properties.getProperty("probe.id")
        });
  }

  /**
   * Reads the pattern from resources on each call and builds a new SimpleDateFormat, which throws
   * IllegalArgumentException if the pattern is invalid. The current time is formatted and passed
   * as the only argument of last_refresh.
   */
  private String getLastUpdated() {
    String dateFormat = resourceManager.getString(KEY_PREFIX + ".last_refresh_format");
    DateFormat formatter = new SimpleDateFormat(dateFormat);
    return resourceManager.getFormattedString(KEY_PREFIX + ".last_refresh", new String[]
        {formatter.format(new Date())});
  }

  public Icon getIcon() {
    return Icons.HOME;
  }

  public void setNavigationContext(NavigationContext context) {
  }

  public String getTooltip() {
    return resourceManager.getString(KEY_PREFIX + ".tool_tip");
  }

  public int getPriority() {
    // Priority 1, compared with 2 for the hotspots panel.
    return 1;
  }

  public void save() {
  }

  public Target getTarget() {
    return Target.SUMMARY;
  }

  public String toXML() {
    return null;
  }

  public JPanel getView() {
    return this;
  }

  public Feature.Description getDescription() {
    return new Feature.Description.Impl(resourceManager.getString(KEY_PREFIX+".title"));
  }

  public DiagnosticsFeatureState getFeatureState() {
    return null;
  }

  public void startUpdating() {
  }

  public void stopUpdating() {
  }

  /**
   * Disposes only the child components that were supplied; absent ones stay null and are skipped.
   */
  public void dispose() {
    if (layerChart != null) {
      layerChart.dispose();
    }
    if (topNRoots != null) {
      topNRoots.dispose();
    }
    if (memoryStripChart != null) {
      memoryStripChart.dispose();
    }
  }

  public void activate() {
  }

  public void deactivate() {
  }

  public SummaryDataHandle getDataHandle() {
    return null;
  }

  public FeatureView getFeatureView(FeatureViewType viewType) {
    return null;
  }

  /**
   * Returns false, so callers that check it before calling export() avoid the ExportException that
   * export() always throws.
   */
  public boolean isExportable() {
    return false;
  }

  public void export() throws ExportException {
    throw new ExportException("Export not implemented");
  }

  public void addListener(Feature.Listener listner) {
  }

  public boolean removeListener(Feature.Listener listener) {
    return false;
  }
}
