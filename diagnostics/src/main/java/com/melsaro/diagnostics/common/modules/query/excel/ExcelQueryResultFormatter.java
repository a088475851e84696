/*
 * Writes query results to an HTTP response as tab-separated text that is offered as an Excel
 * download, with one public method for each result shape: multiple-record summaries, metric
 * trends, alert events and flat aggregate records. Each public method wraps the response output
 * stream in a PrintStream and sets the Excel content type and attachment header through
 * setupResponseForExcel. It then writes a block of metadata rows followed by a table. Timestamps
 * go through getSerialDateTimeForExcel, and aggregate rows go through the two printMetricValue
 * helpers. Exceptions are logged, not rethrown, so a failure partway leaves whatever was already
 * written.
 */
package com.melsaro.diagnostics.common.modules.query.excel;

import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.EntityKeyHelper;
import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.impl_oo.FlatMetricAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.FlatTimedAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.MultipleRecordSummary;
import com.melsaro.diagnostics.common.data.graph.impl_oo.TrendImpl;
import com.melsaro.diagnostics.common.data.graph.meta.AlertEvent;
import com.melsaro.diagnostics.common.data.graph.meta.AlertEventHolder;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.data.graph.query.Query;
import com.melsaro.diagnostics.common.data.graph.query.QueryFactory;
import com.melsaro.diagnostics.common.data.graph.query.QueryTimeRange;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.query.QueryHandler;

import java.io.PrintStream;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

/** Formatting class to write out query results with formatting that Excel can understand.
 */
public class ExcelQueryResultFormatter {

