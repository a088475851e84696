/*
 * Ties one diagnostics feature's state object to its data handle, its views and its component
 * controls. The constructor syncs the zoom time range between the state and the data handle, seeds
 * the state from any data or navigation context, and attaches one shared listener to the controls
 * it holds. That listener turns control clicks into selection changes on the state before
 * forwarding them to feature listeners, and turns pan and zoom gestures into state and data-handle
 * time-range updates. A nested description object builds titles and descriptions from the target,
 * resource strings and the current selection. After dispose, most public methods throw
 * IllegalStateException, and testing methods check an expected state against the live state and
 * its table, chart and inspector controls on the Swing thread.
 */
package com.melsaro.diagnostics.client.feature;

import com.melsaro.diagnostics.client.component.control.AbstractComponentControl;
import com.melsaro.diagnostics.client.component.control.ChartControl;
import com.melsaro.diagnostics.client.component.control.InspectorControl;
import com.melsaro.diagnostics.client.component.control.TableControl;
import com.melsaro.diagnostics.client.component.typefilter.TypeFilterControl;
import com.melsaro.diagnostics.client.component.typefilter.TypeFilterView;
import com.melsaro.diagnostics.client.datasource.SummaryDataHandle;
import com.melsaro.diagnostics.client.datasource.builder.Filter;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.feature.title.DiagnosticsFeatureTitleTextBuilder;
import com.melsaro.diagnostics.client.feature.title.DiagnosticsFeatureTitleTooltipBuilder;
import com.melsaro.diagnostics.client.feature.title.FeatureTitleTextBuilder;
import com.melsaro.diagnostics.client.feature.title.FeatureTitleTooltipBuilder;
import com.melsaro.diagnostics.client.feature.title.SimpleFeatureTitleTextBuilder;
import com.melsaro.diagnostics.client.feature.title.SimpleFeatureTitleTooltipBuilder;
import com.melsaro.diagnostics.client.feature.view.AbstractFeatureView;
import com.melsaro.diagnostics.client.gui.swing.util.SwingEventListenable;
import com.melsaro.diagnostics.client.gui.swing.util.SwingRunnable;
import com.melsaro.diagnostics.client.gui.swing.util.SwingThreader;
import com.melsaro.diagnostics.client.reporting.FeatureExporter;
import com.melsaro.diagnostics.client.solution.formatting.TimeRangeFormatter;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.client.solution.navigation.ThresholdViolationContext;
import com.melsaro.diagnostics.client.testing.TestingMethod;
import com.melsaro.diagnostics.client.util.ClientStringUtil;
import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.TreeSummary;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.data.graph.query.EntityKeyHolder;
import com.melsaro.diagnostics.common.data.graph.query.MetaDataFlagsHolder;
import com.melsaro.diagnostics.common.data.graph.query.ThresholdViolationDetailsHolder;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.MutableBoolean;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import junit.framework.Assert;
import junit.framework.AssertionFailedError;

/**
 * The holder of the DiagnosticsFeatureState and a controller of the views and models.
 */
public class DiagnosticsFeature implements Feature {

  /**
   * Shared with the controls, views and description builders; its disposed flag is what
   * verifyNotDisposed checks, so it also acts as this feature's disposed flag.
   */
  private final DiagnosticsFeatureState featureState;
  /**
   * Not final because setUserName replaces it with a new Target carrying a user-chosen display
   * name.
   */
  private Target target;
  /**
   * A single listener instance is attached to every added control, so dispose can detach it from
   * each one with the same reference.
   */
  private final AbstractComponentControl.Listener controlListener;
  private final List<AbstractFeatureView> featureViews;
  private final FeatureExporter exporter;
  private final SummaryDataHandle dataHandle;
  private final List<AbstractComponentControl> controls;
  /**
   * Created last in the constructor; its input listener is the object that click and double-click
   * events are forwarded through.
   */
  private final SwingEventListenable<Feature.Listener> eventManager;
  private final IResourceManager resources;
  private final Description featureDescription;
  private final TimeRangeFormatter timeRangeFormatter;
  /**
   * Copied out of the Priority object at construction and changeable later through setPriority; it
   * is written as an attribute by toXML.
   */
  private int priority;

  /**
   * A data object holding the priority of a feature.
   */
  public static class Priority {
    /**
     * Immutable; the feature copies it into its own mutable priority field, so later changes never
     * touch this object.
     */
    private final int priority;

