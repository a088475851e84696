/*
 * Lets a component report its current selection, typed by the implementer.
 */
package com.melsaro.diagnostics.client.component.helpers;

public interface HasSelectable<SELECTABLE_TYPE> {
  public SELECTABLE_TYPE getSelected();
}
