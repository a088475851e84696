/*
 * Builds a single-screen HTML report and writes it, with its images, to disk. saveToHtml copies
 * three icons into a files directory derived from baseFile. It then builds the page in one
 * StringBuffer: a header table with logo, title and info rows, then one section per exported
 * feature with its chart and legend snapshots and a link, then an optional description and
 * optional comments. The finished buffer goes to the HTML file. appendImage, createImageFile and
 * createImageTag read filesDir, which saveToHtml sets first, so they may only be called from
 * within it.
 */
package com.melsaro.diagnostics.client.reporting;

import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.feature.state.FeatureState;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.screen.Screen;
import com.melsaro.diagnostics.client.solution.SolutionState;
import com.melsaro.diagnostics.client.solution.navigation.SolutionNavigator;
import com.melsaro.diagnostics.client.util.ClientStringUtil;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;

class ScreenReportGenerator
{
	/**
	 * Supplies the report title, the feature state used for the granularity row and the long
	 * description shown near the end.
	 */
	private Screen                                            screen;
	/**
	 * Each entry becomes one report section. Sections follow HashMap iteration order, not
	 * insertion order, and featureIndex is numbered in that same order.
	 */
	private HashMap<Feature, ArrayList<EnterpriseFeatureExporter.ChartSnapShot>>
	                                                          exportableFeatureMap;
	/**
	 * Its name prefixes every chart and legend PNG name, and the files directory, its name and the
	 * HTML file are all derived from it.
	 */
	private File															baseFile;
	/**
	 * Null until saveToHtml assigns it; the image helpers write into it and use its name in img
	 * src paths.
	 */
	private File															filesDir;
	private Date                                              reportDate;
	/**
	 * Optional: null or whitespace-only text omits the comments section.
	 */
	private String                                            comments;
    private SolutionState                                     solutionState;
    private SolutionNavigator                                 solutionNavigator;
    private IResourceManager                                  resourceManager;

	/**
	 * Only stores the references; nothing is read or written until saveToHtml runs.
	 */
	public ScreenReportGenerator
	(Screen screen, HashMap<Feature, ArrayList<EnterpriseFeatureExporter.ChartSnapShot>> exportableFeatureMap, File baseFile, Date reportDate, String comments, SolutionState solutionState, SolutionNavigator solutionNavigator, IResourceManager resourceManager)
	{
		this.screen = screen;
		this.exportableFeatureMap = exportableFeatureMap;
		this.baseFile = baseFile;
		this.reportDate = reportDate;
		this.comments = comments;
        this.solutionState = solutionState;
        this.solutionNavigator = solutionNavigator;
        this.resourceManager = resourceManager;
	}