    /**
     * Constructor
     *
     * @param priority - the priority the feature should have.
     */
    public Priority(int priority) {
      this.priority = priority;
    }

    /**
     * Gets the priority.
     *
     * @return the priority
     */
    public int getPriority() {
      return priority;
    }
  }

  /**
   * Constructor
   *
   * @param navigationContext is the context data passed in by naigating from another feature
   */
  public DiagnosticsFeature(Target target, Priority priority, DiagnosticsFeatureState featureState, AbstractFeatureView[] featureViews,
      SummaryDataHandle dataHandle, AbstractComponentControl[] controls, FeatureDataContext featureDataContext,
      FeatureExporter exporter, IResourceManager resources, TimeRangeFormatter timeRangeFormatter,
      NavigationContext navigationContext) {
    // Target, state, resources and the formatter must be assigned before the description is
    // created below, because DiagnosticsFeatureDescription reads them in its constructor to pick
    // its title builders.
    this.target = target;
    this.priority = priority.getPriority();
    this.featureState = featureState;
    this.dataHandle = dataHandle;
    this.timeRangeFormatter = timeRangeFormatter;
    //  If the featureState already has a zoom time range, apply it to the data handle; otherwise take the range from the data handle.
    if (featureState.getZoomStart() > 0) {
      dataHandle.setStartTime(String.valueOf(featureState.getZoomStart()));
      dataHandle.setEndTime(String.valueOf(featureState.getZoomEnd()));
    } else if (dataHandle.getStartTime() != null) {
      featureState.setZoomStart(Long.parseLong(dataHandle.getStartTime()));
      featureState.setZoomEnd(Long.parseLong(dataHandle.getEndTime()));
    }
    this.exporter = exporter;
    this.resources = resources;
    this.featureDescription = new DiagnosticsFeatureDescription();
    //  Set up the feature data context if we have one.
    if (!featureDataContext.isEmpty()) {
      featureState.getFeatureDataContext().resetFromContext(featureDataContext);
    }
    // The views are copied into a list owned by this feature, so dispose clearing it leaves the
    // caller's array untouched.
    this.featureViews =  new ArrayList<AbstractFeatureView>();
    for (AbstractFeatureView featureView : featureViews) {
      this.featureViews.add(featureView);
    }
    // The listener must exist before addControls runs, since addControls attaches it to each
    // control.
    controlListener = createComponentListener();
    this.controls = new ArrayList<AbstractComponentControl>();
    addControls(Arrays.asList(controls));

    // Arriving from a threshold violation replaces the metric set with just the AVERAGE metric of
    // the selected metric; in that case the handle's granularity is not copied into the state.
    if (navigationContext instanceof ThresholdViolationContext) {
      ThresholdViolationContext thresholdContext = (ThresholdViolationContext) navigationContext;
      MetricData metricData = (MetricData) thresholdContext.getSelectedMetric();
      Metric metric = metricData.getMetric(Metric.Type.AVERAGE);
      Set newMetricSet = new HashSet();
      newMetricSet.add(metric);
      featureState.setMetrics(newMetricSet);
    } else if (dataHandle.getGranularity() != null) {
      featureState.setGranularity(dataHandle.getGranularity());
    }

    eventManager = new SwingEventListenable<Feature.Listener>(Feature.Listener.class, 0);
  }


  /**
   * Add controls to the feature's controls list and add listener to control to manage events 
   * @param controlsToAdd controls to add to list
   */
  private void addControls(List<AbstractComponentControl> controlsToAdd) {
    // Drops controls this feature already holds, which changes the passed list itself, so a
    // repeated control is not added to the list or given the listener a second time.
    controlsToAdd.removeAll(this.controls);
    if (!controlsToAdd.isEmpty()) {
      controls.addAll(controlsToAdd);
      for(AbstractComponentControl control : controlsToAdd) {
        control.addListener(controlListener);
      }
    }
  }

