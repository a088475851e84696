/*
 * Builds a row of dialog buttons: an OK button and, unless the constructor is told otherwise, a
 * Cancel button beside it, both labelled from the resource manager. The constructor creates both
 * buttons before laying them out. Every paint first resizes them to the larger of their current
 * sizes, so the pair stays equal. Callers reach the buttons through getButton to attach listeners.
 */
package com.melsaro.diagnostics.client.gui.swing;

import com.melsaro.diagnostics.client.resources.ResourceManagerKey;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class OkCancelPanel extends JPanel {
    private boolean mShowCancel = true;
    private IResourceManager resources;

    public static final int OK_BUTTON = 1;
    public static final int CANCEL_BUTTON = 2;
    public static final int HELP_BUTTON = 3;

    private JButton okBtn, cancelBtn, helpBtn;

    public OkCancelPanel() {
        this(true);
    }

    public OkCancelPanel(boolean showCancel) {
        super();
        mShowCancel = showCancel;
        // Must be set before setLayout runs, because setupButtons reads the button labels from it.
        resources = ResourceManager.getResourceManager(ResourceManagerKey.class);
        setLayout();
    }

    private void setLayout() {
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        // Both buttons are created here even when Cancel is not shown, because setBestButtonSize
        // and getButton read cancelBtn.
        setupButtons();

        // Declare common properties for all of the buttons
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 0;
        c.weighty = 0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;

        Insets i = new Insets(3, 3, 3, 3);
        c.insets = i;
        add(okBtn, c);

        // Cancel goes in column 1 of row 0 and reuses the OK constraints. When it is left out it
        // has no parent and keeps a width of 0, so it never widens the OK button.
        if (mShowCancel) {
            c.gridx = 1;
            c.gridy = 0;
            add(cancelBtn, c);
        }
    }

    public JButton getButton(int type) {
        switch (type) {
            case OK_BUTTON:
                return okBtn;
            case CANCEL_BUTTON:
                return cancelBtn;
            default:
                // HELP_BUTTON and any unknown type get a new button that is not part of this
                // panel.
                return new JButton();
        }
    }

    private void setupButtons() {
        okBtn = new JButton(resources.getString("ok_cancel_panel.ok_button"));
        okBtn.setDefaultCapable(true);
        cancelBtn = new JButton(resources.getString("ok_cancel_panel.cancel_button"));
    }

    // By resetting the size of the buttons on each paint,
    // the buttons should remain the same size.
    public void paint(Graphics g) {
        // Sizing must come before validateTree so that the layout uses the new preferred sizes
        // within this same paint.
        setBestButtonSize();
        synchronized (getTreeLock()) {
            validateTree();
        }
        super.paint(g);
    }

    private void setBestButtonSize() {
        int prfWidth = -1, prfHeight = -1;
        prfWidth = okBtn.getWidth();
        prfHeight = okBtn.getHeight();
        // Example: OK at 40x25 and Cancel at 70x25 give both buttons a preferred size of 70x25.
        prfWidth = Math.max(prfWidth, cancelBtn.getWidth());
        prfHeight = Math.max(prfHeight, cancelBtn.getHeight());

        Dimension prfDim = new Dimension(prfWidth, prfHeight);

        okBtn.setPreferredSize(prfDim);
        cancelBtn.setPreferredSize(prfDim);
        invalidate();
    }

    public static void main(String[] args) {
        JFrame f = new JFrame("Test");
        f.getContentPane().setLayout(new BorderLayout());
        OkCancelPanel okcp = new OkCancelPanel();

        JPanel test = new JPanel();
        test.add(okcp);

        f.getContentPane().add(okcp, BorderLayout.SOUTH);
        f.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });

        f.setSize(500, 200);
        f.setVisible(true);
    }
}
