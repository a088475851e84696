/*
 * Shows a bounded, scrolling text log of the traffic between this client and its data source. The
 * data source calls queryStarted and queryEnded on a listener. Each call builds one log entry from
 * four toggle flags and then appends it to one shared text area on the Swing thread.
 * getFeatureView registers that listener, replacing any earlier one, and returns a View. The
 * View's checkboxes flip the flags, and its buttons send a manual query, clear, select or copy the
 * text. dispose detaches the listener and empties the log. The remaining Feature methods do
 * nothing or return null, false or zero.
 */
package com.melsaro.diagnostics.client.feature.debuggingSupport;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.melsaro.diagnostics.client.datasource.DataHandle;
import com.melsaro.diagnostics.client.datasource.DataHandleListener;
import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.client.datasource.SummaryDataHandle;
import com.melsaro.diagnostics.client.feature.ExportException;
import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.feature.FeatureViewType;
import com.melsaro.diagnostics.client.feature.state.FeatureState;
import com.melsaro.diagnostics.client.feature.view.FeatureView;
import com.melsaro.diagnostics.client.gui.swing.util.SwingRunnable;
import com.melsaro.diagnostics.client.gui.swing.util.SwingThreader;
import com.melsaro.diagnostics.client.solution.SolutionState;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.data.error.LocalizedError;
import com.melsaro.diagnostics.common.data.graph.Summary;
import com.melsaro.diagnostics.common.data.graph.Trend;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import mercury.picocontainer.Disposable;

public class QueryViewer implements DebuggingFeature, Disposable
{
   private final DataSource dataSource;
   private final SolutionState solutionState;
   /**
    * Kept so it can be removed again; null until getFeatureView first runs and again after
    * dispose.
    */
   private DataSource.Listener dataSourceListener;
   /**
    * One text area shared by every View and CopyAction this viewer creates, so all views show the
    * same log.
    */
   private final JTextArea queryDisplay;
   /**
    * kk is the 1-24 hour field, so times just after midnight print hour 24 rather than 00.
    */
   private final SimpleDateFormat dateFormatter;
   /**
    * The checkbox actions flip these flags rather than read the checkbox state, so each flag must
    * start equal to its checkbox's initial selection: time and queries on, results and trend data
    * off.
    */
   private boolean displayTime = true;
   private boolean displayQueries = true;
   private boolean displayResults = false;
   private boolean displayTrendData = false;

   public QueryViewer(DataSource dataSource, SolutionState solutionState)
   {
      this.dataSource = dataSource;
      this.solutionState = solutionState;
      queryDisplay = new JTextArea();
      dateFormatter = new SimpleDateFormat("E MMM dd kk:mm:ss.SSS z yyyy");
   }

