package com.melsaro.diagnostics.common.logging;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Console LogFactory used until a real one is installed: every category logs to standard error
 * at or below one level (2 = warning unless given).  It writes to the process's own error stream,
 * not System.err, which may itself be redirected into the loggers.
 */
public class DefaultLogFactory extends CategoryAdapter {

    /** level names by level number; 0 is OFF */
    private static final String[] LEVEL_NAMES = { "OFF", "SEVERE", "WARNING", "INFO", "IO", "DEBUG", "DEV" };

    private static final PrintStream CONSOLE = new PrintStream(new FileOutputStream(FileDescriptor.err), true);

    private final int level;

    public DefaultLogFactory() {
        this(2);
    }

    /**
     * @param level the highest level that is logged (1 = severe ... 5 = debug).
     */
    public DefaultLogFactory(int level) {
        this.level = level;
    }

    public void log(String category, int priority, Object message, Throwable t) {
        if (isEnabledFor(category, priority)) {
            CONSOLE.print(formatMessage(category, priority, message, t));
        }
    }

    public void log(String category, int priority, Object message) {
        log(category, priority, message, null);
    }

    public boolean isEnabledFor(String category, int logLvl) {
        return logLvl <= level;
    }

    /**
     * @return the name of a level, e.g. "WARNING" for 2; an unknown number is given as it is.
     */
    public static String getLevelName(int level) {
        if (level >= 0 && level < LEVEL_NAMES.length) {
            return LEVEL_NAMES[level];
        }
        return String.valueOf(level);
    }

    /**
     * @return the level number of a name such as "DEBUG" or "debug", or of a number given as text;
     *         def if the name is unknown.
     */
    public static int getLevel(String name, int def) {
        if (name == null) {
            return def;
        }
        name = name.trim();
        for (int i = 0; i < LEVEL_NAMES.length; i++) {
            if (LEVEL_NAMES[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        try {
            return Integer.parseInt(name);
        } catch (NumberFormatException nfe) {
            return def;
        }
    }

    /**
     * One log line, "time [thread] LEVEL category - message", followed by the stack trace of t.
     */
    public static String formatMessage(String category, int priority, Object message, Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.print(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date()));
        pw.print(" [");
        pw.print(Thread.currentThread().getName());
        pw.print("] ");
        pw.print(getLevelName(priority));
        pw.print(' ');
        pw.print(category);
        pw.print(" - ");
        pw.println(message);
        if (t != null) {
            t.printStackTrace(pw);
        }
        pw.flush();
        return sw.toString();
    }
}