    /**
     * Prints reports for MultipleRecordSummary objects as tab-delimited text.
     * Outputs all columns.
     */
    public static boolean outputExcelForMultipleRecordSummary(HttpServletResponse response, Object queryResult, Query query) {
        // Stays null until the first displayable metric is found. It then holds the column set,
        // and it also flags that the header block was written and decides the return value.
        // LinkedHashSet keeps metrics in first-seen order, so the column headers and the row cells
        // line up.
        Set<Metric> metricSet = null;

        try
        {
            PrintStream ps = new PrintStream(response.getOutputStream());
            NumberFormat nf = NumberFormat.getNumberInstance();

            // Setup response generation stuff.
            boolean first = true;
            // A result that is not a Collection writes nothing, and the method returns false.
            if (queryResult instanceof Collection)
            {
                // The first pass builds the header and the full column set across all summaries.
                // The rows are written in a second pass, because every column must be known before
                // any row can be padded to it.
                for (Object o : (Collection) queryResult)
                {
                    if (o instanceof MultipleRecordSummary)
                    {
                        MultipleRecordSummary mrs = (MultipleRecordSummary) o;
                        // Get it set up.
                        if (first)
                        {
                            // Response headers are set on the first summary, even if none of its
                            // metrics turn out to be displayable.
                            setupResponseForExcel(response);
                            first = false;
                        }

                        // Populate list of metrics, in order they appear.
                        for (Metric metric : mrs.getMetrics())
                        {
                            // TODO: To avoid entity specific issued of metric
                            // visibility,
                            // we should probably filter it at the highest level.
                            // Should be one for the UI as well as Excel output.
                            if (QueryHandler.shouldDisplay(mrs.getData(), metric))
                            {
                                // The metadata block is written once, when the first displayable
                                // metric appears. If no metric passes shouldDisplay, nothing is
                                // printed and the method returns false, even though the content
                                // type was already set.
                                if (null == metricSet)
                                {
                                    metricSet = new LinkedHashSet<Metric>();

                                    ps.print("Entity\t");
                                    // The Entity row shows the key of whichever summary supplied
                                    // the first displayable metric, not of every summary.
                                    ps.print(mrs.getUniqueKey().toString());
                                    ps.println();

                                    ps.print("Granularity\t");
                                    ps.print(query.getQueryTimeRange().getGranularityName());
                                    ps.println();

                                    ps.print("Start GMT excel datetime\t");
                                    // Start and end times are written as Excel serial day numbers
                                    // so a spreadsheet can format them as dates.
                                    ps.print(getSerialDateTimeForExcel(query.getQueryTimeRange().getRealStartTime()));
                                    ps.println();

                                    ps.print("End GMT excel datetime\t");
                                    ps.print(getSerialDateTimeForExcel(query.getQueryTimeRange().getRealEndTime()));
                                    ps.println();
                                    // With the println above ending the End row, these two calls
                                    // leave two blank lines between the metadata and the table.
                                    ps.println();
                                    ps.println();

                                    ps.print("Name");
                                }
                                // add returns false for a metric already seen, so a metric shared
                                // by several summaries gets one column only.
                                if (metricSet.add(metric))
                                {
                                    ps.print("\t");
                                    ps.print(metric.toString());
                                }
                            }
                        }
                    }
                }

                if (null != metricSet)
                {
                    ps.println();

                    // The second pass writes one row per summary in collection order, including
                    // summaries that added no columns. Each row has exactly one cell per entry in
                    // metricSet.
                    for (Object o : (Collection) queryResult)
                    {
                        if (o instanceof MultipleRecordSummary)
                        {
                            MultipleRecordSummary mrs = (MultipleRecordSummary) o;

                            ps.print(mrs.getName());

                            for (Metric metric : metricSet)
                            {
                                ps.print("\t");

                                Number n = mrs.getValueForMetricOrNULL(metric);

                                // A metric this summary lacks is written as N/A, which keeps later
                                // cells under their headers.
                                if (null == n)
                                {
                                    ps.print("N/A");
                                }
                                else
                                {
                                    // nf is the default-locale number format, so grouping
                                    // separators and a limited number of fraction digits may
                                    // appear. For example, 1234.5678 prints as 1,234.568 in an
                                    // English locale.
                                    ps.print(nf.format(n));
                                }
                            }
                            ps.println();
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            Loggers.QUERY.severe("Error while printing query results.", e);
        }

        // True only when the header and table were written, that is, when at least one metric was
        // displayable.
        return (null != metricSet);
    }

    /**
     * Sets up excel stream response stuff.
     */
    private static void setupResponseForExcel(HttpServletResponse response) {
        // The body is plain tab-separated text. The Excel content type and the .xls attachment
        // name make a browser hand it to a spreadsheet program.
        response.setContentType("application/vnd.ms-excel");
        response.setHeader("Content-disposition", "attachment;filename=DiagnosticsReport.xls");
    }

    /**
     * Handler for metric trend.
     */
    public static boolean outputExcelForTrendImpl(HttpServletResponse response, Object queryResult) {
        // Doubles as the return flag: it stays true, and the method returns false, only when no
        // TrendImpl element is found.
        boolean first = true;
        try
        {
            PrintStream ps = new PrintStream(response.getOutputStream());
            NumberFormat nf = NumberFormat.getNumberInstance();

            // Setup response generation stuff.
            if (queryResult instanceof Collection)
            {
                for (Object o : (Collection) queryResult)
                {
                    if (o instanceof TrendImpl)
                    {
                        TrendImpl ti = (TrendImpl) o;
                        // Get it set up.
                        if (first)
                        {
                            // Only the first trend sets the headers. Every later trend block is
                            // separated from the previous one by two blank lines.
                            setupResponseForExcel(response);
                            first = false;
                        }
                        else
                        {
                            ps.println();
                            ps.println();
                        }

                        ps.print("Entity\t");
                        ps.print(ti.getUniqueKey().toString());
                        ps.println();

                        ps.print("Metric\t");
                        ps.print(ti.getMetric().toString());
                        ps.println();
                        ps.println();

                        ps.print("GMT excel datetime\t");
                        ps.print("Value");
                        ps.println();

                        // Only hide or zero invalid datapoints if we really
                        // think we should.

                        boolean hideNan = true;
                        // For COUNT and THROUGHPUT metrics, NaN points are written as 0 so every
                        // time keeps a row. For other types, NaN points are dropped. For example,
                        // values 5, NaN, 7 give rows 5, 0, 7 for a COUNT metric, and rows 5, 7
                        // otherwise.
                        if ((ti.getMetric().getType() == Metric.Type.COUNT) || ti.getMetric().getType() == Metric.Type.THROUGHPUT)
                        {
                            hideNan = false;
                        }

                        // Loop over valid data points and emit them.
                        for (int i = 0; i < ti.getNumberOfPoints(); i++)
                        {
                            double val = ti.getPointValue(i);

                            if (Double.isNaN(val))
                            {
                                if (hideNan)
                                {
                                    continue;
                                }
                                else
                                {
                                    // Need to zero out val so format doesn't
                                    // blow up.
                                    val = 0;
                                }
                            }

                            // Each data row is the point time as an Excel serial date, a tab, then
                            // the formatted value.
                            ps.print(getSerialDateTimeForExcel(ti.getPointTime(i)));
                            ps.print('\t');
                            ps.print(nf.format(val));
                            ps.println();
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            Loggers.QUERY.severe("Error while printing query results.", e);
        }

        return !first;
    }

    /**
     * Handler for Alert Events. Uses tabs as separator and prints out date in
     * a format Excel can recognize.
     */
    public static boolean outputExcelForAlertEvents(HttpServletResponse response, Object queryResult) {
        // The content type is set before the cast below. A result that is not an AlertEventHolder
        // throws ClassCastException, which is logged, so only the header row is written.
        try
        {
            PrintStream ps = new PrintStream(response.getOutputStream());

            setupResponseForExcel(response);

            // Spit out columns.
            ps.println("Violation Timestamp\tAlert Name\tEntity\tMetric Value\tMetric Unit\tThreshold Value\tPercent OverThreshold");

            // Rows follow the iteration order of the returned set, which depends on its
            // implementation.
            Set<AlertEvent> events = ((AlertEventHolder) queryResult).getAlertEventSet();

            // Print each event out. This is pretty simple for Alert Events.
            for (AlertEvent event : events)
            {
                ps.print(getSerialDateTimeForExcel(event.getViolationTimestamp()));
                ps.print('\t');

                ps.print(event.getAlertName());
                ps.print('\t');

                EntityKey entityKey = event.getEntityKey();
                String displayName = EntityKeyHelper.getDisplayName(entityKey);

                // When the key ends in a MetricData node, the display name comes from the parent
                // key. The full key is still printed in parentheses after it.
                if (entityKey.getLast() instanceof MetricData)
                {
                    // hide the extraneous leaf node
                    displayName = EntityKeyHelper.getDisplayName(entityKey.getParent());
                }

                ps.print(displayName + " (" + entityKey + ")");
                ps.print("\t");

                // These values are printed directly by PrintStream rather than through a
                // NumberFormat, so they carry no grouping separators.
                ps.print(event.getMetricValue());
                ps.print("\t");

                ps.print(event.getMetricUnits());
                ps.print("\t");

                ps.print(event.getThresholdValue());
                ps.print("\t");

                ps.print(event.getPercentOverThreshold());
                ps.println();
            }
        }
        catch (Exception e)
        {
            Loggers.QUERY.severe("Error while printing query results.", e);
        }

        // Returns true whenever the method completes, even after a logged exception.
        return true;
    }

    /**
     * Writes FlatMetricAggregateRecord and FlatTimedAggregateRecord elements as one table under a
     * metadata block. Other element types are skipped. The result is true when at least one record
     * was written and false when none matched or the result is not a Collection.
     */
    public static boolean outputExcelForFlatMetricAggregateRecord(HttpServletResponse response, Object queryResult, Query query) {
        boolean ret = false;
        try
        {
            PrintStream ps = new PrintStream(response.getOutputStream());
            NumberFormat nf = NumberFormat.getNumberInstance();

            // Setup response generation stuff.
            boolean first = true;
            if (queryResult instanceof Collection)
            {
                for (Object o : (Collection) queryResult)
                {
                    if (o instanceof FlatMetricAggregateRecord || o instanceof FlatTimedAggregateRecord)
                    {
                        // Get it set up.
                        if (first)
                        {
                            setupResponseForExcel(response);

                            // The metadata block is built on the first matching record. Each path
                            // element is appended by QueryFactory.buildQueryPath, and an empty
                            // path is shown as "/".
                            StringBuffer path = new StringBuffer();
                            List<IQueryPathElement> pathList = query.getPath();

                            if (pathList.size() == 0)
                            {
                                path.append("/");
                            }
                            else
                            {
                                for (IQueryPathElement pathElement : pathList)
                                {
                                    QueryFactory.buildQueryPath(path, pathElement);
                                }
                            }

                            ps.print("Path\t");
                            ps.println(path);

                            ps.print("Granularity\t");
                            ps.print(query.getQueryTimeRange().getGranularityName());
                            ps.println();

                            ps.print("Start GMT excel datetime\t");
                            ps.print(getSerialDateTimeForExcel(query.getQueryTimeRange().getRealStartTime()));
                            ps.println();

                            ps.print("End GMT excel datetime\t");
                            ps.print(getSerialDateTimeForExcel(query.getQueryTimeRange().getRealEndTime()));
                            ps.println();
                            ps.println();

                            // The column order matches what printMetricValue writes: category,
                            // name, average, minimum, maximum, then unit.
                            ps.println("Category\tMetric\tAverage\tMinimum\tMaxiumum\tUnit");
                            first = false;
                        }

                        // A FlatMetricAggregateRecord produces one row. A FlatTimedAggregateRecord
                        // produces three rows, plus a throughput row when the query has a time
                        // range.
                        if (o instanceof FlatMetricAggregateRecord)
                        {
                            FlatMetricAggregateRecord mar = (FlatMetricAggregateRecord) o;
                            printMetricValue(ps, nf,
                                    mar.getData(),
                                    mar.getAverage(),
                                    mar.getMinimum(), mar.getMaximum());
                        }
                        else if (o instanceof FlatTimedAggregateRecord)
                        {
                            FlatTimedAggregateRecord flatTimeAggRecord = (FlatTimedAggregateRecord) o;
                            // The cast requires the record's data to be MetricData. Otherwise
                            // ClassCastException is logged, and output stops after the rows
                            // already written.
                            MetricData metricData = (MetricData) flatTimeAggRecord.getData();
                            String category = metricData.getCategoryId();

                            Metric exceptionsMetric = metricData.getMetric(Metric.Type.EXCEPTION_COUNT);
                            String units = exceptionsMetric.getUnits().toString();
                            String metricName = exceptionsMetric.getType().getKey();
                            long exceptionCount = flatTimeAggRecord.getExceptionCount();
                            // The exception count row repeats its own value in its minimum and
                            // maximum columns. The CPU and throughput rows below do the same.
                            printMetricValue(ps, nf, units, category, metricName,
                                    exceptionCount, exceptionCount, exceptionCount);

                            Metric avgCpuMetric = metricData.getMetric(Metric.Type.AVERAGE_CPU);
                            units = avgCpuMetric.getUnits().toString();
                            metricName = avgCpuMetric.getType().getKey();
                            double avgCpuTime = flatTimeAggRecord.getAverageCpuTime();
                            printMetricValue(ps, nf, units, category, metricName,
                                    avgCpuTime, avgCpuTime, avgCpuTime);

                            Metric avgLatencyMetric = metricData.getMetric(Metric.Type.AVERAGE);
                            units = avgLatencyMetric.getUnits().toString();
                            metricName = avgLatencyMetric.getType().getKey();
                            printMetricValue(ps, nf, units, category, metricName,
                                    flatTimeAggRecord.getAverage(),
                                    flatTimeAggRecord.getMinimum(),
                                    flatTimeAggRecord.getMaximum());

                            // Throughput comes from calculateCountPerSec over the query duration
                            // in seconds. Its row is skipped when the query has no time range.
                            QueryTimeRange timeRange = query.getQueryTimeRange();
                            if (timeRange != null)
                            {
                                long durationSeconds = timeRange.getDurationSeconds();
                                double throughput = flatTimeAggRecord.calculateCountPerSec(durationSeconds);

                                // The unit label comes from the THROUGHPUT type combined with
                                // COUNT units, not from a metric on the node.
                                units = Metric.Type.THROUGHPUT.getUnits(Metric.Units.COUNT).toString();
                                metricName = Metric.Type.THROUGHPUT.getKey();
                                printMetricValue(ps, nf, units, category, metricName,
                                        throughput, throughput, throughput);
                            }
                        }

                        ret = true;
                    }
                }
            }
        }
        catch (Exception e)
        {
            Loggers.QUERY.severe("Error while printing query results.", e);
        }

        return ret;
    }

    /**
     * Takes a datetime timestamp (which is always UTC) and converts it to the serial format
     * Excel likes for date time dislays.
     * 
     * @param time
     *            timestamp in msec.
     */
    private static double getSerialDateTimeForExcel(long time) {
        // Integer division truncates to whole seconds, so 1,500 ms becomes 1 s and fractional
        // seconds never reach the output.
        long sSince1970 = time / 1000;
        // For example, 86,400,000 ms becomes 86,400 s, which is 1.0 day. Adding 25569 gives
        // 25570.0, which Excel shows as 1970-01-02 00:00.
        double daysSince1970 = (double) sSince1970 / 60 / 60 / 24;
        // Excel serial day number of 1970-01-01
        double daysSince1900 = daysSince1970 + 25569.0;

        return daysSince1900;
    }

    /**
     * Helper to print out columns from a MetricData object.
     */
    private static void printMetricValue(PrintStream ps, NumberFormat nf, INodeData nodeData, double average, double min, double max) {
        // These are the defaults for nodes that are not MetricData: the unit column shows "?" and
        // the category column is empty.
        String units = "?";
        String category = "";

        if (nodeData instanceof MetricData)
        {
            units = ((MetricData) nodeData).getUnitsString();
            category = ((MetricData) nodeData).getCategoryId();
        }

        // The metric name column is the node's own name.
        printMetricValue(ps, nf, units, category, nodeData.getName(), average, min, max);
    }

    /**
     * Helper to print out columns
     */
    private static void printMetricValue(PrintStream ps,
            NumberFormat nf,
            String units,
            String category,
            String name,
            double average,
            double min,
            double max) {
        // Writes one row of six tab-separated cells, ending with the units, with no trailing tab
        // before the line break.
        ps.print(category);
        ps.print("\t");

        ps.print(name);
        ps.print("\t");

        // The average, minimum and maximum all use the caller's shared NumberFormat, so they
        // follow the same locale rules as the other handlers.
        ps.print(nf.format(average));
        ps.print("\t");
        ps.print(nf.format(min));
        ps.print("\t");
        ps.print(nf.format(max));
        ps.print("\t");

        ps.print(units);
        ps.println();
    }
}
