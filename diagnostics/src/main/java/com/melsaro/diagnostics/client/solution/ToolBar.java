/*
 * A solution element that supplies a Swing component for display.
 */
package com.melsaro.diagnostics.client.solution;

import javax.swing.JComponent;

public interface ToolBar extends SolutionElement {
  public JComponent getComponent();
}
