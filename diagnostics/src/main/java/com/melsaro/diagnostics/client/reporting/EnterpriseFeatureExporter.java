/*
 * Exports a feature to an HTML report whose file the user chooses. saveToHtml builds a default
 * file name from the feature title and date. For a screen with one feature it also adds that
 * feature's probe group, granularity and top-N settings, then strips characters unfit for file
 * names and asks for the target file. It records the report date and file saver in fields, and
 * generateReport then dispatches on the feature kind, recursing into screens up to a depth limit
 * and returning chart snapshots. The generateReport overloads read those fields, so they work only
 * after saveToHtml has set them.
 */
package com.melsaro.diagnostics.client.reporting;

import com.melsaro.diagnostics.client.component.topN.TopNControl;
import com.melsaro.diagnostics.client.component.view.chart.DiagnosticsChart;
import com.melsaro.diagnostics.client.feature.DiagnosticsFeature;
import com.melsaro.diagnostics.client.feature.ExportException;
import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.feature.callgraph.CallProfile;
import com.melsaro.diagnostics.client.feature.error.ErrorManager;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.gui.swing.HtmlFileSaver;
import com.melsaro.diagnostics.client.screen.Screen;
import com.melsaro.diagnostics.client.solution.SolutionState;
import com.melsaro.diagnostics.client.solution.navigation.SolutionNavigator;
import com.melsaro.diagnostics.client.util.ClientStringUtil;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;
import com.melsaro.diagnostics.common.format.Formatting;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.CharacterIterator;
import java.text.SimpleDateFormat;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import javax.swing.JLabel;

public class EnterpriseFeatureExporter implements FeatureExporter {
    /**
     * Features this many levels deep or more are not reported; depth 0 is the feature passed to
     * saveToHtml, and each screen with several exportable features adds one level.
     */
    private static final int MAX_DEPTH = 4;

    private static final String TOP_N_PATTERN_KEY = "reports.topN";
    private static final String ERROR_GENERATING_REPORT_KEY = "reports.error_generating_report";
    private static final String DATE_FORMAT_KEY = "reports.date_format";
    private static final String DIAGNOSTICS_KEY = "reports.diagnostics";

    private static final String DEFAULT_EXPORT_KEY = "reports.default_export";
    /**
     * Characters removed from generated report titles so that the title can serve as a file name.
     */
    private static final Set<Character> UNDESIRABLE_FILENAME_CHARS;

    static {
        UNDESIRABLE_FILENAME_CHARS = new HashSet<Character>();
        CharacterIterator charIter = new StringCharacterIterator("\\/:*?\"<>|#");
        for (char c = charIter.first(); c != CharacterIterator.DONE; c = charIter.next()) {
            UNDESIRABLE_FILENAME_CHARS.add(c);
        }
    }

    private final SolutionState solutionState;
    private final SolutionNavigator solutionNavigator;
    private final ErrorManager errorManager;
    private final IResourceManager resourceManager;

    private final Formatting formatting;

    /**
     * Set at the start of each saveToHtml and handed to every generator, so all pages of one
     * report share the same timestamp.
     */
    private Date reportDate;
    private HtmlFileSaver fileSaver;// cache the file saver in case we need to iterate through screens and only once

    public EnterpriseFeatureExporter(SolutionState solutionState,
                           SolutionNavigator solutionNavigator, ErrorManager errorManager, IResourceManager resourceManager) {
        this.solutionState = solutionState;
        this.solutionNavigator = solutionNavigator;
        this.errorManager = errorManager;
        this.resourceManager = resourceManager;
        formatting = new Formatting(new PropertiesUtil(), resourceManager);
    }

