/*
 * Builds an HTML report for one call profile and writes it to a file, with its PNG images in a
 * directory beside it. saveHtmlForDiagram builds the whole page in one StringBuffer. It adds a
 * header table with the title, metadata rows from the solution state and the navigator's context
 * path, an optional snapshot of the diagram panel painted on the Swing thread, and a text copy of
 * the call graph tree table read back through its cell renderers. Then come the inspector's
 * property list and the optional comments. escapeHtml guards most inserted text, and
 * appendStyleSheet supplies the style-0, style-1 and style-2 classes the cells use. Nothing
 * reaches the HTML file until the buffer is complete.
 */
package com.melsaro.diagnostics.client.reporting;

import com.melsaro.diagnostics.client.component.helpers.RecordInspector;
import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.feature.callgraph.CallProfile;
import com.melsaro.diagnostics.client.feature.callgraph.CallProfileInspector;
import com.melsaro.diagnostics.client.feature.callgraph.DiagramPanel;
import com.melsaro.diagnostics.client.gui.diagram.api.ICalledObjectShape;
import com.melsaro.diagnostics.client.gui.diagram.swing.TreeTablePanel;
import com.melsaro.diagnostics.client.gui.swing.treetable.PTreeTable;
import com.melsaro.diagnostics.client.gui.swing.util.SwingRunnable;
import com.melsaro.diagnostics.client.gui.swing.util.SwingThreader;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.solution.SolutionState;
import com.melsaro.diagnostics.client.solution.navigation.SolutionNavigator;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Holds only static methods and no fields, so calls share no state and the class never needs an
 * instance.
 */
public class ProfileReportGenerator {

