/*
 * Shows the primary view of each DebuggingFeature as a tab in a frame, ordered by ascending
 * priority, and keeps the frame's state, position and size in user Preferences for this package.
 * start builds and shows the frame, and stop only hides it. The close button minimizes the frame
 * instead of closing it, and every move, resize, iconify or deiconify writes the new values back
 * to Preferences.
 */
package com.melsaro.diagnostics.client.feature.debuggingSupport;

import com.melsaro.diagnostics.client.feature.FeatureViewType;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Comparator;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import mercury.picocontainer.Startable;

public class DebugWindow implements DebugSupport, Startable
{
   private final JFrame debugWindow = new JFrame("Debugging Stuff");
   private final DebuggingFeature[] debugViews;
   private final Preferences prefs;

   public DebugWindow(DebuggingFeature[] debugViews)
   {
      this.debugViews = debugViews;
      // Sorts the injected array in place. Arrays.sort on objects is stable, so features with
      // equal priority keep their given order.
      Arrays.sort(this.debugViews, new Comparator<DebuggingFeature>()
      {
         public int compare(DebuggingFeature feature1, DebuggingFeature feature2)
         {
            int priority1 = feature1.getPriority();
            int priority2 = feature2.getPriority();
            if(priority1 > priority2)
            {
               return 1;
            }
            else if (priority1 < priority2)
            {
               return -1;
            }
            return 0;
         }
      });

      // doPrivileged lets the Preferences lookup run with this class's own permissions under a
      // security manager.
      prefs = AccessController.doPrivileged(new PrivilegedAction<Preferences>()
      {
         public Preferences run()
         {
            // getClass here is the anonymous class, which is in the same package, so this is the
            // package node.
            return Preferences.userNodeForPackage(getClass());
         }
      });
   }

   public void start()
   {
      initializeWindow();
   }

   public void stop()
   {
      debugWindow.setVisible(false);
   }

   private void initializeWindow()
   {
      // -1 marks a location or size value that has not been saved.
      int state = prefs.getInt("windowState", JFrame.NORMAL);
      debugWindow.setState(state);
      int left = prefs.getInt("windowLeft", -1);
      int top = prefs.getInt("windowTop", -1);
      int width = prefs.getInt("width", -1);
      int height = prefs.getInt("height", -1);

      JTabbedPane tabber = new JTabbedPane();
      for (DebuggingFeature debuggingFeature : debugViews)
      {
         JPanel panel = debuggingFeature.getFeatureView(FeatureViewType.PRIMARY).getView();
         String title = debuggingFeature.getDescription().getShortTitle();
         tabber.add(title, panel);
      }

      debugWindow.getContentPane().setLayout(new BorderLayout());
      debugWindow.getContentPane().add(tabber);
      // Together with windowClosing below, this keeps the frame alive; closing it only minimizes
      // it.
      debugWindow.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
      debugWindow.addWindowListener(new WindowAdapter()
      {
         public void windowClosing(WindowEvent e)
         {
            debugWindow.setState(JFrame.ICONIFIED);
         }

         public void windowIconified(WindowEvent e)
         {
            // The saved state is applied by setState the next time the window is built.
            prefs.putInt("windowState", JFrame.ICONIFIED);
         }

         public void windowDeiconified(WindowEvent e)
         {
            prefs.putInt("windowState", JFrame.NORMAL);
            debugWindow.validate();
         }
      });
      debugWindow.addComponentListener(new ComponentAdapter()
      {
         public void componentMoved(ComponentEvent e)
         {
            updateWindowLocationPrefs();
         }

         public void componentResized(ComponentEvent e)
         {
            updateWindowLocationPrefs();
         }
      });
      // pack sets the preferred size first; the saved bounds replace it only when all four values
      // are stored. If only the left edge was saved, the packed size and default location are
      // used.
      debugWindow.pack();
      if (-1 != left && -1 != top && -1 != width && -1 != height)
      {
         debugWindow.setLocation(new Point(left, top));
         debugWindow.setSize(width, height);
      }
      debugWindow.setVisible(true);
   }

   /**
    * Saves the location and the size together on each move or resize event.
    */
   private void updateWindowLocationPrefs()
   {
      Point topLeft = debugWindow.getLocation();
      prefs.putInt("windowLeft", topLeft.x);
      prefs.putInt("windowTop", topLeft.y);
      prefs.putInt("width", debugWindow.getWidth());
      prefs.putInt("height", debugWindow.getHeight());
   }
}
