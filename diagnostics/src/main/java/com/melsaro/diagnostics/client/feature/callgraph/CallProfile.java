/*
 * Shows a call profile for one tree of call nodes, either in its own frame (IDE constructor, root
 * node given up front) or inside a solution view, where the root node arrives later through an
 * instance tree data handle. In the solution path getView calls build, which shows a wait message
 * and subscribes a listener; once a tree with children arrives, switchToProfileView unsubscribes
 * and swaps in the graph. generateGraph builds a PaperDiagram plus diagram, tree table and
 * inspector panels and keeps them in fields that selectNodeMatching and the HTML export reuse
 * later. Most public methods first check the shared feature state, so a disposed profile throws.
 */
package com.melsaro.diagnostics.client.feature.callgraph;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;
import com.jidesoft.swing.JideSplitPane;
import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.datasource.DataHandleListener;
import com.melsaro.diagnostics.client.datasource.InstanceTreeDataHandle;
import com.melsaro.diagnostics.client.datasource.SummaryDataHandle;
import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.feature.FeatureDataContext;
import com.melsaro.diagnostics.client.feature.FeatureViewType;
import com.melsaro.diagnostics.client.feature.ProfilerFeature;
import com.melsaro.diagnostics.client.feature.error.ErrorManager;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.feature.title.FeatureTitleTextBuilder;
import com.melsaro.diagnostics.client.feature.title.FeatureTitleTooltipBuilder;
import com.melsaro.diagnostics.client.feature.view.FeatureView;
import com.melsaro.diagnostics.client.gui.diagram.api.ICalledObjectShape;
import com.melsaro.diagnostics.client.gui.diagram.api.IShape;
import com.melsaro.diagnostics.client.gui.diagram.api.NoGraphDataException;
import com.melsaro.diagnostics.client.gui.diagram.swing.TreeTablePanel;
import com.melsaro.diagnostics.client.gui.jide.swing.GripperSplitPane;
import com.melsaro.diagnostics.client.gui.swing.GradientJPanel;
import com.melsaro.diagnostics.client.gui.swing.HtmlFileSaver;
import com.melsaro.diagnostics.client.gui.swing.MessageOrContentPanel;
import com.melsaro.diagnostics.client.reporting.EnterpriseFeatureExporter;
import com.melsaro.diagnostics.client.reporting.ProfileReportGenerator;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.resources.ResourceManagerKey;
import com.melsaro.diagnostics.client.solution.SolutionState;
import com.melsaro.diagnostics.client.solution.formatting.TimeRangeFormatter;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.SolutionNavigator;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.client.solution.navigation.TreeSummaryNavigationContext;
import com.melsaro.diagnostics.client.xml.XmlUtil;
import com.melsaro.diagnostics.common.data.graph.EntityKeyHelper;
import com.melsaro.diagnostics.common.data.graph.IInstanceNode;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.TreeSummary;
import com.melsaro.diagnostics.common.data.graph.impl_oo.InstanceTreeNode;
import com.melsaro.diagnostics.common.data.graph.node.FragmentData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.data.graph.node.TreeData;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.security.AccessControlException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Acts as both the feature and its single primary view; getFeatureView returns this for any view
 * type.
 */
public class CallProfile implements ProfilerFeature, FeatureView {
   
   /**
    * Source of every user-visible string here, including the titles, messages and export file
    * names.
    */
   private final IResourceManager resourceManager = ResourceManager.getResourceManager(
            ResourceManagerKey.class);
   /**
    * Holds the target, the disposed and active flags and the feature data context;
    * verifyNotDisposed and dispose both read its disposed flag.
    */
   private final DiagnosticsFeatureState callProfileState;

   private TimeRangeFormatter timeRangeFormatter;

   /**
    * Set by the IDE constructor, or in the solution path by the data listener once a non-empty
    * tree arrives; until then it is null, and showInWindow and the IDE title builder dereference
    * it.
    */
   private ITreeNode rootNode;
   /**
    * Chooses the instance or aggregate resource keys and sets the diagram's aggregate flag to its
    * inverse; the solution constructor always passes true.
    */
   private final boolean isInstanceTree;
   /**
    * Non-null only while subscribed to instanceTreeDataHandle; switchToProfileView and dispose
    * clear it.
    */
   private DataHandleListener<ITreeNode> dataListener;