   private void createDataSourceListener()
   {
      // Callers check dataSource for null first; getFeatureView does.
      if (null == dataSource) throw new IllegalStateException();
      // Without this, each call would register another listener and every query would be logged
      // once per registration.
      if (null != dataSourceListener) dataSource.removeListener(dataSourceListener);

      dataSourceListener = new DataSource.Listener.Adapter()
      {
         public void queryStarted(DataHandle handle)
         {
            // Nothing is logged for a query start while the queries filter is off.
            if (!displayQueries) return;

            //Calculate information about this
            String query = handle.toString();
            StringBuffer messageBuffer = new StringBuffer();

            if (displayTime)
            {
               long time = System.currentTimeMillis();
               Date date = new Date(time);
               messageBuffer.append(dateFormatter.format(date));
            }

            // The handle's hash code is printed only when the end of the query may also be logged,
            // so the two lines can be matched, for example "(12345): query" and later "(12345):
            // result".
            if (displayResults || displayTrendData)
            {
               messageBuffer.append(" (");
               messageBuffer.append(handle.hashCode());
               messageBuffer.append(")");
            }

            // The separator appears only after a prefix; with time and the hash both off, the line
            // is the bare query text.
            if (messageBuffer.length() != 0) messageBuffer.append(": ");
            messageBuffer.append(query);
            messageBuffer.append("\n");

            // Actually add it
            // (Do so in the swing thread)
            SwingRunnable swingWork = new SwingRunnable()
            {
               protected void doSwingWork()
               {
                  // Keeps the log bounded: once it holds more than 1000 lines, everything through
                  // the end of line index 150 (the first 151 lines) is removed, so 1001 lines drop
                  // to 850 before the new entry is added. If that offset is invalid, the whole log
                  // is cleared instead.
                  if (queryDisplay.getLineCount() > 1000)
                  {
                     try
                     {
                        int offset = queryDisplay.getLineEndOffset(150);
                        queryDisplay.getDocument().remove(0, offset);
                     } catch (BadLocationException e)
                     {
                        queryDisplay.setText("");
                     }
                  }

                  queryDisplay.append(messageBuffer.toString());
                  // Scrolls to the end only when nothing is selected, so a selection the user is
                  // making or copying is not disturbed.
                  if (queryDisplay.getSelectionStart() == queryDisplay.getSelectionEnd())
                     queryDisplay.setCaretPosition(queryDisplay.getDocument().getLength());
               }
            };
            // Formatting happens on the calling thread; only the text area changes are moved onto
            // the Swing thread.
            SwingThreader.callInSwingThread(swingWork);
         }

         public void queryEnded(DataHandle handle, Object serverObject, List<LocalizedError> errors)
         {
            // Query ends are logged only while the results filter is on.
            if (!displayResults) return;

            //Calculate information about this
            String result = (null == serverObject) ? "(null)" : serverObject.toString();
            StringBuffer messageBuffer = new StringBuffer();

            if (displayTime)
            {
               long time = System.currentTimeMillis();
               Date date = new Date(time);
               messageBuffer.append(dateFormatter.format(date));
            }
            // Prints the same hash as queryStarted whenever query starts are shown, so the result
            // can be paired with its query.
            if (displayQueries)
            {
               messageBuffer.append(" (");
               messageBuffer.append(handle.hashCode());
               messageBuffer.append(")");
            }

            if (messageBuffer.length() != 0) messageBuffer.append(": ");
            // Since the prefix already ends with ": ", a failed query reads like "...: (ERRORS)
            // result".
            if (errors != null && errors.size() != 0) messageBuffer.append(" (ERRORS) ");
            messageBuffer.append(result);
            messageBuffer.append("\n");

            // Only the first element decides the format. If it is a Trend, every element is cast
            // to Trend and its points are appended after the result line. If it is not a Trend,
            // nothing is added, and an empty collection also adds nothing.
            if (displayTrendData && serverObject instanceof Collection)
            {
               Collection results = (Collection) serverObject;
               Iterator iterator = results.iterator();
               boolean isTrend = false;
               while (iterator.hasNext())
               {
                  Object next = iterator.next();
                  if (!isTrend)
                  {
                     if (next instanceof Trend) isTrend = true;
                     else break;
                  }

                  Trend nextTrend = (Trend) next;
                  nextTrend.dumpPoints(messageBuffer);
               }
            }

            // Actually add it,
            // (Do so in the swing thread)
            SwingRunnable swingWork = new SwingRunnable()
            {
               protected void doSwingWork()
               {
                  // Applies the same 1000-line trimming and end-of-log scrolling as query starts.
                  if (queryDisplay.getLineCount() > 1000)
                  {
                     try
                     {
                        int offset = queryDisplay.getLineEndOffset(150);
                        queryDisplay.getDocument().remove(0, offset);
                     } catch (BadLocationException e)
                     {
                        queryDisplay.setText("");
                     }
                  }

                  queryDisplay.append(messageBuffer.toString());
                  if (queryDisplay.getSelectionStart() == queryDisplay.getSelectionEnd())
                     queryDisplay.setCaretPosition(queryDisplay.getDocument().getLength());
               }
            };
            SwingThreader.callInSwingThread(swingWork);
         }
      };

      dataSource.addListener(dataSourceListener);
   }

