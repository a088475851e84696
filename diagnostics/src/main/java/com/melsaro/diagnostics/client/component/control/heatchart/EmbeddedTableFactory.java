/*
 * Creates and caches embedded heat chart tables, at most one probe table and one hosts table per
 * probe group. initialize must run first: it records the shared control list and registers the
 * embedded tables already in it, sorting hosts tables from probe tables by type. getProbeTable and
 * getHostTable return the cached table for a probe group, or build a new one with its data handle,
 * properties, view and control. A new table is added to the shared control list and starts
 * listening to feature state. Calls made before initialize throw IllegalStateException.
 */
package com.melsaro.diagnostics.client.component.control.heatchart;

import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.component.control.AbstractComponentControl;
import com.melsaro.diagnostics.client.component.control.QueryingHostsFilter;
import com.melsaro.diagnostics.client.component.metricfilter.MetricFilter;
import com.melsaro.diagnostics.client.component.properties.EmbeddedTableProperties;
import com.melsaro.diagnostics.client.component.properties.HeatChartComponentProperties;
import com.melsaro.diagnostics.client.component.view.heatchart.EmbeddedTable;
import com.melsaro.diagnostics.client.datasource.DataHandleFactory;
import com.melsaro.diagnostics.client.datasource.SummaryDataHandle;
import com.melsaro.diagnostics.client.feature.state.HeatChartFeatureState;
import com.melsaro.diagnostics.client.solution.SolutionState;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.client.xml.XmlUtil;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.util.HashMap;
import java.util.List;

public class EmbeddedTableFactory {
  /**
   * getTable looks up any query type other than "probe" in the hosts map, but only "host" can
   * create a new hosts table.
   */
  private static final String PROBES_QUERY_TYPE = "probe";
  private static final String HOSTS_QUERY_TYPE = "host";

  /**
   * Keyed by probe group, so a second table registered for the same group replaces the first in
   * the map.
   */
  private final HashMap<ProbeGroupData, EmbeddedTableControl> hostTableMap = new HashMap<ProbeGroupData, EmbeddedTableControl>();
  private final HashMap<ProbeGroupData, EmbeddedTableControl> probeTableMap = new HashMap<ProbeGroupData, EmbeddedTableControl>();
  private IResourceManager resourceManager;
  private HeatChartComponentProperties parentProperties;
  private HeatChartFeatureState featureState;
  private SolutionState solutionState;
  private DataHandleFactory dataHandleFactory;
  private final ExternalEnvironment externalEnv;
  /**
   * The caller's list itself is kept, and getTable appends newly created tables to it.
   */
  private List<AbstractComponentControl> controls;
  /**
   * Guards addTableToMap and getTable, and only initialize sets it.
   */
  private boolean initialized;
  private final MetricFilter metricFilter;
  private final SummaryDataHandle parentHandle;
  private final XmlUtil xmlUtil;

  public EmbeddedTableFactory(ExternalEnvironment externalEnv, HeatChartFeatureState featureState, HeatChartComponentProperties componentProperties,
                              IResourceManager resourceManager, SolutionState solutionState,
                              SummaryDataHandle dataHandle, DataHandleFactory dataHandleFactory,
                              final MetricFilter metricFilter, XmlUtil xmlUtil) {
    this.externalEnv = externalEnv;
    this.featureState = featureState;
    this.parentProperties = componentProperties;
    this.resourceManager = resourceManager;
    this.solutionState = solutionState;
    this.parentHandle = dataHandle;
    this.dataHandleFactory = dataHandleFactory;
    this.metricFilter = metricFilter;
    this.xmlUtil = xmlUtil;
  }

  void initialize(List<AbstractComponentControl> controls) {
    // The flag is set before the loop because addTableToMap rejects tables while it is still
    // false.
    initialized = true;
    this.controls = controls;
    for (AbstractComponentControl control : controls) {
      if (control instanceof EmbeddedTableControl) {
        EmbeddedTableControl tableControl = (EmbeddedTableControl) control;
        // The subclass is checked first, since every hosts table is also an EmbeddedTableControl
        // and would otherwise land in the probe map.
        if (tableControl instanceof EmbeddedHostsTableControl) {
          addHostTable((EmbeddedHostsTableControl) tableControl);
        } else {
          addProbeTable(tableControl);
        }
      }
    }
  }

