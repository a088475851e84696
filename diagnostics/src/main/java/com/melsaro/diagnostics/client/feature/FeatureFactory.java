package com.melsaro.diagnostics.client.feature;

import com.melsaro.diagnostics.client.application.navigation.ApplicationNavigator;
import com.melsaro.diagnostics.client.component.control.AbstractComponentControl;
import com.melsaro.diagnostics.client.component.control.DiagnosticsFilter;
import com.melsaro.diagnostics.client.component.properties.ComponentProperties;
import com.melsaro.diagnostics.client.component.view.DiagnosticsView;
import com.melsaro.diagnostics.client.datasource.SummaryDataHandle;
import com.melsaro.diagnostics.client.feature.error.ErrorManager;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.feature.view.AbstractFeatureView;
import com.melsaro.diagnostics.client.solution.Solution;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.client.solution.SolutionState;
import com.melsaro.diagnostics.client.solution.navigation.BACNavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.client.xml.ConfigReader;
import com.melsaro.diagnostics.client.xml.XmlUtil;
import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.node.HostData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.TypeSafePicoContainer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import mercury.picocontainer.PicoException;

import org.w3c.dom.Element;

/**
 * Responsible for constructing features defined by XML
 * configuration input.
 */
public class FeatureFactory implements SolutionElement {

  /////////////////
  // Variables //
  /////////////////

  // PicoContainer Solution instance.
  private final Solution solution;
  private final SolutionState solutionState;
  private final FeatureDataHandleFactory dataHandleFactory;
  private final XmlUtil xmlUtil;
  private final ErrorManager errorManager;

  /////////////////
  // Constructs //
  /////////////////

  /**
   * Constructs a new feature factory with the provided feature data handle factory.
   * @param appNavigator the application level PicoContainer to be used to access the
   *  Solution instance.
   * @param dataHandleFactory the factory to use for creating data handles.
   * @param errorManager the {@link ErrorManager} to register against created
   *  datahandles.
   */
  public FeatureFactory(ApplicationNavigator appNavigator, SolutionState solutionState,
                        FeatureDataHandleFactory dataHandleFactory, XmlUtil xmlUtil,
                        ErrorManager errorManager) {
    this.solution = appNavigator.getDefaultSolution();
    this.solutionState = solutionState;
    this.dataHandleFactory = dataHandleFactory;
    this.xmlUtil = xmlUtil;
    this.errorManager = errorManager;
  }

  /////////////////////////
  // Public API Methods //
  /////////////////////////

  /**
   * Constructs and returns a new feature instance for the target identified in the
   * provided feature definition.
   * @param featureRoot the root element containing the feature definition for a
   *  specific feature target.
   * @param parentFeature the parent feature of the feature being created. This may
   *  be null at the top level.
   * @param context the navigation context to be preserved for the feature and its
   *  default view.
   * @return a new feature instance defined in the provided feature definition.
   */
  public Feature getFeature(Element featureRoot, Feature parentFeature,
                            NavigationContext context) {
    ConfigReader reader = new ConfigReader(xmlUtil, featureRoot);
    String targetId = featureRoot.getAttribute("id");
    String targetName = reader.getCDataOrAttributeValueForElement(
        featureRoot, "userDefinedName", "userDefinedName");
    Target target;
    // A missing or blank user-defined name falls back to the id-only Target, so whitespace-only
    // names are never used as display names.
    if ((null == targetName) || (0 == targetName.trim().length())) {
      target = new Target(targetId);
    } else {
      target = new Target(targetId, targetName);
    }

    return createFeature(reader, target, parentFeature, context);
  }

