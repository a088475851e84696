/*
 * Installs a probe license into the directory of the running JRE and then starts the console
 * executable found in the bin directory beside that JRE. launch first tries to merge the license
 * automatically. It does this by loading a license merger class from two jars two levels above
 * java.home and calling its main method by reflection. If the merge fails and the user has not
 * opted out, a dialog shows the two license blocks parsed from the probe file, with copy buttons
 * so they can be pasted in by hand. The console starts only when that dialog's OK button is
 * pressed. The opt-out flag lives in user Preferences, and failures are shown through
 * resource-bundle error dialogs or logged as warnings.
 */
package com.melsaro.diagnostics.client.solution.developer;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.melsaro.diagnostics.client.application.Application;
import com.melsaro.diagnostics.client.application.navigation.ApplicationNavigator;
import com.melsaro.diagnostics.client.gui.swing.HyperlinkLabel;
import com.melsaro.diagnostics.client.gui.swing.OkCancelPanel;
import com.melsaro.diagnostics.client.gui.swing.PDialog;
import com.melsaro.diagnostics.client.gui.swing.util.SwingRunnable;
import com.melsaro.diagnostics.client.gui.swing.util.SwingThreader;
import com.melsaro.diagnostics.client.resources.ResourceManagerKey;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.BevelBorder;

/**
 * Launches the JRockit Mission Control console, installing the probe license first.
 */
public class MissionControlLauncher {
    /**
     * Used as the owner of the manual-install dialog and as the window whose cursor shows the wait
     * state while the console starts.
     */
    private final Frame frame;
    private final File probeLicenseFile;

    /**
     * The frame is taken from the application's ApplicationNavigator component, so that component
     * must be available when the launcher is built.
     */
    public MissionControlLauncher(Application application, File aLicenseFile) {
        frame = application.getComponentInstance(ApplicationNavigator.class).getFrame();
        probeLicenseFile = aLicenseFile;
    }

    /**
     * Runs the steps in a fixed order: locate the JRE, attempt the automatic merge, and then
     * either show the manual dialog or start the console right away.
     */
    public void launch() {
        String javaHome = System.getProperty("java.home");
        // Without java.home there is no directory to install into, so the user sees an error and
        // nothing further happens.
        if(null == javaHome) {
            displayErrorMessageFromResourceKey("profiler.mission_control.error.jre_dir_not_found");
            return;
        }

        final File jreDir = new File(javaHome);
        // The destination keeps the probe file's name but sits in the JRE directory; for example,
        // a probe file /tmp/probe.xml with java.home /opt/jvm/jre gives /opt/jvm/jre/probe.xml.
        final File destLicenseFile = new File(jreDir, probeLicenseFile.getName());

        // The merge is attempted on every launch, before the opt-out preference is consulted.
        boolean merged = mergeLicense(jreDir, destLicenseFile);

        boolean showDialog = LicenseInstallDialog.shouldShow();

        // The dialog appears only when the merge failed and the user has not ticked the don't-show
        // box. In every other case the console is started directly, and executeConsole still
        // checks that the destination file exists.
        if(!merged && showDialog) {
            final LicenseInstallDialog.Listener listener = new LicenseInstallDialog.Listener() {
                public void actionTaken(boolean isExecute) {
                    if(isExecute) {
                        // Reached only through the dialog's OK button; Cancel passes false, so the
                        // console is not started.
                        executeConsole(destLicenseFile, jreDir);
                    }
                }
            };
            LicenseInstallDialog dialog = new LicenseInstallDialog(frame, probeLicenseFile, destLicenseFile, listener);
            dialog.setVisible(true);
        } else {
            executeConsole(destLicenseFile, jreDir);
        }

    }