   //~ Solution UI utilities: don't use with IDE Call Profile!
   private SolutionState solutionState;

   /**
    * Null until build runs, so getView uses it to tell whether the view already exists; it shows
    * messages until the graph panel replaces them.
    */
   private MessageOrContentPanel content;
   private JPanel view;
   /**
    * Passed to DiagramPanel; true for the IDE frame, false when embedded in a solution.
    */
   private boolean isDialog;
   /**
    * True only through the solution constructor; it selects the title and tooltip builders in
    * CallProfileDescription.
    */
   private final boolean isEnterprise;
   /**
    * Replaced on each generateGraph call, and the old one is disposed first.
    */
   private CallProfileInspector inspector;
   private PaperDiagram diagram;
   private DiagramPanel diagramPanel;
   private TreeTablePanel treeTablePanel;
   /**
    * Stays null in the IDE path, and activate and findRootNode dereference it, so those work only
    * for solution profiles.
    */
   private SummaryDataHandle dataHandle;
   private SolutionNavigator solutionNavigator;
   private final ErrorManager errorManager;
   private InstanceTreeDataHandle instanceTreeDataHandle;
   /**
    * Taken only from a TreeSummaryNavigationContext; findRootNode requires it, and getDisplayDate
    * and getInstanceLatencyMicros fall back to it when the root is not an instance node.
    */
   private TreeSummary treeSummary;
   private final Feature.Description description;

   /**
    * Initial size of the frame opened by showInWindow.
    */
   private static final int DEFAULT_WINDOW_WIDTH = 700;
   private static final int DEFAULT_WINDOW_HEIGHT = 500;
   
   /**
    * IDE-specific constructor. Solution-specific data (dataHandle, solutionState, etc) is null.
    *
    * @param rootNode
    * @param isInstanceTree
    * @param errorManager
    * @param xmlUtil
    * @param timeRangeFormatter
    */
   public CallProfile(ITreeNode rootNode,
                      boolean isInstanceTree,
                      ErrorManager errorManager,
                      XmlUtil xmlUtil,
                      TimeRangeFormatter timeRangeFormatter) {
      // The target is PROFILE_SCREEN for an instance tree and AGGREGATE_PROFILE otherwise;
      // isEnterprise is false, so the description uses the IDE title builder.
      this(errorManager,
           new DiagnosticsFeatureState(null,
                                       isInstanceTree ?
                                       Target.PROFILE_SCREEN : Target.AGGREGATE_PROFILE,
                                       xmlUtil, new NavigationContext()),
           isInstanceTree, false, timeRangeFormatter);
      // rootNode is set only after the delegated constructor returns, so the description created
      // there cannot see it; the IDE title builder reads it lazily, which is why it still works.
      this.rootNode = rootNode;
      // Makes DiagramPanel build in dialog mode for the separate frame.
      this.isDialog = true;
   }

   /**
    * Solution-specific constructor. Solution-specfic data is non-null
    *
    * @param solutionState
    * @param dataHandle
    * @param solutionNavigator
    * @param errorManager
    */
   public CallProfile(SolutionState solutionState,
                      NavigationContext navigationContext,
                      DiagnosticsFeatureState featureState,
                      SummaryDataHandle dataHandle,
                      SolutionNavigator solutionNavigator,
                      ErrorManager errorManager,
                      FeatureDataContext parentFeatureDataContext,
                      TimeRangeFormatter timeRangeFormatter) {

      this(errorManager, featureState, true, true, timeRangeFormatter); // we are always an 'instance' instance.
      this.solutionState = solutionState;
      this.isDialog = false;
      this.dataHandle = dataHandle;
      this.solutionNavigator = solutionNavigator;

      // Any other kind of context leaves treeSummary null, and a later getView then fails in
      // findRootNode with IllegalArgumentException.
      if (navigationContext instanceof TreeSummaryNavigationContext) {
         this.treeSummary = ((TreeSummaryNavigationContext) navigationContext).getTreeSummary();
      }

      // The summary's data goes into the parent context before the feature's own context is reset
      // from it, so the lookups in that context, such as the probe data used by generateGraph, can
      // include it.
      if (this.treeSummary != null) {
         parentFeatureDataContext.addContext(this.treeSummary.getData()); 
      }

      featureState.getFeatureDataContext().resetFromContext(parentFeatureDataContext);
   }

