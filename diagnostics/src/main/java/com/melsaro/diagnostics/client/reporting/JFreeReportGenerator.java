package com.melsaro.diagnostics.client.reporting;

import com.jidesoft.grid.SpanModel;
import com.melsaro.diagnostics.client.component.control.AbstractComponentControl;
import com.melsaro.diagnostics.client.component.control.ChartControl;
import com.melsaro.diagnostics.client.component.control.DiagnosticsTableModel;
import com.melsaro.diagnostics.client.component.control.TableControl;
import com.melsaro.diagnostics.client.component.view.DiagnosticsView;
import com.melsaro.diagnostics.client.component.view.MultiChartView;
import com.melsaro.diagnostics.client.component.view.chart.DiagnosticsChart;
import com.melsaro.diagnostics.client.feature.DiagnosticsFeature;
import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.gui.swing.table.StatusCellRenderer;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.solution.SolutionState;
import com.melsaro.diagnostics.client.solution.navigation.SolutionNavigator;
import com.melsaro.diagnostics.client.util.ClientStringUtil;
import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.rc.retroweaver.runtime.Autobox;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import org.jfree.report.Band;
import org.jfree.report.DataRow;
import org.jfree.report.Element;
import org.jfree.report.ElementAlignment;
import org.jfree.report.ItemBand;
import org.jfree.report.JFreeReport;
import org.jfree.report.JFreeReportBoot;
import org.jfree.report.ReportFooter;
import org.jfree.report.ReportHeader;
import org.jfree.report.ShapeElement;
import org.jfree.report.SimplePageDefinition;
import org.jfree.report.TextElement;
import org.jfree.report.elementfactory.LabelElementFactory;
import org.jfree.report.elementfactory.StaticImageElementFactory;
import org.jfree.report.elementfactory.StaticShapeElementFactory;
import org.jfree.report.elementfactory.TextFieldElementFactory;
import org.jfree.report.event.ReportEvent;
import org.jfree.report.filter.DataRowDataSource;
import org.jfree.report.function.AbstractFunction;
import org.jfree.report.function.ElementVisibilitySwitchFunction;
import org.jfree.report.function.ExpressionCollection;
import org.jfree.report.function.Function;
import org.jfree.report.function.FunctionInitializeException;
import org.jfree.report.function.FunctionUtilities;
import org.jfree.report.modules.gui.base.ReportProgressDialog;
import org.jfree.report.modules.gui.html.HtmlDirExportTask;
import org.jfree.report.style.ElementStyleSheet;
import org.jfree.report.style.FontDefinition;
import org.jfree.report.util.ReportConfiguration;
import org.jfree.util.Log;

/**
 * This class will generate report data in the JFreeReport format.
 *
 */
class JFreeReportGenerator {

    static {
        // Statically set the log level through the system property.
        System.setProperty("org.jfree.report.LogLevel", "Error");

        // Setup the global configuration
        JFreeReportBoot.getInstance().start();

        // Replace the JFreeReport logger with the local-enabled version
        Log.getInstance().replaceTargets(new JFreeReportLogger());
    }

    /**
     * Store DiagnosticsFeature to be reported.
     */
    private final DiagnosticsFeature feature;

    /**
     * Store SolutionState.
     */
    private final SolutionState solutionState;

    /**
     * Report date.
     */
    private final Date reportDate;

    /**
     * Solution Navigator.
     */
    private final SolutionNavigator solutionNavigator;

    /**
     * Comments.
     */
    private final String comments;

    /**
     * The base file for the exported report.
     */
    private final File baseFile;

    /**
     * The resource manager.
     */
    private final IResourceManager resourceManager;

    /**
     * Table elements (headers and item band) mapped by column key.
     */
    private final Map<String, TableElements> tableElementsMap;

    /**
     * The list of chart images to be reported.
     */
    private final ArrayList<EnterpriseFeatureExporter.ChartSnapShot> chartList;

    /**
     * The table control.
     */
    private final TableControl tableControl;

    /**
     * The table elements factory for the current report generation process.
     */
    private TableElementsFactory tableElementsFactory;