   public void activate()
   {
   }

   public void addListener(Feature.Listener listner)
   {
   }

   public void deactivate()
   {
   }

   // Disposable implementation
   public void dispose()
   {
      // Clearing the field lets a later getFeatureView register a fresh listener without trying to
      // remove this one again.
      if (null != dataSource && null != dataSourceListener)
      {
         dataSource.removeListener(dataSourceListener);
         dataSourceListener = null;
      }
      // Swapping in a new empty document discards all logged text.
      queryDisplay.setDocument(new PlainDocument());
   }

   public void export() throws ExportException
   {

   }

   public SummaryDataHandle getDataHandle()
   {
      return null;
   }

   public Feature.Description getDescription()
   {
      return new Feature.Description.Impl("Server Communications");
   }

   public FeatureState getFeatureState()
   {
      return null;
   }

   public FeatureView getFeatureView(FeatureViewType viewType)
   {
      // Each call replaces the data source listener and builds a new View around the same shared
      // text area.
      if (null != dataSource) createDataSourceListener();
      return new View();
   }

   public int getPriority()
   {
      return 0;
   }

   public Target getTarget()
   {
      return null;
   }

   public boolean isExportable()
   {
      return false;
   }

   public boolean removeListener(Feature.Listener listener)
   {
      return false;
   }

   public String toXML()
   {
      return null;
   }

   private class View implements FeatureView
   {
      public FeatureViewType getType()
      {
         return FeatureViewType.PRIMARY;
      }