   /**
    * Shared by both public constructors; the description is created last because its title code
    * reads isEnterprise, isInstanceTree and the resource manager.
    */
   private CallProfile(ErrorManager errorManager,
                       DiagnosticsFeatureState callProfileState,
                       boolean isInstanceTree, boolean isEnterprise,
                       TimeRangeFormatter timeRangeFormatter) {
      this.errorManager = errorManager;
      this.callProfileState = callProfileState;
      this.isInstanceTree = isInstanceTree;
      this.isEnterprise = isEnterprise;
      this.timeRangeFormatter = timeRangeFormatter;
      this.description = new CallProfile.CallProfileDescription();
   }

   public Target getTarget() {
      return callProfileState.getTarget();
   }

   /**
    * Guard used by most public methods; the dispose flag lives in callProfileState, not in this
    * object.
    */
   private void verifyNotDisposed() {
      if (callProfileState.isDisposed()) {
         throw new IllegalStateException("Attempting to use " + this.getTarget() +
                                         " after it's been disposed!");
      }
   }

   // ----- XMLable Implementation ----------------------

   public String toXML() {
      // Produces a Feature element named CallProfile with the target as id, then the state's own
      // XML and empty Controls and Views elements.
      verifyNotDisposed();
      final StringBuffer xml = new StringBuffer("<Feature name=\"");
      xml.append("CallProfile");
      xml.append("\" id=\"");
      xml.append(getTarget().toString());
      xml.append("\">\n");

      xml.append(getFeatureState().toXML());

      xml.append("\t<Controls>\n");
      xml.append("\t</Controls>\n");

      xml.append("\t<Views>\n");
      xml.append("\t</Views>\n");

      xml.append("</Feature>\n\n");

      return xml.toString();
   }

   // ---------------------------------------------------------------

   public DiagnosticsFeatureState getFeatureState() {
      return callProfileState;
   }

   /**
    * Does nothing; the profile has no periodic updates to start or stop.
    */
   public void startUpdating() {

   }

   public void stopUpdating() {
   }

   /**
    * Disposing twice logs a warning and throws; the data listener is removed only if the profile
    * is still waiting for its tree.
    */
   public void dispose() {
      if (callProfileState.isDisposed()) {
         Loggers.USER_INTERFACE
               .warning("DiagnosticsFeature DISPOSED when already disposed: " + this.getTarget());
         throw new IllegalStateException("Attempting to use " + this.getTarget() +
                                         " after it's been disposed!");
      }

      callProfileState.dispose();

      if (null != dataListener) {
         instanceTreeDataHandle.removeListener(dataListener);
         dataListener = null;
      }

      if (null != inspector) {
         inspector.dispose();
         inspector = null;
      }
   }

   /**
    * Builds the view on the first call only, so later calls return the same panel and do not
    * subscribe again.
    */
   public JPanel getView() {
      verifyNotDisposed();
      if (null == content) {
         build();
      }
      return view;
   }

   /**
    * Ignored; the navigation context is only read in the solution constructor.
    */
   public void setNavigationContext(NavigationContext navigationContext) {
   }

   public FeatureViewType getType() {
      verifyNotDisposed();
      return FeatureViewType.PRIMARY;
   }

   public Feature.Description getDescription() {
      verifyNotDisposed();
      return this.description;
   }

   /**
    * Opens the frame at its default position with no offset.
    */
   public void showInWindow(ExternalEnvironment environment) {
      verifyNotDisposed();
      showInWindow(environment, 0, 0);
   }

