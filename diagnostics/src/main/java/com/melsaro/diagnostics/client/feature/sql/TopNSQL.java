/*
 * Charts the SQL statements with the highest values from getValue, refreshed whenever the data
 * source reports a new SQL aggregate. The listener field asks that aggregate for the top
 * getTopNNumber() entries, passing this chart as the third argument, and hands the result to
 * setTopN. The side label carries a link whose click navigates to Target.SQL, the full statement
 * table. Clicking a chart item opens that statement in a SqlStatementPanel dialog.
 */
package com.melsaro.diagnostics.client.feature.sql;

import com.melsaro.appcritic.io.AggregateTopN;
import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.component.helpers.AggregateRecordTopNChart;
import com.melsaro.diagnostics.client.datasource.DataListener;
import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.client.gui.swing.HyperlinkLabel;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.client.solution.navigation.SolutionNavigator;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.data.graph.IAggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import javax.swing.Icon;

public class TopNSQL extends AggregateRecordTopNChart implements SolutionElement {
    private static final String KEY_PREFIX = "profiler.top_n_sql";

    /**
     * Field initialisers run after the superclass constructor returns and before the rest of this
     * constructor, so this listener already exists when the constructor registers it.
     */
    private DataListener dataListener = new DataListener.Adapter() {
        public void topNSQLChanged(AggregateTopN topNSQL) {
            setTopN(topNSQL.getTopN(getTopNNumber(), true, TopNSQL.this));
        }
    };

    public TopNSQL(DataSource control, final ExternalEnvironment external, final SolutionNavigator solutionNavigator, final IResourceManager resourceManager) {
        super(control, external, resourceManager.getString(KEY_PREFIX + ".left_side_label"), resourceManager.getString(KEY_PREFIX + ".range_axis_label"),
              new HyperlinkLabel(new StringBuffer()
                      .append("<html>")
                      .append(resourceManager.getString(KEY_PREFIX + ".right_side_label_desc"))
                      .append("<br>").append("<br>")
                      .append(resourceManager.getFormattedString(KEY_PREFIX + ".right_side_label_instructions",
                                                                 new String[]{
                                                                         new StringBuffer()
                                                                                 .append("<a href='viewAll'>")
                                                                                 .append(resourceManager.getString(KEY_PREFIX + ".right_side_label_instructions_hyperlink"))
                                                                                 .append("</a>.")
                                                                                 .toString()
                                                                 }))
                      .append("</html>").toString()) {
                  // The href value is not checked, so any link in this label navigates to the SQL
                  // target.
                  public void hrefClicked(String href) {
                      solutionNavigator.navigateTo(Target.SQL);
                  }
              }, solutionNavigator, resourceManager);
        control.addListener(dataListener);
    }

    protected Metric.Units getMetricUnits() {
        return Metric.Units.MILLISECONDS;
    }

    protected Icon getIcon() {
        return Icons.SQL;
    }

    protected void _chartMouseClicked(Object clicked) {
        // Chart items must be IAggregateTimedRecord instances, otherwise this cast throws.
        IAggregateTimedRecord r = (IAggregateTimedRecord) clicked;
        SqlStatementPanel.showSqlInDialog(external, r, resourceManager);
    }

    public double getValue(IAggregateTimedRecord r) {
        // Total time is scaled down by 1000 and divided by the call count; for example, total
        // 5000000 and count 10 give 5000.0 / 10 = 500.0. Because the arithmetic is done in double,
        // a zero count yields infinity, or NaN when the total is also zero, rather than an
        // exception.
        return ((double) r.getTotalTime()) / ((double) 1000) / (double) r.getCount();
    }

    protected String getShortName(String full) {
        // TODO shorten the SQL
        return full;
    }

}
