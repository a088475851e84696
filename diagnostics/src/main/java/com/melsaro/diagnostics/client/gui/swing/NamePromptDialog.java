package com.melsaro.diagnostics.client.gui.swing;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jidesoft.swing.JideSwingUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A dialog box used to prompt the user for a name.  An initial name may be supplied and
 * it may contain validation logic to ensure the user does not enter names that are already
 * used.<p>
 *
 * To use, pass in a listener class that implements {@link Listener#isProposedNameUnique(java.lang.String)},
 * {@link Listener#isProposedNameValid(java.lang.String)}, {@link Listener#userClickedOK(java.lang.String)}
 * and {@link Listener#userClickedCancel()}.  As the user enters names into the text field, the
 * listener's <code>isProposedNameUnique</code> and <code>isProposedNameValid</code> methods are called;
 * if either returns false for the name in question, the field is rejected with the supplied error
 * message.
 */
public class NamePromptDialog extends PDialog
{

    /**
     * Constant that is not used within this class.
     */
    public static final String FORBIDDEN_CHAR_SEQUENCE = "]]>"; 

    private final JLabel feedbackLabel;
    protected final JTextField nameField;
    private final AbstractAction okAction;
    private final AbstractAction cancelAction;
    private final UniqueNameListener nameListener;
    private final String nonUniqueErrorMessage;
    private final String invalidNameErrorMessage;
    private Listener listener;

    /**
     *
     * @param owner the parent window, can be null
     * @param title The title of this dialog box
     * @param prompt The instructional line display to the user
     * @param currentName a starting name, if any
     * @param nonUniqueErrorMessage the error prompt to display to the user when a
     * name is not unique or it already exists
     * @param invalidNameErrorMessage the error prompt to display to the user when a
     * name does not follow the inclusion or exclusion rules
     * @param listener the dialog callback
     * @throws HeadlessException thrown if headless
     */
    public NamePromptDialog(Component owner, String title, String prompt, String currentName, String nonUniqueErrorMessage,
            String invalidNameErrorMessage, Listener listener)
            throws HeadlessException
    {
        // The dialog is modal, so the constructor's caller does not wait; show the dialog to
        // block.
        super(JideSwingUtilities.getFrame(owner), title, true);
        this.nonUniqueErrorMessage = nonUniqueErrorMessage;
        this.invalidNameErrorMessage = invalidNameErrorMessage;
        this.listener = listener;
        nameListener = new UniqueNameListener();
        nameField = new JTextField(currentName, 30);
        // This listener re-checks the name on every edit. While the listener is null, edits would
        // throw.
        nameField.getDocument().addDocumentListener(nameListener);
        // A single space keeps the label's height reserved so the dialog does not resize when an
        // error appears.
        feedbackLabel = new JLabel(" "); // space is not empty label
        Font feedbackFont = feedbackLabel.getFont();
        feedbackFont = feedbackFont.deriveFont(Font.ITALIC);
        feedbackLabel.setFont(feedbackFont);
        feedbackLabel.setForeground(Color.RED);
        okAction = createOKAction();
        // The initial name only enables OK if it is non-empty. Uniqueness and validity are not
        // checked until the first edit or forceRevalidation.
        if(null != currentName && currentName.length() > 0) {
                okAction.setEnabled(true);
        } else {
                okAction.setEnabled(false);
        }
        cancelAction = createCancelAction();
        JPanel content = build(prompt);
        getContentPane().add(content);
        setEscapeHidesDialog();
        setResizable(false);
        pack();
    }


    public void setListener(Listener listener)
    {
        this.listener = listener;
    }


    /**
     * Force the panel to revalidate the ok action (enabled or disabled)
     * based on the current state of the panel
     */
    protected void forceRevalidation()
    {
        handleNameChange();
    }

    /**
     * Builds this dialog pane.
     *
     * @param prompt The instructional line display to the user
     */
    protected JPanel build(String prompt)
    {
        Icon questionIcon = UIManager.getIcon("OptionPane.questionIcon");
        JLabel question = new JLabel(questionIcon);

        // Build panel and top-level area
        FormLayout layout = new FormLayout("default, 4dlu, fill:default:grow");
        PanelBuilder builder = new PanelBuilder(layout);
        builder.setDefaultDialogBorder();
        // The zero-height first row is where the question icon is anchored, spanning down from row
        // 1.
        builder.appendRow("0dlu");

        buildInputArea(builder, prompt);

        buildOkCancelArea(builder);

        builder.setColumn(1);
        builder.setRow(1);
        // The icon is added after the other rows exist. The span uses getColumnCount, which equals
        // the number of columns, as its row count.
        builder.add(question, new CellConstraints(1, 1, 1, builder.getColumnCount(), CellConstraints.CENTER, CellConstraints.CENTER));

        return builder.getPanel();
    }


    /**
     * Build the subcomponent that hosts the OK and Cancel buttons
     *
     * @param builder The PanelBuilder that is being constructed
     */
    protected void buildOkCancelArea(PanelBuilder builder)
    {
        builder.appendRow("2dlu");
        builder.nextLine();
        JButton okButton = new JButton(okAction);
        okButton.setDefaultCapable(true);
        // Makes Enter trigger OK, but only while OK is enabled.
        getRootPane().setDefaultButton(okButton);

        JPanel okCancelPanel = ButtonBarFactory.buildOKCancelBar(okButton, 
                new JButton(cancelAction));
        builder.appendRow("default");
        builder.nextLine();
        builder.add(okCancelPanel, new CellConstraints(1, builder.getRow(), builder.getColumnCount(), 1));

    }


    /**
     * Build the subcomponent that lets the user enter the name
     *
     * @param builder The PanelBuilder that is being constructed
     * @param prompt the prompt to display to the user
     */
    protected void buildInputArea(PanelBuilder builder, String prompt)
    {
        builder.appendRow("default");
        builder.nextLine();
        // Skips the icon column and the gap column into the growing column 3.
        builder.nextColumn(2);
        builder.addLabel(prompt);

        builder.appendRelatedComponentsGapRow();
        builder.nextLine();
        builder.appendRow("default");
        builder.nextLine();
        builder.nextColumn(2);
        builder.add(nameField);

        builder.appendRelatedComponentsGapRow();
        builder.nextLine();
        builder.appendRow("default");
        builder.nextLine();
        builder.nextColumn(2);
        builder.add(feedbackLabel);

    }


    private AbstractAction createOKAction()
    {
        AbstractAction action = new AbstractAction()
        {
            {
                putValue(NAME, UIManager.getString("OptionPane.okButtonText"));
            }

            public void actionPerformed(ActionEvent e)
            {
                // Disposes and detaches the listener before the callback, so later field changes
                // no longer call back into the listener.
                cleanup();
                // Passes the trimmed name, the same text that was validated.
                String newName = nameField.getText().trim();
                listener.userClickedOK(newName);
            }


        };
        return action;
    }


    private AbstractAction createCancelAction()
    {
        AbstractAction action = new AbstractAction()
        {
            {
                putValue(NAME, UIManager.getString("OptionPane.cancelButtonText"));
            }


            public void actionPerformed(ActionEvent e)
            {
                cleanup();
                listener.userClickedCancel();
            }
        };
        return action;
    }


    private void cleanup()
    {
        dispose();
        nameField.getDocument().removeDocumentListener(nameListener);
    }


    private void handleNameChange()
    {
        String newName = nameField.getText().trim();
        // The empty check comes first, so the listener is never asked about an empty name. The
        // uniqueness error takes precedence over the validity error.
        if(0 == newName.length()) {
            feedbackLabel.setText(" ");
            okAction.setEnabled(false);
        } else if(!listener.isProposedNameUnique(newName)) {
            feedbackLabel.setText(nonUniqueErrorMessage);
            okAction.setEnabled(false);
        } else if(!listener.isProposedNameValid(newName)) {
            feedbackLabel.setText(invalidNameErrorMessage);
            okAction.setEnabled(false);
        } else {
            feedbackLabel.setText(" ");
            okAction.setEnabled(true);
        }
    }

    /**
     * Listener used to handle changes to the contents of the nameField
     */
    private class UniqueNameListener implements DocumentListener
    {

        public void changedUpdate(DocumentEvent e)
        {
            handleNameChange();
        }


        public void insertUpdate(DocumentEvent e)
        {
            handleNameChange();
        }


        public void removeUpdate(DocumentEvent e)
        {
            handleNameChange();
        }
    }

    /**
     * Callback interface for this dialog
     */
    public interface Listener
    {

        /**
         * Called after Ok is clicked
         *
         * @param name The new name entered by the user
         */
        void userClickedOK(String name);


        /**
         * Called after Cancel is clicked
         */
        void userClickedCancel();


        /**
         * Called whenever the contents of the nameField changes so the
         * listener can test whether the proposed name is unique.
         *
         * @param proposedName name The trimmed text of the nameField TextField
         * @return boolean is this name unique?
         */
        boolean isProposedNameUnique(String proposedName);

        /**
         * Called whenever the contents of the nameField changes so the
         * listener can test whether the proposed name is valid.
         *
         * @param proposedName name The trimmed text of the nameField TextField
         * @return boolean is this name valid?
         */
        boolean isProposedNameValid(String proposedName);
    }
}