    /**
     * Constructor.
     *
     * @param feature          DiagnosticsFeature.
     * @param solutionState    SolutionState.
     * @param solutionNavigator the solution navigator
     * @param reportDate the report date
     * @param comments the comments
     * @param baseFile the base file
     * @param resourceManager the resource manager
     */
    public JFreeReportGenerator(DiagnosticsFeature feature,
                                SolutionState solutionState,
                                SolutionNavigator solutionNavigator,
                                Date reportDate,
                                String comments,
                                File baseFile,
                                IResourceManager resourceManager) {
        // The constructor scans the feature's components once, so the chart and table lists
        // reflect the components present at construction time.
        this.feature = feature;
        this.solutionState = solutionState;
        this.solutionNavigator = solutionNavigator;
        this.reportDate = reportDate;
        this.comments = comments;
        this.baseFile = baseFile;
        this.resourceManager = resourceManager;
        // A LinkedHashMap keeps the columns in the order they are reported. createItemBand adds
        // the row elements in this order.
        tableElementsMap = new LinkedHashMap<String, TableElements>();
        chartList = new ArrayList<EnterpriseFeatureExporter.ChartSnapShot>();
        TableControl localTableControl = null;
        Iterator<AbstractComponentControl> i = feature.getComponentsIterator();
        while (i.hasNext()) {
            AbstractComponentControl comp = i.next();
            // Each chart becomes a snapshot up front. A MultiChartView adds one snapshot per
            // chart, in the order its chart list gives them.
            if (comp instanceof ChartControl) {
                DiagnosticsView view = comp.getView();
                if (view instanceof MultiChartView) {
                    Iterator<? extends DiagnosticsChart> multiChartIterator =
                            ((MultiChartView) view).getChartList().iterator();
                    while (multiChartIterator.hasNext()) {
                        chartList.add(new EnterpriseFeatureExporter.ChartSnapShot(multiChartIterator.next()));
                    }
                } else if (view instanceof DiagnosticsChart) {
                    chartList.add(new EnterpriseFeatureExporter.ChartSnapShot((DiagnosticsChart) view));
                }
            } else if (comp instanceof TableControl) {
                // If several table controls exist, only the last one found is reported.
                localTableControl = (TableControl) comp;
            }
        }
        // The table control may stay null when the feature has no table. Every later use of it
        // must check for null first, as generateReport and createReportHeader do.
        tableControl = localTableControl;
    }

    /**
     * Builds the HTML report.
     *
     * @return the list of charts for this report.
     * @throws IOException if unable to persist file
     */
    public ArrayList<EnterpriseFeatureExporter.ChartSnapShot> saveToHtml() throws IOException {
        // The HTML file and its companion files directory are both derived from the same base
        // file.
        File htmlFile = EnterpriseFeatureExporter.getHtmlFile(baseFile);
        File filesDir = EnterpriseFeatureExporter.getFilesDirectory(baseFile);
        try {
            JFreeReport report = generateReport();

            String fileName = htmlFile.getPath();

            HtmlDirExportTask exportTask =
                    new HtmlDirExportTask(fileName, filesDir.getPath(), new ReportProgressDialog(), report);
            // The export runs synchronously on the calling thread. A return value of 1 makes the
            // task's stored exception be rethrown.
            exportTask.run();
            if (1 == exportTask.getReturnValue()) {
                Exception e = exportTask.getException();
                throw e;
            }
        } catch (IOException e) {
            throw e;
        } catch (Throwable e) {
            throw new IOException(String.valueOf(e.getMessage()), e);
        }
        return chartList;
    }

    /**
     * Generates the report Header, Band, and Footer. Also sets the data table header.
     *
     * @return the generated report.
     */
    private JFreeReport generateReport() throws IOException {
        // Order matters in this method. createReportHeader fills tableElementsMap and creates
        // tableElementsFactory. createItemBand and createFunctions only read that map, so they
        // must run after the header is built.
        JFreeReport report = new JFreeReport();
        PageFormat defaultFormat = report.getPageDefinition().getPageFormat(0);
        defaultFormat.setOrientation(PageFormat.LANDSCAPE);
        report.setPageDefinition(new SimplePageDefinition(defaultFormat));

        String reportName = new StringBuffer()
                .append(feature.getDescription().getShortTitle())
                .append(" ")
                .append(resourceManager.getString("reports.report"))
                .toString();
        report.setName(reportName);
        // The same name is used as the HTML page title through the report configuration.
        report.getReportConfiguration().setConfigProperty(
                "org.jfree.report.modules.output.table.html.Title", reportName);

        report.setReportHeader(createReportHeader());
        report.setReportFooter(createReportFooter());
        report.setItemBand(createItemBand());
        report.setExpressions(createFunctions());

        // Without a table there is no data source, so the item band produces no rows. The header
        // still shows the charts.
        if (tableControl != null) {
            TableModel model = ((JTable) tableControl.getView()).getModel();
            report.setData(model);
        }

        return report;
    }