  /**
   * Creates the listener that reacts to component events passing events to feature listeners.
   *
   * @return the Listener
   */
  private AbstractComponentControl.Listener createComponentListener() {
    // Click handlers update the state's selection before notifying feature listeners, so listeners
    // reading the state see the new selection; pan and zoom callbacks delegate to the private
    // time-range methods.
    AbstractComponentControl.Listener listener =  new AbstractComponentControl.Listener() {
      public void controlDoubleClicked(Object selectedValue, MouseEvent mouseEvent) {

        // A double-click on anything other than a TreeSummary clears the selected tree summary
        // rather than keeping the previous one.
        if (selectedValue instanceof TreeSummary){
          TreeSummary treeSummary = (TreeSummary)selectedValue;
          featureState.setSelectedTreeSummary(treeSummary);
        } else {
          featureState.setSelectedTreeSummary(null);
        }
        Feature.Listener eventListener = eventManager.getInputListener();
        eventListener.featureDoubleClicked(selectedValue, DiagnosticsFeature.this, mouseEvent);
      }

      public void controlClicked(Object selectedValue, MouseEvent mouseEvent) {

        if (selectedValue instanceof TreeSummary) {
          final TreeSummary treeSummary = (TreeSummary) selectedValue;
          featureState.setSelectedTreeSummary(treeSummary);
        } else {
          // Values that carry both metadata flags and threshold violation details are selected
          // with the flag bits, the responsible metric key and the violation timestamp; other
          // entity holders are selected by key alone. Values that are neither TreeSummary nor
          // EntityKeyHolder leave the current selection unchanged and only clear the tree summary.
          if (selectedValue instanceof EntityKeyHolder) {
            EntityKey key = ((EntityKeyHolder)selectedValue).getEntityKey();
            if (selectedValue instanceof MetaDataFlagsHolder && selectedValue instanceof ThresholdViolationDetailsHolder) {
              long metaDataFlags = ((MetaDataFlagsHolder)selectedValue).getMetaDataFlagBits();
              Long timestamp = ((ThresholdViolationDetailsHolder)selectedValue).getViolationTimestamp();
              EntityKey responsibleMetric = ((ThresholdViolationDetailsHolder)selectedValue).getResponsibleMetricKey();
              featureState.setSelected(key, metaDataFlags, responsibleMetric, timestamp);
            } else {
              featureState.setSelected(key);
            }
          }
          featureState.setSelectedTreeSummary(null);
        }
        Feature.Listener eventListener = eventManager.getInputListener();
        eventListener.featureClicked(selectedValue, DiagnosticsFeature.this, mouseEvent);

      }

      public void controlPanned(long start, long end, ChartControl.Pan direction, IGranularityData targetGranularity) {
         DiagnosticsFeature.this.pan(start, end, direction, targetGranularity);
      }

      public void controlZoomed(long start, long end, boolean getData, IGranularityData targetZoomGranularity) {
        DiagnosticsFeature.this.zoom(start, end, getData, targetZoomGranularity);
      }

      public void controlZoomedOut(boolean getData) {
        DiagnosticsFeature.this.zoomOut(getData);
      }

      // Controls can announce further controls; these go through the same duplicate filtering and
      // listener attachment as the constructor's controls.
      public void controlsAdded(List<AbstractComponentControl> controls) {
        addControls(controls);
      }
    };
    return listener;
  }

  /**
   * Get the feature view of a given type.
   * @param type the view type  
   * @return the view
   */
  public AbstractFeatureView getFeatureView(FeatureViewType type) {
    // Returns the first view whose type is identical to the requested one, or null when none
    // matches.
    verifyNotDisposed();
    for (AbstractFeatureView view : featureViews) {
      if (type == view.getType()) {
        return view;
      }
    }
    return null;
  }

  /* (non-Javadoc)
   * @see com.melsaro.diagnostics.client.feature.Feature#getComponentsIterator()
   */
  public Iterator<AbstractComponentControl> getComponentsIterator() {
    verifyNotDisposed();
    return controls.iterator();
  }

  public void activate() {
    verifyNotDisposed();
    Loggers.USER_INTERFACE.debug("DiagnosticsFeature ACTIVATE: " + target);
    // A handle without a time range activates the state normally; one that already has a range
    // activates it in zoom mode.
    if (!dataHandle.hasTimeRange()) {
      featureState.activate();
    } else {
      featureState.activateZoom();
    }
  }
  public void deactivate() {
    verifyNotDisposed();
    // Deactivation is skipped when the state is not active, so calling this twice has no effect
    // the second time.
    if (featureState.isActive()) {
      featureState.deactivate();
    }
  }

