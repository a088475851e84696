/*
 * Loads shape palettes from images/<name>.jlx resources into a static cache keyed by palette name,
 * and can show each one as a draggable tab in a tabbed pane. It also looks up palette components
 * by a "Palette.Component" name and builds diagram shapes and links. The static initializer loads
 * seven palettes when the class loads. createShapeFor first asks the diagram's shape listener for
 * a shape, falls back to a LabeledShape made by the diagram, then binds the shape and the palette
 * component to each other.
 */
package com.melsaro.diagnostics.client.gui.diagram;

import com.loox.jloox.LxAbstractGraph;
import com.loox.jloox.LxAbstractView;
import com.loox.jloox.LxComponent;
import com.loox.jloox.LxGraph;
import com.loox.jloox.LxHandle;
import com.loox.jloox.LxLink;
import com.melsaro.diagnostics.client.gui.diagram.api.IDiagram;
import com.melsaro.diagnostics.client.gui.diagram.api.IDiagramShapeListener;
import com.melsaro.diagnostics.client.gui.diagram.api.IShape;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.rc.retroweaver.runtime.ClassLiteral;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.net.URL;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public class ShapeUtil {

   /**
    * Shape name used when no palette component is given; its first dot-separated part names the
    * Default palette.
    */
   public static final String DEFAULT_SHAPE = "Default.unknown";

   /**
    * Maps a palette name to its loaded graph; filled by initPalettePane and read by
    * getLxComponentFromPalette.
    */
   static HashMap lxPalettes = new HashMap();

   // preload all palettes
   static {
      // Each call passes a null pane, so it only loads and caches; a palette whose read fails is
      // not cached and is tried again on the next call with that name.
      initPalettePane("System", null);
      initPalettePane("Software", null);
      initPalettePane("Uml", null);
      initPalettePane("Probes", null);
      initPalettePane("Metrics", null);
      initPalettePane("PortShapes", null);
      initPalettePane("Default", null);
   }

   /**
    * Loads the palette on first use and caches it; a failed read or exception is logged and
    * returns before caching and before the pane is touched. With a non-null pane it adds a new
    * view of the cached graph as a tab titled by the palette name, so repeated calls add more tabs
    * that share one graph.
    */
   public static void initPalettePane(final String file, JTabbedPane pane) {
      LxAbstractGraph lxPalette =
         (LxAbstractGraph) lxPalettes.get(file);
      if (lxPalette == null) {
         if (lxPalettes.size() <= 0) {
         }

         lxPalette = new LxGraph();
         try {

            // A relative resource name resolves against this class's package, so the .jlx files
            // sit in an images folder beside it.
            URL url =
               ClassLiteral.getClass("com/melsaro/diagnostics/client/gui/diagram/ShapeUtil").getResource("images/" + file + ".jlx");
            // read reports failure by returning error text rather than throwing; null means the
            // file loaded.
            String error = lxPalette.read(url);
            if (error != null) {
               LoggerManager.severe(
                  "com.melsaro.opal.common.gui.diagram",
                  "Error reading palette: "
                     + error
                     + " (this can happen if your jar file is corrupt -- has occurred at least once when built with JDK 1.5 (via java.exe in C:/WINNT/system32)",
                  new Exception());
               return;
            }
         }
         catch (Exception ex) {
            LoggerManager.severe(
               "com.melsaro.opal.common.gui.diagram",
               "Error loading Palette images, "
                  + "check to make sure /images/"
                  + file
                  + ".jlx is in a jar file "
                  + "in your classpath.",
               ex);
            return;
         }
         // Reached only after a successful read, so the cache never holds a half-loaded graph.
         lxPalettes.put(file, lxPalette);
      }
      if (pane != null) {
         LxAbstractView paletteView = lxPalette.addView();
         paletteView.setEditMode(1);
         paletteView.setDragMode(3);
         paletteView.setBackgroundPaint(new Color(200, 200, 200));
         paletteView.addKeyListener(new AltKeyListener());
         JScrollPane paletteScroller = new JScrollPane(paletteView);
         paletteView.fitToGraph(0, 0);
         paletteView.setAntialiasingActivated(true);
         paletteView.setPreferredSize(new Dimension(500, 500));
         paletteScroller.setPreferredSize(new Dimension(500, 500));

         // Each palette view gets its own drag source, so dragging from it starts a copy-or-move
         // gesture that PaletteDragListener handles.
         DragSource dragSource = new DragSource();
         DragGestureListener listener = new PaletteDragListener();
         dragSource.createDefaultDragGestureRecognizer(
            paletteView,
            DnDConstants.ACTION_COPY_OR_MOVE,
            listener);

         pane.add(paletteScroller, file);
      }
   }

   /**
    * With two or more dot-separated tokens, the first names the palette and the rest, joined
    * without dots, name the component; with one token, every cached palette is searched in map
    * order until one matches. For example, "Uml.Class" searches only Uml for "Class", and "a.b.c"
    * searches palette a for "bc". Returns null when nothing matches.
    */
   protected static LxComponent getLxComponentFromPalette(String name) {

      StringTokenizer st = new StringTokenizer(name, ".");
      String file[] = null;
      String componentName = "";

      if (st.countTokens() > 1) {
         file = new String[] { st.nextToken()};
      }
      else {
         file = (String[]) lxPalettes.keySet().toArray(new String[0]);
      }

      while (st.hasMoreTokens()) {
         componentName += st.nextToken();
      }

      LxComponent component = null;
      for (int i = 0; component == null && i < file.length; i++) {
         LxAbstractGraph graph = (LxAbstractGraph) lxPalettes.get(file[i]);
         // A named palette that never loaded is reported on stderr and the lookup yields null.
         if (graph == null) {
            System.err.println("No palette graph found for: " + file[i]);
            System.err.flush();
         }
         else {
            component = graph.getComponent(componentName);
         }
      }
      return component;
   }

   /**
    * Ignores its argument and returns DEFAULT_SHAPE for every object.
    */
   public static String getDefaultShapeFor(Object object) {
      return DEFAULT_SHAPE;
   }

   /**
    * Connects handle 0 of each component, so both need at least one handle.
    */
   public static LxLink createLxLink(LxComponent sComponent, LxComponent dComponent) {
      LxHandle source = sComponent.getHandle(0);
      LxHandle destination = dComponent.getHandle(0);
      return new LxLink(source, destination);
   }

   /**
    * Both shapes' UI objects must be LxComponent instances, or the cast throws ClassCastException.
    */
   public static LxLink createLxLink(IShape sShape, IShape dShape) {
      return createLxLink((LxComponent) sShape.getUiObject(), (LxComponent) dShape.getUiObject());
   }

   /**
    * Fallback that builds a LabeledShape, named after the component when one is given and after
    * the default shape otherwise; a null name is logged but still passed on.
    */
   private static IShape _createShapeFor(Object object, LxComponent cmp, IDiagram diagram) {
      Class shapeClass = com.melsaro.diagnostics.client.gui.diagram.LabeledShape.class;
      boolean modelElement = false;
      String shapeName = null;

      if (cmp != null) {
         shapeName = cmp.getName();
      }
      else {
         shapeName = getDefaultShapeFor(object);
         if (shapeName == null) {
            LoggerManager.severe("com.melsaro.opal.common.gui.diagram", "Error: no default shape", new Exception());
         }
      }

      return diagram.newShape(shapeClass, shapeName);
   }

   /**
    * A non-null result from the diagram's shape listener wins; otherwise the fallback runs. With a
    * component, the shape and component are linked both ways, and Viewport's release handler
    * relies on this to find a link's shape through getUserData.
    */
   public static IShape createShapeFor(Object object, LxComponent cmp, IDiagram diagram) {
      IShape newShape = null;
      IDiagramShapeListener shapeListener = diagram.getShapeListener();
      if (shapeListener != null) {
         newShape = shapeListener.createShapeFor(object, cmp);
      }
      if (newShape == null) {
         newShape = _createShapeFor(object, cmp, diagram);
      }
      if (newShape != null && cmp != null) {
         newShape.setUiObject(cmp);
         cmp.setUserData(newShape);
      }
      return newShape;
   }

   /**
    * Builds a shape with no palette component, so it is not bound to any UI component.
    */
   public static IShape createShapeFor(Object object, IDiagram diagram) {
      return createShapeFor(object, null, diagram);
   }
}