    /**
     * Creates the report header.
     *
     * @return the report header.
     */
    private ReportHeader createReportHeader() throws IOException {
        // Elements in this band use absolute positions. currentHeight tracks the next free
        // vertical offset as rows are added.
        ReportHeader header = new ReportHeader();

        // set default report header settings
        header.getStyle().setStyleProperty(ElementStyleSheet.ALIGNMENT, ElementAlignment.CENTER);
        header.getStyle().setFontDefinitionProperty(new FontDefinition("Sans Serif", 10, true, false, false, false));

        StaticImageElementFactory imageFactory = new StaticImageElementFactory();
        Image logoImage = Toolkit.getDefaultToolkit().getImage(Icons.LOGO_URL);
        Image diamondImage = Toolkit.getDefaultToolkit().getImage(Icons.LR_DIAMOND_URL);

        // Diamond graph image logo:
        imageFactory.setImage(logoImage);
        // The logo fills the top 48 units. The diamond and the title start right below it at y =
        // 48.
        imageFactory.setAbsolutePosition(new Point2D.Float(0F, 0F));
        imageFactory.setPreferredSize(new Dimension(223, 48));
        header.addElement(imageFactory.createElement());

        // LR diamond:
        imageFactory.setImage(diamondImage);
        imageFactory.setAbsolutePosition(new Point2D.Float(0F, 48F));
        imageFactory.setPreferredSize(new Dimension(40, 32));
        header.addElement(imageFactory.createElement());

        // Title: diamond logo
        String featureTitle = feature.getDescription().getLongTitle();
        LabelElementFactory factory = new LabelElementFactory();
        factory.setFontName("Sans Serif");
        factory.setName("Diamond Title Value");
        factory.setVerticalAlignment(ElementAlignment.TOP);
        factory.setAbsolutePosition(new Point2D.Float(40F, 48F));
        factory.setMinimumSize(new Dimension(500, 20));
        factory.setFontSize(Autobox.valueOf(18));
        factory.setColor(Color.decode("#54658C"));
        factory.setBold(Autobox.valueOf(true));
        factory.setText(featureTitle);
        header.addElement(factory.createElement());

        // line that separates diamond header stuff from other header stuff.
        ShapeElement line = StaticShapeElementFactory.createShapeElement("Header Line",
                new Rectangle2D.Float(40F, 80F, 540F, 80F),
                new Color(84, 101, 140),
                new BasicStroke(1.5F),
                new Line2D.Float(0F, 0F, 540F, 0F),
                true,
                false,
                true);
        header.addElement(line);

        // Each label row is 15 high. Labels sit at x = 0 and values at x = 100, so the first label
        // row begins at 85, just under the separator line at 80.
        int currentHeight = 85;
        int heightInc = 15;
        int xPos = 100;
        int eltHeight = 15;

        // The factory is reused from the title, so font size, colour and bold must be reset before
        // each element. Otherwise the title's settings would carry over.
        factory.setFontSize(Autobox.valueOf(10));
        factory.setColor(Color.BLACK);

        Calendar runStart = solutionState.getRunStart();
        // A run start of zero or earlier milliseconds is treated as "no run". The row is then
        // omitted and the following rows move up by 15.
        if (runStart.getTimeInMillis() > 0) {
            // Run Date:
            factory.setName("Run Date");
            factory.setAbsolutePosition(new Point2D.Float(0F, currentHeight));
            factory.setMinimumSize(new Dimension(90, eltHeight));
            factory.setText(new StringBuffer().append(resourceManager.getString("reports.run_start")).append(":").toString());
            factory.setBold(Autobox.valueOf(true));
            header.addElement(factory.createElement());

            factory.setName("Run Date Value");
            factory.setAbsolutePosition(new Point2D.Float(xPos, currentHeight));
            factory.setMinimumSize(new Dimension(200, eltHeight));
            factory.setText(runStart.getTime().toString());
            factory.setBold(Autobox.valueOf(false));
            header.addElement(factory.createElement());

            currentHeight += heightInc;
        }

        // Report Date:
        factory.setName("Date");
        factory.setAbsolutePosition(new Point2D.Float(0F, currentHeight));
        factory.setMinimumSize(new Dimension(90, eltHeight));
        factory.setText(new StringBuffer().append(resourceManager.getString("reports.report_date")).append(":").toString());
        factory.setBold(Autobox.valueOf(true));
        header.addElement(factory.createElement());

        factory.setName("Date Value");
        factory.setAbsolutePosition(new Point2D.Float(xPos, currentHeight));
        factory.setMinimumSize(new Dimension(200, eltHeight));
        factory.setText(reportDate.toString());
        factory.setBold(Autobox.valueOf(false));
        header.addElement(factory.createElement());

        currentHeight += heightInc;

        // Group By:
        String groupBy = solutionState.getGroupBy().getDisplayName();
        // The group-by row appears only for a non-empty display name. The label text depends on
        // the flavor: LR and PC show a run id, and every other flavor shows a customer name.
        if (groupBy != null && groupBy.length() > 0) {
            String groupByName;
            GroupBy.Flavor flavor = solutionState.getFlavor();
            switch (flavor) {
                case LR:
                case PC:
                    groupByName = resourceManager.getString("reports.run_id");
                    break;
                default:
                    groupByName = resourceManager.getString("reports.customer_name");
                    break;
            }

            factory.setName("Group By");
            factory.setAbsolutePosition(new Point2D.Float(0F, currentHeight));
            factory.setMinimumSize(new Dimension(90, eltHeight));
            factory.setText(new StringBuffer().append(groupByName).append(":").toString());
            factory.setBold(Autobox.valueOf(true));
            header.addElement(factory.createElement());

            factory.setName("Group By Value");
            factory.setAbsolutePosition(new Point2D.Float(xPos, currentHeight));
            factory.setMinimumSize(new Dimension(200, eltHeight));
            factory.setText(groupBy);
            factory.setBold(Autobox.valueOf(false));
            header.addElement(factory.createElement());

            currentHeight += heightInc;
        }

        // Granularity:
        IGranularityData granularity = feature.getFeatureState().getGranularity();
        // A null granularity omits the row and does not advance currentHeight.
        if (granularity != null) {
            factory.setName("Granularity");
            factory.setAbsolutePosition(new Point2D.Float(0F, currentHeight));
            factory.setMinimumSize(new Dimension(90, eltHeight));
            factory.setText(new StringBuffer().append(resourceManager.getString("reports.granularity")).append(":").toString());
            factory.setBold(Autobox.valueOf(true));
            header.addElement(factory.createElement());

            factory.setName("Granularity Value");
            factory.setAbsolutePosition(new Point2D.Float(xPos, currentHeight));
            factory.setMinimumSize(new Dimension(200, eltHeight));
            factory.setText(ClientStringUtil.toGranularityString(granularity));
            factory.setBold(Autobox.valueOf(false));
            header.addElement(factory.createElement());

            currentHeight += heightInc;
        }

        // Report Context Navigation:
        Iterator<Feature> contextIterator = solutionNavigator.getContextIterator();
        // indent is only tested against zero, to tell the first context entry from the rest. The
        // first entry gets the bold "context navigation" label. Later entries get a "> " prefix on
        // their value.
        int indent = 0;
        while (contextIterator.hasNext()) {
            Feature diagFeature = contextIterator.next();
            String desc = diagFeature.getDescription().getContextDescription();
            StringBuffer buffer = new StringBuffer();
            if (indent == 0) {
                factory.setName(diagFeature.getDescription().getShortTitle());
                factory.setAbsolutePosition(new Point2D.Float(0F, currentHeight));
                factory.setMinimumSize(new Dimension(90, eltHeight));
                factory.setText(new StringBuffer().append(resourceManager.getString("reports.context.navigation"))
                        .append(":")
                        .toString());
                factory.setBold(Autobox.valueOf(true));
                TextElement element = (TextElement) factory.createElement();
                header.addElement(element);
            } else {
                buffer.append("> ");
            }

            // Every entry except the last shows its context description. The last one shows its
            // short title instead.
            if (contextIterator.hasNext()) {
                buffer.append(desc);
            } else {
                buffer.append(diagFeature.getDescription().getShortTitle());
            }
            factory.setName(new StringBuffer().append(diagFeature.getDescription().getShortTitle()).append(" value ").toString());
            factory.setAbsolutePosition(new Point2D.Float(xPos, currentHeight));
            factory.setMinimumSize(new Dimension(600, eltHeight));
            factory.setText(buffer.toString());
            factory.setBold(Autobox.valueOf(false));
            TextElement element = (TextElement) factory.createElement();
            header.addElement(element);

            currentHeight += heightInc;
            indent += 20;
        }

        // Iterate through the chart image list
        for (EnterpriseFeatureExporter.ChartSnapShot snapShot : chartList) {
            String headerText = snapShot.getHeaderText();
            factory.setFontName("Sans Serif");
            factory.setName(headerText);
            factory.setVerticalAlignment(ElementAlignment.TOP);
            factory.setHorizontalAlignment(ElementAlignment.CENTER);
            factory.setAbsolutePosition(new Point2D.Float(0F, currentHeight));
            // A negative size is read by JFreeReport as a percentage of the parent width, so -100
            // spans the full band width.
            factory.setMinimumSize(new Dimension(-100, 30));
            factory.setFontSize(Autobox.valueOf(14));
            factory.setColor(Color.decode("#54658C"));
            factory.setBold(Autobox.valueOf(true));
            factory.setText(headerText);
            header.addElement(factory.createElement());
            currentHeight += 30;

            // Chart Image:
            BufferedImage reportImage = snapShot.getChartImage();
            // Snapshot images are drawn at half their pixel height. For example, a 400-pixel chart
            // takes 200 units of the header.
            int chartHeight = reportImage.getHeight() / 2;
            imageFactory.setImage(reportImage);
            imageFactory.setAbsolutePosition(new Point2D.Float(0F, currentHeight));
            imageFactory.setPreferredSize(new Dimension(-100, chartHeight));
            imageFactory.setMinimumSize(new Dimension(-100, chartHeight));
            Element chartImageElement = imageFactory.createElement();
            chartImageElement.getStyle().setStyleProperty(ElementStyleSheet.ALIGNMENT, ElementAlignment.CENTER);
            chartImageElement.getStyle().setStyleProperty(ElementStyleSheet.VALIGNMENT, ElementAlignment.TOP);
            header.addElement(chartImageElement);

            // The legend is placed immediately below its chart, and the next chart's title below
            // the legend.
            currentHeight += chartHeight;

            // Chart Legend:
            BufferedImage legendImage = snapShot.getLegendImage();
            int legendHeight = legendImage.getHeight() / 2;
            imageFactory.setImage(legendImage);
            imageFactory.setAbsolutePosition(new Point2D.Float(0F, currentHeight));
            imageFactory.setPreferredSize(new Dimension(-100, legendHeight));
            imageFactory.setMinimumSize(new Dimension(-100, legendHeight));
            Element legendImageElement = imageFactory.createElement();
            legendImageElement.getStyle().setStyleProperty(ElementStyleSheet.ALIGNMENT, ElementAlignment.CENTER);
            legendImageElement.getStyle().setStyleProperty(ElementStyleSheet.VALIGNMENT, ElementAlignment.BOTTOM);
            header.addElement(legendImageElement);

            currentHeight += legendHeight;

        }

        // Add the table column headers
        if (tableControl != null) {
            // This is a black strip 15 high and full width, placed at the current height. The
            // column header labels, which are white, are drawn on top of it.
            header.addElement(StaticShapeElementFactory.createRectangleShapeElement("columnHeaderBackground",
                    Color.BLACK,
                    new BasicStroke(0F),
                    new Rectangle2D.Float(0F, currentHeight, -100F, 15F),
                    false,
                    true));

            // Create the table elements factory for this report.
            tableElementsFactory = new TableElementsFactory(currentHeight);

            // Add the table elements to the report
            JTable table = (JTable) tableControl.getView();
            DiagnosticsTableModel tableModel = tableControl.getModel();
            // With cell spanning on, only the first reported column gets a row element. See
            // createTableElements.
            boolean isCellSpan = (tableModel instanceof SpanModel) && ((SpanModel) tableModel).isCellSpanOn();
            boolean firstColumn = true;
            int numColumns = table.getColumnModel().getColumnCount();
            // Column numbers are model indices taken from the view's column count. Columns marked
            // not reportable are skipped and take no horizontal space.
            for (int columnNum = 0; columnNum < numColumns; columnNum++) {
                String columnName = tableModel.getColumnName(columnNum);
                String columnKey = tableModel.getColumnId(columnNum);
                if (isColumnReportable(columnKey)) {
                    try {
                        try {
                            TableElements elements = tableElementsFactory.createTableElements(columnName,
                                    columnKey,
                                    columnNum,
                                    firstColumn,
                                    isCellSpan);
                            tableElementsMap.put(columnKey, elements);

                            // Add the table header element:
                            header.addElement(elements.getHeaderElement());
                            // firstColumn is cleared even when creation fails. A column that
                            // failed still counts as the first one, so a later column never takes
                            // over the first-column role.
                            firstColumn = false;
                        } catch (TableElementCreationException tece) {
                            Loggers.USER_INTERFACE.severe("Unable to create table elements for key " +
                                    columnKey + "; skipping column in report.",
                                    tece);
                            firstColumn = false;
                        }
                    } catch (Throwable e) {
                        firstColumn = false;
                        throw e;
                    }
                }
            }
        }

        return header;
    }