  /**
   * Dispose. Calling dispose twice throws an IllegalStateException. This will call dispose on
   * the featureState and clear the controls, views and listeners.
   */
  public void dispose() {
    // This check runs before anything is released, so a second call throws before touching the
    // controls or listeners again.
    if (featureState.isDisposed()) {
      Loggers.USER_INTERFACE.warning("DiagnosticsFeature DISPOSED when already disposed: " + target);

      throw new IllegalStateException("Attempting to use " + target + " after it's been disposed!");
    }
    // Disposing the state first makes every later verifyNotDisposed call throw, including calls
    // made by controls reacting to their listener being removed.
    featureState.dispose();
    for (AbstractComponentControl control : controls) {
      control.removeListener(controlListener);
    }
    this.controls.clear();

    this.featureViews.clear();
    this.eventManager.clearAllListeners();
  }

  /**
   * Pan time range for Feature.
   *
   */
  private void pan(long start, long end, ChartControl.Pan direction, IGranularityData targetGranularity) {
    verifyNotDisposed();
    Loggers.USER_INTERFACE.debug("DiagnosticsFeature PAN: " + target);
    // Unlike zoom, a pan always rewrites the handle's start and end, so the next data request uses
    // the panned range.
    featureState.setPan(start, end, direction, targetGranularity);
    this.dataHandle.setStartTime(String.valueOf(start));
    this.dataHandle.setEndTime(String.valueOf(end));
  }

  /**
   * Zoom time range for Feature.
   *
   */
  private void zoom(long start, long end, boolean getData, IGranularityData zoomGranularity) {
    verifyNotDisposed();
    Loggers.USER_INTERFACE.debug("DiagnosticsFeature ZOOM: " + target);
    featureState.setZoom(start, end,  getData, zoomGranularity);
    // When getData is false only the state records the zoom; the handle keeps its old range and no
    // new data range is requested through it.
    if (getData) {
      this.dataHandle.setStartTime(String.valueOf(start));
      this.dataHandle.setEndTime(String.valueOf(end));
    }
  }

  private void zoomOut(boolean getData) {
    verifyNotDisposed();
    Loggers.USER_INTERFACE.debug("DiagnosticsFeature ZOOM OUT: " + target);
    // The handle's time range is not changed here; only the state is told to zoom out.
    featureState.zoomOut(getData);
  }


  /* (non-Javadoc)
   * @see com.melsaro.diagnostics.client.feature.Feature#getTarget()
   */
  public Target getTarget() {
    verifyNotDisposed();
    return this.target;
  }

  /* (non-Javadoc)
   * @see com.melsaro.diagnostics.client.feature.Feature#getDescription()
   */
  public Description getDescription() {
    // Has no disposed check, unlike most accessors, so the description object can still be fetched
    // after dispose, although most of its methods then throw.
    return this.featureDescription;
  }

  public SummaryDataHandle getDataHandle() {
    verifyNotDisposed();
    return dataHandle;
  }


  /**
   * @return the DiagnosticsFeatureState for this DiagnosticsFeature 
   */
  public DiagnosticsFeatureState getFeatureState() {
    // Has no disposed check, so testing code and callers can still read the state after dispose.
    return this.featureState;
  }


  public String toXML(){
    verifyNotDisposed();
    // Builds a Feature element with name, id and priority attributes, then an optional
    // user-defined name, the handle's query, the state's own XML, and one Controls and one Views
    // section in list order.
    StringBuffer xml = new StringBuffer("<Feature name=\"");
    xml.append(DiagnosticsFeature.class.getSimpleName());
    String id = getTarget().getName();
    xml.append("\" id=\"");
    xml.append(id);
    xml.append("\" priority=\"");
    xml.append(this.priority);
    xml.append("\">\n");

    String displayName = getTarget().getDisplayName();
  //  If displayName is different from id, then add a user defined name section to the xml.
    if (!displayName.equals(id)) {
      xml.append("\t<userDefinedName>\n");
      xml.append("\t\t<![CDATA[").append(displayName).append("]]>\n");
      xml.append("\t</userDefinedName>\n");
    }

    xml.append("\t<DataHandle>\n\t\t");
    xml.append(getDataHandle().getXMLSafeQuery());
    xml.append("\n\t</DataHandle>\n");
    xml.append(getFeatureState().toXML());
    xml.append("\t<Controls>\n");
    for (AbstractComponentControl control : controls) {
      xml.append(control.toXML());
      xml.append("\n");
    }
    xml.append("\t</Controls>\n");
    xml.append("\t<Views>\n");
    for (AbstractFeatureView view : featureViews) {
      xml.append(view.toXML());
      xml.append("\n");
    }
    xml.append("\t</Views>\n");
    xml.append("</Feature>\n\n");

    return xml.toString();
  }