  /**
   * Constructs and returns a new feature instance for the specified target identified
   * in the provided feature service definition.
   * @param featureDefinition the xml formatted text file describing the available
   *  targets and all of the configuration options for the features created against
   *  the targets.
   * @param featureTarget the feature target to retrieve and construct the feature
   *  definition for. Note: this method does not check to determine if the feature
   *  definition actually represents the target specified. I.e. a given feature
   *  definition may support a number of targets and the target returned here will be
   *  built using the SAME feature definition as all other targets will, but may (and
   *  probably will) have significantly differing data sources and field definitions/
   *  data views.
   * @param parentFeature the parent feature of the feature being created. This may
   *  be null at the top level.
   * @param context the navigation context to be preserved for the feature and its
   *  default view.
   * @return a new feature instance for the specified target.
   */
  public Feature getFeature(String featureDefinition, Target featureTarget,
                            Feature parentFeature, NavigationContext context) {
    ConfigReader reader = new ConfigReader(xmlUtil, featureDefinition);
    // No check is made that the returned element actually describes featureTarget; every target
    // sharing this definition is built from the same element.
    Element featureRoot = reader.getFeatureForTarget(featureTarget.getName());
    return getFeature(featureRoot, parentFeature, context);
  }

  //////////////////
  // Internals //
  //////////////////

  /**
   * Builds and returns a new feature instance for the provided target based on the
   * feature definition accessed through the config reader.
   * @param reader the config reader type object to use to retrieve configuration
   *  parameters to be used in feature construction.
   * @param target the target which is being built.
   * @param parentFeature the parent feature, if any, for the created feature. This
   *  may be null at the top level.
   * @param context the navigation context which reveived the target.
   * @return a new feature instance based on the target and feature definition, or
   *  null if the feature could not be constructed.
   */
  private Feature createFeature(ConfigReader reader, Target target,
                                Feature parentFeature, NavigationContext context) {
    Feature feature;

    // Create a separate pico container for each feature so that lookups and
    // component registration are completely independent among features created
    // using the same solution
    TypeSafePicoContainer featureContainer = new TypeSafePicoContainer(solution);
    HashMap controlIdToControlContainerMap = new HashMap();

    // construct the feature
    try {
      // register the current target
      featureContainer.registerComponentInstance(Target.class, target);
      // Priority is read per target name and wrapped so the feature class can receive it by
      // constructor injection.
      int priority = reader.getFeaturePriority(target.getName());
      featureContainer.registerComponentInstance(DiagnosticsFeature.Priority.class,
                                                 new DiagnosticsFeature.Priority(priority));

      // A null context is replaced here so that the container, the data handle factory and the
      // data context all see the same non-null instance.
      if (null == context) {
        context = new NavigationContext();
      }
      featureContainer.registerComponentInstance(NavigationContext.class, context);

      // now construct the data handles for the feature
      SummaryDataHandle dataHandle =
          dataHandleFactory.createFeatureDataHandle(reader, parentFeature, target, context);
      // The data handle must be registered before the state, controls and views are built, because
      // any of them may declare it as a constructor dependency.
      featureContainer.registerComponentInstance(SummaryDataHandle.class, dataHandle);

      // construct and register the feature state object
      createFeatureState(reader, target, featureContainer);

      // construct and register the feature data context object
      createFeatureDataContext(parentFeature, context, featureContainer);

      // first create the controls and register them so they can be shared among views
      createControlsForTarget(reader, target.getName(), controlIdToControlContainerMap,
                              featureContainer);

      // now construct the views based on the controls
      registerViewsForFeature(reader, target.getName(), featureContainer,
                              controlIdToControlContainerMap);

      // register each of the controls in the top level feature pico container and
      // dispose of their control containers
      registerControls(controlIdToControlContainerMap, featureContainer);

      // register the feature class that this target represents
      String featureMetaName = reader.getFeatureMetaNameForTarget(target.getName());
      // Meta names are resolved as aliases first and only then tried as fully qualified class
      // names; a ClassNotFoundException from the fallback is caught below and yields a null
      // feature.
      Class featureClass = xmlUtil.lookupAlias(featureMetaName);
      if (null == featureClass) {
        Loggers.USER_INTERFACE.warning("Unable to locate the feature class "
          + "corresponding to the meta name: " + featureMetaName
          + " for " + target
          + ". Attempting to use that name as the class name...");
        featureClass = Class.forName(featureMetaName);
      }
      // Registered as an implementation rather than an instance, so the feature is only
      // constructed when the container resolves Feature.class, after every dependency above is in
      // place.
      featureContainer.registerComponentImplementation(Feature.class, featureClass);

      // start the feature container to construct the feature, then stop and
      // dispose of the container once the feature instance has been retrieved
      featureContainer.start();
      // Stop and dispose are reached only on success; if any step throws, the container is left as
      // is and the feature is reported as null.
      feature = (Feature) featureContainer.getComponentInstance(Feature.class);
      featureContainer.stop();
      featureContainer.dispose();
    } catch (Exception e) {
      // Every failure, including the IllegalStateException and PicoException thrown by the
      // helpers, collapses into a null return, so callers must handle null.
      feature = null;
      Loggers.USER_INTERFACE.severe("Unable to create feature for target: "
          + target + " name: " + target.getName(), e);
    }

    return feature;
  }

