/*
 * Top-N chart that listens to its data source and ranks the flattened record list on each model
 * change. It keeps the latest root list so that a clicked record can be opened as a profile
 * against it. The listener is registered from the constructor, and a click before the first change
 * passes a null root list.
 */
package com.melsaro.diagnostics.client.component.helpers;

import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.datasource.DataListener;
import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.client.solution.navigation.SolutionNavigator;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.RootList;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import javax.swing.JComponent;

public abstract class FlattenedTopNChart extends AggregateRecordTopNChart {

  private DataListener dataListener;
  private RootList probeData;

  public FlattenedTopNChart(final DataSource control, final ExternalEnvironment ext, final String leftSideLabel, final String rangeAxisLabel,
                            final JComponent rightSideLabel, final SolutionNavigator solutionNavigator, final IResourceManager resourceManager) {
    super(control, ext, leftSideLabel, rangeAxisLabel, rightSideLabel, solutionNavigator, resourceManager);
    addListener();
  }

  /**
   * Removes any listener this instance registered before adding a new one, so repeated calls leave
   * exactly one registered.
   */
  private void addListener() {
    if (dataListener != null) {
      control.removeListener(dataListener);
      dataListener = null;
    }

    dataListener = new DataListener.Adapter() {
      public void dataModelChanged(RootList probeData) {
        updateTopN(probeData.getFlatRecordList().iterator());
        FlattenedTopNChart.this.probeData = probeData;
      }
    };

    control.addListener(dataListener);
  }

  /**
   * The clicked object must be an IRecord; the cast throws otherwise.
   */
  protected void _chartMouseClicked(Object clicked) {
    IRecord r = (IRecord)clicked;
    solutionNavigator.openProfileForAggregate(r, probeData);
  }
}