  /**
   * Is this Feature is exportable.
   *
   * @return true if exportable, false otherwise.
   */
  public boolean isExportable() {
    verifyNotDisposed();
    // Heat charts, the metadata management screen and the alert events screen are the three
    // targets reported as not exportable.
    return  !target.equals(Target.HEAT_CHART)
        && !target.equals(Target.METADATA_MANAGEMENT_SCREEN)
        && !target.equals(Target.ALERT_EVENTS_SCREEN);
  }

  /**
   * Export feature.
   *
   * @throws ExportException
   */
  public void export() throws ExportException {
    verifyNotDisposed();
    exporter.saveToHtml(this);
  }

  public int getPriority() {
    return this.priority;
  }

  public void setPriority(int newPriority) {
    this.priority = newPriority;
  }

  public void viewAdded() {
    // Each control is asked to start listening to the feature state whenever a view is added;
    // there is no disposed check here.
    for (AbstractComponentControl control : controls) {
      control.listenToFeatureState();
    }

  }

  /**
   * Adds a listener that can be notified of interesting changes in this model.
   *
   * @param listner is the listener to add
   */
  public void addListener(Feature.Listener listner) {
    verifyNotDisposed();
    eventManager.addListener(listner);
  }

  /**
   * Removes a listener that can be notified of interesting changes in this feature.
   *
   * @param listener is the listener to remove
   * @return true if the listner existed
   */
  public boolean removeListener(Feature.Listener listener) {
    // No disposed check, so listeners can still be removed after dispose, when the event manager
    // has already cleared them all.
    return eventManager.removeListener(listener);
  }

  /**
   * Provides titles and descriptions for this feature, reading the outer feature's target, state,
   * controls and resources at call time.
   */
  private class DiagnosticsFeatureDescription implements Feature.Description {
    private final FeatureTitleTextBuilder titleTextBuilder;
    private final FeatureTitleTooltipBuilder titleToolTipBuilder;

    public DiagnosticsFeatureDescription() {
      // The builder pair is chosen once from the target at construction; a later setUserName
      // replaces the target but keeps these builders.
      if (target.equals(Target.METADATA_MANAGEMENT_SCREEN) || target.equals(Target.ALERT_EVENTS_SCREEN)) {
        titleTextBuilder = new SimpleFeatureTitleTextBuilder(DiagnosticsFeature.this, featureState, resources, timeRangeFormatter);
        titleToolTipBuilder = new SimpleFeatureTitleTooltipBuilder(DiagnosticsFeature.this, featureState, resources, timeRangeFormatter);
      } else {
        titleTextBuilder = new DiagnosticsFeatureTitleTextBuilder(DiagnosticsFeature.this, featureState, resources, timeRangeFormatter);
        titleToolTipBuilder = new DiagnosticsFeatureTitleTooltipBuilder(DiagnosticsFeature.this, featureState, resources, timeRangeFormatter);
      }
    }

    public String getShortTitle() {
      verifyNotDisposed();
      String id = target.getName();
      String displayName = target.getDisplayName();
      //  If displayName is different from id, use that name instead.
      if (!displayName.equals(id)) {
        return displayName;
      }

      // The title comes from the resource key formed from the target name plus ".title". Only the
      // first TypeFilterControl is consulted, because of the break below, even when it has no
      // active type filter.
      String title = resources.getString(id + ".title");
      for (AbstractComponentControl control : controls) {
        if (control instanceof TypeFilterControl) {
          TypeFilterControl typeFilterControl = (TypeFilterControl)control;
          Filter typeFilter = typeFilterControl.getTypeFilter(featureState.getFilters());
          if (typeFilter != null) {
            TypeFilterView typeView = ((TypeFilterView)typeFilterControl.getView());
            // When the filter's attribute value maps to a named choice, the title is rebuilt from
            // the "feature_title_with_type" resource with the type name and base title as its two
            // arguments; otherwise the base title stays.
            String type = typeView.lookupNameForChoice(typeFilter.getAttribute().getValue());
            if (null != type){
              title = resources.getFormattedString("feature_title_with_type", new String[] { type, title });
            }
          }
          break;
        }
      }

      return title;
    }

