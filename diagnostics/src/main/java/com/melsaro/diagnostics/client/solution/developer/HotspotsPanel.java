/*
 * Stacks up to three top-N lists in one column (exclusive methods, CPU-exclusive methods, then
 * SQL) and presents them as the profiler's hotspots feature. Each list is optional: only the ones
 * passed in are added to the layout, stored in fields and later disposed. The ProfilerFeature
 * methods return fixed answers: no state, no data handle, no views, and export is refused.
 */
package com.melsaro.diagnostics.client.solution.developer;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.melsaro.diagnostics.client.datasource.SummaryDataHandle;
import com.melsaro.diagnostics.client.feature.ExportException;
import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.feature.FeatureViewType;
import com.melsaro.diagnostics.client.feature.ProfilerFeature;
import com.melsaro.diagnostics.client.feature.methods.TopNCpuExclusiveMethods;
import com.melsaro.diagnostics.client.feature.methods.TopNExclusiveMethods;
import com.melsaro.diagnostics.client.feature.sql.TopNSQL;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.feature.view.FeatureView;
import com.melsaro.diagnostics.client.gui.swing.GradientJPanel;
import com.melsaro.diagnostics.client.gui.swing.HorizontalGradientLine;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.SolutionNavigator;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.Color;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.JPanel;

public class HotspotsPanel extends GradientJPanel implements ProfilerFeature, SolutionElement {

  private static final String KEY_PREFIX = "profiler.hot_spots_panel";
  private final IResourceManager resourceManager;
  /**
   * Each of these three fields is set only when the matching list is passed in. A null here means
   * the panel holds no such component, and dispose skips it.
   */
  TopNSQL topNSQL = null;
  TopNExclusiveMethods topNExclusive = null;
  TopNCpuExclusiveMethods topNCpuExclusive = null;

  /**
   * Builds a panel with only the exclusive-methods list; the SQL and CPU lists are null.
   */
  public HotspotsPanel(SolutionNavigator solutionNavigator,
                       TopNExclusiveMethods topNExclusive,
                       IResourceManager resourceManager) {
    this(solutionNavigator, null,
         topNExclusive, null, resourceManager);
  }

  public HotspotsPanel(SolutionNavigator solutionNavigator,
                       TopNSQL topNSQL,
                       TopNExclusiveMethods topNExclusive,
                       TopNCpuExclusiveMethods topNCpuExclusive,
                       IResourceManager resourceManager)
    {
    this.resourceManager = resourceManager;
    // One growing column. Rows: a 2dlu top gap, three content rows of at least 80dlu separated by
    // 10dlu rows, and a final 8dlu row that grows to take spare height.
    setLayout(new FormLayout("min:grow",
          "2dlu, max(80dlu;pref), 10dlu, max(80dlu;pref), 10dlu, max(80dlu;pref), fill:8dlu:grow"));
    setBackground(Color.WHITE);
    setOpaque(true);
    setDoubleBuffered(true);
    CellConstraints cc = new CellConstraints();
    // Rows are filled top down from row 2. With all three lists: exclusive 2, separator 3, CPU 4,
    // row 5 left empty, SQL 6, separator 7. With only exclusive and SQL: exclusive 2, separator 3,
    // SQL 4, separator 5.
    int nextYPos = 2;

    if (null != topNExclusive) {
      add(topNExclusive, cc.xy(1, nextYPos));
      nextYPos++;
      this.topNExclusive = topNExclusive;
      add(new HorizontalGradientLine(), cc.xy(1, nextYPos));
      nextYPos++;
    }

    if (null != topNCpuExclusive) {
      add(topNCpuExclusive, cc.xy(1, nextYPos));
      nextYPos++;
      this.topNCpuExclusive = topNCpuExclusive;
      nextYPos++;
    }

    if (null != topNSQL) {
      add(topNSQL, cc.xy(1, nextYPos));
      nextYPos++;
      this.topNSQL = topNSQL;
      add(new HorizontalGradientLine(), cc.xy(1, nextYPos));
      nextYPos++;
    }
  }

  public Icon getIcon() {
    return Icons.BARS;
  }

  public void setNavigationContext(NavigationContext context) {
  }

  public String getTooltip() {
    return resourceManager.getString(KEY_PREFIX + ".tool_tip");
  }

  public int getPriority() {
    // Priority 2, after the all-summaries panel's 1.
    return 2;
  }

  /**
   * Declared to throw IOException, but does nothing.
   */
  public void save() throws IOException {
  }

  public Target getTarget() {
    return Target.HOTSPOTS;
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
   * Disposes in the order exclusive, SQL, CPU, skipping any list that was not supplied.
   */
  public void dispose() {
    if (topNExclusive != null) {
      topNExclusive.dispose();
    }
    if (topNSQL != null) {
      topNSQL.dispose();
    }
    if (topNCpuExclusive != null) {
      topNCpuExclusive.dispose();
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
   * Returns false, matching export(), which always throws ExportException.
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