    /**
     * Find and execute the console for the JRockit JVM that is used to run this application.
     */
    private void executeConsole(File destLicenseFile, File jreDir) {
        // The destination license must exist. If the merge failed and the user never pasted the
        // blocks in, this branch shows an error instead of starting the process.
        if(destLicenseFile.exists()) {
            // Find the bin directory for the jrockit process
            File jrockitHome = jreDir.getParentFile();
            File binDir = new File(jrockitHome, "bin");
            // The console lives in the bin directory of java.home's parent; for example, java.home
            // /opt/jvm/jre gives /opt/jvm/bin/console.
            String exeName = binDir.getAbsolutePath() + File.separator + "console";

            // Execute the exe in the process
            try {
                // The wait cursor is set before exec and reset by a timer, because the launched
                // process gives no signal when its window appears.
                frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                // The process is started without waiting for it, so launch returns while the
                // console is still starting.
                Runtime.getRuntime().exec(exeName);

                // Set the cursor back to the default after 10 seconds.
                SwingThreader.callWhenTimerExpires(new SwingRunnable() {
                    protected void doSwingWork() {
                        frame.setCursor(Cursor.getDefaultCursor());
                    }
                }, 10000);
            } catch (IOException ex) {
                // A failure to start the process is only logged; the user gets no dialog for it.
                Loggers.USER_INTERFACE.warning("Error executing JRockit Console using "
                        + exeName + ".", ex);
            }
        } else {
            // Error text comes from the resource key, shown with the shared Mission Control error
            // title.
            displayErrorMessageFromResourceKey("profiler.mission_control.error.license_not_copied");
        }
    }

    /**
     * Call into the BEA license merging utility to add the probe license information into
     * the corresponding file for JRockit.
     */
    @SuppressWarnings("unchecked")
    private boolean mergeLicense(File jreDir, File licenseDestination) {
        // The jars are looked up two levels above java.home; for example, java.home
        // /opt/bea/jrockit/jre gives /opt/bea as the base directory.
        File jrockitDir = jreDir.getParentFile();
        File beaDir = null;
        // The null and isDirectory checks cover a java.home at or near the filesystem root, where
        // a parent does not exist.
        if(null != jrockitDir && jrockitDir.isDirectory()) {
            beaDir = jrockitDir.getParentFile();
        }
        if(null != beaDir && beaDir.isDirectory()) {
            File utilsJar = new File(beaDir, "utils/utils.jar");
            File thirdPartyJar = new File(beaDir, "utils/bsu/3rdparty.jar");
            // Both jars must be regular files; if either is missing, the method returns false and
            // the manual dialog path is taken.
            if(utilsJar.isFile() && thirdPartyJar.isFile()) {
                try {
                    // A separate class loader over just these two jars lets the merger be loaded
                    // without putting it on the application's classpath. With no parent given, it
                    // delegates to the system class loader.
                    URLClassLoader loader = new URLClassLoader(
                            new URL[] {utilsJar.toURL(), thirdPartyJar.toURL()});
                    Class mergerClass = loader.loadClass("com.bea.plateng.common.registry.LicenseMerger");
                    Method mergerMain = mergerClass.getMethod("main", String[].class);
                    // The merger receives the destination file first and the probe license second.
                    String[] args = new String[] {
                            licenseDestination.getAbsolutePath(),
                            probeLicenseFile.getAbsolutePath()
                    };
                    // The target is null because main is static. The String[] is wrapped in an
                    // Object[] so that it arrives as main's single argument rather than being
                    // spread out as separate arguments.
                    mergerMain.invoke(null, new Object[] {args});
                    // Success means only that main returned without throwing; the destination file
                    // is not inspected here.
                    return true;
                } catch (Exception ex) {
                    // Any failure, from a missing class to an exception thrown inside main, is
                    // logged and turns into false, which leads to the manual dialog.
                    Loggers.USER_INTERFACE.warning(
                            "Error creating BEA utility class to merge license " +
                            "files.", ex);
                }

            }

        }
        return false;
    }

