package com.melsaro.diagnostics.client.feature.debuggingSupport;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;
import com.melsaro.diagnostics.client.datasource.SummaryDataHandle;
import com.melsaro.diagnostics.client.feature.ExportException;
import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.feature.FeatureViewType;
import com.melsaro.diagnostics.client.feature.state.FeatureState;
import com.melsaro.diagnostics.client.feature.view.FeatureView;
import com.melsaro.diagnostics.client.gui.swing.util.SwingRunnable;
import com.melsaro.diagnostics.client.gui.swing.util.SwingThreader;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.util.InfrequentEventScheduler;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;

import mercury.picocontainer.Disposable;

/**
 * Makes the log file entries viewable within the console.
 */
public class LogViewer implements DebuggingFeature, Disposable {

    /** Schedules the log file readers. */
    private final InfrequentEventScheduler logFileReaderScheduler = InfrequentEventScheduler.createDedicatedInstance("Log File Reader", 5);
    /** The text area to display the log file contents. */
    private final JTextArea logDisplay = new JTextArea();
    /** The text area to display the system.out file contents. */
    private final JTextArea outDisplay = new JTextArea();
    /** The text area to display the system.err file contents. */
    private final JTextArea errDisplay = new JTextArea();
    /** Log file reader. */
    private final LogFileReader logReader;
    /** Out file reader. */
    private final LogFileReader outReader;
    /** Err file reader. */
    private final LogFileReader errReader;

    /**
     * Creates the readers for the log files in the temporary directory,
     * if they may be accessed; otherwise no file contents are displayed.
     */
    public LogViewer() {
        // Test to see if the log files are available to be read
        boolean canDoLogging = true;
        // Read and write privileges are needed to the path "java.io.tmpdir".
        String tmpDir = null;
        // Both stay null if the property lookup fails, and then canDoLogging is false, so they are
        // never dereferenced.
        File logFile = null;
        SecurityManager security = System.getSecurityManager();

        try {
            tmpDir = System.getProperty("java.io.tmpdir");
            logFile = new File(tmpDir + File.separator + "Mercury_Diagnostics_UI.log");
            // Check the read and write permissions for the log file.
            if (security != null) {
                // Each check throws SecurityException when denied; the catch below turns any
                // refusal into "no logging" instead of failing construction.
                security.checkRead(logFile.getCanonicalFile().getParent());
                security.checkRead(logFile.getCanonicalPath());
                security.checkWrite(logFile.getCanonicalPath());
            }
        } catch (Exception e) {
            canDoLogging = false;
        }

        // Locals are used so each final field is assigned exactly once, even when a reader
        // constructor throws part way.
        LogFileReader logReader = null;
        LogFileReader outReader = null;
        LogFileReader errReader = null;

        if (canDoLogging) {
            try {
                logReader = new LogFileReader(logFile, logDisplay);
                outReader = new LogFileReader(new File(tmpDir + File.separator + "Mercury_Diagnostics_UI.out"), outDisplay);
                errReader = new LogFileReader(new File(tmpDir + File.separator + "Mercury_Diagnostics_UI.err"), errDisplay);
            } catch (IOException e) {
                // If an earlier file opened but a later one failed, the earlier reader is kept and
                // the later ones stay null, so each display is independent.
                e.printStackTrace();
            }
        }

        this.logReader = logReader;
        this.outReader = outReader;
        this.errReader = errReader;
    }


    /**
     * No operation.
     */
    public void activate() {
    }

    /**
     * No operation.
     */
    public void addListener(Feature.Listener listner) {
    }

    /**
     * No operation.
     */
    public void deactivate() {
    }

    /**
     * Removes the log file readers from the scheduler.
     */
    public void dispose() {
        // Null readers were never scheduled, so they are skipped here as well.
        if (null != logReader) logFileReaderScheduler.removeEvent(logReader);
        if (null != outReader) logFileReaderScheduler.removeEvent(outReader);
        if (null != errReader) logFileReaderScheduler.removeEvent(errReader);
    }

    /**
     * No operation.
     */
    public void export() throws ExportException {
    }

    /**
     * No operation.
     */
    public SummaryDataHandle getDataHandle() {
        return null;
    }

    /**
     * Returns the name of this feature.
     */
    public Feature.Description getDescription() {
        return new Feature.Description.Impl("Log Files");
    }

    /**
     * No operation.
     */
    public FeatureState getFeatureState() {
        return null;
    }

    /**
     * Schedules the log file readers and returns the view of the log files.
     */
    public FeatureView getFeatureView(FeatureViewType viewType) {
        // The reading thread is shared by all the individual file readers. Add on the file readers on demand.
        if (null != logReader) logFileReaderScheduler.addEvent(logReader, 5, false, 15);
        // Every call adds the readers again, so opening the view more than once may schedule the
        // same reader more than once.
        if (null != outReader) logFileReaderScheduler.addEvent(outReader, 5, false, 15);
        if (null != errReader) logFileReaderScheduler.addEvent(errReader, 5, false, 15);
        return new View();
    }

    /**
     * Returns 10.
     */
    public int getPriority() {
        return 10;
    }

    /**
     * No operation.
     */
    public Target getTarget() {
        return null;
    }

    /**
     * No operation.
     */
    public boolean isExportable() {
        return false;
    }

    /**
     * No operation.
     */
    public boolean removeListener(Feature.Listener listener) {
        return false;
    }

    /**
     * No operation.
     */
    public String toXML() {
        return null;
    }

    /*
     * The feature view component for the log viewer.
     */
    private class View implements FeatureView {