   /**
    * IDE path: rootNode must already be set, because the frame title uses its display name.
    */
   public void showInWindow(ExternalEnvironment environment, final int xOffset,
                            final int yOffset) {

      verifyNotDisposed();

     //JComponent containing the graph (and any other necessary widgets)
      final JComponent component = createGraphComponent();

      final String title = resourceManager.getFormattedString(
            "call_profile_dialog.title", new String[]{rootNode.getData().getDisplayName()});
      final JFrame dialog = new JFrame(title);

      dialog.setContentPane(new GradientJPanel());

      dialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

      dialog.getContentPane().setLayout(new BorderLayout());
      dialog.setSize(new Dimension(DEFAULT_WINDOW_WIDTH,DEFAULT_WINDOW_HEIGHT));
      dialog.setLocationRelativeTo(environment.getFrame());
      dialog.setIconImage(Icons.DIAGNOSTICS_ICON.getImage());
      // Closing the frame disposes the whole feature, so the CallProfile can't be used again
      // afterwards; the listener then removes itself.
      dialog.addWindowListener(new WindowAdapter() {
         public void windowClosed(WindowEvent e) {
            dispose();
            dialog.removeWindowListener(this);
         }

      });

      // offset this window by the given amounts
      final Point current = dialog.getLocation();
      // For example, a centred frame at (400, 300) with offsets 20 and 20 moves to (420, 320).
      dialog.setLocation((int) current.getX() + xOffset, (int) current.getY() + yOffset);

      //show the frame before we add the graph... frame is hidden again below
      dialog.setVisible(true);

      // If graph generation failed, the frame stays visible with only its gradient background;
      // otherwise it is hidden, filled and shown again.
      if (null != component) {
         dialog.setVisible(false);
         dialog.getContentPane().add(component, BorderLayout.CENTER);
         dialog.setVisible(true);
      }
   }

   /**
    * Generate the profile graph for the root node, or for its children if the root
    * is a pseudo fragment.
    *
    * @return the diagram panel we generated, or null if no content was generated.
    */
   private JComponent createGraphComponent() {
      final List<INode> nodes = new ArrayList<INode>();
      // A pseudo fragment root is replaced by its children, so a pseudo fragment with three
      // children gives three root nodes in the diagram; this applies only when the root is an
      // InstanceTreeNode.
      if (rootNode instanceof InstanceTreeNode && rootNode.getData() instanceof FragmentData &&
          ((FragmentData) rootNode.getData()).isPseudoFragment()) {
         final Iterator i = rootNode.getChildIterator();

         while (i.hasNext()) {
            nodes.add((INode) i.next());
         }
      } else {
         nodes.add(rootNode);
      }

      JComponent component = null;

      // A NoGraphDataException is logged, not thrown, and callers get null and must handle it.
      try {
         component = generateGraph(nodes);
      } catch (NoGraphDataException ngde) {
         Loggers.USER_INTERFACE.severe("Unable to generate profile", ngde);
      }
      return component;
   }

   /**
    * Returns null for aggregate trees; for instance trees it formats the root's end time relative
    * to the run start if one is known, otherwise the raw end time.
    */
   String getDisplayDate() {
      String displayDate = null;

      if (isInstanceTree) {
         final long endTime;

         // An instance root node supplies its own end time; otherwise the tree summary must, and
         // with neither the method throws.
         if (rootNode instanceof IInstanceNode) {
            final IInstanceNode instanceNode = (IInstanceNode) rootNode;
            endTime = instanceNode.getEndTime();
         } else if (null != treeSummary) {
            endTime = treeSummary.getEndTime();
         } else {
            throw new IllegalArgumentException(
                  "Unable to determine the end time from an 'instance' tree!");
         }

         long startTimeInMillis = 0;
         if (solutionState != null) {
            final Calendar runStart = solutionState.getRunStart();
            // A run start of zero or less counts as unknown and leaves the start at 0; the zone
            // offset added is the one in force at epoch 0.
            if (runStart.getTimeInMillis() > 0L) {
               // add a TZ offset to convert to GMT
               startTimeInMillis = runStart.getTimeInMillis() +
                                   TimeZone.getDefault().getOffset(0L);
            }
         }

         // The start in milliseconds is scaled by 1000 to match endTime's units, and the
         // difference is divided by 1000: endTime 5,000,000 with a start of 1,000 gives (5,000,000
         // − 1,000,000) / 1000 = 4,000.
         displayDate = timeRangeFormatter.getFormattedTime((endTime - (startTimeInMillis * 1000L)) / 1000L,
                                                                 null);
      }

      return displayDate;
   }