    /**
     * Shows the error on JOptionPane's root frame rather than on the launcher's frame, using the
     * message and title looked up from the ResourceManagerKey bundle.
     */
    private void displayErrorMessageFromResourceKey(String resourceKey) {
        IResourceManager manager = ResourceManager.getResourceManager(
                ResourceManagerKey.class);
        String error = manager.getString(resourceKey);
        String title = manager.getString("profiler.mission_control.error.dialog_title");

        JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),
                                      error,
                                      title,
                                      JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Modal-style instruction dialog that reports the user's choice through Listener: true from
     * OK, false from Cancel.
     */
    private static class LicenseInstallDialog extends PDialog {

        private static final IResourceManager RESOURCE_MANAGER =
                ResourceManager.getResourceManager(ResourceManagerKey.class);

        private static final Preferences PREFERENCES;

        static {
            // The preferences node is obtained inside doPrivileged and is null-checked by both of
            // its readers, so the dialog still works if no node is available.
            PREFERENCES = AccessController.doPrivileged(new PrivilegedAction<Preferences>() {
                public Preferences run() {
                    return Preferences.userNodeForPackage(LicenseInstallDialog.class);
                }
            });
        }

        /**
         * Stored as a boolean under the dialog's package node; true means the dialog is skipped on
         * later launches.
         */
        private static final String DONT_SHOW_INSTRUCTIONS_KEY = "dontShowInstructions";

        private final Listener listener;
        /**
         * Both blocks are filled by extractLicenseBlocks and read by build, so the constructor has
         * to parse before it builds.
         */
        private String blockJRA;
        private String blockMemLeak;

        public interface Listener {
           public void actionTaken(boolean isExecute);
        }

        public LicenseInstallDialog(Frame owner, File probeLicenseFile,
                                    File destLicenseFile,
                                    Listener listener) {
            super(owner,
                  RESOURCE_MANAGER.getString("profiler.mission_control.manual.dialog_title"),
                  true);
            this.listener = listener;
            // Parsing must come first because build reads blockJRA and blockMemLeak.
            extractLicenseBlocks(probeLicenseFile);
            build(destLicenseFile);

        }

