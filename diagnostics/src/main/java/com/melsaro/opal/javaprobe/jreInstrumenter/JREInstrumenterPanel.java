/*
 * Shows a Swing panel that lists the JVMs held by a ProbeConfigurationTool. It lets the user add
 * JVMs by scanning a chosen directory on a background thread, instrument the selected JVM, and
 * copy its probe command-line parameter to the clipboard. Changing the list selection rewrites the
 * styled instructions pane and turns the Instrument and Copy buttons on or off. The list model
 * keeps no copy of the JVMs and reads the tool's map on every call. The add button's tooltip text
 * is written by the scanning thread and read on the event thread, so it goes through synchronized
 * accessors.
 */
package com.melsaro.opal.javaprobe.jreInstrumenter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileFilter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

class JREInstrumenterPanel extends JPanel {
    /**
     * Restored as the add button's tooltip whenever a scan finishes, fails or is cancelled.
     */
    private static final String ADD_TOOLTIP = "Adds all JVMs beneath a particular directory to the list of Available JVMs";

    private JList knownJVMsList;
    /**
     * Built in prepareButtonsPanel as a JButton subclass whose tooltip is read from
     * addJVMToolTipText rather than from its own stored text.
     */
    JButton addJvmButton;
    private JButton instrumentJvmButton, copyJvmButton, exitButton;
    private JTextPane instructions;
    /**
     * Styled document of the instructions pane. The constructor fetches it after setupUI, and
     * every write method inserts into it.
     */
    private StyledDocument document;

    /**
     * Action codes passed to insertStringsToDocument to choose which message and button states to
     * show.
     */
    private static final int GENERAL_INSTRUCTIONS = 0;
    private static final int INSTRUMENTED_JVM_SELECTED = 1;
    private static final int NON_INSTRUMENTED_JVM_SELECTED = 2;

    /**
     * Supplies the known JVMs and the probe home directory. It is assigned after setupUI, so
     * nothing in setupUI may read it.
     */
    ProbeConfigurationTool pct;
    ProbeConfigurationToolListModel pctlm;

    /**
     * Shared between the scanning thread, which writes progress messages, and the event thread,
     * which reads it for the tooltip; use only the synchronized setter and getter.
     */
    private String addJVMToolTipText;
    /**
     * Holds the command line last shown for an instrumented JVM. It is set just before the Copy
     * button is enabled, so the button never copies a value that was not set.
     */
    private StringSelection jvmParameter;
    /**
     * Its maximum is set to the number of subdirectories under the counting root, and it advances
     * once as each of those subdirectories finishes scanning.
     */
    JProgressBar progressBar;

    /**
     * Read-through list model: size and elements come live from pct.getKnownJVMs(), so list
     * positions follow the order in which the map's values iterate.
     */
    static class ProbeConfigurationToolListModel extends AbstractListModel {
        private final JREInstrumenterPanel panel;

        public int getSize() {
            return panel.pct.getKnownJVMs().size();
        }

        /**
         * Finds an element by walking the values iterator, skipping index entries and returning
         * the next one; for example, index 2 skips two values and returns the third. Each call
         * costs time in proportion to index.
         */
        public Object getElementAt(int index) {
            // Range validation
            if (index < 0)
                throw new IndexOutOfBoundsException(index + "");

            Map jvms = panel.pct.getKnownJVMs();
            Iterator i = jvms.values().iterator();
            for (int j = 0; j < index; j++)
                i.next();
            return i.next();
        }

        /**
         * Perform GUI action to refresh the GUI
         */
        public void elementAdded() {
            // Reports the last position as changed; with three known JVMs, size 3 gives index 2.
            int index = panel.pct.getKnownJVMs().size() - 1;
            this.fireContentsChanged(this, index, index);
        }

        /**
         * Called after a JVM is instrumented so the renderer repaints that row with its new icon.
         */
        public void elementChanged(int index) {
            this.fireContentsChanged(this, index, index);
        }

        ProbeConfigurationToolListModel(JREInstrumenterPanel panel) {
            this.panel = panel;
        }
    }

    /**
     * Scans from the top and selects the first JVM whose isReady() is false. Selecting fires the
     * selection listener, which rewrites the instructions. If the list is empty or every JVM is
     * ready, the selection is left unchanged.
     */
    final void selectNonInstrumentedJVM() {
        /**
         * Select the first JVM in the list that is not instrumented yet
         */
        int i;
        for (i = 0; i < pctlm.getSize(); i++) {
            JVM jvm = (JVM) pctlm.getElementAt(i);
            if (!jvm.isReady()) {
                knownJVMsList.setSelectedIndex(i);
                break;
            }
        }
    }