  /**
   * Constructs and registers the DiagnosticsFeatureState instance for the feature
   * being constructed for the provided target.
   * @param reader the ConfigReader to be used to access xml entries describing
   *  the feature state.
   * @param target the target identifying the feature state object to be constructed.
   * @param featureContainer the feature container to be used to register the
   *  newly constructed feature state instance.
   */
  private void createFeatureState(ConfigReader reader, Target target,
                                  TypeSafePicoContainer featureContainer) {
    Element stateElem = reader.getFeatureStateRootElement(target.getName());
    DiagnosticsFeatureState state = DiagnosticsFeatureState.fromXML(xmlUtil,
                                                                    stateElem);
    if (null != state) {
      // A state parsed from XML without a target is discarded and treated as if no state existed,
      // so a fresh instance is created from the meta name instead.
      if (null == state.getTarget()) {
        state = null;
      } else {
        // child state may be derived from parent state...get the solution state
        state.init(
            solution.getComponentInstance(SolutionState.class),
            xmlUtil, errorManager);
        // Only a parsed state with a target is registered as an instance; it is initialised
        // against the solution's state before registration.
        featureContainer.registerComponentInstance(DiagnosticsFeatureState.class,
            state);
      }
    }

    // Reached both when the XML held no state and when the parsed state lacked a target; exactly
    // one DiagnosticsFeatureState registration is made on either path.
    if (null == state) {
      // no state exists so register the state class to have a new one created
      // make sure the proper state class is being registered
      String stateClassName = reader.getFeatureStateMetaName(target.getName());
      Class stateClass = xmlUtil.lookupAlias(stateClassName);
      if (null == stateClass) {
        Loggers.USER_INTERFACE.warning(
          "Unable to find feature state class with alias: " + stateClassName
          + ". Trying to use that as the feature state class name...");
        try {
          stateClass = Class.forName(stateClassName);
        } catch (ClassNotFoundException e) {
          // A missing state class aborts the whole feature, since createFeature catches this and
          // returns null.
          throw new IllegalStateException("Unable to find class for feature "
              + "state: '" + stateClassName + "' for target: "
              + target.getName());
        }
      }
      featureContainer.registerComponentImplementation(
          DiagnosticsFeatureState.class, stateClass);
    } // null == state
  }