   /**
    * Only valid for instance trees; an aggregate profile throws IllegalStateException.
    */
   long getInstanceLatencyMicros() {
      final long latencyMicros;

      if (isInstanceTree) {
         if (rootNode instanceof IInstanceNode) {
            final IInstanceNode instanceNode = (IInstanceNode) rootNode;
            // For example, start 1,200 and end 4,700 give a latency of 3,500.
            latencyMicros = instanceNode.getEndTime() - instanceNode.getStartTime();
         } else if (null != treeSummary) {
            latencyMicros = treeSummary.getTotalTime();
         } else {
            throw new IllegalArgumentException("Unable to determine the latency from an 'instance' tree!");
         }
      } else {
         throw new IllegalStateException();
      }

      return latencyMicros;
   }

   /**
    * The content panel sits in a single form cell that grows both ways, and the wait message stays
    * until the listener in findRootNode replaces it.
    */
   private void build() {
      content = new MessageOrContentPanel();

      content.displayMessage(resourceManager.getString("call_profile.wait_message"));

      final FormLayout layout = new FormLayout("fill:default:grow");
      final PanelBuilder builder = new PanelBuilder(layout);
      builder.appendRow("fill:default:grow");

      builder.add(content.panel);

      view = builder.getPanel();
      view.setOpaque(false);
      view.setBackground(ColorsAndBorders.TRANSPARENT);

      //subscribe for the instance tree data
      findRootNode();
   }

   private JComponent generateGraph(List<INode> nodes)
         throws NoGraphDataException {
      try {
         // Turns off the AWT font advance cache before drawing; if a security manager forbids
         // this, the refusal is only logged and the graph is still built.
         System.setProperty("sun.awt.font.advancecache", "off");
      } catch (AccessControlException ace) {
         Loggers.USER_INTERFACE.warning("Unable to set property " + ace);
      }

      // The previous diagram is closed and the old inspector disposed before they are replaced, so
      // calling this again does not leave the old ones open.
      if (null != diagram) {
         diagram.close();
         diagram = null;
      }
      if (inspector != null) {
         inspector.dispose();
         inspector = null;
      }
      diagram = generateDiagram(nodes);
      diagramPanel = new DiagramPanel(diagram, this, isDialog);
      treeTablePanel = new TreeTablePanel(diagram, isInstanceTree);

      // The inspector gets the ProbeData entry found in the feature data context's node list.
      final ProbeData probeData =
            EntityKeyHelper
                  .getDataOfType(ProbeData.class,
                                 callProfileState.getFeatureDataContext().getNodeDataList());

      inspector = new CallProfileInspector(probeData, treeTablePanel, solutionState, resourceManager,
                                           isInstanceTree);

      final JPanel inspectorPanel = inspector.getView();

      // The preferred sizes set the relative shares: table against inspector 70 to 30, and diagram
      // against the table and inspector row 65 to 35.
      final JideSplitPane tableInspectorSplitter = new GripperSplitPane(SwingConstants.VERTICAL);
      tableInspectorSplitter.setPreferredSize(new Dimension(100, 35));
      tableInspectorSplitter.setOpaque(false);
      tableInspectorSplitter.setBackground(ColorsAndBorders.TRANSPARENT_BG_COLOR);

      treeTablePanel.setPreferredSize(new Dimension(70, 100));
      inspectorPanel.setPreferredSize(new Dimension(30, 100));

      tableInspectorSplitter.addPane(treeTablePanel);
      tableInspectorSplitter.addPane(inspectorPanel);

      final JideSplitPane topBottomSplitter = new GripperSplitPane(SwingConstants.HORIZONTAL);
      topBottomSplitter.setOpaque(false);
      topBottomSplitter.setBackground(ColorsAndBorders.TRANSPARENT_BG_COLOR);
      topBottomSplitter.setPreferredSize(new Dimension(100, 25));

      diagramPanel.setPreferredSize(new Dimension(100, 65));

      topBottomSplitter.addPane(diagramPanel);
      topBottomSplitter.addPane(tableInspectorSplitter);

      final JPanel featureView = new JPanel(new BorderLayout());
      featureView.setBackground(ColorsAndBorders.TRANSPARENT);
      featureView.setOpaque(false);
      featureView.setDoubleBuffered(true);
      featureView.add(topBottomSplitter);

      return featureView;
   }