	/**
	 * Throws IOException if an icon cannot be read or written, a snapshot PNG cannot be written,
	 * or the HTML file cannot be written. Files written before the failure stay on disk.
	 */
	public void saveToHtml() throws IOException
	{
        // The screen's short title, a space, then the localized "reports.report" string; used both
        // as the page title and as the heading next to the diamond icon.
        String reportName = new StringBuffer().append(screen.getDescription().getShortTitle()).append(" ").append(this.resourceManager.getString("reports.report")).toString();
        
		filesDir = EnterpriseFeatureExporter.getFilesDirectory(baseFile);
		// Creates any missing parent directories. If the directory still cannot be created, the
		// first ImageIO.write below throws.
		filesDir.mkdirs();
		// Each icon is decoded and re-encoded as PNG into filesDir, so the page refers to local
		// copies rather than the resource URLs.
		BufferedImage logo = ImageIO.read(Icons.LOGO_URL);
		File logoFile = new File(filesDir, MERC_LOGO_PNG);
		ImageIO.write(logo, IMAGE_FORMAT_NAME, logoFile);
		BufferedImage diamond = ImageIO.read(Icons.LR_DIAMOND_URL);
		File diamondFile = new File(filesDir, MERC_DIAMOND_PNG);
		ImageIO.write(diamond, IMAGE_FORMAT_NAME, diamondFile);
		BufferedImage help = ImageIO.read(Icons.HELP_URL);
		File helpFile = new File(filesDir, MERC_HELP_PNG);
		ImageIO.write(help, IMAGE_FORMAT_NAME, helpFile);
		StringBuffer htmlBuf = new StringBuffer();
		htmlBuf.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">\n");
		htmlBuf.append("<html>\n");
		htmlBuf.append("<head>");
		appendStyleSheet(htmlBuf);
		htmlBuf.append("\n");
		htmlBuf.append(new StringBuffer("<title>").append(reportName).append("</title>\n").toString());
		htmlBuf.append("</head>\n");
		// The header table works on an 11-column grid fixed by the 5pt spacer row below. Cells
		// span whole groups of those columns.
		htmlBuf.append("<table cellspacing=\"0\" cellpadding=\"0\">\n");
		htmlBuf.append("<tr style=\"height: 48pt\">\n");
		// colspan 8 covers the first eight grid columns: 22+6+12+16+5+35+4+246 = 346pt, matching
		// the stated width.
		htmlBuf.append(new StringBuffer("<td style=\"width: 346pt\"  colspan=\"8\"><div class=\"style-0\"><img src=\"").append(filesDir.getName()).append("/").toString());
		htmlBuf.append(MERC_LOGO_PNG);
		htmlBuf.append("\"");
		htmlBuf.append(" width=\"223\" height=\"48\" ></div></td>\n");
		htmlBuf.append("<td style=\"width: 74pt\">&nbsp;</td>\n");
		htmlBuf.append("<td style=\"width: 74pt\">&nbsp;</td>\n");
		htmlBuf.append("<td style=\"width: 154pt\">&nbsp;</td>\n");
		htmlBuf.append("</tr>\n");
		htmlBuf.append("<tr style=\"height: 32pt\">\n");
		// colspan 3 covers 22+6+12 = 40pt, the stated width for the 40px-wide diamond.
		htmlBuf.append(new StringBuffer("<td style=\"width: 40pt\"  colspan=\"3\"><div class=\"style-0\"><img src=\"").append(filesDir.getName()).append("/").toString());
		htmlBuf.append(MERC_DIAMOND_PNG);
		htmlBuf.append("\"");
		htmlBuf.append(" width=\"40\" height=\"34\" ></div></td>\n");
		htmlBuf.append(new StringBuffer("<td style=\"width: 608pt; border-bottom: 1.5pt; border-bottom-style: solid; border-bottom-color: #54658c; color=#54658c\"  colspan=\"8\"><div class=\"style-1\">").append(reportName).append("</div></td>\n").toString());
		htmlBuf.append("</tr>\n");
		// Spacer row whose widths sum to 648pt, the same width the comments cell uses with colspan
		// 11. Changing one width shifts every colspan-based cell.
		htmlBuf.append("<tr style=\"height: 5pt\">\n");
		htmlBuf.append("<td style=\"width: 22pt\">&nbsp;</td>\n");
		htmlBuf.append("<td style=\"width: 6pt\">&nbsp;</td>\n");
		htmlBuf.append("<td style=\"width: 12pt\">&nbsp;</td>\n");
		htmlBuf.append("<td style=\"width: 16pt\">&nbsp;</td>\n");
		htmlBuf.append("<td style=\"width: 5pt\">&nbsp;</td>\n");
		htmlBuf.append("<td style=\"width: 35pt\">&nbsp;</td>\n");
		htmlBuf.append("<td style=\"width: 4pt\">&nbsp;</td>\n");
		htmlBuf.append("<td style=\"width: 246pt\">&nbsp;</td>\n");
		htmlBuf.append("<td style=\"width: 74pt\">&nbsp;</td>\n");
		htmlBuf.append("<td style=\"width: 74pt\">&nbsp;</td>\n");
		htmlBuf.append("<td style=\"width: 154pt\">&nbsp;</td>\n");
		htmlBuf.append("</tr>\n");
		htmlBuf.append("<tr style=\"height: 15pt\">\n");
		// Every info row has the same shape: a bold label across the first six columns (96pt), a
		// 4pt gap, the value in the 246pt column, then three empty fillers.
		htmlBuf.append(new StringBuffer("<td style=\"width: 96pt\"  colspan=\"6\" nowrap=true><div class=\"style-0\">").append(resourceManager.getString("reports.report_date")).append(":</div></td>\n").toString());
		htmlBuf.append("<td style=\"width: 4pt\">&nbsp;</td>\n");
		// Date.toString gives the fixed JVM format in the default time zone, not a localized one.
		htmlBuf.append(new StringBuffer("<td style=\"width: 246pt\" nowrap=true><div class=\"style-2\">").append(reportDate.toString()).append("</div></td>\n").toString());
		htmlBuf.append("<td style=\"width: 74pt\">&nbsp;</td>\n");
		htmlBuf.append("<td style=\"width: 74pt\">&nbsp;</td>\n");
		htmlBuf.append("<td style=\"width: 154pt\">&nbsp;</td>\n");
        htmlBuf.append("</tr>\n");
        Calendar runStart = this.solutionState.getRunStart();
        // The run-start row is written only when the calendar's epoch milliseconds are positive. A
        // value of zero or earlier omits the row.
        if (runStart.getTimeInMillis() > 0) {
            htmlBuf.append("<tr style=\"height: 15pt\">\n");
            htmlBuf.append(new StringBuffer("<td style=\"width: 96pt\"  colspan=\"6\" nowrap=true><div class=\"style-0\">").append(resourceManager.getString("reports.run_start")).append(":</div></td>\n").toString());
            htmlBuf.append("<td style=\"width: 4pt\">&nbsp;</td>\n");
            htmlBuf.append(new StringBuffer("<td style=\"width: 246pt\" nowrap=true><div class=\"style-2\">").append(runStart.getTime().toString()).append("</div></td>\n").toString());
            htmlBuf.append("<td style=\"width: 74pt\">&nbsp;</td>\n");
            htmlBuf.append("<td style=\"width: 74pt\">&nbsp;</td>\n");
            htmlBuf.append("<td style=\"width: 154pt\">&nbsp;</td>\n");
            htmlBuf.append("</tr>\n");
        }
        // A null or empty display name skips the grouping row entirely.
        String groupBy = this.solutionState.getGroupBy().getDisplayName();
        if (null != groupBy && groupBy.length() > 0) {
            GroupBy.Flavor flavor = this.solutionState.getFlavor();
            String groupByName;
            // The label depends on the flavor: LR and PC use the "reports.run_id" string, and
            // every other flavor uses "reports.customer_name".
            switch (flavor) {
                case LR :
                case PC :
                    groupByName = resourceManager.getString("reports.run_id");
                    break;
                default : 
                    groupByName = resourceManager.getString("reports.customer_name");
                    break;
            }
            htmlBuf.append("<tr style=\"height: 15pt\">\n");
            htmlBuf.append(new StringBuffer("<td style=\"width: 96pt\"  colspan=\"6\" nowrap=true><div class=\"style-0\">").append(groupByName).append(":</div></td>\n").toString());
            htmlBuf.append("<td style=\"width: 4pt\">&nbsp;</td>\n");
            htmlBuf.append(new StringBuffer("<td style=\"width: 246pt\" nowrap=true><div class=\"style-2\">").append(groupBy).append("</div></td>\n").toString());
            htmlBuf.append("<td style=\"width: 74pt\">&nbsp;</td>\n");
            htmlBuf.append("<td style=\"width: 74pt\">&nbsp;</td>\n");
            htmlBuf.append("<td style=\"width: 154pt\">&nbsp;</td>\n");
            htmlBuf.append("</tr>\n");
        }
        
