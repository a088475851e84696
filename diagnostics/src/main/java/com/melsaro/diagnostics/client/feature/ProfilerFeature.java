package com.melsaro.diagnostics.client.feature;

import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;

import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * A Feature that also provides Swing presentation: icon, tooltip, panel and a settable navigation
 * context.
 */
public interface ProfilerFeature extends Feature
{
   /**
    * Returns the Icon object representing this Feature, for display in a tab or
    * tree view
    */
   public Icon getIcon ();

   /**
    * Returns the tooltip for this feature
    */
   public String getTooltip ();

   /**
    * Returns the default view for this feature.
    */
   public JPanel getView ();

   /**
    * Sets the navigation context that this feature should use.
    */
   public void setNavigationContext(NavigationContext navigationContext);

}