    /**
     * Dispatches on the action code. Any exception thrown by a writer is caught and dropped here,
     * so callers never see it.
     */
    private void insertStringsToDocument(int action) {
        try {
            switch (action) {
            case GENERAL_INSTRUCTIONS:
                writeGeneralInformationToDocument();
                break;
            case NON_INSTRUMENTED_JVM_SELECTED:
                writeNonInstrumentedJVMToDocument();
                break;
            case INSTRUMENTED_JVM_SELECTED:
                writeInstrumentedJVMToDocument();
                break;
            }
        } catch (Exception ex) {
            // ignored
        }
    }

    /**
     * Shows the prompt to instrument the selected JVM, enables Instrument and disables Copy,
     * because there is no parameter to copy yet.
     */
    private void writeNonInstrumentedJVMToDocument() throws BadLocationException {
        Style def = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
        StyleConstants.setBackground(def, Color.GRAY);

        // Normal text
        Style general = document.addStyle("general", def);
        StyleConstants.setItalic(general, true);

        // Clearing first means the insert at offset 0 leaves only this message in the pane.
        instructions.setText("");
        document.insertString(0, "This JVM has not yet been instrumented.  Click the '" + instrumentJvmButton.getText()
                + "' button to make it available for use by the J2EE probe.", general);
        instrumentJvmButton.setEnabled(true);
        copyJvmButton.setEnabled(false);
    }

    /**
     * Shows the probe parameter for the selected JVM. It requires a selection, and both callers
     * return early when the selected index is negative. An italic heading is inserted first and
     * the command line is appended after it.
     */
    private void writeInstrumentedJVMToDocument() throws BadLocationException {
        Style def = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
        StyleConstants.setBackground(def, Color.GRAY);

        // Normal text
        Style general = document.addStyle("general", def);
        StyleConstants.setItalic(general, true);
        StyleConstants.setForeground(general, new Color(0x54658c));

        instructions.setText("");

        // Some background information
        document.insertString(0, "Use this JVM parameter to activate the J2EE probe:\n\n", general);

        int selected = knownJVMsList.getSelectedIndex();
        ListModel model = knownJVMsList.getModel();

        JVM jvm = (JVM) model.getElementAt(selected);

        // The argument list is joined with single spaces, so ["a", "b"] becomes "a b". The same
        // string is stored for the Copy button.
        String commandLineStr = concatCommandLineArgs(jvm.getCommandLineArguments(pct.getProbeHomeDir()));
        jvmParameter = new StringSelection(commandLineStr);

        // Command line
        Style commandLine = document.addStyle("commandline", def);
        StyleConstants.setForeground(commandLine, Color.BLACK);
        StyleConstants.setBold(commandLine, true);
        // Italic is cleared explicitly so the command line stands apart from the italic heading
        // whatever its parent style holds.
        StyleConstants.setItalic(commandLine, false);
        document.insertString(document.getLength(), commandLineStr, commandLine);

        // the button states
        instrumentJvmButton.setEnabled(false);
        copyJvmButton.setEnabled(true);
    }

    /**
     * Shown when nothing is selected. The wording depends on whether the list has entries, and
     * both action buttons are disabled because there is no JVM to act on.
     */
    private void writeGeneralInformationToDocument() throws BadLocationException {
        instructions.setText("");

        Style def = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
        StyleConstants.setBackground(def, Color.GRAY);

        // Normal text
        Style general = document.addStyle("general", def);
        StyleConstants.setItalic(general, true);

        // Tests the model size, not the selection, which at this point is already known to be
        // empty or absent.
        if (knownJVMsList.getModel().getSize() > 0) {
            // if there is a JVM shown on the list...
            document.insertString(0, "Select a JVM from the list above, or click \"" + addJvmButton.getText()
                    + "\" to look for more JVMs on this machine\n\n\n", general);
        } else {
            // nothing on the listbox...
            document.insertString(0, "Click \"" + addJvmButton.getText()
                    + "\" button to look for JVMs that are installed on this machine.\n\n\n", general);
        }

        instrumentJvmButton.setEnabled(false);
        copyJvmButton.setEnabled(false);
    }

    /**
     * Ends the whole Java process, not only this window.
     */
    private void done_actionPerformed(ActionEvent e) {
        System.exit(0);
    }

    private void knownJVM_selectionValueChanged(ListSelectionEvent e) {
        updateInstructionsText();
    }