  void addProbeTable(EmbeddedTableControl control) {
    addTableToMap(control, probeTableMap);
  }

  void addHostTable(EmbeddedHostsTableControl control) {
    addTableToMap(control, hostTableMap);
  }

  /**
   * Rejects a null control, or one without a probe group, rather than storing it under a null key.
   */
  private void addTableToMap(EmbeddedTableControl control, HashMap<ProbeGroupData, EmbeddedTableControl> map) throws IllegalStateException {
    if (!initialized) {
      throw new IllegalStateException("The EmbeddedTableFactory must be initialized before it can have tables added to it");
    }
    if (control != null) {
      if (control.getProbeGroup() != null) {
        map.put(control.getProbeGroup(), control);
      } else {
        throw new IllegalStateException("The newly created EmbeddedTableControl does not have a probe group associated with it");
      }
    } else {
      throw new IllegalStateException("The EmbeddedTableControl was not created");
    }
  }

  private EmbeddedTableControl getTable(ProbeGroupData probeGroup, String queryType) {
    if (!initialized) {
      throw new IllegalStateException("The EmbeddedTableFactory must be initialized before tables can be produced by it");
    }
    EmbeddedTableControl control;
    // An unknown query type also looks in the hosts map; if nothing is found there, it reaches the
    // null return below.
    if (PROBES_QUERY_TYPE.equals(queryType)) {
      control = probeTableMap.get(probeGroup);
    } else {
      control = hostTableMap.get(probeGroup);
    }
    if (control == null) {
      SummaryDataHandle dataHandle;
      String columnKey;
      if (PROBES_QUERY_TYPE.equals(queryType)) {
        // Probe tables derive their data from the parent heat chart's handle, drilled down by the
        // query type named in the parent properties.
        String queryStr = parentProperties.getProperty("queryType");
        DataHandleFactory.DataHandleType parentQueryType = DataHandleFactory.DataHandleType.getCachedHandleType(queryStr);
        dataHandle = parentHandle.drillDownAndDerive(parentQueryType, null);
        columnKey = "probeColumns";
      } else if (HOSTS_QUERY_TYPE.equals(queryType)) {
        // Hosts tables instead start from a new root handle built from the current group-by and
        // granularity, so they do not depend on the parent handle.
        dataHandle = dataHandleFactory.createRootDataHandle(solutionState.getGroupBy(), featureState.getGranularity());
        columnKey = "hostColumns";
      } else {
        // An unknown query type creates nothing and returns null without touching the maps or the
        // control list.
        return null;
      }
      EmbeddedTableProperties properties = new EmbeddedTableProperties(parentProperties, queryType, columnKey);
      EmbeddedTable table = new EmbeddedTable(properties, resourceManager);
      if (PROBES_QUERY_TYPE.equals(queryType)) {
        control = new EmbeddedTableControl(properties, featureState, table, dataHandle, resourceManager,
                                           new NavigationContext(), externalEnv, probeGroup, metricFilter, xmlUtil);
        probeTableMap.put(probeGroup, control);
      } else {
        // The filter gets the parent handle and this probe group, while the table's own data comes
        // from the root handle created above.
        QueryingHostsFilter hostsFilter = new QueryingHostsFilter(dataHandleFactory, parentHandle, new NavigationContext(), featureState, probeGroup);
        control = new EmbeddedHostsTableControl(properties, featureState, table, dataHandle, resourceManager,
                                                new NavigationContext(), externalEnv, probeGroup,
                                                metricFilter, hostsFilter, xmlUtil);
        hostTableMap.put(probeGroup, (EmbeddedHostsTableControl) control);
      }
      // The new table is tracked with the other controls and then subscribed to feature state
      // changes, so it follows activation like the tables registered in initialize.
      controls.add(control);
      control.listenToFeatureState();
    }
    return control;
  }

  EmbeddedTableControl getProbeTable(ProbeGroupData probeGroup) {
    return getTable(probeGroup, PROBES_QUERY_TYPE);
  }

  EmbeddedHostsTableControl getHostTable(ProbeGroupData probeGroup) {
    // The cast holds because only EmbeddedHostsTableControl instances are stored in the hosts map,
    // both in addHostTable and in the creation branch of getTable.
    return (EmbeddedHostsTableControl) getTable(probeGroup, HOSTS_QUERY_TYPE);
  }
}
