package com.melsaro.diagnostics.client.feature.exceptions;

import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.gui.swing.HyperlinkLabel;
import com.melsaro.diagnostics.client.gui.swing.PDialog;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EtchedBorder;

/**
 * Panel showing one exception's occurrence count above its full stack trace; built and shown only
 * through the static showInDialog factory.
 */
public class ExceptionDetailPanel extends JPanel {
    /** localization resource key prefix */
    private static final String KEY_PREFIX = "profiler.exception_detail";

    /** scrollpane of stack trace remembered so we can scroll to top */
    private final JScrollPane scroller;

    /**
     * Constructor.
     *
     * @param exception the stack trace of the exception
     * @param count number of exceptions
     * @param resourceManager resource manager for builing localized strings
     */
    private ExceptionDetailPanel(String exception, long count, IResourceManager resourceManager) {
        setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(EtchedBorder.RAISED),
                resourceManager.getString(KEY_PREFIX + ".border_title")));

        // The count is formatted with the default locale's integer grouping before substitution,
        // so 12345 appears as "12,345" in an English locale.
        String detailsText = "<html>"
                + resourceManager.getFormattedString(KEY_PREFIX + ".detail_text",
                new String[]{NumberFormat.getIntegerInstance().format(count)})
                + "</html>";
        // A HyperlinkLabel is used so the localized detail text can carry HTML markup, which is
        // why it is wrapped in html tags.
        JEditorPane detailsLabel = new HyperlinkLabel(detailsText);

        setLayout(new BorderLayout());
        add(detailsLabel, BorderLayout.NORTH);

        // 20 rows by 60 columns sets the preferred size the dialog is later packed around; the
        // full trace scrolls within it.
        JTextArea textArea = new JTextArea(20, 60);
        textArea.setText(exception);
        // Read-only so the trace can be selected and copied but not altered.
        textArea.setEditable(false);
        textArea.setWrapStyleWord(true);
        scroller = new JScrollPane(textArea);
        add(scroller, BorderLayout.CENTER);
    }

    /**
     * Put this in it's own dialog window.
     *
     * @param ee used to get the parent frame for the new dialog window.
     * @param edp the panel to put in the dialog
     * @param resourceManager resource manager for builing localized strings
     */
    private void showInDialog(ExternalEnvironment ee, ExceptionDetailPanel edp, IResourceManager resourceManager) {
        // The dialog is non-modal, so several detail windows can stay open while the user keeps
        // working in the table.
        PDialog pdialog = new PDialog(ee.getFrame(), resourceManager.getString(KEY_PREFIX + ".window_title"), false);
        pdialog.getContentPane().setLayout(new BorderLayout());
        pdialog.getContentPane().add(edp, BorderLayout.CENTER);
        pdialog.setEscapeHidesDialog();
        // size the dialog to fit the detail panel
        pdialog.setSize(pdialog.getPreferredSize());
        // Setting the minimum size to the dialog's own current minimum leaves it as is.
        pdialog.setMinimumSize(pdialog.getMinimumSize());
        // pack runs after setSize, so the final size is the packed preferred size of the panel.
        pdialog.pack();
        pdialog.setVisible(true);
        // scroll to the top after the setting visible, otherwise it doesnt work
        scroller.scrollRectToVisible(new Rectangle(0, 0, 10, 10));
    }

    /**
     * Factory method to create new ExceptionDetailPanel and display it in a dialog window.
     *
     * @param e used to get parent frame for the new dialog window.
     * @param exception the exception to show.
     * @param resourceManager resource manager for builing localized strings
     */
    public static void showInDialog(ExternalEnvironment e, ExceptionEntry exception, IResourceManager resourceManager) {
        // The count is unboxed to long here; a null count in the entry would throw before any
        // dialog appears.
        ExceptionDetailPanel panel = new ExceptionDetailPanel(
                exception.getStackTrace(), exception.count.longValue(), resourceManager);
        // The instance method receives the same panel it is called on, so edp and this are one
        // object and scroller belongs to edp.
        panel.showInDialog(e, panel, resourceManager);
    }
}