    public String getLongTitle() {
      // Unlike getShortTitle this has no disposed check; a user-defined display name still takes
      // priority over the builder's text.
      String id = target.getName();
      String displayName = target.getDisplayName();
      //  If displayName is different from id, use that name instead.
      if (!displayName.equals(id)) {
        return displayName;
      }

      return titleTextBuilder.buildText();
    }

    public String getTitleToolTip() {
      return titleToolTipBuilder.buildTooltip();
    }

    public String getLongDescription() {
      return getDescription(false);
    }

    public String getContextDescription() {
      return getDescription(true);
    }

    public String getContextToolTip() {
      verifyNotDisposed();
      return featureState.getSelectedName(true);
    }

    /**
     * Appends the selected name in parentheses when it is not blank; for example a short title
     * "Chart" and selection "server1" give "Chart (server1)". The flag picks between the display
     * name and the other form of the selected name.
     */
    private String getDescription(boolean getDisplayName) {
      verifyNotDisposed();
      String description = getShortTitle();
      if (null != featureState) {
        String context = featureState.getSelectedName(getDisplayName);
        if (null != context && context.trim().length() > 0) {
          description += " (";
          description += context;
          description += ")";
        }
      }
      return description;
    }

    public void setUserName(String userName) {
      // Keeps the name and icon and sets only the display name; once it differs from the name, the
      // short and long titles and toXML use it.
      target = new Target(target.getName(), target.getIcon(), userName);
    }
  }



  /**
   * Checks that the feature has not been disposed.
   * @throws IllegalStateException If the feature has been disposed.
   */
  private void verifyNotDisposed() {
    // Relies on the state's disposed flag, so this feature is treated as disposed exactly when its
    // state is.
    if (featureState.isDisposed()) {
      throw new IllegalStateException("Attempting to use " + target + " after it's been disposed!");
    }
  }

  /**
   * Confirms that the specified state matches the actual state of the feature and all of its controls.
   *
   * @param expectedState The expected state.
   */
  @TestingMethod
  public void verifyState(DiagnosticsFeatureState expectedState) {
    DiagnosticsFeatureState actualState = getFeatureState();

    // Each property is compared only when the expected state sets it; null fields in the expected
    // state are not checked.
    if (null!=expectedState.getTarget()) {
      Assert.assertEquals(expectedState.getTarget(), actualState.getTarget());
    }
    if (null!=expectedState.getGraphTopN()) { 
      Assert.assertEquals(expectedState.getGraphTopN(), actualState.getGraphTopN());

    }
    if (null!=expectedState.getGranularity()) {
      final String timeRangeError =
          "Expected to be at " + ClientStringUtil.toGranularityString(expectedState.getGranularity())
              + " ; Actually at: " + ClientStringUtil.toGranularityString(actualState.getGranularity());

      // Granularities are compared by unit count and unit only, with == rather than equals.
      Assert.assertTrue(timeRangeError, expectedState.getGranularity().getNumUnits() == actualState.getGranularity().getNumUnits());
      Assert.assertTrue(timeRangeError, expectedState.getGranularity().getUnit() == actualState.getGranularity().getUnit());
    }
    if (null!=expectedState.getMetrics()) {
      Set expectedMetrics = expectedState.getMetrics();
      Set actualMetrics = actualState.getMetrics();
      // Metric sets are compared by size only; on a mismatch the error lists every expected and
      // actual metric, but sets of equal size with different metrics pass.
      if ( expectedMetrics.size() != actualMetrics.size() ) {
          StringBuffer message = new StringBuffer("Expected to be viewing " + expectedMetrics.size() + " metrics. Actually viewing: " + actualMetrics.size());
          message.append("Expected metrics: ");
          for (Iterator iterator = expectedMetrics.iterator(); iterator.hasNext();) {
            Metric metric = (Metric) iterator.next();
            message.append("  ");
            message.append(metric);
            message.append("\n");
        }
        message.append("Actual metrics: ");
        for (Iterator iterator = actualMetrics.iterator(); iterator.hasNext();) {
          Metric metric = (Metric) iterator.next();
          message.append("  ");
          message.append(metric);
          message.append("\n");
        }

        throw new AssertionFailedError(message.toString());
      }

    }
    if (null!=expectedState.getSortingMetric()) {
      Assert.assertEquals(new StringBuffer("Expected to be sorted by " ).append(expectedState.getSortingMetric())
          .append( " . Instead, metric is: ").append(actualState.getSortingMetric()).toString(),
          expectedState.getSortingMetric(), actualState.getSortingMetric());
    }
    if (null!=expectedState.getProbeGroup()) {
      // Probe groups are matched by display name, so two different groups with the same display
      // name pass.
      Assert.assertEquals(expectedState.getProbeGroup().getDisplayName(), actualState.getProbeGroup().getDisplayName());
    }
    if (null!=expectedState.getSelected()) {
      Assert.assertEquals(expectedState.getSelected(), actualState.getSelected());
    }
    
    if (null!=expectedState.getSelectedTreeSummary()) {
      Assert.assertEquals(expectedState.getSelectedTreeSummary(), actualState.getSelectedTreeSummary());
    }
    
    // Control checks run after the state checks, so a state mismatch fails first; a control type
    // the feature lacks is skipped.
    verifyControl(TableControl.class, expectedState, actualState);
    verifyControl(ChartControl.class, expectedState, actualState);
    verifyControl(InspectorControl.class, expectedState, actualState);   
  }