   private PaperDiagram generateDiagram(List<INode> nodes)
         throws NoGraphDataException {
      PaperDiagram diagram = new PaperDiagram();
      // An aggregate diagram is simply one that is not an instance tree; the IDE title builder
      // reads this flag and the profile flag back from the diagram.
      diagram.setAggregate(!isInstanceTree);
      diagram.setProfile(true);
      diagram.generate(nodes);
      diagram.setInitialized(false);
      return diagram;
   }

   /**
    * Requires both treeSummary and dataHandle, so only solution profiles can reach it through
    * getView.
    */
   private void findRootNode() {
      //subscribe to the instance tree manager

      if (treeSummary == null) {
         throw new IllegalArgumentException("No TreeSummary to display!");
      }

      instanceTreeDataHandle = dataHandle.createInstanceTreeDataHandle(treeSummary);

      dataListener = new DataHandleListener.Adapter<ITreeNode>() {
         // Four outcomes: an error shows profile.instance.data.error (or the aggregate key) with
         // the error message; a null tree shows the same key with an empty argument; a tree with
         // children becomes the root and the view switches; a childless tree shows the
         // data.not_yet message and the listener keeps waiting.
         public void dataChanged(ITreeNode tree, Exception error) {
            if (null != error) {
               final String errorMsg = resourceManager.getFormattedString(
                     getResourceKey("profile", isInstanceTree, "data.error"),
                     new String[]{error.getMessage()});
               content.displayMessage(errorMsg);
            } else if (null == tree) {
               final String noData = resourceManager.getFormattedString(
                     getResourceKey("profile", isInstanceTree, "data.error"), new String[]{""});
               content.displayMessage(noData);
            } else if (tree.getChildIterator().hasNext()) {
               rootNode = tree;
               switchToProfileView();
            } else {
               final String noDataYet = resourceManager.getString(
                     getResourceKey("profile", isInstanceTree, "data.not_yet"));
               content.displayMessage(noDataYet);
            }
         }

      };

      instanceTreeDataHandle.addListener(dataListener);
   }

   /**
    * The listener is removed first so that later data changes do not rebuild the graph.
    */
   private void switchToProfileView() {
      //must remove the listener here since we're not going
      //to have to use the manager again
      instanceTreeDataHandle.removeListener(dataListener);
      dataListener = null;

      final FormLayout layout = new FormLayout("fill:default:grow");
      final PanelBuilder builder = new PanelBuilder(layout);
      builder.appendRow("fill:default:grow");

      // NOTE: this might return "null"
      final Component split = createGraphComponent();
      // When generation fails, the data error message is shown and content keeps showing that
      // message.
      if (null == split) {
         content.displayMessage(resourceManager.getFormattedString(
               getResourceKey("profile", isInstanceTree, "data.error"), new String[]{""}));
         return;
      }

      builder.add(split);

      final JPanel panel = builder.getPanel();
      panel.setOpaque(false);
      panel.setBackground(ColorsAndBorders.TRANSPARENT);
      content.displayContent(panel);
   }

   /**
    * Scans the diagram's shapes in order and selects the first called-object shape whose record
    * data equals the argument; with no match the current selection stays. A diagram must already
    * have been generated.
    */
   public void selectNodeMatching(INodeData data) {
      verifyNotDisposed();
      IShape match = null;
      final Iterator i = diagram.getShapeIterator();
      while (i.hasNext()) {
         final IShape shape = (IShape) i.next();

         if (!(shape instanceof ICalledObjectShape)) {
            continue;
         }

         final ICalledObjectShape icos = (ICalledObjectShape) shape;

         if (data.equals(icos.getRecord().getData())) {
            match = shape;
            break;
         }
      }

      if (null != match) {
         diagram.clearSelection();
         match.setSelected(true);
         diagram.scrollSelectedToVisible();
      }
   }