    /**
     * Create the report footer.
     *
     * @return the new report footer
     */
    private ReportFooter createReportFooter() throws IOException {
        // Footer positions are absolute and independent of the header's running height.
        ReportFooter footer = new ReportFooter();

        // add the feature help
        String description = feature.getDescription().getLongDescription();
        // The help icon and description appear only when the feature has a long description.
        if (description != null) {
            StaticImageElementFactory imageFactory = new StaticImageElementFactory();
            Image helpImage = Toolkit.getDefaultToolkit().getImage(Icons.HELP_URL);
            imageFactory.setImage(helpImage);
            imageFactory.setAbsolutePosition(new Point2D.Float(0F, 15F));
            imageFactory.setPreferredSize(new Dimension(24, 24));
            footer.addElement(imageFactory.createElement());

            LabelElementFactory factory = new LabelElementFactory();
            factory.setName("Help Description");
            factory.setAbsolutePosition(new Point2D.Float(28F, 15F));
            factory.setMinimumSize(new Dimension(600, 15));
            factory.setText(new StringBuffer().append(resourceManager.getString("reports.description")).append(": ").append(description).toString());
            footer.addElement(factory.createElement());
        }

        // add the comment field
        if (comments != null && comments.trim().length() > 0) {
            StaticImageElementFactory imageFactory = new StaticImageElementFactory();
            Image diamondImage = Toolkit.getDefaultToolkit().getImage(Icons.LR_DIAMOND_URL);

            // LR diamond:
            imageFactory.setImage(diamondImage);
            imageFactory.setAbsolutePosition(new Point2D.Float(0F, 48F));
            imageFactory.setPreferredSize(new Dimension(40, 32));
            footer.addElement(imageFactory.createElement());

            // Title: diamond logo
            LabelElementFactory factory = new LabelElementFactory();
            factory.setFontName("Sans Serif");
            factory.setName("Diamond Title Value");
            factory.setVerticalAlignment(ElementAlignment.TOP);
            factory.setAbsolutePosition(new Point2D.Float(40F, 48F));
            factory.setMinimumSize(new Dimension(500, 20));
            factory.setFontSize(Autobox.valueOf(18));
            factory.setColor(Color.decode("#54658C"));
            factory.setBold(Autobox.valueOf(true));
            factory.setText(resourceManager.getString("reports.comments"));
            footer.addElement(factory.createElement());

            // line that separates diamond header stuff from other header stuff.
            ShapeElement line = StaticShapeElementFactory.createShapeElement("Header Line",
                    new Rectangle2D.Float(40F, 80F, 540F, 80F),
                    new Color(84, 101, 140),
                    new BasicStroke(1.5F),
                    new Line2D.Float(0F, 0F, 540F, 0F),
                    true,
                    false,
                    true);
            footer.addElement(line);

            int currentHeight = 85;
            int eltHeight = 15;

            factory.setFontSize(Autobox.valueOf(10));
            factory.setColor(Color.BLACK);

            // Comment Field:
            factory.setName("Comments");
            factory.setAbsolutePosition(new Point2D.Float(0F, currentHeight));
            factory.setMinimumSize(new Dimension(540, eltHeight));
            factory.setText(comments);
            factory.setBold(Autobox.valueOf(false));
            footer.addElement(factory.createElement());
        }

        return footer;
    }