    /**
     * Chooses a message from the selection: none selected shows the general instructions, a JVM
     * that is not ready shows the instrument prompt, and otherwise the command line is shown.
     */
    private void updateInstructionsText() {
        int selected = knownJVMsList.getSelectedIndex();

        if (selected < 0) {
            insertStringsToDocument(GENERAL_INSTRUCTIONS);
            return;
        }

        ListModel model = knownJVMsList.getModel();

        JVM jvm = (JVM) model.getElementAt(selected);
        if (!jvm.isReady()) {
            insertStringsToDocument(NON_INSTRUMENTED_JVM_SELECTED);
            return;
        }

        insertStringsToDocument(INSTRUMENTED_JVM_SELECTED);

        StringBuffer commandLine = new StringBuffer();

        List commandLineElements = jvm.getCommandLineArguments(pct.getProbeHomeDir());

        for (Iterator i = commandLineElements.iterator(); i.hasNext();)
            commandLine.append(i.next()).append(' ');

        // Strip last space
        commandLine.setLength(commandLine.length() - 1);
    }

    /**
     * The null owner means no callback is made when another program replaces the clipboard
     * contents.
     */
    private void copyJVM_actionPerformed() {
        // copy the JVM Parameter to the clipboard.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(jvmParameter, null);
    }

    /**
     * Reached from the Instrument button or a double-click on the list, and does nothing with no
     * selection. The warning dialog is modal, so instrumentation waits until it is dismissed. The
     * row is then repainted, and the pane ends on the instrumented message.
     */
    final void instrumentJVM_actionPerformed() {
        int index = knownJVMsList.getSelectedIndex();

        if (index < 0) {
            // No element selected
            return;
        }

        ProbeConfigurationToolListModel model = (ProbeConfigurationToolListModel) knownJVMsList.getModel();

        JVM selected = (JVM) model.getElementAt(index);
        String warning = selected.getWarning();

        if (warning != null) {
            JOptionPane.showMessageDialog(this, warning, "Warning", JOptionPane.WARNING_MESSAGE);
        }

        selected.instrument(false);

        updateInstructionsText();
        model.elementChanged(index);

        /**
         * Update the GUI
         */
        insertStringsToDocument(INSTRUMENTED_JVM_SELECTED);
    }

    /**
     * Joins the arguments with single spaces and trims the trailing one; an empty list gives ""
     * because the length check stops it going negative.
     */
    private String concatCommandLineArgs(List argumentList) {
        StringBuffer buff = new StringBuffer();
        for (Iterator i = argumentList.iterator(); i.hasNext();)
            buff.append(i.next()).append(' ');
        int length = buff.length();
        buff.setLength(length > 0 ? length - 1 : 0);
        return buff.toString();
    }