   public boolean isExportable() {
      verifyNotDisposed();
      return true;
   }

   /**
    * The report name is the formatted default export string plus the current date, with spaces
    * turned into underscores, so a title such as "My Report 01" becomes "My_Report_01".
    */
   public void export() {
      verifyNotDisposed();
      final SimpleDateFormat dateFormat =
            new SimpleDateFormat(resourceManager.getString("reports.date_format"));
      final Date reportDate = new Date(System.currentTimeMillis());
      final String[] parameterKeys =
      {"reports.diagnostics", getResourceKey("reports", isInstanceTree, "profile")};
      String title = resourceManager
            .getResourceFormattedString("reports.default_export", parameterKeys) + "_" +
                          dateFormat.format(reportDate);

      // replace spaces with underscores for the interests of making this usable as a filename
      title = title.replaceAll(" ", "_");
      final HtmlFileSaver fileSaver = HtmlFileSaver.getInstance(title, true);
      final File baseFile = fileSaver.getFileToSave(getView());
      final String comments = fileSaver.getComments();

      // Any failure while writing is logged and also reported to the user through the error
      // manager.
      try {
         saveToHtml(baseFile, reportDate, comments);
      } catch (Exception e) {
         Loggers.USER_INTERFACE.severe("Unable to generate profile html", e);
         errorManager.postError(resourceManager.getString("profile.error_generating_report"), e);
      }
   }


   /**
    * A null base file returns without writing anything. The image is written inside the files
    * directory under the base name plus ".png", so a base file named "report" gives report.png.
    */
   public void saveToHtml(File baseFile, Date reportDate, String comments) throws IOException {
      verifyNotDisposed();
      if (baseFile == null) return;
      final File htmlFile = EnterpriseFeatureExporter.getHtmlFile(baseFile);
      final File filesDir = EnterpriseFeatureExporter.getFilesDirectory(baseFile);
      final File imageFile = new File(filesDir, baseFile.getName() + ".png");

      ProfileReportGenerator.saveHtmlForDiagram(this, diagramPanel, treeTablePanel, htmlFile,
                                                filesDir, imageFile, solutionState, inspector,
                                                reportDate, solutionNavigator,
                                                comments,
                                                resourceManager);
   }

   /**
    * Creates the resource key for Diagnostics UI resources needing to distinghuish between
    * Instance and Aggregate.
    *
    * @param context handle to a namespace.  Can be null.
    * @param instance true if an instance tree
    * @param id the rest of the key.  Can be null.
    * @return the key for the intended resource
    */
   private static final String getResourceKey(String context, boolean instance, String id) {
      final StringBuffer buf = new StringBuffer();
      if (context != null) {
         buf.append(context);
         buf.append(".");
      }
      buf.append(instance ? "instance" : "aggregate");
      if (id != null) {
         buf.append(".");
         buf.append(id);
      }
      return buf.toString();
   }

   public int getPriority() {
      verifyNotDisposed();
      return 0;
   }

   public String getTooltip() {
      verifyNotDisposed();
      return null;
   }

   public Icon getIcon() {
      verifyNotDisposed();
      return null;
   }

   /**
    * Dereferences dataHandle, so it works only for solution profiles; when the handle has a time
    * range, the state is activated in zoom mode instead.
    */
   public void activate() {
      verifyNotDisposed();
      Loggers.USER_INTERFACE.debug("DiagnosticsFeature ACTIVATE: " + this.getTarget());
      if (!dataHandle.hasTimeRange()) {
         callProfileState.activate();
      } else {
         callProfileState.activateZoom();
      }
   }

   /**
    * Deactivates only an active state, so repeated calls are harmless.
    */
   public void deactivate() {
      verifyNotDisposed();
      if (callProfileState.isActive()) {
         callProfileState.deactivate();
      }
   }

   public SummaryDataHandle getDataHandle() {
      verifyNotDisposed();
      return dataHandle;
   }

   public FeatureView getFeatureView(FeatureViewType viewType) {
      verifyNotDisposed();
      return this;
   }