  /**
   * Creates and registers a feature data context instance to handle data context
   * for the feature.
   * @param parentFeature the parent feature for the current feature (if any).
   * @param navContext the navigation context for the feature.
   * @param featureContainer the feature container to use to register the newly
   *  created feature data context instance.
   */
  private void createFeatureDataContext(Feature parentFeature,
                                        NavigationContext navContext,
                                        TypeSafePicoContainer featureContainer) {
    FeatureDataContext featureDataContext = null;
    // The instanceof check also rejects a null feature state, so the cast below cannot fail.
    if ((parentFeature != null) &&
        (parentFeature.getFeatureState() instanceof DiagnosticsFeatureState)) {

      DiagnosticsFeatureState parentFeatureState =
          (DiagnosticsFeatureState) parentFeature.getFeatureState();

      // Only propagate the data context from the parent feature when the parent
      // feature has selected data with a unique key.
      if (null != parentFeatureState.getSelected()) {
        EntityKey uniqueKey = parentFeatureState.getSelected().getUniqueKey();
        if (null != uniqueKey) {
          // The child inherits the parent's selection only when it has a unique key; otherwise it
          // starts with an empty context.
          featureDataContext = new FeatureDataContext(new LinkedList<INodeData>(uniqueKey.getNodeDataPath()));
        }
      }
    }
    if (null == featureDataContext) {
      featureDataContext = new FeatureDataContext();
    }

    // For BAC navigationContexts, add a probe node
    if (navContext instanceof BACNavigationContext) {
      BACNavigationContext navBAC = (BACNavigationContext) navContext;
      // A BAC context without a probe name adds nothing, leaving the context as built above.
      String probeName = navBAC.getProbeName();
      if (probeName != null) {
        // The probe is added with a null second argument and an empty HostData, so it carries only
        // the probe name.
        featureDataContext.addContext(new ProbeData(probeName, null, new HostData()));
      }
    }

    // And register the data context
    featureContainer.registerComponentInstance(FeatureDataContext.class,
                                               featureDataContext);
  }

  /**
   * Registers all of the view implementations objects for the specified feature.
   * @param reader the ConfigReader to be used to access xml entries describing the
   *  views for the feature being created.
   * @param configKey the target for the feature being created.
   * @param featureContainer the feature container to be used to register the newly
   *  created view instances.
   * @param controlIdToControlContainerMap the control ID to control container/
   *  subcontainer mapping. Each of the views may include one or more references to
   *  shared controls. Using control IDs, these control instances are retrieved from
   *  a mapping in order to register the controls against views instead of letting
   *  the view create its own controls, as controls are shared entities. Each of the
   *  constructed control instances is provided in its own isolated pico container,
   *  kept in this map of control ID to PicoContainer.
   */
  private void registerViewsForFeature(ConfigReader reader, String configKey,
                                       TypeSafePicoContainer featureContainer,
                                       HashMap controlIdToControlContainerMap) {
    String[] availableViewTypes = reader.getAvailableViewTypesForFeature(configKey);

    // Each view type gets its own registration keyed by its type name; a failure in any one view
    // propagates and aborts the feature.
    for (int i = 0; i < availableViewTypes.length; i++) {
      registerViewForFeature(reader, configKey, availableViewTypes[i],
                             featureContainer, controlIdToControlContainerMap);
    }
  }