  @TestingMethod
  public <T extends AbstractComponentControl> T findControl(Class<T> controlClass) {
    List<T> controlList = findControls(controlClass);

    // Returns the first matching control in the order the controls were added, or null when none
    // matches.
    if (controlList.size() > 0) {
      return controlList.get(0);
    }
    else {
      return (T) null;
    }
  }

  @TestingMethod
  public <T extends AbstractComponentControl> List<T> findControls(Class<T> controlClass) {
    List<T> controlList = new ArrayList<T>();

    for (AbstractComponentControl curControl : controls) {
      // isInstance also matches subclasses of the requested control class.
      if (controlClass.isInstance(curControl)) {
        controlList.add((T) curControl);
      }
    } 
    
    return controlList;
  }
  
  /**
   * Verify the state of a control.
   * @param controlType The type of the control to verify.
   * @param expectedState The expected state.
   */
  @TestingMethod
  private <CONTROL_TYPE extends AbstractComponentControl> void verifyControl(Class<CONTROL_TYPE> controlType, final DiagnosticsFeatureState expectedState, final DiagnosticsFeatureState actualState) {
    // The flag and error list are shared between the Swing thread, which runs the validation, and
    // the calling thread, which waits for it and rethrows.
    final MutableBoolean validationDone = new MutableBoolean(false);
    final List<AssertionFailedError> exceptions = new ArrayList<AssertionFailedError>();
    final CONTROL_TYPE control = findControl(controlType);

    /*
     * If the feature has no control of this type, there is nothing to verify.
     */
    if (null==control) {
      return;
    }
    
    SwingRunnable runnable = new SwingRunnable() {
      protected void doSwingWork() {
        // While the control is not ready, the runnable reschedules itself on a timer every 500 ms
        // and returns, so callInSwingThreadAndWait can return before validation has happened.
        if (!control.isReadyToValidate()) {
          // Wait 500 ms and call ourselves again.
          SwingThreader.callWhenTimerExpires(this, 500);
          return;
        }
        try {
          control.validate(expectedState, actualState);
        } catch (AssertionFailedError e) {
          exceptions.add(e);
        }
        finally {
          // Setting the flag in finally means the waiting thread is released even when validation
          // throws something other than AssertionFailedError.
          synchronized (validationDone) {
            validationDone.setValue(true);
            validationDone.notifyAll();
          }
        }
      }
    };

    try {
      SwingThreader.callInSwingThreadAndWait(runnable);
      
      synchronized (validationDone) {
        // Checking the flag under the same lock before waiting avoids blocking forever when
        // validation already finished inside callInSwingThreadAndWait.
        if (!validationDone.booleanValue()) {
          validationDone.wait();
        }
      }    
    } catch (Exception e) {
      // Any failure in dispatching or waiting is reported as an assertion failure carrying the
      // original message.
      throw new AssertionFailedError(e.getMessage());
    }

    // Failures caught on the Swing thread are rethrown here on the calling thread; only the first
    // one is thrown.
    if (!exceptions.isEmpty()) {
      throw exceptions.get(0);
    }    
  }


}