   /**
    * Listeners are not stored, and removeListener always reports false.
    */
   public void addListener(Feature.Listener listner) {
      verifyNotDisposed();
   }

   public boolean removeListener(Feature.Listener listener) {
      return false;
   }

   /**
    * The basic title is computed once by the field initializer, before the constructor body runs,
    * and is returned by every getter except getLongTitle and sometimes getTitleToolTip.
    */
   private class CallProfileDescription implements Feature.Description {
      private final FeatureTitleTextBuilder titleTextBuilder;
      private final FeatureTitleTooltipBuilder titleTooltipBuilder;
      private final String basicTitle = createTitle();

      public CallProfileDescription() {
         // Enterprise profiles get dedicated text and tooltip builders; the IDE gets an inline
         // text builder and no tooltip builder, so its tooltip falls back to the basic title.
         if (isEnterprise) {
            titleTextBuilder = new CallProfileTitleTextBuilder(CallProfile.this, resourceManager, timeRangeFormatter);
            titleTooltipBuilder = new CallProfileTitleTooltipBuilder(CallProfile.this, resourceManager, timeRangeFormatter);
         }
         else {
            titleTooltipBuilder = null;
            // IDE-specific title text builder
            titleTextBuilder = new FeatureTitleTextBuilder() {
               // Reads diagram, rootNode and the display date at call time, so it only works once
               // the graph has been generated; the instance format takes the date as an extra
               // argument, and its arguments come in a different order from the aggregate format.
               public String buildText() {
                  String label;

                  String labelPrefix;
                  if (isInstanceTree) {
                     labelPrefix = resourceManager.getString("diagram_panel.label_prefix_instance");
                  }
                  else {
                     labelPrefix = resourceManager.getString("diagram_panel.label_prefix_aggregate");
                  }

                  String diagramType;
                  if (diagram.isProfile()) {
                     diagramType = resourceManager.getString("diagram_panel.label_suffix_profile");
                  }
                  else {
                     diagramType = resourceManager.getString("diagram_panel.label_suffix_callgraph");
                  }

                  String objectType;
                  objectType = resourceManager.getString("diagram_panel.label_object_type_server_request");

                  String displayName = rootNode.getData().getDisplayName();
                  String displayDate = getDisplayDate();
                  if (diagram.isAggregate()) {
                     label = resourceManager.getFormattedString(
                           "diagram_panel.label_aggregate", new String[]{labelPrefix, diagramType, objectType, displayName});
                  }
                  else {
                     label = resourceManager.getFormattedString(
                           "diagram_panel.label_instance",
                           new String[]{diagramType, labelPrefix, objectType, displayName, displayDate});
                  }

                  return label;
               }

            };
         }
      }

      public String getLongTitle() {
         return titleTextBuilder.buildText();
      }

      public String getTitleToolTip() {
         if (null != titleTooltipBuilder) {
            return titleTooltipBuilder.buildTooltip();
         } else {
            return basicTitle;
         }
      }

      public String getContextDescription() {
         return basicTitle;
      }

      public String getContextToolTip() {
         return basicTitle;
      }

      public String getLongDescription() {
         return basicTitle;
      }

      public String getShortTitle() {
         return basicTitle;
      }

      public void setUserName(String userName) {
      }

      /**
       * Enterprise uses profile.title, or profile.title.cross_vm when the summary's tree data is
       * of type TAGGED_TREE; the IDE formats call_profile.title with the string for
       * call_profile.instance or call_profile.aggregate.
       */
      private String createTitle() {
         final String title;
         if (isEnterprise) {
            String resourceKey;
            resourceKey = "profile.title";

            if (treeSummary != null) {
               TreeData treeData = (TreeData) treeSummary.getData();

               Metric.Type type = treeData.getType();
               if (type != null && type.equals(Metric.Type.TAGGED_TREE)) {
                  resourceKey = resourceKey.concat(".cross_vm");
               }
            }

            title = resourceManager.getString(resourceKey);
         } else {
            final String treeType = resourceManager.getString(
                  getResourceKey("call_profile", isInstanceTree, null));

            title = resourceManager.getFormattedString(
                    "call_profile.title", new String[]{treeType});
         }
         return title;
      }

   }

}
