/*
 * Base class for modal metadata dialogs that show a banner, subclass content and OK/Cancel
 * buttons. showOptionsDialog titles the dialog and shows an initial item with OK disabled, then
 * blocks while the modal dialog is visible. dataReceived later swaps in the existing or template
 * item and enables OK only for users who may modify metadata. The OK and Cancel actions record the
 * result and dispose the dialog, after which late data is ignored; getResults reads the item back
 * through the subclass. BorderedTextComponentPanel wraps a text component in a scroll pane whose
 * border and background follow its editable flag.
 */
package com.melsaro.diagnostics.client.component.metadata;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.swing.JideSwingUtilities;
import com.jidesoft.swing.PartialLineBorder;
import com.melsaro.diagnostics.client.gui.swing.GradientJPanel;
import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.meta.INodeMetaDataItem;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;

/**
 * A dialog that edits properties in a metadata object. This dialog appears when the user selects an action such
 * as "Edit Alert" or "Edit Comments".
 *
 * @param <ITEM> the type of metadata edited by this dialog
 */
abstract class MetaDataDialog<ITEM extends INodeMetaDataItem> extends StandardDialog {
    final IResourceManager resourceManager;
    final EntityKey uniqueKey;
    final boolean canModifyMetadata;
    /**
     * True when existing metadata is being edited or viewed, and false when it is being created;
     * it chooses the action word in the title and the banner.
     */
    final boolean isEdit;

    abstract String getTitleKey();

    abstract String getHeaderDescriptionKey();

    abstract ImageIcon getHeaderImageIcon();

    /**
     * Subclass hook that fills the controls from a metadata item.
     */
    abstract void update(ITEM meta);

    /**
     * Subclass hook that builds an item from the current controls.
     */
    abstract ITEM getItem();