      public JPanel getView()
      {
         // Reconfigures the shared text area every time a view panel is built.
         queryDisplay.setEditable(false);
         queryDisplay.setColumns(100);
         queryDisplay.setRows(20);

         AbstractAction displayTimeAction = new AbstractAction()
         {
            {
               putValue(Action.NAME, "Time");
            }

            public void actionPerformed(ActionEvent e)
            {
               // Affects only entries logged after the click; existing text is left as it is.
               displayTime = !displayTime;
            }
         };

         AbstractAction displayQueriesAction = new AbstractAction()
         {
            {
               putValue(Action.NAME, "Queries");
            }

            public void actionPerformed(ActionEvent e)
            {
               displayQueries = !displayQueries;
            }
         };
         AbstractAction displayResultsAction = new AbstractAction()
         {
            {
               putValue(Action.NAME, "Results");
            }

            public void actionPerformed(ActionEvent e)
            {
               displayResults = !displayResults;
            }
         };

         AbstractAction displayTrendDataAction = new AbstractAction()
         {
            {
               putValue(Action.NAME, "Trend Data");
            }

            public void actionPerformed(ActionEvent e)
            {
               displayTrendData = !displayTrendData;
            }
         };

         AbstractAction manualQueryAction = new AbstractAction()
         {
            {
               putValue(Action.NAME, "Send Manual Query...");
            }

            public void actionPerformed(ActionEvent e)
            {
               // Obtain The Query From The User
               String query = JOptionPane.showInputDialog("Query:");
               // A null result means the dialog was cancelled. Otherwise the trimmed text is
               // rebuilt into a handle using the current group-by and executed, and the data
               // passed to dataChanged is ignored.
               if (query != null)
               {
                  SummaryDataHandle sdh = dataSource.getDataHandleFactory().recreateDataHandle(query.trim(), solutionState.getGroupBy());
                  sdh.execute(new DataHandleListener.Adapter<Set<Summary>>() {
                     public void dataChanged(Set<Summary> newData, Exception error) {}
                  });
               }
            }
         };

         AbstractAction clearAction = new AbstractAction()
         {
            {
               putValue(Action.NAME, "Clear");
            }

            public void actionPerformed(ActionEvent e)
            {
               queryDisplay.setText("");
               queryDisplay.requestFocus();
            }
         };

         AbstractAction selectAllAction = new AbstractAction()
         {
            {
               putValue(Action.NAME, "Select All");
            }

            public void actionPerformed(ActionEvent e)
            {
               queryDisplay.select(0, queryDisplay.getDocument().getLength());
               queryDisplay.requestFocus();
            }
         };

         // Five columns in one row: the Filters label followed by the four filter checkboxes.
         FormLayout layout = new FormLayout("left:default, default, default, default, default", "center:default");
         PanelBuilder builder = new PanelBuilder(layout);
         CellConstraints cc = new CellConstraints();

         builder.add(new JLabel(" Filters: "), cc.xy(1, 1));

         JToggleButton timeButton = new JCheckBox(displayTimeAction);
         // Preselected so the box agrees with displayTime's initial true value; queriesButton does
         // the same for displayQueries.
         timeButton.setSelected(true);
         builder.add(timeButton, cc.xy(2, 1));

         JToggleButton queriesButton = new JCheckBox(displayQueriesAction);
         queriesButton.setSelected(true);
         builder.add(queriesButton, cc.xy(3, 1));

         builder.add(new JCheckBox(displayResultsAction), cc.xy(4, 1));
         builder.add(new JCheckBox(displayTrendDataAction), cc.xy(5, 1));

         JPanel buttonBar = ButtonBarFactory.buildCenteredBar(new JButton(manualQueryAction), new JButton(clearAction), 
                                                              new JButton(selectAllAction), new JButton(new CopyAction()));
         // Adds a 4-pixel gap above the button bar while keeping the bar's existing border.
         buttonBar.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0), buttonBar.getBorder()));

         JScrollPane scroller = new JScrollPane(queryDisplay, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

         JPanel panel = new JPanel(new BorderLayout());
         panel.add(builder.getPanel(), BorderLayout.NORTH);
         // Added without a constraint, the scroller takes the BorderLayout center, between the
         // filters and the buttons.
         panel.add(scroller);
         panel.add(buttonBar, BorderLayout.SOUTH);
         return panel;
      }
   }

   private class CopyAction extends AbstractAction
   {
      /**
       * Looked up once when the action is built and reused for every copy.
       */
      private final Clipboard clippy;

      public CopyAction()
      {
         // Under a security manager, runs the clipboard lookup with this code's own permissions.
         clippy = AccessController.doPrivileged(new PrivilegedAction<Clipboard>() {

            public Clipboard run() 
            {
               return Toolkit.getDefaultToolkit().getSystemClipboard();
            }} );
         putValue(Action.NAME, "Copy");
         // Starts disabled; the caret listener enables it while the caret's dot and mark differ,
         // meaning some text is selected.
         setEnabled(false);

         queryDisplay.addCaretListener(new CaretListener()
         {
            public void caretUpdate(CaretEvent caretEvent)
            {
               if (caretEvent.getDot() == caretEvent.getMark()) setEnabled(false);
               else setEnabled(true);
            }
         });
      }

      public void actionPerformed(ActionEvent e)
      {
         int selectionStart = queryDisplay.getSelectionStart();
         int selectionEnd = queryDisplay.getSelectionEnd();
         String text;
         // With no selection the whole log is copied, and an invalid selection range also falls
         // back to the whole log.
         if (selectionStart == selectionEnd) text = queryDisplay.getText();
         else
         {
            try {text = queryDisplay.getText(selectionStart, selectionEnd - selectionStart);}
            catch (BadLocationException e1) {text = queryDisplay.getText();}
         }
         StringSelection selection = new StringSelection(text);
         // The StringSelection is passed as both the contents and the clipboard owner.
         clippy.setContents(selection, selection);
         queryDisplay.requestFocus();
      }
   }
}