        // Stays null unless the screen's feature state is a DiagnosticsFeatureState. The row is
        // written only when the converted string is non-null.
        String granularity = null;
        
        FeatureState featureState = screen.getFeatureState();
        if (featureState instanceof DiagnosticsFeatureState) {
            granularity = ClientStringUtil.toGranularityString(((DiagnosticsFeatureState)featureState).getGranularity());
        }
        if (null != granularity) {
            htmlBuf.append("<tr style=\"height: 15pt\">\n");
            htmlBuf.append(new StringBuffer("<td style=\"width: 96pt\"  colspan=\"6\" nowrap=true><div class=\"style-0\">").append(resourceManager.getString("reports.granularity")).append(":</div></td>\n").toString());
            htmlBuf.append("<td style=\"width: 4pt\">&nbsp;</td>\n");
            htmlBuf.append(new StringBuffer("<td style=\"width: 246pt\" nowrap=true><div class=\"style-2\">").append(granularity).append("</div></td>\n").toString());
            htmlBuf.append("<td style=\"width: 74pt\">&nbsp;</td>\n");
            htmlBuf.append("<td style=\"width: 74pt\">&nbsp;</td>\n");
            htmlBuf.append("<td style=\"width: 154pt\">&nbsp;</td>\n");
            htmlBuf.append("</tr>\n");
        }
        // Writes one breadcrumb row per feature from the navigator. Only the first row carries the
        // label, and later rows start with "> ". For features A, B, C the rows read "label:
        // A-description", "> B-description", "> C-short-title". A single feature gets no prefix
        // and shows its short title, and an empty iterator writes no rows.
        Iterator<Feature> contextIterator = this.solutionNavigator.getContextIterator();
        String label = new StringBuffer().append(resourceManager.getString("reports.context.navigation")).append(":").toString();
        boolean firstPass = true;
        while (contextIterator.hasNext()) {
            Feature feature = contextIterator.next();
            StringBuffer featureBuf = new StringBuffer();
            if (!firstPass) {
                featureBuf.append("> ");
            }
            // hasNext is checked after next(), so it tells whether the current feature is the last
            // one. Only the last one is shown by short title, while earlier ones append the
            // description object itself.
            if (contextIterator.hasNext()) {
                featureBuf.append(feature.getDescription());
            } else {
                featureBuf.append(feature.getDescription().getShortTitle());
            }
            htmlBuf.append("<tr style=\"height: 15pt\">\n");
            htmlBuf.append(new StringBuffer("<td style=\"width: 96pt\"  colspan=\"6\" nowrap=true><div class=\"style-0\">").append(label).append("</div></td>\n").toString());
            htmlBuf.append("<td style=\"width: 4pt\">&nbsp;</td>\n");
            htmlBuf.append(new StringBuffer("<td style=\"width: 246pt\" nowrap=true><div class=\"style-2\">").append(featureBuf.toString()).append("</div></td>\n").toString());
            htmlBuf.append("<td style=\"width: 74pt\">&nbsp;</td>\n");
            htmlBuf.append("<td style=\"width: 74pt\">&nbsp;</td>\n");
            htmlBuf.append("<td style=\"width: 154pt\">&nbsp;</td>\n");
            htmlBuf.append("</tr>\n");
            // Clearing the label after the first row leaves the later rows' label cells blank.
            if (firstPass) {
                label = "";
                firstPass = false;
            }
        }
		// Closes the header table. The feature sections go into a second, centred table.
		htmlBuf.append("</table>\n");
		htmlBuf.append("<p>\n");
		htmlBuf.append("<body class=\"body_style\">\n");
		htmlBuf.append("<center>\n");
		htmlBuf.append("<table cellspacing=\"0\" cellpadding=\"0\">\n");
		// Used only for link URLs; image src paths use filesDir.getName() instead.
		String filesDirectoryName = EnterpriseFeatureExporter.getFilesDirectoryName(baseFile.getName());
		int featureIndex = 0;
        // featureIndex counts sections from 0. It names both the per-feature HTML page and the
        // snapshot PNG files, so both depend on the map's iteration order.
        for (Map.Entry entry : exportableFeatureMap.entrySet()) {
			Feature feature = (Feature)entry.getKey();
			String featureTitle = feature.getDescription().getLongTitle();
			htmlBuf.append("<tr>\n");
			htmlBuf.append("<td>\n");
			htmlBuf.append(new StringBuffer("<div class=\"style-3\">").append(featureTitle).append("</div>").toString());
			htmlBuf.append("</td>\n");
			htmlBuf.append("</tr>\n");
			String screenFeatureBaseFileName = EnterpriseFeatureExporter.getScreenFeatureBaseFileName(featureIndex);
			// The per-feature page inside the files directory. It is the target of the "full
			// report" link at the end of each section.
			String url = new StringBuffer().append(filesDirectoryName).append("/").append(EnterpriseFeatureExporter.getHtmlFileName(screenFeatureBaseFileName)).toString();
			ArrayList chartList = (ArrayList)entry.getValue();
            // For each snapshot: a header row, then a chart image row, then a legend image row.
            // Both image calls pass anchor false, so the images are not links.
            for (int chartIndex = 0; chartIndex < chartList.size(); chartIndex++) {
				EnterpriseFeatureExporter.ChartSnapShot chartSnapShot = (EnterpriseFeatureExporter.ChartSnapShot)chartList.get(chartIndex);
				String headerText = chartSnapShot.getHeaderText();
				htmlBuf.append("<tr>\n");
				htmlBuf.append("<td>\n");
				String target = new StringBuffer("<div class=\"style-3\">").append(headerText).append("</div>").toString();
				htmlBuf.append(target);
				htmlBuf.append("</td>\n");
				htmlBuf.append("</tr>\n");
				BufferedImage chartImage = chartSnapShot.getChartImage();
				// Writes a PNG named from the base file name. For base file "report.html", feature
				// 1, chart 0, the name is "report.html_Chart_1_0.png" and the legend is
				// "report.html_Legend_1_0.png".
				appendImage(chartImage, "Chart", featureIndex, chartIndex, url, false, htmlBuf);
				BufferedImage legendImage = chartSnapShot.getLegendImage();
				appendImage(legendImage, "Legend", featureIndex, chartIndex, url, false, htmlBuf);
			}
			htmlBuf.append("<tr>\n");
			htmlBuf.append("<td>\n");
			// The only link in each section. It opens the per-feature page computed above.
			String anchorMe = new StringBuffer("<div class=\"style-6\">").append(resourceManager.getString("report.full_report_link")).append("</div>").toString();
			htmlBuf.append(anchor(url, anchorMe));
			htmlBuf.append("</td>\n");
			htmlBuf.append("</tr>\n");
			// A 50pt blank row separates one feature section from the next.
			htmlBuf.append("<tr style=\"height:50pt\">\n");
			htmlBuf.append("<td>&nbsp;</td>\n");
			htmlBuf.append("<tr>\n");
			featureIndex++;
		}
		htmlBuf.append("</table>\n");
		htmlBuf.append("</center>\n");
		htmlBuf.append("<p>\n");
        // A null description skips this table, but an empty string still renders the help icon and
        // label.
        String description = screen.getDescription().getLongDescription();
        if (null != description) {
            htmlBuf.append("<table cellspacing=\"0\" cellpadding=\"0\">\n");
            htmlBuf.append("<tr style=\"height: 24pt\">\n");
            htmlBuf.append("<td style=\"width: 28pt\"  colspan=\"2\"><div class=\"style-5\"><img src=\"");
            htmlBuf.append(this.filesDir.getName());
            htmlBuf.append("/");
            htmlBuf.append(MERC_HELP_PNG);
            htmlBuf.append("\"");
            htmlBuf.append(" width=\"24\" height=\"24\"></div></td>\n");
            htmlBuf.append("<td style=\"width: 620pt; text-align: left\"  colspan=\"9\"><div class=\"style-5\">");
            htmlBuf.append(new StringBuffer().append(resourceManager.getString("reports.description")).append(": ").append(description).toString());
            htmlBuf.append("</div></td>\n");
            htmlBuf.append("</tr>\n");
            htmlBuf.append("</table>\n");
        }
		htmlBuf.append("<p>\n");
		// Trimming is only for the emptiness test. The untrimmed text is written, and each "\n"
		// becomes "<br>&nbsp;", so line breaks are kept in the output.
		if (comments != null && comments.trim().length() > 0) {
			htmlBuf.append("<table cellspacing=\"0\" cellpadding=\"0\">\n");
			htmlBuf.append("<tr style=\"height: 32pt\">\n");
			htmlBuf.append("<td style=\"width: 40pt\"  colspan=\"3\"><div class=\"style-5\"><img src=\"");
			htmlBuf.append(this.filesDir.getName());
			htmlBuf.append("/");
			htmlBuf.append(MERC_DIAMOND_PNG);
			htmlBuf.append("\"");
			htmlBuf.append("width=\"40\" height=\"34\"></div></td>\n");
			// The "Comments" heading is a literal; unlike the other labels, it does not come from
			// the resource manager.
			htmlBuf.append("<td style=\"width: 608pt; border-bottom: 1.5pt; border-bottom-style: solid; border-bottom-color: #54658c\"  colspan=\"8\"><div class=\"style-1\">Comments</div></td>\n");
			htmlBuf.append("</tr>");
			htmlBuf.append("<tr style=\"height:5pt\">\n");
			htmlBuf.append("<td>&nbsp;</td>\n");
			htmlBuf.append("<tr>\n");
			htmlBuf.append("<tr style=\"height: 75pt\">");
			htmlBuf.append("<td style=\"width: 648pt\"  colspan=\"11\"><div class=\"style-2\">");
			htmlBuf.append(comments.replace("\n", "<br>&nbsp;"));
			htmlBuf.append("</div></td>\n");
			htmlBuf.append("</tr>\n");
			htmlBuf.append("</table>\n");
		}
		htmlBuf.append("</body>\n");
		htmlBuf.append("</html>\n");
		// An OutputStreamWriter built without a charset encodes the page with the platform default
		// charset.
		OutputStreamWriter htmlOut = null;
		try
		{
			FileOutputStream fout = new FileOutputStream(EnterpriseFeatureExporter.getHtmlFile(baseFile));
			htmlOut = new OutputStreamWriter(fout);
			htmlOut.write(htmlBuf.toString());
			fout.getChannel().force(true);
		} finally
		{
			// Closing the writer flushes it and closes the underlying file stream. It stays null
			// if opening the file failed, and then there is nothing to close.
			if (htmlOut != null)
				htmlOut.close();
		}
	}

	/**
	 * Writes the image to disk first, then appends a table row holding its img tag in a style-4
	 * div. When anchor is true, that content is wrapped in a link to url.
	 */
	private void appendImage(BufferedImage image, String type, int featureIndex, int chartIndex, String url, boolean anchor, StringBuffer htmlBuf) throws FileNotFoundException, IOException
	{
		File imageFile = createImageFile(image, type, featureIndex, chartIndex);
		htmlBuf.append("<tr>\n");
		htmlBuf.append("<td>\n");
		String target = new StringBuffer("<div class=\"style-4\">").append(createImageTag(image, imageFile)).append("</div></a>").toString();
		if (anchor)
			htmlBuf.append(anchor(url, target));
		else
			htmlBuf.append(target);
		htmlBuf.append("\n");
		htmlBuf.append("</td>\n");
		htmlBuf.append("</tr>\n");
	}

	/**
	 * The name is baseFile name, type, featureIndex and chartIndex joined by underscores with
	 * ".png". A file with the same name is overwritten. force(true) pushes the bytes to the
	 * storage device before close, and the finally block closes the stream even if the encoder
	 * throws.
	 */
	private File createImageFile(BufferedImage image, String type, int featureIndex, int chartIndex) throws FileNotFoundException, IOException
	{
		File imageFile = new File(filesDir, new StringBuffer(baseFile.getName()).append("_").append(type).append("_").append(featureIndex).append("_").append(chartIndex).append(".png").toString());
		FileOutputStream imageOut = new FileOutputStream(imageFile);
		try
		{
			ImageIO.write(image, IMAGE_FORMAT_NAME, imageOut);
			imageOut.getChannel().force(true);
		} finally
		{
			imageOut.close();
		}
		return imageFile;
	}

	/**
	 * The src is relative: the files directory name, then the image file name. It resolves only
	 * when the page sits in the directory that holds filesDir. Width and height come from the
	 * image's pixel size, so it displays unscaled.
	 */
	private String createImageTag(BufferedImage image, File imageFile)
	{
		StringBuffer imageBuf = new StringBuffer("<img src=\"");
		imageBuf.append(this.filesDir.getName());
		imageBuf.append("/");
		imageBuf.append(imageFile.getName());
		imageBuf.append("\"");
		imageBuf.append(" width=\"");
		imageBuf.append(image.getWidth(null));
		imageBuf.append("\" height=\"");
		imageBuf.append(image.getHeight(null));
		imageBuf.append("\" style=\"border: 2px outset;\">");
		return imageBuf.toString();
	}

	/**
	 * Inserts url and target verbatim between the anchor tags.
	 */
	private static final String anchor(String url, String target)
	{
		StringBuffer buf = new StringBuffer("<a href=\"");
		buf.append(url);
		buf.append("\">");
		buf.append(target);
		buf.append("</a>");
		return buf.toString();
	}

	/**
	 * Defines the style-0 to style-6 classes used by the cells. These are 0 for bold labels, 1 for
	 * the 18pt headings, 2 for values and comments, 3 for centred feature and chart titles, 4 for
	 * images, 5 for the description and 6 for the full-report link. The rules sit inside HTML
	 * comment markers so browsers that ignore style blocks do not show the CSS as text.
	 */
	private static void appendStyleSheet(StringBuffer htmlBuf)
	{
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
		htmlBuf.append(".style-3 {");
		htmlBuf.append("\n");
		htmlBuf.append("font-family:'Sans Serif'; font-size:14pt; font-weight:bold; color:#54658c; vertical-align:top; text-align:center;");
		htmlBuf.append("\n");
		htmlBuf.append(" }");
		htmlBuf.append("\n");
		htmlBuf.append(".style-4 {");
		htmlBuf.append("\n");
		htmlBuf.append("font-family:'Sans Serif'; font-size:10pt; font-weight:bold; color:black; vertical-align:top; text-align:center;");
		htmlBuf.append("\n");
		htmlBuf.append(" }");
		htmlBuf.append("\n");
		htmlBuf.append(".style-5 {");
		htmlBuf.append("\n");
		htmlBuf.append("font-family:serif; font-size:10pt; color:black; vertical-align:top; text-align:left;");
		htmlBuf.append("\n");
		htmlBuf.append(" }");
		htmlBuf.append("\n");
		htmlBuf.append(".style-6 {");
		htmlBuf.append("\n");
		htmlBuf.append("font-family:serif; font-size:10pt; font-weight:bold; color:#54658c; vertical-align:top; text-align:center;");
		htmlBuf.append("\n");
		htmlBuf.append(" }");
		htmlBuf.append("\n");
		htmlBuf.append("-->");
		htmlBuf.append("\n");
		htmlBuf.append("</style>");
	}

	/**
	 * The icon copies are written and referenced through these same constants, so renaming one
	 * changes both the file on disk and its img src.
	 */
	private static final String	MERC_HELP_PNG					= "merc_help.png";
	private static final String	MERC_LOGO_PNG					= "merc_logo.png";
	private static final String	MERC_DIAMOND_PNG				= "merc_diamond.png";
	/**
	 * The format passed to every ImageIO.write here. createImageFile hard-codes the ".png"
	 * extension, so changing this constant alone would leave names and contents mismatched.
	 */
	private static final String	IMAGE_FORMAT_NAME				= "png";

}
