package com.melsaro.opal.javaprobe.utilitiesV5;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.junit.After;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The setup tools' dialogs, driven as a user does under a display.
 */
public class UIUtilitiesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void closeWindows() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog) {
                    window.dispose();
                }
            }
        });
    }

    @Test
    public void savingTheFieldsWhereNoFileCanBeWrittenShowsTheError() throws Exception {
        Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
        File unwritable = new File(folder.getRoot(), "missing" + File.separator + "server.cfg");
        Thread dialog = new Thread(() -> UIUtilities.getTextFieldDialog("Server", "Server", 20, new String[] {"Host"},
                new String[] {"host1"}, null, new FileNameExtensionFilter("Configuration", "cfg"), null));
        dialog.setDaemon(true);
        dialog.start();
        JButton save = find(JButton.class, button -> "Save".equals(button.getText()));
        SwingUtilities.invokeLater(save::doClick);
        JFileChooser chooser = find(JFileChooser.class, c -> true);
        SwingUtilities.invokeLater(() -> {
            chooser.setSelectedFile(unwritable);
            chooser.approveSelection();
        });
        // the user is told that the configuration was not saved
        JDialog error = find(JDialog.class, d -> d.getTitle().startsWith("Error Saving to "));
        assertTrue(error.getTitle(), error.getTitle().endsWith(unwritable.getPath()));
    }

    /** Waits for a showing component of the type that the test accepts. */
    private static <T extends Component> T find(Class<T> type, Predicate<T> test) throws Exception {
        for (int i = 0; i < 400; i++) {
            for (Window window : Window.getWindows()) {
                T found = find(window, type, test);
                if (found != null) {
                    return found;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shows");
    }

    private static <T extends Component> T find(Component component, Class<T> type, Predicate<T> test) {
        if (type.isInstance(component) && component.isShowing() && test.test(type.cast(component))) {
            return type.cast(component);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                T found = find(child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