    /**
     * Builds the item band for the report.
     * The item band is what controls the "row" painting for
     * the report (the data section).
     *
     * @return item band
     */
    private ItemBand createItemBand() {
        // This band is repeated for every data row, and its elements are positioned relative to
        // the row.
        ItemBand items = new ItemBand();
        items.getStyle().setStyleProperty(ElementStyleSheet.ALIGNMENT, ElementAlignment.CENTER);

        // set default minimum room for item band
        items.getStyle().setStyleProperty(ElementStyleSheet.MINIMUMSIZE, new Dimension(600, 10));
        items.getStyle().setFontDefinitionProperty(new FontDefinition("Monospaced", 10));

        // Create "backgrounds" which is essentially striped coloring:
        Element shading = StaticShapeElementFactory.createRectangleShapeElement("background",
                Color.decode("#DFDFDF"),
                new BasicStroke(0F),
                new Rectangle2D.Float(0F, 0F, -100F, -100F),
                false,
                true);

        // Creates separating lines:
        Element topLine = StaticShapeElementFactory.createLineShapeElement("topLine",
                Color.BLACK,
                new BasicStroke(0.1F),
                new Line2D.Float(0F, 0F, 0F, 0F));
        Element bottomLine = StaticShapeElementFactory.createLineShapeElement("bottomLine",
                Color.BLACK,
                new BasicStroke(0.1F),
                new Line2D.Float(0F, 15F, 0F, 15F));
        Element leftLine = StaticShapeElementFactory.createLineShapeElement("leftLine",
                Color.BLACK,
                new BasicStroke(0.1F),
                new Line2D.Float(0F, 0F, 0F, 15F));

        // Prepare the band for report data
        items.addElement(shading);
        items.addElement(topLine);
        items.addElement(bottomLine);
        items.addElement(leftLine);

        // Iterate through the table elements
        for (TableElements elements : tableElementsMap.values()) {
            Element e = elements.getItemBandElement();
            if (e != null) {
                items.addElement(e);
            }
        }

        return items;
    }

