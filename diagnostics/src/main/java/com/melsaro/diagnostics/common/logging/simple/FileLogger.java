package com.melsaro.diagnostics.common.logging.simple;

import com.melsaro.diagnostics.common.bootstrap.ServerId;
import com.melsaro.diagnostics.common.logging.CategoryAdapter;
import com.melsaro.diagnostics.common.logging.DefaultLogFactory;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * The default handler of the logger module: writes every category to one log file under the
 * install directory.  Keys (prefixed by getPropertySuffix() and "."):
 * <ul>
 * <li><code>file</code>: the log file, relative to the install directory
 * (default <code>log&lt;server index&gt;/diagnostics.log</code>);</li>
 * <li><code>lowest_logging_level</code>: the lowest level written to the file (default INFO);</li>
 * <li><code>lowest_printing_level</code>: the lowest level also printed on the console
 * (default OFF).</li>
 * </ul>
 * Levels are OFF, SEVERE, WARNING, INFO, IO, DEBUG, DEV or their numbers.
 */
public class FileLogger extends CategoryAdapter {

    public static final String LOG_SUFFIX = "FileLogger";

    private final PrintWriter writer;

    private final PrintWriter console;

    private final int loggingLevel;

    private final int printingLevel;

    /** the install directory, or null when there is none */
    protected final File installDir;

    public FileLogger(PropertiesUtil properties, File installDir) throws IOException {
        this.installDir = installDir;
        String prefix = getPropertySuffix() + ".";
        loggingLevel = DefaultLogFactory.getLevel(properties.getProperty(prefix + "lowest_logging_level", "INFO"), 3);
        printingLevel = DefaultLogFactory.getLevel(properties.getProperty(prefix + "lowest_printing_level", "OFF"), 0);
        writer = createWriter(properties);
        console = (printingLevel > 0) ? createStdoutWriter() : null;
    }

    /**
     * @return the prefix of this logger's keys.
     */
    protected String getPropertySuffix() {
        return LOG_SUFFIX;
    }

    /**
     * Opens the log file for appending, creating its directory.  Without an install directory a
     * relative file name cannot be placed, and the log goes to the console.
     */
    protected PrintWriter createWriter(PropertiesUtil properties) throws IOException {
        String fileName = properties.getProperty(getPropertySuffix() + ".file",
                "log" + ServerId.getServerIndex() + File.separator + "diagnostics.log");
        File file = new File(fileName);
        if (!file.isAbsolute()) {
            if (installDir == null) {
                return createStdoutWriter();
            }
            file = new File(installDir, fileName);
        }
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("Cannot create log directory " + dir);
        }
        return new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"), true);
    }

    /**
     * @return a writer on the process's standard output (not System.out, which may be redirected
     *         into the loggers).
     */
    protected PrintWriter createStdoutWriter() {
        return new PrintWriter(new FileOutputStream(FileDescriptor.out), true);
    }

    public void log(String category, int priority, Object message, Throwable t) {
        if (priority <= 0) {
            return;
        }
        String text = null;
        if (priority <= loggingLevel) {
            text = DefaultLogFactory.formatMessage(category, priority, message, t);
            synchronized (writer) {
                writer.print(text);
                writer.flush();
            }
        }
        if (console != null && priority <= printingLevel) {
            if (text == null) {
                text = DefaultLogFactory.formatMessage(category, priority, message, t);
            }
            synchronized (console) {
                console.print(text);
                console.flush();
            }
        }
    }

    public void log(String category, int priority, Object message) {
        log(category, priority, message, null);
    }

    public boolean isEnabledFor(String category, int logLvl) {
        return logLvl > 0 && (logLvl <= loggingLevel || logLvl <= printingLevel);
    }
}