  /**
   * Registers the specific view for the feature target and view type name.
   * @param reader the ConfigReader to be used to access the xml entries for the
   *  view.
   * @param target the feature target.
   * @param viewTypeName the string identifier of the view type to be registered.
   * @param featureContainer the feature container to be used to register the view.
   * @param controlIdToControlContainerMap the mapping between control ID and
   *  control container. For more information, see the definition for this parameter
   *  in registerViewsForFeature.
   */
  private void registerViewForFeature(ConfigReader reader, String target,
                                      String viewTypeName,
                                      TypeSafePicoContainer featureContainer,
                                      HashMap controlIdToControlContainerMap) {
    String viewMetaName = reader.getViewMetaNameForTarget(target, viewTypeName);
    // Unlike controls, view lookups here use the bare meta name without a "view." prefix.
    Class viewClass = xmlUtil.lookupAlias(viewMetaName);

    if (null == viewClass) {
      Loggers.USER_INTERFACE.warning("Unable to locate the feature view class "
          + "corresponding to the meta name: " + viewMetaName
          + " for " + target
          + ". Attempting to use that name as the class name...");
      try {
        viewClass = Class.forName(viewMetaName);
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException("Unable to load a class for "
                                        + "feature view: "
                                        + viewMetaName);
      }
    }

    // Each view is in its own isolated container
    TypeSafePicoContainer subContainer =
        new TypeSafePicoContainer(featureContainer);

    subContainer.registerComponentImplementation(AbstractFeatureView.class, viewClass);
    // Unknown type names give null, which is registered as-is.
    FeatureViewType viewId = FeatureViewType.getTypeForName(viewTypeName);
    subContainer.registerComponentInstance(FeatureViewType.class, viewId);

    // check the parameter settings for this view
    String[] controlIds = reader.getViewControlRefIdsForTarget(target, viewTypeName);
    // Only controls that this view references are exposed to it; the remaining controls stay
    // invisible to the view's container.
    List referencedControlIds = Arrays.asList(controlIds);
    for (Iterator iterator = controlIdToControlContainerMap.keySet().iterator();
         iterator.hasNext(); ) {
      String controlId = (String) iterator.next();
      if (referencedControlIds.contains(controlId)) {
        // Get the control instance out of the control container and pass a reference
        // up to the subcontainer for the current view as a gotten component
        TypeSafePicoContainer controlContainer = (TypeSafePicoContainer)
                                                 controlIdToControlContainerMap.get(
            controlId);
        try {
          // The control is registered under its id string as key, so views look controls up by id
          // and all views referencing that id share one instance.
          subContainer.registerComponentInstance(
              controlId,
              controlContainer.getComponentInstance(AbstractComponentControl.class));
        } catch (PicoException e) {
          // A control that cannot be resolved is logged and skipped, so the view is still built
          // without it.
          Loggers.USER_INTERFACE.severe("Unable to register "
                                        + "component instance with ID: "
                                        + controlId + " for target: "
                                        + target + ", view type: "
                                        + viewTypeName + " in view: "
                                        + viewClass, e);
        }
      }
    } // end for each referenced control

    // Starting the subcontainer instantiates the view with the controls registered above; the view
    // instance is then copied into the feature container under the view type name.
    subContainer.start();
    try {
      featureContainer.registerComponentInstance(
          viewTypeName,
          subContainer.getComponentInstance(AbstractFeatureView.class));
    } catch (PicoException picoException) {
      // NOTE this is for debugging
      Loggers.USER_INTERFACE.severe("Exception while registering view: "
          + viewClass + " for target: "
          + target);
      throw picoException;
    }

    // Stop and dispose are skipped when registration throws, because the exception is rethrown
    // first.
    subContainer.stop();
    subContainer.dispose();
  }