        /**
         * Returns <code>PRIMARY</code>.
         */
        public FeatureViewType getType() {
            return FeatureViewType.PRIMARY;
        }

        /**
         * Returns the view to display the log file's content.
         */
        public JPanel getView() {
            // The areas are shared across calls, so these settings are simply reapplied to the
            // same components.
            logDisplay.setEditable(false);
            logDisplay.setColumns(100);
            logDisplay.setRows(15);

            outDisplay.setEditable(false);
            outDisplay.setColumns(100);
            outDisplay.setRows(7);

            errDisplay.setEditable(false);
            errDisplay.setColumns(100);
            errDisplay.setRows(7);

            FormLayout layout = new FormLayout("fill:default:grow");
            PanelBuilder builder = new PanelBuilder(layout);
            builder.setBorder(Borders.DLU4_BORDER);

            // Each section is a label row, then a growing row for its scroll pane; gap rows
            // separate the sections.
            builder.appendRow("pref");
            builder.addLabel("Log File:");
            builder.appendRow("fill:pref:grow");
            builder.nextLine();
            builder.add(new JScrollPane(logDisplay));

            // nextLine is called after each appendRow so the cursor moves onto the newly appended
            // row before adding.
            builder.appendRelatedComponentsGapRow();
            builder.nextLine();
            builder.appendRow("pref");
            builder.nextLine();
            builder.addLabel("StdOut File:");
            builder.appendRow("fill:pref:grow");
            builder.nextLine();
            builder.add(new JScrollPane(outDisplay));

            builder.appendRelatedComponentsGapRow();
            builder.nextLine();
            builder.appendRow("pref");
            builder.nextLine();
            builder.addLabel("StdErr File:");
            builder.appendRow("fill:pref:grow");
            builder.nextLine();
            builder.add(new JScrollPane(errDisplay));

            JPanel view = builder.getPanel();

            // The whole form scrolls as one when the window is smaller than the preferred size of
            // the three text areas.
            JScrollPane scroller = new JScrollPane(view);
            view = new JPanel(new BorderLayout());
            view.add(scroller);

            return view;
        }
    }


    /*
     * Reads the given log file and puts contents into a textarea.
     */
    private static class LogFileReader implements Runnable {
        /** Don't read more than 4K bytes. */
        private static final int MAX_FILE_SIZE = 4096;
        /** Reads 1K bytes into the buffer. */
        private static final int MAX_BUFFER_SIZE = 1024;

        /** Reads the log file. */
        private final FileReader fileReader;
        /** Displays the contents of the log file. */
        private final JTextArea display;

        /**
         * Reads the log file, if possible.
         * @param logFile The log file to read
         * @param display The text containter that will hold the contents
         * @throws IOException If the file cannot be read
         */
        public LogFileReader(File logFile, JTextArea display) throws IOException {
            // Fails early with FileNotFoundException so the caller can leave this reader null
            // rather than hold an unreadable file.
            if (!logFile.canRead()) throw new FileNotFoundException("Can't read: " + logFile);
            this.fileReader = new FileReader(logFile);
            this.display = display;
            // Skips the start of large files so only about the last MAX_FILE_SIZE characters are
            // shown at first.
            seekTowardsEndOfFile(logFile);
        }

        /**
         * Reads more bytes out of the log file.
         */
        public void run() {
            // Trimming runs on the Swing thread, because the document must not be changed from the
            // scheduler thread.
            SwingRunnable swingWork = new SwingRunnable() {
                protected void doSwingWork() {
                    // If there are an aweful lot of lines, trim the first 150 or so off the top.
                    if (display.getLineCount() > 1000) {
                        try {
                            // Removes everything up to the end of line 150, so a 1001-line area
                            // drops to about 851 lines.
                            int offset = display.getLineEndOffset(150);
                            display.getDocument().remove(0, offset);
                        } catch (BadLocationException e1) {
                            // Give up; this is harmless
                            display.setText("");
                        }
                    }
                }
            };
            SwingThreader.callInSwingThread(swingWork);

            char[] buffer = new char[MAX_BUFFER_SIZE];
            try {
                // The reader stays open between runs, so each run continues where the last stopped
                // and appends only new text.
                int bytesRead = fileReader.read(buffer);
                while (-1 != bytesRead) {
                    String text = new String(buffer, 0, bytesRead);
                    display.append(text);
                    // Read until -1 is returned -- the end of file indicator.
                    bytesRead = fileReader.read(buffer);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Seeks towards the end until going too far (indicated by MAX_FILE_SIZE).
         * @throws IOException If the seek went haywire
         */
        private void seekTowardsEndOfFile(File logFile) throws IOException {
            if (logFile.length() > MAX_FILE_SIZE) {
                char[] buffer = new char[MAX_BUFFER_SIZE];
                long bytesRead = 0;
                // For a 10000-byte file this skips 5904 units, in reads of at most 1024, leaving
                // the last 4096.
                long bytesToRead = logFile.length() - MAX_FILE_SIZE;
                while (bytesRead < bytesToRead) {
                    long readThisTime = Math.min(MAX_BUFFER_SIZE, bytesToRead - bytesRead);
                    // Counts are in chars but length() is in bytes, so with multi-byte text the
                    // reader lands nearer the end than 4096 bytes.
                    int count = fileReader.read(buffer, 0, (int)readThisTime);
                    // Multi-byte characters may reach the end of file early.
                    if (count < 0) break;
                    bytesRead += count;
                }
            }
        }
    }
}