  /**
   * Saves an HTML representation of the current information in the report.
   *
   * @param callProfile The CallProfile to save.
   * @param diagramPanel A diagram panel within which to draw the profile.
   * @param treeTablePanel Panel containing the tree table.
   * @param htmlFile The file to which to save the html.
   * @param imageDir The directory in which to store the html image files.
   * @param diagImgFile The image file to which to save an image of the diagram.
   * @param solutionState The solution state settings used to interpret information in the call profile.
   * @param profileInspector Models properties inspector
   * @param reportDate The date that the report was generated
   * @param projNavigator The navigator whose context is listed as the navigation path of the report.
   * @param comments Any comments that the user might have wanted to add.
   * @param resourceManager Resource manager.
   * @exception java.io.IOException if an I/O exception occurs when writing the diagram information
   *                to file.
   */
  public static void saveHtmlForDiagram(CallProfile callProfile,
                                        final DiagramPanel diagramPanel,
                                        final TreeTablePanel treeTablePanel,
                                        File htmlFile,
                                        File imageDir,
                                        File diagImgFile,
                                        SolutionState solutionState,
                                        CallProfileInspector profileInspector,
                                        Date reportDate,
                                        SolutionNavigator projNavigator,
                                        String comments,
                                        IResourceManager resourceManager)
          throws IOException {
    // Both streams start as null so the finally block can tell which ones were opened; an
    // exception before either is created leaves nothing to close.
    OutputStreamWriter htmlOut = null;
    FileOutputStream diagImgOut = null;

    try {
      // Generate the HTML text buffer
      StringBuffer htmlBuf = new StringBuffer();
      htmlBuf.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">\n");
      htmlBuf.append("<html>\n");
      // The browser title uses the short title, while the visible heading below uses the long
      // title; both are escaped.
      htmlBuf.append("<head><title>" +
              escapeHtml(callProfile.getDescription().getShortTitle()) + "</title></head>");
      // Must come before any row that names a style-N class, since those classes are defined only
      // in this block.
      appendStyleSheet(htmlBuf);

      // The header is a seven-column grid. Each row's colspans must add up to seven cells, or the
      // rows below would shift.
      htmlBuf.append("<table cellspacing=\"0\" cellpadding=\"0\">");

      // These File objects are only computed here; the PNGs are written later, inside the diagram
      // branch, after imageDir exists. Every img tag uses imageDir.getName() plus the file name, a
      // relative path, so it resolves to a directory of that name next to the HTML file.
      File logoFile = new File(imageDir, "merc_logo.png");
      File diamondFile = new File(imageDir, "merc_diamond.png");
 
      String featureTitle = escapeHtml(callProfile.getDescription().getLongTitle());
 
      htmlBuf.append("<tr style=\"height: 48pt\">");
      htmlBuf.append("<td style=\"width: 292pt\"  colspan=\"4\"><div class=\"style-0\"><img src=\"" + imageDir.getName() + "/" + "merc_logo.png" + "\" width=\"223\" height=\"48\" ></div></td>");
      htmlBuf.append("<td style=\"width: 90pt\">&nbsp;</td>");
      htmlBuf.append("<td style=\"width: 90pt\">&nbsp;</td>");
      htmlBuf.append("<td style=\"width: 176pt\">&nbsp;</td>");
      htmlBuf.append("</tr>");
      htmlBuf.append("<tr style=\"height: 32pt\">");
      htmlBuf.append("<td style=\"width: 40pt\"  colspan=\"2\"><div class=\"style-0\"><img src=\"" + imageDir.getName() + "/" + "merc_diamond.png" + "\" width=\"40\" height=\"34\" ></div></td>");
      htmlBuf.append("<td style=\"width: 608pt; border-bottom: 1.5pt; border-bottom-style: solid; border-bottom-color: #54658c; color=#54658c\"  colspan=\"5\"><div class=\"style-1\"><h2>" + featureTitle + "</h2></div></td>");
      htmlBuf.append("</tr>");
      // The spacer row sets the seven column widths: 22+18+60+192+90+90+176 = 648pt. That matches
      // 40+608 in the title row and 292+90+90+176 in the logo row.
      htmlBuf.append("<tr style=\"height: 5pt\">");
      htmlBuf.append("<td style=\"width: 22pt\">&nbsp;</td>");
      htmlBuf.append("<td style=\"width: 18pt\">&nbsp;</td>");
      htmlBuf.append("<td style=\"width: 60pt\">&nbsp;</td>");
      htmlBuf.append("<td style=\"width: 192pt\">&nbsp;</td>");
      htmlBuf.append("<td style=\"width: 90pt\">&nbsp;</td>");
      htmlBuf.append("<td style=\"width: 90pt\">&nbsp;</td>");
      htmlBuf.append("<td style=\"width: 176pt\">&nbsp;</td>");
      htmlBuf.append("</tr>");

      // insert metadata items if they are set
      Calendar runStart = solutionState.getRunStart();
      // A run start at or before the epoch (millis 0 or less) counts as unset and gets no row. Any
      // real start time, such as one in 2020, gives a positive value and is shown.
      if (runStart.getTimeInMillis() > 0) {
        htmlBuf.append("<tr style=\"height: 15pt\">");
        htmlBuf.append("<td style=\"width: 100pt\"  colspan=\"3\" nowrap=true><div class=\"style-0\">" + resourceManager.getString("reports.run_start") + ":" + "</div></td>");
        // Date.toString formats in the JVM's default time zone, so the same run can print
        // differently on another machine.
        htmlBuf.append("<td style=\"width: 282pt\" colspan=\"2\" nowrap=true><div class=\"style-2\">" + runStart.getTime().toString() + "</div></td>");
        htmlBuf.append("<td style=\"width: 90pt\">&nbsp;</td>");
        htmlBuf.append("<td style=\"width: 176pt\">&nbsp;</td>");
        htmlBuf.append("</tr>");
      }

      // The report date row is always added, so reportDate must not be null.
      htmlBuf.append("<tr style=\"height: 15pt\">");
      htmlBuf.append("<td style=\"width: 100pt\"  colspan=\"3\" nowrap=true><div class=\"style-0\">" + resourceManager.getString("reports.report_date") + ":" + "</div></td>");
      htmlBuf.append("<td style=\"width: 282pt\" colspan=\"2\" nowrap=true><div class=\"style-2\">" + reportDate.toString() + "</div></td>");
      htmlBuf.append("<td style=\"width: 90pt\">&nbsp;</td>");
      htmlBuf.append("<td style=\"width: 176pt\">&nbsp;</td>");
      htmlBuf.append("</tr>");


      // getGroupBy() must return an object. The row is added only when its display name is
      // non-null and not empty.
      String groupBy = solutionState.getGroupBy().getDisplayName();
      if (groupBy != null && groupBy.length() > 0) {
        GroupBy.Flavor flavor = solutionState.getFlavor();
        String groupByName;
        // The LR and PC flavors label the value as a run id; every other flavor labels it as a
        // customer name. Switching on a null enum throws NullPointerException, so getFlavor() must
        // not return null here.
        switch (flavor) {
          case LR:
          case PC:
            groupByName = resourceManager.getString("reports.run_id");
            break;
          default:
            groupByName = resourceManager.getString("reports.customer_name");
            break;
        }
        htmlBuf.append("<tr style=\"height: 15pt\">");
        htmlBuf.append("<td style=\"width: 100pt\"  colspan=\"3\" nowrap=true><div class=\"style-0\">" + groupByName + ":" + "</div></td>");
        htmlBuf.append("<td style=\"width: 282pt\" colspan=\"2\" nowrap=true><div class=\"style-2\">" + escapeHtml(groupBy) + "</div></td>");
        htmlBuf.append("<td style=\"width: 90pt\">&nbsp;</td>");
        htmlBuf.append("<td style=\"width: 176pt\">&nbsp;</td>");
        htmlBuf.append("</tr>");
      }

      String granularity = null;
      if (null != granularity) {
        htmlBuf.append("<tr style=\"height: 15pt\">");
        htmlBuf.append("<td style=\"width: 100pt\"  colspan=\"3\" nowrap=true><div class=\"style-0\">" + resourceManager.getString("reports.granularity") + ":" + "</div></td>");
        htmlBuf.append("<td style=\"width: 282pt\" colspan=\"2\" nowrap=true><div class=\"style-2\">" + granularity + "</div></td>");
        htmlBuf.append("<td style=\"width: 90pt\">&nbsp;</td>");
        htmlBuf.append("<td style=\"width: 176pt\">&nbsp;</td>");
        htmlBuf.append("</tr>");
      }

      // The iterator's elements are cast to Feature, so the navigator context must hold only
      // Feature objects or a ClassCastException follows.
      Iterator contextIterator = projNavigator.getContextIterator();

      String label = resourceManager.getString("reports.context.navigation") + ":";
      boolean firstPass = true;
      // The first context entry is stepped over, so it never appears in the report.
      if (contextIterator.hasNext()) {
        contextIterator.next();
      }
      // Example: for a context of A, B, C and D, A is skipped. The rows are then the navigation
      // label with B's long description, then "> " with C's long description, then "> " with D's
      // short title. If the context holds one entry or none, no navigation row is written.
      while (contextIterator.hasNext()) {
        Feature feature = (Feature) contextIterator.next();
        String desc = feature.getDescription().getLongDescription();
        StringBuffer navigationBuffer = new StringBuffer();
        // The localized label appears only on the first row written; later rows get an empty label
        // cell and a "> " prefix.
        if (!firstPass) {
          label = "";
          navigationBuffer.append("> ");
        }

        // Peeking with hasNext picks out the last entry, which shows its short title instead of
        // its long description.
        if (contextIterator.hasNext()) {
          navigationBuffer.append(escapeHtml(desc));
        } else {
          navigationBuffer.append(escapeHtml(feature.getDescription().getShortTitle()));
        }
        htmlBuf.append("<tr style=\"height: 15pt\">");
        htmlBuf.append("<td style=\"width: 100pt\"  colspan=\"3\" nowrap=true><div class=\"style-0\">" + label + "</div></td>");
        htmlBuf.append("<td style=\"width: 999pt\" colspan=\"3\" nowrap=true><div class=\"style-2\">" + navigationBuffer.toString() + "</div></td>");
        htmlBuf.append("<td style=\"width: 90pt\">&nbsp;</td>");
        htmlBuf.append("<td style=\"width: 176pt\">&nbsp;</td>");
        htmlBuf.append("</tr>");
        // firstPass is cleared only after a row is written, so the label still goes on the first
        // shown entry even though one entry was skipped.
        firstPass = false;
      }
      htmlBuf.append("</table>");
      htmlBuf.append("<p>");


      htmlBuf.append("<body class=\"body_style\">\n");
      htmlBuf.append("<center>\n");

      htmlBuf.append("<table cellspacing=\"0\" cellpadding=\"0\">\n");
      // With no diagram panel, none of the three PNGs is written and imageDir is not created here.
      // The header and footer img tags still point into imageDir.
      if (diagramPanel != null) {
        // Generate an image of the panel
        JScrollPane scroller = diagramPanel.getScrollPane();
        JViewport viewPort = scroller.getViewport();
        // The snapshot takes the viewport's current size, not the panel's full preferred size, so
        // it covers only that width and height from the panel's origin.
        int width = viewPort.getWidth();
        int height = viewPort.getHeight();
        Image diagramImg = viewPort.createImage(width, height);
        final Graphics diagGraphics = diagramImg.getGraphics();
        // Call the paints in the AWT thread and wait until it is done.
        boolean success = true;
        try {
          // diagGraphics is final so the anonymous SwingRunnable can capture it. This thread
          // blocks until the paint finishes, so the image is complete before it is written to disk
          // below.
          SwingThreader.callInSwingThreadAndWait(new SwingRunnable() {
            protected void doSwingWork() {
              diagramPanel.paint(diagGraphics);
            }
          });
        } catch (InterruptedException intExc) {
          Loggers.USER_INTERFACE.severe("Interrupt error generating HTML for diagram: " +
                  intExc);
          success = false;
        } catch (InvocationTargetException invocTargExc) {
          Loggers.USER_INTERFACE.severe("Invocation target error generating HTML for diagram: " +
                  invocTargExc);
          success = false;
        }

        // Either kind of failure releases the image and graphics, then surfaces as one
        // IOException. Callers handle only the exception the method declares.
        if (!success) {
          if (diagramImg != null) {
            diagramImg.flush();
          }
          if (diagGraphics != null) {
            diagGraphics.dispose();
          }
          throw new IOException("Unable to create diagram image.");
        }

        // Create the directory if it does not already exist                              
        imageDir.mkdirs();

        // The bundled logo and diamond images are copied into imageDir on every run, replacing any
        // files already there with the same names.
        BufferedImage logo = ImageIO.read(Icons.LOGO_URL);
        ImageIO.write(logo, "png", logoFile);
        BufferedImage diamond = ImageIO.read(Icons.LR_DIAMOND_URL);
        ImageIO.write(diamond, "png", diamondFile);

        // Store the diagram image
        diagImgOut = new FileOutputStream(diagImgFile);
        // The cast needs the image from createImage to implement RenderedImage. Writing to the
        // stream does not close it; the finally block does.
        ImageIO.write((RenderedImage) diagramImg, "png", diagImgOut);
        // Flush the file output stream
        diagImgOut.getChannel().force(true);
        diagramImg.flush();
        diagGraphics.dispose();

        // Add the image into the page
        htmlBuf.append("\t<tr>\n");
        htmlBuf.append("\t\t<td>\n");
        htmlBuf.append("\t\t\t<img src=\"");
        htmlBuf.append(imageDir.getName() + "/" + diagImgFile.getName());
        htmlBuf.append("\"");
        htmlBuf.append(" width=\"");
        htmlBuf.append(diagramImg.getWidth(null));
        htmlBuf.append("\" height=\"");
        htmlBuf.append(diagramImg.getHeight(null));
        htmlBuf.append("\" style=\"border: 2px outset;\">\n");
        htmlBuf.append("\t\t</td>\n");
        htmlBuf.append("\t</tr>\n");
      }

      // Output the contents of the call graph table
      if (treeTablePanel != null) {
        // Both the panel and its tree table must exist, or the table section is left out and only
        // the outer table is closed.
        PTreeTable callGraphTable = treeTablePanel.getTreeTable();
        if (callGraphTable != null) {
          htmlBuf.append("\t<tr>\n");
          htmlBuf.append("\t\t<td>\n");
          htmlBuf.append("<table cellspacing=\"0\" cellpadding=\"0\" border=\"1\">\n");
          htmlBuf.append("\t<tr>\n");

          // Output column names
          TableColumnModel tableColumnModel = callGraphTable.getColumnModel();
          // A null column or null header value still emits an empty th, so the header keeps one
          // cell per column and stays in line with the data rows.
          for (int colInd = 0; colInd < tableColumnModel.getColumnCount(); colInd++) {
            htmlBuf.append("\t\t<th style=\"background-color=#54658c; border: 1px outset;\">\n");
            TableColumn tableColumn = tableColumnModel.getColumn(colInd);
            if (tableColumn != null) {
              Object headerValue = tableColumn.getHeaderValue();
              if (headerValue != null) {
                htmlBuf.append(headerValue.toString());
              }
            }
            htmlBuf.append("\t\t</th>\n");
          }
          htmlBuf.append("\t</tr>\n");

          // Output the rows in the table.
          for (int rowInd = 0; rowInd < callGraphTable.getRowCount(); rowInd++) {
            htmlBuf.append("\t<tr>\n");
            // The embedded JTree serves two purposes: it is passed to the tree cell renderer, and
            // it gives each row's path for the depth indent below.
            JTree tree = callGraphTable.getTree();
            for (int colInd = 0; colInd < callGraphTable.getColumnCount(); colInd++) {
              String cellValue = null;
              // Get the cell renderer
              TableCellRenderer cellRenderer = callGraphTable.getCellRenderer(rowInd,
                      colInd);
              // The cell text comes from whatever the renderer would show on screen. A JLabel
              // gives its text and alignment, a JTree is asked again through its own tree
              // renderer, and any other component falls back to the value's toString.
              String tdTagHAlign = "left";
              if (cellRenderer != null) {
                Component comp = cellRenderer.getTableCellRendererComponent(
                        callGraphTable,
                        callGraphTable.getValueAt(rowInd, colInd),
                        false,   // Need to enhance this to support selections.
                        false,   // Need to enhance this to support selections.
                        rowInd,
                        colInd);

                if (comp instanceof JLabel) {
                  cellValue = ((JLabel) comp).getText();
                  // Any other alignment constant, such as LEADING or TRAILING, leaves the default
                  // "left". For example, a right-aligned numeric renderer produces align="right".
                  switch (((JLabel) comp).getHorizontalAlignment()) {
                    case SwingConstants.LEFT:
                      tdTagHAlign = "left";
                      break;
                    case SwingConstants.RIGHT:
                      tdTagHAlign = "right";
                      break;
                    case SwingConstants.CENTER:
                      tdTagHAlign = "center";
                      break;
                  }
                } else if (comp instanceof JTree) {
                  // The tree renderer is called with expanded and leaf both false, so icons or
                  // text that depend on those flags are not reflected in the report.
                  TreeCellRenderer renderer = ((JTree) comp).getCellRenderer();
                  Component value = renderer.getTreeCellRendererComponent(
                          tree,                             // JTree tree
                          callGraphTable.getValueAt(rowInd, colInd), // Object value
                          false,                            // boolean sel
                          false,                            // boolean expanded
                          false,                            // boolean leaf
                          rowInd,                           // int row
                          false);                           // boolean hasFocus
                  // If the tree renderer returns neither a JLabel nor a JPanel, cellValue stays
                  // null and escapeHtml turns it into the text "null".
                  if (value instanceof JLabel) {
                    cellValue = ((JLabel) value).getText();
                  } else if (value instanceof JPanel) {
                    JPanel panel = (JPanel) value;
                    Component[] components = panel.getComponents();
                    String result = new String();
                    // Each label is put in front of the text gathered so far, so labels come out
                    // in reverse order. For labels A, B, C at indexes 0, 1, 2 the text grows from
                    // "A" to "B A" to "C B A". If index 0 is not a label and index 1 is "X", the
                    // result is "X " with a trailing space.
                    for (int i = 0; i < components.length; i++) {
                      Component nextComp = components[i];
                      if (nextComp instanceof JLabel) {
                        JLabel nextLabel = (JLabel) nextComp;
                        if (i > 0) {
                          // Labels after the first are prepended with a separating space.
                          result = nextLabel.getText() + " " +
                                  result;
                        } else {
                          result = nextLabel.getText() + result;
                        }
                      }
                    }
                    cellValue = result;
                  }
                } else {
                  // Calling toString needs a non-null model value for this cell; a null value
                  // would throw NullPointerException here.
                  cellValue = callGraphTable.getValueAt(rowInd, colInd).toString();
                }
              } else {
                cellValue = callGraphTable.getValueAt(rowInd, colInd).toString();
              }

              // The colors follow the live table's current selection, even though the renderer was
              // asked for the unselected look. A row selected on screen is therefore colored as
              // selected in the report.
              Color rowFGColor;
              Color rowBGColor;
              if (callGraphTable.isRowSelected(rowInd)) {
                rowFGColor = callGraphTable.getSelectionForeground();
                rowBGColor = callGraphTable.getSelectionBackground();
              } else {
                rowFGColor = callGraphTable.getForeground();
                rowBGColor = callGraphTable.getBackground();
              }

              // Example: a white background and black foreground give style="background-color:
              // rgb(255,255,255); color: rgb(0,0,0);".
              htmlBuf.append("\t\t<td align=\"");
              htmlBuf.append(tdTagHAlign);
              htmlBuf.append("\" style=\"");
              htmlBuf.append("background-color: rgb(");
              htmlBuf.append(rowBGColor.getRed());
              htmlBuf.append(",");
              htmlBuf.append(rowBGColor.getGreen());
              htmlBuf.append(",");
              htmlBuf.append(rowBGColor.getBlue());
              htmlBuf.append(");");
              htmlBuf.append(" color: rgb(");
              htmlBuf.append(rowFGColor.getRed());
              htmlBuf.append(",");
              htmlBuf.append(rowFGColor.getGreen());
              htmlBuf.append(",");
              htmlBuf.append(rowFGColor.getBlue());
              htmlBuf.append(");\">\n");

              // Indent tree nodes according to their depth
              Object nodeObj = callGraphTable.getModel().getValueAt(rowInd, colInd);
              if (nodeObj instanceof ICalledObjectShape) {
                TreePath treePath = tree.getPathForRow(rowInd);
                // Each level adds five non-breaking spaces. With the root hidden, a path root>A>B
                // has count 3, which gives indent 1, or 5 spaces. With the root visible the same
                // path gives 10, and a top-level child with the root hidden gives none. A path of
                // count 1, the root itself, is never indented.
                if (treePath != null && treePath.getPathCount() > 1) {
                  int indentCount;
                  if (tree.isRootVisible()) {
                    indentCount = treePath.getPathCount() - 1;
                  } else {
                    indentCount = treePath.getPathCount() - 2;
                  }
                  for (int indentIndex = 0;
                       indentIndex < indentCount;
                       indentIndex++) {
                    htmlBuf.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
                  }
                }
              }

              // The escaped text follows the indent spaces, so the entities added above are not
              // escaped a second time.
              htmlBuf.append(escapeHtml(cellValue));
              htmlBuf.append("\t\t</td>\n");
            }
            htmlBuf.append("\t</tr>\n");
          }
          htmlBuf.append("</tr>\n");
          htmlBuf.append("</table>\n");
          htmlBuf.append("\t\t</td>\n");
          htmlBuf.append("\t</tr>\n");
        }
      }
      // Closes the outer table that holds the diagram image and the call graph table.
      htmlBuf.append("</table>\n");

      // details
      htmlBuf.append("<p>\n");

      // The details section reuses the diamond image from imageDir and a localized heading, with
      // the same border color as the report title.
      htmlBuf.append("<table cellspacing=\"0\" cellpadding=\"0\">");
      htmlBuf.append("<tr style=\"height: 32pt\">");
      htmlBuf.append("<td style=\"width: 40pt\"  colspan=\"1\"><div class=\"style-0\"><img src=\"" + imageDir.getName() + "/" + "merc_diamond.png" + "\" width=\"40\" height=\"34\" ></div></td>");
      htmlBuf.append("<td style=\"width: 608pt; border-bottom: 1.5pt; border-bottom-style: solid; border-bottom-color: #54658c\"  colspan=\"5\"><div class=\"style-1\">" + resourceManager.getString("reports.details") + "</div></td>");
      htmlBuf.append("</tr>");

      // The list is raw, and each element is cast to RecordInspector.MethodProperty, so any other
      // element type throws ClassCastException in the loop below.
      List propertyList = profileInspector.getPropertyList();

      htmlBuf.append("<tr style=\"height: 5pt\">");
      htmlBuf.append("<td style=\"width: 44pt\">&nbsp;</td>");
      htmlBuf.append("<td style=\"width: 36pt\">&nbsp;</td>");
      htmlBuf.append("<td style=\"width: 120pt\">&nbsp;</td>");
      htmlBuf.append("<td style=\"width: 192pt\">&nbsp;</td>");
      htmlBuf.append("<td style=\"width: 90pt\">&nbsp;</td>");
      htmlBuf.append("<td style=\"width: 90pt\">&nbsp;</td>");
      htmlBuf.append("<td style=\"width: 176pt\">&nbsp;</td>");
      htmlBuf.append("</tr>");

      // Names and values go through escapeHtml(Object), so a non-string value is written with its
      // toString, and a null one shows as "null".
      for (Object aPropertyList : propertyList) {
        RecordInspector.MethodProperty property = (RecordInspector.MethodProperty) aPropertyList;
        htmlBuf.append("<tr style=\"height: 15pt\">");
        htmlBuf.append("<td style=\"width: 200pt\"  colspan=\"3\" nowrap=true><div class=\"style-0\">" + escapeHtml(property.getName()) + "</div></td>");
        htmlBuf.append("<td style=\"width: 282pt\"  colspan=\"2\" nowrap=true><div class=\"style-2\">" + escapeHtml(property.getValue()) + "</div></td>");
        htmlBuf.append("<td style=\"width: 90pt\">&nbsp;</td>");
        htmlBuf.append("<td style=\"width: 176pt\">&nbsp;</td>");
        htmlBuf.append("</tr>");
      }
      htmlBuf.append("</table>\n");

      //comments
      if (comments != null && comments.trim().length() > 0) {

        htmlBuf.append("<table cellspacing=\"0\" cellpadding=\"0\">");
        htmlBuf.append("<tr style=\"height: 32pt\">");
        htmlBuf.append("<td style=\"width: 40pt\"  colspan=\"1\"><div class=\"style-0\"><img src=\"" + imageDir.getName() + "/" + "merc_diamond.png" + "\" width=\"40\" height=\"34\" ></div></td>");
        htmlBuf.append("<td style=\"width: 608pt; border-bottom: 1.5pt; border-bottom-style: solid; border-bottom-color: #54658c\"  colspan=\"2\"><div class=\"style-1\">" + resourceManager.getString("reports.comments") + "</div></td>");
        htmlBuf.append("</tr>");

        htmlBuf.append("<tr style=\"height: 5pt\">");
        htmlBuf.append("<td style=\"width: 44pt\">&nbsp;</td>");
        htmlBuf.append("<td style=\"width: 36pt\">&nbsp;</td>");
        htmlBuf.append("<td style=\"width: 120pt\">&nbsp;</td>");
        htmlBuf.append("<td style=\"width: 192pt\">&nbsp;</td>");
        htmlBuf.append("<td style=\"width: 90pt\">&nbsp;</td>");
        htmlBuf.append("<td style=\"width: 90pt\">&nbsp;</td>");
        htmlBuf.append("<td style=\"width: 176pt\">&nbsp;</td>");
        htmlBuf.append("</tr>");

        htmlBuf.append("<tr style=\"height: 32pt\">");
        htmlBuf.append("<td style=\"width: 600pt\"  colspan=\"3\"><div class=\"style-0\">" + comments + "</div></td>");
        htmlBuf.append("</tr>");
        htmlBuf.append("</table>\n");

      }

      htmlBuf.append("</center>\n");
      htmlBuf.append("</body>\n");
      htmlBuf.append("</html>\n");

      // OutputStreamWriter without a charset encodes with the platform default, so non-ASCII text
      // in the report depends on the JVM's default encoding. If htmlFile cannot be opened, the
      // IOException propagates and the finally block still closes the diagram stream.
      FileOutputStream fout = new FileOutputStream(htmlFile);
      htmlOut = new OutputStreamWriter(fout);
      htmlOut.write(htmlBuf.toString());
      fout.getChannel().force(true);
    } finally {
      // Close both streams.
      if (htmlOut != null) {
        // Closing the writer flushes its buffered characters and closes the FileOutputStream it
        // wraps, so that stream needs no close of its own.
        htmlOut.close();
      }
      if (diagImgOut != null) {
        diagImgOut.close();
      }
    }
  }

  /**
   * Turns any value into HTML-safe text by replacing the five characters that HTML treats as
   * markup. A null value becomes the text "null", because String.valueOf is used. For example, a<b
   * & "c" becomes a&lt;b &amp; &quot;c&quot;.
   */
  private static String escapeHtml(Object value) {
    String text = String.valueOf(value);
    // The buffer starts at the input length and grows as entities make the text longer. Characters
    // other than the five are copied unchanged, including non-ASCII ones.
    StringBuilder out = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '&': out.append("&amp;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }

  /**
   * The three classes are style-0 for bold 10pt labels, style-1 for 18pt headings in #54658c, and
   * style-2 for plain 10pt values. Wrapping the rules in <!-- --> keeps browsers that don't
   * support style from showing them as page text.
   */
  private static void appendStyleSheet(StringBuffer htmlBuf) {
    htmlBuf.append("<style>");
    htmlBuf.append("\n");
    htmlBuf.append("<!--");
    htmlBuf.append("\n");
    htmlBuf.append(".style-0 {");
    htmlBuf.append("\n");
    htmlBuf.append("font-family:'Sans Serif'; font-size:10pt; font-weight:bold; color:black; vertical-align:top; text-align:left;");
    htmlBuf.append("\n");
    htmlBuf.append(" }");
    htmlBuf.append("\n");
    htmlBuf.append(".style-1 {");
    htmlBuf.append("\n");
    htmlBuf.append("font-family:'Sans Serif'; font-size:18pt; font-weight:bold; color:#54658c; vertical-align:top; text-align:left;");
    htmlBuf.append("\n");
    htmlBuf.append(" }");
    htmlBuf.append("\n");
    htmlBuf.append(".style-2 {");
    htmlBuf.append("\n");
    htmlBuf.append("font-family:'Sans Serif'; font-size:10pt; color:black; vertical-align:top; text-align:left;");
    htmlBuf.append("\n");
    htmlBuf.append(" }");
    htmlBuf.append("\n");
    htmlBuf.append("-->");
    htmlBuf.append("\n");
    htmlBuf.append("</style>");

  }

}