  /**
   * Creates all of the control implementation instances for the specified feature
   * target, each in its own container, and stores these containers in the provided
   * map by control ID.
   * @param reader the ConfigReader to be used to access the xml entries for
   *  instantiating the controls needed for feature creation.
   * @param configKey the feature target.
   * @param controlIdToControlContainerMap the mapping between control ID and
   *  control container. For more information, see the definition for this parameter
   *  in registerViewsForFeature.
   * @param featureContainer the feature container used as the parent of each
   *  control container.
   * @throws ClassNotFoundException if a class named in the control definitions
   *  cannot be found.
   */
  private void createControlsForTarget(
      ConfigReader reader, String configKey,
      HashMap controlIdToControlContainerMap, TypeSafePicoContainer featureContainer)
      throws ClassNotFoundException {
    // Controls are built before any view, because views pull shared control instances out of these
    // containers by id.
    String[] controlIds = reader.getControlIdsForTarget(configKey);
    int size = controlIds.length;
    for (int i = 0; i < size; i++) {
      // create a separate container for each control
      TypeSafePicoContainer subContainer =
          new TypeSafePicoContainer(featureContainer);
      // A duplicate id would overwrite the earlier container in the map, leaving it started but
      // never registered or disposed.
      controlIdToControlContainerMap.put(controlIds[i], subContainer);

      // Create the properties for the control first
      HashMap propMap = reader.getControlPropertiesForId(configKey, controlIds[i],
          solutionState.getFlavor().getName());
      String absCompPropMetaName = reader.getControlPropertiesMetaNameForId(
          configKey, controlIds[i]);
      // Alias lookups are namespaced with "properties.", "filter.", "view." and "control."; the
      // fallbacks use the unprefixed meta name as the class name.
      Class absCompPropClass = xmlUtil.lookupAlias("properties." + absCompPropMetaName);
      if (null == absCompPropClass) {
        Loggers.USER_INTERFACE.warning("Unable to locate the control properties "
                                       + "class corresponding to the meta name: "
                                       + absCompPropMetaName + " for "
                                       + configKey
                                       + ". Attempting to use that name as the class name...");
        absCompPropClass = Class.forName(absCompPropMetaName);
      }
      subContainer.registerComponentImplementation(ComponentProperties.class,
          absCompPropClass);
      subContainer.registerComponentInstance(HashMap.class, propMap);

      // user data required for the control
      INodeData nodeData = reader.getNodeDataForControl(
          configKey, controlIds[i]);
      if (null != nodeData) {
        // Node data and a filter are optional; when absent nothing is registered, so the control's
        // constructor must not require them.
        subContainer.registerComponentInstance(INodeData.class, nodeData);
      }

      // get the filter if any
      String filterMetaName = reader.getFilterMetaNameForControl(
          configKey, controlIds[i]);
      if (null != filterMetaName) {
        Class filterClass = xmlUtil.lookupAlias("filter." + filterMetaName);
        if (null == filterClass) {
          Loggers.USER_INTERFACE.warning(
            "Unable to locate the filter class corresponding to the meta name: '"
            + filterMetaName
            + "'. Attempting to use that as the class name...");
          filterClass = Class.forName(filterMetaName);
        }
        subContainer.registerComponentImplementation(DiagnosticsFilter.class,
            filterClass);
      }

      // ok, now register the view class for this control
      String viewMetaName = reader.getViewMetaNameForControl(configKey, controlIds[i]);
      Class viewClass = xmlUtil.lookupAlias("view." + viewMetaName);
      if (null == viewClass) {
        Loggers.USER_INTERFACE.warning(
          "Unable to locate the control view class corresponding to the meta name: "
          + viewMetaName + " for " + configKey
          + ". Attempting to use that name as the class name...");
        viewClass = Class.forName(viewMetaName);
      }
      subContainer.registerComponentImplementation(DiagnosticsView.class, viewClass);

      // ok, finally the class type of the control
      String controlMetaName = reader.getControlClassNameForId(configKey,
          controlIds[i]);
      Class controlClass = xmlUtil.lookupAlias("control." + controlMetaName);
      if (null == controlClass) {
        Loggers.USER_INTERFACE.warning(
          "Unable to locate the control class corresponding to the meta name: "
          + controlMetaName + " for " + configKey
          + ". Attempting to use that name as the class name...");
        controlClass = Class.forName(controlMetaName);
      }
      subContainer.registerComponentImplementation(AbstractComponentControl.class,
          controlClass);

      // construct the control
      subContainer.start();
    }
  }

  /**
   * Registers the control instance of each control container against the feature
   * container by control ID, then stops and disposes of the control container.
   * @param controlIdToControlContainerMap the mapping between control ID and control
   *  container. For more information, see the definition for this parameter in
   *  registerViewsForFeature.
   * @param featureContainer the feature container to register the controls against.
   */
  private void registerControls(
      HashMap controlIdToControlContainerMap, TypeSafePicoContainer featureContainer) {
    // Must run after the views are registered, since it disposes the control containers the views
    // read from.
    for (Iterator iterator = controlIdToControlContainerMap.keySet().iterator();
         iterator.hasNext(); ) {
      String controlId = (String) iterator.next();

      TypeSafePicoContainer controlContainer = (TypeSafePicoContainer)
                                               controlIdToControlContainerMap.get(
          controlId);
      try {
        featureContainer.registerComponentInstance(
            controlId,
            controlContainer.getComponentInstance(AbstractComponentControl.class));
      } catch (PicoException picoException) {
        // NOTE this is for debugging
        Loggers.USER_INTERFACE
          .severe("Exception while registering control id: " + controlId);
        // Rethrown so createFeature logs the failure and returns null; the containers not yet
        // handled are left undisposed.
        throw picoException;
      }

      // as the control is registered against the feature container, stop and
      // dispose of the child container
      controlContainer.stop();
      controlContainer.dispose();
    }
  }

}