    public void saveToHtml(Feature feature) throws ExportException {
        // The date pattern comes from resources, and the formatted date is appended after an
        // underscore to the default title.
        SimpleDateFormat dateFormat = new SimpleDateFormat(resourceManager.getString(DATE_FORMAT_KEY));
        reportDate = new Date(System.currentTimeMillis());

        String[] parameters = {resourceManager.getString(DIAGNOSTICS_KEY), feature.getDescription().getShortTitle()};
        StringBuffer titleBuf = new StringBuffer(resourceManager.getFormattedString(DEFAULT_EXPORT_KEY, parameters));
        titleBuf.append("_");
        titleBuf.append(dateFormat.format(reportDate));

        if (feature instanceof Screen) {
            Screen screen = (Screen) feature;
            // Settings are added only for a screen holding exactly one feature whose state is a
            // DiagnosticsFeatureState; any other feature keeps the plain title and date.
            if (screen.getNumberOfFeatures() == 1) {
                Feature onlyFeature = screen.getFeatures().next();
                if (onlyFeature.getFeatureState() instanceof DiagnosticsFeatureState) {
                    DiagnosticsFeatureState featureState = (DiagnosticsFeatureState) onlyFeature.getFeatureState();

                    ProbeGroupData probeGroup = featureState.getProbeGroup();
                    // The all-groups value adds nothing to the name, so only a specific group is
                    // appended.
                    if (probeGroup != null && !probeGroup.equals(DiagnosticsFeatureState.ALL_PROBE_GROUPS)) {
                        titleBuf.append("_").append(probeGroup.getDisplayName());
                    }

                    // granularity
                    String granularityString = ClientStringUtil.toGranularityString(featureState.getGranularity());
                    if (granularityString != null && granularityString.length() > 0) {
                        titleBuf.append("_").append(granularityString);
                    }

                    // top-N
                    Integer graphTopN = featureState.getGraphTopN();
                    // A top-N part needs both a preset count and a sorting metric; the custom
                    // count or a missing metric leaves the title unchanged.
                    if (graphTopN != null && !graphTopN.equals(TopNControl.CUSTOM_TOP_N)) {
                        Metric sortingMetric = featureState.getSortingMetric();
                        if (sortingMetric != null) {
                            String sortBy = formatting.getMetricLabel(sortingMetric);
                            String formattedGraphTopN =
                                    resourceManager.getFormattedString(TOP_N_PATTERN_KEY,
                                            new String[]{sortBy, graphTopN.toString()});
                            titleBuf.append("_").append(formattedGraphTopN);
                        }
                    }
                }
            }
        }

        // Drops every character in UNDESIRABLE_FILENAME_CHARS and collapses whitespace runs to
        // their first character. Removed characters do not end a run, so "a : b" becomes "a b":
        // the colon goes and the second space is skipped. Leading and trailing spaces are kept.
        StringBuffer purgedTitleBuf = new StringBuffer();
        CharacterIterator charIter = new StringCharacterIterator(titleBuf.toString());
        boolean isLastCharWhiteSpace = false;
        for (char c = charIter.first(); c != CharacterIterator.DONE; c = charIter.next()) {
            if (!UNDESIRABLE_FILENAME_CHARS.contains(c)) {
                if (Character.isWhitespace(c)) {
                    if (isLastCharWhiteSpace) {
                        continue;
                    }
                    isLastCharWhiteSpace = true;
                } else {
                    isLastCharWhiteSpace = false;
                }
                purgedTitleBuf.append(c);
            }
        }

        String title = purgedTitleBuf.toString();
        fileSaver = HtmlFileSaver.getInstance(title, true);
        File baseFile = fileSaver.getFileToSave(solutionNavigator.getExternalEnvironment().getFrame());
        if (baseFile == null) {
            return; // cancel pressed
        }

        // The top-level call starts at depth 0. Failures inside are logged and posted by
        // generateReport, so the viewing step below still runs.
        generateReport(feature, baseFile, 0);
        if (fileSaver != null && fileSaver.getViewHTML()) {
            try {
                String url = "file://" + getHtmlFile(baseFile).getAbsolutePath();
                solutionNavigator.getExternalEnvironment().visitExternalURL(url);
            } catch (Exception e) {
                Loggers.USER_INTERFACE.severe("Unable to view report html", e);
                errorManager.postError(e);
            }
        }
    }

    /**
     * Generates the report for the given feature and returns the chart snapshots taken while doing so,
     * which the report writer should use rather than the charts currently shown in the gui.
     */
    private ArrayList<ChartSnapShot> generateReport(Feature feature, File baseFile, int depth) {
        ArrayList<ChartSnapShot> chartList = new ArrayList<ChartSnapShot>();
        // The depth check comes before dispatch, so a feature that is too deep yields an empty
        // list and no files.
        if (depth >= MAX_DEPTH) {
            Loggers.USER_INTERFACE.warning("Screen depth " + depth + " exceeded maximum allowable depth for reports (" + MAX_DEPTH + ")");
            return chartList;
        }
        try {
            if (feature instanceof Screen) {
                generateReport((Screen) feature, baseFile, depth);
            } else if (feature instanceof DiagnosticsFeature) {
                // Only diagnostics features produce snapshots; screens and call profiles leave the
                // list empty.
                chartList = generateReport((DiagnosticsFeature) feature, baseFile);
            } else if (feature instanceof CallProfile) {
                generateReport((CallProfile) feature, baseFile);
            } else {
                Loggers.USER_INTERFACE.severe("Unrecognized Feature " + feature);
            }
        } catch (Throwable e) {
            // Any Throwable, including an Error, is wrapped as an Exception when needed so it can
            // be logged and posted to the error manager. The failure is not passed to the caller,
            // and the returned list is then empty.
            Exception ex = (e instanceof Exception) ? (Exception) e : new Exception(e);
            Loggers.USER_INTERFACE.severe("Unable to generate report html", ex);
            errorManager.postError(resourceManager.getString(ERROR_GENERATING_REPORT_KEY), ex);
        }
        return chartList;
    }

