package com.melsaro.diagnostics.client.feature.exceptions;

import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.util.StringTokenizer;

import javax.swing.JTextArea;

/**
 * A JTextArea specialisation which displays the first lines of an exception's stack trace.
 */
class ExceptionEntry extends JTextArea {
    /** localization resource key prefix */
    private static final String KEY_PREFIX = "profiler.exception_entry";

    /** the exception count */
    final Long count;

    /** the full stack trace */
    final String stackTrace;

    /**
     * Constructor.
     *
     * @param count the exception count
     * @param stackTrace the full stack trace
     * @param resourceManager used to get localized strings
     */
    ExceptionEntry(long count, String stackTrace, IResourceManager resourceManager) {
        this.count = new Long(count);
        this.stackTrace = stackTrace;

        int cols = 0;
        int rows = 0;
        // The 30 extra characters leave room for the appended ellipsis line without growing the
        // buffer.
        StringBuffer sb = new StringBuffer(stackTrace.length() + 30);
        // Both CR and LF are delimiters and empty tokens are dropped, so CRLF endings or blank
        // lines never count as rows.
        StringTokenizer st = new StringTokenizer(stackTrace, "\n\r", false);

        // show at most the first three lines
        while (st.hasMoreTokens() && rows < 3) {
            String line = st.nextToken();
            cols = Math.max(cols, line.length());
            rows++;
            sb.append(line);
            sb.append("\n");
            if (1 == rows) {
                // remember first row for tool tip
                this.setToolTipText(line);
            }
        }

        // Any token left after three lines adds a fourth row holding the ellipsis, so a cell shows
        // at most four rows. An empty trace gives zero rows and no tool tip.
        if (st.hasMoreTokens()) {
            // we removed some text
            rows++;
            sb.append("  ");
            sb.append(resourceManager.getString(KEY_PREFIX + ".ellipses"));
            sb.append("\n");
        }

        setRows(rows);
        setText(sb.toString());
        setWrapStyleWord(true);
        setTabSize(3);
        setSize(this.getPreferredSize());
    }

    /**
     * @return the stack trace
     */
    public String getStackTrace() {
        return stackTrace;
    }

    /**
     * @return stack trace as string
     */
    public String toString() {
        return stackTrace;
    }
}
