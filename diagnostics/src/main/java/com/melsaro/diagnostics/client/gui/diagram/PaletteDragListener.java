package com.melsaro.diagnostics.client.gui.diagram;

import com.loox.jloox.LxAbstractView;
import com.loox.jloox.LxComponent;
import com.loox.jloox.LxTransferable;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.InvalidDnDOperationException;

/**
 * Handles drag and drop from palette to diagram.
 */
public class PaletteDragListener implements DragGestureListener, DragSourceListener {
  //--------------------------------------------------
  // DragGestureListener Methods
  //--------------------------------------------------
  
  /**
   * When the initiation of a drag starts this guy is called
   * and we obtain a new shape object cloned from the one
   * in the palette and set it up to be dragged.
   */
  public void dragGestureRecognized(DragGestureEvent e) {
    LxAbstractView view = (LxAbstractView) e.getComponent();
    // The graph is not used; the call has no effect on the drag.
    view.getGraph();
    Point p = e.getDragOrigin();
    LxTransferable xfer = null;
    LxComponent pc = view.getLxComponentAt(p);
    if (pc == null) {
      return;
    }
    // A clone is dragged so the palette item itself is never moved; its location is reset to the
    // origin.
    pc = (LxComponent) pc.clone();
    pc.setLocation(0.0, 0.0);
    xfer = new LxTransferable(new LxComponent[] {pc});
    if (xfer == null) {
      return;
    }
    Cursor cur = DragSource.DefaultCopyNoDrop;
    if (e.getDragAction() == DnDConstants.ACTION_MOVE) {
      cur = DragSource.DefaultMoveNoDrop;
    }
    try {
      e.startDrag(cur, xfer, this);
    } catch (InvalidDnDOperationException ex) {
    }
  }

  //----------------------------------------
  // DragSourceListener Methods
  //----------------------------------------
  
  /**
   * Eat this call.
   * @param e the drag source drag event
   */
  public void dragEnter(DragSourceDragEvent e) {
  }

  /**
   * Eat this call.
   * @param e the drag source drag event
   */
  public void dragOver(DragSourceDragEvent e) {
  }

  /**
   * Eat this call.
   * @param e the drag source event
   */
  public void dragExit(DragSourceEvent e) {
  }

  /**
   * Eat this call.
   * @param e the drag source drop event
   */
  public void dragDropEnd(DragSourceDropEvent e) {
  }

  /**
   * Eat this call.
   * @param e the drag source drag event
   */
  public void dropActionChanged(DragSourceDragEvent e) {
  }
}
