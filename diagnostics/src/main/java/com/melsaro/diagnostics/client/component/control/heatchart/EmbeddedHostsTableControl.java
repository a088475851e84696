/*
 * Specializes the embedded table for hosts. It reports the "hosts" resource key, accepts
 * selections whose key ends in HostData, and attaches a QueryingHostsFilter to its table model.
 * The filter's lifecycle follows the feature state: activation registers a listener and activates
 * the filter, while deactivation or disposal removes the listener and disposes the filter. When
 * the filter reports a change, the table model is refiltered and the selection is reapplied. Its
 * custom XML is the parent's probe group XML followed by the filter's own XML.
 */
package com.melsaro.diagnostics.client.component.control.heatchart;

import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.component.colormanager.ColorManager;
import com.melsaro.diagnostics.client.component.control.FilteredTableModel;
import com.melsaro.diagnostics.client.component.control.QueryingHostsFilter;
import com.melsaro.diagnostics.client.component.control.TableControl;
import com.melsaro.diagnostics.client.component.metricfilter.MetricFilter;
import com.melsaro.diagnostics.client.component.properties.EmbeddedTableProperties;
import com.melsaro.diagnostics.client.component.view.heatchart.EmbeddedTable;
import com.melsaro.diagnostics.client.datasource.SummaryDataHandle;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureSelection;
import com.melsaro.diagnostics.client.feature.state.FeatureState;
import com.melsaro.diagnostics.client.feature.state.HeatChartFeatureState;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.client.xml.XmlUtil;
import com.melsaro.diagnostics.common.data.graph.node.HostData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

public class EmbeddedHostsTableControl extends EmbeddedTableControl {
  public static final String HOST_RESOURCE_KEY = "hosts";

  /**
   * Set once in the constructor from the filter passed in, then shared by the feature state
   * listener and getCustomXML.
   */
  private QueryingHostsFilter filter;
  /**
   * Null while no listener is registered, so ensureHasFilterListener and removeFilterListener keep
   * at most one listener on the filter at a time.
   */
  private QueryingHostsFilter.Listener filterListener;

  public EmbeddedHostsTableControl(EmbeddedTableProperties componentProperties, HeatChartFeatureState featureState,
                                   EmbeddedTable table, SummaryDataHandle dataHandle, IResourceManager resourceManager,
                                   NavigationContext navigationContext, ExternalEnvironment externalEnv, ProbeGroupData probeGroup,
                                   MetricFilter metricFilter, QueryingHostsFilter hostsFilter, XmlUtil xmlUtil) {
    super(componentProperties, featureState, table, dataHandle, resourceManager, navigationContext, externalEnv,
          probeGroup, metricFilter, xmlUtil);
    // The superclass constructor has already built tableModel through buildTableModel, so the
    // filter can be set on it here.
    filter = hostsFilter;
    tableModel.setFilter(filter);
  }

  /**
   * Builds the columns, then wraps the data handle in a FilteredTableModel; the hosts filter is
   * attached to it afterwards in the constructor.
   */
  protected FilteredTableModel buildTableModel(ColorManager.ColorMap colorMap) {
    Object[][] columns = buildTableColumns();
    return new FilteredTableModel(featureState, dataHandle, formatting, columns, columnList, colorMap);
  }

  @Override
  protected String getResourceKey() {
    return HOST_RESOURCE_KEY;
  }

  /**
   * Null parts are skipped, so the result is an empty string when both the parent XML and the
   * filter are absent.
   */
  public String getCustomXML() {
    StringBuffer xml = new StringBuffer();
    String buffer = super.getCustomXML();
    if(null != buffer) xml.append(buffer);
    if(null != filter) xml.append(filter.toXML());
    return xml.toString();
  }

  @Override
  protected ProbeGroupData getProbeGroupForDataHandle() {
    return null; // hosts are filtered across all probeGroups
  }

  @Override
  public boolean shouldHandleSelection(DiagnosticsFeatureSelection selection) {
    // A key qualifies only when its last element is a HostData, and then only while this table's
    // probe group is the one selected in the feature state; a null selection or key yields false.
    if ( (null != selection) && (null != selection.getUniqueKey()) && (selection.getUniqueKey().getLast() instanceof HostData)) {
      return probeGroup.equals(featureState.getSelectedProbeGroup());
    } else {
      return false;
    }
  }

  @Override
  public FeatureState.Listener createFeatureStateListener() {
    return new TableControl.DiagnosticsFeatureStateListener() {
      // The listener is removed before the filter is disposed, so the table stops reacting to
      // filter changes before the filter is torn down.
      public void disposed(FeatureState.Status oldStatus) {
        removeFilterListener();
        filter.disposeFilter();
        super.disposed(oldStatus);
      }
      public void activated(FeatureState.Status oldStatus) {
        // Superclass activation runs first, and the listener is registered before activateFilter
        // so a change raised by activation still reaches the table.
        super.activated(oldStatus);
        ensureHasFilterListener();
        filter.activateFilter();
      }
      public void deactivated(FeatureState.Status oldStatus) {
        removeFilterListener();
        filter.disposeFilter();
        super.deactivated(oldStatus);
      }
    };
  }

  @Override
  protected String getMetaName() {
    return "EmbeddedHostsTable";
  }

  /**
   * Idempotent: activating twice without a deactivation in between reuses the existing listener
   * instead of registering a duplicate.
   */
  private void ensureHasFilterListener() {
    if(filterListener == null) {
      filterListener = new QueryingHostsFilter.Listener() {
        public void filterChanged() {
          // The model is refiltered first so that setSelection works against the rows the filter
          // now admits.
          tableModel.refilterTableModel();
          setSelection();
        }
      };
      filter.addListener(filterListener);
    }
  }

  private void removeFilterListener() {
    if(filterListener != null) {
      filter.removeListener(filterListener);
      filterListener = null;
    }
  }
}
