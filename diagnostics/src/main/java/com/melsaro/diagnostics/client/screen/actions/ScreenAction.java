/*
 * Common Action contract whose TYPE_KEY property holds one of the listed tags, so callers can find
 * and tell apart screen actions by tag rather than by class.
 */
package com.melsaro.diagnostics.client.screen.actions;

import javax.swing.Action;

public interface ScreenAction extends Action {
  static final String TYPE_KEY = "SCREEN_ACTION_TYPE";
  static final String CREATE_SCREEN = "CREATE_SCREEN";
  static final String DELETE_SCREEN = "DELETE_SCREEN";
  static final String SAVE_SCREEN = "SAVE_SCREEN";
  static final String RENAME_SCREEN = "RENAME_SCREEN";
  static final String CREATE_GROUP = "CREATE_GROUP";
  static final String VIEW_SOURCE_SCREEN = "VIEW_SOURCE_SCREEN";
}