    /**
     * Get whether we should generate the provided column.
     *
     * @param columnKey the column key of interest.
     * @return true if we are including this column.
     */
    private boolean isColumnReportable(String columnKey) {
        // Columns are reportable by default unless the property "<key>.reportable" is set to
        // false.
        return tableControl.getComponentProperties().getProperty(columnKey + ".reportable", true);
    }

    /**
     * Returns whether the given column key matches that of the color column.
     *
     * @param columnKey the column key
     * @return whether the column key is the color column key.
     */
    private static boolean isColorColumnKey(String columnKey) {
        return "color".equals(columnKey);
    }

    /**
     * Returns whether the column key matches the display name column.
     *
     * @param columnKey the column key
     * @return whether the column key is the display name column key.
     */
    private static boolean isDisplayNameColumn(String columnKey) {
        return "summary_display_name".equals(columnKey);
    }

    /**
     * Create the function sets to use for this report.
     *
     * @return the report functions
     */
    private ExpressionCollection createFunctions() {
        ExpressionCollection functions = new ExpressionCollection();

            // Background stripes:
            ElementVisibilitySwitchFunction backgroundTrigger = new ElementVisibilitySwitchFunction();
            backgroundTrigger.setName("backgroundTrigger");
            backgroundTrigger.setElement("background");
            functions.add(backgroundTrigger);

            // Cell Coloring:
            final TableElements colorElements = tableElementsMap.get("color");
            boolean hasColor = colorElements != null; // Does the table have a color column?
            // Colour painting is enabled only when every row's colour cell holds a Color. A single
            // other value disables it for the whole report, so the cast in itemsAdvanced cannot
            // fail. An empty table keeps it enabled.
            if (hasColor) {
                // Make sure that all data elements in the color column are Colors:
                DiagnosticsTableModel dtm = tableControl.getModel();
                int rowCount = dtm.getRowCount();
                for (int row = 0; row < rowCount; row++) {
                    if (!(dtm.getValueAt(row, dtm.getColorColumnIndex()) instanceof Color)) {
                        hasColor = false;
                        break;
                    }
                }
            }
            if (hasColor) {
                Function colorFunction = new AbstractFunction() {
                    public Object getValue() {
                        return null;
                    }

                    public void itemsAdvanced(ReportEvent event) {
                        // The function acts only during the layout pass, which is when element
                        // styles affect the output.
                        if (!FunctionUtilities.isLayoutLevel(event)) {
                            return;
                        }

                        Band band = event.getReport().getItemBand();
                        Element colorElement =
                                FunctionUtilities.findElement(band,
                                        colorElements.getItemBandElement().getName());
                        // The data row is read by the localized short colour title, not by the key
                        // "color". That title must match the table model's column name.
                        String colorColumnName = resourceManager.getString("color.title.short");
                        Color color = (Color) getDataRow().get(colorColumnName);
                        // The shared item band element is restyled before each row is laid out, so
                        // each row gets its own colour.
                        colorElement.getStyle().setStyleProperty(ElementStyleSheet.PAINT, color);
                    }
                };
                colorFunction.setName("colorFunction");
                functions.add(colorFunction);
            }

        return functions;
    }

