/*
 * Handles drag and drop onto diagram views. While a drag moves over a PLxView, it asks the view's
 * diagram to check for a new container at the pointer. On drop, it adds jloox components from the
 * transferable to the view's graph at the drop point, then has the diagram finish each one later
 * on the event thread. Drops onto non-PLxView targets, or onto views in link mode, are rejected.
 */
package com.melsaro.diagnostics.client.gui.diagram.swing;

import com.loox.jloox.LxAbstractGraph;
import com.loox.jloox.LxAbstractView;
import com.loox.jloox.LxComponent;
import com.loox.jloox.LxTransferable;
import com.melsaro.diagnostics.client.gui.diagram.api.IDiagram;
import com.melsaro.diagnostics.client.gui.diagram.api.IViewport;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.IOException;

import javax.swing.SwingUtilities;

/**
 * Drop listener for diagram views; places dropped components into the view's graph.
 */
class ViewDropListener implements DropTargetListener {
  public void dragEnter(DropTargetDragEvent e) {
  }

  public void dragExit(DropTargetEvent e) {
  }

  public void dropActionChanged(DropTargetDragEvent e) {
    // always allow copy or move
    e.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
  }

  public void dragOver(DropTargetDragEvent e) {
    // Accepts whatever action the user chose; the target component is assumed to be an
    // LxAbstractView.
    e.acceptDrag(e.getDropAction());

    DropTarget target = (DropTarget) e.getSource();
    LxAbstractView view = (LxAbstractView) target.getComponent();
    if (view instanceof PLxView) {
      // A PLxView's user data is used as its IViewport.
      IViewport viewport = (IViewport) ((PLxView) view).getUserData();
      final IDiagram diagram = viewport.getDiagram();
      diagram.checkForNewContainer(null, viewport, e.getLocation());
    }
  }

  /** Adds the dropped components to the target view's graph */
  public void drop(DropTargetDropEvent e) {
    Transferable xfer = null;
    boolean successful = false;
    final PLxView source;
    final IDiagram diagram;
    // A target that is not a PLxView fails the cast and is rejected before anything is accepted.
    try {
      source = (PLxView) ((DropTarget) e.getSource()).getComponent();
      diagram = source.getUserData().getDiagram();
    } catch(ClassCastException cce) {
      e.rejectDrop();
      return;
    }
    if (source.isLinkMode()) {
      e.rejectDrop();
      return;
    }
    // The drop must be accepted before its transferable data is read.
    e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
    xfer = e.getTransferable();
    try {
      if (e.isDataFlavorSupported(LxTransferable.jlooxFlavor)) {
        LxComponent[] objs;
        objs = (LxComponent[]) xfer.getTransferData(LxTransferable.jlooxFlavor);
        // Clears the old selection so that only the dropped objects can end up selected.
        source.getGraph().unselectAll();
        Point loc = e.getLocation();
        // Divides the pointer position in view pixels by the zoom to get graph coordinates; a drop
        // at (200, 100) at zoom 2.0 gives (100, 50).
        double zoom = source.getZoomFactor();
        double x = loc.getX()/zoom;
        double y = loc.getY()/zoom;
        LxAbstractGraph graph = source.getGraph();
        for (int i = 0; i < objs.length; i++) {
          final LxComponent obj = objs[i];
          // Each object's own coordinates are offset by the drop point, which keeps the objects'
          // positions relative to each other.
          obj.setLocation(obj.getX() + x, obj.getY() + y);
          graph.add(obj);
          if (source.getEditMode() == 2) {
            obj.setSelected(true);
          }
          // Deferred so that finishNewContainer runs after this drop has been completed.
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              diagram.finishNewContainer(obj, (IViewport) source.getUserData());
            }
          });
        }
        source.requestFocus();
        successful = true;
      } else if(e.isDataFlavorSupported(DataFlavor.stringFlavor)) {
        DiagramDragUtil.getCurrentDrag();
        source.requestFocus();
      }
    } catch(IOException ioe) {
      ioe.printStackTrace();
    } catch(UnsupportedFlavorException ufe) {
      ufe.printStackTrace();
    } catch(ClassCastException cce) {
      cce.printStackTrace();
    } finally {
      // Runs on every path after acceptance, reporting whether the jloox components were placed.
      e.dropComplete(successful);
    }
  }
}
