package com.melsaro.diagnostics.client.solution.enterprise.dnd;

import com.melsaro.diagnostics.client.application.ApplicationElement;

/**
 * Basic drag source to allow dnd of actions.
 */
public class DragSource extends java.awt.dnd.DragSource implements ApplicationElement {
}
