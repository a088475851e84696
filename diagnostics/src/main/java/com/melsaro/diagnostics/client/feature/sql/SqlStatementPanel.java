/*
 * Builds a read-only view of one SQL statement and shows it in a dialog over the application
 * frame. The constructor lays out an optional HTML summary line on top and the scrollable SQL text
 * below it. showInDialog places a finished panel into a PDialog titled from resources, sizes it
 * and makes it visible. The two showSqlInDialog overloads build the panel either from an aggregate
 * record or from bare SQL text.
 */
package com.melsaro.diagnostics.client.feature.sql;

import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.gui.swing.HyperlinkLabel;
import com.melsaro.diagnostics.client.gui.swing.PDialog;
import com.melsaro.diagnostics.common.data.graph.IAggregateTimedRecord;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.BorderLayout;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EtchedBorder;

public class SqlStatementPanel extends JPanel {
    private static final String KEY_PREFIX = "profiler.sql_statement_panel";
    private final IResourceManager resourceManager;

    public SqlStatementPanel(String sql, long count, double time, long exceptions, IResourceManager resourceManager) {
        this.resourceManager = resourceManager;
        setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED), resourceManager.getString(KEY_PREFIX + ".border_title")));
        setLayout(new BorderLayout());
        // A zero count skips the summary, which avoids dividing time by zero and lets the
        // text-only overload pass zeros. For example, time 250.0 with count 4 gives an average of
        // 62.5, formatted with the default locale's number format, while count and exceptions use
        // the integer format.
        if (count > 0) {
            final String detailsText = new StringBuffer()
                    .append("<html>")
                    .append(resourceManager.getFormattedString(KEY_PREFIX + ".details_latency", new String[]{NumberFormat.getNumberInstance().format(time / count)}))
                    .append("<br>")
                    .append(resourceManager.getFormattedString(KEY_PREFIX + ".details_calls", new String[]{NumberFormat.getIntegerInstance().format(count), NumberFormat.getIntegerInstance().format(exceptions)}))
                    .toString();
            final JEditorPane detailsLabel = new HyperlinkLabel(detailsText);
            add(detailsLabel, BorderLayout.NORTH);
        }
        // 20 rows by 60 columns sets the preferred size; word wrapping breaks long statements at
        // spaces instead of needing horizontal scrolling, which is why that scroll bar is turned
        // off.
        final JTextArea textArea = new JTextArea(20, 60);
        textArea.setText(sql);
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        final JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        add(scrollPane, BorderLayout.CENTER);
    }


    public static void showInDialog(ExternalEnvironment extEnv, SqlStatementPanel statementPanel, IResourceManager resourceManager) {
        final PDialog pdialog = new PDialog(extEnv.getFrame(), resourceManager.getString(KEY_PREFIX + ".dialog_title"), false);
        pdialog.getContentPane().setLayout(new BorderLayout());
        pdialog.getContentPane().add(statementPanel, BorderLayout.CENTER);
        pdialog.setEscapeHidesDialog();
        pdialog.setSize(pdialog.getPreferredSize());
        pdialog.setMinimumSize(pdialog.getMinimumSize());
        // pack runs last so the final size comes from the laid-out contents before the dialog
        // appears.
        pdialog.pack();
        pdialog.setVisible(true);
    }

    /**
     * Launches a dialog to show the given SQL in a fairly raw format.
     *
     * @param extEnv current external environment
     * @param r      the selected SQL statement to display
     */
    public static void showSqlInDialog(ExternalEnvironment extEnv, IAggregateTimedRecord r, IResourceManager resourceManager) {
        // The record's total time is divided by 1000 before it reaches the constructor, which then
        // divides it by the count to print the average.
        showInDialog(extEnv, new SqlStatementPanel(r.getData().getName(), r.getCount(), r.getTotalTime() / 1000, r.getExceptionCount(), resourceManager), resourceManager);
    }

    /**
     * Launches a dialog to show the given SQL in a fairly raw format.
     *
     * @param extEnv current external environment
     * @param sql    the selected SQL statement to display
     */
    public static void showSqlInDialog(ExternalEnvironment extEnv, String sql, IResourceManager resourceManager) {
        showInDialog(extEnv, new SqlStatementPanel(sql, 0, 0, 0, resourceManager), resourceManager);
    }
}