    /**
     * Since JTable allows renderded Components to render
     * the contents of each cell table, we first need to
     * find that component in order to know what string value
     * it should be painted to in a row.
     *
     * @param table the the JTable
     * @param value the data value to render
     * @param rowNum the row display index
     * @param columnNum the column display index
     * @return  the string value representation of the data value
     *          returned by the table model, according to the
     *          renderer that will be used to paint it.
     */
    public String getStringValue(JTable table, Object value, int rowNum, int columnNum) {
        // The renderer is asked with no selection and no focus, so the text matches an unselected
        // cell.
        TableCellRenderer tcr = table.getCellRenderer(rowNum, columnNum);
        boolean isSelected = false;
        boolean hasFocus = false;
        Component ui = tcr.getTableCellRendererComponent(table,
                value,
                isSelected,
                hasFocus,
                rowNum,
                columnNum);
        // The StatusCellRenderer check comes first because its icon display name is used in place
        // of any label text. Renderers of any other kind yield null.
        if (ui instanceof StatusCellRenderer) {
            return ((StatusCellRenderer) ui).getIconDisplayName();
        } else if (ui instanceof JLabel) {
            return ((JLabel) ui).getText();
        } else {
            Loggers.USER_INTERFACE.severe("Can't get string value from renderer: " + ui.getClass().getName());
            return null;
        }
    }

    /**
     * Interface for elements to use at header and item band level
     * for a given table element.
     */
    private interface TableElements {
        /**
         * Returns the header element.
         *
         * @return the header element
         */
        Element getHeaderElement();

        /**
         * Returns the item band element.
         *
         * @return the item band element
         */
        Element getItemBandElement();
    }

    /**
     * A class to use to produce sets of table elements.
     */
    private class TableElementsFactory {
        // Static field locations:
        private static final int LEFT_COLUMN_POSITION = 22;
        /**
         * Widths are in report units. A colour column gets a fixed 30. Text columns get 4 units
         * per character, up to 85 characters (340 units). Every column adds a 10-unit gap.
         */
        private static final int COLOR_COLUMN_SIZE = 30;
        private static final int MAX_COLUMN_SIZE = 85;
        private static final int COLUMN_BUFFER = 10;

        // Impl fields:
        private LabelElementFactory labelElementFactory;
        private TextFieldElementFactory textFieldElementFactory;

        /**
         * The position where we will start with the next column elements.
         */
        private int currentColumnPosition = LEFT_COLUMN_POSITION;

        /**
         * The position where we will start with the vertical table.
         */
        private int verticalTablePosition;

        /**
         * Constructor.
         *
         * @param verticalTablePosition the vertical position of the table
         * header in the report.
         */
        public TableElementsFactory(int verticalTablePosition) {
            this.verticalTablePosition = verticalTablePosition;
            labelElementFactory = new LabelElementFactory();
            textFieldElementFactory = new TextFieldElementFactory();
        }