    /**
     * Lets the user pick a directory, then scans it for JVMs on a new thread. The add button stays
     * disabled until the scan ends or the chooser is cancelled.
     */
    private void searchJVM_actionPerformed(ActionEvent e) {
        addJvmButton.setEnabled(false);

        JFileChooser fileChooser = new JFileChooser();

        fileChooser.setDialogTitle("Choose the directory your JVM(s) are located in");
        fileChooser.setApproveButtonText("Search from here");
        fileChooser.setApproveButtonMnemonic('s');
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fileChooser.setFileFilter(new JREInstrumenterPanelClosure7(this));

        int retVal = fileChooser.showOpenDialog(this);
        if (retVal != JFileChooser.APPROVE_OPTION) {
            // The user did not approve a directory
            addJvmButton.setEnabled(true);
            setAddJVMToolTipText(ADD_TOOLTIP);
            return;
        }

        progressBar.setValue(progressBar.getMinimum());
        progressBar.setString("Searching for JVM");
        File root = fileChooser.getSelectedFile();

        // Descends while a directory has exactly one subdirectory; for example, if /x holds only
        // /x/y, and /x/y has two subdirectories, the counting root becomes /x/y and the progress
        // maximum becomes 2.
        File searchedDir = root;
        File[] files;

        // descend while the directory has exactly one subdirectory
        while (true) {
            // listFiles returns null when the path is not a directory or cannot be read, and that
            // case ends the search with an error message.
            if ((files = searchedDir.listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                    return pathname.isDirectory();
                }
            })) == null) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        addJvmButton.setEnabled(true);
                        addJvmButton.setCursor(Cursor.getDefaultCursor());
                        setAddJVMToolTipText(ADD_TOOLTIP);
                        progressBar.setString("ERROR: The file you specified is not a valid directory");
                    }
                });
                return;
            }

            if (files.length == 1)
                searchedDir = files[0];
            else
                break;
        }

        // The scan itself still starts from root; countingRoot only decides which finished
        // directories move the progress bar.
        progressBar.setMaximum(files.length);
        File countingRoot = searchedDir;

        addJvmButton.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        setAddJVMToolTipText("Scanning for JVMs...");
        // Listener callbacks are made during scanForJVMsUnder inside this thread's run(), so every
        // Swing update is posted with invokeLater.
        new Thread() {
            // Depth of nesting in the scan. countingRootDepth holds the depth of countingRoot
            // while it is open and -1 otherwise.
            int currentDepth = 0;
            int countingRootDepth = -1; // invalid depth

            public void run() {
                pct.scanForJVMsUnder(root, new JVMScanningListener() {
                    int counter = 0;

                    // The found JVM is not used directly: the model reports its last row as
                    // changed, and the first non-instrumented JVM is selected again.
                    public void jvmFound(JVM jvm) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                pctlm.elementAdded();
                                selectNonInstrumentedJVM();
                            }
                        });
                    }

                    // Entering a directory deepens the count, and the depth at which countingRoot
                    // is entered is recorded.
                    public void scanningDirectory(File f) {
                        currentDepth++;

                        if (f.equals(countingRoot))
                            countingRootDepth = currentDepth;

                        setAddJVMToolTipText("Scanning " + f + "...");
                    }

                    // With root /a and countingRoot /a/b at depth 2, leaving /a/b/c brings the
                    // depth back to 2 and adds one to the progress. Leaving /a/b resets the marker
                    // before the decrement, so its own exit adds nothing. The count is right only
                    // if the enter and leave calls arrive in nested pairs.
                    public void scannedDirectory(File f) {
                        if (f.equals(countingRoot))
                            countingRootDepth = -1; // invalidate

                        currentDepth--;
                        if (currentDepth == countingRootDepth)
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    progressBar.setValue(progressBar.getValue() + 1);
                                }
                            });

                    }
                }, true);

                // Runs once the scan returns and puts the button, cursor, tooltip and progress
                // text back to their idle state.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        addJvmButton.setEnabled(true);
                        addJvmButton.setCursor(Cursor.getDefaultCursor());
                        setAddJVMToolTipText(ADD_TOOLTIP);
                        progressBar.setString(" ");
                    }
                });
            }
        }.start();
    }

    /**
     * Builds every component before the constructor wires them up. The system look and feel is set
     * first so the new components use it, and a failure leaves the default in place.
     */
    private void setupUI() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {

        }
        this.setLayout(new BorderLayout());

        JPanel topHalf = new JPanel();
        topHalf.setLayout(new BoxLayout(topHalf, BoxLayout.Y_AXIS));
        topHalf.setBorder(BorderFactory.createTitledBorder("Available JVMs"));

        /*
         * Set up the top half element
         */
        JComponent listPanel = prepareListPanel();
        topHalf.add(listPanel);

        instructions = new JTextPane();
        instructions.setEditable(false);
        instructions.setFocusable(true);
        // Uses the panel's background so the read-only text does not look like an input field.
        instructions.setBackground(getBackground());
        instructions.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JScrollPane scrollPane = new JScrollPane(instructions);

        topHalf.add(scrollPane);

        /*
         * Bottom half
         */
        JPanel buttons = prepareButtonsPanel();
        JPanel buttonsAndProgress = new JPanel();
        buttonsAndProgress.setLayout(new BorderLayout());
        buttonsAndProgress.add(buttons, BorderLayout.NORTH);
        progressBar = new JProgressBar();
        progressBar.setStringPainted(true);
        progressBar.setString(" ");
        buttonsAndProgress.add(progressBar, BorderLayout.SOUTH);

        this.add(topHalf, BorderLayout.CENTER);
        this.add(buttonsAndProgress, BorderLayout.SOUTH);
    }

    /**
     * Synchronized because the scanning thread calls this while the event thread may be reading
     * the value for a tooltip.
     */
    final synchronized void setAddJVMToolTipText(String s) {
        addJVMToolTipText = s;
    }

    final synchronized String getAddJVMToolTipText() {
        return addJVMToolTipText;
    }

    private JPanel prepareButtonsPanel() {
        // Panel for buttons
        JPanel buttons = new JPanel();

        buttons.setLayout(new BorderLayout());

        JPanel leftSide = new JPanel();
        leftSide.setLayout(new FlowLayout());

        // The overridden getToolTipText returns the shared text, so the tooltip shows scan
        // progress as it changes.
        addJvmButton = new JButton() {
            public String getToolTipText() {
                return getAddJVMToolTipText();
            }
        };
        addJvmButton.setText("Add JVM(s)");
        // A non-null tooltip registers the button with ToolTipManager; without this the overridden
        // getToolTipText would never be asked for.
        addJvmButton.setToolTipText("");
        setAddJVMToolTipText(ADD_TOOLTIP);

        leftSide.add(addJvmButton);

        instrumentJvmButton = new JButton();
        instrumentJvmButton.setEnabled(false);
        instrumentJvmButton.setText("Instrument");
        instrumentJvmButton.setToolTipText("Instruments the selected JVM, ready for use by the J2EE probe");

        leftSide.add(instrumentJvmButton);

        copyJvmButton = new JButton();
        copyJvmButton.setEnabled(false);
        copyJvmButton.setText("Copy Parameter");
        copyJvmButton.setToolTipText("Copy the JVM Parameter to the clipboard.");

        leftSide.add(copyJvmButton);

        JPanel rightSide = new JPanel();
        rightSide.setLayout(new FlowLayout());

        exitButton = new JButton();
        exitButton.setText("Exit");
        exitButton.setToolTipText("Exits this program");

        rightSide.add(exitButton);

        // In a left-to-right layout the action buttons sit at the left edge and Exit sits at the
        // right.
        buttons.add(leftSide, BorderLayout.BEFORE_LINE_BEGINS);
        buttons.add(rightSide, BorderLayout.AFTER_LINE_ENDS);

        return buttons;
    }

    private JComponent prepareListPanel() {
        JScrollPane scrollPane1 = new JScrollPane();
        knownJVMsList = new JList();
        // Single selection matches the rest of the panel, which reads only getSelectedIndex.
        knownJVMsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        knownJVMsList.setToolTipText("Contains the list of JVMs that have been found on this machine");
        scrollPane1.setViewportView(knownJVMsList);

        return scrollPane1;
    }

    static String access$6() {
        return ADD_TOOLTIP;
    }

    /**
     * Uses the default label rendering and adds an icon chosen by isReady(). Every list value must
     * be a JVM, because it is cast without a check.
     */
    static class ListCellRenderer extends DefaultListCellRenderer {
        Icon jvmReadyIcon, jvmNotReadyIcon;
        private final JREInstrumenterPanel panel;

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
            Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            JVM jvm = (JVM) value;

            if (c instanceof JLabel) {
                if (jvm.isReady())

                    ((JLabel) c).setIcon(jvmReadyIcon);
                else
                    ((JLabel) c).setIcon(jvmNotReadyIcon);
            }
            return c;
        }

        ListCellRenderer(JREInstrumenterPanel panel) {
            this.panel = panel;
            // The ready icon is a 10x10 green square inside a 20x20 area.
            jvmReadyIcon = new Icon() {
                public int getIconHeight() {
                    return 20;
                }

                public int getIconWidth() {
                    return 20;
                }

                public void paintIcon(Component c, Graphics g, int x, int y) {
                    Color color = g.getColor();
                    g.setColor(Color.GREEN);
                    g.fillRect(5, 5, 10, 10);
                    g.setColor(color);
                }
            };

            // Paints nothing but keeps the same 20x20 size, so labels of both kinds start at the
            // same offset.
            jvmNotReadyIcon = new Icon() {
                public int getIconHeight() {
                    return 20;
                }

                public int getIconWidth() {
                    return 20;
                }

                public void paintIcon(Component c, Graphics g, int x, int y) {

                }
            };
        }
    }

    // Constructor
    public JREInstrumenterPanel(ProbeConfigurationTool pct) {
        // The order matters: setupUI creates the list, buttons and text pane, pct is set before
        // the model is built, and the model is installed before the listeners that read it.
        super();
        setupUI();

        this.pct = pct;
        pctlm = new ProbeConfigurationToolListModel(this);

        knownJVMsList.setModel(pctlm);
        addJvmButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                searchJVM_actionPerformed(e);
            }
        });
        instrumentJvmButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                instrumentJVM_actionPerformed();
            }
        });

        exitButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                done_actionPerformed(e);
            }
        });

        copyJvmButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                copyJVM_actionPerformed();
            }
        });

        knownJVMsList.setCellRenderer(new ListCellRenderer(this));

        knownJVMsList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                knownJVM_selectionValueChanged(e);
            }
        });

        // A double-click instruments the selected row the same way the Instrument button does.
        knownJVMsList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2)
                    instrumentJVM_actionPerformed();
            }
        });

        instructions.setEditable(false);
        document = instructions.getStyledDocument();
        // The general text is written first; selectNonInstrumentedJVM then replaces it through the
        // selection listener if a non-ready JVM is already known.
        insertStringsToDocument(GENERAL_INSTRUCTIONS);
        selectNonInstrumentedJVM();
    }
}