        /**
         * Builds a single-column form: 4dlu margins around a 350dlu content column. Each item
         * repeats the same steps: append a row, step past the margin column, set alignment, add
         * the component, then append a gap row.
         */
        private void build(final File destLicenseFile) {
            setResizable(false);
            setEscapeHidesDialog();
            JPanel content = new JPanel();
            FormLayout layout = new FormLayout("4dlu, 350dlu, 4dlu");
            PanelBuilder builder = new PanelBuilder(layout, content);
            builder.appendRow("4dlu");
            builder.nextLine();
            // The five arguments fill the instruction template: the destination path, then the
            // element and component names the user has to look for.
            HyperlinkLabel instructions = new HyperlinkLabel(
                    RESOURCE_MANAGER.getFormattedString(
                    "profiler.mission_control.manual.instructions",
                    new String[] {destLicenseFile.getAbsolutePath(), "license-group",
                            "JRockit", "license", "JRA"}));
            builder.appendRow("pref");
            builder.nextColumn();
            builder.setAlignment(CellConstraints.FILL, CellConstraints.CENTER);
            builder.add(instructions);
            builder.nextLine();
            builder.appendRelatedComponentsGapRow();
            builder.nextLine();

            // Read-only but left enabled, so the text can still be selected and copied.
            final JTextArea JRALicenseText = new JTextArea();
            JRALicenseText.setText(blockJRA.toString());
            JRALicenseText.setWrapStyleWord(true);
            JRALicenseText.setColumns(50);
            JRALicenseText.setTabSize(4);
            JRALicenseText.setEditable(false);
            JRALicenseText.setEnabled(true);
            JRALicenseText.setLineWrap(true);
            JRALicenseText.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
            builder.appendRow("pref");
            builder.nextColumn();
            builder.setAlignment(CellConstraints.FILL, CellConstraints.CENTER);
            builder.add(JRALicenseText);
            builder.nextLine();
            builder.appendRelatedComponentsGapRow();
            builder.nextLine();
            JButton JRACopy = new JButton(
                    RESOURCE_MANAGER.getString("profiler.mission_control.manual.copy"));
            JRACopy.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    copyTextAreaContents(JRALicenseText);

                }
            });
            builder.appendRow("pref");
            builder.nextColumn();
            // The copy button is left-aligned, while the text areas fill the column width.
            builder.setAlignment(CellConstraints.LEFT, CellConstraints.CENTER);
            builder.add(JRACopy);
            builder.nextLine();
            builder.appendUnrelatedComponentsGapRow();
            builder.nextLine();

            // A second instruction row that tells the user where the Memory Leak Detector block
            // belongs.
            HyperlinkLabel instructionsMemLeak = new HyperlinkLabel(
                    RESOURCE_MANAGER.getFormattedString(
                    "profiler.mission_control.manual.instructions.step4",
                    new String[] {"license", "Memory Leak Detector"}));
            builder.appendRow("pref");
            builder.nextColumn();
            builder.setAlignment(CellConstraints.FILL, CellConstraints.CENTER);
            builder.add(instructionsMemLeak);
            builder.nextLine();
            builder.appendRelatedComponentsGapRow();
            builder.nextLine();

            final JTextArea memLeakLicenseText = new JTextArea();
            memLeakLicenseText.setText(blockMemLeak.toString());
            memLeakLicenseText.setWrapStyleWord(true);
            memLeakLicenseText.setColumns(50);
            memLeakLicenseText.setTabSize(4);
            memLeakLicenseText.setEditable(false);
            memLeakLicenseText.setEnabled(true);
            memLeakLicenseText.setLineWrap(true);
            memLeakLicenseText.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
            builder.appendRow("pref");
            builder.nextColumn();
            builder.setAlignment(CellConstraints.FILL, CellConstraints.CENTER);
            builder.add(memLeakLicenseText);
            builder.nextLine();
            builder.appendRelatedComponentsGapRow();
            builder.nextLine();

            JButton memLeakCopy = new JButton(
                    RESOURCE_MANAGER.getString("profiler.mission_control.manual.copy"));
            memLeakCopy.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    copyTextAreaContents(memLeakLicenseText);
                }
            });
            builder.appendRow("pref");
            builder.nextColumn();
            builder.setAlignment(CellConstraints.LEFT, CellConstraints.CENTER);
            builder.add(memLeakCopy);
            builder.nextLine();
            builder.appendUnrelatedComponentsGapRow();
            builder.nextLine();

            // Starts unticked; its state is read only when OK is pressed.
            final JCheckBox dontShowAgain = new JCheckBox(
                    RESOURCE_MANAGER.getString("profiler.mission_control.manual.dont_show"),
                    false);
            builder.appendRow("pref");
            builder.nextColumn();
            builder.setAlignment(CellConstraints.LEFT, CellConstraints.CENTER);
            builder.add(dontShowAgain);
            builder.nextLine();
            builder.appendRelatedComponentsGapRow();
            builder.nextLine();

            OkCancelPanel confirmPanel = new OkCancelPanel();
            // button 1 is OK, button 2 is Cancel
            confirmPanel.getButton(1).addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if(dontShowAgain.isSelected()) {
                        if(null != PREFERENCES) {
                            PREFERENCES.putBoolean(DONT_SHOW_INSTRUCTIONS_KEY, true);
                        }
                    }
                    LicenseInstallDialog.this.setVisible(false);
                    listener.actionTaken(true);
                }
            });
            confirmPanel.getButton(2).addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Cancel never saves the preference, so the dialog appears again on the next
                    // launch.
                    LicenseInstallDialog.this.setVisible(false);
                    listener.actionTaken(false);
                }
            });
            builder.appendRow("pref");
            builder.nextColumn();
            builder.setAlignment(CellConstraints.RIGHT, CellConstraints.CENTER);
            builder.add(confirmPanel);
            builder.nextLine();
            builder.appendRow("4dlu");
            builder.nextLine();

            getContentPane().add(content);
            // The form is laid out before pack so that pack measures the finished layout.
            content.doLayout();
            pack();
        }

        /**
         * Copies the whole text to the clipboard through the text area's own copy action, then
         * puts back the user's previous selection so the copy leaves the view unchanged.
         */
        private void copyTextAreaContents(JTextArea textArea) {
            // save all the check point values for position and selection
            int saveStart = textArea.getSelectionStart();
            int saveEnd = textArea.getSelectionEnd();

            // select the whole contents using the end points of the document's text
            textArea.setSelectionStart(0);
            // Selecting from 0 to the text length covers every character, however much of the text
            // the user had selected.
            textArea.setSelectionEnd(textArea.getText().length());

            // copy
            textArea.copy();

            // restore original selections and cursor position
            textArea.setSelectionStart(saveStart);
            // The start is restored before the end, mirroring the order in which they were saved.
            textArea.setSelectionEnd(saveEnd);
        }

        /**
         * Parses the probe file line by line. Capture starts on a line containing a license
         * opening tag and stops on a line containing "/>". The captured lines are joined with the
         * platform line separator, and the closing line gets no separator.
         */
        private boolean extractLicenseBlocks(File probeLicenseFile) {
            boolean saveLine = false;
            StringBuffer buffer = new StringBuffer();
            try {
                FileReader licenseReader = new FileReader(probeLicenseFile);
                BufferedReader bufferedReader = new BufferedReader(licenseReader);
                String EOL = System.getProperty("line.separator");
                while(bufferedReader.ready()) {
                    String line = bufferedReader.readLine();
                    // A space is appended so that an opening tag at the very end of a line still
                    // matches; for example, the line "  <license" becomes "  <license ", which
                    // contains "<license ".
                    if ((line + " ").contains("<license ")) {
                        saveLine = true;
                    }
                    if(saveLine) {
                        buffer.append(line);
                    }
                    // The finished block is matched by its component attribute; for example, the
                    // lines <license component="JRA" and key="x"/> become one JRA block joined by
                    // the separator. A block with neither component is not cleared and is
                    // prepended to the next captured block, and a later block for the same
                    // component replaces the earlier one.
                    if(line.contains("/>")) {
                      saveLine = false;

                      if(buffer.indexOf("component=\"JRA\"") >= 0) {
                          blockJRA = buffer.toString();
                          buffer.delete(0, buffer.length());
                      } else if(buffer.indexOf("component=\"Memory Leak Detector\"") >= 0) {
                          blockMemLeak = buffer.toString();
                          buffer.delete(0, buffer.length());
                      }
                    } else {
                        if(saveLine) {
                            buffer.append(EOL);
                        }
                    }

                }
                // Returns true only when both blocks were found and are non-empty.
                return (null != blockJRA &&
                        blockJRA.length() > 0 &&
                        null != blockMemLeak &&
                        blockMemLeak.length() > 0);
            } catch (FileNotFoundException ex) {
                Loggers.USER_INTERFACE.warning("License file was not found at "
                        + probeLicenseFile.getAbsolutePath() + ".", ex);
            } catch (IOException ex) {
                Loggers.USER_INTERFACE.warning(
                        "Error reading license file at " + probeLicenseFile.getAbsolutePath() + ".", ex);
            }
            return false;
        }

        /**
         * Shows the dialog when no preferences node exists or the flag was never set to true.
         */
        public static boolean shouldShow() {

            if(null == PREFERENCES) {
                return true;
            }
            return !PREFERENCES.getBoolean(DONT_SHOW_INSTRUCTIONS_KEY, false);
        }
    }
}