    MetaDataDialog(Frame parent,
                   boolean isEdit,
                   IResourceManager resourceManager,
                   EntityKey uniqueKey,
                   boolean canModifyMetadata) throws HeadlessException {
        super(parent);
        this.resourceManager = resourceManager;
        this.uniqueKey = uniqueKey;
        this.canModifyMetadata = canModifyMetadata;
        this.isEdit = isEdit;
        setResizable(false);
        setModal(true);
        // Closing the window disposes it, which makes isDisplayable false so that dataReceived
        // ignores replies arriving afterwards.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /**
     * OK is disabled before showing, so nothing can be confirmed until dataReceived supplies real
     * data; because the dialog is modal, setVisible blocks here until OK or Cancel hides it.
     */
    void showOptionsDialog(ITEM initialDisplay) {
        final String titleKey = getTitleKey();
        final String action = getAction();
        // Example: viewing existing metadata without modify rights formats the title key with the
        // "metaData.view" text as its one argument.
        final String title = resourceManager.getFormattedString(titleKey, new String[]{action});
        setTitle(title);
        pack();
        update(initialDisplay);
        setEditable(false);
        JideSwingUtilities.centerWindow(this);
        setVisible(true);
    }

    void dataReceived(ITEM existingItem, ITEM templateItem) {
        // Skips dialogs that have already been disposed by OK, Cancel or closing the window.
        if(!isDisplayable()) {
            return;
        }
        final INodeMetaDataItem toDisplay;
        // An existing item takes precedence; the template is used only when there is none.
        if(existingItem != null) {
            toDisplay = existingItem;
        } else {
            toDisplay = templateItem;
        }
        update((ITEM) toDisplay);
        // OK is enabled only when the user may modify metadata, so a viewer's dialog keeps OK
        // disabled.
        setEditable(canModifyMetadata);
    }

    ITEM getResults() {
        return getItem();
    }

    /**
     * Finds the OK button by the name given to it in createButtonPanel, so renaming that button
     * breaks this lookup.
     */
    void setEditable(boolean editable) {
        getButtonPanel().getButtonByName("OK").setEnabled(editable);
    }

    protected void initComponents() {
        super.initComponents();
        getContentPanel().setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        getButtonPanel().setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    }

    public JComponent createBannerPanel() {
        final GradientJPanel bannerPanel = new GradientJPanel();
        final Color panelBgColor = UIManager.getDefaults().getColor("Panel.background");
        // The start color blends 3 parts panel background with 7 parts white, in tenths; for
        // example, a red of 238 gives (3*238 + 7*255)/10 = 249 by integer division. The gradient
        // ends at the plain panel color, and both ends keep the panel's alpha.
        final int factor = 3;
        bannerPanel.setGradientStartColor(
                (factor * panelBgColor.getRed() + (10 - factor) * Color.WHITE.getRed()) / 10,
                (factor * panelBgColor.getGreen() + (10 - factor) * Color.WHITE.getGreen()) / 10,
                (factor * panelBgColor.getBlue() + (10 - factor) * Color.WHITE.getBlue()) / 10,
                panelBgColor.getAlpha());
        bannerPanel.setGradientEndColor(
                panelBgColor.getRed(),
                panelBgColor.getGreen(),
                panelBgColor.getBlue(),
                panelBgColor.getAlpha());

        final FormLayout layout = new FormLayout("pref, 3dlu, pref:grow");
        final PanelBuilder builder = new PanelBuilder(layout, bannerPanel);
        builder.setDefaultDialogBorder();
        final CellConstraints cc = new CellConstraints();

        // A 1dlu row above and below the content row pads the banner vertically.
        builder.appendRow("1dlu");
        builder.nextRow();
        builder.appendRow("pref");
        builder.add(new JLabel(getHeaderImageIcon()), cc.xy(1, builder.getRow()));
        // A read-only, transparent, non-highlighting text area shows wrapped description text that
        // looks like a label.
        final JTextArea desc = new JTextArea(getHeaderDescription());
        desc.setLineWrap(true);
        desc.setWrapStyleWord(true);
        desc.setRows(3);
        desc.setOpaque(false);
        desc.setEditable(false);
        desc.setHighlighter(null);
        builder.add(desc, cc.xy(3, builder.getRow()));
        builder.nextRow();
        builder.appendRow("1dlu");

        return builder.getPanel();
    }

    private String getHeaderDescription() {
        final String action = getAction();
        // The entity type label key is the last key element's class name plus ".title.short", so a
        // class a.b.C gives the key a.b.C.title.short.
        final String entityType = resourceManager.getString(uniqueKey.getLast().getClass().getName() + ".title.short");
        final String displayName = uniqueKey.getLast().getDisplayName();
        // The description key receives three arguments in this order: action word, entity type
        // label, display name.
        final String headerDescription = resourceManager.getFormattedString(
                getHeaderDescriptionKey(),
                new String[] {action, entityType, displayName});
        return headerDescription;
    }

    private String getAction() {
        final String action;
        // Create wording is used when not editing; otherwise the wording is edit or view,
        // depending on the modify right.
        if(isEdit) {
            if(canModifyMetadata) {
                action = resourceManager.getString("metaData.edit");
            } else {
                action = resourceManager.getString("metaData.view");
            }
        } else {
            action = resourceManager.getString("metaData.create");
        }
        return action;
    }

    public ButtonPanel createButtonPanel() {
        ButtonPanel buttonPanel = new ButtonPanel();
        JButton okButton = new JButton();
        final JButton cancelButton = new JButton();

        buttonPanel.addButton(okButton, ButtonPanel.AFFIRMATIVE_BUTTON);
        buttonPanel.addButton(cancelButton, ButtonPanel.CANCEL_BUTTON);

        // Both buttons set the dialog result before hiding and disposing, so the caller can read
        // it once setVisible returns.
        okButton.setAction(new AbstractAction(UIManager.getString("OptionPane.okButtonText")) {
            public void actionPerformed(ActionEvent e) {
                setDialogResult(RESULT_AFFIRMED);
                setVisible(false);
                dispose();
            }
        });
        cancelButton.setAction(new AbstractAction(UIManager.getString("OptionPane.cancelButtonText")) {
            public void actionPerformed(ActionEvent e) {
                setDialogResult(RESULT_CANCELLED);
                setVisible(false);
                dispose();
            }
        });
        okButton.setName("OK");
        cancelButton.setName("CANCEL");

        setDefaultCancelAction(cancelButton.getAction());
        setDefaultAction(okButton.getAction());
        getRootPane().setDefaultButton(okButton);
        return buttonPanel;
    }

    /**
     * Wraps a text component in a vertical-only scroll pane with a gray outer line and an inner
     * band in the text background color, so the padding matches the text area in both states.
     */
    static class BorderedTextComponentPanel<COMP extends JTextComponent> extends JPanel {
        private final COMP component;
        private final int borderSize;
        private final JScrollPane scrollPane;
        private final Color enabledBackgroundColor;
        private final Color disabledBackgroundColor;

        public BorderedTextComponentPanel(COMP component,
                                          int borderSize,
                                          Color enabledBackgroundColor,
                                          Color disabledBackgroundColor) {
            this.component = component;
            this.borderSize = borderSize;
            this.enabledBackgroundColor = enabledBackgroundColor;
            this.disabledBackgroundColor = disabledBackgroundColor;
            scrollPane = new JScrollPane(this.component);
            scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            // Starts editable; this call comes after the scroll pane is created because it sets
            // the pane's border.
            setEditable(true);
            setLayout(new BorderLayout());
            add(scrollPane, BorderLayout.CENTER);
        }

        /**
         * Border, background and editability are switched together, so the look of the panel
         * matches its state.
         */
        public void setEditable(boolean editable) {
            scrollPane.setBorder(createBorder(editable));
            component.setBackground(getBackgroundColor(editable));
            component.setEditable(editable);
        }

        public COMP getTextComponent() {
            return component;
        }

        private Border createBorder(boolean enabled) {
            return BorderFactory.createCompoundBorder(
                    new PartialLineBorder(Color.GRAY, 1, false),
                    BorderFactory.createLineBorder(getBackgroundColor(enabled), borderSize)
            );
        }

        private Color getBackgroundColor(boolean enabled) {
            return enabled ? enabledBackgroundColor : disabledBackgroundColor;
        }
    }
}