        /**
         * Creates the table elements for the given column key. These
         * elements contain logic such that a dynamic value will be
         * returned for the column of interest.
         *
         * @param columnName the column name for the column elements
         * @param columnKey the column key for the column elements
         * @param columnNum the column number for the column elements
         * @param firstColumn true if this is the first reported column
         * @param isCellSpan true if the table model spans cells
         * @return the new table elements
         * @throws TableElementCreationException if the elements could not be created
         */
        public TableElements createTableElements(final String columnName,
                                                 final String columnKey,
                                                 final int columnNum,
                                                 final boolean firstColumn,
                                                 final boolean isCellSpan)
                throws TableElementCreationException {
            try {
                int columnSize;
                // With cell spanning, the first column uses the text width even when it is the
                // color column, because it carries the spanned text.
                if (isColorColumnKey(columnKey) && !(isCellSpan && firstColumn)) {
                    columnSize = COLOR_COLUMN_SIZE;
                } else {
                    columnSize = getColumnSize(columnName, columnNum);
                }

                final int columnPosition = currentColumnPosition;
                final int columnWidth = COLUMN_BUFFER + columnSize;
                // The factory is stateful. Columns get consecutive x positions in call order, for
                // example 22, then 22 + 10 + 30 = 62 after a colour column.
                currentColumnPosition += columnWidth;
                final ElementAlignment horizontalAlignment =
                        isDisplayNameColumn(columnKey) ? ElementAlignment.LEFT : ElementAlignment.CENTER;

                // Create the header element:
                labelElementFactory.setColor(Color.WHITE);
                labelElementFactory.setName(columnKey);
                labelElementFactory.setAbsolutePosition(new Point2D.Float(columnPosition, verticalTablePosition));
                labelElementFactory.setMinimumSize(new Dimension(columnSize, 15));
                labelElementFactory.setHorizontalAlignment(horizontalAlignment);
                labelElementFactory.setVerticalAlignment(ElementAlignment.TOP);
                labelElementFactory.setText(columnName);
                labelElementFactory.setBold(Autobox.valueOf(true));
                labelElementFactory.setFontSize(Autobox.valueOf(10));
                final Element headerElement = labelElementFactory.createElement();

                // Create the item band element:
                final Element itemBandElement;
                // With spanning on, columns after the first have a header but no row element.
                if (isCellSpan && !firstColumn) {
                    itemBandElement = null;
                } else if (!isCellSpan && isColorColumnKey(columnKey)) {
                    // Without spanning, the color column is drawn as a small filled rectangle
                    // whose paint colorFunction sets for each row.
                    itemBandElement = StaticShapeElementFactory.createRectangleShapeElement(
                            columnKey,
                            Color.BLACK,
                            new BasicStroke(0F),
                            new Rectangle2D.Float(columnPosition + 5, 0F, 10F, 2F),
                            false,
                            true);
                } else {
                    // For now, also add all of the remaining column rows:
                    textFieldElementFactory.setName(columnKey);
                    textFieldElementFactory.setAbsolutePosition(new Point2D.Float(columnPosition, 0F));
                    textFieldElementFactory.setMinimumSize(new Dimension(columnSize, 15));
                    textFieldElementFactory.setHorizontalAlignment(horizontalAlignment);
                    textFieldElementFactory.setVerticalAlignment(ElementAlignment.MIDDLE);
                    // The field name is the column's display name, so data row lookups rely on the
                    // model's column names.
                    textFieldElementFactory.setNullString("<null>");
                    textFieldElementFactory.setFieldname(columnName);
                    itemBandElement = textFieldElementFactory.createElement();
                    DataRowDataSource dataSource = new DataRowDataSource(columnName) {
                        public Object getValue() {
                            JTable table = (JTable) tableControl.getView();

                            // here, we are taking a shortcut so we can use the
                            // row and column numbers in exactly the order from
                            // the data row and its columns.
                            DataRow dataRow = getDataRow();
                            // The column index comes from the data row, and row 0 is passed for
                            // every row. Renderer lookup therefore follows the data row's column
                            // order and the first row's renderer.
                            int column = dataRow.findColumn(getDataSourceColumnName());
                            String value =
                                    getStringValue(table, super.getValue(), 0, column);
                            // Null or blank text is shown as the localized empty-cell string, not
                            // left empty.
                            return (value == null || value.trim().length() == 0) ? resourceManager.getString("reports.empty_cell") : value;
                        }
                    };
                    itemBandElement.setDataSource(dataSource);
                }

                // The returned pair shares the elements built above. The row element may be null.
                return new TableElements() {
                    public Element getHeaderElement() {
                        return headerElement;
                    }

                    public Element getItemBandElement() {
                        return itemBandElement;
                    }
                };
            } catch (Exception e) {
                // Any failure is wrapped, so the caller can log it and skip only this column.
                throw new TableElementCreationException(e);
            }
        }

        /**
         * Returns the size of the column based on column properties
         * and data.
         *
         * @param columnName the column name for the column of interest
         * @param columnNum the column number
         * @return the size of the column based on column properties
         * and data.
         */
        private int getColumnSize(String columnName, int columnNum) {
            JTable table = (JTable) tableControl.getView();
            // The width starts from the header name length. For example, a header "Name" (4
            // characters) with a longest value of 20 characters gives 4 * 20 = 80 units.
            int maxLength = columnName.length();

            int numRows = table.getRowCount();
            for (int rowNum = 0; rowNum < numRows; rowNum++) {
                Object value = table.getValueAt(rowNum, columnNum);
                String stringValue = getStringValue(table, value, rowNum, columnNum);
                int length = stringValue.length();
                if (length > maxLength) {
                    maxLength = length;
                }
                // Scanning stops once the cap is reached, so large tables are not fully scanned.
                if (maxLength >= MAX_COLUMN_SIZE) {
                    maxLength = MAX_COLUMN_SIZE;
                    break;
                }
            }

            return getColumnSizeFromMaxLength(maxLength);
        }

        /**
         * Returns the report column size based on the maximum number of
         * characters for this column type.
         *
         * @param maxLength the maximum number of characters for the columns
         * cell values.
         * @return the report column size based on the maximum number of
         * characters for this column type.
         */
        private int getColumnSizeFromMaxLength(int maxLength) {
            return 4 * maxLength;
        }
    }

    /**
     * Exception indicating that an exception occurred while creating table elements.
     */
    private static class TableElementCreationException extends Exception {
        /**
         * Constructor.
         */
        public TableElementCreationException() {
            super();
        }

        /**
         * Constructor.
         *
         * @param message the exception String
         */
        public TableElementCreationException(String message) {
            super(message);
        }

        /**
         * Constructor.
         *
         * @param message the exception String
         * @param cause the causative exception
         */
        public TableElementCreationException(String message, Throwable cause) {
            super(message, cause);
        }

        /**
         * Constructor.
         *
         * @param cause the causative exception
         */
        public TableElementCreationException(Throwable cause) {
            super(cause);
        }
    }
}
