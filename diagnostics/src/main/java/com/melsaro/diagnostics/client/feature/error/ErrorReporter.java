package com.melsaro.diagnostics.client.feature.error;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jidesoft.alert.Alert;
import com.jidesoft.animation.CustomAnimation;
import com.jidesoft.swing.JideSwingUtilities;
import com.jidesoft.utils.PortingUtils;
import com.melsaro.diagnostics.client.application.Application;
import com.melsaro.diagnostics.client.application.ApplicationElement;
import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.gui.swing.GradientJPanel;
import com.melsaro.diagnostics.client.gui.swing.util.SwingRunnable;
import com.melsaro.diagnostics.client.gui.swing.util.SwingThreader;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.common.data.error.LocalizedError;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

import mercury.picocontainer.Startable;

/**
 * Error reporter. Listens to errors and displays error messages in a popup alert.
 */
public class ErrorReporter implements ApplicationElement, ErrorManager.Listener, Startable {
    /**
     * External environment is used to find the parent window.
     */
    private final ExternalEnvironment extEnvironment;

    /**
     * The corresponding application, used to determine if it is currently active.
     */
    private final Application application;

    /**
     * The panel which displays the error message.
     */
    private GradientJPanel errorPanel;

    /**
     * The last error message we displayed.
     */
    private String lastErrorMessage;

    /**
     * When we last displayed an error.
     */
    private long lastErrorTime;

    /**
     * Alerter which pops errors out to the user.
     */
    private Alert alerter;

    /**
     * HTML pane used to display the error.
     */
    private JEditorPane errorHTMLPane;

    /**
     * Label used to tell the user that they can dismiss the message.
     */
    private final JLabel dismissMessage;

    /**
     * The title of the warning.
     */
    private final String title;

    /**
     * Custom animator which shows the alert.
     */
    private CustomAnimation showAlertAnimation;

    /**
     * Custom animator which hides the alert.
     */
    private CustomAnimation hideAlertAnimation;

    /**
     * Mouse listener which closes the alert when clicked.
     */
    private MouseListener closer;

    /**
     * The components to add the closer to.
     */
    private final List<JComponent> closerComponents;

    /**
     * Cleans up the alert some time after it was dismissed so we aren't leaking memory after its out of date.
     */
    private final Timer cleanupTimer;

    /**
     * The delay for cleaning up the last message (ms).
     */
    private static final int LAST_MESSAGE_CLEANUP_DELAY = 180000;

    /**
     * Interval to show the same message in (ms).
     */
    private static final int SHOW_SAME_MESSAGE_AGAIN_INTERVAL = 120000;

    /**
     * HTML style for the pane we display errors.
     */
    private static final String HTML_STYLE = "BODY{font-family:" + UIManager.getFont("Label.font").getFontName() + "; "
        + "font-size:" + UIManager.getFont("Label.font").getSize() + ";}\n" + "A{color:blue;}";

    /**
     * Opening for HTML.
     */
    private static final String HTML_OPEN = "<html><body><p>";

    /**
     * Closing for HTML.
     */
    private static final String HTML_CLOSE = "</p></body></html>";

    /**
     * Separator between HTML errors.
     */
    private static final String HTML_ERROR_SEPARATOR = "</p><p>";

    /**
     * The hyperlinks listener for this reporter.
     */
    private HyperlinkListener linkListener;

