/*
 * Controls one table embedded in the heat chart, bound to a single probe group and listing probes
 * by default. The probe group decides which selections the table handles, which group its data
 * handle is scoped to, and the XML it writes. When a row is selected, the listener first makes
 * this probe group the feature state's selected group and then passes the summary on. Subclasses
 * such as the hosts table override the resource key, the selection type and the data handle scope.
 */
package com.melsaro.diagnostics.client.component.control.heatchart;

import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.component.colormanager.ColorManager;
import com.melsaro.diagnostics.client.component.control.FilteredTableModel;
import com.melsaro.diagnostics.client.component.control.TableControl;
import com.melsaro.diagnostics.client.component.metricfilter.MetricFilter;
import com.melsaro.diagnostics.client.component.properties.EmbeddedTableProperties;
import com.melsaro.diagnostics.client.component.view.DiagnosticsView;
import com.melsaro.diagnostics.client.component.view.heatchart.EmbeddedTable;
import com.melsaro.diagnostics.client.datasource.SummaryDataHandle;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureSelection;
import com.melsaro.diagnostics.client.feature.state.HeatChartFeatureState;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.client.xml.XmlUtil;
import com.melsaro.diagnostics.common.data.graph.Summary;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.util.Set;

public class EmbeddedTableControl extends TableControl<EmbeddedTable, HeatChartFeatureState, EmbeddedTableProperties, FilteredTableModel> {
  public static final String PROBE_RESOURCE_KEY = "virtual_machines";

  /**
   * Fixed per table and used as the factory's map key, so it must be non-null for the table to be
   * registered there.
   */
  protected final ProbeGroupData probeGroup;
  private final XmlUtil xmlUtil;

  public EmbeddedTableControl(EmbeddedTableProperties componentProperties, HeatChartFeatureState featureState,
                              EmbeddedTable table, SummaryDataHandle dataHandle, IResourceManager resourceManager,
                              NavigationContext navContext, ExternalEnvironment externalEnv, ProbeGroupData probeGroup,
                              MetricFilter metricFilter, XmlUtil xmlUtil) {
    super(componentProperties, featureState, table, dataHandle, resourceManager, navContext, externalEnv, metricFilter);
    this.probeGroup = probeGroup;
    this.xmlUtil = xmlUtil;
  }

  /**
   * The base table scopes its data to its own probe group; the hosts subclass overrides this to
   * return null.
   */
  protected ProbeGroupData getProbeGroupForDataHandle() {
    return getProbeGroup();
  }

  public ProbeGroupData getProbeGroup() {
    return probeGroup;
  }

  /**
   * Serializes only the probe group, under the ControlNodeData name; the hosts subclass appends
   * its filter XML after this.
   */
  public String getCustomXML() {
    return xmlUtil.getObjectXML(probeGroup, "ControlNodeData");
  }

  @Override
  protected String getResourceKey() {
    return PROBE_RESOURCE_KEY;
  }

  protected FilteredTableModel buildTableModel(ColorManager.ColorMap colorMap) {
    Object[][] columns = buildTableColumns();
    return new FilteredTableModel(featureState, dataHandle, formatting, columns, columnList, colorMap);
  }

  @Override
  public boolean shouldHandleSelection(DiagnosticsFeatureSelection selection) {
    // The same test as the hosts table but for ProbeData keys: a null selection or key, or any
    // other last element, yields false, and a matching key is accepted only while this table's
    // probe group is selected.
    if ( (null != selection) && (null != selection.getUniqueKey()) && (selection.getUniqueKey().getLast() instanceof ProbeData)) {
      return probeGroup.equals(featureState.getSelectedProbeGroup());
    } else {
      return false;
    }
  }

  public void setDefaultSelection() {
    super.setDefaultSelection();
  }

  /**
   * EmbeddedNodes do not do any setup.
   */
  protected void setupInitialSelection(Set<Summary> summaries) {}

  @Override
  protected String getMetaName() {
    return "EmbeddedTable";
  }
  
  @Override
  public boolean isReadyToValidate() {
    // The table counts as ready only once its view shows at least one row, so an empty table is
    // never ready.
    return view.getRowCount() > 0;
  }

  protected class EmbeddedTableListener extends DiagnosticsTableListener {
    protected void summarySelected(Summary summary) {
      // Setting the probe group before the superclass handling means any later
      // shouldHandleSelection check already sees this table's group as the selected one.
      featureState.setSelectedProbeGroup(probeGroup);
      super.summarySelected(summary);
    }
  }

  public DiagnosticsView.Listener createViewListener() {
    return new EmbeddedTableListener();
  }

  public interface EmbeddedTableChangeListener {
    void tableChanged(int row);
  }

}