    private void generateReport(Screen screen, File baseFile, int depth) throws IOException {
        // A LinkedHashMap keeps the screen's feature order, so feature indexes and the screen
        // report follow it; values start as null and are replaced with each feature's snapshots.
        HashMap<Feature, ArrayList<ChartSnapShot>> exportableFeatureMap = new LinkedHashMap<Feature, ArrayList<ChartSnapShot>>();
        for (Iterator<Feature> featureIterator = screen.getFeatures(); featureIterator.hasNext();) {
            Feature screenFeature = featureIterator.next();
            if (screenFeature.isExportable()) {
                exportableFeatureMap.put(screenFeature, null);
            }
        }

        switch (exportableFeatureMap.size()) {
            case 0:
                return;
            // A single exportable feature is written straight to baseFile at the same depth, with
            // no screen page around it.
            case 1:
                generateReport(exportableFeatureMap.keySet().iterator().next(), baseFile, depth);
                return;
            default:
                int featureIndex = 0;
                for (Feature exportableFeature : exportableFeatureMap.keySet()) {
                    // Each feature goes under the screen's files directory: base file /tmp/r gives
                    // /tmp/r_files/DiagnosticsFeature_0, then _1, and so on.
                    File featureBaseFile = new File(getFilesDirectory(baseFile),
                            getScreenFeatureBaseFileName(featureIndex));
                    // Recursion adds one level, so nested multi-feature screens stop at MAX_DEPTH.
                    ArrayList chartList = generateReport(exportableFeature, featureBaseFile, 1 + depth);
                    exportableFeatureMap.put(exportableFeature, chartList);
                    featureIndex++;
                }

                // The screen page is written after all its features, so it receives their snapshot
                // lists.
                ScreenReportGenerator screenReportGenerator = new ScreenReportGenerator(screen,
                        exportableFeatureMap, baseFile, reportDate, fileSaver.getComments(), solutionState,
                        solutionNavigator, resourceManager);
                screenReportGenerator.saveToHtml();
                return;
        }
    }

    /**
     * Returns the snapshots from the report generator's saveToHtml; reportDate and fileSaver must
     * already be set.
     */
    private ArrayList<ChartSnapShot> generateReport(DiagnosticsFeature feature, File baseFile) throws IOException {
        JFreeReportGenerator reportGenerator = new JFreeReportGenerator(feature, solutionState, solutionNavigator,
                reportDate, fileSaver.getComments(), baseFile, resourceManager);
        return reportGenerator.saveToHtml();
    }

    /**
     * The call profile writes its own HTML using the shared report date and the user's comments.
     */
    private void generateReport(CallProfile profile, File baseFile) throws IOException {
        profile.saveToHtml(baseFile, reportDate, fileSaver.getComments());
    }

    /**
     * Places the HTML file beside the base file: /tmp/Report gives /tmp/Report.html.
     */
    public static File getHtmlFile(File baseFile) {
        return new File(baseFile.getParentFile(), getHtmlFileName(baseFile.getName()));
    }

    public static String getHtmlFileName(String baseFileName) {
        return baseFileName + ".html";
    }

    /**
     * Directory for a report's extra files beside the base file: /tmp/Report gives
     * /tmp/Report_files.
     */
    public static File getFilesDirectory(File baseFile) {
        return new File(baseFile.getParentFile(), getFilesDirectoryName(baseFile.getName()));
    }

    public static String getFilesDirectoryName(String baseFileName) {
        return baseFileName + "_files";
    }

    public static String getScreenFeatureBaseFileName(int featureIndex) {
        return "DiagnosticsFeature" + "_" + featureIndex;
    }

    /**
     * Captures a chart's title text and images of its chart area and legend when constructed, so
     * later report writing uses that state instead of the live chart.
     */
    public static class ChartSnapShot {
        private final String headerText;
        private final BufferedImage chartImage;
        private final BufferedImage legendImage;

        public ChartSnapShot(DiagnosticsChart chart) {
            JLabel titleLabel = chart.getTitleLabel();
            headerText = titleLabel.getText();
            chartImage = chart.getChartArea().toImage(null, true);
            legendImage = chart.getActualLegend().toImage(null, true);
        }

        public String getHeaderText() {
            return headerText;
        }

        public BufferedImage getChartImage() {
            return chartImage;
        }

        public BufferedImage getLegendImage() {
            return legendImage;
        }
    }
}
