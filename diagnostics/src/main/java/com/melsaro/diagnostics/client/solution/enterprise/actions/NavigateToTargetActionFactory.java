package com.melsaro.diagnostics.client.solution.enterprise.actions;

import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.SolutionNavigator;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.client.solution.navigation.ThresholdViolationContext;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Creates NavigationAction objects for their destination Targets
 *
 */
public class NavigateToTargetActionFactory implements SolutionElement {
  /**
   * Navigator and resources are shared by every inner action this factory creates, because the
   * inner classes are non-static and reach them through the enclosing instance.
   */
  private final SolutionNavigator navigator;
  private final IResourceManager resources;

  /**
   * Basic construction
   *
   * @param navigator workhorse for action performance
   * @param resources for tooltips and string stuff
   */
  public NavigateToTargetActionFactory(SolutionNavigator navigator, IResourceManager resources) {
    this.navigator = navigator;
    this.resources = resources;
  }

  /**
   * This Action will launch a navigation to the specified top-level Target.
   *
   * @param destination Target for navigation
   * @return the resulting NavigationAction that can be navigated to "destination"
   */
  public NavigationAction createTopLevelAction(Target destination) {
    return new NavigateToTopLevelTargetAction(destination);
  }

  /**
   * This Action will launch a navigation to the specified Target.
   *
   * @param destination Target for navigation
   * @return the resulting NavigationAction that can be navigated to "destination"
   */
  public NavigationAction createDrillDownAction(Target destination) {
    return new DrillDownToTargetAction(destination);
  }

  /**
   * This Action will ask the navigator to open the specified Target in
   * a new window.
   *
   * @param destination Target for navigation
   * @return the resulting NavigationAction that can be navigated to "destination"
   */
  public NavigationAction createOpenInNewWindowAction(Target destination) {
    return new OpenTargetInNewWindowAction(destination);
  }

  /**
   * This Action will navigate to the specified Target with a threshold
   * violation context when all of the data, metric and timestamp are given.
   */
  public NavigationAction createDrillDownToThresholdViolationAction(Target destination,
                                                                    INodeData selectedData,
                                                                    INodeData selectedMetric,
                                                                    Long timestamp) {
    // The fixed "view threshold violation" name replaces the name derived from the target. The
    // violation context is used only if data, metric and timestamp are all non-null; otherwise the
    // action falls back to plain navigation.
    return new DrillDownToTargetAction(
      resources.getString("navigation_action.view_threshold_violation"),
      destination,
      selectedData,
      selectedMetric,
      timestamp);
  }

  //
  // INNER CLASSES
  //
  public abstract class NavigationAction extends AbstractAction {
    protected Target destinationTarget;

    protected NavigationAction(Target destination) {
      this(destination, null);
    }

    protected NavigationAction(Target destination, String name) {
      updateTarget(destination, name);
      // The icon is set only here, so a later updateTarget changes the name and tooltip but keeps
      // the first destination's icon. destination must not be null.
      this.putValue(SMALL_ICON, destination.getIcon());
    }

    //
    // CLASS METHODS
    //
    public void updateTarget(Target newDestination, String name) {
      this.destinationTarget = newDestination;

      // A null name means derive it through getActionName, which subclasses may override. This
      // call runs from the constructor, so an override runs before the subclass's own fields are
      // set.
      if(name == null) {
        String text = this.getActionName(newDestination);
        this.putValue(NAME, text);
      } else {
        this.putValue(NAME, name);
      }

      // The tooltip key is the target name plus ".tooltip", for example "foo.tooltip". If that
      // lookup returns null, the previous tooltip is kept.
      String tooltip = resources.getString(newDestination.getName() + ".tooltip");
      if (null != tooltip) {
        this.putValue(SHORT_DESCRIPTION, tooltip);
      }
    }

    public void updateTarget(Target newDestination) {
      updateTarget(newDestination, null);
    }

    public Target getTarget() {
      return this.destinationTarget;
    }

    /**
     * Strategy method to create the Name of the navigation action, this may
     * be overridden as necessary.
     *
     * @param destination Target for the basis of the name of this action
     * @return String representing the name of the navigation action
     */
    protected String getActionName(Target destination) {
      // A null ".title" lookup is passed on to the format as it is; only the top-level subclass
      // substitutes the display name.
      String text = resources.getString(destination.getName() + ".title");

      return resources.getFormattedString("navigation_action.default",
                                          new String[] {text});
    }

    public void actionPerformed(ActionEvent actionEvent) {
      navigator.navigateTo(this.destinationTarget);
    }
  }

  /**
   * Top-level navigation uses the bare title, or the target's display name when no ".title"
   * resource exists.
   */
  private class NavigateToTopLevelTargetAction extends NavigationAction {
    NavigateToTopLevelTargetAction(Target destination) {
      super(destination, null);
    }

    public void actionPerformed(ActionEvent actionEvent) {
      navigator.navigateToTopLevelTarget(this.destinationTarget);
    }

    /**
     * Overrides the superclass version to use the plain title of the target
     * instead of the default navigation wording.
     *
     * @param destination Target for the basis of the name of this action
     * @return String representing the name of the navigation action
     */
    protected String getActionName(Target destination) {
      String text = resources.getString(destination.getName() + ".title");

      if (null == text) {
        text = destination.getDisplayName();
      }

      return text;
    }
  }

  private class DrillDownToTargetAction extends NavigationAction {
    private final INodeData selectedData;
    private final INodeData metricToGraph;
    private final Long timestamp;

    DrillDownToTargetAction(Target destination) {
      super(destination, null);
      this.selectedData = null;
      this.metricToGraph = null;
      this.timestamp = null;
    }

    DrillDownToTargetAction(String name,
                            Target destination,
                            INodeData selectedData,
                            INodeData metricToGraph,
                            Long timestamp) {
      super(destination, name);
      this.selectedData = selectedData;
      this.metricToGraph = metricToGraph;
      this.timestamp = timestamp;
    }


    /**
     * All three context values must be present; if any one is null, a plain navigateTo is used
     * without a context.
     */
    public void actionPerformed(ActionEvent actionEvent) {
      // check to see amount of action-specific context info we have
      if (null != timestamp
          && null != metricToGraph
          && null != selectedData) {

        // context applies -- pass it to the navigator
        NavigationContext context = new ThresholdViolationContext(
          selectedData,
          metricToGraph,
          timestamp);
        navigator.navigateTo(this.destinationTarget, context);

      } else {
        // fallback: do the base navigation
        super.actionPerformed(actionEvent);
      }

    }
  }

  /**
   * Opens the destination in a new window and words its name with the open-in-new-window format.
   */
  private class OpenTargetInNewWindowAction extends NavigationAction {
    OpenTargetInNewWindowAction(Target destination) {
      super(destination, null);
    }

    public void actionPerformed(ActionEvent actionEvent) {
      navigator.openInNewWindow(this.destinationTarget);
    }

    /**
     * Overrides the superclass version to use the open-in-new-window wording
     * instead of the default navigation wording.
     *
     * @param destination Target for the basis of the name of this action
     * @return String representing the name of the navigation action
     */
    protected String getActionName(Target destination) {
      String text = resources.getString(destination.getName() + ".title");

      return resources.getFormattedString("navigation_action.open_in_new_window",
                                          new String[] {text});
    }
  }
}