    /**
     * Construct the reporter.
     *
     * @param app          used to find out if this application is active
     * @param errorManager the manager to listen to for errors
     * @param extEnv       the external environment (used for the parent window)
     * @param resources    to use for the title and the dismiss message
     */
    public ErrorReporter(Application app, ErrorManager errorManager, ExternalEnvironment extEnv,
        IResourceManager resources) {
        application = app;
        extEnvironment = extEnv;
        dismissMessage = new JLabel(resources.getString("error.dismiss"));
        title = resources.getString("error.title");
        closerComponents = new ArrayList<JComponent>();
        errorManager.addListener(this);
        // Drops the alert, its animations, the mouse closers and the link listener so they can be
        // garbage collected; the next error rebuilds them because alerter is null again.
        ActionListener cleanerUpper = new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                if (null != alerter) {
                    alerter.setShowAnimation(null);
                    alerter.setHideAnimation(null);
                    alerter = null;
                }
                // The closer must be removed from each component before closer is set to null, or
                // the components would keep a reference to it.
                for (JComponent component : closerComponents) {
                    component.removeMouseListener(closer);
                }
                closerComponents.clear();
                closer = null;
                showAlertAnimation = null;
                hideAlertAnimation = null;
                if (null != errorHTMLPane && null != linkListener) {
                    errorHTMLPane.removeHyperlinkListener(linkListener);
                }
                linkListener = null;
                errorHTMLPane = null;
            }
        };
        // Cleanup runs once, 180000 ms (three minutes) after the alert was dismissed by a click;
        // each new error stops the timer.
        cleanupTimer = new Timer(LAST_MESSAGE_CLEANUP_DELAY, cleanerUpper);
        cleanupTimer.setRepeats(false);
    }

    /**
     * {@inheritDoc}
     */
    public void start() {
        // Does nothing
    }

    /**
     * {@inheritDoc}
     */
    public void stop() {
        cleanupTimer.stop();
        // Runs the cleanup at once instead of waiting for the timer, then unregisters it so the
        // timer can never fire it again after stop.
        for (ActionListener listener : cleanupTimer.getActionListeners()) {
            // The cleanup listener ignores its event, so passing null is harmless here.
            listener.actionPerformed(null);
            cleanupTimer.removeActionListener(listener);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void handleErrors(List<LocalizedError> errors) {
        for (LocalizedError error : errors) {
            // Each error is handled on its own, so duplicate messages in one list are suppressed
            // by the repeat check after the first.
            handleErrorMessage(error.getLocalizedMessage(), error.shouldDisplayEvenIfAppInactive());
        }
    }

    /**
     * {@inheritDoc}
     */
    public void handleError(String errorMessage, Exception error) {
        // No message given? Use the exception's message
        if ((null == errorMessage || 0 == errorMessage.trim().length()) && null != error) {
            // A blank message is replaced only when an exception exists; a blank message with no
            // exception is still shown as is.
            errorMessage = error.getMessage();
        }

        // Still no message: nothing to show
        if (null == errorMessage) {
            return;
        }

        // Errors posted this way are shown only while the application is active.
        handleErrorMessage(errorMessage, false);
    }

    /**
     * Handles a raw error message and displays it to the user.
     *
     * @param errorMessage             the message to display to the user
     * @param displayEvenIfAppInactive if this error should be displayed even if the current application is inactive
     */
    private void handleErrorMessage(String errorMessage, boolean displayEvenIfAppInactive) {
        // The pane must exist before the alerter, because building the alert content adds the pane
        // to the panel.
        if (null == alerter) {
            configureErrorHTMLPane();
            configureAlerter();
        }

        // The same message is suppressed for 120000 ms (two minutes) after it was last handled; a
        // different message always passes this check.
        if (!errorMessage.equals(lastErrorMessage)
            || System.currentTimeMillis() > lastErrorTime + SHOW_SAME_MESSAGE_AGAIN_INTERVAL) {

            boolean displayError = displayEvenIfAppInactive || application.isActive();
            if (displayError) {
                boolean updateDisplayText = false;
                StringBuffer errorBuffer = null;
                // While the popup is open a new message is appended to the existing text instead
                // of replacing it.
                if (alerter.isPopupVisible() && !errorMessage.equals(lastErrorMessage)) {
                    String existingText = errorHTMLPane.getText();
                    // Inserting before the last closing paragraph tag puts the new text in its own
                    // paragraph after the earlier ones.
                    int endLastErr = existingText.lastIndexOf("</p>");
                    if (endLastErr >= 0) {
                        errorBuffer = new StringBuffer(existingText);
                        errorBuffer.insert(endLastErr, errorMessage);
                        // The separator is inserted second at the same index, so it ends up before
                        // the message.
                        errorBuffer.insert(endLastErr, HTML_ERROR_SEPARATOR);
                    } else {
                        errorBuffer = createErrorHTML(errorMessage);
                    }
                    updateDisplayText = true;
                } else if (!alerter.isPopupVisible()) {
                    errorBuffer = createErrorHTML(errorMessage);
                    updateDisplayText = true;
                }

                if (updateDisplayText) {
                    errorHTMLPane.setText(errorBuffer.toString());
                }

                // A new error cancels any pending cleanup so the alert in use is not torn down.
                cleanupTimer.stop();
                SwingRunnable swingWork = new SwingRunnable() {
                    protected void doSwingWork() {
                        errorPanel.doLayout();
                        if (alerter.isPopupVisible()) {
                            alerter.packPopup();
                        } else {
                            alerter.setVisible(false);
                            alerter.packPopup();
                            alerter.showPopup();
                            alerter.hidePopupImmediately();
                            alerter.setVisible(true);
                        }
                        alerter.showPopup(4);
                    }
                };
                SwingThreader.callInSwingThreadLater(swingWork);
            }
            // Recorded even when the error was not displayed because the application was inactive,
            // so the same message stays suppressed for the interval.
            lastErrorMessage = errorMessage;
            lastErrorTime = System.currentTimeMillis();
        }
    }

    /**
     * Create new error HTML.
     *
     * @param errorMessage the error to show in the HTML
     *
     * @return the new HTML
     */
    private StringBuffer createErrorHTML(String errorMessage) {
        StringBuffer errorBuffer = new StringBuffer(HTML_OPEN);
        errorBuffer.append(errorMessage);
        errorBuffer.append(HTML_CLOSE);
        return errorBuffer;
    }

    /**
     * Creates the content panel of the alert.
     *
     * @return new default panel
     */
    private JComponent createAlertPanelContent() {
        // Both gradient colors use an alpha of 180, so the panel is partly transparent.
        errorPanel = new GradientJPanel();
        errorPanel.setGradientStartColor(230, 240, 0, 180);
        errorPanel.setGradientEndColor(255, 255, 230, 180);

        // Create a FormLayout instance.
        FormLayout layout = new FormLayout("pref, 4dlu, min(200dlu;pref):grow");

        // Create a panel builder using the given layout
        PanelBuilder builder = new PanelBuilder(layout, errorPanel);
        builder.setBorder(Borders.DIALOG_BORDER);
        builder.appendRow("default");
        JLabel titleLabel = builder.addTitle(title,
                new CellConstraints(1, builder.getRow(), builder.getColumnCount(), 1, CellConstraints.CENTER,
                        CellConstraints.CENTER));
        Font boldFont = titleLabel.getFont();
        boldFont = boldFont.deriveFont(Font.BOLD);
        titleLabel.setFont(boldFont);
        builder.appendUnrelatedComponentsGapRow();
        builder.nextLine();
        builder.appendRow("pref:grow");
        builder.nextLine();
        builder.add(new JLabel(Icons.EXCLAIM));
        builder.nextColumn(2);
        builder.add(errorHTMLPane);
        builder.appendUnrelatedComponentsGapRow();
        builder.nextLine();
        builder.appendRow("default");
        builder.nextLine();
        builder.nextColumn(2);
        builder.add(dismissMessage);

        // Child components are made non-opaque so the gradient shows through them; only the panel
        // itself paints a background.
        for (int i = 0; i < errorPanel.getComponentCount(); i++) {
            JideSwingUtilities.setOpaqueRecursively(errorPanel.getComponent(i), false);
        }
        errorPanel.setOpaque(true);
        closer = new MouseAdapter() {
            public void mouseClicked(final MouseEvent e) {
                // Clicking anywhere on the alert hides it at once and schedules cleanup three
                // minutes later.
                alerter.hidePopupImmediately();
                cleanupTimer.restart();
            }
        };

        // Link the mouse listeners for easy close
        errorPanel.addMouseListener(closer);
        dismissMessage.addMouseListener(closer);
        errorHTMLPane.addMouseListener(closer);
        titleLabel.addMouseListener(closer);
        // Tracked so the cleanup can detach the closer from exactly these components.
        closerComponents.add(errorPanel);
        closerComponents.add(dismissMessage);
        closerComponents.add(errorHTMLPane);
        closerComponents.add(titleLabel);
        return errorPanel;
    }

    /**
     * Configure the alerter.
     */
    private void configureAlerter() {
        // Prepare for the alert
        showAlertAnimation = new CustomAnimation(0, 201, 20, 50);
        hideAlertAnimation = new CustomAnimation(1, 201, 20, 50);
        alerter = new Alert();
        alerter.getContentPane().setLayout(new BorderLayout());
        alerter.getContentPane().add(createAlertPanelContent());
        alerter.setOwner(extEnvironment.getFrame());
        alerter.setDetached(true);
        alerter.setResizable(true);
        alerter.setMovable(true);
        // A timeout of 0 keeps the alert up until the user dismisses it.
        alerter.setTimeout(0); // keep alert from going away
        alerter.setTransient(false);
        alerter.setPopupBorder(BorderFactory.createLineBorder(new Color(10, 30, 106)));
        alerter.setShowAnimation(showAlertAnimation);
        // The animations are limited to the local screen bounds.
        showAlertAnimation.setVisibleBounds(PortingUtils.getLocalScreenBounds());
        alerter.setHideAnimation(hideAlertAnimation);
        hideAlertAnimation.setVisibleBounds(PortingUtils.getLocalScreenBounds());
    }

    /**
     * Configure the HTML pane for use by Alerter.
     */
    private void configureErrorHTMLPane() {
        errorHTMLPane = new JEditorPane();
        errorHTMLPane.setContentType("text/html"); // NON-NLS
        errorHTMLPane.setEditable(false);
        errorHTMLPane.setFocusable(true);
        errorHTMLPane.setEnabled(true);
        errorHTMLPane.setBorder(BorderFactory.createEmptyBorder());
        errorHTMLPane.setOpaque(false);

        // The cast holds because the content type was set to text/html just before.
        HTMLEditorKit kit = (HTMLEditorKit) errorHTMLPane.getEditorKit();
        kit.getStyleSheet().addRule(HTML_STYLE);
        linkListener = new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent event) {
                if (HyperlinkEvent.EventType.ACTIVATED.equals(event.getEventType())) {
                    // A link with no resolvable URL is logged together with the current pane text
                    // instead of opened.
                    if (null != event.getURL()) {
                        extEnvironment.visitExternalURL(event.getURL().toString());
                    } else {
                        Loggers.USER_INTERFACE.severe("Invalid link URL for HyperlinkEvent [" + event + "] in " // NON-NLS
                            + "ErrorReporter, from error text: \"" + errorHTMLPane.getText() + "\""); // NON-NLS
                    }
                }
            }
        };
        errorHTMLPane.addHyperlinkListener(linkListener);
    }
}
